// Stand-in for the phone framework's android.provider.HtcContactsContract: the contacts
// provider's extra tables (speed dial, blocked numbers, simple contacts) and its photo loaders.
package android.provider;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

/**
 * The extra paths of the contacts provider (authority com.android.contacts).
 */
public final class HtcContactsContract {

    private HtcContactsContract() {
    }

    /**
     * The speed-dial slots, one row per slot. content://com.android.contacts/speed_dial lists
     * them, speed_dial/# is the row with that _id, and speed_dial/location/# the row of that slot.
     */
    public static final class SpeedDial {

        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "speed_dial");
    }

    /**
     * The numbers whose calls are blocked: content://com.android.contacts/blocked_number.
     */
    public static final class BLOCKED_NUMBER {

        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "blocked_number");
    }

    /**
     * The call log joined with each call's contact and photo: content://call_log/calls_with_photo.
     */
    public static final class Calls {

        public static final Uri CONTENT_URI_WITH_PHOTO =
                Uri.parse("content://call_log/calls_with_photo");
    }

    /**
     * Whether this phone has the call block list; when it does, the dialer service loads
     * BLOCKED_NUMBER so that calls from those numbers go to voicemail.
     */
    public static final class BALCKLIST {

        public static boolean enableBlacklist = true;
    }

    public static final class Contacts {

        /**
         * All contacts with the provider's own columns (e.g. "ext_account_Type"):
         * content://com.android.contacts/contacts/simple.
         */
        public static final Uri SIMPLE_CONTENT_URI =
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "simple");

        /** Account type of the SIM's contacts. */
        private static final String SIM_ACCOUNT_TYPE = "com.anddroid.contacts.sim";

        /**
         * The intent that opens a contact's card: ACTION_VIEW of contacts/<id>; a SIM contact's
         * uri carries the SIM account type as its account_type parameter. The resolver is not
         * needed to build it.
         */
        public static Intent getViewContactCardIntent(ContentResolver resolver, long contactId,
                boolean isSim) {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            if (isSim) {
                uri = uri.buildUpon()
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE,
                                SIM_ACCOUNT_TYPE)
                        .build();
            }
            return new Intent(Intent.ACTION_VIEW, uri);
        }
    }

    /**
     * The card of a number that belongs to no contact: view
     * content://com.android.contacts/unknown_contact/<number>.
     */
    public static final class UnknownContact {

        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "unknown_contact");
    }

    /**
     * Loads the small contact photos. A photo is the Photo.PHOTO blob of the contact's photo data
     * row, as the provider serves it at contacts/<contact id>/photo and data/<photo id>.
     */
    public static final class ThumbnailsSequence {

        private static final String[] PHOTO_PROJECTION = new String[] {
            Photo.PHOTO
        };

        /**
         * Decodes the image file at path with opts; null when it is missing or not an image.
         */
        public static Bitmap loadImageFromFile(String path, BitmapFactory.Options opts) {
            if (path == null || path.length() == 0) {
                return null;
            }
            return BitmapFactory.decodeFile(path, opts);
        }

        /**
         * The photo of the contact with that id (contacts/<id>/photo), decoded with opts; null
         * when the contact has none. A null resolver means the application's.
         */
        public static Bitmap loadContactThumbnail(long contactId, BitmapFactory.Options opts,
                ContentResolver resolver) {
            if (contactId <= 0) {
                return null;
            }
            Uri uri = Uri.withAppendedPath(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            return loadPhoto(resolver, uri, opts);
        }

        /**
         * The photo stored in the photo data row photoId (a contact's photo_id), decoded with
         * opts (null for the decoder's defaults); null when there is none.
         */
        public static Bitmap loadThumbnail(long photoId, BitmapFactory.Options opts) {
            if (photoId <= 0) {
                return null;
            }
            return loadPhoto(null, ContentUris.withAppendedId(Data.CONTENT_URI, photoId), opts);
        }

        /**
         * The contact's photo row (contacts/<id>/photo) with its _id as the only column: the
         * cursor has a row, whose column 0 is positive, when the contact has a photo. Null when
         * the provider answers nothing.
         */
        public static Cursor getContactThumbnailCursor(long contactId, ContentResolver resolver) {
            Uri uri = Uri.withAppendedPath(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            return resolver.query(uri, new String[] {
                Photo._ID
            }, null, null, null);
        }

        private static Bitmap loadPhoto(ContentResolver resolver, Uri uri,
                BitmapFactory.Options opts) {
            if (resolver == null) {
                Application app = ActivityThread.currentApplication();
                if (app == null) {
                    return null;
                }
                resolver = app.getContentResolver();
            }
            byte[] data = null;
            Cursor c = resolver.query(uri, PHOTO_PROJECTION, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        data = c.getBlob(0);
                    }
                } finally {
                    c.close();
                }
            }
            if (data == null || data.length == 0) {
                return null;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        }
    }
}
