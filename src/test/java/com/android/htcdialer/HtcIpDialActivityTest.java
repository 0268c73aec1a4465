/*
 * Tests the IP-dial prefix screen and the static carrier-state helpers of HtcIpDialActivity. Tests
 * seed prefixes through the content resolver with addPrefix, open the screen with open(), and then
 * read it back two ways: shownNumbers reads what the list adapter would show, and storedCount
 * reads what the provider holds. enterInDialog drives the "Add new" dialog and rowShowing finds a
 * laid-out row to click. The state tests call updateState and then setupState, using newProcess in
 * between to clear the static flag while the default SharedPreferences key "ip_dial" keeps its
 * value.
 */
package com.android.htcdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.htcdialer.HtcIpDialActivity.IpDial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtcIpDialActivityTest {

    /**
     * Application context used for the content resolver, the package manager and the default
     * preferences; it is shared by every helper.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void viewIntentOpensTheScreenListingThePrefixesUnderTheAddNewRow() {
        // Every test calls this first, before any query or insert through the content resolver and
        // before the screen is opened.
        TestPhone.providers();
        addPrefix("17951");
        addPrefix("12593");

        // open() asserts that the VIEW intent resolves to this activity before it builds it, so
        // the screen is reached the way the system would reach it.
        ListView rows = open().getListView();
        assertEquals(1, rows.getHeaderViewsCount());
        View header = rows.getAdapter().getView(0, null, rows);
        assertEquals("Add new", ((TextView) header.findViewById(com.htc.R.id.txt_1x1)).getText().toString());
        // Rows come back in the order addPrefix inserted them, after the single header row.
        assertEquals(List.of("17951", "12593"), shownNumbers(rows));
    }

    @Test
    public void addNewRowOpensTheDialogWhoseOkStoresTheNumberOnce() {
        TestPhone.providers();
        ListView rows = open().getListView();

        enterInDialog(rows, "17951", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("17951"), shownNumbers(rows));

        // A second OK with the same number is refused: it is logged under the activity's tag, and
        // both the list and the provider keep one entry.
        enterInDialog(rows, "17951", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowLog.getLogsForTag("HtcIpDialActivity").stream()
                .anyMatch(log -> "Duplicated number".equals(log.msg)));
        assertEquals(List.of("17951"), shownNumbers(rows));
        assertEquals(1, storedCount());
    }

    @Test
    public void deleteIconRemovesThatRowsPrefix() {
        TestPhone.providers();
        addPrefix("17951");
        addPrefix("12593");
        ListView rows = open().getListView();

        // The click must go to an attached child view, so rowShowing searches laid-out children
        // rather than adapter views.
        rowShowing(rows, "17951").findViewById(R.id.delete).performClick();
        TestPhone.run(Duration.ofMillis(300));

        assertEquals(List.of("12593"), shownNumbers(rows));
        assertEquals(1, storedCount());
    }

    @Test
    public void emptyNumberOrCancelStoresNothing() {
        TestPhone.providers();
        ListView rows = open().getListView();

        // An empty number confirmed with OK, and a real number dismissed with Cancel, must both
        // leave the provider empty.
        enterInDialog(rows, "", DialogInterface.BUTTON_POSITIVE);
        enterInDialog(rows, "17951", DialogInterface.BUTTON_NEGATIVE);

        assertEquals(0, storedCount());
        assertEquals(List.of(), shownNumbers(rows));
    }

    @Test
    public void carrierStateIsKeptInTheAppsPreferencesAndReadAtSetup() {
        TestPhone.providers();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // For the enabled state updateState returns true and writes true under "ip_dial".
        assertTrue(HtcIpDialActivity.updateState(app, carrierState(HtcIpDialActivity.IP_DIAL_STATE_ENABLED)));
        assertTrue(prefs.getBoolean("ip_dial", false));

        // setupState must rebuild isEnabled() from the preference alone, because newProcess has
        // reset the static flag to false.
        newProcess();
        HtcIpDialActivity.setupState(app);
        assertTrue(HtcIpDialActivity.isEnabled());
    }

    @Test
    public void disabledStateIsStoredWhileUnknownOrMissingStateKeepsIt() {
        TestPhone.providers();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        HtcIpDialActivity.updateState(app, carrierState(HtcIpDialActivity.IP_DIAL_STATE_ENABLED));

        // Both an unknown state and a null bundle return true here and leave the stored true
        // untouched.
        assertTrue(HtcIpDialActivity.updateState(app, carrierState(HtcIpDialActivity.IP_DIAL_STATE_UNKNOWN)));
        assertTrue(HtcIpDialActivity.updateState(app, null));
        assertTrue(prefs.getBoolean("ip_dial", false));

        assertFalse(HtcIpDialActivity.updateState(app, carrierState(HtcIpDialActivity.IP_DIAL_STATE_DISABLED)));
        // contains() proves false was written under the key, because getBoolean's default of true
        // would mask a key that had been removed.
        assertTrue(prefs.contains("ip_dial"));
        assertFalse(prefs.getBoolean("ip_dial", true));
        HtcIpDialActivity.setupState(app);
        assertFalse(HtcIpDialActivity.isEnabled());
    }

    /** The app's process starts again: the static state is gone, the preferences stay. */
    private static void newProcess() {
        try {
            // The static field mIsEnabled is set to false by reflection; if it is renamed, the
            // lookup throws and the test fails with an AssertionError.
            java.lang.reflect.Field f = HtcIpDialActivity.class.getDeclaredField("mIsEnabled");
            f.setAccessible(true);
            f.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Bundle carrierState(int state) {
        Bundle bundle = new Bundle();
        // The carrier state travels as an int under this key, which is the only key updateState is
        // handed here.
        bundle.putInt("IP_DIAL_SHARED_PREFERENCES", state);
        return bundle;
    }

    /** Opens the screen as a VIEW of the IP-dial directory, with the type the provider gives it. */
    private HtcIpDialActivity open() {
        Intent intent = new Intent(Intent.ACTION_VIEW, IpDial.CONTENT_URI);
        // resolveType asks the provider for the directory's MIME type; setDataAndType keeps both
        // the URI and the type, which the activity's intent filter is matched against.
        intent.setDataAndType(IpDial.CONTENT_URI, intent.resolveType(app));
        assertEquals(IpDial.CONTENT_TYPE, intent.getType());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(HtcIpDialActivity.class.getName(), info.activityInfo.name);
        // setup() drives the activity through create, start and resume, and the run that follows
        // gives the list 300 ms to fill.
        HtcIpDialActivity activity = Robolectric.buildActivity(HtcIpDialActivity.class, intent).setup().get();
        TestPhone.run(Duration.ofMillis(300));
        return activity;
    }

    /** Taps the "add new" row, types the number into the dialog and presses the button. */
    private static void enterInDialog(ListView rows, String number, int button) {
        // Child 0 is the "Add new" header row.
        rows.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText(number);
        dialog.getButton(button).performClick();
        TestPhone.run(Duration.ofMillis(300));
    }

    private static View rowShowing(ListView rows, String number) {
        // Starts after the header and covers only children that are laid out; a number not on
        // screen ends in an AssertionError.
        for (int i = rows.getHeaderViewsCount(); i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (number.equals(((TextView) row.findViewById(R.id.primaryText)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + number);
    }

    private static List<String> shownNumbers(ListView rows) {
        List<String> numbers = new ArrayList<String>();
        // The adapter count includes the header. For example, with one header and two prefixes the
        // count is 3, and indices 1 and 2 are read.
        for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            numbers.add(((TextView) row.findViewById(R.id.primaryText)).getText().toString());
        }
        return numbers;
    }

    private int storedCount() {
        // A null projection returns every column; try-with-resources closes the cursor even if
        // getCount throws.
        try (Cursor c = app.getContentResolver().query(IpDial.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private void addPrefix(String number) {
        ContentValues values = new ContentValues();
        // Column name "number" is the one the provider stores a prefix under.
        values.put("number", number);
        app.getContentResolver().insert(IpDial.CONTENT_URI, values);
    }
}
