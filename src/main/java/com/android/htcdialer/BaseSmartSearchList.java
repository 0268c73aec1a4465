/*
 * Drives a dialer search list. Typed input goes to search(), which passes the current pattern to
 * SearchModule only once DialerService has finished preloading, and each result is applied only if
 * its pattern still equals SearchModule.getClicked(). A row is an int[]: element 0 picks one of
 * DialerService's static lists (contacts, anonymous contacts, favorites, anonymous favorites or
 * call logs), element 1 indexes that list, and element 2 picks a phone, with -1 meaning a call
 * log's own number. The inner SearchListAdapter turns rows back into names, numbers, ids, phone
 * types and highlighted text, and empty hooks let subclasses supply the layout, the adapter and
 * the follow-up work. The handler is registered with DialerService on every resume and
 * unregistered on every pause.
 */
package com.android.htcdialer;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.HtcUnionContact;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.android.htcdialer.app.BaseListActivity;
import com.android.htcdialer.search.Constants;
import com.android.htcdialer.search.DialerCallLog;
import com.android.htcdialer.search.DialerContact;
import com.android.htcdialer.search.DialerPhone;
import com.android.htcdialer.search.PreloadHelper;
import com.android.htcdialer.search.SearchModule;
import com.android.htcdialer.util.BuildUtils;
import com.android.htcdialer.widget.OnItemScrollListener;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search screen base class. DialerService keeps the preloaded call logs, contacts and favorites,
 * SearchModule matches against them, and results come back on mUIHandler as lists of int[] rows.
 */
public class BaseSmartSearchList extends BaseListActivity implements PreloadHelper {
    /**
     * Shared span objects used to highlight phone numbers. They are static, so every instance uses
     * the colors from the latest initColorSpan call, and they stay null until onPostCreate has run
     * once.
     */
    private static BackgroundColorSpan BACKGROUND_SPAN = null;
    /**
     * Highlight background color, picked by IS_ESPRESSO in initColorSpan. Name highlighting builds
     * fresh spans from this value for each match range.
     */
    private static int BACKGROUND_SPAN_COLOR = 0;
    private static final boolean DBG = false;
    protected static final boolean EXPANDED = true;
    private static ForegroundColorSpan FOREGROUND_SPAN = null;
    private static int FOREGROUND_SPAN_COLOR = 0;
    /**
     * Set once in the static initializer from BuildUtils.DeviceFlag. It picks the highlight
     * background color and turns off left/right phone cycling in onKeyDown.
     */
    protected static final boolean IS_ESPRESSO;
    protected static final boolean SHRINKED = false;
    public Context mContext;
    public Cursor mCursor;
    public CursorAdapter mCursorAdapter;
    /**
     * When true, handleSearchAfterOnResume does not register mUIHandler, search() drops every
     * request, and MSG_CACHE_READY does not re-run the search.
     */
    public boolean mDisableSmartSearch;
    /**
     * Created lazily by setInputWatcher from the overridable newInputWatcher, and detached from
     * the editor in onDestroy.
     */
    private TextWatcher mEditTextWatcher;
    /**
     * Guards initScrollListenerIfNeeded, so the scroll listener is installed only on the first
     * resume.
     */
    protected boolean mHasScrollListener;
    /**
     * Package context from createPackageContext, or null when that package is not installed. It is
     * passed to the phone-type label lookup in getPhoneTypeString.
     */
    protected Context mHtcContext;
    protected EditText mInputEditor;
    /**
     * Holds the current pattern (getClicked), the search mode and the match helpers used for
     * highlighting. Created in onCreate, then destroyed and set to null in onDestroy, so every
     * user checks it for null.
     */
    protected SearchModule mListSearchModule;
    /**
     * Told the selected position when a left/right key changes the phone shown on the selected
     * row. Set through setOnItemScrollListener and cleared in onDestroy.
     */
    private OnItemScrollListener mOnItemScrollListener;
    /**
     * Read from TelephonyManager on each resume. A call log row without a contact whose number
     * PhoneNumberUtils.compare-matches it is named as voicemail in getPersonName.
     */
    protected String mVoiceMailNumber;
    /**
     * True from the first handleStuffAfterOnResume until onDestroy.
     */
    protected boolean mCreated = false;
    /**
     * When false, at most 4 rows are rebound in place after a search result.
     */
    protected boolean mIsListExpanded = true;

    /**
     * Built in a field initializer, so it is bound to the thread that creates the activity. It
     * takes results that SearchModule posts and cache notices for the handler passed to
     * DialerService.registerHandler.
     */
    private Handler mUIHandler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            // A failure inside handling, such as a null pattern or a bad cast, is logged and the
            // message is dropped, so one bad result does not take down the activity.
            try {
                switch (msg.what) {
                    case Constants.UI.MSG_SEARCH_COMPLETE:
                    case Constants.UI.MSG_FIRST_SEARCH_COMPLETE: {
                        HashMap<String, Object> mapResult = (HashMap<String, Object>) msg.obj;
                        String searchPattern = (String) mapResult.get(Constants.KEY.SEARCH_PATTERN);
                        // An empty pattern, which is what a cleared input searches, also triggers
                        // a full garbage collection.
                        if (searchPattern.equals("")) {
                            Log.d("my", "myGC1");
                            System.gc();
                        }
                        // Results arrive asynchronously. A result whose pattern differs from the
                        // current clicked pattern is stale and ignored, so fast typing only ever
                        // shows the latest search.
                        if (searchPattern.equals(BaseSmartSearchList.this.mListSearchModule.getClicked())) {
                            BaseSmartSearchList.this.getListView().setVerticalScrollBarEnabled(false);
                            ArrayList<int[]> result = (ArrayList<int[]>) mapResult.get(Constants.KEY.RESULT);
                            // The first accepted result creates the adapter through the subclass
                            // hook, and later results reuse it. If the hook returns null, the next
                            // result simply calls it again.
                            if (BaseSmartSearchList.this.mAdapter == null) {
                                BaseSmartSearchList.this.mAdapter = BaseSmartSearchList.this.newSearchListAdapter(result);
                                BaseSmartSearchList.this.setListAdapter(BaseSmartSearchList.this.mAdapter);
                            } else {
                                SearchListAdapter adapter = (SearchListAdapter) BaseSmartSearchList.this.mAdapter;
                                // Taken before updateList so it can be compared with the new
                                // list's size.
                                final int oldCount = adapter.getCount();
                                adapter.updateList(result);
                                // The list must hear of a changed row count, or its next layout
                                // throws.
                                if (adapter.getCount() != oldCount) {
                                    adapter.notifyDataSetChanged();
                                }
                                // A null result leaves the adapter with a count of 0 and nothing
                                // to rebind.
                                if (result != null) {
                                    // Rebind only the rows currently on screen; a shrinked list shows at most 4
                                    int visibleCount = BaseSmartSearchList.this.mIsListExpanded
                                            ? result.size() : Math.min(4, result.size());
                                    // Child i shows row first + i of a list scrolled down.
                                    final int first = BaseSmartSearchList.this.getListView().getFirstVisiblePosition();
                                    // Example: 10 results, an expanded list scrolled so the first
                                    // visible row is 5, and 6 children. min(10 - 5, 6) = 5, so
                                    // rows 5 to 9 are rebound into children 0 to 4.
                                    visibleCount = Math.min(visibleCount - first,
                                            BaseSmartSearchList.this.getListView().getChildCount());
                                    for (int i = 0; i < visibleCount; i++) {
                                        View view = BaseSmartSearchList.this.getListView().getChildAt(i);
                                        if (view != null) {
                                            // Rows already on screen are rebound directly from the
                                            // new list; notifyDataSetChanged above runs only when
                                            // the row count changed.
                                            adapter.bindView(view, result.get(first + i));
                                            // Forces the rebound child to redraw with its new
                                            // text.
                                            view.invalidate();
                                        }
                                    }
                                }
                            }
                            // Subclass hook, run after every accepted result with the current
                            // adapter, which may be null if newSearchListAdapter returned null.
                            BaseSmartSearchList.this.handleSearchComplete((SearchListAdapter) BaseSmartSearchList.this.mAdapter);
                        }
                        break;
                    }
                    // Acts only once the preload is done. It drops any queued result messages,
                    // then searches the current clicked pattern again, or null when that pattern
                    // is empty, so the list reflects the loaded data.
                    case Constants.UI.MSG_CACHE_READY: {
                        if (DialerService.isPreloadDone) {
                            BaseSmartSearchList.this.mUIHandler.removeMessages(Constants.UI.MSG_FIRST_SEARCH_COMPLETE);
                            BaseSmartSearchList.this.mUIHandler.removeMessages(Constants.UI.MSG_SEARCH_COMPLETE);
                            if (!BaseSmartSearchList.this.mDisableSmartSearch
                                    && BaseSmartSearchList.this.mListSearchModule != null) {
                                String key = BaseSmartSearchList.this.mListSearchModule.getClicked();
                                // An empty clicked pattern is searched as null, the same as a
                                // cleared input.
                                if (!TextUtils.isEmpty(key)) {
                                    BaseSmartSearchList.this.search(0, key);
                                } else {
                                    BaseSmartSearchList.this.search(0, null);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e("BaseSmartSearchList", e.toString(), e);
            }
        }
    };

    static {
        // Evaluated once, when the class is loaded.
        IS_ESPRESSO = BuildUtils.DeviceFlag.isEspresso();
    }

    /**
     * setupContentView must give the layout an EditText with id android.R.id.edit. It is cast and
     * used right after the lookup with no null check.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.mContext = this;
        setupContentView();
        this.mInputEditor = (EditText) findViewById(android.R.id.edit);
        // With state saving off, the framework does not restore the editor's text when the
        // activity is recreated.
        this.mInputEditor.setSaveEnabled(false);
        // The module is handed mUIHandler, which it posts results to, and this activity, which
        // implements PreloadHelper.
        this.mListSearchModule = new SearchModule(this.mUIHandler, this);
        // A missing package leaves mHtcContext null. The exception is swallowed, and the label
        // lookup then receives null.
        try {
            this.mHtcContext = createPackageContext("com.htc", 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the subclass's onCreate has completed. The watcher attaches to the editor
        // found there, resolveIntent sees the finished views, and the span colors are read before
        // any result can be highlighted.
        super.onPostCreate(savedInstanceState);
        setInputWatcher();
        resolveIntent();
        initColorSpan();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undone by handleSearchAfterOnResume, which registers the handler again on each resume.
        DialerService.unregisterHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: the module is destroyed and nulled, the listener and text watcher are
        // released, and then queued result and cache messages are removed so none is handled after
        // destruction.
        if (this.mListSearchModule != null) {
            this.mListSearchModule.destroy();
            this.mListSearchModule = null;
        }
        this.mOnItemScrollListener = null;
        if (!(this.mInputEditor == null || this.mEditTextWatcher == null)) {
            this.mInputEditor.removeTextChangedListener(this.mEditTextWatcher);
        }
        this.mCreated = false;
        if (this.mUIHandler != null) {
            this.mUIHandler.removeMessages(Constants.UI.MSG_SEARCH_COMPLETE);
            this.mUIHandler.removeMessages(Constants.UI.MSG_FIRST_SEARCH_COMPLETE);
            this.mUIHandler.removeMessages(Constants.UI.MSG_CACHE_READY);
        }
        this.mHtcContext = null;
    }

    @Override
    protected void handleStuffAfterOnResume() {
        super.handleStuffAfterOnResume();
        if (!this.mCreated) {
            this.mCreated = true;
        }
        this.mVoiceMailNumber = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getVoiceMailNumber();
        handleSearchAfterOnResume();
        initScrollListenerIfNeeded();
    }

    /**
     * Has no effect after onDestroy, when the module is null.
     */
    public void setSearchMode(int mode) {
        if (this.mListSearchModule != null) {
            this.mListSearchModule.setSearchMode(mode);
        }
    }

    public int getSearchMode() {
        // Falls back to KEYPAD_SEARCH once the module is gone.
        return this.mListSearchModule != null ? this.mListSearchModule.getSearchMode() : SearchModule.KEYPAD_SEARCH;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only DPAD left or right with the list focused is handled here. Every other key, and
        // these keys too when IS_ESPRESSO, goes to the base class.
        if (!getListView().hasFocus() || (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return super.onKeyDown(keyCode, event);
        }
        if (IS_ESPRESSO) {
            return super.onKeyDown(keyCode, event);
        }
        // The event is consumed even when the row has no other phone to show. The listener hears
        // of it only when the phone index actually changed.
        if (((SearchListAdapter) getListAdapter()).scrollPhoneNumber(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && this.mOnItemScrollListener != null) {
            this.mOnItemScrollListener.onScrollLeft(getListView().getSelectedItemPosition());
        }
        return true;
    }

    /**
     * Fills the static highlight colors and shared spans from resources. IS_ESPRESSO picks the
     * blue background and other devices the white one, and the text color is the same for both.
     */
    private void initColorSpan() {
        Resources res = getResources();
        if (IS_ESPRESSO) {
            BACKGROUND_SPAN_COLOR = res.getColor(R.color.color_search_highlight_blue);
        } else {
            BACKGROUND_SPAN_COLOR = res.getColor(R.color.color_search_highlight_white);
        }
        BACKGROUND_SPAN = new BackgroundColorSpan(BACKGROUND_SPAN_COLOR);
        FOREGROUND_SPAN_COLOR = res.getColor(R.color.color_search_highlight_text);
        FOREGROUND_SPAN = new ForegroundColorSpan(FOREGROUND_SPAN_COLOR);
    }

    /**
     * Registers the handler unless smart search is disabled. With the preload done it searches the
     * clicked pattern right away. Otherwise it only starts DialerService and leaves the search to
     * a later MSG_CACHE_READY.
     */
    private void handleSearchAfterOnResume() {
        if (!this.mDisableSmartSearch) {
            DialerService.registerHandler(this.mUIHandler);
        }
        if (DialerService.isPreloadDone) {
            if (!this.mDisableSmartSearch && this.mListSearchModule != null) {
                String key = this.mListSearchModule.getClicked();
                if (key == null || !(key.length() >= 0)) {
                    search(0, null);
                } else {
                    search(0, key);
                }
            }
        } else {
            startService(new Intent(this, DialerService.class));
        }
    }

    private void initScrollListenerIfNeeded() {
        if (!this.mHasScrollListener) {
            this.mHasScrollListener = true;
            getListView().setOnScrollListener(new HtcAbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
                    // Collect garbage once scrolling has come to rest
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        System.gc();
                    }
                }

                @Override
                public void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
    }

    /**
     * The length argument is not read. A request made while smart search is disabled, before the
     * preload has finished, or after onDestroy is dropped rather than queued.
     */
    protected void search(int length, String patternIndex) {
        if (!this.mDisableSmartSearch && DialerService.isPreloadDone && this.mListSearchModule != null) {
            this.mListSearchModule.doSearch(patternIndex);
        }
    }

    /**
     * Hook for the layout, run in onCreate before the editor is looked up by id.
     */
    protected void setupContentView() {
    }

    /**
     * Hook run from onPostCreate, after the input watcher is attached and before the span colors
     * are set.
     */
    protected void resolveIntent() {
    }

    /**
     * Creates the watcher on the first call only and attaches it when the editor exists. A null
     * editor leaves the watcher created but unattached.
     */
    protected void setInputWatcher() {
        if (this.mEditTextWatcher == null) {
            this.mEditTextWatcher = newInputWatcher();
        }
        if (this.mInputEditor != null) {
            this.mInputEditor.addTextChangedListener(this.mEditTextWatcher);
        }
    }

    /**
     * The default watcher reacts only when the text becomes empty, and then searches with a null
     * pattern. Subclasses override this to search on other input.
     */
    protected TextWatcher newInputWatcher() {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                if (length <= 0) {
                    BaseSmartSearchList.this.search(length, null);
                }
            }
        };
    }

    /**
     * Looks the editor up again when it is null, which also attaches the watcher.
     */
    protected EditText getInputEditor() {
        if (this.mInputEditor == null) {
            initInputEditor();
        }
        return this.mInputEditor;
    }

    protected final void initInputEditor() {
        this.mInputEditor = (EditText) findViewById(android.R.id.edit);
        setInputWatcher();
    }

    /**
     * With the list focused, returns the selected row's number through getPhoneNumber, or null
     * when nothing is selected. Without list focus and with an editor present, returns the
     * editor's raw text. If the editor or the list view is missing and the list is not focused,
     * returns null.
     */
    protected String getSelectedPhoneNumber() {
        String phoneNumber = null;
        HtcListView listView = getListView();
        if (this.mInputEditor == null || listView == null || listView.hasFocus()) {
            if (listView != null && listView.hasFocus()) {
                SearchListAdapter adapter = (SearchListAdapter) getListAdapter();
                int pos = listView.getSelectedItemPosition();
                // A negative position means no row is selected.
                int[] data = pos < 0 ? null : (int[]) adapter.getItem(pos);
                if (data != null && adapter.getCount() > 0) {
                    phoneNumber = adapter.getPhoneNumber(data);
                }
            }
        } else {
            phoneNumber = this.mInputEditor.getText().toString();
        }
        return phoneNumber;
    }

    protected void setOnItemScrollListener(OnItemScrollListener listener) {
        this.mOnItemScrollListener = listener;
    }

    /**
     * Adapter over int[] rows from SearchModule. Every lookup reads DialerService's static lists
     * by data[0] and data[1] at call time, so a row is resolved against whatever those lists hold
     * at that moment.
     */
    protected class SearchListAdapter extends BaseAdapter {
        protected final Context mContext;
        protected final LayoutInflater mInflater;
        protected final int mLayoutId;
        /**
         * The current result rows. A null list gives a count of 0.
         */
        protected ArrayList<int[]> mList;

        public SearchListAdapter(Context context, int layoutId, ArrayList<int[]> list) {
            this.mContext = context;
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mLayoutId = layoutId;
            this.mList = list;
        }

        /**
         * The given list is kept as is, not copied. The caller must rebind visible rows
         * afterwards, and tell the list when the row count changed.
         */
        public void updateList(ArrayList<int[]> list) {
            this.mList = list;
        }

        /**
         * Cycles data[2] of the selected row in place and notifies the list. Returns true only
         * when the index changed. A call log row gets one extra slot, -1, for the log's own
         * number.
         */
        public boolean scrollPhoneNumber(boolean forwardRight) {
            int[] data = (int[]) BaseSmartSearchList.this.getListView().getSelectedItem();
            if (data == null) {
                return false;
            }
            int phoneCount = getPersonPhonesCount(data);
            if (phoneCount <= 0) {
                return false;
            }
            // Example: a contact with 3 phones has slots 0, 1 and 2. A call log whose contact has
            // 2 phones has slots -1, 0 and 1.
            int slotCount = phoneCount + (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG ? 1 : 0);
            int oldIndex = data[2];
            // The offset moves -1 to 0 so the modulo works on 0..count-1. Adding slotCount keeps
            // the sum non-negative when stepping back. For a call log whose contact has 2 phones:
            // from -1 forward gives (1-1+1+3)%3-1 = 0, and from 1 forward gives (1+1+1+3)%3-1 =
            // -1. For a contact with 1 phone the index can never change, so the method returns
            // false.
            data[2] = (((data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG ? 1 : 0) + oldIndex + (forwardRight ? 1 : -1) + slotCount) % slotCount) - (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG ? 1 : 0);
            if (oldIndex == data[2]) {
                return false;
            }
            // Calls BaseAdapter's own notifyDataSetChanged, skipping any subclass override, so the
            // list redraws the row with its new data[2].
            super.notifyDataSetChanged();
            return true;
        }

        public int getCount() {
            if (this.mList != null) {
                return this.mList.size();
            }
            return 0;
        }

        public Object getItem(int position) {
            // A position past the end gives null, which getSelectedPhoneNumber checks for.
            return position < this.mList.size() ? this.mList.get(position) : null;
        }

        public long getItemId(int position) {
            // Ids are plain positions, so a row's id changes whenever a new result reorders the
            // list.
            return (long) position;
        }

        /**
         * Reuses convertView when one is given and inflates mLayoutId otherwise. Either way the
         * view is bound through the overridable bindView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = this.mInflater.inflate(this.mLayoutId, parent, false);
            } else {
                view = convertView;
            }
            bindView(view, this.mList.get(position));
            return view;
        }

        /**
         * Default two-line binding into text1 and text2; subclasses may override it. A type other
         * than the five handled leaves both views unchanged. data[1] and data[2] must be valid
         * indexes, because these lookups check neither.
         */
        protected void bindView(View view, int[] data) {
            TextView line1View = (TextView) view.findViewById(android.R.id.text1);
            TextView line2View = (TextView) view.findViewById(android.R.id.text2);
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS) {
                line1View.setText(BaseSmartSearchList.this.getText(android.R.string.unknownName));
                line2View.setText(DialerService.mContactsAnonymous.get(data[1]).phones.get(data[2]).number);
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT) {
                ArrayList<DialerContact> contacts = DialerService.mContacts;
                line1View.setText(contacts.get(data[1]).name);
                line2View.setText(contacts.get(data[1]).phones.get(data[2]).number);
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE) {
                ArrayList<DialerContact> favorites = DialerService.mFavorite;
                line1View.setText(favorites.get(data[1]).name);
                line2View.setText(favorites.get(data[1]).phones.get(data[2]).number);
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS) {
                ArrayList<DialerContact> favoritesAnonymous = DialerService.mFavoriteAnonymous;
                line1View.setText(favoritesAnonymous.get(data[1]).name);
                line2View.setText(favoritesAnonymous.get(data[1]).phones.get(data[2]).number);
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG) {
                DialerContact person = DialerService.mCallLogs.get(data[1]).contact;
                if (person == null || person.name == null) {
                    line1View.setText(BaseSmartSearchList.this.getText(android.R.string.unknownName));
                } else {
                    line1View.setText(person.name);
                }
                line2View.setText(DialerService.mCallLogs.get(data[1]).number);
            }
        }

        /**
         * Returns the DialerContact behind a row: the entry itself for the contact and favorite
         * types, or the log's contact for a call log. It is null for an unknown type, a null or
         * too-short list, or a log without a contact.
         */
        protected DialerContact getPerson(int[] data) {
            DialerContact person = null;
            ArrayList<DialerContact> contactsAnonymous = DialerService.mContactsAnonymous;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS && contactsAnonymous != null && contactsAnonymous.size() > data[1]) {
                person = contactsAnonymous.get(data[1]);
            } else {
                ArrayList<DialerContact> contacts = DialerService.mContacts;
                if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT && contacts != null && contacts.size() > data[1]) {
                    person = contacts.get(data[1]);
                } else {
                    ArrayList<DialerContact> favorites = DialerService.mFavorite;
                    if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE && favorites != null && favorites.size() > data[1]) {
                        person = favorites.get(data[1]);
                    } else {
                        ArrayList<DialerContact> favoritesAnonymous = DialerService.mFavoriteAnonymous;
                        if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS && favoritesAnonymous != null && favoritesAnonymous.size() > data[1]) {
                            person = favoritesAnonymous.get(data[1]);
                        } else {
                            ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
                            if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && callLogs != null && callLogs.size() > data[1] && callLogs.get(data[1]).contact != null) {
                                person = callLogs.get(data[1]).contact;
                            }
                        }
                    }
                }
            }
            return person;
        }

        /**
         * Resolves the row the same way as getPerson and returns that entry's id. It is 0 whenever
         * getPerson would return null.
         */
        protected long getPersonId(int[] data) {
            long id = 0;
            ArrayList<DialerContact> contactsAnonymous = DialerService.mContactsAnonymous;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS && contactsAnonymous != null && contactsAnonymous.size() > data[1]) {
                id = contactsAnonymous.get(data[1]).id;
            } else {
                ArrayList<DialerContact> contacts = DialerService.mContacts;
                if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT && contacts != null && contacts.size() > data[1]) {
                    id = contacts.get(data[1]).id;
                } else {
                    ArrayList<DialerContact> favorites = DialerService.mFavorite;
                    if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE && favorites != null && favorites.size() > data[1]) {
                        id = favorites.get(data[1]).id;
                    } else {
                        ArrayList<DialerContact> favoritesAnonymous = DialerService.mFavoriteAnonymous;
                        if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS && favoritesAnonymous != null && favoritesAnonymous.size() > data[1]) {
                            id = favoritesAnonymous.get(data[1]).id;
                        } else {
                            ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
                            if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && callLogs != null && callLogs.size() > data[1] && callLogs.get(data[1]).contact != null) {
                                id = callLogs.get(data[1]).contact.id;
                            }
                        }
                    }
                }
            }
            return id;
        }

        /**
         * The anonymous types are not handled and give null. A call log without a contact gets the
         * voicemail label when its number matches mVoiceMailNumber, and null otherwise.
         */
        protected String getPersonName(int[] data) {
            String name = null;
            ArrayList<DialerContact> contacts = DialerService.mContacts;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT && contacts != null && contacts.size() > data[1]) {
                name = contacts.get(data[1]).name;
            } else {
                ArrayList<DialerContact> favorites = DialerService.mFavorite;
                if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE && favorites != null && favorites.size() > data[1]) {
                    name = favorites.get(data[1]).name;
                } else {
                    ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
                    if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && callLogs != null && callLogs.size() > data[1] && callLogs.get(data[1]).contact != null) {
                        name = callLogs.get(data[1]).contact.name;
                    } else if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && callLogs != null && callLogs.size() > data[1]) {
                        // PhoneNumberUtils.compare matches loosely, so differently formatted forms
                        // of the same number still count as voicemail.
                        if (callLogs.get(data[1]).contact == null && PhoneNumberUtils.compare(callLogs.get(data[1]).number, BaseSmartSearchList.this.mVoiceMailNumber)) {
                            name = BaseSmartSearchList.this.getString(R.string.voicemail);
                        } else {
                            name = null;
                        }
                    }
                }
            }
            return name;
        }

        /**
         * Only contact, favorite and call-log-with-contact rows carry candidate data. The others
         * return null, which getPersonNameMarked passes on to parseNameMatch.
         */
        protected int[] getPersonNameCandidate(int[] data) {
            int[] nameCandidate = null;
            ArrayList<DialerContact> contacts = DialerService.mContacts;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT && contacts != null && contacts.size() > data[1]) {
                nameCandidate = contacts.get(data[1]).nameCandidate;
            } else {
                ArrayList<DialerContact> favorites = DialerService.mFavorite;
                if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE && favorites != null && favorites.size() > data[1]) {
                    nameCandidate = favorites.get(data[1]).nameCandidate;
                } else {
                    ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
                    if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && callLogs != null && callLogs.size() > data[1] && callLogs.get(data[1]).contact != null) {
                        nameCandidate = callLogs.get(data[1]).contact.nameCandidate;
                    }
                }
            }
            return nameCandidate;
        }

        /**
         * Name positions used by the handwriting match. Null for anonymous rows and for call logs
         * without a contact.
         */
        protected int[] getPersonNamePosition(int[] data) {
            int[] namePosition = null;
            ArrayList<DialerContact> contacts = DialerService.mContacts;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT && contacts != null && contacts.size() > data[1]) {
                namePosition = contacts.get(data[1]).namePosition;
            } else {
                ArrayList<DialerContact> favorites = DialerService.mFavorite;
                if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE && favorites != null && favorites.size() > data[1]) {
                    namePosition = favorites.get(data[1]).namePosition;
                } else {
                    ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
                    if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && callLogs != null && callLogs.size() > data[1] && callLogs.get(data[1]).contact != null) {
                        namePosition = callLogs.get(data[1]).contact.namePosition;
                    }
                }
            }
            return namePosition;
        }

        /**
         * The pattern string that get_name_pos_from_pattern walks to map match indexes onto the
         * name. Null for anonymous rows and for call logs without a contact.
         */
        protected String getPersonNamePattern(int[] data) {
            String namePattern = null;
            ArrayList<DialerContact> contacts = DialerService.mContacts;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT && contacts != null && contacts.size() > data[1]) {
                namePattern = contacts.get(data[1]).namePattern;
            } else {
                ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
                if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && callLogs != null && callLogs.size() > data[1] && callLogs.get(data[1]).contact != null) {
                    namePattern = callLogs.get(data[1]).contact.namePattern;
                } else {
                    ArrayList<DialerContact> favorites = DialerService.mFavorite;
                    if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE && favorites != null && favorites.size() > data[1]) {
                        namePattern = favorites.get(data[1]).namePattern;
                    }
                }
            }
            return namePattern;
        }

        /**
         * For each contact or favorite type, data[2] picks from the entry's phones, and a missing
         * phone list or an index past its end gives null. For a call log, -1 gives the log's own
         * number and any other index reads the log contact's phones.
         */
        protected String getPhoneNumber(int[] data) {
            ArrayList<DialerContact> contactsAnonymous = DialerService.mContactsAnonymous;
            ArrayList<DialerContact> contacts = DialerService.mContacts;
            ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
            ArrayList<DialerContact> favorites = DialerService.mFavorite;
            ArrayList<DialerContact> favoritesAnonymous = DialerService.mFavoriteAnonymous;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS && contactsAnonymous != null && contactsAnonymous.size() > data[1]) {
                if (contactsAnonymous.get(data[1]).phones == null || contactsAnonymous.get(data[1]).phones.size() <= data[2]) {
                    return null;
                }
                return contactsAnonymous.get(data[1]).phones.get(data[2]).number;
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT && contacts != null && contacts.size() > data[1]) {
                if (contacts.get(data[1]).phones == null || contacts.get(data[1]).phones.size() <= data[2]) {
                    return null;
                }
                return contacts.get(data[1]).phones.get(data[2]).number;
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE && favorites != null && favorites.size() > data[1]) {
                if (favorites.get(data[1]).phones == null || favorites.get(data[1]).phones.size() <= data[2]) {
                    return null;
                }
                return favorites.get(data[1]).phones.get(data[2]).number;
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS && favoritesAnonymous != null && favoritesAnonymous.size() > data[1]) {
                if (favoritesAnonymous.get(data[1]).phones == null || favoritesAnonymous.get(data[1]).phones.size() <= data[2]) {
                    return null;
                }
                return favoritesAnonymous.get(data[1]).phones.get(data[2]).number;
            } else if (data[0] != Constants.DATA.ADAPTER_TYPE_CALLLOG || callLogs == null || callLogs.size() <= data[1]) {
                return null;
            } else {
                if (data[2] == -1) {
                    return callLogs.get(data[1]).number;
                }
                if (callLogs.get(data[1]).contact == null || callLogs.get(data[1]).contact.phones == null || callLogs.get(data[1]).contact.phones.size() <= data[2]) {
                    return null;
                }
                return callLogs.get(data[1]).contact.phones.get(data[2]).number;
            }
        }

        /**
         * Builds a CALL_PRIVILEGED intent only for a call log row whose contact exists, is not a
         * SIM contact and has a positive id from getCallLogPhoneId. The "number" extra carries the
         * log's own number, and every other row gives null.
         */
        protected Intent getLastDialPhoneIntent(int[] data) {
            ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
            if (data[0] != Constants.DATA.ADAPTER_TYPE_CALLLOG || callLogs == null || callLogs.size() <= data[1]) {
                return null;
            }
            DialerCallLog log = callLogs.get(data[1]);
            if (log.contact == null || log.contact.isSimContact) {
                return null;
            }
            long id = log.getCallLogPhoneId();
            if (id <= 0) {
                return null;
            }
            // The data URI is the phone content URI with the id appended; for example, id 42 gives
            // Phone.CONTENT_URI followed by /42.
            Intent last_dial_intent = new Intent("android.intent.action.CALL_PRIVILEGED", ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id));
            last_dial_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            last_dial_intent.putExtra("number", log.number);
            return last_dial_intent;
        }

        /**
         * Same intent shape for whichever phone data[2] selects. Null unless getPhoneId is
         * positive and getPhoneNumber is non-empty. For a call log row with data[2] == -1, the
         * number is the log's own and the id is that of the matching contact phone.
         */
        protected Intent getMatchedPhoneIntent(int[] data) {
            long id = getPhoneId(data);
            String phoneNumber = getPhoneNumber(data);
            if (id <= 0 || TextUtils.isEmpty(phoneNumber)) {
                return null;
            }
            Intent dial_intent = new Intent("android.intent.action.CALL_PRIVILEGED", ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id));
            dial_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dial_intent.putExtra("number", phoneNumber);
            return dial_intent;
        }

        /**
         * Returns 0 for any row it cannot resolve. getMatchedPhoneIntent and getPhoneTypeString
         * both treat 0 as no phone.
         */
        protected long getPhoneId(int[] data) {
            ArrayList<DialerContact> contactsAnonymous = DialerService.mContactsAnonymous;
            ArrayList<DialerContact> contacts = DialerService.mContacts;
            ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
            ArrayList<DialerContact> favorites = DialerService.mFavorite;
            ArrayList<DialerContact> favoritesAnonymous = DialerService.mFavoriteAnonymous;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS && contactsAnonymous != null && contactsAnonymous.size() > data[1]) {
                if (contactsAnonymous.get(data[1]).phones == null || contactsAnonymous.get(data[1]).phones.size() <= data[2]) {
                    return 0;
                }
                return contactsAnonymous.get(data[1]).phones.get(data[2]).id;
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT && contacts != null && contacts.size() > data[1]) {
                if (contacts.get(data[1]).phones == null || contacts.get(data[1]).phones.size() <= data[2]) {
                    return 0;
                }
                return contacts.get(data[1]).phones.get(data[2]).id;
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE && favorites != null && favorites.size() > data[1]) {
                if (favorites.get(data[1]).phones == null || favorites.get(data[1]).phones.size() <= data[2]) {
                    return 0;
                }
                return favorites.get(data[1]).phones.get(data[2]).id;
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS && favoritesAnonymous != null && favoritesAnonymous.size() > data[1]) {
                if (favoritesAnonymous.get(data[1]).phones == null || favoritesAnonymous.get(data[1]).phones.size() <= data[2]) {
                    return 0;
                }
                return favoritesAnonymous.get(data[1]).phones.get(data[2]).id;
            } else if (data[0] != Constants.DATA.ADAPTER_TYPE_CALLLOG || callLogs == null || callLogs.size() <= data[1] || callLogs.get(data[1]).contact == null) {
                return 0;
            } else {
                ArrayList<DialerPhone> phones = callLogs.get(data[1]).contact.phones;
                String pureNumber = callLogs.get(data[1]).pureNumber;
                // For index -1, the first contact phone whose pure number PhoneNumberUtils.compare-matches the
                // log's pure number wins. The result is 0 when none matches.
                if (data[2] == -1) {
                    int count = phones.size();
                    for (int i = 0; i < count; i++) {
                        if (PhoneNumberUtils.compare(pureNumber, phones.get(i).getPureNumber())) {
                            return phones.get(i).id;
                        }
                    }
                    return 0;
                } else if (callLogs.get(data[1]).contact.phones == null || callLogs.get(data[1]).contact.phones.size() <= data[2]) {
                    return 0;
                } else {
                    return callLogs.get(data[1]).contact.phones.get(data[2]).id;
                }
            }
        }

        /**
         * Resolves the row exactly like getPhoneId, including the -1 matching loop for call logs,
         * and returns that phone's type, or 0 wherever getPhoneId would return 0.
         */
        protected int getPhoneType(int[] data) {
            ArrayList<DialerContact> contactsAnonymous = DialerService.mContactsAnonymous;
            ArrayList<DialerContact> contacts = DialerService.mContacts;
            ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
            ArrayList<DialerContact> favorites = DialerService.mFavorite;
            ArrayList<DialerContact> favoritesAnonymous = DialerService.mFavoriteAnonymous;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS && contactsAnonymous != null && contactsAnonymous.size() > data[1]) {
                if (contactsAnonymous.get(data[1]).phones == null || contactsAnonymous.get(data[1]).phones.size() <= data[2]) {
                    return 0;
                }
                return contactsAnonymous.get(data[1]).phones.get(data[2]).type;
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT && contacts != null && contacts.size() > data[1]) {
                if (contacts.get(data[1]).phones == null || contacts.get(data[1]).phones.size() <= data[2]) {
                    return 0;
                }
                return contacts.get(data[1]).phones.get(data[2]).type;
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE && favorites != null && favorites.size() > data[1]) {
                if (favorites.get(data[1]).phones == null || favorites.get(data[1]).phones.size() <= data[2]) {
                    return 0;
                }
                return favorites.get(data[1]).phones.get(data[2]).type;
            } else if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS && favoritesAnonymous != null && favoritesAnonymous.size() > data[1]) {
                if (favoritesAnonymous.get(data[1]).phones == null || favoritesAnonymous.get(data[1]).phones.size() <= data[2]) {
                    return 0;
                }
                return favoritesAnonymous.get(data[1]).phones.get(data[2]).type;
            } else if (data[0] != Constants.DATA.ADAPTER_TYPE_CALLLOG || callLogs == null || callLogs.size() <= data[1] || callLogs.get(data[1]).contact == null) {
                return 0;
            } else {
                ArrayList<DialerPhone> phones = callLogs.get(data[1]).contact.phones;
                String pureNumber = callLogs.get(data[1]).pureNumber;
                if (data[2] == -1) {
                    int count = phones.size();
                    for (int i = 0; i < count; i++) {
                        if (PhoneNumberUtils.compare(pureNumber, phones.get(i).getPureNumber())) {
                            return phones.get(i).type;
                        }
                    }
                    return 0;
                } else if (callLogs.get(data[1]).contact.phones == null || callLogs.get(data[1]).contact.phones.size() <= data[2]) {
                    return 0;
                } else {
                    return callLogs.get(data[1]).contact.phones.get(data[2]).type;
                }
            }
        }

        /**
         * Empty when the row has no resolvable phone id. Otherwise it is the short type label with
         * a colon, looked up with mHtcContext, which may be null.
         */
        protected String getPhoneTypeString(int[] data) {
            if (getPhoneId(data) != 0) {
                return HtcUnionContact.ContactUtils.getPhoneNumberTypeShortStringWithColon(BaseSmartSearchList.this.mHtcContext, getPhoneType(data));
            }
            return "";
        }

        /**
         * Counts the phones of the entry behind the row. A call log counts its contact's phones,
         * so a log without a contact gives 0 and scrollPhoneNumber returns false for it.
         */
        protected int getPersonPhonesCount(int[] data) {
            ArrayList<DialerContact> contactsAnonymous = DialerService.mContactsAnonymous;
            ArrayList<DialerContact> contacts = DialerService.mContacts;
            ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
            ArrayList<DialerContact> favorites = DialerService.mFavorite;
            ArrayList<DialerContact> favoritesAnonymous = DialerService.mFavoriteAnonymous;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS && contactsAnonymous != null && contactsAnonymous.size() > data[1] && contactsAnonymous.get(data[1]).phones != null) {
                return contactsAnonymous.get(data[1]).phones.size();
            }
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT && contacts != null && contacts.size() > data[1] && contacts.get(data[1]).phones != null) {
                return contacts.get(data[1]).phones.size();
            }
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && callLogs != null && callLogs.size() > data[1] && callLogs.get(data[1]).contact != null && callLogs.get(data[1]).contact.phones != null) {
                return callLogs.get(data[1]).contact.phones.size();
            }
            if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE && favorites != null && favorites.size() > data[1] && favorites.get(data[1]).phones != null) {
                return favorites.get(data[1]).phones.size();
            }
            if (data[0] != Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS || favoritesAnonymous == null || favoritesAnonymous.size() <= data[1] || favoritesAnonymous.get(data[1]).phones == null) {
                return 0;
            }
            return favoritesAnonymous.get(data[1]).phones.size();
        }

        /**
         * Returns the entry's stored photo id, or -1 when the row cannot be resolved, including a
         * call log without a contact.
         */
        protected long getPersonPhotoId(int[] data) {
            ArrayList<DialerContact> contactsAnonymous = DialerService.mContactsAnonymous;
            ArrayList<DialerContact> contacts = DialerService.mContacts;
            ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
            ArrayList<DialerContact> favorites = DialerService.mFavorite;
            ArrayList<DialerContact> favoritesAnonymous = DialerService.mFavoriteAnonymous;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS && contactsAnonymous != null && contactsAnonymous.size() > data[1]) {
                return contactsAnonymous.get(data[1]).photoId;
            }
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CONTACT && contacts != null && contacts.size() > data[1]) {
                return contacts.get(data[1]).photoId;
            }
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && callLogs != null && callLogs.size() > data[1] && callLogs.get(data[1]).contact != null) {
                return callLogs.get(data[1]).contact.photoId;
            }
            if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE && favorites != null && favorites.size() > data[1]) {
                return favorites.get(data[1]).photoId;
            }
            if (data[0] != Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS || favoritesAnonymous == null || favoritesAnonymous.size() <= data[1]) {
                return -1;
            }
            return favoritesAnonymous.get(data[1]).photoId;
        }

        /**
         * Each of the three call-log getters returns 0 for a row that is not an in-range call log.
         */
        protected long getPersonCallLogId(int[] data) {
            ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && callLogs != null && callLogs.size() > data[1]) {
                return callLogs.get(data[1]).id;
            }
            return 0;
        }

        protected int getPersonCallLogType(int[] data) {
            ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && callLogs != null && callLogs.size() > data[1]) {
                return callLogs.get(data[1]).type;
            }
            return 0;
        }

        protected long getPersonCallLogDate(int[] data) {
            ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
            if (data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && callLogs != null && callLogs.size() > data[1]) {
                return callLogs.get(data[1]).date;
            }
            return 0;
        }

        /**
         * Returns the name with its match ranges highlighted. Handwriting mode gets ranges already
         * in name positions, and other modes get ranges in name-pattern positions that
         * get_name_pos_from_pattern converts. Empty ranges and ranges past the name's end are
         * skipped. With no match the plain name is returned, and with no name the unknown-name
         * string.
         */
        protected CharSequence getPersonNameMarked(int[] data) {
            if (data != null) {
                String name = getPersonName(data);
                if (!TextUtils.isEmpty(name)) {
                    String pattern = getPersonNamePattern(data);
                    if (BaseSmartSearchList.this.mListSearchModule.getSearchMode() == SearchModule.HANDWRITE_SEARCH) {
                        int[] position = getPersonNamePosition(data);
                        String enquiry = BaseSmartSearchList.this.mListSearchModule.getClicked();
                        ArrayList<int[]> match = BaseSmartSearchList.this.mListSearchModule.nameMatchForHandWrite(name, position, enquiry);
                        if (match != null) {
                            // A fresh span pair is made for each range, because setting the same
                            // span object again on one Spannable moves it rather than adding a
                            // second highlight.
                            SpannableString spanTitle = new SpannableString(name);
                            for (int[] p : match) {
                                if (p[0] < p[1] && p[1] <= spanTitle.length()) {
                                    spanTitle.setSpan(new BackgroundColorSpan(BaseSmartSearchList.BACKGROUND_SPAN_COLOR), p[0], p[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    spanTitle.setSpan(new ForegroundColorSpan(BaseSmartSearchList.FOREGROUND_SPAN_COLOR), p[0], p[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                            return spanTitle;
                        }
                    } else {
                        // The pattern list comes from the current clicked pattern; null means
                        // there is nothing to highlight.
                        int[] patternList = BaseSmartSearchList.this.mListSearchModule.getPatternList(BaseSmartSearchList.this.mListSearchModule.getClicked());
                        if (patternList != null) {
                            int[] nameCandidate = getPersonNameCandidate(data);
                            ArrayList<int[]> match = BaseSmartSearchList.this.mListSearchModule.parseNameMatch(pattern, nameCandidate, patternList);
                            if (match != null) {
                                SpannableString spanTitle = new SpannableString(name);
                                for (int[] p : match) {
                                    int pos0 = get_name_pos_from_pattern(pattern, p[0]);
                                    int pos1 = get_name_pos_from_pattern(pattern, p[1]);
                                    if (pos0 < pos1 && pos1 <= spanTitle.length()) {
                                        spanTitle.setSpan(new BackgroundColorSpan(BaseSmartSearchList.BACKGROUND_SPAN_COLOR), pos0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spanTitle.setSpan(new ForegroundColorSpan(BaseSmartSearchList.FOREGROUND_SPAN_COLOR), pos0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }
                                return spanTitle;
                            }
                        }
                    }
                    return name;
                }
            }
            return BaseSmartSearchList.this.getText(android.R.string.unknownName);
        }

        /**
         * Highlights at most one range of the number, so the shared static spans can be reused. A
         * null number is returned as null.
         */
        protected CharSequence getPhoneNumberMarked(int[] data) {
            String phoneNumber = getPhoneNumber(data);
            if (BaseSmartSearchList.this.mListSearchModule.getSearchMode() == SearchModule.HANDWRITE_SEARCH) {
                // stripSeparators drops formatting characters such as dashes and spaces before the
                // handwriting match is run.
                String pureNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
                int[] completeDigitPosition = BaseSmartSearchList.this.mListSearchModule.numberMatchForHandWrite(pureNumber, BaseSmartSearchList.this.mListSearchModule.getClicked());
                if (completeDigitPosition != null && phoneNumber != null) {
                    SpannableString spanTitle = new SpannableString(phoneNumber);
                    spanTitle.setSpan(BaseSmartSearchList.BACKGROUND_SPAN, completeDigitPosition[0], completeDigitPosition[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanTitle.setSpan(BaseSmartSearchList.FOREGROUND_SPAN, completeDigitPosition[0], completeDigitPosition[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return spanTitle;
                }
            } else {
                int[] patternList = BaseSmartSearchList.this.mListSearchModule.getPatternList(BaseSmartSearchList.this.mListSearchModule.getClicked());
                int[] completeDigitPosition = BaseSmartSearchList.this.mListSearchModule.parseNumberMatch(phoneNumber, patternList);
                // Skips the highlight when there is no range, no number, or a range that is empty
                // or inverted.
                if (!(completeDigitPosition == null || phoneNumber == null || completeDigitPosition[0] >= completeDigitPosition[1])) {
                    SpannableString spanTitle = new SpannableString(phoneNumber);
                    spanTitle.setSpan(BaseSmartSearchList.BACKGROUND_SPAN, completeDigitPosition[0], completeDigitPosition[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanTitle.setSpan(BaseSmartSearchList.FOREGROUND_SPAN, completeDigitPosition[0], completeDigitPosition[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return spanTitle;
                }
            }
            return phoneNumber;
        }

        /**
         * The plain number, for callers that want no highlight.
         */
        protected CharSequence getPhoneNumberWithoutMarked(int[] data) {
            return getPhoneNumber(data);
        }

        // Maps an index in the name pattern to a position in the displayed name;
        // a segment enclosed by \u3100 ... \u312f counts as a single character.
        private int get_name_pos_from_pattern(String name_pattern, int index) {
            int count = 0;
            boolean inCNPattern = false;
            for (int i = 0; i < index; i++) {
                if (!inCNPattern && name_pattern.charAt(i) != '\u3100' && name_pattern.charAt(i) != '\u312f') {
                    count++;
                } else if (!inCNPattern && name_pattern.charAt(i) == '\u3100') {
                    count++;
                    inCNPattern = true;
                } else if (inCNPattern && name_pattern.charAt(i) == '\u312f') {
                    inCNPattern = false;
                }
            }
            if (inCNPattern && name_pattern.charAt(index - 1) == '\u3100') {
                count--;
            }
            return count;
        }
    }

    /**
     * Hook that creates the adapter for the first accepted result. Later results go through
     * updateList, so a subclass should return a SearchListAdapter.
     */
    protected BaseAdapter newSearchListAdapter(ArrayList<int[]> list) {
        return null;
    }

    /**
     * Hook run after every accepted result; it does nothing here.
     */
    protected void handleSearchComplete(SearchListAdapter adapter) {
    }

    /**
     * Scans favorites, contacts, anonymous favorites, anonymous contacts and then call-log
     * contacts in that order. It returns true at the first entry with this id and a positive photo
     * id, so each call costs time in proportion to all five lists.
     */
    protected boolean hasPhoto(long person_id) {
        ArrayList<DialerContact> favorites = DialerService.mFavorite;
        if (favorites != null) {
            for (int i = 0; i < favorites.size(); i++) {
                if (favorites.get(i).id == person_id && favorites.get(i).photoId > 0) {
                    return true;
                }
            }
        }
        ArrayList<DialerContact> contacts = DialerService.mContacts;
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).id == person_id && contacts.get(i).photoId > 0) {
                    return true;
                }
            }
        }
        ArrayList<DialerContact> favoritesAnonymous = DialerService.mFavoriteAnonymous;
        if (favoritesAnonymous != null) {
            for (int i = 0; i < favoritesAnonymous.size(); i++) {
                if (favoritesAnonymous.get(i).id == person_id && favoritesAnonymous.get(i).photoId > 0) {
                    return true;
                }
            }
        }
        ArrayList<DialerContact> contactsAnonymous = DialerService.mContactsAnonymous;
        if (contactsAnonymous != null) {
            for (int i = 0; i < contactsAnonymous.size(); i++) {
                if (contactsAnonymous.get(i).id == person_id && contactsAnonymous.get(i).photoId > 0) {
                    return true;
                }
            }
        }
        ArrayList<DialerCallLog> callLogs = DialerService.mCallLogs;
        if (callLogs == null) {
            return false;
        }
        for (int i = 0; i < callLogs.size(); i++) {
            if (!(callLogs.get(i).contact == null || callLogs.get(i).contact.id != person_id || callLogs.get(i).contact.photoId <= 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The PreloadHelper getters return DialerService's static fields themselves, so callers see
     * the very lists DialerService holds.
     */
    @Override
    public ArrayList<int[]> getPreloadFirstSearchResult() {
        return DialerService.mSearchIndex;
    }

    @Override
    public ArrayList<DialerCallLog> getPreloadCallLog() {
        return DialerService.mCallLogs;
    }

    @Override
    public ArrayList<Integer> getPreloadCallLogOrderByCount() {
        return DialerService.mCallLogsIndex;
    }

    @Override
    public ArrayList<DialerContact> getPreloadPerson() {
        return DialerService.mContacts;
    }

    @Override
    public ArrayList<DialerContact> getPreloadPersonWithoutName() {
        return DialerService.mContactsAnonymous;
    }

    @Override
    public ArrayList<DialerContact> getPreloadFavorite() {
        return DialerService.mFavorite;
    }

    @Override
    public ArrayList<DialerContact> getPreloadFavoriteWithoutName() {
        return DialerService.mFavoriteAnonymous;
    }

    @Override
    public boolean isPreloadDone() {
        return DialerService.isPreloadDone;
    }

    /**
     * Returns the string index of the non-separator character at position pos, counting only
     * characters that PhoneNumberUtils.isNonSeparator accepts. Example: "12-34" with pos 2 skips
     * the dash and returns 3. A null string gives 0.
     */
    public static int countSeparatorsBeforePosition(String string, int pos) {
        int nonSeparatorCount = 0;
        if (string != null) {
            int len = string.length();
            for (int i = 0; i < len; i++) {
                char c = string.charAt(i);
                if (PhoneNumberUtils.isNonSeparator(c)) {
                    if (pos == nonSeparatorCount) {
                        return i;
                    }
                    nonSeparatorCount++;
                }
            }
            // Reached only when pos is never found. A string made entirely of non-separators
            // returns its length, and one containing any separator returns 0: "1234" with pos 9
            // gives 4, and "12-3" with pos 9 gives 0.
            if (nonSeparatorCount != len) {
                return 0;
            }
        }
        return nonSeparatorCount;
    }
}
