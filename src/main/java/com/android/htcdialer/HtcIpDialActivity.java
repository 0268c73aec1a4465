/*
 * Lists, adds and deletes the numbers stored in the contacts provider's ip_dial table, and keeps a
 * process-wide flag saying whether IP dialing is enabled. Each resume runs an asynchronous query,
 * and its cursor feeds the list adapter. The add-new header opens a dialog whose OK button inserts
 * the typed number. Each row's delete icon deletes every entry whose number matches that row's
 * text. Inserts, deletes and queries all go through one AsyncQueryHandler under QUERY_TOKEN.
 * setupState and updateState set the enabled flag from shared preferences, a customization default
 * or a carrier bundle.
 */
package com.android.htcdialer;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.htcdialer.app.BaseListActivity;
import com.android.htcdialer.util.BuildUtils;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.SimpleHtcListItemSeparable;
import com.htc.widget.Title1;

public class HtcIpDialActivity extends BaseListActivity implements View.OnClickListener
{
    private final static int QUERY_TOKEN = 1;
    private HtcListView mListView;
    private ListItemAdapter mAdapter;
    private QueryHandler mQueryHandler;
    private HtcAlertDialog mDialog;
    private EditText mNumberEdit;

    /**
     * Values that updateState reads from the carrier bundle; UNKNOWN leaves the stored setting
     * untouched.
     */
    public static final int IP_DIAL_STATE_UNKNOWN = 0;
    public static final int IP_DIAL_STATE_ENABLED = 1;
    public static final int IP_DIAL_STATE_DISABLED = 2;

    /**
     * Static and shared by all callers; false until setupState or updateState runs.
     */
    private static boolean mIsEnabled = false;

    public static final class IpDial implements BaseColumns
    {
        /**
         * The directory twig for this sub-table
         */
        public static final String CONTENT_DIRECTORY = "ip_dial";
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.android.contacts/ip_dial");
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of IP dial entries
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/contact_ip_dial";
        /**
         * The MIME type of {@link #CONTENT_URI} providing a single IP dial entry.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/contact_ip_dial";
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "location ASC";

        /**
         * The column indices below follow this order: 0 is _ID and 1 is number.
         */
        public static final String[] IP_DIAL_COLUMNS_PROJECTION = new String[] {
                IpDial._ID, "number"
        };
        public static final int IP_DIAL_ID_COLUMN = 0; /* ID */
        public static final int IP_DIAL_NUMBER_COLUMN = 1; /* number */

        private IpDial()
        {
        }
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.htc_ip_dialer);

        getResources();
        Title1 title = (Title1) findViewById(com.htc.R.id.title_1);
        title.setTitle1(R.string.htc_ip_dial);

        mListView = getListView();
        // The header is added before setAdapter below, which older list views require.
        insertAddNewButton();
        // Starts with no cursor; the query run in onResume supplies one.
        mAdapter = new ListItemAdapter(this, R.layout.htc_ip_dial_list_item, null);
        mQueryHandler = new QueryHandler(this);
        initDialog();

        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Passing null makes the adapter close the cursor it holds.
        mAdapter.changeCursor(null);
        mDialog.dismiss();
        mDialog = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        query();
    }

    private final class ListItemAdapter extends ResourceCursorAdapter
    {
        public ListItemAdapter(Context context, int layout, Cursor c)
        {
            super(context, layout, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {

            String ipDialNum = cursor.getString(IpDial.IP_DIAL_NUMBER_COLUMN);

            // A new tag is set on every bind because recycled row views are bound again.
            SimpleHtcListItemSeparable listItemSeparable = new SimpleHtcListItemSeparable("ip_dial_item");
            view.setTag(listItemSeparable);

            TextView primaryText = (TextView) view.findViewById(R.id.primaryText);
            if (primaryText != null)
            {
                primaryText.setText(ipDialNum);
            }
            ImageView delete = (ImageView) view.findViewById(R.id.delete);
            // Every row's delete icon uses the activity as its listener; onClick identifies the
            // row through the icon's parent.
            delete.setOnClickListener(HtcIpDialActivity.this);

        }

        @Override
        protected void onContentChanged()
        {
            super.onContentChanged();
            if (mCursor != null && mCursor.getCount() == 0)
            {
            }
        }
    }

    private void insertAddNewButton()
    {
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        View view = inflater.inflate(com.htc.R.layout.htc_list_item_add_new, null);
        view.setBackgroundResource(R.drawable.list_selector);
        SimpleHtcListItemSeparable listItemSeparable = new SimpleHtcListItemSeparable("add_new_ip_dial");
        view.setTag(listItemSeparable);
        // onClick uses this id to tell the header apart from a delete icon.
        view.setId(R.id.add_new);
        TextView txtAddNew = (TextView) view.findViewById(com.htc.R.id.txt_1x1);
        txtAddNew.setText(R.string.htc_speed_dial_add_new);
        mListView.addHeaderView(view);
        view.setOnClickListener(this);
    }

    private final class QueryHandler extends AsyncQueryHandler
    {
        public QueryHandler(Context context)
        {
            super(context.getContentResolver());
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result)
        {
            super.onDeleteComplete(token, cookie, result);
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri)
        {
            super.onInsertComplete(token, cookie, uri);
            if ((QUERY_TOKEN == token) && (uri != null))
            {
                // A returned row id of -1 is only logged as a duplicate number; nothing else
                // happens.
                if (ContentUris.parseId(uri) == -1)
                {
                    Log.w("HtcIpDialActivity", "Duplicated number");
                }
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor)
        {
            // Results that arrive after the activity starts finishing are not handed to the
            // adapter; they are closed.
            if (!isFinishing() && QUERY_TOKEN == token)
            {
                // changeCursor closes whatever cursor the adapter held before.
                mAdapter.changeCursor(cursor);
            }
            else if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    private void query()
    {
        // Cancelling first drops an earlier query that has not started, so a stale result is less
        // likely to replace a newer one.
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        // An empty selection with no arguments matches every row; with no sort order given, the
        // provider's default order applies.
        mQueryHandler.startQuery(QUERY_TOKEN, null, IpDial.CONTENT_URI, IpDial.IP_DIAL_COLUMNS_PROJECTION, "", null,
                null);
    }

    private void delete(String ipDial)
    {
        String[] wheres = new String[] {
                ipDial
        };
        // Matches on the number text, so duplicate entries with the same number are all removed
        // together.
        mQueryHandler.startDelete(QUERY_TOKEN, null, IpDial.CONTENT_URI, "number = ?", wheres);
    }

    private void insert(String ipDial)
    {
        ContentValues values = new ContentValues();
        values.put("number", ipDial);
        mQueryHandler.startInsert(QUERY_TOKEN, null, IpDial.CONTENT_URI, values);
    }

    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.delete:
            handleDeleteNumber(view);
            break;
        case R.id.add_new:
            handleAddNumber();
            break;
        }
    }

    private void handleDeleteNumber(View view)
    {
        // The icon's direct parent must contain primaryText; the number shown there is what gets
        // deleted.
        View parentView = (View) view.getParent();
        TextView primaryText = (TextView) parentView.findViewById(R.id.primaryText);
        String ipDial = primaryText.getText().toString();
        delete(ipDial);
    }

    private void handleAddNumber()
    {
        // Clears the previous entry before the reused dialog is shown again.
        mNumberEdit.setText("");
        mDialog.show();
        mNumberEdit.requestFocus();
    }

    private void initDialog()
    {
        mNumberEdit = new EditText(this);
        mNumberEdit.setEllipsize(TextUtils.TruncateAt.END);
        mNumberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        mNumberEdit.setSingleLine();
        // Built once in onCreate and reused. OK inserts only non-empty text; Cancel or back just
        // dismisses the dialog.
        mDialog = new HtcAlertDialog.Builder(this).setTitle(R.string.htc_add_ip_dial_dialog_title)
                .setView(mNumberEdit).setNegativeButton(R.string.cancelButtonText, null)
                .setPositiveButton(R.string.okButtonText, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        Editable editable = mNumberEdit.getText();
                        if (editable != null)
                        {
                            String ipDial = editable.toString();
                            if (!TextUtils.isEmpty(ipDial))
                            {
                                insert(ipDial);
                            }
                        }
                    }
                }).setCancelable(true).create();
    }

    public static boolean isEnabled()
    {
        return mIsEnabled;
    }

    /**
     * A stored value wins; a missing preference falls back to the customization default.
     */
    public static void setupState(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.android.htcdialer_preferences", Context.MODE_PRIVATE);
        boolean enable = prefs.getBoolean("ip_dial", false);

        // Example: with no "ip_dial" key yet, the flag takes the customization default; after
        // updateState stores true, later calls give true.
        if (prefs.contains("ip_dial"))
        {
            mIsEnabled = enable;
        }
        else
        {
            mIsEnabled = BuildUtils.Customization.isIpDialEnable();
        }
    }

    public static boolean updateState(Context context, Bundle carrierState)
    {
        if (carrierState != null)
        {
            // Example: a bundle holding 2 stores false and returns false, while a missing key
            // reads as 0 (UNKNOWN) and leaves both the preference and the flag unchanged.
            int state = carrierState.getInt("IP_DIAL_SHARED_PREFERENCES", IP_DIAL_STATE_UNKNOWN);

            if (state != IP_DIAL_STATE_UNKNOWN)
            {
                boolean enabled = state == IP_DIAL_STATE_ENABLED;

                SharedPreferences prefs = context.getSharedPreferences("com.android.htcdialer_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ip_dial", enabled);
                // commit writes synchronously, so the value is saved before the flag changes and
                // the method returns.
                editor.commit();
                mIsEnabled = enabled;
            }
        }
        // Returns the current flag even when nothing was stored, including when the bundle is
        // null.
        return mIsEnabled;
    }
}
