// Stand-in for the phone toolkit's com.htc.widget.InsertNewListAdapterInterface: the adapter
// that InsertNewListAdapter wraps, which also builds and answers the list's "add new" row.
package com.htc.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface InsertNewListAdapterInterface extends ListAdapter {

    /**
     * Returns the "add new" row, reusing convertView when it is not null.
     */
    View getInsertView(View convertView, ViewGroup parent);

    /**
     * The "add new" row was clicked.
     */
    void onInsertViewClick(View view);

    /**
     * The "add new" row was long-pressed; returns whether the long press was used.
     */
    boolean onInsertViewLongClick(View view);

    /**
     * A touch event on the "add new" row; returns true to keep the list from taking the gesture
     * over (it then cannot start a scroll from the row).
     */
    boolean onInsertViewTouch(View view, MotionEvent event);
}
