package com.android.htcdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CallLog;
import android.text.Editable;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUiAutomation;

import java.time.Duration;

/** The dialer answering a phone's hardware keys, and the handwriting search of Chinese locales. */
@RunWith(RobolectricTestRunner.class)
public class DialerKeysTest {

    @Test
    public void hardwareKeysTypeSearchCallVoicemailAndSpeedDialAndWalkTheList() {
        TestPhone.providers();
        TestPhone.addContact("Alice Smith", false, "0911222333", "0227654321");
        long bob = TestPhone.addContact("Bob Jones", false, "0922333444");
        TestPhone.addCall("0933444555", 1000L, CallLog.Calls.MISSED_TYPE);
        SpeedDialTest.assign(2, bob);
        // The phone's keyboard is slid open.
        TestPhone.hardKeyboard(true);
        Dialer dialer = TestPhone.openDialer();
        shadowOf((TelephonyManager) dialer.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceMailNumber("+15550100");
        ListView list = dialer.getListView();

        // Digit keys type; with the keyboard open its letters in alt-number mode type the digit
        // printed on them (P 0, O 9, Q 1) and search; held, Q calls voicemail and W speed dials.
        press(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9);
        assertEquals("09", dialer.getDigitsEditText().getText().toString());
        dialer.findViewById(R.id.backspace).performLongClick();
        press(KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_Q);
        assertEquals("0911", dialer.getDigitsEditText().getText().toString());
        assertEquals(1, dialer.getListAdapter().getCount());
        assertEquals("Alice Smith", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        dialer.findViewById(R.id.backspace).performLongClick();
        hold(KeyEvent.KEYCODE_Q);
        assertEquals("voicemail:", next().getDataString());
        hold(KeyEvent.KEYCODE_W);
        Intent speedDial = next();
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, speedDial.getAction());
        assertEquals("0922333444", speedDial.getData().getSchemeSpecificPart());
        dialer.findViewById(R.id.backspace).performLongClick();
        TestPhone.run(Duration.ofSeconds(1));

        // Down into the list and onto Alice; right shows her other number, which the call key calls.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.GONE, dialer.findViewById(R.id.linearlayout_key_pad).getVisibility());
        TextView selection = (TextView) dialer.findViewById(R.id.select);
        assertEquals(View.VISIBLE, selection.getVisibility());
        assertEquals("0911222333", selection.getText().toString());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("0227654321", selection.getText().toString());
        press(KeyEvent.KEYCODE_CALL);
        Intent call = next();
        assertEquals("0227654321", call.getData().getSchemeSpecificPart());
        assertEquals(String.valueOf(DialerService.mContacts.get(0).id), call.getStringExtra("personId"));

        // Letters that match nothing empty the list; a touch on the screen then lays it out.
        dialer.findViewById(R.id.backspace).performLongClick();
        press(KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_T);
        assertEquals("55", dialer.getDigitsEditText().getText().toString());
        // A touch: the window manager puts the window in touch mode.
        dialer.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
        TestPhone.run(Duration.ofMillis(300));
        assertTrue(list.isInTouchMode());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void inChineseTheRightButtonSwitchesToHandwritingAndTheImeSetsTheHiddenKeypadArea() {
        TestPhone.providers();
        TestPhone.addContact("陳美玲", false, "0912345678");
        Dialer dialer = TestPhone.openDialer();
        View normal = dialer.findViewById(R.id.normal_keypad);
        View hidden = dialer.findViewById(R.id.hide_keypad);
        View hiddenFull = dialer.findViewById(R.id.hide_keypad_full);
        assertEquals(View.VISIBLE, normal.getVisibility());

        dialer.findViewById(R.id.control_right_button).performClick();
        assertEquals(2, dialer.getSearchMode());
        assertEquals(View.GONE, normal.getVisibility());
        assertEquals(View.VISIBLE, hidden.getVisibility());
        // The field now takes the handwriting IME's text instead of keypad digits.
        assertEquals(2465, dialer.getDigitsEditText().getInputType());
        // Each pattern after an empty field is searched afresh; the rows lie over the keypad
        // area and the task bar stays on the screen.
        Editable field = dialer.getDigitsEditText().getText();
        field.append("林");
        TestPhone.run(Duration.ofMillis(300));
        field.clear();
        TestPhone.run(Duration.ofMillis(300));
        field.append("陳美");
        TestPhone.run(Duration.ofMillis(300));
        assertEquals(1, dialer.getListAdapter().getCount());
        assertEquals("陳美玲", ((TextView) dialer.getListView().getChildAt(0)
                .findViewById(android.R.id.text1)).getText().toString());
        View bar = dialer.findViewById(R.id.dialer_task_bar);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        assertTrue(at[1] + bar.getHeight() <= dialer.getWindow().getDecorView().getHeight());

        // The IME reports its height plus one: the full-screen area replaces the normal one.
        int full = (int) dialer.getResources().getDimension(R.dimen.dialer_background_height_lotus_fullscreen);
        dialer.sendBroadcast(new Intent("HTC_IME_CURRENT_STATE").putExtra("SIP_HEIGHT", full + 1));
        TestPhone.run(Duration.ofMillis(100));
        assertEquals(View.GONE, hidden.getVisibility());
        assertEquals(View.VISIBLE, hiddenFull.getVisibility());

        dialer.findViewById(R.id.control_right_button).performClick();
        assertEquals(1, dialer.getSearchMode());
        assertEquals(View.VISIBLE, normal.getVisibility());
        assertEquals(View.GONE, hiddenFull.getVisibility());
    }

    private static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            TestPhone.run(Duration.ofMillis(300));
        }
    }

    /** Holds the key: its down, then the repeat the keyboard marks as a long press, then its up. */
    private static void hold(int keyCode) {
        long down = SystemClock.uptimeMillis();
        ShadowUiAutomation.injectInputEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
        TestPhone.run(Duration.ofMillis(600));
        ShadowUiAutomation.injectInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(),
                KeyEvent.ACTION_DOWN, keyCode, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        ShadowUiAutomation.injectInputEvent(new KeyEvent(down, SystemClock.uptimeMillis(),
                KeyEvent.ACTION_UP, keyCode, 0));
        TestPhone.run(Duration.ofMillis(300));
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
