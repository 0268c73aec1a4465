/*
 * Tests the special codes typed on the Dialer keypad on a GSM phone and on a CDMA phone. They
 * cover the device-id dialog, PIN codes handed to the phone service, SIM entries fetched with
 * "N#", and secret codes sent as broadcasts. The phone service is a dynamic proxy registered with
 * ShadowServiceManager that records handlePinMmi arguments. type() feeds each character to
 * press(), which handles '#' with a touch down and up and waits after each '*'. The @After method
 * puts the process-wide phone type and phone service back, because both would otherwise carry into
 * the next test.
 */
package com.android.htcdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.android.internal.telephony.ITelephony;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The special codes typed on the dialer's keypad. */
@RunWith(RobolectricTestRunner.class)
public class SpecialCharSequenceMgrTest {

    /** The phone-wide TelephonyManager and phone service outlive a test: back to a plain GSM phone. */
    @After
    public void gsmPhone() {
        // Only the default TelephonyManager is reset; the CDMA test also changes the dialer's own
        // instance, which goes away with the activity.
        shadowOf(TelephonyManager.getDefault()).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // With null pins, handlePinMmi answers false, so PIN codes are refused after this test.
        ShadowServiceManager.addBinderService("phone", ITelephony.class, phoneService(null));
    }

    /**
     * The phone service: it takes the PIN codes it is handed into pins (refusing them when pins is
     * null) and answers every other call with nothing.
     */
    private static ITelephony phoneService(final List<String> pins) {
        // The proxy implements ITelephony through reflection, so the test needs no concrete stub
        // of the interface.
        return (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(),
                new Class<?>[] {ITelephony.class}, (proxy, method, args) -> {
                    if (method.getName().equals("handlePinMmi")) {
                        // It records the MMI string in args[0] and answers true only when a list
                        // was given; ArrayList.add always returns true.
                        return pins != null && pins.add((String) args[0]);
                    }
                    // Default answers come from a one-element array: for boolean that is false and
                    // for int it is 0, while void and reference types get null.
                    Class<?> type = method.getReturnType();
                    return type.isPrimitive() && type != void.class
                            ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) : null;
                });
    }

    @Test
    public void keypadCodesShowTheDeviceIdGoToThePhoneReadTheSimAndSendSecretCodes() {
        final List<String> pins = new ArrayList<String>();
        // The recording service is registered before the dialer opens, so the dialer sees it when
        // the code is typed.
        ShadowServiceManager.addBinderService("phone", ITelephony.class, phoneService(pins));
        TestPhone.providers();
        TestPhone.addSimEntry("Home", "0227001000");
        // The test relies on "Office" being the second entry, so "2#" fetches it.
        TestPhone.addSimEntry("Office", "0227002000");
        Dialer dialer = TestPhone.openDialer();
        // The device id is set on the dialer's own TelephonyManager, and that value is what the
        // dialog must show.
        shadowOf((TelephonyManager) dialer.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");

        type(dialer, "*#06#");
        AlertDialog imei = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(imei.isShowing());
        assertEquals(dialer.getString(R.string.imei), shadowOf(imei).getTitle().toString());
        assertEquals("490154203237518", shadowOf(imei).getMessage().toString());
        // A handled code leaves the field empty.
        assertEquals("", dialer.getDigitsEditText().getText().toString());
        imei.dismiss();

        type(dialer, "**04*1234*5678*5678#");
        // The whole code, including the final '#', reaches handlePinMmi.
        assertEquals("**04*1234*5678*5678#", pins.get(0));
        assertEquals("", dialer.getDigitsEditText().getText().toString());

        type(dialer, "2#");
        // The SIM lookup gets 500 ms before the field and the toast are checked.
        TestPhone.run(Duration.ofMillis(500));
        assertEquals("0227002000", dialer.getDigitsEditText().getText().toString());
        assertEquals(dialer.getString(R.string.menu_callNumber, "Office"), ShadowToast.getTextOfLatestToast());
        // A long press on backspace empties the field so that the next code starts from nothing.
        dialer.findViewById(R.id.backspace).performLongClick();

        type(dialer, "*#*#4636#*#*");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, and its data carries the digits between the
        // markers.
        Intent secret = sent.get(sent.size() - 1);
        assertEquals("android.provider.Telephony.SECRET_CODE", secret.getAction());
        assertEquals("android_secret_code://4636", secret.getDataString());
    }

    @Test
    public void simEntryTheSimLacksPutsNothingInTheField() {
        TestPhone.providers();
        Dialer dialer = TestPhone.openDialer();
        type(dialer, "7#");
        TestPhone.run(Duration.ofMillis(500));
        // With no SIM entries added, "7#" leaves the field empty and shows no toast.
        assertEquals("", dialer.getDigitsEditText().getText().toString());
        assertNull(ShadowToast.getLatestToast());

    }

    @Test
    public void onCdmaPhonesOnlyTheHashCodesCountAndTheTtyCodeOpensItsSetting() {
        TestPhone.providers();
        Dialer dialer = TestPhone.openDialer();
        // Both the default and the dialer's TelephonyManager are switched, so whichever one the
        // code checks reports CDMA.
        shadowOf(TelephonyManager.getDefault()).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf((TelephonyManager) dialer.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);

        type(dialer, "*#06#");
        // On CDMA the device-id code is not handled and stays in the field as typed.
        assertEquals("*#06#", dialer.getDigitsEditText().getText().toString());
        dialer.findViewById(R.id.backspace).performLongClick();

        type(dialer, "##889#");
        // "##889#" starts the call settings screen with the "TTY" shortcut extra and clears the
        // field.
        Intent tty = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.phone.CallFeaturesSetting", tty.getComponent().getClassName());
        assertEquals("TTY", tty.getStringExtra("shortcut"));
        assertEquals("", dialer.getDigitsEditText().getText().toString());

        type(dialer, "##72786#");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // On CDMA the secret code's data gets the "cdma" prefix before the digits.
        assertEquals("android_secret_code://cdma72786", sent.get(sent.size() - 1).getDataString());
    }

    /** Presses the keypad's keys, then lets the phone answer. */
    private static void type(Dialer dialer, String keys) {
        for (char c : keys.toCharArray()) {
            press(dialer, c);
        }
        TestPhone.run(Duration.ofMillis(200));
    }

    /** Presses one key; '#' enters its character when the finger lifts. */
    private static void press(Dialer dialer, char c) {
        if (c == '#') {
            View pound = dialer.findViewById(R.id.pound);
            // Down and up are 50 ms apart at the same point, so the pound key sees a short tap.
            long now = SystemClock.uptimeMillis();
            pound.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            pound.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        } else if (c == '*') {
            // A click enters the star at once.
            dialer.findViewById(R.id.star).performClick();
            // A second star within 1.2 s would turn the first into a pause.
            TestPhone.run(Duration.ofMillis(1300));
        } else {
            int[] digits = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
                R.id.six, R.id.seven, R.id.eight, R.id.nine};
            // The character picks the key by its offset from '0', so '4' - '0' = 4 gives
            // R.id.four; any other character falls outside 0–9 and throws
            // ArrayIndexOutOfBoundsException.
            dialer.findViewById(digits[c - '0']).performClick();
        }
    }
}
