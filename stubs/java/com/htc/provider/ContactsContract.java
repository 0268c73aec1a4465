// Stand-in for the phone framework's com.htc.provider.ContactsContract: intents of the contacts
// app (new contact, add to contact, add to favorites) and the e-mail lookups of a contact.
package com.htc.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;

public final class ContactsContract {

    private ContactsContract() {
    }

    public static final class Intents {

        private Intents() {
        }

        /**
         * Opens the contacts app's editor on a new contact that has the number: ACTION_INSERT of
         * Contacts.CONTENT_URI with the number in Insert.PHONE.
         */
        public static Intent createInsertNumberIntent(String number) {
            Intent intent = new Intent(Intent.ACTION_INSERT,
                    android.provider.ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, number);
            return intent;
        }

        /**
         * Lets the user pick a contact and adds the number to it: ACTION_INSERT_OR_EDIT of type
         * Contacts.CONTENT_ITEM_TYPE with the number in Insert.PHONE.
         */
        public static Intent createUpdateNumberIntent(String number) {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(android.provider.ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, number);
            return intent;
        }
    }

    public static final class Groups {

        private Groups() {
        }

        public static final class Favorite {

            /** Action of the contacts app's screen that adds its data contact to the favorites. */
            private static final String ACTION_ADD_FAVORITE =
                    "com.android.htccontacts.action.ADD_TO_FAVORITES";

            private Favorite() {
            }

            /**
             * The intent that adds the contact to the favorites: ACTION_ADD_FAVORITE of
             * contacts/<id>. Null when the id names no contact (not positive).
             */
            public static Intent getAddFavoriteIntent(long contactId) {
                if (contactId <= 0) {
                    return null;
                }
                return new Intent(ACTION_ADD_FAVORITE, ContentUris.withAppendedId(
                        android.provider.ContactsContract.Contacts.CONTENT_URI, contactId));
            }
        }
    }

    public static final class CommonDataKinds {

        private CommonDataKinds() {
        }

        public static final class Email {

            /**
             * Columns of the e-mail cursors: _id, is_super_primary, data1 (the address, column 2),
             * data2 (the type).
             */
            private static final String[] PROJECTION = new String[] {
                android.provider.ContactsContract.CommonDataKinds.Email._ID,
                android.provider.ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY,
                android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS,
                android.provider.ContactsContract.CommonDataKinds.Email.TYPE,
            };

            /** The contact's rows, the default address first. */
            private static final String SELECTION =
                    android.provider.ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
            private static final String SORT_ORDER =
                    android.provider.ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY
                    + " DESC, "
                    + android.provider.ContactsContract.CommonDataKinds.Email._ID;

            private Email() {
            }

            /**
             * The contact's e-mail addresses (Email.CONTENT_URI rows of that contact_id), with
             * the PROJECTION columns, the default one first. Null when the provider answers
             * nothing.
             */
            public static Cursor queryContactEmailAddresses(ContentResolver resolver,
                    long contactId) {
                return resolver.query(
                        android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        PROJECTION, SELECTION, new String[] {
                            String.valueOf(contactId)
                        }, SORT_ORDER);
            }

            /**
             * The contact's e-mail addresses as queryContactEmailAddresses gives them, positioned
             * on the default one (the first row). Null when the contact has no address.
             */
            public static Cursor getEmailCursorAndLocateAtPrimary(ContentResolver resolver,
                    long contactId) {
                Cursor c = queryContactEmailAddresses(resolver, contactId);
                if (c != null && !c.moveToFirst()) {
                    c.close();
                    c = null;
                }
                return c;
            }
        }
    }
}
