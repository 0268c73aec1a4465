/*
 * Shows one contact or call-log card with photo, call type icon, name, number, number type and
 * time, inflated from a layout into this RelativeLayout. Every constructor and init inflate the
 * layout and then cache its child views. The setters work on those cached views and skip any that
 * the layout lacks. Clicks on the detail button and the card button are routed through onClick to
 * a single OnCardClickListener. The call log type is stored separately from the icon shown.
 */
package com.android.htcdialer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.htcdialer.R;
import com.android.htcdialer.util.ContactsUtils;

public class DialerContactCard extends android.widget.RelativeLayout implements  View.OnClickListener {

    private static final boolean DEBUG = false;
    private static final String TAG = "CallLogCard";

    /**
     * Receives clicks from the two card buttons only; other views in the layout do not reach it.
     */
    public interface OnCardClickListener {
        public void onClickCard();
        public void onClickDetailButton();
    }

    public ImageView mPhoto = null;
    public ImageView mCallLogTypeIcon = null;
    private ImageView mDetailButton = null;
    private ImageView mCardButton = null;
    public ViewGroup buttonParent = null;

    private TextView mName = null;
    private TextView mNumber = null;
    private TextView mNumberType = null;
    private TextView mTime = null;

    private int mCallLogType = 0;

    private OnCardClickListener mClickListener = null;

    private int mCurrentButtonTextResId = -1;

    /**
     * Inflation never throws out of a constructor: any exception from setLayout is printed, and
     * the card keeps whatever views were bound before it.
     */
    public DialerContactCard(Context context) {
        super(context);
        mContext = context;
        try {
            setLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public DialerContactCard(Context context, int mode) {
        super(context);
        mContext = context;

        try {
            setLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public DialerContactCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        try {
            setLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void init(int mode) {
        try {
            setLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * removeAllViews runs first so that calling init on a built card replaces the inflated views
     * instead of adding a second copy. Inflating with this as the root attaches the result
     * directly.
     */
    private void setLayout() throws Exception {
        // INIT
        this.removeAllViews();

        LayoutInflater factory = LayoutInflater.from(this.getContext());
        factory.inflate(R.layout.htc_dialer_contact_card, this);

        initView();
    }

    /**
     * Must run after inflation. A layout without the detail or card button makes
     * setOnClickListener throw, and the callers' catch absorbs it.
     */
    private void initView() {
        // INIT Members
        mPhoto = (ImageView)findViewById(R.id.photo);
        mCallLogTypeIcon = (ImageView)findViewById(R.id.callTypeIcon);

        mDetailButton = (ImageView)findViewById(R.id.detailButton);
        mDetailButton.setOnClickListener(this);

        mCardButton = (ImageView)findViewById(R.id.cardButton);
        mCardButton.setOnClickListener(this);
        buttonParent = (ViewGroup)findViewById(R.id.cardButtonParent);

        mName = (TextView)findViewById(R.id.name);
        mNumber = (TextView)findViewById(R.id.number);
        mNumberType = (TextView)findViewById(R.id.numberType);
        mTime = (TextView)findViewById(R.id.time);
    }

    public ImageView getPhoto() {
        return mPhoto;
    }
    public ImageView getCallLogTypeIcon() {
        return mCallLogTypeIcon;
    }

    /**
     * Only a BitmapDrawable is accepted. Any other drawable fails the cast, the exception is
     * swallowed and the previous photo stays; null inputs are ignored.
     */
    public void setPhoto(Drawable drawable) {
        if (mPhoto != null && drawable != null) {
            try {
                BitmapDrawable bitDrawable = (BitmapDrawable)drawable;
                setRoundCornerBitmapToPhoto(mPhoto, bitDrawable.getBitmap());
            } catch (Exception  e) {
            }
        }
    }

    public void setCallTypeIcon(Drawable drawable) {
        if (mCallLogTypeIcon != null && drawable != null) {
            mCallLogTypeIcon.setImageDrawable(drawable);
        }
    }

    /**
     * The type is stored even when the icon view or the drawable is null, so getCallLogType
     * follows the caller's choice.
     */
    public void setCallTypeIcon(Drawable drawable, int callLogType) {
        if (mCallLogTypeIcon != null && drawable != null) {
            mCallLogTypeIcon.setImageDrawable(drawable);
        }
        mCallLogType = callLogType;
    }

    public void setCallTypeIcon(int resId) {
        if (mCallLogTypeIcon != null) {
            mCallLogTypeIcon.setImageResource(resId);
        }
    }

    public void setCallTypeIcon(int resId, int callLogType) {
        if (mCallLogTypeIcon != null) {
            mCallLogTypeIcon.setImageResource(resId);
        }
        mCallLogType = callLogType;
    }

    /**
     * A null name shows the platform's unknown-name string instead of clearing the view; an empty
     * string is shown as it is.
     */
    public void setName(CharSequence name) {
        if (name != null) {
            mName.setText(name);
        } else {
            mName.setText(android.R.string.unknownName);
        }
    }

    public void setNumber(CharSequence number) {
        if (mNumber != null) {
            mNumber.setText(number);
        }
    }

    /**
     * An empty or null type hides the view with GONE so the row collapses, and the visibility is
     * set only when it changes.
     */
    public void setNumberType(CharSequence numberType) {
        if (mNumberType != null) {
            mNumberType.setText(numberType);
        }

        int visibility = TextUtils.isEmpty(numberType) ? View.GONE : View.VISIBLE;
        if (visibility != mNumberType.getVisibility()) {
            mNumberType.setVisibility(visibility);
        }
    }

    public void setTime(CharSequence time) {
        if (mTime != null) {
            mTime.setText(time);
        }
    }

    public void setDetialButton(int resId) {
        if (mDetailButton != null) {
            mDetailButton.setImageResource(resId);
        }
    }

    /**
     * This overloads View.setOnClickListener rather than overriding it, because the parameter type
     * differs, so the card's own view click listener is unaffected. Passing null stops click
     * forwarding.
     */
    public void setOnClickListener(OnCardClickListener clickListener) {
        mClickListener = clickListener;
    }

    public OnCardClickListener getClickListener() {
        return mClickListener;
    }

    /**
     * Clicks arrive here because initView registers this object on both buttons; clicks from any
     * other view are ignored.
     */
    @Override
    public void onClick(View v) {
        if (mClickListener != null) {
            if (v == mDetailButton) {
                mClickListener.onClickDetailButton();
            } else if (v == mCardButton) {
                mClickListener.onClickCard();
            }
        }
    }

    public void setCallLogType(int callLogType) {
        mCallLogType = callLogType;
    }

    public int getCallLogType() {
        return mCallLogType;
    }

    public ImageView getContactCardView() {
        return mCardButton;
    }




    /**
     * Passes the bitmap and the avatar mask resource to ContactsUtils.getApplyMaskBitmap and shows
     * the bitmap it returns.
     */
    private final void setRoundCornerBitmapToPhoto(ImageView imageView, Bitmap bmSrc)  {
            imageView.setImageBitmap(ContactsUtils.getApplyMaskBitmap(getResources(), bmSrc, R.drawable.avatar_photo_mask));
    }
}
