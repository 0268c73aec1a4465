// Stand-in for the phone toolkit's com.htc.widget.InsertNewListAdapter: wraps an adapter and
// shows an "add new" row above its rows.
package com.htc.widget;

import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.Arrays;

/**
 * Row 0 is the "add new" row while mIsInsertNewViewShown is set; the wrapped adapter's rows follow
 * it. The wrapped adapter builds the row (getInsertView) and hears its clicks, long clicks and
 * touches. Changes of the wrapped adapter are passed on to the list.
 */
public class InsertNewListAdapter extends BaseAdapter {

    protected final InsertNewListAdapterInterface mAdapter;
    protected boolean mIsInsertNewViewShown;
    /**
     * View type of the "add new" row, -1 until it is first asked for.
     */
    protected int mInsertViewType = -1;
    /**
     * View types handed out so far: each kind of row gets the next number the first time its
     * type is asked for.
     */
    protected int mInternalViewTypeCount = 0;

    private final int[] mAdapterViewTypes;
    private final InsertViewListener mInsertViewListener = new InsertViewListener();

    public InsertNewListAdapter(InsertNewListAdapterInterface adapter, boolean hasInsertView) {
        mAdapter = adapter;
        mIsInsertNewViewShown = hasInsertView;
        mAdapterViewTypes = new int[adapter.getViewTypeCount()];
        Arrays.fill(mAdapterViewTypes, -1);
        // The "add new" row stays valid when the wrapped data goes away, so an invalidation of
        // the wrapped adapter reaches the list as a change.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetChanged();
            }
        });
    }

    private int insertRowCount() {
        return mIsInsertNewViewShown ? 1 : 0;
    }

    private boolean isInsertRow(int position) {
        return mIsInsertNewViewShown && position == 0;
    }

    public int getCount() {
        return mAdapter.getCount() + insertRowCount();
    }

    /**
     * The "add new" row has no item: null.
     */
    public Object getItem(int position) {
        if (isInsertRow(position)) {
            return null;
        }
        return mAdapter.getItem(position - insertRowCount());
    }

    public long getItemId(int position) {
        if (isInsertRow(position)) {
            return AdapterView.INVALID_ROW_ID;
        }
        return mAdapter.getItemId(position - insertRowCount());
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (isInsertRow(position)) {
            View view = mAdapter.getInsertView(convertView, parent);
            view.setOnClickListener(mInsertViewListener);
            view.setOnLongClickListener(mInsertViewListener);
            view.setOnTouchListener(mInsertViewListener);
            return view;
        }
        return mAdapter.getView(position - insertRowCount(), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount() + insertRowCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isInsertRow(position)) {
            if (mInsertViewType == -1) {
                mInsertViewType = mInternalViewTypeCount++;
            }
            return mInsertViewType;
        }
        int type = mAdapter.getItemViewType(position - insertRowCount());
        if (type < 0) {
            return type;
        }
        if (mAdapterViewTypes[type] == -1) {
            mAdapterViewTypes[type] = mInternalViewTypeCount++;
        }
        return mAdapterViewTypes[type];
    }

    private class InsertViewListener implements View.OnClickListener, View.OnLongClickListener,
            View.OnTouchListener {
        public void onClick(View view) {
            mAdapter.onInsertViewClick(view);
        }

        public boolean onLongClick(View view) {
            return mAdapter.onInsertViewLongClick(view);
        }

        /**
         * The row still detects its own click and long click after the wrapped adapter saw the
         * event.
         */
        public boolean onTouch(View view, MotionEvent event) {
            if (mAdapter.onInsertViewTouch(view, event) && view.getParent() != null) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        }
    }
}
