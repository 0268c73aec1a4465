/*
 * Stand-in for the phone's contacts provider (authorities "com.android.contacts" and "call_log")
 * with the extra paths the dialer reads: dialer caches, speed dial, IP dial, blocked numbers.
 * Like the phone's, it tells the dialer's service (IDialerService) of the changes made through it
 * to the call log and to contacts.
 */
package com.android.providers.contacts;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.htc.service.dialer.IDialerService;

/**
 * One instance can serve both authorities (register it with the authority
 * "com.android.contacts;call_log"); separate instances share the same database file.
 * Each raw contact gets a contact of its own; contact 1 is the owner's "my contact card".
 */
public class PhoneContactsProvider extends ContentProvider {

    private static final String CONTACTS_AUTHORITY = "com.android.contacts";
    private static final String CALL_LOG_AUTHORITY = "call_log";

    /** Account type of the contacts copied from the SIM card, as the dialer spells it. */
    private static final String SIM_ACCOUNT_TYPE = "com.anddroid.contacts.sim";

    private static final int DIALER_CONTACTS = 1;
    private static final int DIALER_PHONES = 2;
    private static final int DIALER_CALLLOGS = 3;
    private static final int CONTACTS = 10;
    private static final int CONTACTS_ID = 11;
    private static final int CONTACTS_LOOKUP_ID = 12;
    private static final int CONTACTS_ID_DATA = 13;
    private static final int CONTACTS_ID_PHOTO = 14;
    private static final int CONTACTS_SIMPLE = 15;
    private static final int RAW_CONTACTS = 20;
    private static final int DATA = 30;
    private static final int DATA_ID = 31;
    private static final int PHONES = 32;
    private static final int PHONES_ID = 33;
    private static final int EMAILS = 34;
    private static final int SPEED_DIAL = 40;
    private static final int SPEED_DIAL_ID = 41;
    private static final int SPEED_DIAL_LOCATION = 42;
    private static final int IP_DIAL = 50;
    private static final int BLOCKED_NUMBER = 60;
    private static final int CALLS = 70;
    private static final int CALLS_ID = 71;
    private static final int CALLS_WITH_PHOTO = 72;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(CONTACTS_AUTHORITY, "dialer/contacts", DIALER_CONTACTS);
        sMatcher.addURI(CONTACTS_AUTHORITY, "dialer/phones", DIALER_PHONES);
        sMatcher.addURI(CONTACTS_AUTHORITY, "dialer/calllogs", DIALER_CALLLOGS);
        sMatcher.addURI(CONTACTS_AUTHORITY, "contacts", CONTACTS);
        sMatcher.addURI(CONTACTS_AUTHORITY, "contacts/simple", CONTACTS_SIMPLE);
        sMatcher.addURI(CONTACTS_AUTHORITY, "contacts/#", CONTACTS_ID);
        sMatcher.addURI(CONTACTS_AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        sMatcher.addURI(CONTACTS_AUTHORITY, "contacts/#/data", CONTACTS_ID_DATA);
        sMatcher.addURI(CONTACTS_AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
        sMatcher.addURI(CONTACTS_AUTHORITY, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(CONTACTS_AUTHORITY, "data", DATA);
        sMatcher.addURI(CONTACTS_AUTHORITY, "data/#", DATA_ID);
        sMatcher.addURI(CONTACTS_AUTHORITY, "data/phones", PHONES);
        sMatcher.addURI(CONTACTS_AUTHORITY, "data/phones/#", PHONES_ID);
        sMatcher.addURI(CONTACTS_AUTHORITY, "data/emails", EMAILS);
        sMatcher.addURI(CONTACTS_AUTHORITY, "speed_dial", SPEED_DIAL);
        sMatcher.addURI(CONTACTS_AUTHORITY, "speed_dial/#", SPEED_DIAL_ID);
        sMatcher.addURI(CONTACTS_AUTHORITY, "speed_dial/location/#", SPEED_DIAL_LOCATION);
        sMatcher.addURI(CONTACTS_AUTHORITY, "ip_dial", IP_DIAL);
        sMatcher.addURI(CONTACTS_AUTHORITY, "blocked_number", BLOCKED_NUMBER);
        sMatcher.addURI(CALL_LOG_AUTHORITY, "calls", CALLS);
        sMatcher.addURI(CALL_LOG_AUTHORITY, "calls/#", CALLS_ID);
        sMatcher.addURI(CALL_LOG_AUTHORITY, "calls_with_photo", CALLS_WITH_PHOTO);
    }

    /** Values of a raw contact insert that belong to the contact it creates. */
    private static final String[] CONTACT_COLUMNS = {
        "starred", "custom_ringtone", "send_to_voicemail", "vip", "default_action"
    };

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case CONTACTS:
                return "vnd.android.cursor.dir/contact";
            case CONTACTS_ID:
            case CONTACTS_LOOKUP_ID: {
                // A contact copied from the SIM card has a type of its own.
                Cursor c = mHelper.getReadableDatabase().query("v_contacts",
                        new String[] { "account_type" }, "_id=?",
                        new String[] { uri.getLastPathSegment() }, null, null, null);
                try {
                    if (c.moveToFirst() && SIM_ACCOUNT_TYPE.equals(c.getString(0))) {
                        return "vnd.android.cursor.item/contacts_sim";
                    }
                } finally {
                    c.close();
                }
                return "vnd.android.cursor.item/contact";
            }
            case SPEED_DIAL:
                return "vnd.android.cursor.dir/speed_dial";
            case IP_DIAL:
                return "vnd.android.cursor.dir/contact_ip_dial";
            case CALLS:
                return "vnd.android.cursor.dir/calls";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        String where = null;
        String[] whereArgs = null;
        String order = null;
        switch (sMatcher.match(uri)) {
            case DIALER_CONTACTS:
                table = "v_dialer_contacts";
                order = "_id";
                break;
            case DIALER_PHONES:
                table = "v_dialer_phones";
                order = "contact_id, _id";
                break;
            case DIALER_CALLLOGS:
                table = "v_dialer_calllogs";
                order = "date DESC";
                break;
            case CONTACTS_ID:
                table = "v_contacts";
                where = "_id=?";
                whereArgs = new String[] { uri.getLastPathSegment() };
                break;
            case CONTACTS_ID_DATA:
                table = "v_data AS data";
                where = "contact_id=?";
                whereArgs = new String[] { uri.getPathSegments().get(1) };
                order = "_id";
                break;
            case CONTACTS_ID_PHOTO:
                table = "data";
                where = "_id=(SELECT photo_id FROM contacts WHERE _id=?)";
                whereArgs = new String[] { uri.getPathSegments().get(1) };
                break;
            case CONTACTS_SIMPLE:
                table = "v_contacts_simple";
                order = "display_name";
                break;
            case DATA:
                table = "v_data AS data";
                order = "_id";
                break;
            case DATA_ID:
                table = "v_data AS data";
                where = "_id=?";
                whereArgs = new String[] { uri.getLastPathSegment() };
                break;
            case PHONES:
                table = "v_data AS data";
                where = "mimetype=?";
                whereArgs = new String[] { Phone.CONTENT_ITEM_TYPE };
                order = "_id";
                break;
            case PHONES_ID:
                table = "v_data AS data";
                where = "mimetype=? AND _id=?";
                whereArgs = new String[] { Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment() };
                break;
            case EMAILS:
                table = "v_data AS data";
                where = "mimetype=?";
                whereArgs = new String[] { Email.CONTENT_ITEM_TYPE };
                order = "_id";
                break;
            case SPEED_DIAL:
                table = "v_speed_dial";
                order = "location";
                break;
            case SPEED_DIAL_ID:
                table = "v_speed_dial";
                where = "_id=?";
                whereArgs = new String[] { uri.getLastPathSegment() };
                break;
            case SPEED_DIAL_LOCATION:
                table = "v_speed_dial";
                where = "location=?";
                whereArgs = new String[] { uri.getLastPathSegment() };
                break;
            case IP_DIAL:
                table = "ip_dial";
                order = "_id";
                break;
            case BLOCKED_NUMBER:
                table = "blocked_number";
                order = "_id";
                break;
            case CALLS:
                table = "calls";
                order = "date DESC";
                break;
            case CALLS_ID:
                table = "calls";
                where = "_id=?";
                whereArgs = new String[] { uri.getLastPathSegment() };
                break;
            case CALLS_WITH_PHOTO:
                table = "v_calls";
                order = "date DESC";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            order = sortOrder;
        }
        Cursor c = mHelper.getReadableDatabase().query(table, projection,
                combine(where, selection), combineArgs(whereArgs, selectionArgs), null, null, order);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        long id;
        switch (sMatcher.match(uri)) {
            case RAW_CONTACTS:
                id = insertRawContact(db, row);
                break;
            case DATA:
                id = insertData(db, row);
                break;
            case IP_DIAL: {
                // A number already in the list is not stored twice; -1 tells the caller so.
                Cursor c = db.query("ip_dial", new String[] { "_id" }, "number=?",
                        new String[] { row.getAsString("number") }, null, null, null);
                boolean present = c.moveToFirst();
                c.close();
                if (present) {
                    return ContentUris.withAppendedId(uri, -1);
                }
                id = db.insertOrThrow("ip_dial", null, row);
                break;
            }
            case BLOCKED_NUMBER:
                id = db.insertOrThrow("blocked_number", null, row);
                break;
            case CALLS:
                row.put("normalized_number", normalize(row.getAsString("number")));
                id = db.insertOrThrow("calls", null, row);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Only the inserted path and its descendants are notified here. The platform's contacts
        // provider notifies its whole authority on any change, so a cursor opened on another
        // contacts path is not told of this insert in the stub.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        String table;
        String where = null;
        String[] whereArgs = null;
        switch (sMatcher.match(uri)) {
            case CONTACTS_ID:
                table = "contacts";
                where = "_id=?";
                whereArgs = new String[] { uri.getLastPathSegment() };
                break;
            case SPEED_DIAL_ID:
                table = "speed_dial";
                where = "_id=?";
                whereArgs = new String[] { uri.getLastPathSegment() };
                break;
            case CALLS:
                table = "calls";
                break;
            case CALLS_ID:
                table = "calls";
                where = "_id=?";
                whereArgs = new String[] { uri.getLastPathSegment() };
                break;
            // Only a contact row, a speed-dial slot and the call log can be updated in this stub.
            // Raw contacts, data rows, IP-dial and blocked-number rows throw
            // IllegalArgumentException. The platform's contacts provider also updates raw contacts
            // and data rows.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if ("calls".equals(table) && row.containsKey("number")) {
            row.put("normalized_number", normalize(row.getAsString("number")));
        }
        int count = db.update(table, row, combine(where, selection),
                combineArgs(whereArgs, selectionArgs));
        if (count > 0) {
            // As with insert, only this path and its descendants hear of the change, not the whole
            // contacts authority as on the platform.
            getContext().getContentResolver().notifyChange(uri, null);
            if ("calls".equals(table)) {
                tellDialer(-1);
            } else if ("contacts".equals(table)) {
                tellDialer(Long.parseLong(uri.getLastPathSegment()));
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        String where = null;
        String[] whereArgs = null;
        switch (sMatcher.match(uri)) {
            case IP_DIAL:
                table = "ip_dial";
                break;
            case CALLS:
                table = "calls";
                break;
            case CALLS_ID:
                table = "calls";
                where = "_id=?";
                whereArgs = new String[] { uri.getLastPathSegment() };
                break;
            // Only the IP-dial list and the call log can be deleted from here. Contacts, raw
            // contacts, data rows, speed-dial slots and blocked numbers throw
            // IllegalArgumentException in this stub. The platform's contacts provider does delete
            // contacts, raw contacts and data rows.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = mHelper.getWritableDatabase().delete(table, combine(where, selection),
                combineArgs(whereArgs, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            if ("calls".equals(table)) {
                tellDialer(-1);
            }
        }
        return count;
    }

    /**
     * Tells the dialer's service, through its binder, that the call log changed (contactId -1) or
     * that a contact's row did.
     */
    private void tellDialer(final long contactId) {
        final Context context = getContext();
        Intent intent = new Intent(IDialerService.class.getName()).setPackage(context.getPackageName());
        context.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IDialerService dialer = IDialerService.Stub.asInterface(binder);
                try {
                    if (dialer != null && contactId < 0) {
                        dialer.notifyUpdateCallLog();
                    } else if (dialer != null) {
                        dialer.notifyModifyContact(contactId);
                    }
                } catch (RemoteException e) {
                    // the dialer is gone; it reloads everything when it starts again
                }
                context.unbindService(this);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Creates the contact first (starred, ringtone, voicemail, vip and default action go there),
     * then the raw contact (account_type, account_name, sourceid) pointing at it.
     */
    private long insertRawContact(SQLiteDatabase db, ContentValues row) {
        ContentValues contact = new ContentValues();
        for (String key : CONTACT_COLUMNS) {
            if (row.containsKey(key)) {
                contact.putObject(key, row.get(key));
                row.remove(key);
            }
        }
        db.beginTransaction();
        try {
            long contactId = db.insertOrThrow("contacts", "display_name", contact);
            row.put("contact_id", contactId);
            long rawId = db.insertOrThrow("raw_contacts", "sourceid", row);
            ContentValues lookup = new ContentValues();
            lookup.put("lookup", "r" + rawId);
            db.update("contacts", lookup, "_id=?", new String[] { String.valueOf(contactId) });
            db.setTransactionSuccessful();
            return rawId;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores a data row of a raw contact. A name row names the contact, the first photo row
     * becomes its photo, and a phone row keeps its number without separators in data4.
     */
    private long insertData(SQLiteDatabase db, ContentValues row) {
        String mimetype = row.getAsString("mimetype");
        if (Phone.CONTENT_ITEM_TYPE.equals(mimetype) && !row.containsKey("data4")) {
            row.put("data4", normalize(row.getAsString("data1")));
        }
        db.beginTransaction();
        try {
            long id = db.insertOrThrow("data", null, row);
            String[] contactOfRaw = { row.getAsString("raw_contact_id") };
            ContentValues contact = new ContentValues();
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                contact.put("display_name", row.getAsString("data1"));
                db.update("contacts", contact,
                        "_id=(SELECT contact_id FROM raw_contacts WHERE _id=?)", contactOfRaw);
            } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                contact.put("photo_id", id);
                db.update("contacts", contact,
                        "photo_id IS NULL AND _id=(SELECT contact_id FROM raw_contacts WHERE _id=?)",
                        contactOfRaw);
            }
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The number without separators, the key that links call log rows to phone rows. The
     * placeholder numbers "-1" to "-5" of unknown callers are kept as they are.
     */
    private static String normalize(String number) {
        if (number == null) {
            return "";
        }
        if (number.startsWith("-")) {
            return number;
        }
        return PhoneNumberUtils.stripSeparators(number);
    }

    private static String combine(String where, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return where;
        }
        if (where == null) {
            return selection;
        }
        return "(" + where + ") AND (" + selection + ")";
    }

    private static String[] combineArgs(String[] whereArgs, String[] selectionArgs) {
        if (whereArgs == null) {
            return selectionArgs;
        }
        if (selectionArgs == null || selectionArgs.length == 0) {
            return whereArgs;
        }
        String[] args = new String[whereArgs.length + selectionArgs.length];
        System.arraycopy(whereArgs, 0, args, 0, whereArgs.length);
        System.arraycopy(selectionArgs, 0, args, whereArgs.length, selectionArgs.length);
        return args;
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // One file name, so every instance of the provider works on the same rows.
            super(context, "contacts2.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " display_name TEXT, starred INTEGER NOT NULL DEFAULT 0, photo_id INTEGER,"
                    + " custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
                    + " vip INTEGER NOT NULL DEFAULT 0, lookup TEXT, default_action TEXT)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER NOT NULL, account_type TEXT, account_name TEXT,"
                    + " sourceid TEXT)");
            StringBuilder dataColumns = new StringBuilder();
            StringBuilder viewColumns = new StringBuilder();
            for (int i = 1; i <= 15; i++) {
                dataColumns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
                viewColumns.append(", data.data").append(i).append(" AS data").append(i);
            }
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                    + " is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0" + dataColumns + ")");
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                    + " date INTEGER, duration INTEGER NOT NULL DEFAULT 0, type INTEGER,"
                    + " new INTEGER NOT NULL DEFAULT 0, name TEXT, numbertype INTEGER,"
                    + " numberlabel TEXT, callType INTEGER NOT NULL DEFAULT 0,"
                    + " normalized_number TEXT)");
            // Slots for the locations 2..9; _id is location - 1, as the speed-dial screens expect.
            db.execSQL("CREATE TABLE speed_dial (_id INTEGER PRIMARY KEY,"
                    + " location INTEGER NOT NULL UNIQUE, raw_contact_id INTEGER, data_id INTEGER,"
                    + " recordNumber INTEGER, recordLocation INTEGER)");
            db.execSQL("CREATE TABLE ip_dial (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " number TEXT NOT NULL UNIQUE)");
            db.execSQL("CREATE TABLE blocked_number (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " number TEXT NOT NULL)");

            final String phone = "'" + Phone.CONTENT_ITEM_TYPE + "'";
            final String sim = "'" + SIM_ACCOUNT_TYPE + "'";
            db.execSQL("CREATE VIEW v_data AS SELECT data._id AS _id,"
                    + " data.raw_contact_id AS raw_contact_id, raw_contacts.contact_id AS contact_id,"
                    + " data.mimetype AS mimetype, data.is_primary AS is_primary,"
                    + " data.is_super_primary AS is_super_primary" + viewColumns + ","
                    + " raw_contacts.sourceid AS sourceid, raw_contacts.account_type AS account_type,"
                    + " contacts.display_name AS display_name, contacts.photo_id AS photo_id"
                    + " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id"
                    + " JOIN contacts ON contacts._id = raw_contacts.contact_id");
            db.execSQL("CREATE VIEW v_contacts AS SELECT _id, display_name, starred, photo_id,"
                    + " custom_ringtone, send_to_voicemail, vip, lookup, default_action,"
                    + " EXISTS (SELECT 1 FROM v_data WHERE v_data.contact_id = contacts._id"
                    + " AND v_data.mimetype = " + phone + ") AS has_phone_number,"
                    + " (SELECT account_type FROM raw_contacts"
                    + " WHERE raw_contacts.contact_id = contacts._id) AS account_type"
                    + " FROM contacts");
            db.execSQL("CREATE VIEW v_dialer_contacts AS SELECT _id, display_name, starred,"
                    + " photo_id, custom_ringtone, send_to_voicemail,"
                    + " CASE WHEN account_type = " + sim + " THEN 1 ELSE 0 END AS ext_account_Type,"
                    + " vip FROM v_contacts");
            // The favorites: starred contacts with their photo and default action.
            db.execSQL("CREATE VIEW v_contacts_simple AS SELECT _id, starred, display_name,"
                    + " lookup, default_action,"
                    + " (SELECT data15 FROM data WHERE data._id = v_contacts.photo_id) AS data15,"
                    + " has_phone_number, account_type AS ext_account_Type"
                    + " FROM v_contacts WHERE starred = 1");
            db.execSQL("CREATE VIEW v_dialer_phones AS SELECT _id, data1, data2, contact_id,"
                    + " is_super_primary FROM v_data WHERE mimetype = " + phone);
            // Every call with the contact whose phone has the same number, if any.
            db.execSQL("CREATE VIEW v_calls AS SELECT calls._id AS _id, calls.number AS number,"
                    + " calls.date AS date, calls.duration AS duration, calls.type AS type,"
                    + " calls.name AS name, calls.numbertype AS numbertype,"
                    + " calls.numberlabel AS numberlabel, v_data.raw_contact_id AS raw_contact_id,"
                    + " v_data.photo_id AS photo_id, v_data.display_name AS display_name,"
                    + " v_data.account_type AS account_type, v_data.contact_id AS contact_id,"
                    + " calls.callType AS callType, calls.normalized_number AS normalized_number"
                    + " FROM calls LEFT JOIN v_data ON v_data._id = (SELECT p._id FROM v_data p"
                    + " WHERE p.mimetype = " + phone + " AND p.data4 = calls.normalized_number"
                    + " ORDER BY p._id LIMIT 1)");
            // One row per number: its newest call, with the number of calls in contactTimes.
            db.execSQL("CREATE VIEW v_dialer_calllogs AS SELECT _id, number, date, type,"
                    + " contact_id, (SELECT COUNT(*) FROM calls k"
                    + " WHERE k.normalized_number = v_calls.normalized_number) AS contactTimes,"
                    + " callType FROM v_calls WHERE _id = (SELECT k._id FROM calls k"
                    + " WHERE k.normalized_number = v_calls.normalized_number"
                    + " ORDER BY k.date DESC, k._id DESC LIMIT 1)");
            // A slot names a phone row (data_id) or a SIM record (recordNumber, recordLocation),
            // found as the phone row of the SIM contact whose sourceid / data9 match.
            db.execSQL("CREATE VIEW v_speed_dial AS SELECT s._id AS _id, s.location AS location,"
                    + " COALESCE(d.display_name, sim.display_name) AS name,"
                    + " COALESCE(d.data1, sim.data1) AS number,"
                    + " COALESCE(d.data2, sim.data2) AS type, s.raw_contact_id AS raw_contact_id,"
                    + " s.recordNumber AS recordNumber, s.data_id AS data_id,"
                    + " COALESCE(d.contact_id, sim.contact_id) AS contact_id,"
                    + " s.recordLocation AS recordLocation FROM speed_dial s"
                    + " LEFT JOIN v_data d ON d._id = s.data_id"
                    + " LEFT JOIN v_data sim ON sim._id = (SELECT p._id FROM v_data p"
                    + " WHERE p.mimetype = " + phone + " AND p.account_type = " + sim
                    + " AND CAST(p.sourceid AS INTEGER) = s.recordNumber"
                    + " AND (s.recordLocation IS NULL OR CAST(p.data9 AS INTEGER) = s.recordLocation)"
                    + " ORDER BY p._id LIMIT 1)");

            ContentValues slot = new ContentValues();
            for (int location = 2; location <= 9; location++) {
                slot.put("_id", location - 1);
                slot.put("location", location);
                db.insertOrThrow("speed_dial", null, slot);
            }
            // Contact 1 is the owner's own card, which the dialer leaves out of its lists.
            ContentValues owner = new ContentValues();
            owner.put("lookup", "r1");
            db.insertOrThrow("contacts", null, owner);
            owner.clear();
            owner.put("contact_id", 1);
            db.insertOrThrow("raw_contacts", null, owner);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
