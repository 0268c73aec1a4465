// Stand-in for the phone toolkit's com.htc.widget.HtcAbsListView: here an interface that the
// toolkit's scrolling lists implement, holding the scroll listener type the app uses.
package com.htc.widget;

import android.widget.ListAdapter;

/**
 * A scrolling toolkit list. HtcListView is the list that implements it.
 */
public interface HtcAbsListView extends HtcAdapterView<ListAdapter> {

    /**
     * Hears the list scroll. scrollState is one of android.widget.AbsListView.OnScrollListener's
     * SCROLL_STATE_ values (0 is idle).
     */
    interface OnScrollListener {
        void onScrollStateChanged(HtcAbsListView view, int scrollState);

        void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount);
    }
}
