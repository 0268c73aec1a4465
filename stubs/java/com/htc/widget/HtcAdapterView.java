// Stand-in for the phone toolkit's com.htc.widget.HtcAdapterView: here an interface that the
// toolkit's lists implement, holding the listener and context-menu types the app uses.
package com.htc.widget;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * A toolkit list seen through its adapter. HtcListView is the list that implements it; the nested
 * types are how the app hears about clicks and selections and reads its context menus.
 */
public interface HtcAdapterView<T extends Adapter> {

    /**
     * How the list is navigated with the D-pad. VERT_STYLE_ is the ordinary list, moved through
     * with up and down. HORZ_STYLE_ also moves the selection with left (previous row) and right
     * (next row).
     */
    enum ListStyle {
        VERT_STYLE_,
        HORZ_STYLE_
    }

    /**
     * Hears a click on a row of the list.
     */
    interface OnItemClickListener {
        void onItemClick(HtcAdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Hears the list's selection move to a row, or leave the list.
     */
    interface OnItemSelectedListener {
        void onItemSelected(HtcAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(HtcAdapterView<?> parent);
    }

    /**
     * The menu info a toolkit list gives to the context menu of one of its rows: the row's view,
     * its position in the adapter and its row id (public fields targetView, position and id).
     */
    class AdapterContextMenuInfo extends AdapterView.AdapterContextMenuInfo {
        public AdapterContextMenuInfo(View targetView, int position, long id) {
            super(targetView, position, id);
        }
    }
}
