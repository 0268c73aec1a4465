/*
 * Tests the car home screen the app opens on docking. dock() asks the package manager which
 * activity handles MAIN with the car-dock category, then builds exactly that activity from the
 * resolved class name and runs it through setup. The tests check that each button is enabled,
 * colored and able to start its grid only when the contacts provider has starred contacts or the
 * call log has calls. Each test first registers fresh providers through TestPhone, so every count
 * starts from an empty store.
 */
package com.android.htcdialer.carhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.CallLog;
import android.widget.TextView;

import com.android.htcdialer.R;
import com.android.htcdialer.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarHomeTest {

    /** Docking: the system resolves MAIN + CAR_DOCK to the app's car home and starts it. */
    static ActivityController<Activity> dock() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        // Exactly one match is required, so the test fails here, before any activity is built, if
        // the manifest declares no car-dock activity or more than one.
        assertEquals(1, found.size());
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(found.get(0).activityInfo.name);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @Test
    public void dockingOpensCarHomeWhoseButtonsFollowTheProvider() throws Exception {
        TestPhone.providers();
        TestPhone.addContact("Bob Jones", true, "0922333444");
        Activity home = dock().get();

        assertTrue(home.findViewById(R.id.Favorites).isEnabled());
        // With no calls logged, the history button is disabled and its label turns gray, and the
        // click below starts nothing.
        assertFalse(home.findViewById(R.id.Callhistory).isEnabled());
        assertEquals(home.getColor(R.color.car_home_text_gray_color),
                ((TextView) home.findViewById(R.id.Callhis)).getCurrentTextColor());
        home.findViewById(R.id.Callhistory).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.Favorites).performClick();
        Intent grid = shadowOf(home).getNextStartedActivity();
        assertEquals(MakecallSelectPeopleActivity.class.getName(), grid.getComponent().getClassName());
        // The favorites grid is asked for with display_mode 0 and the history grid with 1. A
        // default of -1 makes a missing extra fail the check.
        assertEquals(0L, grid.getLongExtra("display_mode", -1L));

        home.findViewById(R.id.Calldialer).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void theButtonsAreCountedAgainOnEachResume() throws Exception {
        TestPhone.providers();
        ActivityController<Activity> controller = dock();
        Activity home = controller.get();
        assertFalse(home.findViewById(R.id.Favorites).isEnabled());
        assertFalse(home.findViewById(R.id.Callhistory).isEnabled());

        // Pausing and then resuming shows the counts are read again on resume: a call added while
        // paused enables the history button without rebuilding the activity.
        controller.pause();
        TestPhone.addCall("0933444555", 1000L, CallLog.Calls.INCOMING_TYPE);
        controller.resume();
        assertFalse(home.findViewById(R.id.Favorites).isEnabled());
        assertTrue(home.findViewById(R.id.Callhistory).isEnabled());
        assertEquals(home.getColor(R.color.car_home_text_color),
                ((TextView) home.findViewById(R.id.Callhis)).getCurrentTextColor());
        home.findViewById(R.id.Callhistory).performClick();
        assertEquals(1L, shadowOf(home).getNextStartedActivity().getLongExtra("display_mode", -1L));
    }
}
