/*
 * Drives the car-home grid of contacts from end to end. Each test seeds the providers through
 * TestPhone, docks, clicks a car-home button, and builds MakecallSelectPeopleActivity from the
 * intent that click started. It then waits on the loopers and on the grid's own threads before it
 * reads the list. A list row holds two slots, so cells are addressed by row and slot, and an odd
 * count leaves the last slot invisible. Taps are real touch events sent through the ListView, so
 * the grid's own touch handling decides whether a call, a default action or nothing is started.
 * The intents it starts are read back from the application's shadow.
 */
package com.android.htcdialer.carhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.htcdialer.R;
import com.android.htcdialer.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MakecallSelectPeopleActivityTest {

    /** Docks, presses a car home button and starts the grid it asks for. */
    private static Activity openGrid(int button) throws Exception {
        Activity home = CarHomeTest.dock().get();
        home.findViewById(button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(MakecallSelectPeopleActivity.class, intent).setup().get();
    }

    /** Lets the main looper and the grid's own threads work until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // This polls at most 100 times. Each round moves the loopers on by 100 ms of clock time
        // and also sleeps 20 ms of real time, because the grid's own threads do not follow the
        // shadow clock and need wall time to run.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            TestPhone.run(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A final 200 ms lets work posted by the last change settle. The assertion fails the test
        // if all 100 rounds ran out without the condition holding.
        TestPhone.run(Duration.ofMillis(200));
        assertTrue(condition.getAsBoolean());
    }

    private static ListView list(Activity grid) {
        // This relies on the grid's ListView being the first child of the LL_list container.
        return (ListView) ((ViewGroup) grid.findViewById(R.id.LL_list)).getChildAt(0);
    }

    private static View slot(Activity grid, int row, int slot) {
        // getChildAt counts only the rows now laid out, so row indexes are positions on screen,
        // not adapter positions.
        return ((ViewGroup) list(grid).getChildAt(row)).getChildAt(slot);
    }

    /** A finger goes down on the view in the list and comes up there. */
    private static void tap(Activity grid, View target) {
        Rect r = new Rect();
        // The target's drawing rect is moved into the list's coordinates, so both events land on
        // the target's center as the list sees it and the list routes them to that child.
        target.getDrawingRect(r);
        list(grid).offsetDescendantRectToMyCoords(target, r);
        long t = SystemClock.uptimeMillis();
        list(grid).dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        // Down and up at one point, 50 ms apart, make a short tap. The 500 ms run afterwards lets
        // whatever the list posted in response take effect before the test checks for a started
        // intent.
        list(grid).dispatchTouchEvent(
                MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        TestPhone.run(Duration.ofMillis(500));
    }

    private static Intent nextCall() {
        // Calls are started through the application, so they are read from the application's
        // shadow and not the activity's. A null result means nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void setDefaultAction(long contactId, String action) {
        ContentValues values = new ContentValues();
        // As the tests below write it, default_action is a label, an intent action and a data URI,
        // separated by pipes.
        values.put("default_action", action);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), values, null, null);
    }

    private static void addData(long rawId, String mimetype, String key, Object value) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimetype);
        // putObject lets the same helper store a byte array for the photo row.
        values.putObject(key, value);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, values);
    }

    private static void addPhone(long rawId, String number, boolean superPrimary) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_WORK);
        // The super-primary flag is what the last calling test uses to pick one number out of
        // several.
        values.put(Data.IS_SUPER_PRIMARY, superPrimary ? 1 : 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, values);
    }

    /** Gives the contact a photo and returns its encoded bytes. */
    private static byte[] addPhoto(long rawId) {
        // A 40 by 40 solid red PNG. Its byte length is later matched against the description of
        // the bitmap the grid shows.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        addData(rawId, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, png.toByteArray());
        return png.toByteArray();
    }

    /** What the photo shows: Robolectric's account of what was drawn into its bitmap. */
    private static String photoDrawing(View slot) {
        // The shadow's description records how the bitmap was made. A photo decoded from bytes
        // mentions its byte count, and the placeholder mentions its drawable resource name.
        Bitmap shown = ((BitmapDrawable) ((ImageView) slot.findViewById(R.id.favorites_photo))
                .getDrawable()).getBitmap();
        return shadowOf(shown).getDescription();
    }

    @Test
    public void favoritesShowsTheStarredContactsTwoARow() throws Exception {
        TestPhone.providers();
        TestPhone.addContact("Alice Smith", true, "0911222333");
        TestPhone.addContact("Bob Jones", true);
        long carol = TestPhone.addContact("Carol White", true, "0933444555");
        TestPhone.addContact("Dan Brown", false, "0944555666");
        byte[] photo = addPhoto(carol);
        setDefaultAction(carol, "PhoneWork|android.intent.action.CALL|tel:0933444555");
        Activity grid = openGrid(R.id.Favorites);
        // The numbers' types come from a pass over the contacts after the grid shows.
        await(() -> list(grid).getChildCount() == 2 && slot(grid, 0, 0)
                .findViewById(R.id.action_image).getVisibility() == View.VISIBLE);

        // Four contacts are added but only three are starred, so there are two rows: the first
        // holds the first two starred contacts, and the second holds the third contact and an
        // invisible slot.
        View alice = slot(grid, 0, 0);
        View bob = slot(grid, 0, 1);
        View carolSlot = slot(grid, 1, 0);
        assertEquals("Alice Smith", ((TextView) alice.findViewById(R.id.favorites_name)).getText());
        assertEquals(grid.getDrawable(com.htc.R.drawable.common_app_people_icon_call_mobile_matrix)
                .getConstantState(), ((ImageView) alice.findViewById(R.id.action_image))
                .getDrawable().getConstantState());
        // A contact without a photo shows the placeholder drawable. The trailing space stops a
        // longer resource name with the same start from matching.
        assertTrue(photoDrawing(alice).contains("drawable/navipanel_bg_people "));
        assertEquals("Bob Jones", ((TextView) bob.findViewById(R.id.favorites_name)).getText());
        // A starred contact with no number gets no action icon and a gray name.
        assertEquals(View.INVISIBLE, bob.findViewById(R.id.action_image).getVisibility());
        assertEquals(grid.getColor(R.color.car_home_text_gray_color),
                ((TextView) bob.findViewById(R.id.favorites_name)).getCurrentTextColor());
        assertEquals("Carol White", ((TextView) carolSlot.findViewById(R.id.favorites_name)).getText());
        assertTrue(photoDrawing(carolSlot).contains("Bitmap for " + photo.length + " bytes"));
        // The work icon follows the PhoneWork label of the default action, although TestPhone
        // stored the number with the mobile type.
        assertEquals(grid.getDrawable(com.htc.R.drawable.common_app_people_icon_call_work_matrix)
                .getConstantState(), ((ImageView) carolSlot.findViewById(R.id.action_image))
                .getDrawable().getConstantState());
        assertEquals(View.INVISIBLE, slot(grid, 1, 1).getVisibility());
    }

    @Test
    public void tappingAPhotoCallsThePrimaryNumberOrStartsTheDefaultAction() throws Exception {
        TestPhone.providers();
        TestPhone.addContact("Alice Smith", true, "0911222333");
        long bob = TestPhone.addContact("Bob Jones", true, "0922333444");
        setDefaultAction(bob, "PhoneWork|android.intent.action.VIEW|http://example.com/bob");
        Activity grid = openGrid(R.id.Favorites);
        // Two starred contacts fill exactly one row.
        await(() -> list(grid).getChildCount() == 1);

        tap(grid, slot(grid, 0, 0).findViewById(R.id.favorites_photo));
        Intent call = nextCall();
        // Without a default action, the photo places a privileged call to the contact's number and
        // carries the contact's name as an extra.
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        assertEquals("tel:0911222333", call.getDataString());
        assertEquals("Alice Smith", call.getStringExtra("name"));

        tap(grid, slot(grid, 0, 1).findViewById(R.id.favorites_photo));
        Intent action = nextCall();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals("http://example.com/bob", action.getDataString());
        // A default action takes the place of the call: its action and data are used as written,
        // and personId carries the contact id as a string.
        assertEquals(String.valueOf(bob), action.getStringExtra("personId"));
    }

    @Test
    public void callHistoryShowsRecentCallsAndTappingOneCallsItsNumber() throws Exception {
        TestPhone.providers();
        byte[] photo = addPhoto(TestPhone.addContact("Alice Smith", false, "0911222333"));
        TestPhone.addCall("0911222333", 2000L, CallLog.Calls.MISSED_TYPE);
        // One call is from a saved contact and one from an unknown number, so they fill one row.
        // The later date, 2000, comes first in the row.
        TestPhone.addCall("0955666777", 1000L, CallLog.Calls.OUTGOING_TYPE);
        // The history grid reads the service's preloaded call log, so the service is started after
        // the calls exist and its cache includes them.
        TestPhone.startService();
        Activity grid = openGrid(R.id.Callhistory);
        await(() -> list(grid).getChildCount() == 1);

        View alice = slot(grid, 0, 0);
        View stranger = slot(grid, 0, 1);
        assertEquals("Alice Smith", ((TextView) alice.findViewById(R.id.favorites_name)).getText());
        assertTrue(photoDrawing(alice).contains("Bitmap for " + photo.length + " bytes"));
        // The caller with no contact gets the placeholder photo, and below, its number stands in
        // for the name.
        assertTrue(photoDrawing(stranger).contains("drawable/navipanel_bg_people "));
        assertEquals(grid.getDrawable(com.htc.R.drawable.people_browse_callhistory_misscall)
                .getConstantState(), ((ImageView) alice.findViewById(R.id.recent_calls_image))
                .getDrawable().getConstantState());
        assertEquals("0955666777", ((TextView) stranger.findViewById(R.id.favorites_name)).getText());
        assertEquals(grid.getDrawable(com.htc.R.drawable.people_browse_callhistory_outgoing)
                .getConstantState(), ((ImageView) stranger.findViewById(R.id.recent_calls_image))
                .getDrawable().getConstantState());

        tap(grid, stranger.findViewById(R.id.favorites_photo));
        Intent call = nextCall();
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        assertEquals("tel:0955666777", call.getDataString());
    }

    @Test
    public void theSearchKeyStartsTheContactsSearch() throws Exception {
        TestPhone.providers();
        TestPhone.addContact("Alice Smith", true, "0911222333");
        Activity grid = openGrid(R.id.Favorites);
        View decor = grid.getWindow().getDecorView();
        // Search key down and up are sent to the decor view, so they pass through the window's key
        // handling as a hardware key would.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        Intent search = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(Contacts.CONTENT_URI, search.getData());
    }

    @Test
    public void ofSeveralNumbersOnlyTheSuperPrimaryOneIsCalled() throws Exception {
        TestPhone.providers();
        long eve = TestPhone.addContact("Eve Adams", true);
        addPhone(eve, "0911000001", false);
        // The first contact has two numbers and neither is super-primary. The second contact has
        // its second number marked super-primary.
        addPhone(eve, "0911000002", false);
        long frank = TestPhone.addContact("Frank Moore", true);
        addPhone(frank, "0922000001", false);
        addPhone(frank, "0922000002", true);
        // The SMS default action does not win here: tapping this contact below dials its
        // super-primary number.
        setDefaultAction(frank, "SMS|android.intent.action.SENDTO|sms:0922000001");
        Activity grid = openGrid(R.id.Favorites);
        await(() -> list(grid).getChildCount() == 1);
        // With two numbers and no primary one, the first contact shows no action icon, and a tap
        // on it starts nothing.
        assertEquals(View.INVISIBLE, slot(grid, 0, 0).findViewById(R.id.action_image).getVisibility());
        assertEquals(View.VISIBLE, slot(grid, 0, 1).findViewById(R.id.action_image).getVisibility());

        tap(grid, slot(grid, 0, 0).findViewById(R.id.favorites_photo));
        assertNull(nextCall());
        tap(grid, slot(grid, 0, 1).findViewById(R.id.favorites_photo));
        Intent call = nextCall();
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        assertEquals("tel:0922000002", call.getDataString());
    }

    @Test
    public void onlyAPhotoOfAContactWithANumberPlacesACall() throws Exception {
        TestPhone.providers();
        TestPhone.addContact("Alice Smith", true, "0911222333");
        TestPhone.addContact("Bob Jones", true);
        Activity grid = openGrid(R.id.Favorites);
        await(() -> list(grid).getChildCount() == 1);

        // A tap on the name and not the photo starts nothing. A tap on the photo of a contact with
        // no number starts nothing either.
        tap(grid, slot(grid, 0, 0).findViewById(R.id.favorites_name));
        assertNull(nextCall());
        tap(grid, slot(grid, 0, 1).findViewById(R.id.favorites_photo));
        assertNull(nextCall());
    }

    @Test
    public void callHistoryGroupsANumbersCallsAndLeavesOutUnknownCallers() throws Exception {
        TestPhone.providers();
        TestPhone.addCall("0955666777", 1000L, CallLog.Calls.OUTGOING_TYPE);
        // This test treats the number -2 as an unknown caller, and the history leaves it out.
        TestPhone.addCall("-2", 2000L, CallLog.Calls.INCOMING_TYPE);
        // The same digits written with separators group with the earlier outgoing call into one
        // cell. That cell shows the newest call's formatting and its incoming icon.
        TestPhone.addCall("0955-666-777", 3000L, CallLog.Calls.INCOMING_TYPE);
        TestPhone.startService();
        Activity grid = openGrid(R.id.Callhistory);
        await(() -> list(grid).getChildCount() == 1);

        View cell = slot(grid, 0, 0);
        assertEquals("0955-666-777", ((TextView) cell.findViewById(R.id.favorites_name)).getText());
        assertEquals(grid.getDrawable(com.htc.R.drawable.people_browse_callhistory_incoming)
                .getConstantState(), ((ImageView) cell.findViewById(R.id.recent_calls_image))
                .getDrawable().getConstantState());
        // There is only one cell, so the second slot of the single row is hidden.
        assertEquals(View.INVISIBLE, slot(grid, 0, 1).getVisibility());
    }

    @Test
    public void theGridClosesWhenItsFavoritesAreGone() throws Exception {
        TestPhone.providers();
        long alice = TestPhone.addContact("Alice Smith", true, "0911222333");
        Activity home = CarHomeTest.dock().get();
        home.findViewById(R.id.Favorites).performClick();
        // The controller is kept so the test can pause and resume the grid around the change to
        // the data.
        ActivityController<MakecallSelectPeopleActivity> controller = Robolectric.buildActivity(
                MakecallSelectPeopleActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        await(() -> list(controller.get()).getChildCount() == 1);

        controller.pause();
        ContentValues values = new ContentValues();
        values.put("starred", 0);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContentUris.withAppendedId(Contacts.CONTENT_URI, alice), values, null, null);
        controller.resume();
        await(() -> controller.get().isFinishing());
    }
}
