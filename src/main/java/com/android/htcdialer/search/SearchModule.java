/*
 * Matches typed dialer input against preloaded call log entries and contacts on a dedicated
 * lowest-priority HandlerThread, and posts each hit list to the UI handler. doSearch queues a
 * pattern, and SearchHandler runs one of two searches: getSearchResult for keypad input
 * (colon-separated integers whose last character is dropped) or getSearchResultHandwrite for
 * literal text. notifySearchComplete then delivers a map holding the pattern and a list of {type,
 * index, id} triples. Each of these steps compares the pattern with mKeyClicked, so callers set
 * the current input before calling doSearch, and a pattern that is no longer current is neither
 * searched nor reported. A stack of earlier results lets a pattern that extends the previous one
 * refilter those hits instead of rescanning the five lists.
 */
package com.android.htcdialer.search;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.htcdialer.assist.RoamingAssistMapping;
import com.android.htcdialer.util.ContactsUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchModule {
	private final static String TAG = "SearchModule";
	private final static boolean DBG = false;
	private final static boolean ERROR = false;

	/**
	 * Receives the MSG_SEARCH_COMPLETE messages built in notifySearchComplete; set once in the
	 * constructor.
	 */
	private Handler mUIHandler;
	/**
	 * Source of every preloaded list the scans read, and of the first-screen result sent for empty
	 * input.
	 */
	private PreloadHelper mPreloadHelper;

	/**
	 * The current input. doSearch, SearchHandler and notifySearchComplete each compare the pattern
	 * with it, so it must be updated before doSearch is called; a pattern that no longer equals it
	 * is dropped at whichever step notices.
	 */
	private String mKeyClicked = new String("");
	/**
	 * Worker thread on which every search runs, one message at a time; started in the constructor
	 * and quit through destroy().
	 */
	private HandlerThread mSearchThread = null;
	private SearchHandler mSearchHandler = null;
	private long t_doSearch;
	private static final int MAX_VISIBLE_ITEMS = 8;

	/**
	 * One completed search. level is the key count (character count in handwrite mode), stage and
	 * index say where scanning resumes, result holds its hits and pattern is what was searched.
	 */
	private class MyItem {
		MyItem(int level, int stage, int index, ArrayList<int[]> result, String pattern) {
			this.level = level;
			this.stage = stage;
			this.index = index;
			this.result = result;
			this.pattern = pattern;
		}

		int level;
		int stage;
		int index;
		ArrayList<int[]> result;
		String pattern;
	};

	/*
	 * stack simulation
	 */
	private ArrayList<MyItem> stack = new ArrayList<SearchModule.MyItem>();

	/**
	 * Called when a search starts from one key or one character, so later narrowing never resumes
	 * from the result of an unrelated input.
	 */
	void stack_clear() {
		stack.clear();
	}

	/**
	 * Appends without a bound; only the top entry is ever read, by getSearchResult and
	 * getSearchResultHandwrite.
	 */
	void stack_push(int level, int stage, int index, ArrayList<int[]> result, String pattern) {
		stack.add(new MyItem(level, stage, index, result, pattern));
	}

	/*
	 * clicked key
	 */
	public String getClicked() {
		return mKeyClicked;
	}

	public void appendClicked(String str) {
		mKeyClicked += str;
	}

	public void clearClicked() {
		mKeyClicked = "";
	}

	public void setClicked(String str) {
		mKeyClicked = str;
	}

	/*
	 * Messages
	 */
	private static final int MSG_SEARCH = 1;
	private static final int MSG_DESTROY = 2;
	private static final boolean NO_DELAY = true;

	/**
	 * Bound to mSearchThread's looper, so searches run one after another and never on the UI
	 * thread.
	 */
	private class SearchHandler extends Handler {
		public SearchHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEARCH:
				// A null payload is treated as the empty input, which returns the preloaded first
				// result without matching.
				String searchPattern = msg.obj == null ? EMPTY_INPUT
						: (String) msg.obj;
				try {
					// Checked again here because the input may have changed while this message
					// waited in the queue; a pattern older than the current input is skipped
					// without any work.
					if (searchPattern.equals(mKeyClicked)) {
						// mSearchMode is read when the message runs, not when it was posted.
						if (mSearchMode == HANDWRITE_SEARCH) {
							getSearchResultHandwrite(searchPattern);
						} else {
							getSearchResult(searchPattern);
						}
					}
				} catch (Exception e) {
					// Any exception from a search, for example NumberFormatException from
					// getPatternList, is logged and swallowed so the looper keeps handling later
					// messages.
					Log.e("HtcBaseSmartSearchList: MSG_SEARCH Exception",
							e.toString(), e);
				}
				break;
			case MSG_DESTROY:
				// Quitting the looper ends the worker thread; searches still queued are removed
				// and never reported.
				Looper.myLooper().quit();
				removeMessages(MSG_SEARCH);
				break;
			}
		}
	}

	private void notifySearchComplete(String searchPattern,
			ArrayList<int[]> result, boolean sentFirst) {
		// Drops the result when the input changed during the search, so the UI only receives
		// results for the pattern it currently shows. The same list object is also pushed on the
		// stack and read by later refilters, so neither side should modify it.
		if (searchPattern.equals(mKeyClicked)) {
			HashMap<String, Object> mapResult = new HashMap<String, Object>();
			mapResult.put(Constants.KEY.SEARCH_PATTERN, searchPattern);
			mapResult.put(Constants.KEY.RESULT, result);
			// The payload is a HashMap keyed by Constants.KEY.SEARCH_PATTERN and
			// Constants.KEY.RESULT.
			Message msg = mUIHandler.obtainMessage(Constants.UI.MSG_SEARCH_COMPLETE, mapResult);
			if (sentFirst) {
				mUIHandler.sendMessage(msg);
			} else {
				mUIHandler.sendMessage(msg);
			}
		}
	}

	// type: 100 recent call, 101 person without name, 102 person,
	// 103 favorite, 104 favorite without name
	public int result_add(String searchPattern, ArrayList<int[]> result,
			int type, int index, int id) {
		// Each hit is an int[3] {type, index, id}. index points into the preloaded list for that
		// type; id is -1 for a call log entry matched on its own number, the phone's position in
		// phones for a number match, or 0 for a name match. The method always returns 0.
		int[] map = new int[3];
		map[0] = type;
		map[1] = index;
		map[2] = id;
		result.add(map);
		if (result.size() == MAX_VISIBLE_ITEMS) {
		}
		return 0;
	}

	public void getSearchResult(String searchPattern)
			throws IndexOutOfBoundsException {
		int[] patternList = null;
		Boolean sentFirst = false;
		// Empty input skips matching and sends the preloaded first result; the stack is left as it
		// is.
		if (searchPattern == null || searchPattern.equals(EMPTY_INPUT)) {
			notifySearchComplete(searchPattern,
					mPreloadHelper.getPreloadFirstSearchResult(), sentFirst);
		} else {
			// For example "5:2:6:" loses its last character and yields [5, 2, 6], so level is 3.
			patternList = getPatternList(searchPattern);
			ArrayList<int[]> result = new ArrayList<int[]>();
			int level = patternList.length;
			// 999999 is a sentinel larger than any level, so with an empty stack the resume test
			// fails on last_level < level before item.pattern is read.
			int last_level = 999999;
			// A single key starts a fresh chain: the stack is cleared and every list is scanned
			// from stage 0, index 0.
			if (level <= 1) {
				stack_clear();
				searchStage(result, searchPattern, patternList, 0, 0, null);
			} else {
				// Only the top entry is read. If it was pushed for a prefix of the current
				// pattern, its result is narrowed instead of rescanning every list. This relies on
				// every hit for the longer pattern also being a hit for the shorter one. Deleting
				// a key (level not above the top's level) falls back to a full search.
				int pos = stack.size() - 1;
				MyItem item = null;
				if (pos >= 0) {
					item = stack.get(pos);
					last_level = item.level;
				}
				if (last_level < level && searchPattern.startsWith(item.pattern)) {
					searchStage(result, searchPattern, patternList,
							item.index, item.stage, item.result);
				} else {
					searchStage(result, searchPattern, patternList, 0, 0, null);
				}
			}
			// Stage 5 lies outside searchStage's switch, so a later search resuming from this
			// entry only refilters this result and scans no list again. Example: one key scans
			// everything; a second key appended to it only rechecks the first key's hits.
			stack_push(level, 5, 0, result, searchPattern);
			notifySearchComplete(searchPattern, result, sentFirst);
		}
	}

	/**
	 * Builds result in two phases. First, every hit in previousResult is tested again against the
	 * new pattern, keeping its order. Then the preloaded lists are scanned from the given stage
	 * and start. Stage 0, start 0 and no previous result give a full search.
	 */
	void searchStage(ArrayList<int[]> result, String searchPattern,
			int[] patternList, int start, int stage,
			ArrayList<int[]> previousResult) {
		ArrayList<DialerContact> preloadFavorite;
		ArrayList<DialerContact> preloadPerson;
		ArrayList<DialerContact> preloadPersonWithoutName;
		ArrayList<DialerContact> preloadFavoriteWithoutName;
		DialerCallLog cLog;
		DialerContact person;
		int size = 0;
		boolean isNumberMatch;
		// previousResult is null for a full search, which leaves size at 0 and skips the refilter
		// loop.
		if (previousResult != null) {
			size = previousResult.size();
		}
		// Each kept entry is tested on numbers first and then on the name, as in the list scans;
		// nothing outside previousResult can enter the result in this loop.
		for (int i = 0; i < size; i += 1) {
			int[] map = previousResult.get(i);
			int index = map[1];
			int id = map[2];
			switch (map[0]) {
			case Constants.DATA.ADAPTER_TYPE_CALLLOG:
				cLog = mPreloadHelper.getPreloadCallLog().get(index);
				// An entry first found through its own number (id -1) is tested on that number
				// first. If the number no longer matches, or if the hit came through the contact,
				// the contact's phones and then its name are tried, so an entry can change from id
				// -1 to a phone index or 0.
				if (id < 0) {
					if (parseNumberMatch(cLog.number, patternList) != null) {
						result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CALLLOG, index, -1);
						break;
					}
				}
				if (cLog.contact != null) {
					isNumberMatch = false;
					// Stops at the first matching phone; id records that phone's position as given
					// by indexOf.
					for (DialerPhone phone : cLog.contact.phones) {
						if (parseNumberMatch(phone.number, patternList) != null) {
							result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CALLLOG, index,
									cLog.contact.phones.indexOf(phone));
							isNumberMatch = true;
							break;
						}
					}
					if (!isNumberMatch && cLog.contact.nameCandidate != null
							&& isNameMatch(cLog.contact.namePattern,
									cLog.contact.nameCandidate, patternList)) {
						result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CALLLOG, index, 0);
					}
				}
				break;
			case Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS:
				preloadPersonWithoutName = mPreloadHelper
						.getPreloadPersonWithoutName();
				person = preloadPersonWithoutName.get(index);
				// Only master contacts are matched, as in the list scans.
				if (person.isMaster) {
					for (DialerPhone phone : person.phones) {
						if (parseNumberMatch(phone.number, patternList) != null) {
							result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS, index,
									person.phones.indexOf(phone));
							break;
						}
					}
				}
				break;

			case Constants.DATA.ADAPTER_TYPE_CONTACT:
				preloadPerson = mPreloadHelper.getPreloadPerson();
				person = preloadPerson.get(index);
				if (person.isMaster) {
					isNumberMatch = false;
					for (DialerPhone phone : person.phones) {
						if (parseNumberMatch(phone.number, patternList) != null) {
							result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CONTACT, index,
									person.phones.indexOf(phone));
							isNumberMatch = true;
							break;
						}
					}
					if (!isNumberMatch
							&& isNameMatch(person.namePattern,
									person.nameCandidate, patternList)) {
						result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CONTACT, index, 0);
					}
				}
				break;
			case Constants.DATA.ADAPTER_TYPE_FAVORITE:
				preloadFavorite = mPreloadHelper.getPreloadFavorite();
				person = preloadFavorite.get(index);
				if (person.isMaster) {
					isNumberMatch = false;
					for (DialerPhone phone : person.phones) {
						if (parseNumberMatch(phone.number, patternList) != null) {
							result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_FAVORITE, index,
									person.phones.indexOf(phone));
							isNumberMatch = true;
							break;
						}
					}
					if (!isNumberMatch
							&& isNameMatch(person.namePattern,
									person.nameCandidate, patternList)) {
						result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_FAVORITE, index, 0);
					}
				}
				break;
			case Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS:
				preloadFavoriteWithoutName = mPreloadHelper
						.getPreloadFavoriteWithoutName();
				person = preloadFavoriteWithoutName.get(index);
				if (person.isMaster) {
					for (DialerPhone phone : person.phones) {
						if (parseNumberMatch(phone.number, patternList) != null) {
							result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS, index,
									person.phones.indexOf(phone));
							break;
						}
					}
				}
				break;
			}
		}
		// The cases have no break. stage picks the first list, start skips entries only in that
		// first list, and every later list is scanned from 0. The lists run in this order: call
		// log, favorites without name, favorites, persons without name, persons. Stage 5, as
		// pushed on the stack, matches no case.
		switch (stage) {
		case 0:
			searchCallLog(result, searchPattern, patternList, start);
			start = 0;
		case 1:
			searchFavoriteWithoutName(result, searchPattern, patternList, start);
			start = 0;
		case 2:
			searchFavorites(result, searchPattern, patternList, start);
			start = 0;
		case 3:
			searchPersonWithoutName(result, searchPattern, patternList, start);
			start = 0;
		case 4:
			searchPerson(result, searchPattern, patternList, start);
			break;
		}
	}

	/**
	 * Visits call log entries in the order held by getPreloadCallLogOrderByCount, whose values are
	 * indices into getPreloadCallLog. The hit stores that call log index, not the position in the
	 * ordering, and the refilter in searchStage reads it back that way.
	 */
	void searchCallLog(ArrayList<int[]> result, String searchPattern,
			int[] patternList, int start) {
		ArrayList<DialerCallLog> preloadCallLog = mPreloadHelper
				.getPreloadCallLog();
		ArrayList<Integer> preloadCallLogOrderByCount = mPreloadHelper
				.getPreloadCallLogOrderByCount();
		if (preloadCallLog != null && preloadCallLogOrderByCount != null) {
			// The scan holds this lock for its whole length, so code taking the same lock waits
			// until the scan ends.
			synchronized (Constants.LOCK_PRELOAD_CALL_LOG) {
				int size = preloadCallLog.size();
				// The loop is bounded by the call log size, and each position is looked up in the
				// ordering list, so both lists are expected to have the same length.
				for (int i = start; i < size; i++) {
					int index = preloadCallLogOrderByCount.get(i);
					DialerCallLog cLog = preloadCallLog.get(index);
					boolean isNumberMatch = false;
					// The entry's own number is tried first. Only when it fails are the linked
					// contact's phones tried, and the contact's name is tried only when no phone
					// matched.
					if (parseNumberMatch(cLog.number, patternList) != null) {
						if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CALLLOG, index, -1) < 0)
							break;
					} else if (cLog.contact != null) {
						for (DialerPhone phone : cLog.contact.phones) {
							if (parseNumberMatch(phone.number, patternList) != null) {
								if (result_add(
										searchPattern,
										result,
										Constants.DATA.ADAPTER_TYPE_CALLLOG,
										index,
										cLog.contact.phones.indexOf(phone)) < 0)
									return;
								isNumberMatch = true;
								break;
							}
						}
						if (!isNumberMatch
								&& cLog.contact != null
								&& cLog.contact.nameCandidate != null
								&& isNameMatch(cLog.contact.namePattern,
										cLog.contact.nameCandidate, patternList)) {
							if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CALLLOG, index, 0) < 0)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Contacts without a name can match only on a phone number; each master contact adds at most
	 * one hit, for its first matching phone.
	 */
	void searchPersonWithoutName(ArrayList<int[]> result, String searchPattern,
			int[] patternList, int start) {
		ArrayList<DialerContact> preloadPersonWithoutName = mPreloadHelper
				.getPreloadPersonWithoutName();
		if (preloadPersonWithoutName != null) {
			synchronized (Constants.LOCK_PRELOAD_PERSON_WITHOUT_NAME) {
				int size = preloadPersonWithoutName.size();
				for (int i = start; i < size && preloadPersonWithoutName != null; i++) {
					DialerContact person = preloadPersonWithoutName.get(i);
					if (person.isMaster) {
						for (DialerPhone phone : person.phones) {
							if (parseNumberMatch(phone.number, patternList) != null) {
								if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS,
										i, person.phones.indexOf(phone)) < 0)
									return;
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Favorites without a name match only on phone numbers; the stored index is the position in
	 * getPreloadFavoriteWithoutName.
	 */
	void searchFavoriteWithoutName(ArrayList<int[]> result,
			String searchPattern, int[] patternList, int start) {
		ArrayList<DialerContact> preloadFavoriteWithoutName = mPreloadHelper
				.getPreloadFavoriteWithoutName();
		if (preloadFavoriteWithoutName != null) {
			synchronized (Constants.LOCK_PRELOAD_FAVORITE_WITHOUT_NAME) {
				int size = preloadFavoriteWithoutName.size();
				for (int i = start; i < size && preloadFavoriteWithoutName != null; i++) {
					DialerContact person = preloadFavoriteWithoutName.get(i);
					if (person.isMaster) {
						for (DialerPhone phone : person.phones) {
							if (parseNumberMatch(phone.number, patternList) != null) {
								if (result_add(
										searchPattern,
										result,
										Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS,
										i, person.phones.indexOf(phone)) < 0)
									return;
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For named contacts a phone number match takes precedence. The name is tested only when no
	 * phone matched, and a name hit is stored with id 0.
	 */
	void searchPerson(ArrayList<int[]> result, String searchPattern,
			int[] patternList, int start) {
		ArrayList<DialerContact> preloadPerson = mPreloadHelper
				.getPreloadPerson();
		if (preloadPerson != null) {
			synchronized (Constants.LOCK_PRELOAD_PERSON) {
				int size = preloadPerson.size();
				for (int i = start; i < size && preloadPerson != null; i++) {
					DialerContact person = preloadPerson.get(i);
					boolean isNumberMatch = false;
					if (person.isMaster) {
						for (DialerPhone phone : person.phones) {
							if (parseNumberMatch(phone.number, patternList) != null) {
								if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CONTACT, i,
										person.phones.indexOf(phone)) < 0)
									return;
								isNumberMatch = true;
								break;
							}
						}
						if (!isNumberMatch
								&& isNameMatch(person.namePattern,
										person.nameCandidate, patternList)) {
							if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CONTACT, i, 0) < 0)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Same rules as searchPerson, applied to the favorites list under its own lock.
	 */
	void searchFavorites(ArrayList<int[]> result, String searchPattern,
			int[] patternList, int start) {
		ArrayList<DialerContact> preloadFavorite = mPreloadHelper
				.getPreloadFavorite();
		if (preloadFavorite != null) {
			synchronized (Constants.LOCK_PRELOAD_FAVORITE) {
				int size = preloadFavorite.size();
				for (int i = start; i < size && preloadFavorite != null; i++) {
					DialerContact person = preloadFavorite.get(i);
					boolean isNumberMatch = false;
					if (person.isMaster) {
						for (DialerPhone phone : person.phones) {
							if (parseNumberMatch(phone.number, patternList) != null) {
								if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_FAVORITE, i,
										person.phones.indexOf(phone)) < 0)
									return;
								isNumberMatch = true;
								break;
							}

						}
						if (!isNumberMatch
								&& isNameMatch(person.namePattern,
										person.nameCandidate, patternList)) {
							if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_FAVORITE, i, 0) < 0)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Posts MSG_DESTROY after any searches already queued. The thread quits when the message is
	 * handled, and mSearchHandler must not be used after that.
	 */
	public void destroy() {
		Message msg = mSearchHandler.obtainMessage(MSG_DESTROY);
		msg.sendToTarget();
	}

	/**
	 * Returns at once; the result arrives later on mUIHandler. A null pattern becomes EMPTY_INPUT,
	 * and the search is queued only if the pattern is the current input.
	 */
	public void doSearch(String searchPattern) {
		if (searchPattern == null)
			searchPattern = EMPTY_INPUT;
		if (searchPattern.equals(mKeyClicked)) {
			Message msg = mSearchHandler.obtainMessage(MSG_SEARCH,
					searchPattern);
			mSearchHandler.sendMessage(msg);
		}
	}

	/**
	 * Cached for all instances and looked up once from the SIM operator. hasCountryCode turns
	 * false for good when no code is found, so the lookup is not retried.
	 */
	private static String countryCode = null;
	private static boolean hasCountryCode = true;

	/**
	 * Returns {start, end} bounding the prefix of number that the keys match, or null. Keys are
	 * matched in order against the non-separator characters, and a leading '+' can be skipped.
	 * With a known country code, the 0 key can stand for '+' plus that code, and the code's digits
	 * can stand for a leading '0'.
	 */
	public int[] parseNumberMatch(String number, int[] patternList) {

		if (patternList != null && number != null) {
			int n_start = 0;
			int n_end = 0;
			int n_len = number.length();
			int p_len = patternList.length;
			int match = 0;

			// An empty number or an empty key list never matches.
			if (n_len != 0 && p_len != 0) {
				// if patternList startsWith number matched character,
				// then ignore the first code.
				if (hasCountryCode && (countryCode == null)) {
					// The first three digits of the SIM operator are passed to
					// RoamingAssistMapping.getCountryCode; a missing or empty code switches the
					// country-code rules off from then on.
					TelephonyManager tm = TelephonyManager.getDefault();
					String imsi = tm.getSimOperator();

					if (imsi != null && imsi.length() >= 3) {
						countryCode = RoamingAssistMapping.getCountryCode(imsi
								.substring(0, 3));
					}

					if (countryCode == null || countryCode.length() <= 0) {
						countryCode = null;
						hasCountryCode = false;
					}
				}

				// A leading '+' is skipped unless the first key is itself a plus key, soft or
				// hardware.
				if (number.charAt(n_end) == '+'
						&& patternList[0] != SmartKeyIndex.SW_KEY_PLUS.ordinal()
						&& patternList[0] != SmartKeyIndex
								.getDeviceHWkeyWithPlusOrdinal()) {
					n_start = n_end = 1;

					// Example with country code "12": for number "+12345" and keys for 0, 3 and 4,
					// match becomes 1 and n_end 3, so the 0 key covers "+12". Keys 3 and 4 then
					// match '3' and '4', giving {0, 5}.
					if (hasCountryCode && (countryCode != null)
							&& (patternList[0] == SmartKeyIndex.SW_KEY_0
									.ordinal())
							&& (number.indexOf(countryCode) == 1)) {
						n_start = 0;
						n_end = countryCode.length() + 1;
						match++;
					}
				}

				// Example with country code "12": for number "0345" and keys for 1, 2 and 3, the
				// digits 1 and 2 match the code, so match is 2 and n_end is 1 and the code stands
				// in for the leading '0'. Key 3 then matches '3', giving {0, 2}. When the first
				// key is a plus key, order skips it.
				if (hasCountryCode && (countryCode != null)
						&& number.charAt(0) == '0') {
					int order = 0;
					if (patternList[0] == SmartKeyIndex.SW_KEY_PLUS.ordinal()) {
						order = 1;
					}

					int iBound = Math.min(p_len - order, countryCode.length());
					int i = 0;

					for (; i < iBound; i++) {
						if (SmartKeyMapping.isNumberMatch(
								patternList[i + order], countryCode.charAt(i))) {
							match++;
						} else {
							break;
						}
					}

					// A lone plus key on a number starting with '0' also counts as matched and
					// covers that '0', giving {0, 1}.
					if ((order == 1 && p_len == 1) || match == iBound) {
						match += order;
						n_end = 1;
					}
				}

				// The remaining keys each take the next non-separator character, skipping spaces
				// and brackets. Example: "(02) 1234" with keys for 0, 2 and 1 gives {0, 6}.
				for (int i = match; i < p_len; i++) {

					while ((n_end < n_len)
							&& !PhoneNumberUtils
									.isNonSeparator(number.charAt(n_end))) {
						n_end++;
					}
					// Running out of characters before all keys are used leaves match below p_len,
					// so the method returns null.
					if (n_end >= n_len) {
						break;
					}
					if (SmartKeyMapping.isNumberMatch(patternList[i],
							number.charAt(n_end)))
						n_end++;
					else
						break;
					match++;
				}
			} else {
				return null;
			}
			if (match == p_len)
				return new int[] { n_start, n_end };

		}
		return null;
	}

	/**
	 * Match state for parseNameMatch. pos0 is where each candidate starts in the name string, and
	 * pos1 is one past its last matched character; pos1 == pos0 means nothing matched. The old
	 * counts hold the previous key's matches and the new counts the current key's. Each is split
	 * between candidates that isChineseChar marks and the rest.
	 */
	private class CandidateInfo {
		int curStage = 0;
		int oldMatchCountEn = 0;
		int oldMatchCountCh = 0;
		int newMatchCountEn = 0;
		int newMatchCountCh = 0;
		int[] pos0 = null;
		int[] pos1 = null;
		int[] status = null;
		boolean isSplited = false;

		CandidateInfo(int infoCount) {
			pos0 = new int[infoCount];
			pos1 = new int[infoCount];
			status = new int[infoCount];
		}

		public int getOldMatchCount() {
			return oldMatchCountEn + oldMatchCountCh;
		}

		public int getNewMatchCount() {
			return newMatchCountEn + newMatchCountCh;
		}

		/**
		 * Moves the new counts to old and zeroes the new ones, but only when limitStage is -1 or
		 * one more than curStage. initCandidateInfo passes -1, which reaches stage 1, so the call
		 * with 1 at the first key does nothing. Each later key, and the final call with pLen,
		 * advances exactly once.
		 */
		public void nextStage(int limitStage) {
			if (limitStage == -1 || limitStage == curStage + 1) {
				curStage++;
				oldMatchCountEn = newMatchCountEn;
				oldMatchCountCh = newMatchCountCh;
				newMatchCountCh = 0;
				newMatchCountEn = 0;
			}
		}
	}

	/**
	 * Candidate states in parseNameMatch. NONE is not matching now. MATCH_ABBR has matched only
	 * its first character, and MATCH_EN and MATCH_CH are extending. CHECK failed to extend on the
	 * current key and waits for a decision. FIX keeps a span while other candidates take later
	 * keys; HARD is given to the first candidate fixed in a pass and is never restarted, while
	 * SOFT ones may be restarted.
	 */
	private static final int INFO_STATUS_NONE_EN = 0;
	private static final int INFO_STATUS_NONE_CH = 1;
	private static final int INFO_STATUS_MATCH_ABBR = 2;
	private static final int INFO_STATUS_MATCH_EN = 3;
	private static final int INFO_STATUS_MATCH_CH = 4;
	private static final int INFO_STATUS_CHECK_EN = 5;
	private static final int INFO_STATUS_CHECK_CH = 6;
	private static final int INFO_STATUS_FIX_ABBR_SOFT = 7;
	private static final int INFO_STATUS_FIX_ABBR_HARD = 8;
	private static final int INFO_STATUS_FIX_SOFT_EN = 9;
	private static final int INFO_STATUS_FIX_SOFT_CH = 10;
	private static final int INFO_STATUS_FIX_HARD_EN = 11;
	private static final int INFO_STATUS_FIX_HARD_CH = 12;

	/**
	 * With a single key, the result is true when any candidate start character matches the key;
	 * the check uses the shared candidateSet2 rows under that array's lock. Longer input goes to
	 * parseNameMatch and matches when spans come back.
	 */
	public boolean isNameMatch(String namePattern, int[] nameCandidate,
			int[] patternList) {

		if (namePattern != null && nameCandidate != null && patternList != null) {
			int pLen = patternList.length;

			if (pLen == 1) {
				synchronized (candidateSet2) {
					int cLen = nameCandidate.length;
					for (int i = 0; i < cLen; i++) {
						candidateSet2[i][0] = candidateSet2[i][1] = nameCandidate[i];
					}
					for (int i = 0; i < cLen; i++) {
						if (SmartKeyMapping.isNameMatch(patternList[0],
								namePattern.charAt(candidateSet2[i][1]))) {
							return true;
						}
					}
					return false;
				}
			} else {
				return parseNameMatch(namePattern, nameCandidate, patternList) != null;
			}
		}
		return false;
	}

	/**
	 * Counts how many keys, ending at idx, equal patternList[idx]. For [2, 3, 3, 3] and idx 3 it
	 * returns 3; an idx past the end gives 0.
	 */
	private int lastDuplicateLength(int[] patternList, int idx) {
		if (idx < patternList.length) {
			int length = 0;
			for (int i = idx; i >= 0; i--) {
				if (patternList[i] == patternList[idx])
					length++;
				else
					break;
			}
			return length;
		}
		return 0;
	}

	/**
	 * Positions past the end, the listed punctuation and the two code units 0x3100 and 0x312F all
	 * count here. Both matchers use this to tell whether a candidate's match reaches the end of
	 * its word.
	 */
	private boolean isFinishChar(String namePattern, int idx) {
		if (idx >= namePattern.length())
			return true;
		char c = namePattern.charAt(idx);
		return c == ' ' || c == '_' || c == '(' || c == ')' || c == '.'
				|| c == ',' || c == ':' || c == ';' || c == '-' || c == 0x3100
				|| c == 0x312F;
	}

	/**
	 * True when the code unit before idx is 0x3100; index 0 and positions past the end give false.
	 */
	private boolean isChineseChar(String namePattern, int idx) {
		if (idx > 0 && idx < namePattern.length()
				&& namePattern.charAt(idx - 1) == 0x3100)
			return true;
		return false;
	}

	/**
	 * Seeds one entry per start position from the first key. A matching start gets pos1 = pos0 + 1
	 * and becomes MATCH_CH or MATCH_ABBR, depending on isChineseChar; other starts become NONE_CH
	 * or NONE_EN. nextStage(-1) then moves these counts to old, so a zero old count means the
	 * first key matches no start.
	 */
	private CandidateInfo initCandidateInfo(String namePattern,
			int[] nameCandidate, int pattern) {
		int cLen = nameCandidate.length;
		CandidateInfo info = new CandidateInfo(cLen);
		for (int j = 0; j < cLen; j++) {
			info.pos0[j] = info.pos1[j] = nameCandidate[j];
			if (isCharMatchPattern(namePattern, info.pos0[j], pattern)) {
				if (isChineseChar(namePattern, info.pos0[j])) {
					info.pos1[j]++;
					info.newMatchCountCh++;
					info.status[j] = INFO_STATUS_MATCH_CH;
				} else {
					info.pos1[j]++;
					info.newMatchCountEn++;
					info.status[j] = INFO_STATUS_MATCH_ABBR;
				}
			} else {
				if (isChineseChar(namePattern, info.pos0[j])) {
					info.status[j] = INFO_STATUS_NONE_CH;

				} else {
					info.status[j] = INFO_STATUS_NONE_EN;
				}
			}
		}
		info.nextStage(-1);
		return info;
	}

	/**
	 * Bounds-checked wrapper around SmartKeyMapping.isNameMatch; an index at or past the end gives
	 * false.
	 */
	private boolean isCharMatchPattern(String namePattern, int idx, int pattern) {
		if (namePattern.length() > idx)
			return SmartKeyMapping.isNameMatch(pattern, namePattern.charAt(idx));
		return false;
	}

	/**
	 * Walks the keys one at a time over all candidates and returns {pos0, pos1} spans for the
	 * candidates still holding characters after the last key, or null when no span survives. Each
	 * key first tries to extend matching candidates. When none extends, the key may start new
	 * one-letter abbreviations, or earlier keys are shared out so that one candidate keeps an
	 * abbreviation and another carries the rest.
	 */
	public ArrayList<int[]> parseNameMatch(String namePattern,
			int[] nameCandidate, int[] patternList) {

		if (namePattern != null && nameCandidate != null && patternList != null) {
			int pLen = patternList.length; // key typed length
			int cLen = nameCandidate.length; // candidate count
			int nLen = namePattern.length(); // name length (pinyin)

			// An empty candidate list, name or key list gives null.
			if (cLen != 0 && nLen != 0 && pLen != 0) {

				CandidateInfo info = initCandidateInfo(namePattern,
						nameCandidate, patternList[0]);

				// No start position matches the first key.
				if (info.getOldMatchCount() == 0) {
					return null;
				}

				// Example, assuming the keys match 's', 'm' and 'i', on "sam mike" with starts 0
				// and 4. The first key leaves start 0 as MATCH_ABBR. At 'm', 'a' fails, start 0 is
				// pinned FIX_ABBR_HARD, and start 4 begins a new abbreviation. At 'i', start 4
				// extends. The result is {0, 1} and {4, 6}.
				for (int i = 1; i < pLen; i++) {
					boolean isNeedCheckAbbr = false;
					int oldPattern = patternList[i - 1];
					int pattern = patternList[i];
					info.nextStage(i);
					for (int j = 0; j < cLen; j++) {
						// Extension step. English candidates must continue on the very next
						// character; marked candidates first skip a 0x312F 0x3100 pair through
						// currentAvailablePosition. A candidate that cannot continue moves to
						// CHECK_EN or CHECK_CH.
						switch (info.status[j]) {
						case INFO_STATUS_MATCH_ABBR:
						case INFO_STATUS_MATCH_EN:
							if (info.pos1[j] < nLen
									&& isCharMatchPattern(namePattern,
											info.pos1[j], pattern)) {
								info.pos1[j]++;
								info.newMatchCountEn++;
								info.status[j] = INFO_STATUS_MATCH_EN;
							} else {
								// Records whether a failed candidate had matched only its first
								// letter, which selects the abbreviation branch when nothing
								// extends.
								isNeedCheckAbbr = info.status[j] == INFO_STATUS_MATCH_ABBR;
								info.status[j] = INFO_STATUS_CHECK_EN;
							}
							break;
						case INFO_STATUS_MATCH_CH:
							int from = currentAvailablePosition(namePattern,
									info.pos1[j]);
							if (from < nLen
									&& isCharMatchPattern(namePattern, from,
											pattern)) {
								info.pos1[j] = from + 1;
								info.newMatchCountCh++;
								info.status[j] = INFO_STATUS_MATCH_CH;
							} else {
								info.status[j] = INFO_STATUS_CHECK_CH;
							}
							break;
						}
					}
					// Some candidate took the key, so the candidates that failed are reset to
					// their start.
					if (info.getNewMatchCount() > 0) {
						for (int j = 0; j < cLen; j++) {
							if (INFO_STATUS_CHECK_EN == info.status[j]) {
								info.pos1[j] = info.pos0[j];
								info.status[j] = INFO_STATUS_NONE_EN;
							}
							if (INFO_STATUS_CHECK_CH == info.status[j]) {
								info.pos1[j] = info.pos0[j];
								info.status[j] = INFO_STATUS_NONE_CH;
							}
						}
					} else if (info.getNewMatchCount() == 0 && isNeedCheckAbbr) {
						if (oldPattern == pattern) {
							// two pattern are same, check the last char match.
							if (info.getOldMatchCount() == 1) {
								return null;
							}
							// matchCount2 starts at -1. The first CHECK_EN candidate is pinned as
							// FIX_ABBR_HARD and not counted; later ones go back to MATCH_ABBR and
							// are counted. Example: three CHECK_EN candidates leave one pinned and
							// matchCount2 at 2.
							int matchCount2 = -1;
							if (info.oldMatchCountEn > 0) {
								for (int j = 0; j < cLen; j++) {
									if (INFO_STATUS_CHECK_EN == info.status[j]) {
										info.status[j] = matchCount2 == -1 ? INFO_STATUS_FIX_ABBR_HARD
												: INFO_STATUS_MATCH_ABBR;
										matchCount2++;
									}
								}
							}
							int matchCount = 0;
							// matchCount2 still at -1 means no CHECK_EN candidate was found, so
							// nothing can absorb the repeat.
							if (matchCount2 < 0) {
								return null;
							} else {
								// Failed marked candidates are restored to MATCH_CH and counted,
								// keeping their current pos1.
								for (int j = 0; j < cLen; j++) {
									if (INFO_STATUS_CHECK_CH == info.status[j]) {
										matchCount++;
										info.status[j] = INFO_STATUS_MATCH_CH;
									}
								}
							}
							if (matchCount2 + matchCount <= 0) {
								return null;
							}
							// These counts replace the new counts for this key.
							info.newMatchCountEn = matchCount2;
							info.newMatchCountCh = matchCount;
						} else {
							// From the third key on, each failed candidate is read again from its
							// start with keys 1..i in a row, as if key 0 belonged to another
							// candidate. A candidate that reads them all becomes MATCH_EN, ending
							// after them.
							if (i > 1) {
								boolean isDividable = false;
								for (int j = 0; j < cLen; j++) {
									if (INFO_STATUS_CHECK_EN == info.status[j]) {
										int kk = info.pos0[j];
										boolean isMatch = true;
										for (int k = 1; k <= i; k++) {
											if (kk < nLen
													&& isCharMatchPattern(namePattern,
															kk, patternList[k])) {
												kk++;
											} else {
												isMatch = false;
												break;
											}
										}
										if (isMatch) {
											isDividable = true;
											info.pos1[j] = kk;
											info.newMatchCountEn++;
											info.status[j] = INFO_STATUS_MATCH_EN;
										}
									}
								}
								// After a successful reread, candidates pinned by an earlier
								// finish-character decision become one-letter abbreviations; the
								// first is HARD and the rest SOFT.
								if (isDividable) {
									int fixedCount = -1;
									for (int j = 0; j < cLen; j++) {
										if (INFO_STATUS_FIX_SOFT_EN == info.status[j]
												|| INFO_STATUS_FIX_HARD_EN == info.status[j]) {
											info.status[j] = fixedCount == -1 ? INFO_STATUS_FIX_ABBR_HARD
													: INFO_STATUS_FIX_ABBR_SOFT;
											info.pos1[j] = info.pos0[j] + 1;
											fixedCount++;
										}
									}
								}
							}
							// Still nothing, so failed candidates are pinned as abbreviations, the
							// first HARD and the rest SOFT. A candidate pinned HARD earlier,
							// appearing before the first CHECK_EN in index order, is extended
							// instead if its start matches the previous key and its next character
							// matches this key.
							if (info.getNewMatchCount() == 0
									&& info.oldMatchCountEn > 0) {
								int fixedCount = -1;
								for (int j = 0; j < cLen; j++) {
									if (INFO_STATUS_CHECK_EN == info.status[j]) {
										info.status[j] = (fixedCount == -1 ? INFO_STATUS_FIX_ABBR_HARD
												: INFO_STATUS_FIX_ABBR_SOFT);
										fixedCount++;
									}
									if (fixedCount == -1
											&& INFO_STATUS_FIX_ABBR_HARD == info.status[j]
											&& isCharMatchPattern(
													namePattern,
													info.pos0[j], oldPattern)
											&& info.pos1[j] < nLen
											&& isCharMatchPattern(namePattern,
													info.pos1[j], pattern)) {

										info.pos1[j]++;
										info.newMatchCountEn++;
										info.status[j] = INFO_STATUS_MATCH_EN;
									}
								}
							}
							// Last try: the key starts a new one-letter abbreviation on any free
							// or soft-pinned candidate whose start matches. A marked candidate may
							// start only after the end of the candidate before it, which keeps the
							// spans in order.
							if (info.getNewMatchCount() == 0) {
								for (int j = 0; j < cLen; j++) {
									switch (info.status[j]) {
									case INFO_STATUS_NONE_EN:
									case INFO_STATUS_FIX_ABBR_SOFT:
									case INFO_STATUS_FIX_SOFT_EN:
										if (isCharMatchPattern(namePattern,
												info.pos0[j], pattern)) {
											info.pos1[j] = info.pos0[j] + 1;
											info.newMatchCountEn++;
											info.status[j] = INFO_STATUS_MATCH_ABBR;
										}
										break;
									case INFO_STATUS_NONE_CH:
									case INFO_STATUS_FIX_SOFT_CH:
										if ((j == 0 || info.pos0[j] > info.pos1[j - 1])
												&& isCharMatchPattern(namePattern,
														info.pos0[j], pattern)) {
											info.pos1[j] = info.pos0[j] + 1;
											info.newMatchCountCh++;
											info.status[j] = INFO_STATUS_MATCH_CH;
										}
										break;
									}
								}
							}
							// With still no candidate, the key cannot be placed and the whole
							// match fails. Otherwise, failed marked candidates are reset and the
							// marked count for this key is cleared.
							if (info.getNewMatchCount() == 0) {
								return null;
							} else if (info.oldMatchCountCh > 0) {
								for (int j = 0; j < cLen; j++) {
									if (INFO_STATUS_CHECK_CH == info.status[j]) {
										info.pos1[j] = info.pos0[j];
										info.status[j] = INFO_STATUS_NONE_CH;
									}
								}
								info.newMatchCountCh = 0;
							}
						}
					} else {
						// No candidate took the key and no abbreviation was pending. With a
						// repeated key, failed candidates that stopped on a finish character keep
						// their span, the first HARD and the rest SOFT; the others reset to their
						// start.
						if (oldPattern == pattern) {
							int fixedCount = -1;
							for (int j = 0; j < cLen; j++) {
								if (INFO_STATUS_CHECK_EN == info.status[j]
										|| INFO_STATUS_CHECK_CH == info.status[j]) {
									if (isFinishChar(namePattern, info.pos1[j])) {
										info.status[j] = (fixedCount == -1 ? (INFO_STATUS_CHECK_EN == info.status[j] ? INFO_STATUS_FIX_HARD_EN
												: INFO_STATUS_FIX_HARD_CH)
												: (INFO_STATUS_CHECK_EN == info.status[j] ? INFO_STATUS_FIX_SOFT_EN
														: INFO_STATUS_FIX_SOFT_CH));
										fixedCount++;
									} else {
										info.pos1[j] = info.pos0[j];
										info.status[j] = (INFO_STATUS_CHECK_EN == info.status[j] ? INFO_STATUS_NONE_EN
												: INFO_STATUS_NONE_CH);
									}
								}
							}
							// When at least one span was kept, the key starts new one-letter
							// abbreviations on free or soft candidates, under the same ordering
							// rule for marked ones.
							if (fixedCount > -1) {
								for (int j = 0; j < cLen; j++) {
									switch (info.status[j]) {
									case INFO_STATUS_NONE_EN:
									case INFO_STATUS_FIX_ABBR_SOFT:
									case INFO_STATUS_FIX_SOFT_EN:
										if (isCharMatchPattern(namePattern,
												info.pos0[j], pattern)) {
											info.pos1[j] = info.pos0[j] + 1;
											info.newMatchCountEn++;
											info.status[j] = INFO_STATUS_MATCH_ABBR;
										}
										break;
									case INFO_STATUS_NONE_CH:
									case INFO_STATUS_FIX_SOFT_CH:
										if ((j == 0 || info.pos0[j] > info.pos1[j - 1])
												&& isCharMatchPattern(namePattern,
														info.pos0[j], pattern)) {
											info.pos1[j] = info.pos0[j] + 1;
											info.newMatchCountCh++;
											info.status[j] = INFO_STATUS_MATCH_CH;
										}
										break;
									}
								}
								// If that starts nothing, free English candidates are read again
								// from their start with keys k+1..i, for each k in the leading run
								// of keys equal to the first. The reread must stay within one word
								// and cover at least two characters.
								if (info.getNewMatchCount() == 0
										&& info.oldMatchCountEn > 0 && i > 1) {
									boolean isSucc = false;
									for (int j = 0; j < cLen; j++) {
										if (info.status[j] == INFO_STATUS_NONE_EN) {
											for (int k = 0; k <= i; k++) {
												int kk = info.pos0[j];
												int l = 0;
												boolean isMatch = true;
												if (patternList[k] != patternList[0]) {
													break;
												}
												for (l = k + 1; l <= i; l++) {
													if (kk >= nLen
															|| isFinishChar(
																	namePattern,
																	kk)) {
														isMatch = false;
														break;
													}
													if (isCharMatchPattern(
															namePattern, kk,
															patternList[l]) == false) {
														isMatch = false;
														break;
													}
													kk++;
												}
												if (kk > info.pos0[j] + 1
														&& isMatch) {
													info.pos1[j] = kk;
													info.newMatchCountEn++;
													info.status[j] = INFO_STATUS_MATCH_EN;
													isSucc = true;
													break;
												}
											}
										}
									}
									// After a reread, failed English candidates are pinned as
									// one-letter abbreviations the first time and reset on later
									// times; isSplited records that a reread has happened.
									if (isSucc) {
										for (int j = 0; j < cLen; j++) {
											if (INFO_STATUS_CHECK_EN == info.status[j]) {
												if (info.isSplited) {
													info.pos1[j] = info.pos0[j];
													info.status[j] = INFO_STATUS_NONE_EN;
												} else {
													info.pos1[j] = info.pos0[j] + 1;
													info.status[j] = INFO_STATUS_FIX_ABBR_HARD;
												}
											}
										}
										info.isSplited = true;
									}
								}
							} else if (info.getNewMatchCount() == 0
									&& info.oldMatchCountEn > 0 && i > 1) {
								// two patterns are same and no candidate
								// ends at a finish char.
								fixedCount = 0;
								int enMatchCount = 0;
								for (int j = 0; j < cLen; j++) {
									if (info.status[j] == INFO_STATUS_NONE_EN) {
										int kk = info.pos0[j];
										boolean isMatch = true;
										// k 0 only tests the one-letter case. From k 1 on, kk
										// advances for every key even after a mismatch, while
										// isMatch records whether all of them matched.
										for (int k = 0; k <= i; k++) {
											if (k == 0
													&& isCharMatchPattern(
															namePattern, kk,
															patternList[0])
													&& !isCharMatchPattern(
															namePattern, kk + 1,
															patternList[1])) {
												info.pos1[j] = kk + 1;
												info.status[j] = INFO_STATUS_FIX_ABBR_HARD;
												fixedCount++;
												break;
											}
											if (k > 0) {
												isMatch = isCharMatchPattern(
														namePattern, kk,
														patternList[k]) ? isMatch
														: false;
												kk++;
											}
										}
										if (isMatch && info.pos0[j] < kk) {
											info.pos1[j] = kk;
											info.status[j] = INFO_STATUS_MATCH_EN;
											enMatchCount++;
										}
									}
								}
								// Success needs both a one-letter candidate and a candidate that
								// read the other keys; otherwise the match fails.
								if (fixedCount == 0 || enMatchCount == 0) {
									return null;
								} else {
									info.newMatchCountEn = enMatchCount;
								}

							}
						} else {
							// oldEn is valid, check abbr matching first.
							if (info.getNewMatchCount() == 0
									&& info.oldMatchCountEn > 0 && i > 1) {
								// Different key with no abbreviation pending: from the third key
								// on, the same reread of free English candidates is tried as for a
								// repeated key.
								boolean isSucc = false;
								for (int j = 0; j < cLen; j++) {
									if (info.status[j] == INFO_STATUS_NONE_EN) {
										for (int k = 0; k <= i; k++) {
											int kk = info.pos0[j];
											int l = 0;
											boolean isMatch = true;
											if (patternList[k] != patternList[0]) {
												break;
											}
											for (l = k + 1; l <= i; l++) {
												if (kk >= nLen
														|| isFinishChar(
																namePattern, kk)) {
													isMatch = false;
													break;
												}
												if (isCharMatchPattern(namePattern,
														kk, patternList[l]) == false) {
													isMatch = false;
													break;
												}
												kk++;
											}
											if (kk > info.pos0[j] + 1 && isMatch) {
												info.pos1[j] = kk;
												info.newMatchCountEn++;
												info.status[j] = INFO_STATUS_MATCH_EN;
												isSucc = true;
												break;
											}
										}
									}
								}
								if (isSucc) {
									for (int j = 0; j < cLen; j++) {
										if (INFO_STATUS_CHECK_EN == info.status[j]) {
											if (info.isSplited) {
												info.pos1[j] = info.pos0[j];
												info.status[j] = INFO_STATUS_NONE_EN;
											} else {
												info.pos1[j] = info.pos0[j] + 1;
												info.status[j] = INFO_STATUS_FIX_ABBR_HARD;
											}
										}
									}
									info.isSplited = true;
								}
							}
							// If the reread found nothing, spans ending on a finish character are
							// kept and this key starts new abbreviations, as in the repeated-key
							// branch.
							if (info.getNewMatchCount() == 0) {
								// no abbr match, check candidates ending at a finish char
								int fixedCount = -1;
								for (int j = 0; j < cLen; j++) {
									if (INFO_STATUS_CHECK_EN == info.status[j]
											|| INFO_STATUS_CHECK_CH == info.status[j]) {
										if (isFinishChar(namePattern, info.pos1[j])) {
											info.status[j] = (fixedCount == -1 ? (INFO_STATUS_CHECK_EN == info.status[j] ? INFO_STATUS_FIX_HARD_EN
													: INFO_STATUS_FIX_HARD_CH)
													: (INFO_STATUS_CHECK_EN == info.status[j] ? INFO_STATUS_FIX_SOFT_EN
															: INFO_STATUS_FIX_SOFT_CH));
											fixedCount++;
										} else {
											info.pos1[j] = info.pos0[j];
											info.status[j] = (INFO_STATUS_CHECK_EN == info.status[j] ? INFO_STATUS_NONE_EN
													: INFO_STATUS_NONE_CH);
										}
									}
								}
								if (fixedCount > -1) {
									for (int j = 0; j < cLen; j++) {
										switch (info.status[j]) {
										case INFO_STATUS_NONE_EN:
										case INFO_STATUS_FIX_ABBR_SOFT:
										case INFO_STATUS_FIX_SOFT_EN:
											if (isCharMatchPattern(
													namePattern,
													info.pos0[j], pattern)) {
												info.pos1[j] = info.pos0[j] + 1;
												info.newMatchCountEn++;
												info.status[j] = INFO_STATUS_MATCH_ABBR;
											}
											break;
										case INFO_STATUS_NONE_CH:
										case INFO_STATUS_FIX_SOFT_CH:
											if ((j == 0 || info.pos0[j] > info.pos1[j - 1])
													&& isCharMatchPattern(
															namePattern,
															info.pos0[j], pattern)) {
												info.pos1[j] = info.pos0[j] + 1;
												info.newMatchCountCh++;
												info.status[j] = INFO_STATUS_MATCH_CH;
											}
											break;
										}
									}
								}
							}
						}
					}
				}
				// Publishes the last key's counts as the old counts; with two or more keys, the
				// loop leaves curStage at pLen - 1, so nextStage accepts pLen.
				info.nextStage(pLen);
				if (info.getOldMatchCount() > 0) {
					ArrayList<int[]> result = new ArrayList<int[]>();
					for (int j = 0; j < cLen; j++) {
						// Every candidate holding at least one character is returned, including
						// pinned ones, so the spans cover each part of the name the keys used.
						if (info.pos0[j] < info.pos1[j]) {
							int[] pos = new int[2];
							pos[0] = info.pos0[j];
							pos[1] = info.pos1[j];
							result.add(pos);
						}
					}
					return result.size() > 0 ? result : null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Scratch rows for the one-key case of isNameMatch, shared across calls and guarded by locking
	 * on the array itself.
	 */
	private int[][] candidateSet2 = new int[100][4];

	/**
	 * Second name matcher using an int[cLen][4] table. Column 0 is the start and column 1 is one
	 * past the last matched character. Column 2 is a lock flag, 0 while free and 1 or 2 once
	 * fixed. Column 3 says whether the candidate extended on the current key. Returns spans like
	 * parseNameMatch, or null once a key matches nothing.
	 */
	public ArrayList<int[]> parseNameMatch2(String namePattern,
			int[] nameCandidate, int[] patternList) {

		if (namePattern != null && nameCandidate != null && patternList != null) {
			int pLen = patternList.length; // key typed length
			int cLen = nameCandidate.length; // candidate count
			int nLen = namePattern.length(); // name length (pinyin)

			int[][] candidateSet = new int[cLen][4];

			/* Initialize candidates */
			for (int i = 0; i < cLen; i++) {
				candidateSet[i][0] = candidateSet[i][1] = nameCandidate[i];
			}

			/* Check input key again candidate array 'one by one' */
			int lastMatchCount = 0;
			for (int i = 0; i < pLen; i++) {

				int matchCount = 0;

				// Extends every free candidate that has already started; marked positions skip a
				// 0x312F 0x3100 pair first.
				for (int j = 0; j < cLen; j++) {
					if (candidateSet[j][2] == 0
							&& candidateSet[j][0] != candidateSet[j][1]) {
						int from = currentAvailablePosition(namePattern,
								candidateSet[j][1]);
						if (from < nLen
								&& SmartKeyMapping.isNameMatch(
										patternList[i],
										namePattern.charAt(from))) {
							matchCount++;
							candidateSet[j][1] = from + 1;
							candidateSet[j][3] = 1;
						} else {
							candidateSet[j][3] = 0;
						}
					}
				}

				int fixCount = 0;

				// The previous key matched but this one extends nothing, so each stuck candidate
				// is counted again, locked, or reset.
				if (lastMatchCount > 0 && matchCount == 0) {
					// Counts stuck candidates whose start follows 0x3100.
					int unMatchCandidate1 = 0;
					for (int j = 0; j < cLen; j++) {
						if (candidateSet[j][2] == 0
								&& candidateSet[j][3] == 0
								&& candidateSet[j][0] != candidateSet[j][1]) {
							if (candidateSet[j][0] > 0
									&& namePattern
											.charAt(candidateSet[j][0] - 1) == 0x3100) {
								unMatchCandidate1++;
							}
						}
					}
					boolean forceChina = false;
					// forceChina is set when the run of equal keys ending here is longer than the
					// number of stuck candidates not following 0x3100. Example: keys [4, 4, 4] at
					// i 2 give a run of 3; with lastMatchCount 2 and one marked stuck candidate, 3
					// > 1 sets it.
					if (lastDuplicateLength(patternList, i) > lastMatchCount
							- unMatchCandidate1) {
						forceChina = true;
					}

					for (int j = 0; j < cLen; j++) {
						if (candidateSet[j][2] == 0
								&& candidateSet[j][3] == 0
								&& candidateSet[j][0] != candidateSet[j][1]) {
							// The candidate counts again, without moving, when this key matches
							// its last matched character. This happens only while i is below
							// lastMatchCount and more than one candidate matched.
							if (i < lastMatchCount
									&& lastMatchCount > 1
									&& (candidateSet[j][0] == 0 || (candidateSet[j][0] > 0 && (forceChina == false || namePattern
											.charAt(candidateSet[j][0] - 1) == 0x3100)))
									&& SmartKeyMapping
											.isNameMatch(
													patternList[i],
													namePattern
															.charAt(candidateSet[j][1] - 1))) {
								matchCount++;
							} else if (candidateSet[j][1] - candidateSet[j][0] == 1
									&& (candidateSet[j][0] == 0 || (candidateSet[j][0] > 0 && namePattern
											.charAt(candidateSet[j][0] - 1) != 0x3100))) {
								// A one-letter candidate not following 0x3100 is locked when
								// forceChina is set or only one candidate matched before, and it
								// is added to fixCount.
								if (forceChina || lastMatchCount == 1)
									candidateSet[j][2] = 1;

								if (forceChina
										&& lastMatchCount > 1
										&& SmartKeyMapping
												.isNameMatch(
														patternList[i],
														namePattern
																.charAt(candidateSet[j][1] - 1))) {
									matchCount++;
								}
								fixCount++;
							} else if (candidateSet[j][1] == nLen
									|| isFinishChar(namePattern,
											candidateSet[j][1])) {
								// A candidate whose match reaches a finish character is locked as
								// complete.
								candidateSet[j][2] = 1;
								fixCount++;
							} else {
								if (unMatchCandidate1 != lastMatchCount
										&& candidateSet[j][0] + 1 == candidateSet[j][1]) {
									fixCount++;
								}
								// Any other stuck candidate is reset to its start so a later key
								// can restart it.
								candidateSet[j][1] = candidateSet[j][0];
							}
						}
					}
				} else if (lastMatchCount > 0 && matchCount > 0
						&& matchCount < lastMatchCount) {
					// Fewer candidates extended than before. A stuck one-letter candidate that
					// matched the previous key is locked, unless it starts at 0 or follows 0x3100,
					// in which case it resets. The first longer one ending on a finish character
					// gets flag 2, and the rest reset.
					boolean fixed = false;
					for (int j = 0; j < cLen; j++) {
						if (candidateSet[j][2] == 0
								&& candidateSet[j][3] == 0
								&& candidateSet[j][0] != candidateSet[j][1]) {
							if (candidateSet[j][1] - candidateSet[j][0] == 1
									&& i > 0
									&& SmartKeyMapping.isNameMatch(
											patternList[i - 1],
											namePattern
													.charAt(candidateSet[j][0]))) {
								if (candidateSet[j][0] > 0
										&& namePattern
												.charAt(candidateSet[j][0] - 1) != 0x3100) {
									candidateSet[j][2] = 1;
								} else {
									candidateSet[j][1] = candidateSet[j][0];
								}
							} else if (fixed == false
									&& candidateSet[j][1]
											- candidateSet[j][0] > 1
									&& (candidateSet[j][1] == nLen || isFinishChar(
											namePattern,
											candidateSet[j][1]))) {
								candidateSet[j][2] = 2;
								fixed = true;
							} else {
								candidateSet[j][1] = candidateSet[j][0];
							}
						}
					}
				}
				// At the first key, or when every previous match was fixed and none extended, the
				// key may start any candidate still at its start.
				if (i == 0
						|| (fixCount == lastMatchCount && matchCount == 0)) {
					for (int j = 0; j < cLen; j++) {
						if (candidateSet[j][0] == candidateSet[j][1]
								&& SmartKeyMapping
										.isNameMatch(
												patternList[i],
												namePattern
														.charAt(candidateSet[j][1]))) {
							matchCount++;
							candidateSet[j][1]++;
						}
					}
					// Nothing started, so spans locked at a finish character are revisited: the
					// first gets flag 2, and the rest are freed and reset so the key can restart
					// them.
					if (i != 0 && matchCount == 0) {
						int countBack = 0;
						for (int j = 0; j < cLen; j++) {
							if (candidateSet[j][2] == 1
									&& (candidateSet[j][1] == nLen || isFinishChar(
											namePattern, candidateSet[j][1]))) {
								countBack++;
								if (countBack > 1) {
									candidateSet[j][2] = candidateSet[j][3] = 0;
									candidateSet[j][1] = candidateSet[j][0];
								} else {
									candidateSet[j][2] = 2;
								}
							}
						}
						if (countBack > 1) {
							for (int j = 0; j < cLen; j++) {
								if (candidateSet[j][2] == 0
										&& candidateSet[j][0] == candidateSet[j][1]
										&& SmartKeyMapping
												.isNameMatch(
														patternList[i],
														namePattern
																.charAt(candidateSet[j][1]))) {
									matchCount++;
									candidateSet[j][1]++;
								}
							}
						}
					}

					// When the key did start something, the first candidate locked at a finish
					// character is promoted to flag 2.
					if (i != 0 && matchCount > 0) {
						boolean isFix = false;
						for (int j = 0; j < cLen; j++) {
							if (candidateSet[j][2] == 1
									&& isFix == false
									&& (candidateSet[j][1] == nLen || isFinishChar(
											namePattern, candidateSet[j][1]))) {
								candidateSet[j][2] = 2;
								isFix = true;
							}
						}
					}
				}
				// A key with no match at all ends the search with null.
				if (matchCount == 0) {
					for (int j = 0; j < cLen; j++) {
						candidateSet[j] = null;
					}
					candidateSet = null;
					return null;
				}
				// Carries this key's count into the next key's decisions.
				lastMatchCount = matchCount;
			}

			ArrayList<int[]> result = new ArrayList<int[]>();
			for (int i = 0; i < cLen; i++) {
				if (candidateSet[i][0] < candidateSet[i][1]) {
					int[] pos = new int[2];
					pos[0] = candidateSet[i][0];
					pos[1] = candidateSet[i][1];
					result.add(pos);
				}
			}
			for (int j = 0; j < cLen; j++) {
				candidateSet[j] = null;
			}
			candidateSet = null;

			return result.size() == 0 ? null : result;
		} else {
			return null;
		}
	}

	/**
	 * Skips a 0x312F code unit followed by 0x3100. With that pair at 3 and 4, from 3 returns 5;
	 * any other position is returned unchanged.
	 */
	private int currentAvailablePosition(String namePattern, int from) {
		int nLen = namePattern.length();
		if (from + 1 < nLen && namePattern.charAt(from) == 0x312F
				&& namePattern.charAt(from + 1) == 0x3100) {
			return from + 2;
		}
		return from;
	}

	/**
	 * Drops the last character and splits the rest on ':' into integers, so "12:3:45:" gives [12,
	 * 3, 45]. Null or one-character input gives null, and a non-numeric part throws
	 * NumberFormatException.
	 */
	public int[] getPatternList(String searchPattern) {
		if (searchPattern != null && searchPattern.length() > 1) {
			String[] patterns = searchPattern.substring(0,
					searchPattern.length() - 1).split(":");
			int len = patterns.length;
			if (len > 0) {
				int[] result = new int[len];
				for (int i = 0; i < len; i++) {
					result[i] = Integer.parseInt(patterns[i]);
				}
				return result;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * The thread is started before the handler is built, since getLooper() needs a started thread.
	 */
	public SearchModule(Handler uiHandler, PreloadHelper preloadHelper) {
		super();

		mSearchThread = new HandlerThread("SearchingModuleThread",
				android.os.Process.THREAD_PRIORITY_LOWEST);
		mSearchThread.start();
		mSearchHandler = new SearchHandler(mSearchThread.getLooper());
		mUIHandler = uiHandler;
		mPreloadHelper = preloadHelper;
	}

	private void debugLog(String log) {
	}

	@SuppressWarnings("unused")
	private void errorLog(String log) {
	}

	/* handwrite search */
	public int mSearchMode = KEYPAD_SEARCH;
	public static final String EMPTY_INPUT = "";
	public static final int KEYPAD_SEARCH = 1;
	public static final int HANDWRITE_SEARCH = 2;
	protected boolean mHasScrollListener;

	/**
	 * Takes effect for searches handled after the call, because SearchHandler reads the mode as
	 * each message runs.
	 */
	public void setSearchMode(int searchMode) {
		this.mSearchMode = searchMode;
	}

	public int getSearchMode() {
		return mSearchMode;
	}

	public void getSearchResultHandwrite(String searchPattern)
			throws IndexOutOfBoundsException {

		Boolean sentFirst = false;
		if (searchPattern == null || searchPattern.equals(EMPTY_INPUT)) {
			// the next pattern starts afresh, not from an earlier pattern's results
			stack_clear();
			notifySearchComplete(searchPattern,
					mPreloadHelper.getPreloadFirstSearchResult(), sentFirst);
		} else {
			ArrayList<int[]> result = new ArrayList<int[]>();
			// Level here is the character count, not the key count used by getSearchResult.
			int level = searchPattern.length();
			int last_level = 999999;
			if (level <= 1) {
				stack_clear();
				searchStageForHandWrite(result, searchPattern, 0, 0, null);
			} else {
				int pos = stack.size() - 1;
				MyItem item = null;
				if (pos >= 0) {
					item = stack.get(pos);
					last_level = item.level;
				}
				// Resumes only from a top entry with fewer characters whose text is a prefix of
				// this one; otherwise all lists are scanned.
				if (last_level < level && searchPattern.startsWith(item.pattern)) {
					searchStageForHandWrite(result, searchPattern, item.index,
							item.stage, item.result);
				} else {
					searchStageForHandWrite(result, searchPattern, 0, 0, null);
				}
			}
			// Stage 5 again means a later, longer text only refilters this result.
			stack_push(level, 5, 0, result, searchPattern);
			notifySearchComplete(searchPattern, result, sentFirst);
		}
	}

	/**
	 * Handwrite counterpart of searchStage. It refilters previousResult with
	 * numberMatchForHandWrite and nameMatchForHandWrite, then runs the list scans selected by
	 * stage. start is not passed on, so each scan begins at 0.
	 */
	void searchStageForHandWrite(ArrayList<int[]> result,
			String searchPattern, int start, int stage,
			ArrayList<int[]> previousResult) {
		ArrayList<DialerContact> preloadFavorite;
		ArrayList<DialerContact> preloadPerson;
		ArrayList<DialerContact> preloadPersonWithoutName;
		ArrayList<DialerContact> preloadFavoriteWithoutName;
		DialerCallLog cLog;
		DialerContact person;
		int size = 0;
		boolean isNumberMatch;
		if (previousResult != null) {
			size = previousResult.size();
		}
		for (int i = 0; i < size; i += 1) {
			int[] map = previousResult.get(i);
			int index = map[1];
			int id = map[2];
			switch (map[0]) {
			case Constants.DATA.ADAPTER_TYPE_CALLLOG:
				cLog = mPreloadHelper.getPreloadCallLog().get(index);
				// As in searchStage, an entry found through its own number is tested on that
				// number first, then through the contact's phones and name.
				if (id < 0) {
					if (numberMatchForHandWrite(cLog.number, searchPattern) != null) {
						result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CALLLOG, index, -1);
						break;
					}
				}
				if (cLog.contact != null) {
					isNumberMatch = false;
					for (DialerPhone phone : cLog.contact.phones) {
						if (numberMatchForHandWrite(phone.number, searchPattern) != null) {
							result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CALLLOG, index,
									cLog.contact.phones.indexOf(phone));
							isNumberMatch = true;
							break;
						}
					}
					// The contact name is tried only when nameCandidate is set and no phone
					// matched; the match itself uses name and namePosition.
					if (!isNumberMatch
							&& cLog.contact.nameCandidate != null
							&& nameMatchForHandWrite(cLog.contact.name,
									cLog.contact.namePosition, searchPattern) != null) {
						result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CALLLOG, index, 0);
					}
				}
				break;

			case Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS:
				preloadPersonWithoutName = mPreloadHelper
						.getPreloadPersonWithoutName();
				person = preloadPersonWithoutName.get(index);
				if (person.isMaster) {
					for (DialerPhone phone : person.phones) {
						if (numberMatchForHandWrite(phone.number, searchPattern) != null) {
							result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS, index,
									person.phones.indexOf(phone));
							break;
						}
					}
				}
				break;

			case Constants.DATA.ADAPTER_TYPE_FAVORITE:
				preloadFavorite = mPreloadHelper.getPreloadFavorite();
				person = preloadFavorite.get(index);
				if (person.isMaster) {
					isNumberMatch = false;
					for (DialerPhone phone : person.phones) {
						if (numberMatchForHandWrite(phone.number, searchPattern) != null) {
							result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_FAVORITE, index,
									person.phones.indexOf(phone));
							isNumberMatch = true;
							break;
						}
					}
					if (!isNumberMatch
							&& nameMatchForHandWrite(person.name,
									person.namePosition, searchPattern) != null) {
						result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_FAVORITE, index, 0);
					}
				}
				break;

			case Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS:
				preloadFavoriteWithoutName = mPreloadHelper
						.getPreloadFavoriteWithoutName();
				person = preloadFavoriteWithoutName.get(index);
				if (person.isMaster) {
					for (DialerPhone phone : person.phones) {
						if (numberMatchForHandWrite(phone.number, searchPattern) != null) {
							result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS, index,
									person.phones.indexOf(phone));
							break;
						}
					}
				}
				break;
			case Constants.DATA.ADAPTER_TYPE_CONTACT:
				preloadPerson = mPreloadHelper.getPreloadPerson();
				person = preloadPerson.get(index);
				if (person.isMaster) {
					isNumberMatch = false;
					for (DialerPhone phone : person.phones) {
						if (numberMatchForHandWrite(phone.number, searchPattern) != null) {
							result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CONTACT, index,
									person.phones.indexOf(phone));
							isNumberMatch = true;
							break;
						}
					}
					if (!isNumberMatch
							&& nameMatchForHandWrite(person.name,
									person.namePosition, searchPattern) != null) {
						result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CONTACT, index, 0);
					}
				}
				break;
			}
		}
		// Same fall-through order as searchStage: stage picks the first list, and every later list
		// runs too.
		switch (stage) {
		case 0:
			searchCallLog(result, searchPattern);
		case 1:
			searchFavoriteWithoutName(result, searchPattern);
		case 2:
			searchFavorites(result, searchPattern);
		case 3:
			searchPersonWithoutName(result, searchPattern);
		case 4:
			searchPerson(result, searchPattern);
			break;
		}
	}

	/**
	 * Handwrite scan of the call log in the order-by-count ordering, matching numbers and names as
	 * literal text; the stored index is the call log index.
	 */
	void searchCallLog(ArrayList<int[]> result, String searchPattern) {
		ArrayList<DialerCallLog> preloadCallLog = mPreloadHelper
				.getPreloadCallLog();
		ArrayList<Integer> preloadCallLogOrderByCount = mPreloadHelper
				.getPreloadCallLogOrderByCount();
		if (preloadCallLog != null && preloadCallLogOrderByCount != null) {
			synchronized (Constants.LOCK_PRELOAD_CALL_LOG) {
				int size = preloadCallLog.size();
				for (int i = 0; i < size; i++) {
					int index = preloadCallLogOrderByCount.get(i);
					DialerCallLog cLog = preloadCallLog.get(index);
					boolean isNumberMatch = false;
					if (numberMatchForHandWrite(cLog.number, searchPattern) != null) {
						if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CALLLOG, index, -1) < 0)
							break;
					} else if (cLog.contact != null) {
						for (DialerPhone phone : cLog.contact.phones) {
							if (numberMatchForHandWrite(phone.number,
									searchPattern) != null) {
								if (result_add(
										searchPattern,
										result,
										Constants.DATA.ADAPTER_TYPE_CALLLOG,
										index,
										cLog.contact.phones.indexOf(phone)) < 0)
									return;
								isNumberMatch = true;
								break;
							}
						}
						if (!isNumberMatch
								&& cLog.contact != null
								&& cLog.contact.nameCandidate != null
								&& nameMatchForHandWrite(cLog.contact.name,
										cLog.contact.namePosition,
										searchPattern) != null) {
							if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CALLLOG, index, 0) < 0)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Contacts without a name match only on a phone number; at most one hit per master contact.
	 */
	void searchPersonWithoutName(ArrayList<int[]> result, String searchPattern) {
		ArrayList<DialerContact> preloadPersonWithoutName = mPreloadHelper
				.getPreloadPersonWithoutName();
		if (preloadPersonWithoutName != null) {
			synchronized (Constants.LOCK_PRELOAD_PERSON_WITHOUT_NAME) {
				int size = preloadPersonWithoutName.size();
				for (int i = 0; i < size && preloadPersonWithoutName != null; i++) {
					DialerContact person = preloadPersonWithoutName.get(i);
					if (person.isMaster) {
						for (DialerPhone phone : person.phones) {
							if (numberMatchForHandWrite(phone.number,
									searchPattern) != null) {
								if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS,
										i, person.phones.indexOf(phone)) < 0)
									return;
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Favorites without a name match only on a phone number, stored with their position in that
	 * list.
	 */
	void searchFavoriteWithoutName(ArrayList<int[]> result,
			String searchPattern) {
		ArrayList<DialerContact> preloadFavoriteWithoutName = mPreloadHelper
				.getPreloadFavoriteWithoutName();
		if (preloadFavoriteWithoutName != null) {
			synchronized (Constants.LOCK_PRELOAD_FAVORITE_WITHOUT_NAME) {
				int size = preloadFavoriteWithoutName.size();
				for (int i = 0; i < size && preloadFavoriteWithoutName != null; i++) {
					DialerContact person = preloadFavoriteWithoutName.get(i);
					if (person.isMaster) {
						for (DialerPhone phone : person.phones) {
							if (numberMatchForHandWrite(phone.number,
									searchPattern) != null) {
								if (result_add(
										searchPattern,
										result,
										Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS,
										i, person.phones.indexOf(phone)) < 0)
									return;
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Named contacts: a number prefix match takes precedence, and the name is tried only when no
	 * phone matched.
	 */
	void searchPerson(ArrayList<int[]> result, String searchPattern) {
		ArrayList<DialerContact> preloadPerson = mPreloadHelper
				.getPreloadPerson();
		if (preloadPerson != null) {
			synchronized (Constants.LOCK_PRELOAD_PERSON) {
				int size = preloadPerson.size();
				for (int i = 0; i < size && preloadPerson != null; i++) {
					DialerContact person = preloadPerson.get(i);
					boolean isNumberMatch = false;
					if (person.isMaster) {
						for (DialerPhone phone : person.phones) {
							if (numberMatchForHandWrite(phone.number,
									searchPattern) != null) {
								if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CONTACT, i,
										person.phones.indexOf(phone)) < 0)
									return;
								isNumberMatch = true;
								break;
							}
						}
						if (!isNumberMatch
								&& nameMatchForHandWrite(person.name,
										person.namePosition, searchPattern) != null) {
							if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_CONTACT, i, 0) < 0)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Same rules as the handwrite searchPerson, applied to favorites under their own lock.
	 */
	void searchFavorites(ArrayList<int[]> result, String searchPattern) {
		ArrayList<DialerContact> preloadFavorite = mPreloadHelper
				.getPreloadFavorite();
		if (preloadFavorite != null) {
			synchronized (Constants.LOCK_PRELOAD_FAVORITE) {
				int size = preloadFavorite.size();
				for (int i = 0; i < size && preloadFavorite != null; i++) {
					DialerContact person = preloadFavorite.get(i);
					boolean isNumberMatch = false;
					if (person.isMaster) {
						for (DialerPhone phone : person.phones) {
							if (numberMatchForHandWrite(phone.number,
									searchPattern) != null) {
								if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_FAVORITE, i,
										person.phones.indexOf(phone)) < 0)
									return;
								isNumberMatch = true;
								break;
							}

						}
						if (!isNumberMatch
								&& nameMatchForHandWrite(person.name,
										person.namePosition, searchPattern) != null) {
							if (result_add(searchPattern, result, Constants.DATA.ADAPTER_TYPE_FAVORITE, i, 0) < 0)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Literal prefix match on the number. For a number starting with '+', text found right after
	 * the '+' matches with the span including it, and text that itself starts with '+' also
	 * matches. Example: "+5512" with "55" gives {0, 3}; "0412" with "04" gives {0, 2}.
	 */
	public int[] numberMatchForHandWrite(String number, String searchPattern) {
		int[] pos = new int[2];
		if (number != null && !TextUtils.isEmpty(searchPattern)) {
			// indexOf finds the first occurrence, so text that first appears later in the number
			// gives null.
			if (number.startsWith("+")) {
				if (number.indexOf(searchPattern) == 1) {
					pos[0] = 0;
					pos[1] = searchPattern.length() + 1;
					return pos;
				} else if (number.indexOf(searchPattern) == 0) {
					pos[0] = 0;
					pos[1] = searchPattern.length();
					return pos;
				}
			} else if (number.startsWith(searchPattern)) {
				pos[0] = 0;
				pos[1] = searchPattern.length();
				return pos;
			}
		}
		return null;
	}

	public ArrayList<int[]> nameMatchForHandWrite(String name, int position[],
			String searchPattern) {
		ArrayList<int[]> result = new ArrayList<int[]>();
		// When the text starts with a character ContactsUtils.isChineseCharacter accepts, the text
		// may appear anywhere in the name. The first occurrence gives the span; the text is
		// lowercased but the name is searched as stored.
		if (!TextUtils.isEmpty(searchPattern)
				&& ContactsUtils.isChineseCharacter(searchPattern.charAt(0))) {
			if (name.contains(searchPattern.toLowerCase())) {
				int[] pos = new int[2];
				pos[0] = name.indexOf(searchPattern.toLowerCase());
				pos[1] = pos[0] + searchPattern.length();
				result.add(pos);
			}
		} else {
			// Otherwise each word start in position is a case-insensitive prefix test, giving one
			// span per matching start. Example: "Anna Ng" with starts [0, 5] and text "n" gives
			// only {5, 6}.
			for (int i = 0; i < position.length; ++i) {
				String temp = name.substring(position[i]).toLowerCase();
				if (temp.startsWith(searchPattern.toLowerCase())) {
					int[] pos = new int[2];
					pos[0] = position[i];
					pos[1] = position[i] + searchPattern.length();
					result.add(pos);
				}
			}
		}
		return result.size() > 0 ? result : null;
	}

}
