// Stand-in for the phone toolkit's com.htc.widget.Title1: the title line at the top of a screen,
// placed in layouts with the id title_1.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class Title1 extends TextView {

    public Title1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the string resource as the title.
     */
    public void setTitle1(int resId) {
        setText(resId);
    }
}
