package com.android.htcdialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.IccPhonebookProvider;
import com.android.providers.contacts.PhoneContactsProvider;
import com.htc.android.cime.ChineseSpellingProvider;
import com.htc.service.dialer.IDialerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The phone's part in tests: its providers, their data, and the service the app starts. */
public final class TestPhone {
    private TestPhone() {
    }

    /**
     * The phone's AsyncQueryHandler: the query runs on its worker thread and the answer comes
     * later. Robolectric's own shadow answers at once; robolectric.properties puts this one in its
     * place.
     */
    @Implements(AsyncQueryHandler.class)
    public static class PhoneAsyncQueryHandler {
    }

    /**
     * Registers the phone's providers, as the phone has them before the app starts. Each test is
     * a new process of the app: the service's static cache from an earlier test is dropped. The
     * phone has no hardware keyboard, so it reports the keyboard hidden.
     */
    public static ContentResolver providers() {
        hardKeyboard(false);
        for (String field : new String[] {"mThread", "mHandler", "mContentResolver", "mRegisteredHandler"}) {
            try {
                java.lang.reflect.Field f = DialerService.class.getDeclaredField(field);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        DialerService.isPreloadDone = false;
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts;call_log";
        Robolectric.buildContentProvider(PhoneContactsProvider.class).create(info);
        Robolectric.setupContentProvider(IccPhonebookProvider.class, "icc");
        Robolectric.setupContentProvider(ChineseSpellingProvider.class, "htc_cime");
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Slides a QWERTY hardware keyboard open, or reports the phone's keyboard hidden. */
    public static void hardKeyboard(boolean open) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Configuration config = new Configuration(res.getConfiguration());
        if (open) {
            config.keyboard = Configuration.KEYBOARD_QWERTY;
        }
        config.hardKeyboardHidden = open ? Configuration.HARDKEYBOARDHIDDEN_NO
                : Configuration.HARDKEYBOARDHIDDEN_YES;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** Adds a contact with its numbers (mobile type) and returns the contact id. */
    public static long addContact(String name, boolean starred, String... numbers) {
        ContentValues raw = new ContentValues();
        raw.put("starred", starred ? 1 : 0);
        return addContact(raw, name, new ContentValues(), numbers);
    }

    /**
     * Adds a raw contact with the given columns, its name and its numbers (mobile type, each row
     * with the given extra columns), and returns the contact id.
     */
    public static long addContact(ContentValues raw, String name, ContentValues phoneExtras,
            String... numbers) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(Data.DATA1, name);
        resolver.insert(Data.CONTENT_URI, values);
        for (String number : numbers) {
            values = new ContentValues(phoneExtras);
            values.put(Data.RAW_CONTACT_ID, rawId);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Data.DATA1, number);
            values.put(Data.DATA2, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, values);
        }
        return rawId;
    }

    /** Adds an entry to the SIM card's phonebook, after those already there. */
    public static void addSimEntry(String name, String number) {
        ContentValues record = new ContentValues();
        record.put("name", name);
        record.put("number", number);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://icc/phonebook"), record);
    }

    /** Adds a call to the call log and returns its id. */
    public static long addCall(String number, long date, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.NEW, 1);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CallLog.Calls.CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    /** Creates the service the app asked for, as the system does, and waits for its cache. */
    public static ServiceController<DialerService> startService() {
        ServiceController<DialerService> controller = createService(null);
        run(Duration.ofSeconds(2));
        return controller;
    }

    /**
     * Creates the dialer's service from the intent that started it. From then on a bindService
     * with the action of its manifest entry, in the app's package, reaches it, as on the phone.
     */
    public static ServiceController<DialerService> createService(Intent intent) {
        ServiceController<DialerService> controller =
                Robolectric.buildService(DialerService.class, intent).create();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(IDialerService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DialerService.class), controller.get().onBind(bind));
        return controller;
    }

    /** Starts the service, then opens the dialer from the launcher intent, as the home screen does. */
    public static Dialer openDialer() {
        return launchDialer().get();
    }

    /** Like openDialer, but hands back the controller that drives the dialer's life cycle. */
    public static ActivityController<Dialer> launchDialer() {
        startService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<Dialer> controller = Robolectric.buildActivity(Dialer.class, launch).setup();
        run(Duration.ofSeconds(1));
        return controller;
    }

    /** The int in the given column of the single row at uri. */
    public static int readInt(Uri uri, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] {column}, null, null, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    /**
     * Lets the given time pass on every looper: the main one and the app's worker threads. The
     * main looper goes idle after each step, as a phone's does, so its idle handlers run.
     */
    public static void run(Duration duration) {
        for (long step = 0; step < duration.toMillis(); step += 100) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                }
            });
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }
}
