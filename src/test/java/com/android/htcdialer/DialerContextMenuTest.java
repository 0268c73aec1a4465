/*
 * Drives the Dialer activity under Robolectric to check three things: the long-press menu of each
 * list row, the action icon on each row, and the save-to-contacts dialog. Each test seeds the fake
 * contacts and call log through TestPhone and launches the dialer. It then long-presses a row,
 * picks an item by its menu id, and inspects the activity intent started or the provider row
 * written. The helpers find items by id rather than by position, because which items a row offers
 * depends on the row: a favourite, a contact with an e-mail address, or an unknown number.
 */
package com.android.htcdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The long-press menu of the dialer's list rows, the rows' action icon and the save dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialerContextMenuTest {

    /**
     * Kept so a test can deliver new intents and drive the activity's lifecycle after open() has
     * launched it.
     */
    private ActivityController<Dialer> mController;

    @Test
    public void rowMenusStartWhatTheyOfferAndEditTheContactAndTheCallLog() throws Exception {
        TestPhone.providers();
        // The returned raw contact id is used to attach an e-mail row to Alice. That row is what
        // makes the send-email item appear for her.
        long alice = TestPhone.addContact("Alice Smith", false, "0911222333");
        addEmail(alice, "alice@example.com");
        TestPhone.addContact("Bob Jones", true, "0922333444");
        // The call times order the rows newest first: Alice's call at 3000 is row 0, Bob's at 2000
        // is row 1, and the unknown number at 1000 is row 2. The row indexes below rely on this
        // order.
        TestPhone.addCall("0933444555", 1000L, CallLog.Calls.MISSED_TYPE);
        TestPhone.addCall("0922333444", 2000L, CallLog.Calls.INCOMING_TYPE);
        TestPhone.addCall("0911222333", 3000L, CallLog.Calls.INCOMING_TYPE);
        Dialer dialer = open();
        // The ids are read back from the service's call-log cache, so the expected URIs use the
        // ids the app itself resolved.
        long aliceId = DialerService.mCallLogs.get(0).contact.id;
        long bobId = DialerService.mCallLogs.get(1).contact.id;

        // Alice (row 0): a contact with an address, not a favourite.
        assertFalse(offers(dialer, 0, Dialer.MENU_ITEM_REMOVE_FROM_FAVORITES));
        assertFalse(offers(dialer, 0, Dialer.MENU_ITEM_ADD_TO_CONTACT));
        choose(dialer, 0, Dialer.MENU_ITEM_VIEW_CONTACT);
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, aliceId), next().getData());
        choose(dialer, 0, Dialer.MENU_ITEM_VIEW_PERSONAL_CALL_LOG);
        assertEquals("PEOPLE_DETAIL_CALL_HISTORY", next().getStringExtra("DefaultTab"));
        choose(dialer, 0, Dialer.MENU_ITEM_SEND_SMS);
        Intent sms = next();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0911222333", sms.getDataString());
        choose(dialer, 0, Dialer.MENU_ITEM_SEND_EMAIL);
        assertEquals("alice@example.com", next().getData().getSchemeSpecificPart());
        choose(dialer, 0, Dialer.MENU_ITEM_ADD_TO_FAVORITES);
        Intent faves = next();
        assertEquals("com.android.htccontacts.action.ADD_TO_FAVORITES", faves.getAction());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, aliceId), faves.getData());

        // Edit before call: the dialer opens itself again with the number in the field.
        choose(dialer, 0, Dialer.MENU_ITEM_EDIT_BEFORE_CALL);
        Intent edit = next();
        assertEquals(Intent.ACTION_DIAL, edit.getAction());
        // Resolving the ACTION_DIAL intent through the package manager shows that it targets
        // Dialer itself. newIntent then delivers it to the same running activity.
        assertEquals(Dialer.class.getName(), dialer.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        mController.newIntent(edit);
        assertEquals(" 0911222333", dialer.getDigitsEditText().getText().toString());
        assertTrue(dialer.mIsEditMode);
        assertEquals(View.GONE, dialer.getListView().getVisibility());
        // Leaving edit mode and clearing the field restore the plain search state before Bob's row
        // is tested. The half-second run lets the list fill again.
        dialer.cancelEditMode();
        dialer.getDigitsEditText().getText().clear();
        TestPhone.run(Duration.ofMillis(500));

        // Bob (row 1): a favourite without an address; removing writes him and tells the others.
        assertFalse(offers(dialer, 1, Dialer.MENU_ITEM_SEND_EMAIL));
        choose(dialer, 1, Dialer.MENU_ITEM_REMOVE_FROM_FAVORITES);
        // The starred flag is checked straight after the choice, so the provider write happens
        // within the 200 ms run inside choose. The cached contact and the broadcast are checked
        // only after the longer run.
        assertEquals(0, starred(bobId));
        TestPhone.run(Duration.ofSeconds(2));
        assertFalse(DialerService.mCallLogs.get(1).contact.isFavorite);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent change = sent.get(sent.size() - 1);
        assertEquals("anddroid.intent.action.FAVORITE_CHANGE", change.getAction());
        assertTrue(change.getBooleanExtra("delete", false));

        // The unknown caller (row 2, shown once the keypad is closed): add to contacts, and
        // delete the call from the log.
        dialer.findViewById(R.id.control_left_button).performClick();
        // Closing the keypad lets row 2 be laid out so it can be long-pressed. The 300 ms run lets
        // the layout settle.
        TestPhone.run(Duration.ofMillis(300));
        assertFalse(offers(dialer, 2, Dialer.MENU_ITEM_VIEW_CONTACT));
        choose(dialer, 2, Dialer.MENU_ITEM_ADD_TO_CONTACT);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("0933444555", ((TextView) save.findViewById(R.id.numberText)).getText().toString());
        save.dismiss();
        dialer.findViewById(R.id.control_left_button).performClick();
        TestPhone.run(Duration.ofMillis(300));
        choose(dialer, 2, Dialer.MENU_ITEM_REMOVE_FROM_CALL_LOG);
        TestPhone.run(Duration.ofSeconds(2));
        // Two rows remain, and the query shows the call is gone from the provider as well as from
        // the list.
        assertEquals(2, dialer.getListView().getCount());
        Cursor calls = dialer.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                CallLog.Calls.NUMBER + "='0933444555'", null, null);
        assertEquals(0, calls.getCount());
        calls.close();
    }

    @Test
    public void actionIconOpensTheCardOrTheSaveDialogWhoseButtonsInsertOrUpdate() {
        TestPhone.providers();
        TestPhone.addContact("Alice Smith", false, "0911222333");
        TestPhone.addCall("0933444555", 1000L, CallLog.Calls.MISSED_TYPE);
        TestPhone.addCall("0911222333", 3000L, CallLog.Calls.INCOMING_TYPE);
        Dialer dialer = open();
        ListView list = dialer.getListView();

        // Row 0 is Alice's call, so its icon opens her contact card. Row 1 is the unknown number,
        // whose icon opens the save dialog instead.
        list.getChildAt(0).findViewById(R.id.actionIcon).performClick();
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                DialerService.mCallLogs.get(0).contact.id), next().getData());

        list.getChildAt(1).findViewById(R.id.actionIcon).performClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        // The new-contact button closes the dialog and starts an insert that carries the number as
        // the phone extra.
        save.findViewById(R.id.saveTo_new_button).performClick();
        assertFalse(save.isShowing());
        Intent insert = next();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("0933444555", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Typed digits that match nothing: the save button opens the same dialog.
        for (int key : new int[] {R.id.five, R.id.five, R.id.five, R.id.six, R.id.six, R.id.six}) {
            // The keys type 555666, which matches no seeded number, so the save button appears.
            // The one-second run lets the search finish first.
            dialer.findViewById(key).performClick();
        }
        TestPhone.run(Duration.ofSeconds(1));
        View saveButton = dialer.findViewById(R.id.saveContact);
        assertEquals(View.VISIBLE, saveButton.getVisibility());
        saveButton.performClick();
        save = (AlertDialog) ShadowDialog.getLatestDialog();
        // The existing-contact button starts an insert-or-edit over the contact item type, so a
        // contact can be picked to receive 555666.
        save.findViewById(R.id.saveTo_exist_button).performClick();
        Intent update = next();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, update.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, update.getType());
        assertEquals("555666", update.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void theVoicemailNumbersRowHasNoMenu() {
        TestPhone.providers();
        TestPhone.addCall("+15550100", 1000L, CallLog.Calls.OUTGOING_TYPE);
        TestPhone.addCall("0933444555", 2000L, CallLog.Calls.MISSED_TYPE);
        Dialer dialer = open();
        // The voicemail number is set only after launch. The pause and resume cycle and the
        // one-second run come before the rows are long-pressed.
        shadowOf((TelephonyManager) dialer.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceMailNumber("+15550100");
        mController.pause().resume();
        TestPhone.run(Duration.ofSeconds(1));
        // Row 1 is the older, outgoing call to the voicemail number. Because no dialog has been
        // shown yet in this test, the null result proves its long press opened none, while row 0,
        // the missed call, opens a menu.
        dialer.getListView().getChildAt(1).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
        dialer.getListView().getChildAt(0).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Launches through TestPhone and keeps the controller for lifecycle calls. The providers must
     * already be seeded.
     */
    private Dialer open() {
        mController = TestPhone.launchDialer();
        return mController.get();
    }

    /** Long-presses the row and returns the menu dialog it opens. */
    private static AlertDialog menuOf(Dialer dialer, int row) {
        // The row menu is an AlertDialog, so the latest dialog after the long press is that menu.
        // A row without a menu leaves an earlier dialog or null here.
        dialer.getListView().getChildAt(row).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the item's position in the menu dialog's list, or -1 when the row does not offer it.
     * The adapter's items are MenuItems, compared by id.
     */
    private static int indexOf(AlertDialog menu, int itemId) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Dismisses the menu after looking, so the next long press starts with no menu open.
     */
    private static boolean offers(Dialer dialer, int row, int itemId) {
        AlertDialog menu = menuOf(dialer, row);
        boolean found = indexOf(menu, itemId) >= 0;
        menu.dismiss();
        return found;
    }

    /**
     * Fails the test when the row lacks the item, then clicks the item and runs the looper for 200
     * ms. That way posted work and started activities exist before the caller checks them.
     */
    private static void choose(Dialer dialer, int row, int itemId) {
        AlertDialog menu = menuOf(dialer, row);
        int index = indexOf(menu, itemId);
        assertTrue("menu item " + itemId + " offered", index >= 0);
        shadowOf(menu).clickOnItem(index);
        TestPhone.run(Duration.ofMillis(200));
    }

    /**
     * Each call takes the oldest started activity intent not yet read, so tests read intents in
     * the order the actions started them.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Inserts an e-mail data row under the raw contact, which is how the contacts provider stores
     * addresses.
     */
    private static void addEmail(long rawContactId, String address) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.ADDRESS, address);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, values);
    }

    /**
     * Reads the contact's starred column: 1 for a favourite, 0 once it has been removed.
     */
    private static int starred(long contactId) {
        return TestPhone.readInt(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                contactId), ContactsContract.Contacts.STARRED);
    }
}
