/*
 * Runs the Dialer activity under Robolectric against seeded contacts and calls to check behaviours
 * outside the row menus. These are: long-pressing the 1 key, the options menu built the way the
 * window builds it, and the OTA notice with its timeout. The tests also cover marking missed calls
 * read while the dialer is in front, and keeping the scroll position when the contacts reload.
 * open() seeds Alice and one missed call from an unknown number, then launches the dialer and
 * keeps its controller for new intents and pause or resume. Fixed looper runs let posted work and
 * delays happen before each check.
 */
package com.android.htcdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUiAutomation;

import java.time.Duration;

/** The dialer's voicemail key, options menu, OTA notice and missed calls, as the phone runs them. */
@RunWith(RobolectricTestRunner.class)
public class DialerMenuTest {

    private ActivityController<Dialer> mController;

    @Test
    public void longPressOnOneCallsVoicemailOrOffersToAddTheNumber() {
        Dialer dialer = open();
        TelephonyManager phone = (TelephonyManager) dialer.getSystemService(Context.TELEPHONY_SERVICE);
        // With a voicemail number set, the long press calls voicemail at once through
        // ACTION_CALL_PRIVILEGED.
        shadowOf(phone).setVoiceMailNumber("+15550100");
        dialer.findViewById(R.id.one).performLongClick();
        Intent call = next();
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        assertEquals("voicemail:", call.getDataString());

        // Without a number the press opens a dialog instead. Its negative button closes the dialog
        // and starts the phone's add-voicemail settings screen.
        shadowOf(phone).setVoiceMailNumber(null);
        dialer.findViewById(R.id.one).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dialer.getString(R.string.no_vm_number), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestPhone.run(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        Intent settings = next();
        assertEquals("com.android.phone.CallFeaturesSetting.ADD_VOICEMAIL", settings.getAction());
        assertEquals("com.android.phone.CallFeaturesSetting", settings.getComponent().getClassName());
    }

    @Test
    public void optionsMenuStartsWhatItsItemsBuildAndOffersViewOrAddForTheSelectedRow() {
        Dialer dialer = open();
        Menu menu = menu(dialer);
        // With nothing selected in the list, both row-specific items are hidden.
        assertFalse(menu.findItem(Dialer.OPTION_MENU_ITEM_VIEW_CONTACT).isVisible());
        assertFalse(menu.findItem(Dialer.OPTION_MENU_ITEM_ADD_TO_CONTACT).isVisible());

        // Down into the list and onto Alice's row: select mode, her card can be viewed.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        menu = menu(dialer);
        assertTrue(menu.findItem(Dialer.OPTION_MENU_ITEM_VIEW_CONTACT).isVisible());
        assertFalse(menu.findItem(Dialer.OPTION_MENU_ITEM_ADD_TO_CONTACT).isVisible());
        // The view item uses the selected row's contact id. mContacts holds only Alice here, so
        // index 0 is her.
        click(dialer, menu, Dialer.OPTION_MENU_ITEM_VIEW_CONTACT);
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                DialerService.mContacts.get(0).id), next().getData());

        // Back up onto the unknown caller's row: it can be added to the contacts.
        key(KeyEvent.KEYCODE_DPAD_UP);
        menu = menu(dialer);
        assertFalse(menu.findItem(Dialer.OPTION_MENU_ITEM_VIEW_CONTACT).isVisible());
        assertTrue(menu.findItem(Dialer.OPTION_MENU_ITEM_ADD_TO_CONTACT).isVisible());
        // Add-to-contact shows the same save dialog the row menus use, filled with the selected
        // row's number.
        click(dialer, menu, Dialer.OPTION_MENU_ITEM_ADD_TO_CONTACT);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(save.isShowing());
        assertEquals("0933444555", ((TextView) save.findViewById(R.id.numberText)).getText().toString());
        save.dismiss();

        // The remaining items do not depend on the selection, and each one starts a fixed screen.
        click(dialer, menu, Dialer.OPTION_MENU_ITEM_CONTACTS);
        assertEquals(ContactsContract.Contacts.CONTENT_URI, next().getData());
        click(dialer, menu, Dialer.OPTION_MENU_ITEM_CALL_HISTORY);
        Intent history = next();
        // Call history opens as a browsable view of the call log URI.
        assertEquals(CallLog.Calls.CONTENT_URI, history.getData());
        assertTrue(history.hasCategory(Intent.CATEGORY_BROWSABLE));
        click(dialer, menu, Dialer.OPTION_MENU_ITEM_SPEED_DIAL);
        assertEquals("content://com.android.contacts/speed_dial", next().getDataString());
        click(dialer, menu, Dialer.OPTION_MENU_ITEM_SETTINGS);
        assertEquals("com.android.phone.PhonePreference", next().getComponent().getClassName());
        click(dialer, menu, Dialer.OPTION_MENU_ITEM_SMART_SEARCH_HIT);
        assertEquals(SmartSearchHint.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void otaIntentShowsTheUnsuccessfulNoticeWhichClosesAfterFiveSecondsOrOnAKey() {
        Dialer dialer = open();
        // An ota extra set to true on a MAIN intent, delivered to the running activity, brings up
        // the notice.
        Intent ota = new Intent(Intent.ACTION_MAIN).putExtra("ota", true);
        mController.newIntent(ota);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(dialer.getString(R.string.htc_ota_dialog_title), shadowOf(notice).getTitle().toString());
        // The notice is still up at 4.8 s and gone by 5.1 s, which brackets its five-second
        // timeout.
        TestPhone.run(Duration.ofMillis(4800));
        assertTrue(notice.isShowing());
        TestPhone.run(Duration.ofMillis(300));
        assertFalse(notice.isShowing());

        mController.newIntent(ota);
        notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // A second notice is closed early by the back key, without waiting out the timeout.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(notice.isShowing());
    }

    @Test
    public void inFrontWithoutKeyguardTheNewMissedCallsAreMarkedReadAndSocialSyncPauses() {
        TestPhone.providers();
        long missed = TestPhone.addCall("0933444555", 1000L, CallLog.Calls.MISSED_TYPE);
        long incoming = TestPhone.addCall("0922333444", 2000L, CallLog.Calls.INCOMING_TYPE);
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard is locked before launch. The dialer still sends SIGNAL_PAUSE on start, but
        // the missed call keeps NEW at 1 for three seconds.
        shadowOf(keyguard).setKeyguardLocked(true);
        Dialer dialer = open();
        assertEquals(Dialer.SIGNAL_PAUSE, last().getAction());
        TestPhone.run(Duration.ofSeconds(3));
        assertEquals(1, isNew(missed));

        // Unlocking while the dialer stays in front is enough for the missed call to be marked
        // read within three seconds. The incoming call is left new.
        shadowOf(keyguard).setKeyguardLocked(false);
        TestPhone.run(Duration.ofSeconds(3));
        assertEquals(0, isNew(missed));
        assertEquals(1, isNew(incoming));

        // Pausing sends SIGNAL_GO, the counterpart of the signal sent on start.
        mController.pause();
        assertEquals(Dialer.SIGNAL_GO, last().getAction());
    }

    @Test
    public void longPressOnOneAfterDigitsTypesItAndClosingTheMissingNumberDialogStartsNothing() {
        Dialer dialer = open();
        // With a digit already typed, the long press on 1 types it instead of calling voicemail:
        // the field reads 51 and no activity starts.
        dialer.findViewById(R.id.five).performClick();
        dialer.findViewById(R.id.one).performLongClick();
        assertEquals("51", dialer.getDigitsEditText().getText().toString());
        assertNull(next());

        // Long-pressing backspace empties the field, so the next long press on 1 asks for
        // voicemail again. No number is set, so the missing-number dialog appears.
        dialer.findViewById(R.id.backspace).performLongClick();
        dialer.findViewById(R.id.one).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the dialog, unlike its negative button, starts no settings screen.
        dialog.cancel();
        TestPhone.run(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        assertNull(next());
    }

    @Test
    public void leavingWhileTheKeyguardIsUpLeavesTheMissedCallsNew() {
        TestPhone.providers();
        long missed = TestPhone.addCall("0933444555", 1000L, CallLog.Calls.MISSED_TYPE);
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        open();
        mController.pause();
        // The keyguard is unlocked only after the pause, so the dialer is no longer in front. The
        // call stays new even after five seconds.
        shadowOf(keyguard).setKeyguardLocked(false);
        TestPhone.run(Duration.ofSeconds(5));
        assertEquals(1, isNew(missed));
    }

    @Test
    public void rowsScrolledDownKeepTheirEntriesWhenTheContactsChange() {
        TestPhone.providers();
        // Twenty contacts with numbers 0911222310 to 0911222329, since 10 + i gives two digits for
        // i from 0 to 19.
        for (int i = 0; i < 20; i++) {
            TestPhone.addContact("Contact " + i, false, "09112223" + (10 + i));
        }
        mController = TestPhone.launchDialer();
        ListView list = mController.get().getListView();
        // Typing 0 runs a search that each seeded number can match. The list is then scrolled so
        // that row 10 is at the top.
        mController.get().findViewById(R.id.zero).performClick();
        list.setSelection(10);
        TestPhone.run(Duration.ofMillis(300));
        // The service reloads and the same search answers again.
        ContentValues values = new ContentValues();
        // The update touches only the ringtone column of the first cached contact, so the names
        // and numbers stay the same across the reload.
        values.put("custom_ringtone", "bell");
        RuntimeEnvironment.getApplication().getContentResolver().update(ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, DialerService.mContacts.get(0).id), values, null, null);
        TestPhone.run(Duration.ofSeconds(1));
        assertEquals(10, list.getFirstVisiblePosition());
        // Each list item is an int array whose second element indexes mContacts. The top child
        // must show that entry's name, so row 10 is still the first row on screen.
        assertEquals(DialerService.mContacts.get(((int[]) list.getItemAtPosition(10))[1]).name,
                ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    /**
     * Seeds Alice and one missed call from an unknown number, then launches. Tests that need other
     * rows set up the providers themselves.
     */
    private Dialer open() {
        TestPhone.providers();
        TestPhone.addContact("Alice Smith", false, "0911222333");
        TestPhone.addCall("0933444555", 1000L, CallLog.Calls.MISSED_TYPE);
        mController = TestPhone.launchDialer();
        return mController.get();
    }

    /** The options menu as the window builds it before showing it. */
    private static Menu menu(Dialer dialer) {
        // Calling onCreatePanelMenu and then onPreparePanel runs the activity's create and prepare
        // code in the window's order, so item visibility reflects the current selection.
        MenuBuilder menu = new MenuBuilder(dialer);
        dialer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        dialer.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static void click(Dialer dialer, Menu menu, int id) {
        // Selects through the panel callback as the window would, then runs the looper for 100 ms
        // so started activities and dialogs appear.
        dialer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        TestPhone.run(Duration.ofMillis(100));
    }

    /**
     * Injects a down and an up for the key, then lets 300 ms of posted work run so focus and list
     * changes settle.
     */
    private static void key(int keyCode) {
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        TestPhone.run(Duration.ofMillis(300));
    }

    /**
     * Returns null when no activity was started, which the voicemail tests check for.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The latest broadcast the app sent. The get call throws if none has been sent.
     */
    private static Intent last() {
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Reads the call's NEW column: 1 while unread, 0 once marked read.
     */
    private static int isNew(long callId) {
        return TestPhone.readInt(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, callId),
                CallLog.Calls.NEW);
    }
}
