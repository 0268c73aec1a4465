// Stand-in for the phone toolkit's com.htc.widget.HtcListView: a ListView that talks to the app
// through the toolkit's listener and context-menu types.
package com.htc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose listeners receive the list as an HtcAdapterView / HtcAbsListView and whose
 * rows give their context menus an HtcAdapterView.AdapterContextMenuInfo. Above its rows it keeps
 * a top border (setTopBorderHeight, none by default) that shows the list's divider. Below its last
 * row (and the divider ListView draws after it) it draws the bottom divider set by
 * setBottomDivider and, while fill-empty is on, continues the row dividers down through the empty
 * space.
 */
public class HtcListView extends ListView implements HtcAbsListView {

    private int mTopBorderHeight = 0;
    private boolean mFillEmpty = true;
    private Drawable mBottomDivider;
    private HtcAdapterView.ListStyle mListStyle = HtcAdapterView.ListStyle.VERT_STYLE_;

    public HtcListView(Context context) {
        this(context, null);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Height in pixels of the border kept above the first row; it is added to the list's top
     * padding.
     */
    public void setTopBorderHeight(int height) {
        setPadding(getPaddingLeft(), getPaddingTop() - mTopBorderHeight + height, getPaddingRight(),
                getPaddingBottom());
        mTopBorderHeight = height;
    }

    /**
     * Whether the empty space below the last row is filled with divider lines spaced like the
     * rows.
     */
    public void setFillEmpty(boolean fillEmpty) {
        mFillEmpty = fillEmpty;
        invalidate();
    }

    /**
     * The line drawn under the last row; null (the default) draws none.
     */
    public void setBottomDivider(Drawable divider) {
        mBottomDivider = divider;
        invalidate();
    }

    /**
     * With HORZ_STYLE_ the left and right keys move the selection like up and down.
     */
    public void setListStyle(HtcAdapterView.ListStyle style) {
        mListStyle = style;
    }

    public void setOnItemClickListener(final HtcAdapterView.OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(HtcListView.this, view, position, id);
            }
        });
    }

    public void setOnItemSelectedListener(final HtcAdapterView.OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(HtcListView.this, view, position, id);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(HtcListView.this);
            }
        });
    }

    public void setOnScrollListener(final HtcAbsListView.OnScrollListener listener) {
        if (listener == null) {
            super.setOnScrollListener(null);
            return;
        }
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(HtcListView.this, scrollState);
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                listener.onScroll(HtcListView.this, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        });
    }

    /**
     * The menu info the list made for the long-pressed row, as the toolkit's type.
     */
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        ContextMenu.ContextMenuInfo info = super.getContextMenuInfo();
        if (info instanceof AdapterView.AdapterContextMenuInfo
                && !(info instanceof HtcAdapterView.AdapterContextMenuInfo)) {
            AdapterView.AdapterContextMenuInfo rowInfo = (AdapterView.AdapterContextMenuInfo) info;
            info = new HtcAdapterView.AdapterContextMenuInfo(rowInfo.targetView, rowInfo.position,
                    rowInfo.id);
        }
        return info;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(styledKeyCode(keyCode), event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(styledKeyCode(keyCode), event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return super.onKeyMultiple(styledKeyCode(keyCode), repeatCount, event);
    }

    private int styledKeyCode(int keyCode) {
        if (mListStyle == HtcAdapterView.ListStyle.HORZ_STYLE_) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return KeyEvent.KEYCODE_DPAD_UP;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return KeyEvent.KEYCODE_DPAD_DOWN;
            }
        }
        return keyCode;
    }

    /**
     * Draws the list's divider over the whole top border. Then, once the last row is on screen,
     * draws below it: first the bottom divider (its own height, or 1 pixel for a drawable without
     * one), then, with fill-empty on, the list's divider once per row height down to the list's
     * bottom edge.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Drawable divider = getDivider();
        int dividerHeight = divider != null ? getDividerHeight() : 0;
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        if (divider != null && mTopBorderHeight > 0) {
            divider.setBounds(left, getPaddingTop() - mTopBorderHeight, right, getPaddingTop());
            divider.draw(canvas);
        }
        int childCount = getChildCount();
        if (childCount == 0 || getFirstVisiblePosition() + childCount < getCount()) {
            return;
        }
        View lastRow = getChildAt(childCount - 1);
        int limit = getHeight() - getPaddingBottom();
        int top = lastRow.getBottom() + dividerHeight;
        if (mBottomDivider != null && top < limit) {
            int height = mBottomDivider.getIntrinsicHeight() > 0
                    ? mBottomDivider.getIntrinsicHeight() : 1;
            mBottomDivider.setBounds(left, top, right, top + height);
            mBottomDivider.draw(canvas);
            top += height;
        }
        int rowHeight = lastRow.getHeight();
        if (mFillEmpty && dividerHeight > 0 && rowHeight > 0) {
            for (int y = top + rowHeight; y < limit; y += rowHeight + dividerHeight) {
                divider.setBounds(left, y, right, y + dividerHeight);
                divider.draw(canvas);
            }
        }
    }
}
