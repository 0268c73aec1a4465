// Stand-in for the phone framework's android.provider.HtcUnionContact: the small contact record
// handed to the dialing code, and contact display helpers (type labels, photo scaling).
package android.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public final class HtcUnionContact {

    private HtcUnionContact() {
    }

    /**
     * Who is being called: a phone contact (personId > 0) or a SIM record (recordNumber > 0),
     * with the number and its Phone.TYPE_* type. DialUtils.copyDialExtra turns it into the call
     * intent's extras.
     */
    public static class SimpleContactInfo {
        public long personId;
        public long recordNumber;
        public String name;
        public String number;
        public int numberType;
        public boolean bHasPhoto;
    }

    public static final class ContactUtils {

        private ContactUtils() {
        }

        /**
         * The label of a Phone.TYPE_* value followed by a colon, e.g. "Mobile:" for TYPE_MOBILE,
         * from the framework's localized phone type labels (an unknown type reads "Custom:").
         * A null context (the app passes one only when the toolkit package could be opened)
         * reads the labels from the system resources.
         */
        public static String getPhoneNumberTypeShortStringWithColon(Context context, int type) {
            Resources res = (context != null) ? context.getResources() : Resources.getSystem();
            CharSequence label = Phone.getTypeLabel(res, type, null);
            return label + ":";
        }

        /**
         * Decodes an encoded image (JPEG, PNG...) and returns it scaled and center-cropped to
         * exactly width x height: the image is scaled so that it covers the whole target, and what
         * overflows is cut equally on both sides. Large images are subsampled while decoding, never
         * below the target size. tempStorage, when given, is the decoder's scratch buffer. Returns
         * null when the data is empty or not an image, or the size is not positive.
         */
        public static Bitmap getScaledCenterCropBitmap(byte[] data, int width, int height,
                byte[] tempStorage) {
            if (data == null || data.length == 0 || width <= 0 || height <= 0) {
                return null;
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            if (tempStorage != null) {
                opts.inTempStorage = tempStorage;
            }
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }

            // The largest power of two that still leaves both sides at least the target size.
            int sampleSize = 1;
            while (opts.outWidth / (sampleSize * 2) >= width
                    && opts.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sampleSize;
            Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (src == null) {
                return null;
            }

            final int srcW = src.getWidth();
            final int srcH = src.getHeight();
            // Scale so the image covers the target; the source rectangle is the part that fits.
            final float scale = Math.max((float) width / srcW, (float) height / srcH);
            final int cropW = Math.min(srcW, Math.max(1, Math.round(width / scale)));
            final int cropH = Math.min(srcH, Math.max(1, Math.round(height / scale)));
            final int left = (srcW - cropW) / 2;
            final int top = (srcH - cropH) / 2;

            Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dst);
            canvas.drawBitmap(src, new Rect(left, top, left + cropW, top + cropH),
                    new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
            src.recycle();
            return dst;
        }
    }
}
