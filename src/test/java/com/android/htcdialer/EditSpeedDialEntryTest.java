/*
 * Drives EditSpeedDialEntryActivity, which assigns one of a contact's numbers to a speed dial key,
 * and reads each saved slot back from the speed dial provider. Tests open the editor with a
 * contact lookup URI, or with extras only. choose clicks a picker button and answers the list
 * dialog it raises. After that, the first command bar button saves and the second cancels. slot
 * queries one key's row so the test can check the name, number and SIM record columns.
 * SpeedDialTest supplies the existing assignments and the activity startup.
 */
package com.android.htcdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.HtcContactsContract;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditSpeedDialEntryTest {

    /**
     * The editor's action. Every test starts the activity with it.
     */
    private static final String EDIT = "com.android.htccontacts.action.EDIT_SPEED_DIAL";

    /**
     * Key 3 already belongs to another contact. Save stays disabled until both a number and a key
     * are chosen.
     */
    @Test
    public void editorShowsNumbersAndKeysAndSaveWritesTheChosenNumberToTheChosenKey() {
        TestPhone.providers();
        SpeedDialTest.assign(3, TestPhone.addContact("Bob Jones", false, "0922333444"));
        long alice = TestPhone.addContact("Alice Smith", false, "0911222333", "0911444555");

        Activity editor = open(alice);
        assertEquals("Alice Smith", ((TextView) editor.findViewById(R.id.text)).getText().toString());
        Button save = (Button) editor.findViewById(com.htc.R.id.cmd_bar_btn_1);
        assertEquals(false, save.isEnabled());
        String[] numbers = choose(editor, R.id.numberButton, 1);
        assertEquals("Mobile: 0911222333", numbers[0]);
        assertEquals("Mobile: 0911444555", numbers[1]);
        // The key list holds 8 entries starting at key 2, so index 1 is key 3 and index 4 is key
        // 6. Choosing index 4 together with number index 1 saves the second number to slot 6.
        String[] keys = choose(editor, R.id.locationButton, 4);
        assertEquals(8, keys.length);
        assertEquals("2: Available", keys[0]);
        assertEquals("3: Bob Jones", keys[1]);
        assertEquals("6: Available", keys[4]);
        assertTrue(save.isEnabled());
        save.performClick();

        assertTrue(editor.isFinishing());
        Cursor slot = slot(6);
        assertEquals("Alice Smith", slot.getString(slot.getColumnIndex("name")));
        assertEquals("0911444555", slot.getString(slot.getColumnIndex("number")));
        slot.close();
    }

    /**
     * For a SIM contact, the number button shows the bare first number. Choosing key index 0 saves
     * to slot 2.
     */
    @Test
    public void simContactIsSavedAsItsSimRecordWithTheFirstNumberPreselected() {
        TestPhone.providers();
        long sim = addSimContact("Carol SIM", false, 7, 3, "0933444555");

        Activity editor = open(sim);
        assertEquals("0933444555", ((Button) editor.findViewById(R.id.numberButton)).getText().toString());
        choose(editor, R.id.locationButton, 0);
        editor.findViewById(com.htc.R.id.cmd_bar_btn_1).performClick();

        Cursor slot = slot(2);
        // The record number and location come from the values given to addSimContact.
        // raw_contact_id stays null.
        assertEquals(7, slot.getLong(slot.getColumnIndex("recordNumber")));
        assertEquals(3, slot.getLong(slot.getColumnIndex("recordLocation")));
        assertTrue(slot.isNull(slot.getColumnIndex("raw_contact_id")));
        assertEquals("Carol SIM", slot.getString(slot.getColumnIndex("name")));
        assertEquals("0933444555", slot.getString(slot.getColumnIndex("number")));
        slot.close();
    }

    /**
     * A contact already on key 8 opens with its first number and that key preselected.
     */
    @Test
    public void contactOnAKeyHasItsNumberAndKeyPreselectedAndCancelWritesNothing() {
        TestPhone.providers();
        long alice = TestPhone.addContact("Alice Smith", false, "0911222333", "0911444555");
        SpeedDialTest.assign(8, alice);

        Activity editor = open(alice);
        assertEquals("Mobile: 0911222333",
                ((Button) editor.findViewById(R.id.numberButton)).getText().toString());
        assertEquals("8: Alice Smith",
                ((Button) editor.findViewById(R.id.locationButton)).getText().toString());
        choose(editor, R.id.locationButton, 0);
        assertTrue(editor.findViewById(com.htc.R.id.cmd_bar_btn_1).isEnabled());
        // Cancel after picking key 2 leaves slot 2 without a contact, so nothing was saved.
        editor.findViewById(com.htc.R.id.cmd_bar_btn_2).performClick();

        assertTrue(editor.isFinishing());
        Cursor slot = slot(2);
        assertTrue(slot.isNull(slot.getColumnIndex("raw_contact_id")));
        slot.close();
    }

    /**
     * With no data URI, the name and number extras fill the editor directly.
     */
    @Test
    public void intentWithoutDataShowsItsExtras() {
        TestPhone.providers();
        Activity editor = SpeedDialTest.startActivity(new Intent(EDIT).setType("vnd.android.cursor.item/contact")
                .putExtra("name", "Alice Smith").putExtra("number", "0911222333"));
        assertEquals("Alice Smith", ((TextView) editor.findViewById(R.id.text)).getText().toString());
        assertEquals("0911222333", ((Button) editor.findViewById(R.id.numberButton)).getText().toString());
    }

    @Test
    public void numbersAddedWhileAwayAreOfferedOnReturn() {
        TestPhone.providers();
        long alice = TestPhone.addContact("Alice Smith", false, "0911222333");
        ActivityController<EditSpeedDialEntryActivity> controller = Robolectric.buildActivity(
                EditSpeedDialEntryActivity.class, new Intent(EDIT, Uri.parse(
                "content://com.android.contacts/contacts/lookup/r" + alice + "/" + alice)));
        // The editor is paused while a second phone row is inserted. Resuming it must offer the
        // new number as the second entry.
        controller.setup().pause();
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, alice);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, "0911444555");
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, values);
        controller.resume();
        TestPhone.run(Duration.ofMillis(500));
        String[] numbers = choose(controller.get(), R.id.numberButton, 1);
        assertEquals("Mobile: 0911444555", numbers[1]);
    }

    /** A contact copied from the SIM card: its record number and the number's place in it. */
    static long addSimContact(String name, boolean starred, int recordNumber, int recordLocation,
            String number) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_TYPE, "com.anddroid.contacts.sim");
        raw.put(RawContacts.SOURCE_ID, String.valueOf(recordNumber));
        raw.put(RawContacts.STARRED, starred ? 1 : 0);
        ContentValues phone = new ContentValues();
        phone.put("data9", String.valueOf(recordLocation));
        return TestPhone.addContact(raw, name, phone, number);
    }

    /**
     * Builds a lookup URI from the contact id, as "lookup/r" followed by the id, a slash and the
     * id again.
     */
    static Activity open(long contactId) {
        return SpeedDialTest.startActivity(new Intent(EDIT, Uri.parse(
                "content://com.android.contacts/contacts/lookup/r" + contactId + "/" + contactId)));
    }

    /** Clicks the button and picks row which of the list it offers; returns the rows offered. */
    static String[] choose(Activity editor, int button, int which) {
        editor.findViewById(button).performClick();
        // Reads the latest dialog shown, so it must follow the click at once. Each row is the
        // string form of its adapter item.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String[] rows = new String[items.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = String.valueOf(items.getItemAtPosition(i));
        }
        // Clicks row which with a null view, using which as both the position and the id.
        items.performItemClick(null, which, which);
        return rows;
    }

    /**
     * Returns the key's row with the cursor already moved to its first row. The caller must close
     * it.
     */
    static Cursor slot(int location) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(
                HtcContactsContract.SpeedDial.CONTENT_URI + "/location/" + location), null, null, null, null);
        c.moveToFirst();
        return c;
    }
}
