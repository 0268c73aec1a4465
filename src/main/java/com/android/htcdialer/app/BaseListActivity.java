package com.android.htcdialer.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.htc.widget.HtcListView;

/**
 * A dialer screen that shows a list: BaseActivity's behaviour with a list activity's API on the
 * toolkit's HtcListView. The list is the content's view with the id android.R.id.list.
 */
public abstract class BaseListActivity extends BaseActivity {
    protected ListAdapter mAdapter;
    protected HtcListView mList;

    private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((HtcListView) parent, v, position, id);
        }
    };

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mList = (HtcListView) findViewById(android.R.id.list);
        if (mList != null) {
            mList.setOnItemClickListener(mOnClickListener);
            if (mAdapter != null) {
                mList.setAdapter(mAdapter);
            }
        }
    }

    protected void onListItemClick(HtcListView l, View v, int position, long id) {
    }

    /** Without content, a plain list becomes the content. */
    protected void ensureList() {
        if (mList == null) {
            HtcListView list = new HtcListView(this);
            list.setId(android.R.id.list);
            setContentView(list);
        }
    }

    public HtcListView getListView() {
        ensureList();
        return mList;
    }

    public void setListAdapter(ListAdapter adapter) {
        synchronized (this) {
            ensureList();
            mAdapter = adapter;
            mList.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public int getSelectedItemPosition() {
        return mList.getSelectedItemPosition();
    }
}
