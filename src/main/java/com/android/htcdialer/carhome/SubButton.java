/*
 * Image view whose pressed look is shown only after setTouched(true) has been called; otherwise
 * every setPressed request is turned into false.
 */
package com.android.htcdialer.carhome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SubButton extends ImageView {
    
    /**
     * Starts false, so the button shows no pressed state until setTouched(true).
     */
    boolean mTouched = false;

    public SubButton(Context context) {
        this(context, null);
    }

    public SubButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setTouched(boolean touched) {
        mTouched = touched;
    }
    
    public boolean isTouched() {
        return mTouched;
    }
    
    public void setPressed(boolean pressed) {
        // Because pressed passes through only while touched, setTouched(false) alone does not
        // clear a pressed state already shown; the next setPressed call does.
        super.setPressed(mTouched ? pressed : false);
    }
}
