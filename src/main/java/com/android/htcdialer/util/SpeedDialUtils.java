/*
 * Maps speed-dial rows to contact summaries. The location URI and the two projection arrays
 * describe the rows a caller queries, and the COLUMN_ constants index into those projections.
 * createContactInfo reads one positioned row by those indices into a SimpleContactInfo and can
 * also check for a contact photo. Both projections hold the same columns at positions 0 to 8, so a
 * cursor built from either one works with createContactInfo.
 */
package com.android.htcdialer.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.HtcContactsContract;
import android.provider.HtcUnionContact;

public class SpeedDialUtils {

    /**
     * Built once at class load by appending a path segment to the speed-dial content URI.
     */
    public static final Uri CONTENT_URI_LOCATION = Uri.parse(String.valueOf(HtcContactsContract.SpeedDial.CONTENT_URI) + "/location");

    public static final String KEY_NAME = "name";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_NUMBER_ID = "number_id";
    public static final String KEY_RESULT = "need_result";
    public static final String KEY_DATA = "data";

    public static final String[] PROJECTION_MAP = new String[] {
        "_id",// 0
        "location",// 1
        "name",// 2
        "number",// 3
        "type",// 4
        "raw_contact_id",// 5
        "recordNumber",// 6
        "data_id",// 7
        "contact_id",// 8
    };

    /**
     * Each index must match the position of its column name in PROJECTION_MAP; reordering the
     * array without updating these breaks every cursor read below.
     */
    public final static int COLUMN_ID = 0;
    public final static int COLUMN_LOCATION = 1;
    public final static int COLUMN_NAME = 2;
    public final static int COLUMN_NUMBER = 3;
    public final static int COLUMN_TYPE = 4;
    public final static int COLUMN_RAW_CONTACT_ID = 5;
    public final static int COLUMN_RECORD_NUMBER = 6;
    public final static int COLUMN_DATA_ID = 7;
    public final static int COLUMN_CONTACT_ID = 8;


    public static final String[] PROJECTION_MAP_WITH_RECORD_LOCATION = {
        "_id",// 0
        "location",// 1
        "name",// 2
        "number",// 3
        "type",// 4
        "raw_contact_id",// 5
        "recordNumber",// 6
        "data_id",// 7
        "contact_id",// 8
        "recordLocation",// 9
    };

    /**
     * Valid only for cursors built from PROJECTION_MAP_WITH_RECORD_LOCATION, where the extra
     * column comes after the nine shared ones.
     */
    public final static int COLUMN_RECORD_LOCATION = 9;


    /**
     * Plain holder with public fields and no behaviour; most fields mirror projection columns,
     * while displayString has no matching column.
     */
    public static final class SpeedDialEntry {
        public long _id;
        public int location;
        public String name;
        public String number;
        public int type;
        public long data_id;
        public long raw_contact_id;
        public long record_number;
        public long record_location;
        public String displayString;
    }

    public static HtcUnionContact.SimpleContactInfo createContactInfo(Cursor cursor) {
        return createContactInfo(cursor, null);
    }

    /**
     * Returns null when neither the contact id nor the record number is positive, e.g. contact_id
     * 0 and recordNumber 0. A positive contact id wins: contact_id 7 with recordNumber 3 sets only
     * personId 7, while contact_id 0 with recordNumber 3 sets only recordNumber. The cursor must
     * already be on a row.
     */
    public static HtcUnionContact.SimpleContactInfo createContactInfo(Cursor cursor, ContentResolver cr) {
        HtcUnionContact.SimpleContactInfo contactInfo = null;

        long contactId = cursor.getLong(COLUMN_CONTACT_ID);

        long recordNumber = cursor.getLong(COLUMN_RECORD_NUMBER);

        if (contactId > 0 || recordNumber > 0) {
            contactInfo = new HtcUnionContact.SimpleContactInfo();

            if (contactId > 0) {
                contactInfo.personId = contactId;
            } else {
                contactInfo.recordNumber = recordNumber;
            }

            contactInfo.name = cursor.getString(COLUMN_NAME);

            contactInfo.number = cursor.getString(COLUMN_NUMBER);



            contactInfo.numberType = cursor.getInt(COLUMN_TYPE);
        }

        // The photo check runs only when there is both a resolver and a built result. bHasPhoto
        // becomes true only when the thumbnail cursor has a first row whose first column is
        // positive, and that cursor is closed once read.
        if (cr != null && contactInfo != null) {

            Cursor thumbnailCursor = HtcContactsContract.ThumbnailsSequence
                    .getContactThumbnailCursor(contactInfo.personId, cr);
            if(thumbnailCursor != null) {
                if(thumbnailCursor.moveToFirst() && thumbnailCursor.getLong(0) > 0) {
                    contactInfo.bHasPhoto = true;
                }
                thumbnailCursor.close();
            }
        }

        return contactInfo;
    }

}
