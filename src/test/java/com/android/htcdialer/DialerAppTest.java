/*
 * Checks how the application starts up under Robolectric. Launching the app pre-inflates the
 * dialer layout and starts DialerService. Once that service is started, it fills its static
 * contact, favourite and call-log caches from the fake providers and posts messages to a
 * registered handler. The handler is registered before the looper runs, so messages posted during
 * the load are recorded.
 */
package com.android.htcdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialerAppTest {

    @Test
    public void appStartsItsServiceWhichLoadsTheCacheAndTellsTheHandler() {
        // The providers are prepared first, and the three rows are written before the service
        // runs, so the load below reads exactly these rows.
        TestPhone.providers();
        TestPhone.addContact("Alice Smith", false, "0911222333");
        TestPhone.addContact("Bob Jones", true, "0922333444");
        TestPhone.addCall("0933444555", 1000L, CallLog.Calls.INCOMING_TYPE);
        DialerApp app = (DialerApp) RuntimeEnvironment.getApplication();
        final List<Integer> messages = new ArrayList<Integer>();
        DialerService.registerHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                messages.add(msg.what);
            }
        });

        // Running the main looper lets the app's posted start-up work execute. Robolectric only
        // records the started service and does not run it, which is why the test starts it by hand
        // below.
        TestPhone.run(Duration.ofMillis(500));
        assertNotNull("the dialer layout is pre-inflated", DialerApp.getDialerLayout());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DialerService.class.getName(), started.getComponent().getClassName());

        TestPhone.startService();
        assertTrue(DialerService.isPreloadDone);
        // Bob is starred. These assertions show he lands in mFavorite, while mContacts holds one
        // entry, Alice.
        assertEquals(1, DialerService.mContacts.size());
        assertEquals("Alice Smith", DialerService.mContacts.get(0).name);
        assertEquals("Bob Jones", DialerService.mFavorite.get(0).name);
        assertEquals("0933444555", DialerService.mCallLogs.get(0).number);
        // The handler records only msg.what, and the test checks that this code is among the
        // messages posted during the load.
        assertTrue(messages.contains(205));
    }
}
