/*
 * Keeps an in-memory cache of call logs and contacts, built on a background HandlerThread from the
 * dialer views of the contacts provider and published through static lists that UI code reads
 * after a MSG_CACHE_READY message. Start-up posts LOAD_DB, which waits for a ContentResolver and
 * then triggers a full reload. After that, binder calls either queue contact ids for batched
 * incremental updates or request a call-log relink, and both are debounced through delayed
 * messages. Each reload fills the handler's cache lists, sorts them, rebuilds the call-log and
 * search indexes and swaps the references in with applyResult. A separate map from phone-number
 * keys to ringtone, send-to-voicemail and VIP flags, plus blocked numbers, answers incoming-call
 * queries over the binder under mContactInfoLock.
 */
package com.android.htcdialer;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.android.htcdialer.search.Constants;
import com.android.htcdialer.search.DialerCallLog;
import com.android.htcdialer.search.DialerContact;
import com.android.htcdialer.search.DialerPhone;
import com.android.htcdialer.util.PhotoUtils;
import com.htc.service.dialer.IDialerService;
import com.htc.util.phone.ProjectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The static fields below are shared by every instance of this service. onCreate builds the worker
 * thread, handler and receiver only while mThread is still null, so a second instance reuses the
 * worker that is already running.
 */
public class DialerService extends Service {

	private static final String TAG = "DialerService";

	/**
	 * Message codes handled by WorkingHandler.handleMessage. LOAD_DB is the only one accepted
	 * before mContentResolver is set.
	 */
	private static final int LOAD_DB = 0;

    private static final int LOAD_FIRST = 1;

    private static final int LOAD_ALL = 2;

    private static final int LOAD_CALLLOG = 3;

    private static final int LOAD_INSERT = 4;

    private static final int LOAD_DELETE = 5;

    /**
     * Each accepted notifyInsertContact, notifyDeleteContact or notifyModifyContact call posts
     * this code with a one-second delay. The handler acts only on the last message of a burst, or
     * as soon as 100 ids are queued.
     */
    private static final int LOAD_UPDATE = 6;

    private static final int MESSAGE_INIT_PHOTO_UTILITY = 7;

    private static final int LOAD_NAME_PATTERN = 8;

    /**
     * Sort keys for sortContacts: named contacts are ordered by name, anonymous ones by their
     * first phone number.
     */
    private static final int CONTACT_SORT_TYPE_NAME = 0;

    private static final int CONTACT_SORT_TYPE_NUMBER = 1;

    /**
     * Operation codes stored in mUpdateContactType at the same index as the id in
     * mUpdateContactId. reloadContactUpdate treats INSERT and MODIFY alike and skips reinsertion
     * only for DELETE.
     */
    private static final int UPDATE_CONTACT_TYPE_INSERT = 0;

    private static final int UPDATE_CONTACT_TYPE_DELETE = 1;

    private static final int UPDATE_CONTACT_TYPE_MODIFY = 2;

    /**
     * Upper bound on cached contacts. reloadContacts stops reading once it has this many.
     * reloadContactUpdate adds a contact only while the cached total of call logs and contacts is
     * below it, unless the same contact was just removed.
     */
    private static final int CONTACT_CACHE_LIMIT = 10000;

    /**
     * Largest batch that one reloadContactUpdate run takes from the queue. Reaching it also makes
     * a LOAD_UPDATE message run at once instead of waiting for the last pending one.
     */
    private static final int UPDATE_LIMIT = 100;

    /**
     * Static so they outlive a single service instance; onCreate checks mThread so the worker is
     * started only once.
     */
    private static HandlerThread mThread = null;

    private static Handler mHandler = null;

    /**
     * The single UI handler that receives MSG_CACHE_READY after each publish; registering again
     * replaces it.
     */
    private static Handler mRegisteredHandler = null;

    /**
     * Set by the LOAD_DB step. While it is null, WorkingHandler drops every other message.
     */
    private static ContentResolver mContentResolver = null;

    private PhotoUtils mPhotoUtility;

    /**
     * Delays in milliseconds, in declaration order: the UI notice after a publish, the debounce
     * for call-log and name-pattern reloads, the debounce for contact updates, and the retry
     * interval while no ContentResolver is available.
     */
    private static long WAIT_TIME_UI = 100;

    private static long WAIT_TIME_SHORT = 200;

    private static long WAIT_TIME_LONG = 1000;

    private static long WAIT_TIME_DB = 1000;

    /**
     * Queue of contact ids waiting for an incremental update, kept index-aligned with
     * mUpdateContactType. Both lists change only while the lock on this list is held: binder
     * threads append and the worker removes from the front.
     */
    private static final ArrayList<Long> mUpdateContactId = new ArrayList<Long>();

    private static final ArrayList<Integer> mUpdateContactType = new ArrayList<Integer>();

    /**
     * Rows with this _id are passed over in both contact loops, so that contact never reaches the
     * cache lists or mContactInfoList.
     */
    private static final long DEFAULT_MY_CONTACT_CARD_ID = 1;

    /**
     * Numbers are keyed by at most this many trailing characters. A stripped number of length 8 or
     * more is keyed by its last 8, so 555-123-4567 strips to 5551234567 and is keyed as 51234567.
     * A shorter number such as 112 is keyed whole. Lookups use the same rule, so two numbers that
     * share those 8 trailing characters share one entry.
     */
    private static final int MIN_LENGTH_OF_BLACK_LIST_NUM = 8;

    /**
     * Orders call logs newest first by comparing the dates rather than subtracting them, so a
     * large gap between two long timestamps cannot overflow an int result.
     */
    private static final Comparator<DialerCallLog> dateComparator = new Comparator<DialerCallLog>() {
        @Override
        public int compare(DialerCallLog o1, DialerCallLog o2) {
            return o1.date > o2.date ? -1 : (o1.date < o2.date ? 1 : 0);
        }
    };

    /**
     * Case-insensitive ordering used for the named lists, which only receive contacts whose name
     * is non-null.
     */
    private static final Comparator<DialerContact> nameComparator = new Comparator<DialerContact>() {
        @Override
        public int compare(DialerContact o1, DialerContact o2) {
            return o1.name.compareToIgnoreCase(o2.name);
        }
    };

    /**
     * Compares the first phone numbers as plain strings. This relies on every listed contact
     * having at least one phone, which each insertion path checks before adding.
     */
    private static final Comparator<DialerContact> numberComparator = new Comparator<DialerContact>() {
        @Override
        public int compare(DialerContact o1, DialerContact o2) {
            return o1.phones.get(0).number.compareTo(o2.phones.get(0).number);
        }
    };

    /**
     * Dialer-specific paths under the contacts provider authority, queried for contact, call-log
     * and phone rows.
     */
    private static final Uri DIALER_CONTACTS_URI = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI,
            "dialer/contacts");
    private static final Uri DIALER_CALLLOGS_URI = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI,
            "dialer/calllogs");
    private static final Uri DIALER_PHONES_URI = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI,
            "dialer/phones");

    /**
     * The column order must match CallLogColumnIndex, because rows are read by position.
     */
    private static final String[] CALLLOGS_PROJECTION = new String[] {
            "_id", "number", "date", "type", "contact_id", "contactTimes",
            "callType"
    };

    /**
     * Read by position through ContactColumnIndex. This shorter form has no vip column, so the
     * loaders check getColumnCount before reading VIP.
     */
    private static final String[] CONTACT_PROJECTION = new String[] {
            "_id", "display_name", "starred", "photo_id",
            "custom_ringtone", "send_to_voicemail", "ext_account_Type",
    };

    /**
     * Chosen when ProjectUtils reports version 2.0 or later; the extra vip column sits at
     * ContactColumnIndex.VIP.
     */
    private static final String[] CONTACT_PROJECTION_2_0 = new String[] {
            "_id", "display_name", "starred", "photo_id",
            "custom_ringtone", "send_to_voicemail", "ext_account_Type",
            "vip"
    };

    /**
     * Positions in CALLLOGS_PROJECTION; changing one requires changing the other.
     */
    private static class CallLogColumnIndex {
        public static final int _ID = 0;

        public static final int NUMBER = 1;

        public static final int DATE = 2;

        public static final int TYPE = 3;

        public static final int CONTACT_ID = 4;

        public static final int CONTACT_TIMES = 5;

        public static final int CALL_TYPE = 6;
    }

    /**
     * Positions in both contact projections. IS_SIM_CONTACT reads the ext_account_Type column and
     * treats the value 1 as true.
     */
    private static class ContactColumnIndex {
        public static final int _ID = 0;

        public static final int DISPLAY_NAME = 1;

        public static final int STARRED = 2;

        public static final int PHOTO_ID = 3;

        public static final int CUSTOM_RINGTONE = 4;

        public static final int SEND_TO_VOICEMAIL = 5;

        public static final int IS_SIM_CONTACT = 6;

        public static final int VIP = 7;
    }

    /**
     * Positions in PHONE_PROJECTION, where data1 supplies the number and data2 the phone type.
     */
    private static class PhoneColumnIndex {
        public static final int _ID = 0;

        public static final int NUMBER = 1;

        public static final int TYPE = 2;

        public static final int CONTACT_ID = 3;

        public static final int IS_SUPER_PRIMARY = 4;
    }

    static final String[] PHONE_PROJECTION = new String[] {
            "_id", "data1", "data2", "contact_id", "is_super_primary"
    };

    /**
     * Set false when LOAD_DB runs, and true once a full reload or a batch update has published.
     * reloadCalllog and reloadNamePattern return early until it is true, because they clone the
     * published lists.
     */
    public static boolean isPreloadDone = false;

    /**
     * Published results, replaced as whole references by applyResult. Published lists are not
     * added to or removed from afterwards, but the contact and call-log objects they hold can
     * still change. mCallLogsIndex holds positions in mCallLogs ordered by call count.
     */
    public static ArrayList<Integer> mCallLogsIndex = null;

    public static ArrayList<DialerCallLog> mCallLogs = null;

    /**
     * Favorites and non-favorites, each split by whether name is null into a named and an
     * anonymous list. Full reloads leave contacts linked to a call log out of all four.
     */
    public static ArrayList<DialerContact> mFavorite = null;

    public static ArrayList<DialerContact> mContacts = null;

    public static ArrayList<DialerContact> mFavoriteAnonymous = null;

    public static ArrayList<DialerContact> mContactsAnonymous = null;

    /**
     * Built by reloadSearchIndex from the cache lists just before they are published.
     */
    public static ArrayList<int[]> mSearchIndex = null;

    /**
     * Maps a number key (see MIN_LENGTH_OF_BLACK_LIST_NUM) to ringtone, voicemail and VIP flags,
     * plus blocked numbers. It is guarded by mContactInfoLock and stays null until the first full
     * reload.
     */
    HashMap<String, ContactInfo> mContactInfoList;

    private BroadcastReceiver mReceiver;

    Object mContactInfoLock = new Object();

    public static void registerHandler(Handler handler) {
        mRegisteredHandler = handler;
    }

    public static void unregisterHandler() {
        mRegisteredHandler = null;
    }

    /**
     * Runs on the background looper. Every reload goes through it one message at a time, so the
     * cache fields are only touched from that thread. Each reload fills the cache lists and then
     * publishes them with applyResult.
     */
    private class WorkingHandler extends Handler {
        ArrayList<Integer> cacheCallLogsIndex = null;

        ArrayList<DialerCallLog> cacheCallLogs = null;

        ArrayList<DialerContact> cacheFavorite = null;

        ArrayList<DialerContact> cacheContacts = null;

        ArrayList<DialerContact> cacheFavoriteAnonymous = null;

        ArrayList<DialerContact> cacheContactsAnonymous = null;

        /**
         * Set when a batch update reinserts a contact or detaches a multi-phone contact from call
         * logs. It makes reloadContactUpdate relink the call logs, and that pass clears it again.
         */
        boolean needReloadCallLog = false;

        public WorkingHandler(Looper looper) {
            super(looper);
        }

        /**
         * LOAD_UPDATE is left out of the log because one arrives for each accepted contact
         * notification.
         */
        @Override
        public void handleMessage(Message msg) {

            final int msgType = msg.what;
            if (msgType != LOAD_UPDATE) {
                Log.d(TAG, "msg = " + msgType);
            }
            // Messages other than LOAD_DB that arrive before a resolver is set are dropped, not
            // requeued. This includes the MESSAGE_INIT_PHOTO_UTILITY posted in onCreate if the
            // first LOAD_DB finds no resolver.
            if (msgType != LOAD_DB && mContentResolver == null) {
                Log.d(TAG, "Database is not ready !!");
                return;
            }

            switch (msgType) {
                // Polls every WAIT_TIME_DB until getContentResolver returns non-null, then
                // schedules the first full load WAIT_TIME_SHORT later. Clearing isPreloadDone
                // keeps call-log and name-pattern reloads idle until that load publishes.
                case LOAD_DB:
                    isPreloadDone = false;
                    mContentResolver = getContentResolver();
                    if (mContentResolver == null)
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(LOAD_DB), WAIT_TIME_DB);
                    else
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(LOAD_FIRST),
                                WAIT_TIME_SHORT);
                    return;
                // A completed first load resets the corruption counter kept by the receiver from
                // onCreate. Only two corruption checks with no successful load between them lead
                // to deleting the database.
                case LOAD_FIRST:
                    reloadContacts(true);
                    SharedPreferences sharedPreference = PreferenceManager
                            .getDefaultSharedPreferences(DialerService.this);
                    if (sharedPreference != null) {
                        SharedPreferences.Editor editor = sharedPreference.edit();
                        editor.putInt(CORRUPT_COUNT, 0);
                        editor.commit();
                    }
                    return;
                case LOAD_ALL:
                    reloadContacts(false);
                    break;
                case LOAD_CALLLOG:
                    reloadCalllog();
                    break;
                case LOAD_INSERT:
                    if (msg.obj != null)
                        reloadInsert((HashSet<Long>) msg.obj);
                    break;
                case LOAD_DELETE:
                    if (msg.obj != null)
                        reloadDelete((Long) msg.obj);
                    break;
                case LOAD_UPDATE:
                    // run once the queue is full or no further update is pending
                    if (mUpdateContactId.size() >= UPDATE_LIMIT
                            || (mUpdateContactId.size() > 0 && !mHandler.hasMessages(LOAD_UPDATE))) {
                        // Example: three notifications 300 ms apart each post LOAD_UPDATE one
                        // second later. The first two messages find a later LOAD_UPDATE still
                        // queued and do nothing; the third processes all three ids together.
                        reloadContactUpdate();
                    }
                    break;
                case MESSAGE_INIT_PHOTO_UTILITY:
                    preparePhotoUtility();
                    break;
                case LOAD_NAME_PATTERN:
                    reloadNamePattern();
                    break;
            }
        }

        /**
         * Refreshes call logs against the published contact lists without re-reading contacts.
         * Contacts attached to the old call logs are gathered as candidates and the call logs are
         * read again. Each log is relinked to a contact taken from the candidates or the four
         * lists, and candidates left over go back into their list before everything is sorted and
         * published.
         */
        public void reloadCalllog() {
            if (!isPreloadDone) {
                return;
            }
            long cacheTimeStamp = System.currentTimeMillis();

            // ArrayList.clone is shallow, so these DialerCallLog objects are the ones in
            // mCallLogs; here only their contact references are read.
            cacheCallLogs = (ArrayList<DialerCallLog>) mCallLogs.clone();

            // Contacts linked to the old call logs are not in the four lists, so they are gathered
            // here to be relinked or returned to a list.
            final ArrayList<DialerContact> candidateContacts = new ArrayList<DialerContact>();
            int size = cacheCallLogs.size();
            for (int i = 0; i < size; i++) {
                if (cacheCallLogs.get(i).contact != null)
                    candidateContacts.add(cacheCallLogs.get(i).contact);
            }
            cacheCallLogs.clear();
            Cursor c = mContentResolver.query(DIALER_CALLLOGS_URI, CALLLOGS_PROJECTION, null, null,
                    null);
            if (c != null) {
                boolean hasRow = c.moveToFirst();
                // skip the placeholder numbers "-1" to "-5"
                while (hasRow) {
                    final String number = c.getString(CallLogColumnIndex.NUMBER);
                    if (!number.equals("-1")
                            && !number.equals("-2")
                            && !number.equals("-3")
                            && !number.equals("-4")
                            && !number.equals("-5")) {
                        // Each kept row becomes a new DialerCallLog with no contact yet; its
                        // contact_id drives the relinking below.
                        cacheCallLogs.add(new DialerCallLog(c.getLong(CallLogColumnIndex._ID), c
                                .getLong(CallLogColumnIndex.DATE), c
                                .getInt(CallLogColumnIndex.CONTACT_TIMES), c
                                .getInt(CallLogColumnIndex.TYPE), number, c
                                .getLong(CallLogColumnIndex.CONTACT_ID), c
                                .getInt(CallLogColumnIndex.CALL_TYPE)));
                    }
                    hasRow = c.moveToNext();
                }
                c.close();
            }

            // Working on copies means the removals below do not change what readers see until
            // applyResult runs.
            cacheContacts = (ArrayList<DialerContact>) mContacts.clone();
            cacheContactsAnonymous = (ArrayList<DialerContact>) mContactsAnonymous.clone();
            cacheFavorite = (ArrayList<DialerContact>) mFavorite.clone();
            cacheFavoriteAnonymous = (ArrayList<DialerContact>) mFavoriteAnonymous.clone();

            // Iterates a second shallow copy holding the same DialerCallLog objects as
            // cacheCallLogs, so setting contact here updates the list that will be published.
            final ArrayList<DialerCallLog> callLogs = (ArrayList<DialerCallLog>) cacheCallLogs
                    .clone();
            final int numCalls = cacheCallLogs.size();
            // a contact found for one call log is also the contact of its other call logs
            final HashMap<Long, DialerContact> linkedContacts = new HashMap<Long, DialerContact>();
            // find all contact in call logs
            for (int i = 0; i < numCalls; i++) {
                // Lookup order: candidates, then contacts already linked in this pass, then
                // favorites, anonymous favorites, anonymous contacts and named contacts.
                // findContactById removes what it finds. For example, contact 42 with two call
                // logs is taken from cacheContacts for the first log and served from
                // linkedContacts for the second, so it no longer appears in cacheContacts.
                final DialerCallLog dialerCallLog = callLogs.get(i);
                DialerContact dialerContact = null;
                // A contact_id of 0 or less leaves the call log without a contact.
                if (dialerCallLog.contact_id > 0) {

                    if (dialerContact == null)
                        dialerContact = findContactById(candidateContacts, dialerCallLog.contact_id);

                    if (dialerContact == null)
                        dialerContact = linkedContacts.get(dialerCallLog.contact_id);

                    if (dialerContact == null)
                        dialerContact = findContactById(cacheFavorite, dialerCallLog.contact_id);

                    if (dialerContact == null)
                        dialerContact = findContactById(cacheFavoriteAnonymous,
                                dialerCallLog.contact_id);

                    if (dialerContact == null)
                        dialerContact = findContactById(cacheContactsAnonymous,
                                dialerCallLog.contact_id);

                    if (dialerContact == null)
                        dialerContact = findContactById(cacheContacts, dialerCallLog.contact_id);

                    if (dialerContact != null) {
                        dialerCallLog.contact = dialerContact;
                        linkedContacts.put(dialerCallLog.contact_id, dialerContact);
                    }

                }
            }// end for loop

            size = candidateContacts.size();
            // sort remain candidate contacts
            for (int i = 0; i < size; i++) {
                // Candidates that were not relinked return to the list matching their name and
                // favorite flag; candidates without phones are dropped.
                final DialerContact contact = candidateContacts.get(i);
                if (contact.phones != null && contact.phones.size() > 0) {
                    if (contact.name == null && contact.isFavorite)
                        cacheFavoriteAnonymous.add(contact);
                    else if (contact.name == null && !contact.isFavorite)
                        cacheContactsAnonymous.add(contact);
                    else if (contact.name != null && contact.isFavorite)
                        cacheFavorite.add(contact);
                    else
                        cacheContacts.add(contact);
                }
            }
            candidateContacts.clear();

            // Call logs are sorted before loadCallLogsIndex, which stores positions in this order.
            // All sorts also run before reloadSearchIndex, which stores positions too.
            sortCallLogs(cacheCallLogs);

            cacheCallLogsIndex = loadCallLogsIndex(cacheCallLogs);
            sortContacts(cacheFavoriteAnonymous, CONTACT_SORT_TYPE_NUMBER);
            sortContacts(cacheContactsAnonymous, CONTACT_SORT_TYPE_NUMBER);
            sortContacts(cacheFavorite, CONTACT_SORT_TYPE_NAME);
            sortContacts(cacheContacts, CONTACT_SORT_TYPE_NAME);

            reloadSearchIndex();

            applyResult();

            // notify the registered UI handler
            if (mRegisteredHandler != null)
                mRegisteredHandler.sendMessageDelayed(
                        mRegisteredHandler.obtainMessage(Constants.UI.MSG_CACHE_READY),
                        WAIT_TIME_UI);
        }

        /**
         * Linear search that removes and returns the first contact with the given id, or returns
         * null. The removal is what takes a linked contact out of its list.
         */
        private DialerContact findContactById(final ArrayList<DialerContact> list, final long id) {
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                if (list.get(i).id == id)
                    return list.remove(i);
            }
            return null;
        }

        public void reloadInsert(HashSet<Long> contacts) {
            Log.d(TAG, "Insert Contact = " + contacts.toString());
        }

        public void reloadDelete(long id) {
        }

        /**
         * Applies up to UPDATE_LIMIT queued contact changes. It re-reads only those contacts and
         * their phones and updates their mContactInfoList entries. It then removes each id from
         * copies of the published lists and inserts the re-read version unless the operation was a
         * delete. Call logs are relinked when needed, and the lists are sorted, indexed and
         * published as in a full reload.
         */
        public void reloadContactUpdate() {
            long cacheTimeStamp = System.currentTimeMillis();

            // mUpdateContactId and mUpdateContactType are also written from binder threads
            final int numUpdate = Math.min(UPDATE_LIMIT, mUpdateContactId.size());

            final ArrayList<Long> updateId = new ArrayList<Long>();
            final ArrayList<Integer> updateType = new ArrayList<Integer>();

            // Ids are taken from the front one at a time under the list lock, so binder threads
            // can keep appending in between. Each id's number-map entries are dropped first and
            // rebuilt from the phone rows below.
            for (int i = 0; i < numUpdate; i++) {
                synchronized (mUpdateContactId) {
                    final long contactId = mUpdateContactId.remove(0);
                    deleteFromContactInfoList(contactId);
                    updateId.add(contactId);
                    updateType.add(mUpdateContactType.remove(0));
                }
            }
            // Turns the list's text form into an SQL list for the IN clauses of both queries, for
            // example [12, 15] becomes (12, 15).
            String idString = updateId.toString();
            idString = idString.replace('[', '(').replace(']', ')');

            final ArrayList<DialerContact> contactsBuffer = new ArrayList<DialerContact>();
            final HashMap<Long, DialerContact> contactsMapping = new HashMap<Long, DialerContact>();

            String[] projection;
            // A version of 2.0 or later from ProjectUtils selects the projection that includes the
            // vip column.
            if (ProjectUtils.getSenseVersion() >= 2.0)
                projection = CONTACT_PROJECTION_2_0;
            else
                projection = CONTACT_PROJECTION;

            Cursor c = mContentResolver.query(DIALER_CONTACTS_URI, projection, "_id"
                    + " IN " + idString, null, null);

            if (c != null) {
                boolean hasRow = c.moveToFirst();
                // No rows means none of the batch still exists; their number-map entries are
                // removed once more.
                if (!hasRow) {
                    try {
                        if (updateId != null && updateId.size() > 0 && updateType != null
                                && updateType.size() > 0) {
                            for (int i = 0; i < numUpdate; i++) {
                                final long contactId = updateId.get(i);
                                deleteFromContactInfoList(contactId);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                while (hasRow) {
                    final long contactId = c.getLong(ContactColumnIndex._ID);

                    // skip the default "my contact card"
                    if (contactId == DEFAULT_MY_CONTACT_CARD_ID) {
                        hasRow = c.moveToNext();
                        continue;
                    }
                    // Empty display names are normalized to null, which is what sends a contact to
                    // the anonymous lists.
                    String name = c.getString(ContactColumnIndex.DISPLAY_NAME);
                    if (name == null || name.length() <= 0)
                        name = null;

                    boolean isSimContact;
                    if (c.getInt(ContactColumnIndex.IS_SIM_CONTACT) == 1)
                        isSimContact = true;
                    else
                        isSimContact = false;

                    final boolean starred = c.getInt(ContactColumnIndex.STARRED) == 1;
                    final DialerContact dialerContact = new DialerContact(contactId, name, c
                            .getLong(ContactColumnIndex.PHOTO_ID), isSimContact, starred);
                    contactsMapping.put(contactId, dialerContact);
                    contactsBuffer.add(dialerContact);

                    int sendToVoicemail = c.getInt(ContactColumnIndex.SEND_TO_VOICEMAIL);
                    dialerContact.ringTonePath = c.getString(ContactColumnIndex.CUSTOM_RINGTONE);
                    dialerContact.mSendToVoicemail = sendToVoicemail;
                    // Only the 2.0 projection has this column, so with the older projection mVip
                    // keeps its default.
                    if (c.getColumnCount() > ContactColumnIndex.VIP) {
                        dialerContact.mVip = c.getInt(ContactColumnIndex.VIP);
                    }
                    hasRow = c.moveToNext();
                }// end while loop
            }

            if (c != null) {
                c.close();
                c = null;
            }

            // With IME_URI set, name patterns come from one query that receives every non-empty
            // name as a selection argument and IME_PARAMETER as the sort order. Rows are consumed
            // in the same order, one per named contact, and assignment stops when the cursor runs
            // out.
            if (DialerApp.IME_URI != null) {
                final int size = contactsBuffer.size();
                final ArrayList<String> nameArrayList = new ArrayList<String>();

                for (int i = 0; i < size; i++) {
                    final String name = contactsBuffer.get(i).name;
                    if (!TextUtils.isEmpty(name)) {
                        nameArrayList.add(name);
                    }
                }

                if (nameArrayList.size() > 0) {
                    final String[] nameArray = new String[nameArrayList.size()];
                    nameArrayList.toArray(nameArray);
                    nameArrayList.clear();
                    Log.d(TAG, "reloadContactUpdate");
                    final Cursor nameCursor = getContentResolver().query(DialerApp.IME_URI, null,
                            null, nameArray, DialerApp.IME_PARAMETER);

                    if (nameCursor != null) {
                        if (nameCursor.moveToFirst()) {
                            for (int i = 0; i < size; i++) {
                                if (TextUtils.isEmpty(contactsBuffer.get(i).name)) {
                                    continue;
                                }
                                contactsBuffer.get(i).setNamePattern(nameCursor.getString(0));
                                if (!nameCursor.moveToNext())
                                    break;
                            }
                        }
                        nameCursor.close();
                    }
                }
            }

            // Phone rows for the batch. Each row is attached to its re-read contact, and rows for
            // contacts missing from contactsMapping are skipped.
            c = mContentResolver.query(DIALER_PHONES_URI, PHONE_PROJECTION, "contact_id"
                    + " IN " + idString, null, null);

            if (c != null) {
                DialerContact dialerContact = null;
                boolean hasRow = c.moveToFirst();
                while (hasRow) {
                    final long contactId = c.getLong(PhoneColumnIndex.CONTACT_ID);
                    final String number = c.getString(PhoneColumnIndex.NUMBER);
                    // Keeps the last looked-up contact, so consecutive rows for the same contact
                    // skip the map lookup.
                    if (dialerContact == null || dialerContact.id != contactId)
                        dialerContact = contactsMapping.get(contactId);

                    if (dialerContact != null) {
                        final boolean isSuperPrimary = c
                                .getInt(PhoneColumnIndex.IS_SUPER_PRIMARY) == 1 ? true : false;
                        dialerContact.addPhone(new DialerPhone(c.getLong(PhoneColumnIndex._ID),
                                false, number, c.getInt(PhoneColumnIndex.TYPE)), isSuperPrimary);
                    }

                    // The key for this number is cleared first and rewritten only if the contact
                    // has a ringtone, send-to-voicemail or VIP setting. A contact that has lost
                    // all three therefore also loses the entry for this number.
                    if (dialerContact != null) {
                        String strippedNumber = number;
                        if (number != null) { // strip separators
                            strippedNumber = PhoneNumberUtils.stripSeparators(strippedNumber);
                        }
                        synchronized (mContactInfoLock) {
                            deleteFromContactInfoList(strippedNumber);
                            if (strippedNumber != null && mContactInfoList != null) {
                                final int length = strippedNumber.length();
                                // Shorter numbers are stored whole and longer ones under their
                                // last eight characters, matching the lookups in the binder
                                // methods.
                                if (length < MIN_LENGTH_OF_BLACK_LIST_NUM) {
                                    if (dialerContact.ringTonePath != null
                                            || dialerContact.mSendToVoicemail > 0
                                            || dialerContact.mVip > 0) {

                                        final ContactInfo contactInfo = new ContactInfo(
                                                dialerContact.id, strippedNumber, dialerContact.ringTonePath,
                                                dialerContact.mSendToVoicemail > 0,
                                                dialerContact.mVip > 0);
                                        mContactInfoList.put(strippedNumber, contactInfo);
                                    }
                                } else {
                                    final String partialNumber = strippedNumber.substring(length
                                            - MIN_LENGTH_OF_BLACK_LIST_NUM, length);
                                    if (dialerContact.ringTonePath != null
                                            || dialerContact.mSendToVoicemail > 0
                                            || dialerContact.mVip > 0) {
                                        final ContactInfo contactInfo = new ContactInfo(
                                                dialerContact.id, strippedNumber, dialerContact.ringTonePath,
                                                dialerContact.mSendToVoicemail > 0,
                                                dialerContact.mVip > 0);
                                        mContactInfoList.put(partialNumber, contactInfo);
                                    }
                                }
                            }
                        }
                    }
                    hasRow = c.moveToNext();
                }
                c.close();
            }// end phone update

            // Blocked numbers are reloaded after the contact entries. A blocked number therefore
            // replaces any contact entry with the same key, and blocked entries removed by the
            // clears above come back.
            synchronized (mContactInfoLock) {
                loadBlockedNumbers(mContactInfoList);
            }

            // Fresh shallow copies of the published lists for the updates below. The DialerCallLog
            // objects are shared with mCallLogs, so a contact detached in deleteContact is visible
            // through mCallLogs right away.
            cacheCallLogs = (ArrayList<DialerCallLog>) mCallLogs.clone();

            cacheContacts = (ArrayList<DialerContact>) mContacts.clone();
            cacheContactsAnonymous = (ArrayList<DialerContact>) mContactsAnonymous.clone();
            cacheFavorite = (ArrayList<DialerContact>) mFavorite.clone();
            cacheFavoriteAnonymous = (ArrayList<DialerContact>) mFavoriteAnonymous.clone();

            // Running total compared with CONTACT_CACHE_LIMIT. With 9,999 entries, inserting a new
            // id is accepted and raises the total to 10,000. After that, only contacts that were
            // already cached, and so are removed first, can be added back.
            int cacheCount = cacheCallLogs.size() + cacheContacts.size()
                    + cacheContactsAnonymous.size() + cacheFavorite.size()
                    + cacheFavoriteAnonymous.size();

            if (updateId != null && updateId.size() > 0 && updateType != null
                    && updateType.size() > 0) {
                for (int i = 0; i < numUpdate; i++) {

                    final long contactId = updateId.get(i);
                    final int type = updateType.get(i);
                    // deleteContact also returns true when the contact was only detached from call
                    // logs, and the total still drops by one in that case.
                    final boolean isContactDeleted = deleteContact(contactId);
                    cacheCount -= isContactDeleted ? 1 : 0;

                    // Inserts and modifications both add the freshly read contact. insertContact
                    // refuses it when it was not read back or has no phones.
                    if (type != UPDATE_CONTACT_TYPE_DELETE
                            && (cacheCount < CONTACT_CACHE_LIMIT || isContactDeleted)) {
                        needReloadCallLog = true;
                        if (insertContact(contactsMapping.get(contactId))) {
                            cacheCount++;
                        }
                    }
                }// end for loop

                // The same relinking pass as in reloadCalllog, run on these working copies. Call
                // logs are read again, so contact_id values cleared by deleteContact are replaced
                // by the provider's values.
                if (needReloadCallLog) {
                    final ArrayList<DialerContact> candidateContacts = new ArrayList<DialerContact>();
                    int size = cacheCallLogs.size();
                    for (int i = 0; i < size; i++) {
                        if (cacheCallLogs.get(i).contact != null)
                            candidateContacts.add(cacheCallLogs.get(i).contact);
                    }
                    cacheCallLogs.clear();
                    c = mContentResolver.query(DIALER_CALLLOGS_URI, CALLLOGS_PROJECTION, null, null,
                            null);
                    if (c != null) {
                        boolean hasRow = c.moveToFirst();
                        // skip the placeholder numbers "-1" to "-5"
                        while (hasRow) {
                            final String number = c.getString(CallLogColumnIndex.NUMBER);
                            if (!number.equals("-1") && !number.equals("-2")
                                    && !number.equals("-3") && !number.equals("-4")
                                    && !number.equals("-5")) {
                                cacheCallLogs.add(new DialerCallLog(c
                                        .getLong(CallLogColumnIndex._ID), c
                                        .getLong(CallLogColumnIndex.DATE), c
                                        .getInt(CallLogColumnIndex.CONTACT_TIMES), c
                                        .getInt(CallLogColumnIndex.TYPE), number, c
                                        .getLong(CallLogColumnIndex.CONTACT_ID), c
                                        .getInt(CallLogColumnIndex.CALL_TYPE)));
                            }
                            hasRow = c.moveToNext();
                        }
                        c.close();
                    }

                    final ArrayList<DialerCallLog> callLogs = (ArrayList<DialerCallLog>) cacheCallLogs
                            .clone();
                    final int numCalls = cacheCallLogs.size();
                    // a contact found for one call log is also the contact of its other call logs
                    final HashMap<Long, DialerContact> linkedContacts =
                            new HashMap<Long, DialerContact>();
                    // find all contact in call logs
                    for (int i = 0; i < numCalls; i++) {
                        final DialerCallLog dialerCallLog = callLogs.get(i);
                        DialerContact dialerContact = null;
                        if (dialerCallLog.contact_id > 0) {

                            if (dialerContact == null)
                                dialerContact = findContactById(candidateContacts,
                                        dialerCallLog.contact_id);

                            if (dialerContact == null)
                                dialerContact = linkedContacts.get(dialerCallLog.contact_id);

                            if (dialerContact == null)
                                dialerContact = findContactById(cacheFavorite,
                                        dialerCallLog.contact_id);
                            
                            if (dialerContact == null)
                                dialerContact = findContactById(cacheFavoriteAnonymous,
                                        dialerCallLog.contact_id);

                            if (dialerContact == null)
                                dialerContact = findContactById(cacheContactsAnonymous,
                                        dialerCallLog.contact_id);

                            if (dialerContact == null)
                                dialerContact = findContactById(cacheContacts,
                                        dialerCallLog.contact_id);

                            if (dialerContact != null) {
                                dialerCallLog.contact = dialerContact;
                                linkedContacts.put(dialerCallLog.contact_id, dialerContact);
                            }

                        }
                    }// end for loop

                    size = candidateContacts.size();
                    // sort remain candidate contacts
                    for (int i = 0; i < size; i++) {
                        final DialerContact contact = candidateContacts.get(i);
                        if (contact.phones != null && contact.phones.size() > 0) {
                            if (contact.name == null && contact.isFavorite)
                                cacheFavoriteAnonymous.add(contact);
                            else if (contact.name == null && !contact.isFavorite)
                                cacheContactsAnonymous.add(contact);
                            else if (contact.name != null && contact.isFavorite)
                                cacheFavorite.add(contact);
                            else
                                cacheContacts.add(contact);
                        }
                    }
                    candidateContacts.clear();
                    // The flag is a field, so it is cleared here to keep it from carrying over
                    // into the next batch.
                    needReloadCallLog = false;
                }

            }

            sortCallLogs(cacheCallLogs);

            cacheCallLogsIndex = loadCallLogsIndex(cacheCallLogs);
            sortContacts(cacheFavoriteAnonymous, CONTACT_SORT_TYPE_NUMBER);
            sortContacts(cacheContactsAnonymous, CONTACT_SORT_TYPE_NUMBER);
            sortContacts(cacheFavorite, CONTACT_SORT_TYPE_NAME);
            sortContacts(cacheContacts, CONTACT_SORT_TYPE_NAME);

            reloadSearchIndex();

            applyResult();
            isPreloadDone = true;

            try {
                if (mRegisteredHandler != null)
                    mRegisteredHandler.sendMessageDelayed(
                            mRegisteredHandler.obtainMessage(Constants.UI.MSG_CACHE_READY),
                            WAIT_TIME_UI);
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }

        }

        /**
         * Removes a contact from the working copies. If any call log points at it, every such log
         * is detached and the lists are not searched. Otherwise the contact is removed from the
         * first of favorites, anonymous favorites, anonymous contacts or contacts that holds it.
         * Returns whether the contact was found anywhere.
         */
        private boolean deleteContact(long contactId) {
            // remove all calllogs
            boolean inCallLogs = false;
            int size = cacheCallLogs.size();
            for (int i = 0; i < size; i++) {
                final DialerCallLog dialerCallLog = cacheCallLogs.get(i);
                if (dialerCallLog.contact != null && dialerCallLog.contact.id == contactId) {
                    dialerCallLog.contact_id = 0;
                    // Detaching a contact that has more than one phone requests a call-log relink
                    // pass.
                    if (dialerCallLog.contact != null && dialerCallLog.contact.phones != null
                            && dialerCallLog.contact.phones.size() > 1) {
                        needReloadCallLog = true;
                    }
                    dialerCallLog.contact = null;
                    inCallLogs = true;
                }
            }
            if (inCallLogs)
                return true;

            // remove from all lists
            size = cacheFavorite.size();
            for (int i = 0; i < size; i++) {
                if (cacheFavorite.get(i).id == contactId) {
                    cacheFavorite.remove(i);
                    return true;
                }
            }

            size = cacheFavoriteAnonymous.size();
            for (int i = 0; i < size; i++) {
                if (cacheFavoriteAnonymous.get(i).id == contactId) {
                    cacheFavoriteAnonymous.remove(i);
                    return true;
                }
            }

            size = cacheContactsAnonymous.size();
            for (int i = 0; i < size; i++) {
                if (cacheContactsAnonymous.get(i).id == contactId) {
                    cacheContactsAnonymous.remove(i);
                    return true;
                }
            }

            size = cacheContacts.size();
            for (int i = 0; i < size; i++) {
                if (cacheContacts.get(i).id == contactId) {
                    cacheContacts.remove(i);
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds a contact to one of the four working lists according to its name and favorite flag.
         * Returns false without adding for null input or a contact with no phones, which keeps
         * numberComparator from meeting an empty phone list.
         */
        private boolean insertContact(DialerContact dialerContact) {
            if (dialerContact == null || dialerContact.phones == null
                    || dialerContact.phones.size() <= 0)
                return false;

            if (dialerContact.name == null && dialerContact.isFavorite)
                return cacheFavoriteAnonymous.add(dialerContact);
            else if (dialerContact.name == null && !dialerContact.isFavorite)
                return cacheContactsAnonymous.add(dialerContact);
            else if (dialerContact.name != null && dialerContact.isFavorite)
                return cacheFavorite.add(dialerContact);
            else
                return cacheContacts.add(dialerContact);
        }

        /**
         * When the blacklist is enabled, adds every non-empty blocked number to infoList with
         * contact id -1 and the send-to-voicemail flag set, keyed like contact numbers. Blocked
         * numbers are used as stored, without stripping separators. Because the flag is set,
         * needToHangupCall reports true for them.
         */
        private void loadBlockedNumbers(HashMap<String, ContactInfo> infoList) {
            if (HtcContactsContract.BALCKLIST.enableBlacklist) {
                final Cursor cursorBlackList = mContentResolver.query(
                        HtcContactsContract.BLOCKED_NUMBER.CONTENT_URI,
                        new String[] {
                            "number"
                        }, null, null, null);
                // set up blocked phone number for incoming call
                // prevention.
                if (cursorBlackList != null) {
                    while (cursorBlackList.moveToNext()) {
                        if (infoList != null) {
                            final String pureNumber = cursorBlackList.getString(0);
                            if (!TextUtils.isEmpty(pureNumber)) {
                                final int length = pureNumber.length();
                                if (length < MIN_LENGTH_OF_BLACK_LIST_NUM) {
                                    final ContactInfo contactInfo = new ContactInfo(-1, pureNumber,
                                            null, true, false);
                                    infoList.put(pureNumber, contactInfo);
                                } else {
                                    final String partialNumber = pureNumber.substring(length
                                            - MIN_LENGTH_OF_BLACK_LIST_NUM, length);
                                    Log.d(TAG, "getBlockNumber partialNumber = " + partialNumber);
                                    final ContactInfo contactInfo = new ContactInfo(-1,
                                            partialNumber, null, true, false);
                                    infoList.put(partialNumber, contactInfo);
                                }
                            }
                        }
                    }// end blocked number loop
                }
                if (cursorBlackList != null) {
                    cursorBlackList.close();
                }
            }
        }

        /**
         * Full rebuild. Reads up to CONTACT_CACHE_LIMIT contacts with their name patterns and
         * phones, then builds a new number map that includes blocked numbers. Reads call logs and
         * attaches each to its contact, splits the remaining contacts into the four lists, then
         * sorts, indexes and publishes.
         */
        public void reloadContacts(boolean isFirstTime) {
            long cacheTimeStamp = System.currentTimeMillis();

            final ArrayList<DialerContact> contactsBuffer = new ArrayList<DialerContact>();
            final HashMap<Long, DialerContact> contactsMapping = new HashMap<Long, DialerContact>();
            String[] projection;
            if (ProjectUtils.getSenseVersion() >= 2.0)
                projection = CONTACT_PROJECTION_2_0;
            else
                projection = CONTACT_PROJECTION;
            Cursor c = mContentResolver.query(DIALER_CONTACTS_URI, projection, null, null, null);

            if (c != null) {
                boolean hasRow = c.moveToFirst();
                while (hasRow) {
                    final long contactId = c.getLong(ContactColumnIndex._ID);

                    // skip the default "my contact card"
                    if (contactId == DEFAULT_MY_CONTACT_CARD_ID) {
                        hasRow = c.moveToNext();
                        continue;
                    }
                    String name = c.getString(ContactColumnIndex.DISPLAY_NAME);
                    if (name == null || name.length() <= 0)
                        name = null;

                    boolean isSimContact;
                    if (c.getInt(ContactColumnIndex.IS_SIM_CONTACT) == 1)
                        isSimContact = true;
                    else
                        isSimContact = false;
                    final boolean starred = c.getInt(ContactColumnIndex.STARRED) == 1;
                    final DialerContact dialerContact = new DialerContact(contactId, name, c
                            .getLong(ContactColumnIndex.PHOTO_ID), isSimContact, starred);
                    contactsMapping.put(contactId, dialerContact);
                    contactsBuffer.add(dialerContact);

                    int sendToVoicemail = c.getInt(ContactColumnIndex.SEND_TO_VOICEMAIL);
                    dialerContact.ringTonePath = c.getString(ContactColumnIndex.CUSTOM_RINGTONE);
                    dialerContact.mSendToVoicemail = sendToVoicemail;
                    if (c.getColumnCount() > ContactColumnIndex.VIP) {
                        dialerContact.mVip = c.getInt(ContactColumnIndex.VIP);
                    }
                    hasRow = c.moveToNext();
                    // Checked after advancing the cursor, so exactly CONTACT_CACHE_LIMIT contacts
                    // are kept. Phones and call logs of contacts past that point find no entry in
                    // contactsMapping.
                    if (contactsBuffer.size() >= CONTACT_CACHE_LIMIT)
                        break;
                }
                c.close();
                c = null;
            }

            if (DialerApp.IME_URI != null) {
                int size = contactsBuffer.size();
                final ArrayList<String> nameArrayList = new ArrayList<String>();

                for (int i = 0; i < size; i++) {
                    final String name = contactsBuffer.get(i).name;
                    if (!TextUtils.isEmpty(name)) {
                        nameArrayList.add(name);
                    }
                }

                if (nameArrayList.size() > 0) {
                    final String[] nameArray = new String[nameArrayList.size()];
                    nameArrayList.toArray(nameArray);
                    nameArrayList.clear();

                    final Cursor nameCursor = getContentResolver().query(DialerApp.IME_URI, null,
                            null, nameArray, DialerApp.IME_PARAMETER);

                    if (nameCursor != null) {
                        if (nameCursor.moveToFirst()) {
                            for (int i = 0; i < size; i++) {
                                if (TextUtils.isEmpty(contactsBuffer.get(i).name)) {
                                    continue;
                                }
                                contactsBuffer.get(i).setNamePattern(nameCursor.getString(0));
                                if (!nameCursor.moveToNext())
                                    break;
                            }
                        }
                        nameCursor.close();
                    }
                }
            }

            c = mContentResolver.query(DIALER_PHONES_URI, PHONE_PROJECTION, null, null, null);

            // Built privately and swapped in under the lock only after blocked numbers are added,
            // so binder lookups never see a partly filled map.
            HashMap<String, ContactInfo> newMap = new HashMap<String, ContactInfo>();
            if (c != null) {
                DialerContact dialerContact = null;
                boolean hasRow = c.moveToFirst();
                while (hasRow) {
                    final long contactId = c.getLong(PhoneColumnIndex.CONTACT_ID);
                    String number = c.getString(PhoneColumnIndex.NUMBER);
                    if (dialerContact == null || dialerContact.id != contactId)
                        dialerContact = contactsMapping.get(contactId);

                    if (dialerContact != null) {
                        if (dialerContact.ringTonePath != null || dialerContact.mSendToVoicemail > 0
                                || dialerContact.mVip > 0) {

                            // The ContactInfo keeps the number as read, before separators are
                            // stripped.
                            final ContactInfo contactInfo = new ContactInfo(dialerContact.id,
                                    number, dialerContact.ringTonePath,
                                    dialerContact.mSendToVoicemail > 0, dialerContact.mVip > 0);
                            // Because number is reassigned, the DialerPhone below gets the
                            // stripped form only for contacts with one of these settings; other
                            // phones keep the provider's formatting.
                            if (number != null) {
                                number = PhoneNumberUtils.stripSeparators(number);
                                int length = number.length();
                                if (length < MIN_LENGTH_OF_BLACK_LIST_NUM) {
                                    newMap.put(number, contactInfo);
                                } else {
                                    final String partialNumber = number.substring(length
                                            - MIN_LENGTH_OF_BLACK_LIST_NUM, length);
                                    newMap.put(partialNumber, contactInfo);
                                }
                            }
                        }
                        final boolean isSuperPrimary = c
                                .getInt(PhoneColumnIndex.IS_SUPER_PRIMARY) == 1 ? true : false;
                        dialerContact.addPhone(new DialerPhone(c.getLong(PhoneColumnIndex._ID),
                                false, number, c.getInt(PhoneColumnIndex.TYPE)), isSuperPrimary);
                    }
                    hasRow = c.moveToNext();
                }
                c.close();
                c = null;
            }
            // Added after the contact entries, so a blocked number overrides a contact entry with
            // the same key.
            loadBlockedNumbers(newMap);

            cacheCallLogs = new ArrayList<DialerCallLog>();
            c = mContentResolver.query(DIALER_CALLLOGS_URI, CALLLOGS_PROJECTION, null, null, null);
            if (c != null) {
                boolean hasRow = c.moveToFirst();
                // skip the placeholder numbers "-1" to "-5"
                while (hasRow) {
                    final String number = c.getString(CallLogColumnIndex.NUMBER);
                    if (!number.equals("-1") && !number.equals("-2") && !number.equals("-3")
                            && !number.equals("-4") && !number.equals("-5")) {
                        final DialerCallLog dialerCallLog = new DialerCallLog(
                                c.getLong(CallLogColumnIndex._ID),
                                c.getLong(CallLogColumnIndex.DATE),
                                c.getInt(CallLogColumnIndex.CONTACT_TIMES),
                                c.getInt(CallLogColumnIndex.TYPE), number,
                                c.getLong(CallLogColumnIndex.CONTACT_ID),
                                c.getInt(CallLogColumnIndex.CALL_TYPE));
                        cacheCallLogs.add(dialerCallLog);
                        // Each call log takes its contact straight from contactsMapping and
                        // removes it from contactsBuffer, which keeps linked contacts out of the
                        // four lists. A contact_id of 0, or an id past the limit, yields a null
                        // contact, and removing null leaves the buffer unchanged.
                        dialerCallLog.contact = contactsMapping.get(dialerCallLog.contact_id);
                        contactsBuffer.remove(dialerCallLog.contact);
                    }
                    hasRow = c.moveToNext();
                }
                c.close();
                c = null;
            }

            synchronized (mContactInfoLock) {
                mContactInfoList = newMap;
            }

            // New lists are allocated because the previous ones stay published until applyResult
            // swaps them.
            cacheFavoriteAnonymous = new ArrayList<DialerContact>();
            cacheContactsAnonymous = new ArrayList<DialerContact>();
            cacheFavorite = new ArrayList<DialerContact>();
            cacheContacts = new ArrayList<DialerContact>();

            int size = contactsBuffer.size();
            for (int i = 0; i < size; i++) {
                final DialerContact contact = contactsBuffer.get(i);
                if (contact.phones != null && contact.phones.size() > 0) {

                    if (contact.name == null && contact.isFavorite)
                        cacheFavoriteAnonymous.add(contact);
                    else if (contact.name == null && !contact.isFavorite)
                        cacheContactsAnonymous.add(contact);
                    else if (contact.name != null && contact.isFavorite)
                        cacheFavorite.add(contact);
                    else
                        cacheContacts.add(contact);
                }
            }
            contactsBuffer.clear();
            contactsMapping.clear();

            sortCallLogs(cacheCallLogs);

            cacheCallLogsIndex = loadCallLogsIndex(cacheCallLogs);
            sortContacts(cacheFavoriteAnonymous, CONTACT_SORT_TYPE_NUMBER);
            sortContacts(cacheContactsAnonymous, CONTACT_SORT_TYPE_NUMBER);
            sortContacts(cacheFavorite, CONTACT_SORT_TYPE_NAME);
            sortContacts(cacheContacts, CONTACT_SORT_TYPE_NAME);

            reloadSearchIndex();
            applyResult();
            isPreloadDone = true;

            try {
                if (mRegisteredHandler != null)
                    mRegisteredHandler.sendMessageDelayed(
                            mRegisteredHandler.obtainMessage(Constants.UI.MSG_CACHE_READY),
                            WAIT_TIME_UI);
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }

        }

        /**
         * Swaps all six published references in one step synchronized on this handler.
         * mSearchIndex is set separately, inside reloadSearchIndex, just before this call.
         */
        private synchronized void applyResult() {
            mCallLogs = cacheCallLogs;
            mCallLogsIndex = cacheCallLogsIndex;
            mFavorite = cacheFavorite;
            mFavoriteAnonymous = cacheFavoriteAnonymous;
            mContacts = cacheContacts;
            mContactsAnonymous = cacheContactsAnonymous;
        }

        private void sortContacts(final ArrayList<DialerContact> contacts, final int sortType) {
            switch (sortType) {
                case CONTACT_SORT_TYPE_NAME:
                    Collections.sort(contacts, nameComparator);
                    break;
                case CONTACT_SORT_TYPE_NUMBER:
                    Collections.sort(contacts, numberComparator);
                    break;
            }
        }

        private void sortCallLogs(final ArrayList<DialerCallLog> callLogs) {
            Collections.sort(callLogs, dateComparator);
        }

        // each entry is {list type, index in that list, ...}
        private void reloadSearchIndex() {

            // Entries come in the order call logs, anonymous favorites, favorites, anonymous
            // contacts, contacts. Call-log entries set the third slot to -1, contact entries leave
            // it 0, and a contact is included only when isMaster is true. The positions refer to
            // the sorted cache lists, so this must run after the sorts.
            final ArrayList<int[]> result = new ArrayList<int[]>();
            if (cacheCallLogs != null) {
                final int size = cacheCallLogs.size();
                for (int i = 0; i < size && cacheCallLogs != null; i++) {
                    final int[] map = new int[3];
                    map[0] = Constants.DATA.ADAPTER_TYPE_CALLLOG;
                    map[1] = i;
                    map[2] = -1;
                    result.add(map);
                }
            }
            if (cacheFavoriteAnonymous != null) {
                final int size = cacheFavoriteAnonymous.size();
                for (int i = 0; i < size && cacheFavoriteAnonymous != null; i++) {
                    if (cacheFavoriteAnonymous.get(i).isMaster) {
                        final int[] map = new int[3];
                        map[0] = Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS;
                        map[1] = i;
                        result.add(map);
                    }
                }
            }
            if (cacheFavorite != null) {
                final int size = cacheFavorite.size();
                for (int i = 0; i < size && cacheFavorite != null; i++) {
                    if (cacheFavorite.get(i).isMaster) {
                        final int[] map = new int[3];
                        map[0] = Constants.DATA.ADAPTER_TYPE_FAVORITE;
                        map[1] = i;
                        result.add(map);
                    }
                }
            }
            if (cacheContactsAnonymous != null) {
                final int size = cacheContactsAnonymous.size();
                for (int i = 0; i < size && cacheContactsAnonymous != null; i++) {
                    if (cacheContactsAnonymous.get(i).isMaster) {
                        final int[] map = new int[3];
                        map[0] = Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS;
                        map[1] = i;
                        result.add(map);
                    }
                }
            }
            if (cacheContacts != null) {
                final int size = cacheContacts.size();
                for (int i = 0; i < size && cacheContacts != null; i++) {
                    if (cacheContacts.get(i).isMaster) {
                        final int[] map = new int[3];
                        map[0] = Constants.DATA.ADAPTER_TYPE_CONTACT;
                        map[1] = i;
                        result.add(map);
                    }
                }
            }
            mSearchIndex = result;

        }

        /**
         * Recomputes name patterns on the contact objects in the published lists, then republishes
         * the same lists in the same order and notifies the UI. Without IME_URI a contact's
         * pattern is its own name. Otherwise every name goes into one query and the rows are
         * assigned back in the same order: call-log contacts, favorites, then contacts. Anonymous
         * lists are skipped because their names are null.
         */
        private void reloadNamePattern() {
            if (!isPreloadDone) {
                return;
            }
            // The copies keep the published order, so the cacheCallLogsIndex from the last publish
            // still matches and is republished unchanged.
            cacheCallLogs = (ArrayList<DialerCallLog>) mCallLogs.clone();

            cacheContacts = (ArrayList<DialerContact>) mContacts.clone();
            cacheContactsAnonymous = (ArrayList<DialerContact>) mContactsAnonymous.clone();
            cacheFavorite = (ArrayList<DialerContact>) mFavorite.clone();
            cacheFavoriteAnonymous = (ArrayList<DialerContact>) mFavoriteAnonymous.clone();

            if (DialerApp.IME_URI == null) {
                int size = cacheCallLogs.size();
                for (int i = 0; i < size; i++) {
                    final DialerCallLog dialerCallLog = cacheCallLogs.get(i);
                    final DialerContact dialerContact = dialerCallLog.contact;
                    if (dialerContact != null && !TextUtils.isEmpty(dialerContact.name)) {
                        dialerContact.setNamePattern(dialerContact.name);
                    }
                }

                size = cacheFavorite.size();
                for (int i = 0; i < size; i++) {
                    final DialerContact dialerContact = cacheFavorite.get(i);
                    dialerContact.setNamePattern(dialerContact.name);
                }

                size = cacheContacts.size();
                for (int i = 0; i < size; i++) {
                    final DialerContact dialerContact = cacheContacts.get(i);
                    dialerContact.setNamePattern(dialerContact.name);
                }
            } else {
                final ArrayList<String> nameArrayList = new ArrayList<String>();
                int size = cacheCallLogs.size();
                // A contact linked to several call logs contributes its name once per call log. It
                // also receives one row per call log below, which keeps the rows aligned with the
                // names sent.
                for (int i = 0; i < size; i++) {
                    final DialerCallLog dialerCallLog = cacheCallLogs.get(i);
                    if (dialerCallLog.contact != null
                            && !TextUtils.isEmpty(dialerCallLog.contact.name)) {
                        nameArrayList.add(dialerCallLog.contact.name);
                    }
                }

                size = cacheFavorite.size();
                for (int i = 0; i < size; i++) {
                    if (!TextUtils.isEmpty(cacheFavorite.get(i).name))
                        nameArrayList.add(cacheFavorite.get(i).name);
                }

                size = cacheContacts.size();
                for (int i = 0; i < size; i++) {
                    if (!TextUtils.isEmpty(cacheContacts.get(i).name))
                        nameArrayList.add(cacheContacts.get(i).name);
                }

                // With no names there is nothing to apply, so the method returns without
                // publishing or notifying the UI.
                if (nameArrayList.size() == 0) {
                    return;
                }

                final String[] nameArray = new String[nameArrayList.size()];
                nameArrayList.toArray(nameArray);
                nameArrayList.clear();
                final Cursor cursor = getContentResolver().query(DialerApp.IME_URI, null, null,
                        nameArray, DialerApp.IME_PARAMETER);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        size = cacheCallLogs.size();
                        for (int i = 0; i < size; i++) {
                            final DialerCallLog dialerCallLog = cacheCallLogs.get(i);
                            if (dialerCallLog.contact == null
                                    || TextUtils.isEmpty(dialerCallLog.contact.name)) {
                                continue;
                            }
                            dialerCallLog.contact.setNamePattern(cursor.getString(0));
                            cursor.moveToNext();
                        }

                        size = cacheFavorite.size();
                        for (int i = 0; i < size; i++) {
                            if (TextUtils.isEmpty(cacheFavorite.get(i).name))
                                continue;
                            cacheFavorite.get(i).setNamePattern(cursor.getString(0));
                            cursor.moveToNext();
                        }

                        size = cacheContacts.size();
                        for (int i = 0; i < size; i++) {
                            if (TextUtils.isEmpty(cacheContacts.get(i).name))
                                continue;
                            cacheContacts.get(i).setNamePattern(cursor.getString(0));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
            applyResult();

            try {
                if (mRegisteredHandler != null)
                    mRegisteredHandler.sendMessageDelayed(
                            mRegisteredHandler.obtainMessage(Constants.UI.MSG_CACHE_READY),
                            WAIT_TIME_UI);
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Returns positions into the date-sorted call logs, ordered by count descending and then by
     * linked contact name ascending, with an unlinked log's name taken as the empty string. The
     * call-log list itself is not reordered. Collections.sort is stable, so full ties keep
     * newest-first order. For example, counts 5, 2, 5 with names Bob, none and Amy give [2, 0, 1].
     */
    private ArrayList<Integer> loadCallLogsIndex(final ArrayList<DialerCallLog> cacheCallLogs) {
        final ArrayList<Integer> cacheCallLogsIndex = new ArrayList<Integer>();
        final int size = cacheCallLogs.size();
        for (int i = 0; i < size; i++) {
            cacheCallLogsIndex.add(i);
        }

        Collections.sort(cacheCallLogsIndex, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                if (cacheCallLogs.get(o1).count > cacheCallLogs.get(o2).count)
                    return -1;
                if (cacheCallLogs.get(o1).count < cacheCallLogs.get(o2).count)
                    return 1;
                final DialerContact dialerContacts1 = cacheCallLogs.get(o1).contact;
                final DialerContact dialerContacts2 = cacheCallLogs.get(o2).contact;

                final String name1 = (dialerContacts1 != null && dialerContacts1.name != null && dialerContacts1.name
                        .length() > 0) ? dialerContacts1.name : "";
                final String name2 = (dialerContacts2 != null && dialerContacts2.name != null && dialerContacts2.name
                        .length() > 0) ? dialerContacts2.name : "";
                // Uses plain compareTo, so unlike nameComparator this tie-break is case sensitive,
                // and logs without a name sort first.
                return name1.compareTo(name2);
            }
        });

        return cacheCallLogsIndex;
    }

    /**
     * Acquires the shared photo cache once per service instance. releasePhotoUtility releases it
     * on destroy and clears the field so it can be acquired again.
     */
    private void preparePhotoUtility() {
        if (mPhotoUtility == null) {
            mPhotoUtility = PhotoUtils.getUtility();
            mPhotoUtility.acquireContactPhotoCache(this);
        }
    }

    private void releasePhotoUtility() {
        if (mPhotoUtility != null) {
            mPhotoUtility.releaseontactPhotoCache(this);
            mPhotoUtility = null;
        }
    }

    /**
     * Static entry point for other code. Earlier pending requests are not removed, so each call
     * leads to its own reload, and nothing happens before onCreate has created the handler.
     */
    public static void notifyUpdateNamePattern() {
        if (mHandler != null)
            mHandler.sendMessageDelayed(mHandler.obtainMessage(LOAD_NAME_PATTERN), WAIT_TIME_SHORT);
    }

    /**
     * Value stored in mContactInfoList for one number key. Blocked-number entries carry contact id
     * -1 and a null ringtone.
     */
    private class ContactInfo {

        String mNumber;

        long mContactId;

        boolean mSendToVoiceMail;

        String mRingtonePath;

        boolean mVip;

        public ContactInfo(long contactId, String number, String ringtonePath,
                boolean sendToVoiceMail, boolean vip) {
            mContactId = contactId;
            mNumber = number;
            mSendToVoiceMail = sendToVoiceMail;
            mRingtonePath = ringtonePath;
            mVip = vip;
        }

        /**
         * Returns the send-to-voicemail flag, which blocked-number entries also set.
         */
        public boolean isBlocked() {
            return mSendToVoiceMail;
        }

        public boolean isVip() {
            return mVip;
        }

        public String getRingtonePath() {
            return mRingtonePath;
        }
    }

    /**
     * Removes every entry belonging to the contact, whatever its key, by removing through the
     * values iterator, which drops the whole map entry. Before the first full load the map is
     * null; the resulting exception is caught and logged, so the call does nothing.
     */
    void deleteFromContactInfoList(long contactId) {
        synchronized (mContactInfoLock) {
            try {
                Collection<ContactInfo> list = mContactInfoList.values();
                Iterator<ContactInfo> ite = list.iterator();
                while (ite.hasNext()) {
                    final ContactInfo item = ite.next();

                    if (item.mContactId == contactId) {
                        ite.remove();
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString(), e);
            }
        }
    }

    /**
     * Removes the single key derived from number by the same eight-character rule. It takes no
     * lock itself; its caller in reloadContactUpdate holds mContactInfoLock around it. A null
     * number throws inside the try and is only logged.
     */
    void deleteFromContactInfoList(String number) {
        try {
            final int length = number.length();
            if (mContactInfoList != null) {
                if (length < MIN_LENGTH_OF_BLACK_LIST_NUM) {
                    mContactInfoList.remove(number);
                } else {
                    final String partialNumber = number.substring(length
                            - MIN_LENGTH_OF_BLACK_LIST_NUM, length);
                    mContactInfoList.remove(partialNumber);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString(), e);
        }
    }

    /**
     * Preference key counting corruption checks since the last successful first load; LOAD_FIRST
     * resets it to 0.
     */
    private final String CORRUPT_COUNT = "corrupt_count";

    /**
     * Everything below runs only while mThread is null, so only the instance that starts the
     * worker registers the receiver. LOAD_DB and the photo-cache setup are queued on the new
     * looper in that order.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "DialerService start !!");
        super.onCreate();
        if (mThread == null) {
            mThread = new HandlerThread("HtcDialerServiceThread",
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            mThread.start();
            mHandler = new WorkingHandler(mThread.getLooper());
            // The queues are static, so they are cleared here to keep ids left by an earlier
            // worker from being replayed.
            mUpdateContactId.clear();
            mUpdateContactType.clear();
            mHandler.sendMessage(mHandler.obtainMessage(LOAD_DB));
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_INIT_PHOTO_UTILITY));

            // On a corruption check, the first broadcast moves the count from 0 to 1 and saves it.
            // On the second broadcast the count reaches 2: it is reset to 0, the contacts database
            // file is deleted and CONTACT_DB_CORRUPT is broadcast. In both cases the process then
            // kills itself.
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    if ("android.intent.action.ACTION_CHECK_CONTACT_DB_CORRUPT".equals(action)) {
                        Log.d(TAG, "ACTION_CHECK_CONTACT_DB_CORRUPT");
                        SharedPreferences sharedPreference = PreferenceManager
                                .getDefaultSharedPreferences(DialerService.this);

                        if (sharedPreference != null) {

                            int count = sharedPreference.getInt(CORRUPT_COUNT, 0);
                            Log.d(TAG, "count = " + count);
                            count++;
                            if (count < 2) {
                                SharedPreferences.Editor editor = sharedPreference.edit();
                                editor.putInt(CORRUPT_COUNT, count);
                                editor.commit();
                                Log.d(TAG, "Increase corrupt count");
                            } else {
                                SharedPreferences.Editor editor = sharedPreference.edit();
                                editor.putInt(CORRUPT_COUNT, 0);
                                editor.commit();

                                File contactDataBase = new File(
                                        "/data/data/com.android.providers.contacts/databases/contacts2.db");
                                contactDataBase.delete();
                                Log.d(TAG, "Contacts.db is corrupted. Delete the file");

                                Intent corruptIntent = new Intent(
                                        "android.intent.action.CONTACT_DB_CORRUPT");
                                IActivityManager am = ActivityManagerNative.getDefault();
                                // The broadcast is sent only when the activity manager is
                                // reachable; a failure to send is logged.
                                if (am != null) {
                                    try {
                                        sendBroadcast(corruptIntent);
                                    } catch (Exception e) {
                                        Log.e(TAG,
                                                "Contacts.db Corrupt Exception but can not find activity manager to broadcast intent");
                                    }
                                }
                            }
                        }

                        // Reached on every check broadcast, including the first one and the case
                        // where no preferences are available.
                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);

                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(
                    "android.intent.action.ACTION_CHECK_CONTACT_DB_CORRUPT");
            // Registered as not exported, so other apps cannot deliver this action to the
            // receiver.
            this.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Quits the worker looper and clears mThread so a later onCreate starts a fresh worker;
     * mHandler keeps pointing at the old handler until then. Only the instance that registered
     * mReceiver unregisters it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePhotoUtility();
        if (mThread != null) {
            if (mThread.isAlive()) {
                mThread.getLooper().quit();
            }
            mThread = null;
        }
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Binder entry points, called on binder threads. Call-log notifications post debounced
     * reloads, contact notifications append to the update queue, and number queries read
     * mContactInfoList under mContactInfoLock.
     */
    private final IDialerService.Stub mBinder = new IDialerService.Stub() {
        @Override
        public void notifyUpdateCallLog() throws RemoteException {

            if (DialerService.mHandler != null) {
                // Removing the pending reload first collapses a burst of calls into one
                // LOAD_CALLLOG that runs WAIT_TIME_SHORT after the last call.
                DialerService.mHandler.removeMessages(LOAD_CALLLOG);
                DialerService.mHandler.sendMessageDelayed(DialerService.mHandler
                        .obtainMessage(LOAD_CALLLOG), WAIT_TIME_SHORT);
            }

        }

        @Override
        public void notifyInsertCallLog(long callLogId, String number, long date, int type,
                long contactId) throws RemoteException {

            // Only a positive callLogId triggers the same debounced reload as notifyUpdateCallLog.
            if (callLogId > 0) {
                if (DialerService.mHandler == null)
                    return;
                DialerService.mHandler.removeMessages(LOAD_CALLLOG);
                DialerService.mHandler.sendMessageDelayed(DialerService.mHandler
                        .obtainMessage(LOAD_CALLLOG), WAIT_TIME_SHORT);
            }
        }

        @Override
        public void notifyInsertContact(long contactId) throws RemoteException {
            try {
                synchronized (mUpdateContactId) {
                    // A notification is skipped only when it repeats both the id and the type of
                    // the last queued entry. For example, insert 7 followed by insert 7 queues one
                    // entry, but insert 7, modify 7, insert 7 queues three.
                    final int lastIndex = mUpdateContactId.size() - 1;

                    if (lastIndex == -1 || mUpdateContactId.get(lastIndex) != contactId
                            || mUpdateContactType.get(lastIndex) != UPDATE_CONTACT_TYPE_INSERT) {
                        mUpdateContactId.add(contactId);
                        mUpdateContactType.add(UPDATE_CONTACT_TYPE_INSERT);

                        DialerService.mHandler.sendMessageDelayed(DialerService.mHandler
                                .obtainMessage(LOAD_UPDATE), WAIT_TIME_LONG);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "notifyInsertContact", e);
            }
        }

        // Queued the same way as an insert but with the DELETE type; when processed, the contact
        // is removed from the cache lists and not added back.
        @Override
        public void notifyDeleteContact(long contactId) throws RemoteException {
            try {
                synchronized (mUpdateContactId) {
                    final int lastIndex = mUpdateContactId.size() - 1;

                    if (lastIndex == -1 || mUpdateContactId.get(lastIndex) != contactId
                            || mUpdateContactType.get(lastIndex) != UPDATE_CONTACT_TYPE_DELETE) {
                        mUpdateContactId.add(contactId);
                        mUpdateContactType.add(UPDATE_CONTACT_TYPE_DELETE);
                        DialerService.mHandler.sendMessageDelayed(DialerService.mHandler
                                .obtainMessage(LOAD_UPDATE), WAIT_TIME_LONG);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "notifyDeleteContact", e);
            }

        }

        // Queued with the MODIFY type; when processed it behaves like an insert, removing the
        // cached contact and adding the re-read version.
        @Override
        public void notifyModifyContact(long contactId) throws RemoteException {
            try {
                synchronized (mUpdateContactId) {
                    final int lastIndex = mUpdateContactId.size() - 1;

                    if (lastIndex == -1 || mUpdateContactId.get(lastIndex) != contactId
                            || mUpdateContactType.get(lastIndex) != UPDATE_CONTACT_TYPE_MODIFY) {
                        mUpdateContactId.add(contactId);
                        mUpdateContactType.add(UPDATE_CONTACT_TYPE_MODIFY);
                        DialerService.mHandler.sendMessageDelayed(DialerService.mHandler
                                .obtainMessage(LOAD_UPDATE), WAIT_TIME_LONG);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "notifyModifyContact", e);
            }

        }

        // Strips separators from the number and applies the eight-character key rule before the
        // lookup. Returns the entry's ringtone path, or null when there is no entry, the stripped
        // number is empty, the entry is a blocked number, or the map is not yet built.
        @Override
        public String getRingtonePath(String number) throws RemoteException {
            Log.d(TAG, "getRingtonePath number = " + number);
            synchronized (mContactInfoLock) {
                ContactInfo contactInfo = null;
                String partialNumber;
                if (number != null) {
                    String strippedNumber = PhoneNumberUtils.stripSeparators(number);
                    if (!TextUtils.isEmpty(strippedNumber)) {
                        final int length = strippedNumber.length();
                        if (mContactInfoList != null) {
                            Log.d(TAG, "getRingtonePath mContactInfoList.size = "
                                    + mContactInfoList.size());
                            if (length < MIN_LENGTH_OF_BLACK_LIST_NUM) {
                                partialNumber = strippedNumber;
                                contactInfo = mContactInfoList.get(partialNumber);
                            } else {
                                partialNumber = strippedNumber.substring(length
                                        - MIN_LENGTH_OF_BLACK_LIST_NUM, length);
                                Log.d(TAG, "getRingtonePath partialNumber = " + partialNumber);
                                contactInfo = mContactInfoList.get(partialNumber);
                            }
                        }
                    }

                    if (contactInfo != null) {
                        Log.d(TAG, "getRingtonePath contactInfo.mRingtonePath = "
                                + contactInfo.mRingtonePath);
                        return contactInfo.mRingtonePath;
                    }
                }
                return null;
            }
        }

        // Uses the same key rule and returns the entry's send-to-voicemail flag, so both contacts
        // marked for voicemail and blocked numbers report true; unknown numbers report false.
        @Override
        public boolean needToHangupCall(String number) throws RemoteException {
            Log.d(TAG, "needToHangupCall number = " + number);
            synchronized (mContactInfoLock) {
                ContactInfo contactInfo = null;
                String partialNumber;
                if (number != null) {
                    String strippedNumber = PhoneNumberUtils.stripSeparators(number);
                    if (!TextUtils.isEmpty(strippedNumber)) {
                        int length = strippedNumber.length();
                        if (mContactInfoList != null) {
                            if (length < MIN_LENGTH_OF_BLACK_LIST_NUM) {
                                partialNumber = strippedNumber;
                                contactInfo = mContactInfoList.get(partialNumber);
                            } else {
                                partialNumber = strippedNumber.substring(length
                                        - MIN_LENGTH_OF_BLACK_LIST_NUM, length);
                                contactInfo = mContactInfoList.get(partialNumber);
                            }
                        }
                    }
                }
                return contactInfo != null ? contactInfo.mSendToVoiceMail : false;
            }
        }

        // Same key lookup as getRingtonePath. For example, a VIP contact that is also sent to
        // voicemail returns 1 + 2 = 3, a blocked number returns 1, and an unknown number returns
        // 0.
        @Override
        public int getCallManagerInfo(String number) throws RemoteException {
            Log.d(TAG, "getCallManagerInfo number = " + number);
            synchronized (mContactInfoLock) {
                ContactInfo contactInfo = null;
                String partialNumber;
                if (number != null) {
                    final String strippedNumber = PhoneNumberUtils.stripSeparators(number);
                    if (!TextUtils.isEmpty(strippedNumber)) {
                        final int length = strippedNumber.length();
                        if (mContactInfoList != null) {
                            if (length < MIN_LENGTH_OF_BLACK_LIST_NUM) {
                                partialNumber = strippedNumber;
                                contactInfo = mContactInfoList.get(partialNumber);
                            } else {
                                partialNumber = strippedNumber.substring(length
                                        - MIN_LENGTH_OF_BLACK_LIST_NUM, length);
                                contactInfo = mContactInfoList.get(partialNumber);
                            }
                        }
                    }
                }
                // bit 0: send to voicemail, bit 1: VIP
                int result = 0;
                if (contactInfo != null) {
                    if (contactInfo.mSendToVoiceMail)
                        result++;
                    if (contactInfo.mVip)
                        result += 2;
                }

                return result;
            }
        }

    };

}
