/*
 * Drives the Dialer activity under Robolectric and checks what it lists, marks, dials, starts and
 * broadcasts. Input arrives through the keypad views, hard keys, touch gestures and launch
 * intents. Every test begins with the same two contacts (the second one starred) and one incoming
 * call, which setUp writes through TestPhone. Most tests then call openReady, which starts the
 * dialer service before opening the launcher intent, so the list is already filled at the first
 * assertion. The helpers press, touch, swipe and key hand events on the way the framework would.
 * The remaining helpers read the field, list rows, selection and marked spans back.
 */
package com.android.htcdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.htcdialer.util.PhotoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialerScreenTest {
    /**
     * Robolectric's application; its shadow records every started activity and broadcast that the
     * assertions read.
     */
    private Application app;
    /**
     * Holds the activity that open created most recently; it stays null in tests that never call
     * open.
     */
    private ActivityController<Dialer> controller;
    private Dialer dialer;

    /**
     * Runs before each test, so each one starts from fresh providers with exactly these three
     * entries. The star on the second contact and the single call are what give the default list
     * its favourite and recent rows.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestPhone.providers();
        TestPhone.addContact("Alice Smith", false, "0911222333");
        TestPhone.addContact("Bob Jones", true, "0922333444");
        TestPhone.addCall("0933444555", 1000L, CallLog.Calls.INCOMING_TYPE);
    }

    @After
    public void tearDown() {
        // A test that opens the dialer twice destroys the first activity itself, so this only
        // cleans up the last one.
        if (controller != null) {
            controller.pause().stop().destroy(); // the dialer's pause gives back the held syncs
        }
    }

    /**
     * A plain launcher start, with the service started only after the activity is already open.
     */
    @Test
    public void opensFromLauncherWithHintThenDefaultList() {
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        TextView hint = (TextView) dialer.findViewById(R.id.defaultHint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(dialer.getString(R.string.smartSearchHint), hint.getText().toString());
        assertEquals(View.GONE, dialer.findViewById(R.id.userInputLayout).getVisibility());

        // The list is checked only after the service starts, so these assertions cover a list that
        // fills in after the activity appears.
        TestPhone.startService();
        // recent calls, then favourites, then contacts
        assertEquals(3, dialer.getListAdapter().getCount());
        // Each adapter item is an int array, and only its first element is compared for these
        // three rows.
        assertEquals(100, row(0)[0]);
        assertEquals(103, row(1)[0]);
        assertEquals(102, row(2)[0]);
        // The call row shows its number in text2, and the starred row shows its name in text1.
        assertEquals("0933444555", line(0, android.R.id.text2).toString());
        assertEquals("Bob Jones", line(1, android.R.id.text1).toString());
    }

    /**
     * A long press on backspace clears the whole field, so each new query starts from an empty
     * field.
     */
    @Test
    public void typingShowsMarkedMatchesAndSaveButtonWithoutMatch() {
        openReady();
        press(R.id.zero, R.id.nine);
        assertEquals("09", field());
        // "09" is a prefix of every stored number, so all three rows stay. The call row's number
        // is marked from index 0 to 2.
        assertEquals(3, dialer.getListAdapter().getCount());
        assertEquals(100, row(0)[0]);
        assertMarked(line(0, android.R.id.text2), 0, 2);

        dialer.findViewById(R.id.backspace).performLongClick();
        press(R.id.two, R.id.five, R.id.four); // A-l-i
        assertEquals(1, dialer.getListAdapter().getCount());
        assertEquals("Alice Smith", line(0, android.R.id.text1).toString());
        // The three letter keys match the first three characters of the first contact's name, so
        // exactly those characters are marked.
        assertMarked(line(0, android.R.id.text1), 0, 3);

        dialer.findViewById(R.id.backspace).performLongClick();
        // Five eights still leave the save button hidden. The sixth eight leaves no row at all,
        // which hides the list and shows the save button.
        press(R.id.eight, R.id.eight, R.id.eight, R.id.eight, R.id.eight);
        View save = dialer.findViewById(R.id.saveContact);
        assertEquals(View.GONE, save.getVisibility());
        press(R.id.eight);
        assertEquals(0, dialer.getListAdapter().getCount());
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(View.GONE, dialer.getListView().getVisibility());
    }

    /**
     * Covers four ways to place a call. Each is checked through the next activity the application
     * started.
     */
    @Test
    public void callsTypedNumberOnlyMatchLastCallAndTappedRow() {
        openReady();
        press(R.id.one, R.id.two, R.id.three);
        // The control centre button dials the typed digits as a plain tel: URI.
        dialer.findViewById(R.id.control_center).performClick();
        assertCall("tel:123");
        TestPhone.run(Duration.ofSeconds(2)); // the field drops back to the hint

        // These ten digits equal one contact's stored number exactly. The call key then dials that
        // contact's phone data row and passes the name as an extra, instead of a tel: URI.
        press(R.id.zero, R.id.nine, R.id.one, R.id.one, R.id.two, R.id.two, R.id.two,
                R.id.three, R.id.three, R.id.three);
        key(KeyEvent.KEYCODE_CALL);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        assertTrue(call.getData().toString().startsWith("content://com.android.contacts/data/phones/"));
        assertEquals("Alice Smith", call.getStringExtra("name"));

        // With the field emptied, the call key dials the number of the most recent call log entry.
        dialer.findViewById(R.id.backspace).performLongClick();
        TestPhone.run(Duration.ofMillis(300));
        key(KeyEvent.KEYCODE_CALL);
        assertCall("tel:0933444555");

        // The click on position 1, which is the starred contact, dials its number and passes its
        // name.
        ListView list = dialer.getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Bob Jones", assertCall("tel:0922333444").getStringExtra("name"));
    }

    /**
     * Repeated star presses replace the last character, cycling through "*", "p" and "w". After
     * the 1500 ms wait, a new star press appends a fresh "*" instead.
     */
    @Test
    public void backspaceStarCyclingAndPlus() {
        openReady();
        press(R.id.five, R.id.six);
        press(R.id.backspace);
        assertEquals("5", field());
        press(R.id.star);
        assertEquals("5*", field());
        press(R.id.star);
        assertEquals("5p", field());
        press(R.id.star);
        assertEquals("5w", field());
        assertEquals("5:14:", dialer.getSearchModule().getClicked());
        TestPhone.run(Duration.ofMillis(1500));
        press(R.id.star);
        assertEquals("5w*", field());
        // A long press on zero must report that it was handled and appends "+".
        assertTrue(dialer.findViewById(R.id.zero).performLongClick());
        assertEquals("5w*+", field());
        dialer.findViewById(R.id.backspace).performLongClick();
        assertEquals("", field());
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.defaultHint).getVisibility());
    }

    /**
     * Opens the dialer twice, once with a dial intent and once with a view intent in edit mode.
     */
    @Test
    public void dialIntentPutsNumberInFieldAndEditModeKeepsIt() {
        TestPhone.startService();
        open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0911222333")));
        // The prefilled number is compared trimmed. The first key press replaces that number with
        // the digit, instead of appending to it.
        assertEquals("0911222333", field().trim());
        press(R.id.seven);
        assertEquals("7", field());
        // The first activity is shut down here, because the next open overwrites controller and
        // dialer and tearDown only sees the last activity.
        controller.pause().stop().destroy();

        // With the edit_mode extra, the number is kept for editing. The list stays hidden, and a
        // key press appends to the number.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0911222333")).putExtra("edit_mode", true));
        assertEquals("0911222333", field().trim());
        assertEquals(View.GONE, dialer.getListView().getVisibility());
        press(R.id.seven);
        assertEquals("09112223337", field().trim());
    }

    /**
     * The left task bar button toggles the keypad on and off.
     */
    @Test
    public void keypadHidesAndShowsFromTaskBarFlingAndListScroll() {
        openReady();
        View keypad = dialer.findViewById(R.id.linearlayout_key_pad);
        View left = dialer.findViewById(R.id.control_left_button);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        left.performClick();
        assertEquals(View.GONE, keypad.getVisibility());
        left.performClick();
        assertEquals(View.VISIBLE, keypad.getVisibility());

        // A 300-pixel downward drag that starts on the five key hides the keypad. The field stays
        // empty, so the touch did not also enter a digit.
        swipe(dialer.findViewById(R.id.five), 300);
        assertEquals(View.GONE, keypad.getVisibility());
        assertEquals("", field());
        left.performClick();
        assertEquals(View.VISIBLE, keypad.getVisibility());

        // A 200-pixel drag over the list hides the keypad as well.
        swipe(dialer.getListView(), 200);
        assertEquals(View.GONE, keypad.getVisibility());
    }

    /**
     * Each of the three triggers must start the tips activity. getNextStartedActivity takes each
     * start off the queue in order.
     */
    @Test
    public void tipsOpenFromHintMenuAndSearchKeyAndShowTwoHints() {
        openReady();
        dialer.findViewById(R.id.hintArea).performClick();
        assertTips(shadowOf(app).getNextStartedActivity());
        // The menu item's id is Menu.FIRST plus 6, and clickMenuItem must report that the item was
        // handled.
        assertTrue(shadowOf(dialer).clickMenuItem(Menu.FIRST + 6));
        assertTips(shadowOf(app).getNextStartedActivity());
        key(KeyEvent.KEYCODE_SEARCH);
        Intent tips = shadowOf(app).getNextStartedActivity();
        assertTips(tips);

        // The tips activity is built from the very intent the search key started. Its two hint
        // texts must each quote their resource string.
        SmartSearchHint hint = Robolectric.buildActivity(SmartSearchHint.class, tips).setup().get();
        String hint2 = ((TextView) hint.findViewById(R.id.hint2)).getText().toString();
        String hint3 = ((TextView) hint.findViewById(R.id.hint3)).getText().toString();
        assertTrue(hint2.contains("\"" + hint.getString(R.string.smart_search_hint_number) + "\""));
        assertTrue(hint3.contains("\"" + hint.getString(R.string.smart_search_hint_name) + "\""));
        // The search key inside the tips screen finishes it.
        key(hint, KeyEvent.KEYCODE_SEARCH);
        assertTrue(hint.isFinishing());
    }

    /**
     * Turns automatic sync on for three authorities. Opening the dialer must turn all of them off
     * and send the pause broadcast; pausing it must turn them back on and send the resume
     * broadcast.
     */
    @Test
    public void syncIsHeldBackWhileDialerIsInFront() {
        Account account = new Account("me@example.com", "com.example");
        shadowOf(AccountManager.get(app)).addAccount(account);
        String[] authorities = {"com.android.contacts", "gmail-ls", "calendar"};
        for (String authority : authorities) {
            ContentResolver.setSyncAutomatically(account, authority, true);
        }
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        for (String authority : authorities) {
            assertFalse(authority, ContentResolver.getSyncAutomatically(account, authority));
        }
        assertTrue(broadcasts().contains("com.htc.eas.intent.pauseSync"));

        controller.pause();
        for (String authority : authorities) {
            assertTrue(authority, ContentResolver.getSyncAutomatically(account, authority));
        }
        assertTrue(broadcasts().contains("com.htc.eas.intent.resumeSync"));
    }

    /**
     * The extra contact matches neither query, so each query still leaves exactly one row.
     */
    @Test
    public void markingCoversTheMatchedLaterWordAndSeparatorsInsideMatchedDigits() {
        TestPhone.addContact("Dave Brown", false, "02-2345-6789");
        openReady();
        press(R.id.seven, R.id.six, R.id.four); // S-m-i
        assertEquals(1, dialer.getListAdapter().getCount());
        // In the first contact's name, the second word starts at index 6, after five letters and a
        // space. The three matched letters are therefore marked from 6 to 9.
        assertMarked(line(0, android.R.id.text1), 6, 9);

        dialer.findViewById(R.id.backspace).performLongClick();
        press(R.id.zero, R.id.two, R.id.two);
        assertEquals(1, dialer.getListAdapter().getCount());
        assertEquals("02-2345-6789", line(0, android.R.id.text2).toString());
        // The keys 0, 2, 2 match "02-2345-6789" at characters 0, 1 and 3. The separator at index 2
        // lies inside the match, so the span runs from 0 to 4.
        assertMarked(line(0, android.R.id.text2), 0, 4);
    }

    /**
     * With a hard keyboard, the call key turns each letter into its keypad digit while "p" and "w"
     * stay. For example, F, L, O, W, E, R, S become 3, 5, 6, 9, 3, 7, 7. Passing null to
     * assertCall checks only the action.
     */
    @Test
    public void callTurnsLettersIntoKeypadDigitsButKeepsPauseAndWait() {
        TestPhone.hardKeyboard(true);
        TestPhone.startService();
        open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1-800-FLOWERSpw")));
        key(KeyEvent.KEYCODE_CALL);
        assertEquals("1-800-3569377pw", assertCall(null).getData().getSchemeSpecificPart().trim());
    }

    /**
     * The outgoing call at time 2000 is newer than the setUp call, so it is row 0. Element 2 of a
     * row holds the index of the selected number.
     */
    @Test
    public void leftAndRightStepThroughTheSelectedRowsNumbersAndWrap() {
        TestPhone.addContact("Carol White", false, "0955111222", "0955333444");
        TestPhone.addCall("0955111222", 2000L, CallLog.Calls.OUTGOING_TYPE);
        openReady();
        assertEquals(-1, row(0)[2]); // the call's own number
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(dialer.getListView().hasFocus());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("0955111222", selection());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("0955333444", selection());
        // The third press wraps the index back to -1. The selection shows the first number again
        // because the call was made to that number.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(-1, row(0)[2]);
        assertEquals("0955111222", selection());
        // Going left from -1 wraps to the last index, 1, which is the contact's second number.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, row(0)[2]);
        assertEquals("0955333444", selection());
    }

    /**
     * Nothing is asserted after addContactPhoto, so the test passes as long as the release after
     * the flush, the scrap of the row and the release into the new cache all return normally.
     */
    @Test
    public void photoCacheKeepsANewPhotoAndOutlivesItsFlush() {
        PhotoUtils photos = PhotoUtils.getUtility("test");
        photos.acquireContactPhotoCache(app);
        assertNotNull(photos.addContactPhoto(photos.getKey(1),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        // The loop runs 51 times, for i from 0 to 50 inclusive.
        for (int i = 0; i <= 50; i++) { // the free keys outgrow their first fifty slots
            photos.releaseContactPhoto(photos.getKey(1));
        }
        photos.releaseontactPhotoCache(app); // the last user leaves: the cache is flushed

        // A list row that gives its own number is scrapped after the flush.
        class Row extends View implements PhotoUtils.Numbered {
            Row() {
                super(app);
            }

            public long getNumber() {
                return 1;
            }
        }
        ListView list = new ListView(app);
        // Installs the cache's recycler listener, so rows scrapped from this list reach the cache.
        photos.delicateRecyclerListener(list);
        list.setAdapter(new ArrayAdapter<String>(app, 0, new String[] {"row"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return new Row();
            }
        });
        // An exact 100 by 100 measure and layout makes the list create its one row. reclaimViews
        // then passes that row to the recycler listener as a scrapped view.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);
        list.reclaimViews(new ArrayList<View>());

        photos.acquireContactPhotoCache(app); // a new user, and a release into its fresh cache
        photos.releaseContactPhoto(photos.getKey(1));
    }

    /** Resolves the intent to the app's activity through the PackageManager and opens it. */
    private void open(Intent intent) {
        intent.setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        // found.get(0) throws if the manifest accepts no activity for the intent, so the test
        // fails here.
        intent.setClassName(app, found.get(0).activityInfo.name);
        controller = Robolectric.buildActivity(Dialer.class, intent).setup();
        dialer = controller.get();
        // Setup is followed by a 500 ms TestPhone.run before the test asserts anything.
        TestPhone.run(Duration.ofMillis(500));
    }

    private void openReady() {
        TestPhone.startService();
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Each key gets a down touch, a click and an up touch, then 300 ms. That gap is short enough
     * for consecutive star presses to cycle, unlike the 1500 ms wait in the star test.
     */
    private void press(int... keys) {
        for (int key : keys) {
            View view = dialer.findViewById(key);
            touch(view, MotionEvent.ACTION_DOWN, 0);
            view.performClick();
            touch(view, MotionEvent.ACTION_UP, 0);
            TestPhone.run(Duration.ofMillis(300));
        }
    }

    /**
     * Calls the dialer's onTouch listener directly at x 10, instead of dispatching through the
     * view. The obtained event is recycled afterwards.
     */
    private void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        dialer.onTouch(view, event);
        event.recycle();
    }

    /** A quick downward drag over the view, dispatched as the window hands it on. */
    private void swipe(View view, int distance) {
        long down = SystemClock.uptimeMillis();
        // Four moves spread the distance evenly. For a distance of 300, y goes 80, 155, 230 and
        // 305, and the up event follows at 45 ms.
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10,
                    MotionEvent.ACTION_MOVE, x, 5 + distance * step / 4f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 45, MotionEvent.ACTION_UP, x,
                5 + distance, 0));
        TestPhone.run(Duration.ofMillis(300));
    }

    /** Presses and releases a key as the window hands it on. */
    private void key(int keyCode) {
        key(dialer, keyCode);
    }

    /**
     * Static, so the tips activity can receive keys too. It sends a down and then an up event to
     * the decor view.
     */
    private static void key(Activity activity, int keyCode) {
        View window = activity.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Takes the next started activity off Robolectric's queue and expects a privileged call. A
     * null uri skips the data check.
     */
    private Intent assertCall(String uri) {
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        if (uri != null) {
            assertEquals(uri, call.getData().toString());
        }
        return call;
    }

    private void assertTips(Intent intent) {
        assertEquals(SmartSearchHint.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * The text must carry exactly one background colour span, starting and ending at the given
     * indexes.
     */
    private void assertMarked(CharSequence text, int start, int end) {
        BackgroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start, ((Spanned) text).getSpanStart(spans[0]));
        assertEquals(end, ((Spanned) text).getSpanEnd(spans[0]));
    }

    /**
     * Collects the actions of every broadcast the application has sent so far.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private String selection() {
        return ((TextView) dialer.findViewById(R.id.select)).getText().toString();
    }

    private String field() {
        return ((TextView) dialer.findViewById(android.R.id.edit)).getText().toString();
    }

    /**
     * The dialer's adapter items are int arrays, so the cast holds for its rows.
     */
    private int[] row(int position) {
        return (int[]) dialer.getListAdapter().getItem(position);
    }

    /**
     * The child index is the position minus the first visible position, so only rows on screen can
     * be read.
     */
    private CharSequence line(int position, int id) {
        ListView list = dialer.getListView();
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id)).getText();
    }
}
