/*
 * Checks DialerService's static caches of contacts, favourites and call logs, along with the
 * queries its binder answers. The provider content they are checked against comes from TestPhone.
 * Each test fills the providers, starts the service through TestPhone, and binds by calling onBind
 * directly. After each notify call, a TestPhone.run wait comes before the test reads mContacts,
 * mFavorite or mCallLogs. setContact changes contact columns straight through the resolver, so a
 * test can tell the service about a change it did not make itself.
 */
package com.android.htcdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;

import com.android.htcdialer.search.DialerContact;
import com.htc.service.dialer.IDialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialerServiceTest {

    /**
     * Passes an intent with the interface's name as its action to onBind. Stub.asInterface wraps
     * the returned binder as the service interface.
     */
    private static IDialerService bind(ServiceController<DialerService> service) {
        return IDialerService.Stub.asInterface(service.get().onBind(new Intent(IDialerService.class.getName())));
    }

    private static List<String> names(ArrayList<DialerContact> contacts) {
        List<String> names = new ArrayList<String>();
        for (DialerContact contact : contacts) {
            names.add(contact.name);
        }
        return names;
    }

    /**
     * Integer values are stored as integers and anything else is cast to String, so any other type
     * throws ClassCastException. Each call updates a single contact row by id.
     */
    private static void setContact(long id, String column, Object value) {
        ContentValues values = new ContentValues();
        if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else {
            values.put(column, (String) value);
        }
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), values, null, null);
    }

    @Test
    public void binderNotificationsKeepTheCacheInStepWithTheProvider() throws Exception {
        ContentResolver resolver = TestPhone.providers();
        long amy = TestPhone.addContact("Amy", false, "0911000111");
        // a service created again in the same process sets itself up again
        TestPhone.startService().destroy();
        IDialerService binder = bind(TestPhone.startService());
        assertEquals(List.of("Amy"), names(DialerService.mContacts));

        long zoe = TestPhone.addContact("Zoe", false, "0911000222");
        binder.notifyInsertContact(zoe);
        TestPhone.run(Duration.ofSeconds(2));
        assertEquals(List.of("Amy", "Zoe"), names(DialerService.mContacts));

        // Starring the contact moves it from the contacts cache into the favourites cache.
        setContact(zoe, "starred", 1);
        binder.notifyModifyContact(zoe);
        TestPhone.run(Duration.ofSeconds(2));
        assertEquals(List.of("Amy"), names(DialerService.mContacts));
        assertEquals(List.of("Zoe"), names(DialerService.mFavorite));

        binder.notifyDeleteContact(amy);
        TestPhone.run(Duration.ofSeconds(2));
        assertTrue(DialerService.mContacts.isEmpty());

        long callId = TestPhone.addCall("0911000222", 5000L, CallLog.Calls.MISSED_TYPE);
        binder.notifyInsertCallLog(callId, "0911000222", 5000L, CallLog.Calls.MISSED_TYPE, zoe);
        TestPhone.run(Duration.ofSeconds(1));
        assertEquals(1, DialerService.mCallLogs.size());
        assertEquals("Zoe", DialerService.mCallLogs.get(0).contact.name);

        // A null selection deletes every call log row. The update notification then empties the
        // cached call logs.
        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        binder.notifyUpdateCallLog();
        TestPhone.run(Duration.ofSeconds(1));
        assertTrue(DialerService.mCallLogs.isEmpty());
    }

    /**
     * The call to the first number exists before the service starts, and the call to the second
     * number is notified afterwards. The two calls sit at indexes 0 and 1 and both belong to the
     * same contact.
     */
    @Test
    public void everyCallOfAContactFollowsItsChangeAndItsDeletion() throws Exception {
        TestPhone.providers();
        long max = TestPhone.addContact("Max", false, "0911000333", "0911000444");
        TestPhone.addCall("0911000333", 1000L, CallLog.Calls.MISSED_TYPE);
        IDialerService binder = bind(TestPhone.startService());
        long callId = TestPhone.addCall("0911000444", 2000L, CallLog.Calls.MISSED_TYPE);
        binder.notifyInsertCallLog(callId, "0911000444", 2000L, CallLog.Calls.MISSED_TYPE, max);
        TestPhone.run(Duration.ofSeconds(1));
        assertEquals("Max", DialerService.mCallLogs.get(1).contact.name);

        // No notify call is made here: the renamed contact must reach both cached calls within the
        // TestPhone.run wait.
        setContact(max, "display_name", "Maxi");
        TestPhone.run(Duration.ofSeconds(2));
        assertEquals("Maxi", DialerService.mCallLogs.get(0).contact.name);
        assertEquals("Maxi", DialerService.mCallLogs.get(1).contact.name);

        // Deleting the contact leaves both calls cached, with their contact set to null.
        binder.notifyDeleteContact(max);
        TestPhone.run(Duration.ofSeconds(2));
        assertNull(DialerService.mCallLogs.get(0).contact);
        assertNull(DialerService.mCallLogs.get(1).contact);
    }

    @Test
    public void callQueriesAnswerFromRingtoneVoicemailVipAndBlockedNumbers() throws Exception {
        ContentResolver resolver = TestPhone.providers();
        long ring = TestPhone.addContact("Ring", false, "02-1234-5678");
        setContact(ring, "custom_ringtone", "content://media/ring1");
        long spam = TestPhone.addContact("Spam", false, "0922000333");
        setContact(spam, "send_to_voicemail", 1);
        long boss = TestPhone.addContact("Boss", false, "555");
        setContact(boss, "vip", 1);
        ContentValues blocked = new ContentValues();
        blocked.put("number", "0800123456");
        resolver.insert(HtcContactsContract.BLOCKED_NUMBER.CONTENT_URI, blocked);
        IDialerService binder = bind(TestPhone.startService());

        // the last eight digits decide, separators dropped
        assertEquals("content://media/ring1", binder.getRingtonePath("+886 2 1234 5678"));
        assertNull(binder.getRingtonePath("0911999999"));
        assertTrue(binder.needToHangupCall("0922000333"));
        assertFalse(binder.needToHangupCall("0911999999"));
        // Returns 1 for a contact sent to voicemail, 2 for a VIP contact and 0 for a number that
        // matches no contact.
        assertEquals(1, binder.getCallManagerInfo("0922000333"));
        assertEquals(2, binder.getCallManagerInfo("555"));
        assertEquals(0, binder.getCallManagerInfo("556"));

        // blocked numbers count from the first load and after a contact change
        assertTrue(binder.needToHangupCall("0800-123-456"));
        binder.notifyModifyContact(boss);
        TestPhone.run(Duration.ofSeconds(2));
        assertTrue(binder.needToHangupCall("0800-123-456"));
        assertEquals(2, binder.getCallManagerInfo("555"));
    }

    /**
     * The first check broadcast must not report corruption; the second one must.
     */
    @Test
    public void secondCorruptDatabaseCheckBroadcastsThatTheDatabaseIsCorrupt() {
        TestPhone.providers();
        TestPhone.startService();
        Application app = RuntimeEnvironment.getApplication();
        Intent check = new Intent("android.intent.action.ACTION_CHECK_CONTACT_DB_CORRUPT");

        app.sendBroadcast(check);
        TestPhone.run(Duration.ofMillis(100));
        assertFalse(sent(app, "android.intent.action.CONTACT_DB_CORRUPT"));

        app.sendBroadcast(check);
        TestPhone.run(Duration.ofMillis(100));
        assertTrue(sent(app, "android.intent.action.CONTACT_DB_CORRUPT"));
    }

    /**
     * Reports whether any broadcast the application has sent so far carries the given action.
     */
    private static boolean sent(Application app, String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
