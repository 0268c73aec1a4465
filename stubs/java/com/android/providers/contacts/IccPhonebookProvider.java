/*
 * Stand-in for the phone's SIM phonebook provider (authority "icc": content://icc/phonebook and
 * content://icc/adn), the SIM card's name/number records kept in SQLite.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Records are numbered from 1 in the order they are stored (or by the recordNumber given on
 * insert). A query always answers the columns name, number and recordNumber.
 */
public class IccPhonebookProvider extends ContentProvider {

    private static final int PHONEBOOK = 1;

    private static final String[] COLUMNS = { "name", "number", "recordNumber" };

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI("icc", "phonebook", PHONEBOOK);
        sMatcher.addURI("icc", "adn", PHONEBOOK);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "icc_phonebook.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE adn (recordNumber INTEGER PRIMARY KEY, name TEXT,"
                        + " number TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only version 1 exists.
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return sMatcher.match(uri) == PHONEBOOK ? "vnd.android.cursor.dir/sim-contact" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        checkUri(uri);
        // Like the SIM card's own provider, the record columns come whatever the projection.
        Cursor c = mHelper.getReadableDatabase().query("adn", COLUMNS, selection, selectionArgs,
                null, null, "recordNumber");
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        long recordNumber = mHelper.getWritableDatabase().insertOrThrow("adn", "name", values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, recordNumber);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot delete " + uri);
    }

    private static void checkUri(Uri uri) {
        if (sMatcher.match(uri) != PHONEBOOK) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
