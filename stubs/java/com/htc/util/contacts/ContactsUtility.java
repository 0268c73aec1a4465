// Stand-in for the phone framework's com.htc.util.contacts.ContactsUtility: contact edits the
// dialer makes itself, here marking a contact as favorite.
package com.htc.util.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;

public final class ContactsUtility {

    private ContactsUtility() {
    }

    /**
     * Makes the contact a favorite or not: sets its Contacts.STARRED ("starred") to 1 or 0 with
     * an update of contacts/<id>. The favorites are the starred contacts.
     */
    public static void setContactsAsFavorite(ContentResolver resolver, long contactId,
            boolean favorite) {
        ContentValues values = new ContentValues(1);
        values.put(ContactsContract.Contacts.STARRED, favorite ? 1 : 0);
        resolver.update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                values, null, null);
    }
}
