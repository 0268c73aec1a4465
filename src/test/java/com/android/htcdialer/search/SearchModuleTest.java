/*
 * Tests the dialer's smart search against the lists the service preloads. setUp registers fresh
 * providers and builds a SearchModule, which reads the service's static lists through a
 * PreloadHelper and posts each result to a main-looper handler; the handler appends the result to
 * mResults. A search sets the clicked pattern, starts the search, moves the loopers on, and takes
 * the last result posted. Patterns are key numbers, each followed by a colon. A hit is an int
 * array whose first element picks a list and whose second is an index into it. Other tests call
 * the number matcher directly, switch the locale through the app, or check the highlight spans on
 * a list row.
 */
package com.android.htcdialer.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.android.htcdialer.DialerApp;
import com.android.htcdialer.DialerService;
import com.android.htcdialer.R;
import com.android.htcdialer.TestPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The smart search over the service's lists, read as the dialer screen reads them. */
@RunWith(RobolectricTestRunner.class)
public class SearchModuleTest {
    /**
     * Holds every result the module posted, in order of arrival. Only the last one is read after
     * each search.
     */
    private final List<ArrayList<int[]>> mResults = new ArrayList<ArrayList<int[]>>();
    private SearchModule mSearch;

    /** The screen's side of the search: the service's lists (BaseSmartSearchList does the same). */
    private static final PreloadHelper SERVICE_LISTS = new PreloadHelper() {
        public boolean isPreloadDone() {
            // Each getter reads the service's static field when it is called, so lists rebuilt
            // after a locale change are seen without a new helper.
            return DialerService.isPreloadDone;
        }

        public ArrayList<int[]> getPreloadFirstSearchResult() {
            return DialerService.mSearchIndex;
        }

        public ArrayList<DialerCallLog> getPreloadCallLog() {
            return DialerService.mCallLogs;
        }

        public ArrayList<Integer> getPreloadCallLogOrderByCount() {
            return DialerService.mCallLogsIndex;
        }

        public ArrayList<DialerContact> getPreloadPerson() {
            return DialerService.mContacts;
        }

        public ArrayList<DialerContact> getPreloadPersonWithoutName() {
            return DialerService.mContactsAnonymous;
        }

        public ArrayList<DialerContact> getPreloadFavorite() {
            return DialerService.mFavorite;
        }

        public ArrayList<DialerContact> getPreloadFavoriteWithoutName() {
            return DialerService.mFavoriteAnonymous;
        }
    };

    @Before
    public void setUp() {
        TestPhone.providers();
        mSearch = new SearchModule(new Handler(Looper.getMainLooper()) {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                // The handler takes only the list stored under the result key of the message's
                // map.
                mResults.add((ArrayList<int[]>) ((HashMap<String, Object>) msg.obj).get("result"));
            }
        }, SERVICE_LISTS);
    }

    private ArrayList<int[]> search(String pattern) {
        mSearch.setClicked(pattern);
        mSearch.doSearch(pattern);
        // 300 ms of looper time is allowed for the search to post. If it posts nothing, the
        // previous result comes back, and with no results at all, get throws.
        TestPhone.run(Duration.ofMillis(300));
        return mResults.get(mResults.size() - 1);
    }

    /** Types the keys one by one, as the keypad does, and returns the last hits. */
    private ArrayList<int[]> typed(String... keys) {
        String pattern = "";
        for (String key : keys) {
            // Each key makes the pattern longer, so every step searches a longer pattern, and the
            // module can narrow the hits of the step before.
            pattern += key + ":";
            search(pattern);
        }
        return mResults.get(mResults.size() - 1);
    }

    private static String nameOf(int[] hit) {
        // The first element picks the list the index points into: the call log, the contacts or
        // the favourites. Any other value means the contacts without a name, which are named by
        // their first number.
        switch (hit[0]) {
        case 100:
            DialerCallLog log = DialerService.mCallLogs.get(hit[1]);
            // A logged call with no matching contact is named by its number.
            return log.contact != null ? log.contact.name : log.number;
        case 102:
            return DialerService.mContacts.get(hit[1]).name;
        case 103:
            return DialerService.mFavorite.get(hit[1]).name;
        default:
            return DialerService.mContactsAnonymous.get(hit[1]).phones.get(0).number;
        }
    }

    private List<String> names(ArrayList<int[]> hits) {
        List<String> names = new ArrayList<String>();
        for (int[] hit : hits) {
            names.add(nameOf(hit));
        }
        return names;
    }

    @Test
    public void keysFindWordStartsNumbersAndCallsWithFavouritesBeforeContacts() {
        TestPhone.addContact("Carol Smith", false, "0911222333");
        TestPhone.addContact("Alan Brown", true, "0922333444");
        long called = TestPhone.addContact("Bea Wong", false, "0955666777");
        TestPhone.addCall("0955666777", 2000L, CallLog.Calls.OUTGOING_TYPE);
        TestPhone.addCall("0933444555", 1000L, CallLog.Calls.INCOMING_TYPE);
        TestPhone.startService();
        // The contact id is kept only to confirm that the insert returned a real row.
        assertTrue(called > 0);

        // key 2 (ABC) is a word start of all three names: the call log first, then favourites.
        assertEquals(List.of("Bea Wong", "Alan Brown", "Carol Smith"), names(search("2:")));
        // 7 then 6: S of Smith then the letter after it; no other name has it.
        assertEquals(List.of("Carol Smith"), names(search("7:6:")));
        // number prefix, separators skipped; the id is the phone's index
        // typed key by key: each longer pattern narrows the hits of the one before
        search("0:");
        search("0:9:");
        ArrayList<int[]> byNumber = search("0:9:3:");
        assertEquals(List.of("0933444555"), names(byNumber));
        assertEquals(-1, byNumber.get(0)[2]);
        // a key deleted and two others typed before the search thread ran: not narrowed from 0:9:3:
        mSearch.setClicked("0:9:");
        // doSearch is called here without running the loopers, so this search is still queued when
        // the longer pattern arrives.
        mSearch.doSearch("0:9:");
        assertEquals(List.of("Bea Wong"), names(search("0:9:5:5:")));
        // the empty pattern gives the service's default list
        assertSame(DialerService.mSearchIndex, search(""));
    }

    @Test
    public void numberMatchSkipsPlusAndSeparatorsAndNeedsEveryKey() {
        // getPatternList turns the colon pattern into key numbers. parseNumberMatch returns the
        // start and end of the match in the number, or null. For "+9 (11) 22" the match starts at
        // the 9 at index 1 and ends after the second 1, at index 6, skipping the space and the
        // parenthesis.
        int[] keys = mSearch.getPatternList("9:1:1:");
        assertArrayEquals(new int[] {1, 6}, mSearch.parseNumberMatch("+9 (11) 22", keys));
        // A number with fewer digits than keys gives null. So does a number whose first digit is
        // not the first key: the match is a prefix, so the 9 inside 0911 is not found.
        assertNull(mSearch.parseNumberMatch("91", keys));
        assertNull(mSearch.parseNumberMatch("0911", keys));
        // the plus key matches the plus itself
        assertArrayEquals(new int[] {0, 2}, mSearch.parseNumberMatch("+9", mSearch.getPatternList("12:9:")));
    }

    @Test
    public void countryCodeOfTheSimStandsForTheTrunkZeroAndThePlus() throws Exception {
        // Both static fields are reset by reflection, so a country code cached by an earlier test
        // does not carry over into this one.
        for (String field : new String[] {"countryCode", "hasCountryCode"}) {
            java.lang.reflect.Field f = SearchModule.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, field.equals("countryCode") ? null : Boolean.TRUE);
        }
        shadowOf(TelephonyManager.getDefault()).setSimOperator("46692");
        // 886 is Taiwan's code (MCC 466): it stands in for the leading 0 of a national number
        assertArrayEquals(new int[] {0, 4}, mSearch.parseNumberMatch("0912345", mSearch.getPatternList("8:8:6:9:1:2:")));
        // and a first 0 key stands for "+886" of an international number
        assertArrayEquals(new int[] {0, 6}, mSearch.parseNumberMatch("+88691234", mSearch.getPatternList("0:9:1:")));
        // A different country code after the plus does not match the first 0 key.
        assertNull(mSearch.parseNumberMatch("+44912", mSearch.getPatternList("0:9:1:")));
    }

    @Test
    public void localeMappingsMatchGreekAndRussianLetters() {
        TestPhone.addContact("Νίκος Παππάς", false, "0911000001");
        TestPhone.addContact("Иван Петров", false, "0911000002");
        TestPhone.addContact("Ελένη Καψή", false, "0911000003");
        TestPhone.startService();
        DialerApp app = (DialerApp) RuntimeEnvironment.getApplication();

        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.locale = new Locale("el", "GR");
        // The change goes through the app's onConfigurationChanged. The Configuration was copied
        // first, so the resources' own object is not changed in place.
        app.onConfigurationChanged(config);
        // Π is on 7 in the Greek table only
        search("6:");
        assertEquals(List.of("Νίκος Παππάς"), names(search("6:7:")));
        // Ψ is on 7 only, and folding keeps it
        assertEquals(List.of("Ελένη Καψή"), names(typed("5", "2", "7")));
        // Ending on 9 instead of 7 finds nothing. transformLowerCase lowercases the name and drops
        // the accent on the eta.
        assertTrue(typed("5", "2", "9").isEmpty());
        assertEquals("καψης", SmartKeyMapping.transformLowerCase("Καψής"));

        config = new Configuration(config);
        config.locale = new Locale("ru", "RU");
        app.onConfigurationChanged(config);
        // И is on 4 and П on 5 in the Russian table
        search("4:");
        assertEquals(List.of("Иван Петров"), names(search("4:5:")));
    }

    @Test
    public void selectingARowKeepsEveryHighlightOfItsNameAndNumber() {
        // A real list row is inflated, so its selection code runs on its own views.
        DialerItem row = (DialerItem) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.htc_dialer_list_item, null);
        SpannableString name = new SpannableString("Alan Brown");
        SpannableString number = new SpannableString("0922333444");
        // The name gets one highlight and the number two. After each selection change, all three
        // must still be there and still white.
        name.setSpan(new BackgroundColorSpan(Color.WHITE), 0, 1, 33);
        number.setSpan(new BackgroundColorSpan(Color.WHITE), 0, 2, 33);
        number.setSpan(new BackgroundColorSpan(Color.WHITE), 4, 6, 33);
        row.setMarkedName(new TextView(RuntimeEnvironment.getApplication()), name);
        row.setMarkedNumber(new TextView(RuntimeEnvironment.getApplication()), number);
        // The loop selects the row, then unselects it twice, so both a toggle and a repeated
        // unselect are checked.
        for (boolean selected : new boolean[] {true, false, false}) {
            row.setSelected(selected);
            assertEquals(1, name.getSpans(0, 10, BackgroundColorSpan.class).length);
            assertEquals(Color.WHITE, name.getSpans(0, 10, BackgroundColorSpan.class)[0].getBackgroundColor());
            assertEquals(2, number.getSpans(0, 10, BackgroundColorSpan.class).length);
            assertEquals(Color.WHITE, number.getSpans(4, 6, BackgroundColorSpan.class)[0].getBackgroundColor());
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void simplifiedChineseNamesAreFoundByTheirPinyin() {
        TestPhone.addContact("张三", false, "0911000001");
        TestPhone.addContact("李四", false, "0911000002");
        TestPhone.startService();
        // a syllable's first letter, then whole syllables on into the next character
        assertEquals(List.of("张三"), names(typed("9")));
        // 9 is the first letter of zhang. The keys 9 4 2 6 4 7 spell zhang and then the s of san,
        // running on into the second character.
        assertEquals(List.of("张三"), names(typed("9", "4", "2", "6", "4", "7")));
        // 5 4 7 spells li and then the s of si.
        assertEquals(List.of("李四"), names(typed("5", "4", "7")));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void traditionalChineseNamesAreFoundByTheirZhuyin() {
        TestPhone.addContact("張三", false, "0911000001");
        TestPhone.addContact("李四", false, "0911000002");
        TestPhone.startService();
        // ㄓ is on 3 and ㄤ on 9; ㄌ is on the star key, ㄧ on 6 and ㄙ on 9
        assertEquals(List.of("張三"), names(typed("3", "9")));
        assertEquals(List.of("李四"), names(typed("10", "6", "9")));
    }

    @Test
    public void switchingToChineseRefreshesTheNamePatterns() {
        TestPhone.addContact("张三", false, "0911000001");
        TestPhone.startService();
        // Before the switch, this Chinese name has no pattern under the current key table, so 9
        // finds nothing.
        assertTrue(typed("9").isEmpty());

        DialerApp app = (DialerApp) RuntimeEnvironment.getApplication();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.locale = Locale.SIMPLIFIED_CHINESE;
        app.onConfigurationChanged(config);
        // A second of looper time lets the rebuild that the locale change started finish before
        // the next search.
        TestPhone.run(Duration.ofSeconds(1));
        assertEquals(List.of("张三"), names(typed("9")));
    }
}
