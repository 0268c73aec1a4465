/*
 * Tests the speed-dial list screen, its context menu and add flow, and the long press on a Dialer
 * key. Slots are filled through assign(), which writes raw_contact_id and data_id into the
 * SpeedDial row whose id is the key number minus one. SIM contacts come from the
 * EditSpeedDialEntryTest helpers. openList() and startActivity() resolve a VIEW intent by the
 * provider's MIME type and build the activity that matches it. contextMenu() opens a row's context
 * menu and picks an item by its title, and list-row clicks use performItemClick with the row's
 * position and id.
 */
package com.android.htcdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.HtcContactsContract;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialTest {

    @Test
    public void dialerMenuOpensTheListWithAddVoicemailAndSlotRows() {
        TestPhone.providers();
        long alice = TestPhone.addContact("Alice Smith", false, "0911222333");
        // Key 5 is written to SpeedDial row id 4.
        assign(5, alice);
        // With a voicemail number set, the list gets a Voicemail row on key 1.
        shadowOf(TelephonyManager.getDefault()).setVoiceMailNumber("123");
        Dialer dialer = Robolectric.buildActivity(Dialer.class).setup().get();
        // The menu item only starts the list; the started intent is handed to startActivity to
        // build it.
        shadowOf(dialer).clickMenuItem(Dialer.OPTION_MENU_ITEM_SPEED_DIAL);

        Activity list = startActivity(shadowOf(dialer).getNextStartedActivity());
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Three rows appear: "Add new", Voicemail on key 1 and Alice on key 5; unassigned keys are
        // not listed.
        assertEquals(3, rows.getChildCount());
        assertEquals("Add new", text(rows.getChildAt(0), R.id.PrimaryText));
        assertEquals("1", text(rows.getChildAt(1), R.id.text_location));
        assertEquals("Voicemail", text(rows.getChildAt(1), R.id.primaryText));
        assertEquals("123", text(rows.getChildAt(1), R.id.secondaryText));
        assertEquals("5", text(rows.getChildAt(2), R.id.text_location));
        assertEquals("Alice Smith", text(rows.getChildAt(2), R.id.primaryText));
        // The secondary text joins the phone type label and the number.
        assertEquals("Mobile: 0911222333", text(rows.getChildAt(2), R.id.secondaryText));
    }

    @Test
    public void tappingASlotOrItsContextMenuCallCallsItsNumberAndVoicemailRowCallsVoicemail() {
        TestPhone.providers();
        long alice = TestPhone.addContact("Alice Smith", false, "0911222333");
        assign(5, alice);
        shadowOf(TelephonyManager.getDefault()).setVoiceMailNumber("123");

        Activity list = openList();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Row 2 is key 5, and a tap places a privileged call with the contact's name as an extra
        // and then closes the list.
        rows.performItemClick(rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        assertEquals("tel:0911222333", call.getDataString());
        assertEquals("Alice Smith", call.getStringExtra("name"));
        assertTrue(list.isFinishing());

        list = openList();
        rows = (ListView) list.findViewById(android.R.id.list);
        // The context menu's "Call" dials the same number as a tap does.
        contextMenu(rows, 2, "Call");
        call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:0911222333", call.getDataString());

        list = openList();
        rows = (ListView) list.findViewById(android.R.id.list);
        // The Voicemail row calls a "voicemail:" URI instead of a tel: number.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        assertEquals("voicemail", call.getData().getScheme());
    }

    @Test
    public void contextMenuDeleteClearsTheSlotAndTheListDropsIt() {
        TestPhone.providers();
        assign(3, TestPhone.addContact("Alice Smith", false, "0911222333"));
        assign(7, TestPhone.addContact("Bob Jones", false, "0922333444"));
        // With no voicemail number the Voicemail row is left out, so row 1 is the first assigned
        // key.
        shadowOf(TelephonyManager.getDefault()).setVoiceMailNumber(null);
        // a SIM contact's slot has a record number and a NULL data_id
        Activity editor = EditSpeedDialEntryTest.open(
                EditSpeedDialEntryTest.addSimContact("Carol SIM", false, 7, 3, "0933444555"));
        // The first location choice is saved with the editor's first command-bar button; Carol's
        // slot then lists ahead of Alice's.
        EditSpeedDialEntryTest.choose(editor, R.id.locationButton, 0);
        editor.findViewById(com.htc.R.id.cmd_bar_btn_1).performClick();

        Activity list = openList();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // The first delete removes row 2, after which Carol moves to row 1; the 500 ms runs let
        // the list requery.
        contextMenu(rows, 2, "Delete");
        TestPhone.run(Duration.ofMillis(500));
        assertEquals("Carol SIM", text(rows.getChildAt(1), R.id.primaryText));
        contextMenu(rows, 1, "Delete");
        TestPhone.run(Duration.ofMillis(500));

        // Only "Add new" and Bob remain.
        assertEquals(2, rows.getChildCount());
        assertEquals("Bob Jones", text(rows.getChildAt(1), R.id.primaryText));
        Cursor slot = EditSpeedDialEntryTest.slot(3);
        // A deleted slot keeps its row in the provider, but its contact columns become NULL.
        assertTrue(slot.isNull(slot.getColumnIndex("raw_contact_id")));
        assertTrue(slot.isNull(slot.getColumnIndex("name")));
        slot.close();
        slot = EditSpeedDialEntryTest.slot(2);
        // Clearing a SIM contact's slot also nulls its record number.
        assertTrue(slot.isNull(slot.getColumnIndex("recordNumber")));
        slot.close();
    }

    @Test
    public void addRowOrMenuAddPicksAContactAndOpensTheEditorForIt() {
        TestPhone.providers();
        long alice = TestPhone.addContact("Alice Smith", false, "0911222333");
        shadowOf(TelephonyManager.getDefault()).setVoiceMailNumber(null);

        Activity list = openList();
        // Menu.FIRST is the add item, and it starts a contact pick for a result.
        shadowOf(list).clickMenuItem(Menu.FIRST);
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        pick = shadowOf(list).getNextStartedActivityForResult().intent;
        // Tapping the "Add new" row starts a pick of contacts that have a phone, and the list
        // stays open while it waits.
        assertEquals("content://com.android.contacts/contacts?onlyPhone=true", pick.getDataString());
        assertFalse(list.isFinishing());

        // The result's lookup URI uses the raw contact id as both lookup key and id, which is
        // enough for the list to find Alice.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.contacts/contacts/lookup/r" + alice + "/" + alice)));
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals("com.android.htccontacts.action.EDIT_SPEED_DIAL", edit.getAction());
        // Once a contact is picked, the list starts the edit action, finishes, and the edit intent
        // resolves to the editor activity.
        assertTrue(list.isFinishing());
        assertTrue(startActivity(edit) instanceof EditSpeedDialEntryActivity);
    }

    @Test
    public void longPressOnAKeyWithAnEmptyFieldCallsItsSlotAndAnEmptySlotTypesTheDigit() {
        TestPhone.providers();
        assign(5, TestPhone.addContact("Alice Smith", false, "0911222333"));
        Dialer dialer = Robolectric.buildActivity(Dialer.class).setup().get();
        // The dialer gets 500 ms before the first long press.
        TestPhone.run(Duration.ofMillis(500));

        // With an empty field, a long press on 5 calls the number on key 5 and returns true.
        assertTrue(dialer.findViewById(R.id.five).performLongClick());
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        assertEquals("tel:0911222333", call.getDataString());
        assertEquals("Alice Smith", call.getStringExtra("name"));

        assertTrue(dialer.findViewById(R.id.four).performLongClick());
        // Key 4 has no slot, so the long press types its digit instead.
        assertEquals("4", ((TextView) dialer.findViewById(android.R.id.edit)).getText().toString());
        assertTrue(dialer.findViewById(R.id.five).performLongClick());
        // Once the field holds text, even key 5, which has a slot, only types its digit and starts
        // no call.
        assertEquals("45", ((TextView) dialer.findViewById(android.R.id.edit)).getText().toString());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void slotHoldingASimRecordIsListedAndCallsItsNumber() {
        TestPhone.providers();
        EditSpeedDialEntryTest.addSimContact("Carol SIM", false, 7, 3, "0933444555");
        ContentValues record = new ContentValues();
        // Setting recordNumber and recordLocation on row id 3 turns the slot into a SIM record.
        record.put("recordNumber", 7);
        record.put("recordLocation", 3);
        RuntimeEnvironment.getApplication().getContentResolver().update(ContentUris.withAppendedId(
                HtcContactsContract.SpeedDial.CONTENT_URI, 3), record, null, null);
        shadowOf(TelephonyManager.getDefault()).setVoiceMailNumber(null);

        Activity list = openList();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Row id 3 is shown as key 4, the reverse of assign's location - 1.
        assertEquals("4", text(rows.getChildAt(1), R.id.text_location));
        assertEquals("Carol SIM", text(rows.getChildAt(1), R.id.primaryText));
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:0933444555", call.getDataString());
    }

    @Test
    public void pickedStarredSimContactIsHandedOnWithItsAccountTypeAndACancelledPickOpensNothing() {
        TestPhone.providers();
        // The SIM contact is starred; the editor must still get its number.
        long carol = EditSpeedDialEntryTest.addSimContact("Carol SIM", true, 7, 3, "0933444555");
        shadowOf(TelephonyManager.getDefault()).setVoiceMailNumber(null);

        Activity list = openList();
        shadowOf(list).clickMenuItem(Menu.FIRST);
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        // The pick is cleared from the started list so that the null check that follows only sees
        // what the cancel started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(list).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled pick starts nothing and leaves the list open.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        assertFalse(list.isFinishing());

        shadowOf(list).clickMenuItem(Menu.FIRST);
        pick = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.contacts/contacts/lookup/r" + carol + "/" + carol)));
        Intent edit = shadowOf(list).getNextStartedActivity();
        // The edit URI carries the SIM account type as a query parameter.
        assertEquals("com.anddroid.contacts.sim", edit.getData().getQueryParameter("account_type"));
        Activity editor = startActivity(edit);
        // The editor's number button shows the SIM contact's number.
        assertEquals("0933444555", text(editor.getWindow().getDecorView(), R.id.numberButton));
    }

    private static Activity openList() {
        return startActivity(new Intent(Intent.ACTION_VIEW, HtcContactsContract.SpeedDial.CONTENT_URI));
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private static void contextMenu(ListView rows, int position, String title) {
        // Robolectric shows the context menu as an AlertDialog whose list items are MenuItems.
        rows.showContextMenuForChild(rows.getChildAt(position));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Titles are CharSequences, so they are compared as Strings; a missing title ends in
            // an AssertionError.
            if (title.equals(String.valueOf(((MenuItem) items.getItemAtPosition(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }

    /** Starts the activity the intent resolves to, with the type the provider gives its data. */
    static Activity startActivity(Intent intent) {
        // setDataAndType keeps the URI, which setType alone would clear, and adds the MIME type
        // the provider reports, which activity resolution matches on.
        intent.setDataAndType(intent.getData(), intent.resolveType(RuntimeEnvironment.getApplication()));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        Class<? extends Activity> cls;
        try {
            // The resolved name is loaded and checked to be an Activity before it is built.
            cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Each opened screen gets 500 ms to load its data before the test reads it.
        TestPhone.run(Duration.ofMillis(500));
        return activity;
    }

    /** Puts the first number of the raw contact on the key, as the provider stores it. */
    static void assign(int location, long rawContactId) {
        // Takes the first Phone row of the raw contact, so the contact needs at least one number.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone._ID }, Phone.RAW_CONTACT_ID + "=" + rawContactId, null, null);
        c.moveToFirst();
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawContactId);
        values.put("data_id", c.getLong(0));
        c.close();
        // The row id is the key minus one: for example, key 5 updates SpeedDial row 4.
        RuntimeEnvironment.getApplication().getContentResolver().update(ContentUris.withAppendedId(
                HtcContactsContract.SpeedDial.CONTENT_URI, location - 1), values, null, null);
    }

    private static String text(View row, int id) {
        // Reads a TextView's text by id, so a row without that id fails the cast with a
        // NullPointerException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
