/*
 * Builds a three-part bar from the dialer_task_bar layout and forwards its button clicks to one
 * OnPanelClickListener. The left and right buttons carry icons, and the center button carries a
 * text label. Each constructor and init inflates the layout afresh and rebinds the child views, so
 * views fetched earlier through the getters are no longer children of the bar after init. In
 * onClick, a tap is routed by comparing the clicked view against the three stored buttons. On each
 * configuration change, the center label's width is reset from a dimension resource.
 */
package com.android.htcdialer.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.htcdialer.R;

public class TaskBar extends LinearLayout implements View.OnClickListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "TaskBar";

    /**
     * Positions accepted by setIcon and setButtonBackground. setIcon ignores CENTER_VIEW, and both
     * ignore any other value.
     */
    public static final int LEFT_VIEW = 0;
    public static final int CENTER_VIEW = 1;
    public static final int RIGHT_VIEW = 2;

    private View mLeftButton;
    private View mCenterButton;
    private View mRightButton;
    private TextView mCenterText;
    private ImageView mLeftIcon;
    private ImageView mRightIcon;

    /**
     * Resource id last shown by setCenterText. Starting at -1 means the first real resource id
     * passed is applied rather than skipped.
     */
    private int mCurrentButtonTextResId = -1;

    private OnPanelClickListener mClickListener = null;

    public TaskBar(Context context) {
        super(context);
        mContext = context;
        try {
            // Exceptions from inflation or view lookup are only printed. The bar may then be
            // empty, with some button fields left null.
            setLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TaskBar(Context context, int type) {
        super(context);
        mContext = context;
        try {
            setLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TaskBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        try {
            setLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init(int style) {
        try {
            setLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLayout() throws Exception {
        // Clearing the children first keeps a repeated init from nesting a second copy of the
        // layout inside the bar.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.dialer_task_bar, this);
        initView();
    }

    private void initView() {
        mCenterButton = findViewById(R.id.control_center);
        mCenterButton.setOnClickListener(this);

        mCenterText = (TextView) findViewById(R.id.center_text);

        mLeftButton = findViewById(R.id.control_left_button);
        mLeftButton.setOnClickListener(this);
        mLeftIcon = (ImageView) findViewById(R.id.left_icon);

        mRightButton = findViewById(R.id.control_right_button);
        mRightButton.setOnClickListener(this);
        mRightIcon = (ImageView) findViewById(R.id.right_icon);

        // This view may be absent from the layout. When it is present, the empty listener makes it
        // clickable, so it consumes taps instead of letting them pass through.
        View deadView = findViewById(R.id.center_dead_zoom);
        if (deadView != null) {
            deadView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Swallow clicks on the dead zone.
                }
            });
        }
    }

    public void setIcon(Drawable drawable, int viewlocation) {
        switch (viewlocation) {
        case LEFT_VIEW:
            try {
                if (mLeftIcon != null) {
                    mLeftIcon.setImageDrawable(drawable);
                }
            } catch (Exception e) {}
            break;
        case RIGHT_VIEW:
            try {
                if (mRightIcon != null) {
                    mRightIcon.setImageDrawable(drawable);
                }
            } catch (Exception e) {}
            break;
        }
    }

    public void setCenterText(int resId) {
        setCenterText(resId, false);
    }

    public void setCenterText(int resId, boolean force) {
        // Calling setCenterText with the same id twice sets the text only once, because the
        // repeated id is skipped. Passing force as true applies it again.
        if (mCenterText != null && (mCurrentButtonTextResId != resId || force)) {
            mCurrentButtonTextResId = resId;
            mCenterText.setText(resId);
        }
    }

    /**
     * This overload takes the panel listener, not a View.OnClickListener. The buttons keep this
     * bar as their click handler, and this only chooses who onClick reports to.
     */
    public void setOnClickListener(OnPanelClickListener panelclicklistener) {
        mClickListener = panelclicklistener;
    }

    public OnPanelClickListener getClickListener() {
        return mClickListener;
    }

    @Override
    public void onClick(View view) {
        // While no panel listener is set, clicks on all three buttons are dropped.
        if (mClickListener != null) {
            if (view == mCenterButton) {
                mClickListener.onCenterClick();
            } else if (view == mLeftButton) {
                mClickListener.onLeftClick();
            } else if (view == mRightButton){
                mClickListener.onRightClick();
            }
        }
    }

    public View getLeftButton() {
        return mLeftButton;
    }

    public View getRightButton() {
        return mRightButton;
    }

    /**
     * Returns the center text label, not the clickable center container, which is what onClick
     * compares against.
     */
    public TextView getCenterButton() {
        return mCenterText;
    }

    public void setCenterTextColor(int color) {
        mCenterText.setTextColor(color);
    }

    public void setButtonBackground(Drawable stateList, int viewLocation) {
        switch (viewLocation) {
        case LEFT_VIEW:
            try {
                if (mLeftButton != null) {
                    mLeftButton.setBackgroundDrawable(stateList);
                }
            } catch (Exception e) {}
            break;
        case CENTER_VIEW:
            try {
                if (mCenterButton != null) {
                    mCenterButton.setBackgroundDrawable(stateList);
                }
            } catch (Exception e) {}
            break;
        case RIGHT_VIEW:
            try {
                if (mRightButton != null) {
                    mRightButton.setBackgroundDrawable(stateList);
                }
            } catch (Exception e) {}
            break;
        }
    }

    public static interface OnPanelClickListener {
        public abstract void onCenterClick();

        public abstract void onLeftClick();

        public abstract void onRightClick();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dimension is read in pixels as a float and truncated when assigned. The label's
        // layout params are only reset when the width differs, so a width defined per orientation
        // resizes the label on rotation.
        float width = getResources().getDimension(R.dimen.taskbar_center_button_width);
        ViewGroup.LayoutParams layoutParams = mCenterText.getLayoutParams();
        if (layoutParams.width != width) {
            layoutParams.width = (int) width;
            mCenterText.setLayoutParams(layoutParams);
        }
    }
}
