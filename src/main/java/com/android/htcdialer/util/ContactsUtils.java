/*
 * Static helpers for contacts and dialer screens. They build a favorite-adding intent and
 * localized phone-type labels, and send broadcasts that pause and resume Exchange sync under a
 * tag. They also center-crop photos into squares, cut photos to a mask's shape and classify CJK
 * characters. None of them keeps state, so calls may come in any order, except that a resume
 * should carry the same tag as the pause it ends.
 */
package com.android.htcdialer.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.htc.provider.ContactsContract;

public class ContactsUtils {
	private static final String TAG = "ContactsUtils";

	public static Intent getIntentToAddFavorite(long id, int type) {
		return ContactsContract.Groups.Favorite.getAddFavoriteIntent(id);
	}

	/**
	 * Returns null when resources is null; otherwise it returns the text filled in by the builder
	 * overload below.
	 */
	public static String getPhoneTypeString(Resources resources, int type, boolean bLabelThenColon) {
		String label = null;
		if (resources != null) {
			// The capacity of 15 is only a starting size; the builder grows for longer labels.
			StringBuilder builder = new StringBuilder(15);
			if (getPhoneTypeString(resources, type, builder, bLabelThenColon)) {
				label = builder.toString();
			}
		}
		return label;
	}

	/**
	 * Appends the platform's localized label for the phone type, then a colon, to the caller's
	 * builder. For example, a mobile type gives "Mobile:". Returns false and appends nothing if
	 * either argument is null.
	 */
	public static boolean getPhoneTypeString(Resources resources, int type, StringBuilder stringBuilder, boolean bLabelThenColon) {
		boolean is_success = false;
		if (resources != null && stringBuilder != null) {
			int labelResId = android.provider.ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);
			stringBuilder.append(resources.getText(labelResId));
			stringBuilder.append(":");
			is_success = true;
		}
		return is_success;
	}

	public static void pauseEASSyncWithTag(Context context, String tag) {
		Intent intent = new Intent("com.htc.eas.intent.pauseSync");
		intent.putExtra("com.htc.eas.extra.tag", tag);
		context.sendBroadcast(intent);
	}

	public static void pauseEASSync(Context context) {
		pauseEASSyncWithTag(context, "com.android.htcdialer");
	}

	/**
	 * The delay travels in the broadcast as an int of milliseconds.
	 */
	public static void resumeEASSyncWithTag(Context context, String tag, int delayMS) {
		Intent intent = new Intent("com.htc.eas.intent.resumeSync");
		intent.putExtra("com.htc.eas.extra.tag", tag);
		intent.putExtra("com.htc.eas.extra.delayTime", delayMS);
		context.sendBroadcast(intent);
	}

	public static void resumeEASSync(Context context) {
		// Resumes after 10000 ms, that is 10 seconds, under the same package tag that pauseEASSync
		// uses, so it ends that pause.
		resumeEASSyncWithTag(context, "com.android.htcdialer", 10000);
	}

	public static Bitmap getCenterCropThumbnailBitmap(Bitmap bmSrc) {
        // Thumbnails are 72 by 72 pixels.
        final int nThumbnailSize = 72;
    
        return getCenterCropBitmap(bmSrc, nThumbnailSize);
    }
        
    /**
     * Takes the largest centered square of the source and scales it to nSize by nSize. For
     * example, a 300x200 source gets offset (300-200)/2 = 50, so its square runs from x 50 to 250
     * across the full height. The result is RGB_565 and so has no transparency.
     */
    public static Bitmap getCenterCropBitmap(Bitmap bmSrc, int nSize) {

        Bitmap bmDst = Bitmap.createBitmap(nSize, nSize, Bitmap.Config.RGB_565);
        Canvas canvasDst = new Canvas(bmDst);
        
        final int nSrcW = bmSrc.getWidth();
        final int nSrcH = bmSrc.getHeight();
        
        if (nSrcW == nSrcH || bmSrc == null) {
            canvasDst.drawBitmap(bmSrc, new Rect(0, 0, nSrcW, nSrcH),
                                        new Rect(0, 0, nSize, nSize),
                                        new Paint());
        } else {
            final boolean bSrcLandscape = (nSrcW > nSrcH);
            
            if (bSrcLandscape) {
                final int nOffset = (nSrcW - nSrcH) / 2;
                canvasDst.drawBitmap(bmSrc, new Rect(nOffset, 0, nOffset + nSrcH, nSrcH),
                                            new Rect(0, 0, nSize, nSize),
                                            new Paint());
            } else {
                final int nOffset = (nSrcH - nSrcW) / 2;
                canvasDst.drawBitmap(bmSrc, new Rect(0, nOffset, nSrcW, nOffset + nSrcW),
                                            new Rect(0, 0, nSize, nSize),
                                            new Paint());
            }
        }
        
        return bmDst;
    }
    
    /**
     * The output takes the mask image's size. The source is stretched to fill it, and then the
     * mask's alpha is drawn in CLEAR mode, which erases the result's pixels under that drawing.
     * The decoded mask and its alpha copy are recycled before returning, and the caller owns the
     * returned bitmap.
     */
    public static Bitmap getApplyMaskBitmap(Resources res, Bitmap bmSrc, int nMaskID) {
        Bitmap bmMask = BitmapFactory.decodeResource(res, nMaskID);
        Bitmap bmAlpha = bmMask.extractAlpha();
        Bitmap bmRet = Bitmap.createBitmap(bmAlpha.getWidth(), bmAlpha.getHeight(), Bitmap.Config.ARGB_8888);
        
        Canvas c = new Canvas(bmRet);
        c.drawBitmap(bmSrc,   new Rect(0, 0, bmSrc.getWidth(),   bmSrc.getHeight()),
                              new Rect(0, 0, bmRet.getWidth(),   bmRet.getHeight()), null);

        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        c.drawBitmap(bmAlpha, new Rect(0, 0, bmAlpha.getWidth(), bmAlpha.getHeight()),
                              new Rect(0, 0, bmRet.getWidth(),   bmRet.getHeight()), p);
        
        if (bmMask != null) {
            bmMask.recycle();
        }
        
        if (bmAlpha != null) {
            bmAlpha.recycle();
        }
        
        return bmRet;
    }
    
    /**
     * Check if a character is a unicode character of CJK.
     * @param c the char to check
     * @return true if yes
     */
    public static final boolean isChineseCharacter(char c) {
        boolean bRet = false;
        
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        
        bRet = (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
        ||     (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
        ||     (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
        ||     (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION)
        ||     (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
        ||     (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS);
        
        return bRet;
    }
}
