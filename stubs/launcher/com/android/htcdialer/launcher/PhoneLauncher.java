// Stands in for the phone that runs the app: its system (providers, service start), its home
// launcher, its touch screen and its display. Run by the README's start command on Robolectric.
package com.android.htcdialer.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.htcdialer.R;
import com.android.htcdialer.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the phone does and reports the screen. System properties:
 * phone.data (contacts and call log, default stubs/launcher/phone.txt), phone.keys (keys to
 * press, comma separated: 0-9 * # del call) and phone.png (where the screen is saved, default
 * target/screen.png). Data lines: {@code contact|Name|number[,number]|starred},
 * {@code call|number|minutes-ago|incoming/outgoing/missed} and {@code sim|Name|number} (the SIM
 * card's phonebook, entries 1, 2, ... in order); '#' starts a comment line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher {
    /**
     * Collects one line per intent the app started, as "service  ..." or "activity ...". The
     * service starts are taken off the shadow's queue in start(), and getNextStartedService
     * removes what it returns, so those lines would be lost to print() if they were not kept here.
     */
    private final List<String> mStarted = new ArrayList<String>();

    /**
     * Runs the phone in a fixed order. The providers are set up before the data is loaded into
     * them. The service is started before the launcher activity, and the keys are pressed only
     * after the activity is set up. The screen is printed and saved last, so it shows the state
     * after the final key.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPhone.providers();
        load(new File(System.getProperty("phone.data", "stubs/launcher/phone.txt")));

        // The app asks for its service on the first idle of the main looper; the system creates it.
        TestPhone.run(Duration.ofMillis(200));
        Intent serviceIntent;
        // Handles every service start queued so far, including one that another service asks for
        // while being created. Each is created and given startCommand with flags 0 and start id 1.
        while ((serviceIntent = shadowOf(app).getNextStartedService()) != null) {
            mStarted.add("service  " + describe(serviceIntent));
            TestPhone.createService(serviceIntent).startCommand(0, 1);
        }
        TestPhone.run(Duration.ofSeconds(2));

        // The home screen's launcher icon: MAIN/LAUNCHER of the app's package.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolves the launcher intent as the home screen does; when the manifest has several
        // launcher activities, only the first match is started.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        ActivityInfo info = found.get(0).activityInfo;
        // Gives the intent the component and the task flags a home launcher adds, so the activity
        // sees the same intent it would on the phone.
        launch.setClassName(info.packageName, info.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Class.forName needs info.name to be fully qualified; asSubclass throws
        // ClassCastException if the class is not an Activity. setup() drives the activity through
        // creation to resumed and visible.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
        TestPhone.run(Duration.ofSeconds(1));

        String keys = System.getProperty("phone.keys", "");
        // An empty or missing property splits to one empty string, which the trim check skips, so
        // no key is pressed. For example "1, 2,,call" presses 1, 2 and call.
        for (String key : keys.split(",")) {
            if (!key.trim().isEmpty()) {
                press(activity, key.trim());
            }
        }

        print(activity);
        save(activity, new File(System.getProperty("phone.png", "target/screen.png")));
    }

    /** Reads the data file into the phone's contacts provider and SIM phonebook. */
    private static void load(File file) throws IOException {
        // A missing data file is not an error; the phone starts with no contacts, calls or SIM
        // entries.
        if (!file.exists()) {
            System.out.println("no data file " + file);
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The limit -1 keeps trailing empty fields. "call|555|5|" therefore has 4 fields
                // and fails only at callType, and "contact|Ann|555|" has f[3] empty and is not
                // starred.
                String[] f = line.split("\\|", -1);
                if (f[0].equals("contact") && f.length >= 3) {
                    boolean starred = f.length > 3 && f[3].trim().equals("starred");
                    // Numbers split on commas with any whitespace around them: "555 1 , 555 2"
                    // gives "555 1" and "555 2".
                    TestPhone.addContact(f[1].trim(), starred, f[2].trim().split("\\s*,\\s*"));
                } else if (f[0].equals("sim") && f.length == 3) {
                    TestPhone.addSimEntry(f[1].trim(), f[2].trim());
                } else if (f[0].equals("call") && f.length == 4) {
                    // Minutes are turned into an absolute time before now: "30" gives now minus
                    // 1,800,000 ms. A text that is not a number throws NumberFormatException.
                    long date = System.currentTimeMillis() - Long.parseLong(f[2].trim()) * 60000L;
                    TestPhone.addCall(f[1].trim(), date, callType(f[3].trim()));
                } else {
                    // Any other kind, or a known kind with the wrong number of fields, stops the
                    // whole load with the line quoted. Lines read before it stay loaded.
                    throw new IllegalArgumentException("bad line in " + file + ": " + line);
                }
            }
        }
    }

    /**
     * Matches the names exactly and case-sensitively, so "Missed" is rejected.
     */
    private static int callType(String name) {
        switch (name) {
            case "incoming":
                return CallLog.Calls.INCOMING_TYPE;
            case "outgoing":
                return CallLog.Calls.OUTGOING_TYPE;
            case "missed":
                return CallLog.Calls.MISSED_TYPE;
            default:
                throw new IllegalArgumentException("call type must be incoming, outgoing or missed: " + name);
        }
    }

    /** A finger taps the key's view on the touch screen: down and up at its centre. */
    private void press(Activity activity, String key) {
        int id;
        switch (key) {
            case "*":
                id = R.id.star;
                break;
            case "#":
                id = R.id.pound;
                break;
            case "del":
                id = R.id.backspace;
                break;
            case "call":
                id = R.id.control_center;
                break;
            default:
                // Only one character from 0 to 9 is accepted here; "10" or "a" throws.
                if (key.length() != 1 || key.charAt(0) < '0' || key.charAt(0) > '9') {
                    throw new IllegalArgumentException("unknown key " + key + " (0-9, *, #, del, call)");
                }
                int[] digits = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
                        R.id.six, R.id.seven, R.id.eight, R.id.nine};
                // The digit's offset from '0' indexes the table: '7' - '0' = 7 gives R.id.seven.
                id = digits[key.charAt(0) - '0'];
        }
        View view = activity.findViewById(id);
        // A key that is absent, hidden or not yet laid out (width 0) is reported and skipped, and
        // the run goes on.
        if (view == null || !view.isShown() || view.getWidth() == 0) {
            System.out.println("key " + key + ": not on the screen, not pressed");
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: a view at (40, 600) that is 120x90 gives (100, 645).
        // The event goes to the decor view, so it travels down the whole view tree as a real touch
        // does, and parents may intercept it.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View decor = activity.getWindow().getDecorView();
        // Both events share one down time, so the view treats them as a single gesture.
        long downTime = SystemClock.uptimeMillis();
        touch(decor, downTime, MotionEvent.ACTION_DOWN, x, y);
        // The finger is held 100 ms before lifting. The 500 ms afterwards lets work posted by the
        // click run before the next key.
        TestPhone.run(Duration.ofMillis(100));
        touch(decor, downTime, MotionEvent.ACTION_UP, x, y);
        TestPhone.run(Duration.ofMillis(500));
    }

    private static void touch(View decor, long downTime, int action, float x, float y) {
        // The event time is the current uptime and the meta state is 0. The touch screen source
        // marks it as a finger touch, not a mouse.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        decor.dispatchTouchEvent(event);
        // The event came from MotionEvent's pool through obtain and is returned after dispatch.
        // Idling the main looper then runs what the views posted during dispatch, such as the
        // click.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints the texts shown outside the keypad, the list rows, the last toast, and the intents
     * the app started.
     */
    private void print(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        System.out.println("screen of " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View keypad = activity.findViewById(R.id.dialer_keypad);
        AbsListView list = (AbsListView) activity.findViewById(android.R.id.list);
        printTexts(decor, keypad, list);
        if (list != null && list.isShown()) {
            ListAdapter adapter = list.getAdapter();
            // The row count comes from the adapter, and only the rows attached as children are
            // printed. Numbering adds getFirstVisiblePosition, so the numbers are adapter
            // positions, not screen slots.
            int count = adapter == null ? 0 : adapter.getCount();
            System.out.println("list: " + count + " rows, " + list.getChildCount() + " on the screen");
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<String>();
                collect(list.getChildAt(i), texts);
                System.out.println("  " + (list.getFirstVisiblePosition() + i) + ". "
                        + String.join(" | ", texts));
            }
        } else {
            System.out.println("list: not shown");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains the services and activities started since start() emptied the queues, after the
        // earlier entries.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            mStarted.add("service  " + describe(intent));
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            mStarted.add("activity " + describe(intent));
        }
        System.out.println("started intents: " + mStarted.size());
        for (String started : mStarted) {
            System.out.println("  " + started);
        }
    }

    /** Each shown text view, named by its id, except those of the keypad and the list. */
    private static void printTexts(View view, View keypad, View list) {
        // The keypad and list subtrees are skipped whole. isShown also checks the ancestors, so a
        // text inside a hidden group is not printed.
        if (view == keypad || view == list || !view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            // A text view without an id prints as "text"; otherwise its resource entry name is
            // used, e.g. "title_1".
            String name = view.getId() == View.NO_ID ? "text"
                    : view.getResources().getResourceEntryName(view.getId());
            System.out.println(name + ": \"" + marked(((TextView) view).getText()) + "\"");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), keypad, list);
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        // Checks only this view's own visibility, since list rows are already known to be shown. A
        // view that is GONE or INVISIBLE is dropped along with its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out so that blank fields do not add empty " | " parts.
            if (text.length() > 0) {
                texts.add(marked(text));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The text with its styled (marked) parts in brackets. */
    private static String marked(CharSequence text) {
        // Plain text without spans comes back unchanged.
        if (!(text instanceof Spanned)) {
            return text.toString();
        }
        Spanned spanned = (Spanned) text;
        boolean[] mark = new boolean[text.length()];
        for (CharacterStyle span : spanned.getSpans(0, text.length(), CharacterStyle.class)) {
            // Every character covered by any CharacterStyle span is marked. Overlapping or
            // touching spans merge: spans 0-2 and 2-4 on "Anna Bell" give "[Anna] Bell".
            for (int i = spanned.getSpanStart(span); i < spanned.getSpanEnd(span); i++) {
                mark[i] = true;
            }
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // A bracket opens where a marked run begins and closes where it ends. The bounds
            // checks on i keep runs at the start or end of the text from reading outside the
            // array.
            if (mark[i] && (i == 0 || !mark[i - 1])) {
                out.append('[');
            }
            out.append(text.charAt(i));
            if (mark[i] && (i == text.length() - 1 || !mark[i + 1])) {
                out.append(']');
            }
        }
        return out.toString();
    }

    private static String describe(Intent intent) {
        // Builds "action data type=... component extras" and leaves out each part that is null.
        // The component gets no leading space when nothing comes before it.
        StringBuilder out = new StringBuilder(intent.getAction() == null ? "" : intent.getAction());
        if (intent.getDataString() != null) {
            out.append(' ').append(intent.getDataString());
        }
        if (intent.getType() != null) {
            out.append(" type=").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            out.append(out.length() == 0 ? "" : " ").append(intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                out.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return out.toString();
    }

    /** Draws the window as the display shows it and writes it as a PNG. */
    private static void save(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if that size is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The absolute file always has a parent, even for a bare name like "screen.png". mkdirs
        // creates target/ when it does not exist yet.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
