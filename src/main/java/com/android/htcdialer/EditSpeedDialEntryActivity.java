/*
 * Lets the user assign one of a contact's phone numbers, or a SIM record, to one of eight
 * speed-dial slots. onCreate applies intent extras and picks contact or SIM mode from the data
 * URI. onResume starts an asynchronous name query, and its completion chains a phone query whose
 * cursor becomes mMyPhoneCursor. updateAndInit then reads the whole speed-dial table into
 * mSpeedDials and fills both buttons. The number and location dialogs store a cursor row and a
 * slot index, and save writes that pairing into the slot's speed-dial row. Both positions are
 * plain indexes, so the cursor row order and the slot array must not change between selection and
 * save.
 */
package com.android.htcdialer;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.HtcContactsContract.SpeedDial;
import android.provider.HtcUnionContact.ContactUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.htcdialer.util.SpeedDialUtils;
import com.android.htcdialer.util.SpeedDialUtils.SpeedDialEntry;
import com.htc.util.phone.ProjectUtils;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.Title1;

import java.util.ArrayList;

public class EditSpeedDialEntryActivity extends Activity {

    private static final String TAG = "EditSpeedDialActivity";

    private static final boolean DEBUG = true;

    /**
     * The order of these columns is fixed: PhoneColumnIndex reads them by position, and "data9" is
     * read as PhoneColumnIndex.SOURCE_ID_LOCATION.
     */
    private static final String[] PHONE_PROJECTION = {
        Phone._ID,
        Phone.TYPE,
        Phone.NUMBER,
        Phone.CONTACT_ID,
        Phone.RAW_CONTACT_ID,
        RawContacts.SOURCE_ID,
        "data9",
    };

    /**
     * In MODE_SIM, numbers are identified by the SOURCE_ID column and saved as recordNumber; in
     * MODE_CONTACT, they are identified by the data row _id and raw contact id.
     */
    private static final int MODE_CONTACT = 0;
    private static final int MODE_SIM = 1;

    private static final String[] SIM_PROJECTION = {
        "name",
        "number",
        "recordNumber",
    };

    /**
     * These positions follow the order of SIM_PROJECTION.
     */
    private static class SimColumnIndex {
        public static final int NAME = 0;
        public static final int NUMBER = 1;
        public static final int RECORD_NUMBER = 2;
    }

    /**
     * Each constant must equal the index of its column in PHONE_PROJECTION; reordering either one
     * without the other reads the wrong column.
     */
    private static class PhoneColumnIndex {
        public static final int _ID = 0;
        public static final int TYPE = 1;
        public static final int NUMBER = 2;
        public static final int CONTACT_ID = 3;
        public static final int RAW_CONTACT_ID = 4;
        public static final int SOURCE_ID = 5;
        public static final int SOURCE_ID_LOCATION = 6;
    }

    /**
     * Tokens tell onQueryComplete which of the two chained queries has finished.
     */
    private static final int TOKEN_NAME_INFO = 2;
    private static final int TOKEN_DEVICE_PHONE_INFO = 3;

    /**
     * Marks "nothing selected"; the Save button is disabled in initButtons while either selection
     * holds this value.
     */
    private static final int INVALID_POSITION = -1;

    private Button mSaveButton, mCancelButton;
    private Button mNumberButton, mLocationButton;
    private TextView mSeparator;

    /**
     * Entry i is the label of phone cursor row i, so a dialog index, a cursor position and an
     * array index are the same number.
     */
    private CharSequence[] mNumbers;
    private CharSequence[] mLocationStrings;
    /**
     * An index into mMyPhoneCursor and mNumbers.
     */
    private int mSelectNumberPosition = INVALID_POSITION;
    /**
     * An index into mSpeedDials, from 0 to 7, which stands for speed-dial location 2 to 9.
     */
    private int mSelectLocationPosition = INVALID_POSITION;
    private QueryHandler mHandler;
    private Uri mUri;
    private long mContactId, mDefaultNumberId;

    /**
     * Owned by the activity: it is replaced on each phone query result and closed in onPause.
     */
    private Cursor mMyPhoneCursor;

    private String mName;
    private Uri mLookupUri;
    private int mMode;
    /**
     * Holds one id per phone row, in cursor order: the raw contact id in contact mode, the
     * SOURCE_ID value in SIM mode.
     */
    private ArrayList<Long> mRawContactIds = new ArrayList<Long>();
    /**
     * Filled only on Sense 2.0 or later in SIM mode, so entry j is the record location of phone
     * row j.
     */
    private ArrayList<Long> mRecordLocation = new ArrayList<Long>();
    /**
     * Slot i holds speed-dial location i + 2; for example, location 5 is stored at index 3.
     */
    private SpeedDialEntry[] mSpeedDials = new SpeedDialEntry[8];
    /**
     * Holds the speed-dial row _id values whose owner id appears in mRawContactIds.
     */
    private ArrayList<Integer> mMySpeedDials = new ArrayList<Integer>();
    /**
     * When true, both the Save and Cancel buttons set RESULT_OK before finishing.
     */
    private boolean mNeedResult;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.htc_contact_edit_speed_dial_activity);

        mHandler = new QueryHandler(this);
        Title1 title = (Title1) findViewById(com.htc.R.id.title_1);
        title.setTitle1(R.string.htc_speed_dial);

        // Views must exist before the intent extras are applied to them
        findButtons();
        mSeparator = (TextView) findViewById(R.id.text);

        // The return value is ignored; an unrecognised authority only leaves mMode at its default
        // of MODE_CONTACT.
        resolveIntentAndInit();

        // No phone cursor exists yet, so initMyNumbers fails, both positions stay INVALID_POSITION
        // and Save is disabled. Any number text from the extras stays on the button until the
        // phone query completes.
        initButtons();
        initActionButton();
    }

    /**
     * Extras are applied first. The intent data then replaces mLookupUri. For the contacts
     * authority, SIM mode is chosen either from the account-type query parameter or from the MIME
     * type that the resolver reports. The legacy "contacts" authority means contact mode. Any
     * other authority returns false, but mLookupUri remains set.
     */
    private boolean resolveIntentAndInit() {
        Intent intent = getIntent();
        parseExtraAndInit(intent);

        Uri uri = intent.getData();
        if (uri != null) {
            mLookupUri = uri;
        }

        if (mLookupUri != null) {
            String authority = mLookupUri.getAuthority();
            if (ContactsContract.AUTHORITY.equals(authority)) {
                String accountType = mLookupUri.getQueryParameter(RawContacts.ACCOUNT_TYPE);
                if ("com.anddroid.contacts.sim".equals(accountType)) {
                    mMode = MODE_SIM;
                } else {
                    // getType asks the provider synchronously on the main thread.
                    String type = getContentResolver().getType(mLookupUri);
                    if ("vnd.android.cursor.item/contacts_sim".equals(type)) {
                        mMode = MODE_SIM;
                    } else {
                        mMode = MODE_CONTACT;
                    }
                }
            } else if ("contacts".equals(authority)) {
                mMode = MODE_CONTACT;
            } else {
                return false;
            }

            return true;
        }

        return true;
    }

    @Override
    public void onResume() {
        // The query runs on every resume because onPause closes the phone cursor.
        super.onResume();

        // Without a lookup URI there is no contact to query; the extras alone fill the screen.
        if (mLookupUri == null) {
            return;
        }

        // parseId reads the last path segment as the contact id; a URI whose last segment is not
        // numeric throws NumberFormatException here.
        mContactId = ContentUris.parseId(mLookupUri);

        mUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, mContactId);
        Uri nameUri = Uri.withAppendedPath(mUri, "data"); // Contacts.Data
        // The result arrives in QueryHandler under TOKEN_NAME_INFO, which then starts the phone
        // query.
        mHandler.startQuery(TOKEN_NAME_INFO, null, nameUri, NAME_INFO.COLUMNS, null, null, null);
    }

    /**
     * Appends one entry per phone row to the lists, in cursor order; it does not clear them first.
     */
    private void initMyRawContactIds() {
        if (mMyPhoneCursor.moveToFirst()) {
            do {
                long rawContactId;
                if (MODE_SIM == mMode) {
                    rawContactId = mMyPhoneCursor.getLong(PhoneColumnIndex.SOURCE_ID);
                } else {
                    rawContactId = mMyPhoneCursor.getLong(PhoneColumnIndex.RAW_CONTACT_ID);
                }

                mRawContactIds.add(rawContactId);
                // The record location is read only on Sense 2.0 or later in SIM mode, which keeps
                // mRecordLocation index-aligned with the cursor rows.
                if (ProjectUtils.getSenseVersion() >= 2.0F && (MODE_SIM == mMode)) {
                        mRecordLocation.add(Long.valueOf(mMyPhoneCursor.getLong(PhoneColumnIndex.SOURCE_ID_LOCATION)));
                }
            } while (mMyPhoneCursor.moveToNext());

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The field keeps its reference after closing; the next TOKEN_DEVICE_PHONE_INFO result
        // replaces it.
        if (mMyPhoneCursor != null) {
            mMyPhoneCursor.close();
        }

        if (mMySpeedDials != null) {
            // Clearing prevents the next initAndUpdateSpeedDials call from appending duplicate _id
            // values.
            mMySpeedDials.clear();
        }

        if (ProjectUtils.getSenseVersion() >= 2.0F) {
            if (mRecordLocation != null) {
                mRecordLocation.clear();
            }
        }
    }

    /**
     * Order matters: the speed-dial rows are matched against mRawContactIds, and the button setup
     * reads mSpeedDials.
     */
    private void updateAndInit() {
        initMyRawContactIds();
        initAndUpdateSpeedDials(mSpeedDials);
        initButtons();
    }

    private void parseExtraAndInit(Intent intent) {
        if (intent != null) {
            String name = intent.getStringExtra(SpeedDialUtils.KEY_NAME);
            setName(name);
            // A value of 0 means no preselected number; the lookups only use the id when it is
            // greater than 0.
            mDefaultNumberId = intent.getLongExtra(SpeedDialUtils.KEY_NUMBER_ID, 0);

            String defaultNumber = intent.getStringExtra(SpeedDialUtils.KEY_NUMBER);
            if (!TextUtils.isEmpty(defaultNumber)) {
                mNumberButton.setText(defaultNumber);
            }
        }
    }

    private void findButtons() {
        mNumberButton = (Button) findViewById(R.id.numberButton);
        mLocationButton = (Button) findViewById(R.id.locationButton);

        // The two command-bar buttons act as Save and Cancel.
        mSaveButton = (Button) findViewById(com.htc.R.id.cmd_bar_btn_1);
        mCancelButton = (Button) findViewById(com.htc.R.id.cmd_bar_btn_2);

        mSaveButton.setText(R.string.save);
        mCancelButton.setText(R.string.cancel);
    }

    private void initButtons() {

        // initNumberButton returns the number position, which is stored here first.
        // initLocationButton then replaces it with the slot index when a number is selected, so
        // the final value is either the slot holding that number or negative.
        mSelectLocationPosition = initNumberButton();

        initLocationButton(mSelectNumberPosition);

        // Save is enabled again only in the dialog click handlers.
        if (mSelectNumberPosition == INVALID_POSITION || mSelectLocationPosition == INVALID_POSITION) {
            mSaveButton.setEnabled(false);
            mSaveButton.setFocusable(false);
        }
    }

    private int initNumberButton() {
        CharSequence numberButtonString;
        // The list is rebuilt from the current phone cursor on every call, so array index and
        // cursor position stay the same number after a requery.
        if (!initMyNumbers()) {
            return INVALID_POSITION;
        }

        // The listener is attached only once a cursor exists, so tapping the number button earlier
        // opens nothing.
        setupPhoneNumberListener();

        // Sense 2.0 or later uses the variant that matches SIM records by record location.
        if (ProjectUtils.getSenseVersion() >= 2.0F) {
            numberButtonString = findNumberPosition_Enhance();
        } else {
            numberButtonString = findNumberPosition();
        }

        // null means no row matched, and the label falls back to the no_define string.
        if (numberButtonString == null) {
            numberButtonString = getString(R.string.no_define);
        }

        mNumberButton.setText(numberButtonString);

        return mSelectNumberPosition;
    }

    /**
     * With a default number id, contact mode selects the row whose _id equals it, and SIM mode
     * selects the row whose SOURCE_ID equals the first collected id. Otherwise, SIM mode selects
     * row 0. Contact mode scans all eight slots without stopping, so the last slot whose data_id
     * matches a row wins. For example, if slots 2 and 4 hold the data ids of rows 0 and 1, row 1
     * is selected.
     */
    private CharSequence findNumberPosition() {
        CharSequence numberString = null;

        if (mDefaultNumberId > 0) {

            boolean moveToPos = false;
            if (mMyPhoneCursor.moveToFirst()) {
                if (MODE_SIM == mMode) {
                    long sourceId = mRawContactIds.get(0);
                    moveToPos = moveToPosByIfEqual(mMyPhoneCursor, PhoneColumnIndex.SOURCE_ID, sourceId);

                } else {
                    moveToPos = moveToPosByIfEqual(mMyPhoneCursor, PhoneColumnIndex._ID, mDefaultNumberId);
                }

                if (moveToPos) {
                    mSelectNumberPosition = mMyPhoneCursor.getPosition();
                    numberString = mNumbers[mSelectNumberPosition];
                }
            }
        } else {
            for (int i = 0; i < mSpeedDials.length; i++) {
                SpeedDialEntry entry = mSpeedDials[i];
                if (MODE_SIM == mMode) {
                    mSelectNumberPosition = 0;
                    numberString = mNumbers[mSelectNumberPosition];
                } else {
                    // A match leaves the cursor on that row, so getPosition gives the row index.
                    boolean moveToPos = moveToPosByIfEqual(mMyPhoneCursor, PhoneColumnIndex._ID, entry.data_id);
                    if (moveToPos) {
                        mSelectNumberPosition = mMyPhoneCursor.getPosition();
                        numberString = mNumbers[mSelectNumberPosition];
                    }

                }
            }
        }

        return numberString;
    }

    /**
     * With a default number id, both modes compare it with the row _id. Otherwise, contact mode
     * takes the first slot in location order whose data_id matches a row. SIM mode relies on the
     * record-location match.
     */
    private CharSequence findNumberPosition_Enhance() {
        CharSequence numberString = null;
        if (mDefaultNumberId > 0) {

            boolean moveToPos = false;
            if (mMyPhoneCursor.moveToFirst()) {
                moveToPos = moveToPosByIfEqual(mMyPhoneCursor, PhoneColumnIndex._ID, mDefaultNumberId);
                if (moveToPos) {
                    mSelectNumberPosition = mMyPhoneCursor.getPosition();
                    numberString = mNumbers[mSelectNumberPosition];
                }
            }
        } else {
            int position = INVALID_POSITION;
            if (MODE_SIM != mMode) {
                for (int i = 0; i < mSpeedDials.length; i++) {
                    SpeedDialEntry entry = mSpeedDials[i];
                    boolean moveToPos = moveToPosByIfEqual(mMyPhoneCursor, PhoneColumnIndex._ID, entry.data_id);
                    if (moveToPos) {
                        position = mMyPhoneCursor.getPosition();
                        break;
                    }
                }

            } else {
                // moveToPosByRecordLocation returns a row index or 0, never INVALID_POSITION, so
                // in SIM mode a row is always selected here.
                position = moveToPosByRecordLocation();
            }

            if (position != INVALID_POSITION) {
                mSelectNumberPosition = position;
                numberString = mNumbers[mSelectNumberPosition];

            }

        }
        return numberString;
    }

    /**
     * The listener is attached in every case. The label stays no_define unless a number row is
     * selected and one slot already refers to it.
     */
    private void initLocationButton(int mySelectPhoneIndex) {
        setupLocationButtonListener();
        CharSequence locationString = getString(R.string.no_define);

        if (mySelectPhoneIndex >= 0) {
            // getIndexById maps the phone row to the speed-dial slot that holds it, or to -1.
            mSelectLocationPosition = getIndexById(mySelectPhoneIndex);

            if (mSelectLocationPosition >= 0) {
                SpeedDialEntry entry = mSpeedDials[mSelectLocationPosition];
                locationString = entry.displayString;
            }
        }
        mLocationButton.setText(locationString);
    }

    private void initActionButton() {
        if (mSaveButton != null) {
            mSaveButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    /* save to database */
                    if (!save()) {
                        // The activity finishes in every case, whether or not the save succeeded.
                        saveFailHandling();
                    }

                    if (mNeedResult) {
                        setResult(RESULT_OK, null);
                    }
                    finish();

                }
            });
        }

        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    // Cancel also reports RESULT_OK when a result is expected.
                    if (mNeedResult) {
                        setResult(RESULT_OK, null);
                    }

                    finish();
                }
            });
        }
    }

    private void saveFailHandling() {
    }

    /**
     * Posting through runOnUiThread lets the toast be shown from a non-UI thread.
     */
    private void showToast(final int res) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Toast.makeText(EditSpeedDialEntryActivity.this, res, Toast.LENGTH_LONG).show();
            }
        };
        this.runOnUiThread(runnable);

    }

    /**
     * Returns true without writing anything when either selection is INVALID_POSITION. Otherwise
     * it updates the speed-dial row of the chosen slot. SIM mode stores recordNumber (and, on
     * Sense 2.0 or later, recordLocation) and nulls the contact ids; contact mode does the
     * reverse. Returns false if the cursor row can't be reached or the slot index falls outside 0
     * to 7.
     */
    private boolean save() {

        Log.d(TAG, "selection number: " + mSelectNumberPosition);
        Log.d(TAG, "selection location: " + mSelectLocationPosition);

        if (mSelectNumberPosition != INVALID_POSITION && mSelectLocationPosition != INVALID_POSITION) {
            ContentValues values = new ContentValues();

            // The cursor must sit on the selected row, because the column reads below take their
            // values from it.
            if (!mMyPhoneCursor.moveToPosition(mSelectNumberPosition)) {
                return false;
            }

            try {
                SpeedDialEntry entry = mSpeedDials[mSelectLocationPosition];
                if (MODE_SIM == mMode) {
                    long rawContactId = mMyPhoneCursor.getLong(PhoneColumnIndex.SOURCE_ID);
                    values.put("recordNumber", rawContactId);
                    if (ProjectUtils.getSenseVersion() >= 2.0F) {
                        long recordLocation = mMyPhoneCursor.getLong(PhoneColumnIndex.SOURCE_ID_LOCATION);
                        values.put("recordLocation", recordLocation);
                    }
                    values.putNull("data_id");
                    values.putNull("raw_contact_id");
                } else {
                    int dataId = mMyPhoneCursor.getInt(PhoneColumnIndex._ID);
                    values.put("data_id", dataId);
                    long rawContactId = mMyPhoneCursor.getLong(PhoneColumnIndex.RAW_CONTACT_ID);
                    values.put("raw_contact_id", rawContactId);
                    values.putNull("recordNumber");
                    if (ProjectUtils.getSenseVersion() >= 2.0F) {
                        values.putNull("recordLocation");
                    }
                }
                // Placeholder slots carry _id i + 1, so an empty slot at index 3 updates
                // speed-dial row 4.
                Uri updateUri = ContentUris.withAppendedId(SpeedDial.CONTENT_URI, entry._id);
                getContentResolver().update(updateUri, values, null, null);
            } catch (ArrayIndexOutOfBoundsException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * The old labels are nulled first. Without a cursor, it returns false and leaves the old array
     * length with null entries. A row whose label can't be built stays null in the new array.
     */
    private boolean initMyNumbers() {
        removeAll(mNumbers);
        if (mMyPhoneCursor == null) {
            return false;
        }

        final int count = mMyPhoneCursor.getCount();
        mNumbers = new CharSequence[count];

        for (int i = 0; i < count; i++) {
            CharSequence str = getPhoneNumberStringByPosition(mMyPhoneCursor, i);
            if (str != null) {
                mNumbers[i] = str;
            }

        }
        return true;
    }

    /**
     * On a match, the cursor is left on that row for the caller to read with getPosition. A null
     * or empty cursor, or no match, returns false.
     */
    private boolean moveToPosByIfEqual(Cursor c, int column, long id) {
        if (c != null && c.moveToFirst()) {
            do {
                if (id == c.getLong(column)) {
                    return true;
                }
            } while (c.moveToNext());
        }
        return false;
    }

    /**
     * Each collected speed-dial _id minus 1 is used as a slot index. The method returns the first
     * phone row j whose record location equals that slot's record_location. The Long is unboxed,
     * so the == is a numeric comparison. For example, _id 3 gives index 2 (location 4); if that
     * slot's record location equals mRecordLocation.get(1), the method returns 1. When nothing
     * matches, it returns 0.
     */
    private int moveToPosByRecordLocation() {
        if (!mMySpeedDials.isEmpty()) {
            for (int i = 0; i < mMySpeedDials.size(); i++) {
                int index = mMySpeedDials.get(i) - 1;
                SpeedDialEntry entry = mSpeedDials[index];

                if (!mRecordLocation.isEmpty()) {
                    for (int j = 0; j < mRecordLocation.size(); j++) {
                        if (mRecordLocation.get(j) == entry.record_location) {
                            return j;
                        }
                    }
                }
            }
        }
        return 0;

    }

    /**
     * Works like moveToPosByRecordLocation, but only considers slots whose data_id equals
     * mDefaultNumberId, and returns -1 when nothing matches.
     */
    private int moveToPosByDataId() {
        if (!mMySpeedDials.isEmpty()) {
            for (int i = 0; i < mMySpeedDials.size(); i++) {
                int index = mMySpeedDials.get(i) - 1;
                SpeedDialEntry entry = mSpeedDials[index];

                if (entry.data_id == mDefaultNumberId) {
                    if (!mRecordLocation.isEmpty()) {
                        for (int j = 0; j < mRecordLocation.size(); j++) {
                            if (mRecordLocation.get(j) == entry.record_location) {
                                return j;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * COLUMN_ indexes follow the order of COLUMNS.
     */
    private static final class NAME_INFO {
        public static final int COLUMN_NAME = 0;
        public static final int COLUMN_SOURCE_ID = 1;

        public static final String[] COLUMNS = new String[] {
                Contacts.DISPLAY_NAME,
                RawContacts.SOURCE_ID,
        };
    }

    /**
     * Created in onCreate, so query results are delivered on the main thread, where the views and
     * fields are touched.
     */
    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null cursor ends the chain, and the buttons keep their earlier state.
            if (cursor != null) {
                switch (token) {

                    case TOKEN_NAME_INFO: {
                        if (cursor.moveToFirst()) {
                            // The name is taken from the first data row only.
                            setName(cursor.getString(NAME_INFO.COLUMN_NAME));
                        }

                        cursor.close();

                        // mContactId is a long, so the concatenated selection is a plain numeric
                        // comparison.
                        startQuery(TOKEN_DEVICE_PHONE_INFO, null, Phone.CONTENT_URI, PHONE_PROJECTION, "data.contact_id="
                                + mContactId, null, null);
                        break;
                    }

                    case TOKEN_DEVICE_PHONE_INFO: {
                        // The new cursor is installed before the old one is closed; this cursor is
                        // kept, not closed here.
                        Cursor oldCursor = mMyPhoneCursor;
                        mMyPhoneCursor = cursor;
                        if (oldCursor != null) {
                            oldCursor.close();
                        }

                        updateAndInit();

                        break;
                    }

                    default: {
                        Log.w(TAG, "onQueryComplete. unknown token: " + token);
                    }
                }
            }

        }
    }

    /**
     * When the name is unchanged, including null to null at startup, the view keeps its current
     * text. A null or empty new name shows the unnamed label.
     */
    private void setName(String name) {
        if (!TextUtils.equals(mName, name)) {
            mName = name;
            if (mSeparator != null) {
                if (!TextUtils.isEmpty(mName)) {
                    mSeparator.setText(name);
                } else {
                    mSeparator.setText(R.string.people_unnamed);
                }
            }
        }
    }

    /**
     * The speed-dial table is queried synchronously. Each row lands at index location - 2, so
     * locations must lie in 2 to 9. The owner id is compared with mRawContactIds: record_number in
     * SIM mode, raw_contact_id in contact mode. Slots with no row afterwards get placeholders.
     */
    private void initAndUpdateSpeedDials(SpeedDialEntry[] speedDials) {
        removeAll(speedDials);

        Cursor cur = null;

        if (ProjectUtils.getSenseVersion() >= 2.0F) {
            cur = getContentResolver().
                    query(SpeedDial.CONTENT_URI, SpeedDialUtils.PROJECTION_MAP_WITH_RECORD_LOCATION, null, null, null);
        } else {
            cur = getContentResolver().
                    query(SpeedDial.CONTENT_URI, SpeedDialUtils.PROJECTION_MAP, null, null, null);
        }

        while (cur.moveToNext()) {
            SpeedDialEntry entry = new SpeedDialEntry();

            // Columns are read by position, so these indexes must follow the column order of the
            // SpeedDialUtils projection in use; index 9 is read only with
            // PROJECTION_MAP_WITH_RECORD_LOCATION.
            entry._id = cur.getLong(SpeedDialUtils.COLUMN_ID);
            entry.location = cur.getInt(SpeedDialUtils.COLUMN_LOCATION);
            entry.name = cur.getString(SpeedDialUtils.COLUMN_NAME);
            entry.number = cur.getString(SpeedDialUtils.COLUMN_NUMBER);
            entry.type = cur.getInt(SpeedDialUtils.COLUMN_TYPE);
            entry.raw_contact_id = cur.getLong(SpeedDialUtils.COLUMN_RAW_CONTACT_ID);
            entry.data_id = cur.getLong(SpeedDialUtils.COLUMN_DATA_ID);
            entry.record_number = cur.getInt(SpeedDialUtils.COLUMN_RECORD_NUMBER);

            if (ProjectUtils.getSenseVersion() >= 2.0F) {
                entry.record_location = cur.getInt(SpeedDialUtils.COLUMN_RECORD_LOCATION);
            }

            // The label is "<location>: <name>", or "<location>: " followed by the available
            // string when the row has no name.
            StringBuilder sb = new StringBuilder();
            sb.append(entry.location).append(":").append(" ");
            String available = getString(R.string.available);
            if (entry.name == null) {
                sb.append(available);
            } else {
                sb.append(entry.name);
            }
            entry.displayString = sb.toString();

            int listLocation = entry.location - 2;
            speedDials[listLocation] = entry;

            long sourceId;
            if (MODE_SIM == mMode) {
                sourceId = entry.record_number;
            } else {
                sourceId = entry.raw_contact_id;
            }

            if (mRawContactIds.contains(sourceId)) {
                // Records the row's _id; moveToPosByRecordLocation later reads it as slot + 1.
                mMySpeedDials.add((int) (entry._id));
            }
        }

        cur.close();

        // Placeholders mirror the table layout: for i = 0 they get _id 1, location 2 and the label
        // "2: " plus the available string.
        for (int i = 0; i < 8; i++) {
            if (speedDials[i] == null) {
                SpeedDialEntry entry = new SpeedDialEntry();
                entry._id = i + 1;
                entry.location = i + 2;
                String available = getString(R.string.available);
                entry.displayString = String.format("%s: %s", entry.location, available);

                speedDials[i] = entry;
            }
        }
    }

    /**
     * The location strings are rebuilt from mSpeedDials each time the dialog opens, so the chosen
     * index is the slot index.
     */
    private void setupLocationButtonListener() {
        mLocationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(EditSpeedDialEntryActivity.this);

                mLocationStrings = getLocationStrings(mSpeedDials);

                builder.setItems(mLocationStrings, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CharSequence locationButtonString = mLocationStrings[which];
                        mLocationButton.setText(locationButtonString);
                        if (DEBUG) {
                            Log.d(TAG, "location: " + which);
                        }

                        // Choosing a location only records the slot; nothing is written until
                        // Save.
                        mSelectLocationPosition = which;

                        if (mSelectNumberPosition != INVALID_POSITION && mSelectLocationPosition != INVALID_POSITION) {
                            mSaveButton.setEnabled(true);
                            mSaveButton.setFocusable(true);

                        }
                    }
                });

                builder.setTitle(R.string.select_location);
                builder.show();
            }

        });
    }

    /**
     * The dialog lists mNumbers. The chosen index is a cursor row, and its label is read again
     * from the cursor rather than from the array.
     */
    private void setupPhoneNumberListener() {
        mNumberButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(EditSpeedDialEntryActivity.this);
                builder.setItems(mNumbers, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DEBUG) {
                            Log.d(TAG, "click: " + which);
                        }

                        CharSequence numberStr = getPhoneNumberStringByPosition(mMyPhoneCursor, which);
                        mNumberButton.setText(numberStr);
                        mSelectNumberPosition = which;

                        if (mSelectNumberPosition != INVALID_POSITION && mSelectLocationPosition != INVALID_POSITION) {
                            mSaveButton.setEnabled(true);
                            mSaveButton.setFocusable(true);

                        }
                    }
                });

                builder.setTitle(R.string.select_number);
                builder.show();
            }

        });

    }

    /**
     * The array is allocated once and refilled on every call. All eight slots must be non-null,
     * which the placeholders in initAndUpdateSpeedDials guarantee.
     */
    private CharSequence[] getLocationStrings(SpeedDialEntry[] speedDials) {
        if (speedDials != null) {
            if (mLocationStrings == null) {
                mLocationStrings = new CharSequence[8];
            }
            removeAll(mLocationStrings);
            for (int i = 0; i < 8; i++) {
                SpeedDialEntry entry = speedDials[i];
                mLocationStrings[i] = entry.displayString;
            }
        }
        return mLocationStrings;
    }

    /**
     * Moves the cursor as a side effect. Contact mode prefixes the short type label and a space;
     * SIM mode shows the number alone. Returns null without a cursor or for an unreachable row.
     */
    private CharSequence getPhoneNumberStringByPosition(Cursor c, int position) {
        if (c == null) {
            return null;
        }

        if (!c.moveToPosition(position)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        if (MODE_SIM != mMode) {
            int type = c.getInt(PhoneColumnIndex.TYPE);
            sb.append(ContactUtils.getPhoneNumberTypeShortStringWithColon(this, type)).append(" ");
        }

        String number = c.getString(PhoneColumnIndex.NUMBER);
        sb.append(number);

        return sb.toString();
    }

    /**
     * The argument is a phone cursor row, not an id. A negative row is rejected only in contact
     * mode. On Sense 2.0 or later, contact mode matches the row's _id against data_id, and SIM
     * mode matches the first collected id together with the row's record location. Earlier
     * versions match SIM mode by id alone.
     */
    private int getIndexById(long phoneId) {
        if ((0 > phoneId) && (MODE_SIM != mMode)) {
            return -1;
        }

        if (ProjectUtils.getSenseVersion() >= 2.0F) {
            long id = -1;
            long recordLocation = -1;

            if ((MODE_SIM != mMode) && (mMyPhoneCursor.moveToPosition((int) phoneId))) {
                id = mMyPhoneCursor.getLong(PhoneColumnIndex._ID);
            } else if ((MODE_SIM == mMode && mMyPhoneCursor.moveToPosition((int) phoneId))) {
                id = mRawContactIds.get(0);
                recordLocation = mMyPhoneCursor.getLong(PhoneColumnIndex.SOURCE_ID_LOCATION);
            }

            // If the row can't be reached, id stays -1 and is still searched for.
            return findSpeedDialIndex(id, recordLocation);

        } else {
            long id = -1;

            if (MODE_SIM != mMode && (mMyPhoneCursor.moveToPosition((int) phoneId))) {
                id = mMyPhoneCursor.getLong(PhoneColumnIndex._ID);
            } else if (MODE_SIM == mMode) {
                id = mRawContactIds.get(0);
            }

            return findSpeedDialIndex(id);

        }
    }

    /**
     * Returns the first slot in location order that matches; null slots are skipped.
     */
    private int findSpeedDialIndex(long id, long recordLocation) {
        for (int i = 0; i < 8; i++) {
            SpeedDialEntry entry = mSpeedDials[i];
            if (entry == null) {
                continue;
            }
            if (MODE_SIM == mMode) {
                if (id == entry.record_number && recordLocation == entry.record_location) {
                    return i;
                }
            } else {
                if (id == entry.data_id) {
                    return i;
                }
            }

        }
        return -1;
    }

    /**
     * Works like the two-argument form but ignores record location, so in SIM mode the first slot
     * with a matching record_number wins.
     */
    private int findSpeedDialIndex(long id) {
        for (int i = 0; i < 8; i++) {
            SpeedDialEntry entry = mSpeedDials[i];
            if (entry == null) {
                continue;
            }
            if (MODE_SIM == mMode) {
                if (id == entry.record_number) {
                    return i;
                }

            } else {
                if (id == entry.data_id) {
                    return i;
                }

            }

        }
        return -1;
    }

    /**
     * Nulls every element but keeps the array and its length; a null array is ignored.
     */
    private static void removeAll(Object[] array){
        if(array != null){
            for(int i=array.length; i--> 0;){
                array[i] = null;
            }
        }
    }

}
