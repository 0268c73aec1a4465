/*
 * Callback for horizontal item scrolling that reports the position each scroll starts from.
 */
package com.android.htcdialer.widget;

public interface OnItemScrollListener {
    public static final boolean FORWARD_LEFT = false;
    public static final boolean FORWARD_RIGHT = true;

    public void onScrollLeft(int fromPosition);
    public void onScrollRight(int fromPosition);
}
