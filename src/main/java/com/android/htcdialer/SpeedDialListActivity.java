/*
 * Shows the assigned speed-dial slots in a list that is loaded asynchronously from the speed-dial
 * provider each time the activity resumes, and lets the user call, delete or add entries. A cursor
 * adapter binds each slot row. A wrapping adapter puts fixed rows on top: an add-new row, plus a
 * voicemail row when the device reports a voicemail number. It shifts every list position by that
 * top-row count before reaching the cursor, and the click and context-menu handlers apply the same
 * offset. Tapping a slot dials it and closes the activity. Adding goes through a contact pick
 * whose result is forwarded, with the SIM account type appended when found, to a speed-dial edit
 * action. Deleting clears the slot's columns and starts a fresh query.
 */
package com.android.htcdialer;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.provider.HtcUnionContact;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.htcdialer.app.BaseListActivity;
import com.android.htcdialer.util.ContactsUtils;
import com.android.htcdialer.util.SpeedDialUtils;
import com.htc.util.phone.DialUtils;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcListView;
import com.htc.widget.InsertNewListAdapter;
import com.htc.widget.InsertNewListAdapterInterface;
import com.htc.widget.SimpleHtcListItemSeparable;
import com.htc.widget.Title1;

import java.util.List;

public class SpeedDialListActivity extends BaseListActivity {

    private static final int CONTEXT_MENU_CALL = Menu.FIRST;
    private static final int CONTEXT_MENU_DELETE = Menu.FIRST + 1;
    private static final int OPTION_MENU_ITEM_ADD = Menu.FIRST;

    private static final int RESULT_PICK = 1;
    private static final int TOKEN_QUERY = 1;
    private static final int TOKEN_QUERY_INFO_AND_ADD_SPEEDDIAL = 2;

    /**
     * A row counts as an assigned slot only if it points at a contact or at a SIM record, so
     * cleared slots drop out of every query that uses this filter.
     */
    private static final String QUERY_WHERE = "raw_contact_id IS NOT NULL OR recordNumber IS NOT NULL";

    private static final String TAG = "SpeedDialListActivity";

    /**
     * Async handler shared by onResume and delete; both cancel any pending TOKEN_QUERY first, so
     * only the newest result is delivered.
     */
    private QueryHandler mQueryHandler;
    /**
     * Outer adapter given to the list; it holds the fixed top rows and forwards the remaining
     * positions to mAdapter.
     */
    private SpeedDialAdapter mInsertListAdapter;
    /**
     * Cursor-backed adapter for the real slots; its positions start at 0 after the top rows are
     * removed.
     */
    private SpeedDialItemListAdapter mAdapter;
    private HtcListView mListView;
    private static final String mCustomerServiceNumber = null;
    private String mVoicemail;

    /**
     * Decides whether the voicemail top row exists; set in onResume from the telephony voicemail
     * number.
     */
    private boolean mHasVoicemail;
    /**
     * View type shared by voicemail and slot rows; stays -1 until getItemViewType first assigns
     * it.
     */
    private int mSpeedDialViewType = -1;
    /**
     * Voicemail and customer-service rows are built once and reused; later calls only refresh
     * their text.
     */
    private View mVoicemailView;
    private View mSpeedCustomerServiceView;

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.htc_speed_dialer);
        registerForContextMenu(getListView());

        final Title1 title = (Title1) findViewById(com.htc.R.id.title_1);
        title.setTitle1(R.string.title_speed_dial);

        // mListView must be set before enableEmptyView, which reads its header count.
        mListView = getListView();
        mListView.setFocusable(true);
        enableEmptyView(true);

        // The adapter starts with no cursor; rows appear once the QueryHandler delivers one.
        mAdapter = new SpeedDialItemListAdapter(this, R.layout.htc_speed_dial_list_item, null);
        // mAdapter has to exist before this wrapper is built, because the wrapper's
        // getViewTypeCount and getCount read it.
        mInsertListAdapter = new SpeedDialAdapter(mAdapter, true);
        setListAdapter(mInsertListAdapter);

        // Create query handler
        mQueryHandler = new QueryHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancelling first means a query left over from an earlier resume or a delete cannot
        // deliver a stale cursor after this one.
        mQueryHandler.cancelOperation(TOKEN_QUERY);
        mQueryHandler.startQuery(TOKEN_QUERY, null, HtcContactsContract.SpeedDial.CONTENT_URI,
                SpeedDialUtils.PROJECTION_MAP, QUERY_WHERE, null, null);
        // The voicemail flag is refreshed on every resume, so the number of top rows (and thus
        // every position offset) may change between resumes.
        final TelephonyManager teleManager = TelephonyManager.getDefault();
        mVoicemail = teleManager.getVoiceMailNumber();
        mHasVoicemail = !TextUtils.isEmpty(mVoicemail);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterForContextMenu(getListView());
        mAdapter.changeCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final int groupValue = 0;
        menu.add(groupValue, OPTION_MENU_ITEM_ADD, groupValue, R.string.htc_add)
                .setIcon(com.htc.R.drawable.icon_menu_add);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Add is offered while the list holds at most 8 slots; with 9 assigned slots the item is
        // hidden.
        boolean enabled = mAdapter.getCount() <= 8;
        menu.findItem(OPTION_MENU_ITEM_ADD).setVisible(enabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case OPTION_MENU_ITEM_ADD: {
                addSpeedDial();
                result = true;
            }
                break;
            default: {
                result = super.onOptionsItemSelected(item);
            }
                break;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {
        final HtcAdapterView.AdapterContextMenuInfo info;
        // Menu info of any other type gives no context menu.
        try {
            info = (HtcAdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (final ClassCastException e) {
            return;
        }

        // Top rows get no context menu; with the add-new and voicemail rows shown, the count is 2,
        // so list position 3 maps to cursor row 1.
        final int persistentTopViewCount = mInsertListAdapter.getPersistentTopViewCount();
        if (persistentTopViewCount <= info.position) {
            final int adjustPos = info.position - persistentTopViewCount;
            if (adjustPos >= 0) {
                final Cursor c = (Cursor) mAdapter.getItem(adjustPos);
                if (c != null) {
                    // The cursor returned by getItem is already moved to that row, so the name
                    // column belongs to the pressed slot.
                    menu.setHeaderTitle(c.getString(SpeedDialUtils.COLUMN_NAME));
                }
                menu.add(ContextMenu.NONE, CONTEXT_MENU_CALL, 1,
                        R.string.htc_speed_dial_call);
                menu.add(ContextMenu.NONE, CONTEXT_MENU_DELETE, 2,
                        R.string.htc_speed_dial_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = false;

        final HtcAdapterView.AdapterContextMenuInfo info;
        try {
            info = (HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (final ClassCastException e) {
            return result;
        }

        final int persistentTopViewCount = mInsertListAdapter.getPersistentTopViewCount();
        // Uses the same offset as onCreateContextMenu, so the chosen action applies to the slot
        // the menu was built for.
        final int adjustPos = info.position - persistentTopViewCount;
        if (adjustPos < 0) {
            return result;
        }
        switch (item.getItemId()) {
            case CONTEXT_MENU_CALL: {
                final Intent in = getCallIntent(adjustPos);
                startActivity(in);
                // Calling closes the speed-dial screen; delete keeps it open so the requery can
                // refresh the list.
                finish();
                result = true;
                break;
            }
            case CONTEXT_MENU_DELETE: {
                result = delete(adjustPos);
                break;
            }
            default: {
                break;
            }
        }

        return result;
    }

    @Override
    public void onListItemClick(final HtcListView l, final View v, final int position, final long id) {
        final int persistentTopViewCount = mInsertListAdapter.getPersistentTopViewCount();
        // Positions below the top-row count belong to the fixed rows and are handled by the
        // wrapper adapter.
        if (persistentTopViewCount > position) {
            // onTopViewClick returns false for the add-new row, so the activity stays open to
            // receive the contact-pick result.
            if (mInsertListAdapter.onTopViewClick(position)) {
                finish();
            }
        } else {
            // A null intent (no cursor row at that index) places no call, but the activity still
            // finishes.
            final Intent in = getCallIntent(position - persistentTopViewCount);
            if (in != null) {
                DialUtils.callDirectly(in);
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful contact pick started by addSpeedDial is handled; cancels and other
        // requests are ignored.
        if (Activity.RESULT_OK == resultCode && RESULT_PICK == requestCode) {
            // When no SIM account type is found, the picked contact URI is passed on unchanged.
            final Uri simUri = createUriForSIM(data);
            if (simUri != null) {
                data.setData(simUri);
            }
            // The pick result intent is reused, so its extras travel on to the speed-dial editor
            // along with the possibly rewritten URI.
            data.setAction("com.android.htccontacts.action.EDIT_SPEED_DIAL");
            startActivity(data);
            finish();
        }
    }

    /**
     * Clears the slot instead of removing the row. Nulling raw_contact_id and recordNumber makes
     * it fail QUERY_WHERE, so the requery below drops it from the list. The update applies only
     * while the slot's data_id still equals the phone id read from column 7 (or is still NULL,
     * as on a SIM contact's slot).
     */
    private boolean delete(final int position) {
        if (0 > position) {
            return false;
        }

        boolean handled = false;
        final ContentValues contentValues = new ContentValues();
        contentValues.putNull("raw_contact_id");
        contentValues.putNull("data_id");
        contentValues.putNull("recordNumber");

        final Cursor c = (Cursor) mAdapter.getItem(position);
        final long id = c.getLong(SpeedDialUtils.COLUMN_ID);
        final long phoneId = c.getLong(SpeedDialUtils.COLUMN_DATA_ID);
        final StringBuilder sb = new StringBuilder();
        // For a slot whose data_id is 42 the filter becomes "data_id=42"; if the column is NULL it
        // becomes "data_id IS NULL".
        sb.append("data_id").append(c.isNull(SpeedDialUtils.COLUMN_DATA_ID) ? " IS NULL" : "=" + phoneId);
        getContentResolver().update(
                ContentUris.withAppendedId(HtcContactsContract.SpeedDial.CONTENT_URI, id),
                contentValues, sb.toString(), null);
        // Set as soon as the update call returns, whether or not the filter matched a row.
        handled = true;
        // The requery makes the cleared slot fail QUERY_WHERE and disappear from the adapter.
        mQueryHandler.cancelOperation(TOKEN_QUERY);
        mQueryHandler.startQuery(TOKEN_QUERY, null, HtcContactsContract.SpeedDial.CONTENT_URI,
                SpeedDialUtils.PROJECTION_MAP, QUERY_WHERE, null, null);
        return handled;
    }

    private View getVoicemailView(final String voicemailString) {
        if (mVoicemailView == null) {
            mVoicemailView = getLayoutInflater().inflate(R.layout.htc_speed_dial_list_item, null);
            final SimpleHtcListItemSeparable simpleEntry = new SimpleHtcListItemSeparable("Item");
            mVoicemailView.setTag(simpleEntry);
        }
        // Shows slot label 1; type -1 makes updateContent print the bare number without a
        // phone-type label.
        updateContent(mVoicemailView, 1, getString(R.string.voicemail), voicemailString, -1);
        return mVoicemailView;
    }

    private View getSpeedCustomerServiceView() {
        if (mSpeedCustomerServiceView == null) {
            mSpeedCustomerServiceView = getLayoutInflater().inflate(
                    R.layout.htc_speed_dial_list_item, null);
            final SimpleHtcListItemSeparable simpleEntry = new SimpleHtcListItemSeparable("Item");
            mSpeedCustomerServiceView.setTag(simpleEntry);
        }
        // Shows slot label 2 with the fixed customer-service name and number and no type label.
        updateContent(mSpeedCustomerServiceView, 2, getString(R.string.htc_sprint_customer_service),
                mCustomerServiceNumber, -1);
        return mSpeedCustomerServiceView;
    }

    private void callVoiceMail() {
        // The voicemail scheme with an empty number lets the call handler dial the configured
        // voicemail box.
        final Intent voiceIntent = new Intent(Intent.ACTION_CALL_PRIVILEGED,
                Uri.fromParts("voicemail", "", null));
        voiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(voiceIntent);
    }

    private void addSpeedDial() {
        final Intent addIntent = new Intent(Intent.ACTION_PICK);
        // The onlyPhone query parameter is passed to the contacts picker; the result comes back to
        // onActivityResult under RESULT_PICK.
        addIntent.setData(Uri.parse(ContactsContract.Contacts.CONTENT_URI + "?onlyPhone=true"));
        startActivityForResult(addIntent, RESULT_PICK);
    }

    private Intent getCallIntent(final int position) {
        // Position is already relative to the cursor, without the top-row offset.
        final Cursor c = (Cursor) mAdapter.getItem(position);
        if (c == null) {
            return null;
        }
        final String number = c.getString(SpeedDialUtils.COLUMN_NUMBER);
        // The dial URI is built from the slot's stored number column.
        final Uri uri = DialUtils.makeDialUri(number);
        final Intent in = new Intent(Intent.ACTION_CALL_PRIVILEGED, uri);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Contact details for the row are resolved and copied into the intent extras, so the call
        // screen can show who is being called.
        final HtcUnionContact.SimpleContactInfo info =
                SpeedDialUtils.createContactInfo(c, getContentResolver());
        DialUtils.copyDialExtra(in, info);
        return in;
    }

    private void enableEmptyView(final boolean enable) {
        final View emptyView = findViewById(android.R.id.empty);
        ((TextView) findViewById(R.id.emptyText)).setText(R.string.htc_speed_dialer_empty_text);
        boolean hasVaildHeader = (mListView.getHeaderViewsCount() == 0 ? false : true);
        // The empty view is never shown; the list always stays visible.
        if (false && !hasVaildHeader) {
            emptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills a speed-dial row; position is the slot number shown in the location field, and a
     * negative type means no phone-type label.
     */
    private void updateContent(final View view, final int position, final String name,
            final String number, final int type) {

        final TextView positionText = (TextView) view.findViewById(R.id.text_location);
        // Each field is optional, so layouts that lack one of these TextViews are still filled
        // without error.
        if (positionText != null) {
            positionText.setText(String.valueOf(position));
        }
        final TextView firstText = (TextView) view.findViewById(R.id.primaryText);
        if (firstText != null) {
            firstText.setText(name);
        }

        final TextView secondText = (TextView) view.findViewById(R.id.secondaryText);
        if (secondText != null) {
            // For a type of 0 or more the line is the type label, a space, then the number; the
            // space is added only when a label was produced.
            if (type >= 0) {
                final StringBuilder sb = new StringBuilder();
                boolean hasLabel = ContactsUtils.getPhoneTypeString(
                        getResources(), type, sb, true);
                if (hasLabel) {
                    sb.append(" ");
                }
                sb.append(number);
                secondText.setText(sb.toString());
            } else {
                secondText.setText(number);
            }
        }
    }

    /**
     * Delivers query results on the main thread, where it swaps the adapter's cursor.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(final Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            // A result that arrives while the activity is finishing, or for another token, is
            // closed here because no adapter will own it.
            if (isFinishing() || TOKEN_QUERY != token) {
                if (null != cursor) {
                    cursor.close();
                }
                return;
            }

            if (cursor != null) {
                final int count = cursor.getCount();
                // An empty result is closed at once and the adapter is cleared, so the list shows
                // only the top rows.
                if (count == 0) {
                    enableEmptyView(true);
                    mAdapter.changeCursor(null);
                    cursor.close();
                } else {
                    enableEmptyView(false);
                    mAdapter.setLoading(false);
                    // changeCursor makes the adapter own this cursor and close the previous one;
                    // onDestroy passes null to close the last.
                    mAdapter.changeCursor(cursor);
                }
            }
        }
    }

    /**
     * Binds one slot row per cursor row and supplies the add-new row for the wrapping insert
     * adapter.
     */
    private final class SpeedDialItemListAdapter extends ResourceCursorAdapter implements
            InsertNewListAdapterInterface {

        private LayoutInflater mInflater;
        /**
         * While true, isEmpty reports false so the list does not count as empty mid-load; only
         * ever cleared in this code.
         */
        private boolean mIsLoading;

        public SpeedDialItemListAdapter(final Context context, final int layout, final Cursor c) {
            super(context, layout, c);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            // Each new row view is tagged with an "Item" separable entry, matching the voicemail
            // and customer-service rows.
            final View v = super.newView(context, cursor, parent);
            final SimpleHtcListItemSeparable simpleEntry = new SimpleHtcListItemSeparable("Item");
            v.setTag(simpleEntry);
            return v;
        }

        @Override
        public void bindView(final View view, final Context ctx, final Cursor cursor) {
            // The displayed slot number comes from the stored location column, not from the row's
            // list position.
            final int position = cursor.getInt(SpeedDialUtils.COLUMN_LOCATION);
            final String strName = cursor.getString(SpeedDialUtils.COLUMN_NAME);
            final int iType = cursor.getInt(SpeedDialUtils.COLUMN_TYPE);
            final String strNumber = cursor.getString(SpeedDialUtils.COLUMN_NUMBER);
            updateContent(view, position, strName, strNumber, iType);
        }

        @Override
        public boolean isEmpty() {
            return mIsLoading ? false : super.isEmpty();
        }

        void setLoading(final boolean loading) {
            mIsLoading = loading;
        }

        public View getInsertView(View view, final ViewGroup parent) {
            if (view == null) {
                // The add-new view is inflated and labelled only when no recycled view is given.
                view = mInflater.inflate(R.layout.add_new_item_layout, parent, false);
                final TextView textView = (TextView) view.findViewById(R.id.PrimaryText);
                textView.setText(R.string.htc_speed_dial_add_new);
            }
            // A recycled view that already carries a tag keeps it; otherwise it is marked as the
            // add-new entry.
            if (view.getTag() == null) {
                final SimpleHtcListItemSeparable simpleEntry = new SimpleHtcListItemSeparable(
                        "AddItemEntry");
                view.setTag(simpleEntry);
            }
            return view;
        }

        @Override
        public void onInsertViewClick(final View view) {
            addSpeedDial();
        }

        @Override
        public boolean onInsertViewLongClick(final View view) {
            // Long presses and touches on the add-new row are reported as consumed, so only a
            // plain click acts on it.
            return true;
        }

        @Override
        public boolean onInsertViewTouch(final View view, final MotionEvent motionEvent) {
            return true;
        }
    }

    /**
     * Splits list positions into fixed top rows (add-new, then voicemail) and cursor rows shifted
     * by the top-row count.
     */
    private class SpeedDialAdapter extends InsertNewListAdapter {

        public SpeedDialAdapter(final InsertNewListAdapterInterface adapter,
                final boolean hasInsertView) {
            super(adapter, hasInsertView);
        }

        @Override
        public Object getItem(final int position) {
            final int persistentTopViewCount = getPersistentTopViewCount();
            if (position < persistentTopViewCount) {
                return getPersistentItem(position);
            } else {
                return mAdapter.getItem(position - persistentTopViewCount);
            }
        }

        @Override
        public long getItemId(final int position) {
            final int persistentTopViewCount = getPersistentTopViewCount();
            if (persistentTopViewCount > position) {
                return getPersistentItemId(position);
            } else {
                return mAdapter.getItemId(position - persistentTopViewCount);
            }
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final int persistentTopViewCount = getPersistentTopViewCount();
            if (persistentTopViewCount > position) {
                return getPersistentView(position, convertView, parent);
            } else {
                return getAdatperView(position - persistentTopViewCount, convertView, parent);
            }
        }

        @Override
        public int getCount() {
            // With the add-new row shown, a voicemail number and 3 slots, the list has 3 + 2 = 5
            // rows.
            return mAdapter.getCount() + getPersistentTopViewCount();
        }

        @Override
        public int getViewTypeCount() {
            // One type for the add-new row and one shared by the voicemail and slot rows.
            return mAdapter == null ? 1 : 2;
        }

        @Override
        public int getItemViewType(final int position) {
            int viewType = 0;
            // With both top rows present, add-new is index 0 and voicemail index 1; with add-new
            // hidden the indexes become -1 and 0, and with no voicemail both collapse onto the
            // add-new index, which is tested first.
            final int addNewIndex = mIsInsertNewViewShown ? 0 : -1;
            final int voicemailIndex = addNewIndex + (mHasVoicemail ? 1 : 0);
            if (addNewIndex == position) {
                // View type numbers are handed out lazily from the shared counter the first time
                // each row kind is asked for.
                if (-1 == mInsertViewType) {
                    mInsertViewType = mInternalViewTypeCount++;
                }
                viewType = mInsertViewType;
            } else if (voicemailIndex == position) {
                if (-1 == mSpeedDialViewType) {
                    mSpeedDialViewType = mInternalViewTypeCount++;
                }
                viewType = mSpeedDialViewType;
            } else {
                viewType = mSpeedDialViewType;
            }
            return viewType;
        }

        private int getPersistentItemId(final int position) {
            int itemId = 0;
            final int addNewIndex = mIsInsertNewViewShown ? 0 : -1;
            final int voicemailIndex = addNewIndex + (mHasVoicemail ? 1 : 0);
            // The add-new row has id 0 and the voicemail row id 1.
            if (addNewIndex == position) {// Insert new view
                itemId = 0;
            } else if (voicemailIndex == position) {// voicemail view
                itemId = 1;
            } else if (null == mCustomerServiceNumber) {
                throw new IllegalStateException("getPersistnetItemId: " + position);
            } else if (voicemailIndex + 1 == position) {
                itemId = 1;
            } else {
                throw new IllegalStateException("getPersistnetItemId: " + position);
            }
            return itemId;
        }

        private View getPersistentView(final int position, final View convertView,
                final ViewGroup parent) {
            View view = convertView;
            final int addNewIndex = mIsInsertNewViewShown ? 0 : -1;
            final int voicemailIndex = addNewIndex + (mHasVoicemail ? 1 : 0);
            // The add-new row is built by the base insert adapter.
            if (addNewIndex == position) {
                view = super.getView(position, convertView, parent);
            } else if (voicemailIndex == position) {
                // Returns the cached voicemail view, ignoring convertView, and refreshes it with
                // the current number.
                view = getVoicemailView(mVoicemail);
            } else if (null == mCustomerServiceNumber) {
                ;
            } else if (voicemailIndex + 1 == position) {
                view = getSpeedCustomerServiceView();
            }
            return view;
        }

        private View getAdatperView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            // Positions outside the cursor range return the recycled view as given.
            if (position < 0 || position >= mAdapter.getCount()) {
                return view;
            }
            view = null;
            // A failure while binding a row is logged and yields a null view instead of
            // propagating.
            try {
                view = mAdapter.getView(position, convertView, parent);
            } catch (final Exception ex) {
                Log.e(TAG, "exception: " + ex.toString(), ex);
            }
            return view;
        }

        private Object getPersistentItem(final int position) {
            Object item = null;
            final int addNewIndex = mIsInsertNewViewShown ? 0 : -1;
            final int voicemailIndex = addNewIndex + (mHasVoicemail ? 1 : 0);
            // The add-new row's item comes from the base adapter's first position.
            if (addNewIndex == position) {
                item = super.getItem(0);
            } else if (voicemailIndex == position) {
                // The voicemail row's item is the voicemail number string itself, not a cursor.
                item = mVoicemail;
            } else if (null == mCustomerServiceNumber) {
                ;
            } else if (voicemailIndex + 1 == position) {
                item = mCustomerServiceNumber;
            }
            return item;
        }

        private int getPersistentTopViewCount() {
            // Yields 0, 1 or 2; customer service is not counted, so its branches are never reached
            // by position.
            int topViewCount = 0;
            if (mIsInsertNewViewShown) {
                topViewCount++;
            }
            if (mHasVoicemail) {
                topViewCount++;
            }
            return topViewCount;
        }

        private boolean onTopViewClick(final int position) {
            boolean result = true;
            final int addNewIndex = mIsInsertNewViewShown ? 0 : -1;
            final int voicemailIndex = addNewIndex + (mHasVoicemail ? 1 : 0);
            // Returns false only for add-new, so the caller keeps the activity open for the pick;
            // after a voicemail call the caller finishes.
            if (addNewIndex == position) {
                addSpeedDial();
                result = false;
            } else if (voicemailIndex == position) {
                callVoiceMail();
            } else {
                if (null == mCustomerServiceNumber) {
                    throw new IllegalStateException("onTopViewClick: " + position);
                }
                if (voicemailIndex + 1 == position) {
                    final Intent in = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.fromParts("tel",
                            mCustomerServiceNumber, null));
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DialUtils.callDirectly(in);
                } else {
                    throw new IllegalStateException("onTopViewClick: " + position);
                }
            }
            return result;
        }
    }

    /**
     * Returns the picked contact URI with an account_type query parameter added, or null when that
     * type cannot be determined.
     */
    private Uri createUriForSIM(final Intent intent) {
        Uri createUri = null;
        final Uri uri = intent.getData();
        if (uri != null) {
            final List<String> pathSegments = uri.getPathSegments();
            int size = pathSegments.size();
            // Only URIs with exactly 4 path segments are handled; the last segment is read as the
            // contact id, and a non-numeric segment makes parseLong throw.
            if (4 == size) {
                long id = Long.parseLong(pathSegments.get(3));
                if (0 < id) {
                    final Uri queryUri = HtcContactsContract.Contacts.SIMPLE_CONTENT_URI;
                    // For id 42 the filter is "_id=42", looked up in the simple contacts table.
                    final String where = String.format(ACCOUNT_INFO.WHERE, id);
                    final Cursor c = getContentResolver().query(queryUri, ACCOUNT_INFO.COLUMNS,
                            where, null, null);
                    if (null != c) {
                        if (c.moveToFirst()) {
                            String accountType = c.getString(ACCOUNT_INFO.COLUMN_ACCOUNT);
                            // The raw account-type string is appended, giving "<picked
                            // uri>?account_type=<type>" from the first matching row.
                            createUri = Uri.parse(uri + "?" + "account_type" + "=" + accountType);
                        }
                        c.close();
                    }
                }
            }
        }
        return createUri;
    }

    /**
     * Projection, column index and id filter template for the single-column account-type lookup in
     * createUriForSIM.
     */
    private static final class ACCOUNT_INFO {
        public static final String[] COLUMNS = {
            "ext_account_Type"
        };
        public static final int COLUMN_ACCOUNT = 0;
        public static final String WHERE = "_id=%d";
    }
}
