/*
 * Runs the dialer screen: a keypad, a digits field with three display modes (hint, typed input,
 * selected list number) and a smart-search list of contacts and call log rows. Keypad touches play
 * tones and vibrate. Key clicks add digits through KeypadUtils and record "N:" key tokens in the
 * search module, and afterTextChanged turns each text change into a mode switch plus a search. The
 * placeCall overloads pick a number from the current mode, attach contact extras and hand an
 * ACTION_CALL_PRIVILEGED intent to DialUtils. Delayed UI work runs through one Handler, and
 * setupContentView builds the layout before onResume needs it.
 */
package com.android.htcdialer;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.HtcContactsContract;
import android.provider.HtcUnionContact;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.htcdialer.search.Constants;
import com.android.htcdialer.search.DialerContact;
import com.android.htcdialer.search.DialerItem;
import com.android.htcdialer.search.SearchModule;
import com.android.htcdialer.search.SmartKeyIndex;
import com.android.htcdialer.util.BuildUtils;
import com.android.htcdialer.util.ContactsUtils;
import com.android.htcdialer.util.HardKeyEvent;
import com.android.htcdialer.util.KeypadUtils;
import com.android.htcdialer.util.PhotoUtils;
import com.android.htcdialer.util.SpeedDialUtils;
import com.android.htcdialer.widget.DialerContactCard;
import com.android.htcdialer.widget.OnItemScrollListener;
import com.android.htcdialer.widget.SpecialCharSequenceMgr;
import com.android.htcdialer.widget.TaskBar;
import com.android.internal.telephony.ITelephony;
import com.htc.provider.ContactsContract;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.contacts.PhoneUtils;
import com.htc.util.phone.DialUtils;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * HtcDialer activity that displays the dialpad with text fields for the phone number and a search mechanism.
 */
public class Dialer extends BaseSmartSearchList implements View.OnClickListener,
                    View.OnLongClickListener, View.OnTouchListener, TextWatcher {
    /**
     * When true, onCreate asks for post-resume work to be delayed by 100 ms, and
     * ContactCardAdapter.refreshView redraws the card on every call instead of returning early
     * when the call log id is unchanged.
     */
    static final boolean PERFORMANCE = true;

    private static final boolean DEBUG = false;

    /**
     * Values for mIsListExpanded; expandList and shrinkList compare against them so the list
     * height is only reset when the state actually changes.
     */
    private static final boolean EXPANDED = true;
    private static final boolean SHRINKED = false;

    /**
     * Options menu item ids, as offsets from Menu.FIRST, dispatched by onOptionsItemSelected.
     * Their numbers overlap the context menu ids below, which causes no clash because the two
     * menus are handled in separate callbacks.
     */
    static final int OPTION_MENU_ITEM_CONTACTS = Menu.FIRST;
    static final int OPTION_MENU_ITEM_CALL_HISTORY = Menu.FIRST + 1;
    static final int OPTION_MENU_ITEM_VIEW_CONTACT = Menu.FIRST + 2;
    static final int OPTION_MENU_ITEM_ADD_TO_CONTACT = Menu.FIRST + 3;
    static final int OPTION_MENU_ITEM_SPEED_DIAL = Menu.FIRST + 4;
    static final int OPTION_MENU_ITEM_SETTINGS = Menu.FIRST + 5;
    static final int OPTION_MENU_ITEM_SMART_SEARCH_HIT = Menu.FIRST + 6;
    static final int OPTION_MENU_ITEM_CDMA_EXIT_EMERGENCY = Menu.FIRST + 7;
    static final int OPTION_MENU_ITEM_IP_DIAL = Menu.FIRST + 8;

    /**
     * Context menu item ids added by onCreateContextMenu; onContextItemSelected picks the action
     * from the item id alone.
     */
    static final int MENU_ITEM_VIEW_CONTACT = Menu.FIRST + 0;
    static final int MENU_ITEM_SEND_SMS = Menu.FIRST + 1;
    static final int MENU_ITEM_SEND_EMAIL = Menu.FIRST + 2;
    static final int MENU_ITEM_EDIT_BEFORE_CALL = Menu.FIRST + 3;
    static final int MENU_ITEM_ADD_TO_CONTACT = Menu.FIRST + 4;
    static final int MENU_ITEM_REMOVE_FROM_CALL_LOG = Menu.FIRST + 5;
    static final int MENU_ITEM_ADD_TO_FAVORITES = Menu.FIRST + 6;
    static final int MENU_ITEM_REMOVE_FROM_FAVORITES = Menu.FIRST + 7;
    static final int MENU_ITEM_VIEW_PERSONAL_CALL_LOG = Menu.FIRST + 8;
    static final int MENU_ITEM_ADD_TO_FAVES = Menu.FIRST + 9;
    static final int MENU_ITEM_SHARE_PICTURE = Menu.FIRST + 10;
    static final int MENU_ITEM_IP_DIAL = Menu.FIRST + 11;

    /**
     * Display modes of the digits area, kept in mDigitsMode. USER_INPUT shows typed text in
     * mDigits, USER_SELECT shows the selected row's number in mDigitsUserSelection, and
     * DEFAULT_HINT clears both and shows the two hint texts.
     */
    private static final int MODE_USER_INPUT = 1;
    private static final int MODE_USER_SELECT = 2;
    private static final int MODE_DEFAULT_HINT = 3;
    /**
     * Message codes for mHandler. They share one switch with the CDMA codes (10 to 14) and
     * MSG_REMOVE_BG (100), so a new code must not reuse any of those values.
     */
    private static final int EVENT_EXIT = 6;
    private static final int MSG_MOVE_TOP = 1;
    private static final int MSG_ADD_VOICEMAIL_NUMBER = 2;
    private static final int MSG_DONT_ADD_VOICEMAIL_NUMBER = 3;
    private static final int MSG_CLEAR_MISSED_CALL_NOTIFICATION = 4;
    private static final int MSG_SWITCH_DEFAULT_HINT = 5;
    private static final int MSG_REMOVE_BG = 100;

    /**
     * Also dispatched by mHandler.handleMessage; CDMA_RADIO_TYPE_CHANGE expects a String in
     * msg.obj.
     */
    protected static final int CDMA_HOOK_LISTENER = 10;
    protected static final int CDMA_SERVICE_STATE_CHANGE = 11;
    protected static final int CDMA_RADIO_TYPE_CHANGE = 12;
    protected static final int CDMA_LEAVE_POWER_SAVE_MODE = 13;
    protected static final int CDMA_LEAVE_EMERGENCY_MODE = 14;

    static final int CONTACT_TYPE_CUSTOM = 6;
    static final int CONTACT_TYPE_PC = 5;
    static final int CONTACT_TYPE_LOCAL = 4;
    static final int CONTACT_TYPE_EXCHANGE = 3;
    static final int CONTACT_TYPE_GOOGLE = 2;
    static final int CONTACT_TYPE_SIM = 1;
    static final int CONTACT_TYPE_UNKNOWN = 0;

    /**
     * Broadcast actions sent without extras: the pause action when the dialer resumes and the go
     * action when it pauses, so together they bracket the time the dialer is in the foreground.
     */
    static final String SIGNAL_GO = "com.htc.content.Intent.ACTION_SOCIAL_GO";
    static final String SIGNAL_PAUSE = "com.htc.content.Intent.ACTION_SOCIAL_PAUSE";

    /**
     * onActivityResult matches this request code. RETURN_CODE_EXISTED reuses the result intent as
     * ACTION_EDIT and RETURN_CODE_NEW as ACTION_INSERT_OR_EDIT, both carrying the digits as
     * "number".
     */
    private static final int REQUEST_CODE_PICKER = 111;
    public static final int RETURN_CODE_EXISTED = 2;
    public static final int RETURN_CODE_NEW = 3;

    private static final int TONE_RELATIVE_VOLUME = 50;
    private static final int VIBRATE_NO_REPEAT = -1;

    private static final String TAG = "HtcDialer";
    private static final String metricUI01 = "com.htc.android.iqagent.action.ui01";

    static int DEFAULT_CONTACT_VIEW_SIZE = 50;
    /**
     * Set in onCreate from the locale. It is static, so the most recently created instance decides
     * it. It gates the IME height receiver, the task bar's right button role and the switch
     * between keypad and handwriting search.
     */
    private static boolean USE_CHINESE_HANDWRITE_IME = false;
    /**
     * Never reassigned here. While true, text changes would go through
     * HtcCdmaPhoneNumberFormatting via beforeTextChanged and handleHythenAfterTextChanged instead
     * of the plain afterTextChanged path.
     */
    private static boolean ENBABLE_HYTHEN = false;

    /**
     * Read by dispatchKeyEvent, which hands the field to HardKeyEvent so hardware keys can write
     * text into it.
     */
    public EditText getDigitsEditText() {
        return mDigits;
    }

    public SearchModule getSearchModule() {
        return mListSearchModule;
    }

    /**
     * True for 1200 ms after a star press. While it is set, processMultipleStarKey rewrites the
     * character before the cursor instead of inserting a new star; resetMultipleStarKeyFlag clears
     * it.
     */
    private boolean mHandlingMultipleStarKey = false;
    private EditText mDigits;
    /**
     * One of the MODE_ constants. It starts at 0, which matches no mode, so the first
     * switchDigitsMode call always applies its full layout.
     */
    private int mDigitsMode;
    private TextView mDigitsUserSelection;
    private TextView mDefaultSearchHint;
    private TextView mDefaultSearchHint1;
    private TextView mHeadText = null;
    private FrameLayout mUserInputLayout;
    private LinearLayout mHintArea;
    private HtcAlertDialog mMissingVoicemailDialog;
    private View mDeleteButton;
    private TaskBar mTaskBar;
    private Drawable drawableKeypadOpenTaskBarIcon;
    private Drawable drawableKeypadCloseTaskBarIcon;
    private Drawable drawableCallHistoryTaskBarIcon;
    private Drawable drawableAllPeopleTaskBarIcon;
    private View mviewTaskBarCenter;
    private ContactCardAdapter mContactCardAdapter = null;
    /**
     * bezel area
     */
    private View mUserInputShell;
    /**
     * The save-to-contact dialog shown by addToContact; set back to null when it is cancelled or
     * when either of its buttons is clicked.
     */
    private Dialog mSaveToCotnactDialog;
    private LinearLayout mAccumulatorBg;
    private LinearLayout mKeypad;
    private ViewGroup mNormalKeyPad;
    private LinearLayout mHideKeyPad;
    private LinearLayout mHideKeyPadFullScreen;
    private LinearLayout mCdmaPowerSaveModeHintArea;
    /**
     * The keypad container. Its visibility is the keypad's shown or hidden state, read by the
     * gesture detectors, the task bar and the DPAD handling.
     */
    private ViewGroup mllKeyPad;
    ImageView mKeypadHandler;
    private KeypadUtils mKeypadUtils;
    private PhotoUtils mPhotoUtility;
    /**
     * Refreshed in handleStuffAfterOnResume and passed to PhoneUtils.getType, which classifies
     * each shown number for naming and line visibility.
     */
    private String[] mEmergencyNumbers;
    private Random mRandom;

    private LinearLayout mCdmaE911ModeHintArea;
    private TextView mCdmaE911ModeHint;
    private TextView mCdmaE911ModeHint1;
    private TextView mCdmaPowerSaveModeHint;
    private TextView mCdmaPowerSaveModeHint1;
    private Drawable mIncomingIconDrawable;
    private IntentFilter mHTCIMEFilter;
    private HtcAlertDialog otaDialog;

    private IntentFilter mOTAFilter;

    /**
     * Usable width of the hint field, cached by getInitDigitsAreaWidth and recomputed while it is
     * 0.
     */
    int mEditorWidth;
    /**
     * Accumulator text sizes in sp, read from resources. The code treats the last entry as the
     * largest: mMaxFontIndex points at it, both digit views start at that size, and the ascend and
     * descend helpers step through neighbouring entries.
     */
    int[] mFontSizeArray;
    int[] mFontGapArray;
    int mMaxFontIndex;
    int mMinFontIndex = 0;

    /**
     * List position whose number is shown in USER_SELECT mode, or -1 when there is none;
     * MSG_MOVE_TOP scrolls to it, or to row 0 when it is -1.
     */
    private int mPosOfUserSelect = -1;
    /**
     * While true, list selection changes do not hide the keypad. Touch, trackball, DPAD_DOWN,
     * DPAD_UP on a selected focused list and, on IS_ESPRESSO, DPAD_LEFT and DPAD_RIGHT clear it.
     * Other key downs and handleStuffAfterOnResume set it again.
     */
    private boolean mKeypadLocked = true;

    /**
     * Set to true when the dialer was opened in edit mode
     */
    boolean mIsEditMode = false;
    /**
     * Set when a dial intent prefills the digits. The next keypad press clears that text before
     * adding its digit, and while the flag is set afterTextChanged does not fall back to the hint
     * mode on empty text.
     */
    private boolean mNeedClearText = false;
    /**
     * Marks a first, non-repeated CALL key down so the matching key up places exactly one call,
     * even if the key autorepeats.
     */
    private boolean mFirstCallKeyDown = false;

    /**
     * True when the list uses the full content height, false when it is shrunk above the keypad.
     * The two heights are cached from dimensions and reset on a configuration change.
     */
    private boolean mIsListExpanded = true;
    private int mListExpandedHeight;
    private int mListShrinkedHeight;

    /**
     * Vertical drag distance after which a list scroll hides the keypad. It stays 0 until
     * initItemRowHeightData fills it on the first scroll.
     */
    private float mItemScrollThreshold;

    private GestureDetector mGestureDetectorForList;
    private GestureDetector mKeypadGestureDetector;

    private static TextPaint TEMP_TEXT_PAINT;
    private static TextView FONT_SIZE_TEMP_VIEW;
    private KeyguardManager mKeyguardManager;
    Button saveContactView;

    private boolean isHandWritePadShow = false;
    private boolean bReturn_MESSAGE_MOVE_TOP;
    /**
     * Runs delayed UI steps on the main thread: list scrolling, voicemail dialog replies, missed
     * call cleanup retries, CDMA hints, background removal and the OTA dialog timeout.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DONT_ADD_VOICEMAIL_NUMBER:
                    dontAddVoiceMailNumber();
                    break;

                case MSG_ADD_VOICEMAIL_NUMBER:
                    addVoiceMailNumberPanel();
                    break;

                case MSG_MOVE_TOP:
                    // Scrolls so the user-selected row, or row 0 when there is none, sits at the
                    // top edge of the list.
                    int item = 0;
                    if (mPosOfUserSelect == -1) {
                        item = 0;
                    } else {
                        item = mPosOfUserSelect;
                    }
                    if (item > -1) {
                        getListView().setSelectionFromTop(item, 0);
                        getListView().forceLayout();
                    }
                    break;

                case MSG_CLEAR_MISSED_CALL_NOTIFICATION:
                    // clear the notification once the keyguard is gone
                    if (!mKeyguardManager.isKeyguardLocked()) {
                        cancelMissedCallNotification();
                    } else {
                        // The keyguard is still up, so the cleanup is tried again in 2000 ms.
                        // onPause removes pending copies of this message, which ends the loop
                        // while the dialer is paused.
                        mHandler.sendEmptyMessageDelayed(MSG_CLEAR_MISSED_CALL_NOTIFICATION, 2000);
                    }
                    break;

                case CDMA_HOOK_LISTENER:
                   // The receiver is built the first time this message arrives while
                   // mDisplayPeriod is set, and reused afterwards.
                   if (mDisplayPeriod) {
                        if (mCdmaStateReceiver == null) {
                            mCdmaStateReceiver = new CdmaPhoneStateReceiver(mContext, mHandler);
                        }
                        mCdmaStateReceiver.onListenChanging(true);
                   }
                   break;
                case CDMA_SERVICE_STATE_CHANGE:
                   // Only the hint mode reacts to a service state change; other modes ignore it.
                   if (mDigitsMode == MODE_DEFAULT_HINT) {
                       switchDigitsMode_CDMA_DEFAULT_HINT();
                   }
                   break;

                case CDMA_RADIO_TYPE_CHANGE:
                    if (mCdmaStateReceiver != null) {
                        // When radioChange reports true, the current mode is applied again, which
                        // goes through switchDigitsMode's same-mode branch.
                        if(mCdmaStateReceiver.radioChange((String) msg.obj)) {
                            switchDigitsMode(mDigitsMode);
                        }
                    }
                    break;
                case CDMA_LEAVE_POWER_SAVE_MODE:
                    if (mCdmaStateReceiver != null) {
                        mCdmaStateReceiver.leavePowerSaveModeSend();
                    }
                    break;
                case CDMA_LEAVE_EMERGENCY_MODE:
                    // Undoes the emergency hint only while it is on screen: the hint area and its
                    // two default texts come back, and the first text takes focus.
                    if (mCdmaE911ModeHintArea.getVisibility() == View.VISIBLE) {
                        mHintArea.setVisibility(View.VISIBLE);
                        if (mCdmaE911ModeHintArea != null) {
                            mCdmaE911ModeHintArea.setVisibility(View.GONE);
                        }
                        mDefaultSearchHint.setVisibility(View.VISIBLE);
                        mDefaultSearchHint.requestFocus();
                        mDefaultSearchHint1.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_REMOVE_BG:
                    // Posted from onStop to drop the window background once the dialer has
                    // stopped; mBgRemoved keeps later stops from posting it again.
                    getWindow().setBackgroundDrawable(null);
                    mBgRemoved = true;
                    break;
                case MSG_SWITCH_DEFAULT_HINT:
                    // Posted 1000 ms after placeCall(String) dials, so the digits field returns to
                    // its hint state a second after dialing.
                    switchDigitsMode(MODE_DEFAULT_HINT);
                    break;
                case EVENT_EXIT:
                    // Posted 5000 ms after onNewIntent shows the OTA dialog; closes the dialog if
                    // it is still on screen.
                    if (otaDialog != null && otaDialog.isShowing()) {
                        otaDialog.dismiss();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Posted 1200 ms after each star press, with earlier posts removed first, so the star/p/w
     * cycle only continues while presses follow within that window.
     */
    private Runnable resetMultipleStarKeyFlag = new Runnable() {
        public void run() {
            mHandlingMultipleStarKey = false;
        }
    };
    /**
     * Resolved from TelephonyManager in handleStuffAfterOnResume the first time it is still NONE.
     */
    public int mPhoneType = TelephonyManager.PHONE_TYPE_NONE;
    /**
     * Controls DTMF tones on long press. With the short type, onLongClick stops the tone that
     * started on touch down; with the long type the tone keeps playing until touch up. Only CDMA
     * phones read this from the "dtmf_tone_type" setting.
     */
    private int mDTMF_TONE_TYPE = DTMF_TONE_TYPE_SHORT;

    private static final int DTMF_TONE_TYPE_SHORT = 0;
    private static final int DTMF_TONE_TYPE_LONG = 1;

    /**
     * Projection for the IP dial prefix query; editNumberWithIpDialPrefix reads column 1,
     * "number", as the prefix.
     */
    public static final String[] IP_DIAL_COLUMNS_PROJECTION = {
        "_id",
        "number",
    };

    private static final int IP_DIAL_QUERY_TOKEN = 2;
    /**
     * Guards against re-entry. Formatting rewrites the Editable, which fires afterTextChanged
     * again, and handleHythenAfterTextChanged skips those nested calls while this is true.
     */
    private boolean mFormatting = false;
    private HtcCdmaPhoneNumberFormatting mPhoneNumberFormatting = null;
    private static final boolean isEnableRoamingAssist = false;
    private Drawable mDefaultTypePhotoDrawable;
    private Drawable mOutgoingIconDrawable;
    private Drawable mMissedIconDrawable;
    private CdmaE911Receiver mCdmaE911Receiver;
    private CdmaPhoneStateReceiver mCdmaStateReceiver;
    private boolean mDisplayPeriod;
    private boolean mBgRemoved;
    /**
     * Cursor of IP dial prefixes, filled by QueryHandler when the asynchronous query finishes. It
     * is null until then, so getIpDialItemCount reports 0 and the IP dial items stay hidden.
     */
    private Cursor mIpDialCursor;
    private Drawable mSimTypePhotoDrawable;
    private QueryHandler mQueryHandler;
    /**
     * Contact details of the selected row, filled by updateUserSelectionByPosition and attached to
     * the call intent by placeCall(String) in USER_SELECT mode.
     */
    private ExtraInfoForSelectedPhoneIntent mExtraInfoForSelectedPhoneIntent;

    // Switches between the normal and the full screen hidden keypad depending on the IME height
    private BroadcastReceiver mHTCIMEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which after the decrement matches neither dimension and
            // changes nothing. The decrement lines the reported height up with the dimensions: a
            // reported 301 matches a dimension of 300.
            int sipHeight = intent.getIntExtra("SIP_HEIGHT", -1);
            sipHeight--;
            if (sipHeight == getResources().getDimension(R.dimen.dialer_background_height_lotus_fullscreen)) {
                mHideKeyPad.setVisibility(View.GONE);
                mHideKeyPadFullScreen.setVisibility(View.VISIBLE);
            } else if (sipHeight == getResources().getDimension(R.dimen.dialer_background_height_lotus)) {
                mHideKeyPadFullScreen.setVisibility(View.GONE);
                mHideKeyPad.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Sets up the window, photo cache, query handler and gesture detectors. The no-title request
     * has to come before any content view is set, as the platform requires. The handwriting locale
     * is decided first because the IME filter below depends on it.
     */
    @Override
    public void onCreate(Bundle icicle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        USE_CHINESE_HANDWRITE_IME = setIMEByLocale();
        mPhotoUtility = PhotoUtils.getUtility();
        // Paired with releaseontactPhotoCache in onDestroy.
        mPhotoUtility.acquireContactPhotoCache(this);
        super.onCreate(icicle);

        if (PERFORMANCE) {
            setDelayForHandleStuffAfterOnResume(100);
        }

        mQueryHandler = new QueryHandler(getApplication());
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        initKeypadGestureDetector();
        initListGestureDetector();
        mExtraInfoForSelectedPhoneIntent = new ExtraInfoForSelectedPhoneIntent();
        if (IS_ESPRESSO) {
            getListView().setListStyle(HtcAdapterView.ListStyle.HORZ_STYLE_);
        }
        if (USE_CHINESE_HANDWRITE_IME) {
            // The IME state filter exists only for handwriting locales. onResume and onPause
            // register and unregister the receiver under the same flag, so the filter is never
            // used while it is null.
            mHTCIMEFilter = new IntentFilter("HTC_IME_CURRENT_STATE");
        }
        // Starts in search mode 1. changeSearchMode later switches between 1 and 2, depending on
        // whether the current mode equals SearchModule.HANDWRITE_SEARCH.
        setSearchMode(1);
        if (BuildUtils.Customization.isIpDialEnable()) {
            // The prefix cursor arrives asynchronously in QueryHandler.onQueryComplete.
            queryIpDialCursor();
        }
    }



    /**
     * Builds the detector that onTouch feeds for the digits area and keypad keys. A fling counts
     * when it moves more than 50 px vertically and its vertical speed beats the horizontal one.
     * Only a downward fling hides the keypad, but any fling that counts is reported as consumed.
     * Example: start y 100, end y 180, velocity x 200 and y 900: the delta of 80 passes, 900 beats
     * 200, and y is positive, so the keypad hides.
     */
    private void initKeypadGestureDetector() {
        mKeypadGestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                            float velocityY) {
                        boolean isFling = false;
                        if (e1 != null && e2 != null) {
                            final int FLING_DELTA_TO_BE_MOVE = 50;
                            int deltaY = (int)(e2.getY() - e1.getY());
                            if ( (Math.abs(deltaY)> FLING_DELTA_TO_BE_MOVE) &&
                                (Math.abs(velocityY) > Math.abs(velocityX))) {
                                if (velocityY > 0) {
                                    hideKeypad();
                                    if (mTaskBar != null && mviewTaskBarCenter != null
                                            && !IS_ESPRESSO) {
                                        mTaskBar.setIcon(drawableKeypadOpenTaskBarIcon, TaskBar.LEFT_VIEW);
                                    }
                                }
                                isFling = true;
                            }
                        } else {
                            Log.e(TAG, " onFing: null e1:  " + e1 + ", e2: " + e2);
                        }
                        return isFling;
                    }
                });
    }



    /**
     * Builds the detector that onTouch feeds for the list. Once the finger has moved further
     * vertically from the down point than mItemScrollThreshold, a visible keypad is hidden and the
     * scroll is reported as consumed. Example: a 60 px row gives a 36 px threshold, so a 40 px
     * drag hides the keypad. A drag made with the keypad already hidden is left to the list.
     */
    private void initListGestureDetector() {
        mGestureDetectorForList = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
                        boolean isScroll = false;

                        if (0.0f == mItemScrollThreshold) {
                            initItemRowHeightData();
                        }
                        if (e1 != null && e2 != null) {
                            // a vertical scroll on the list hides the keypad
                            if (Math.abs(e2.getY() - e1.getY()) > mItemScrollThreshold) {
                                if (mllKeyPad != null&& mllKeyPad.getVisibility() == View.VISIBLE) {
                                    hideKeypad();
                                    isScroll = true;
                                }
                            }
                        } else {
                            Log.e(TAG, "null motionevent pointer exception.");
                            Log.e(TAG, "e1: "+ e1);
                            Log.e(TAG, "e2: "+ e2);
                        }
                        return isScroll;
                    }
                });
    }

    /**
     * Three fifths of a list row: a 60 px row height gives 60 * 3 / 5 = 36 px.
     */
    private final void initItemRowHeightData() {
        mItemScrollThreshold = getResources().
                getDimension(R.dimen.list_item_row_height) * 3 / 5;
    }

    /**
     * The layout check runs before super.onResume, so every view used below exists even when
     * dialer_top could not be found. Unless edit mode or a pending prefilled number must be kept,
     * the digits reset to the hint mode. The hint and CDMA hint texts are set again on every
     * resume.
     */
    @Override
    public void onResume() {
        ensureLayoutPreparedBeofreOnResume();
        super.onResume();

        if (!mIsEditMode && !mNeedClearText) {
            switchDigitsMode(MODE_DEFAULT_HINT);
        }
        mDefaultSearchHint.setText(R.string.smartSearchHint);
        mDefaultSearchHint1.setText(R.string.smartSearchHint1);
        if (mTaskBar != null) {
            mTaskBar.setCenterText(R.string.menu_call, true);
        }

        // launch delay handler for clearing phone callLog notification
        mHandler.sendEmptyMessageDelayed(MSG_CLEAR_MISSED_CALL_NOTIFICATION, 1000);
        // Registered here and unregistered in onPause under the same flag, so the receiver is
        // active only between resume and pause.
        if (USE_CHINESE_HANDWRITE_IME) {
            registerReceiver(mHTCIMEReceiver, mHTCIMEFilter);
        }

        // Sends the pause broadcast while the dialer is on screen; onPause sends the matching go
        // broadcast.
        pauseSocialNetworkSync();
        // IS_ESPRESSO shows the system wallpaper in its own background image view.
        if (IS_ESPRESSO) {
            Drawable wallpaper = WallpaperManager.getInstance(this).getDrawable();
            ImageView im = (ImageView) findViewById(R.id.dialer_background);
            im.setImageDrawable(wallpaper);
        }
        if (mCdmaE911ModeHint != null) {
            mCdmaE911ModeHint.setText(R.string.htc_emergency_hint);
        }
        if (mCdmaE911ModeHint1 != null) {
            mCdmaE911ModeHint1.setText(R.string.htc_emergency_hint_key);
        }
        if (mCdmaPowerSaveModeHint != null) {
            mCdmaPowerSaveModeHint.setText(R.string.htcCdmaPowerSaveHint);
        }
        if (mCdmaPowerSaveModeHint1 != null) {
            mCdmaPowerSaveModeHint1.setText(R.string.htcCdmaPowerSaveHint1);
        }
    }

    /**
     * A null mList means no content view has been set yet. Building it here also wires the input
     * editor, so callers can use the list right after.
     */
    @Override
    protected void ensureList() {
        if (null == mList) {
            setupContentView();
            initInputEditor();
        }
        return;
    }

    /**
     * Rebuilds the layout and the input editor when dialer_top cannot be found in the current
     * content view, logging a warning; otherwise it leaves the views alone.
     */
    private void ensureLayoutPreparedBeofreOnResume() {
        View topView = findViewById(R.id.dialer_top);
        if (topView == null) {
            Log.w(TAG, "top view is missed. Re-assign it");
            setupContentView();
            initInputEditor();
        }
    }

    /**
     * Clear the missed call notification and mark missed calls as read
     */
    private void cancelMissedCallNotification() {
        // A failure to cancel through TelecomManager is only logged, so the call log update below
        // still runs.
        try {
            ((android.telecom.TelecomManager) getSystemService(TELECOM_SERVICE))
                    .cancelMissedCallsNotification();
        } catch (Exception e) {
            Log.e(TAG, "Failed to clear missed calls notification due to remote excetpion", e);
        }

        // Builds "type=" plus CallLog.Calls.MISSED_TYPE plus " AND new=1", which selects unread
        // missed calls; the update sets their NEW column to 0.
        StringBuilder where = new StringBuilder("type=");
        where.append(CallLog.Calls.MISSED_TYPE);
        where.append(" AND new=1");

        ContentValues values = new ContentValues(1);
        values.put(CallLog.Calls.NEW, "0");

        // Runs asynchronously with token 1. QueryHandler does not override onUpdateComplete, so
        // the result is not used.
        mQueryHandler.startUpdate(1, null, CallLog.Calls.CONTENT_URI,
                values, where.toString(), null);
    }

    /**
     * Post-resume setup. First-time list setup runs only while mCreated is false. The rest runs on
     * every resume: it locks the keypad against selection-driven hiding, refreshes the tone and
     * DTMF settings, shows the keypad and rescrolls, reloads emergency numbers and redraws a
     * visible contact card. super runs last.
     */
    @Override
    public void handleStuffAfterOnResume() {
        if (!mCreated) {
            initForFirstCreate();
        }
        mKeypadLocked = true;
        // Tones follow the system "DTMF tone when dialing" setting, which defaults to on (1) when
        // unset.
        mKeypadUtils.setToneEnabled(Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1);

        mKeypadUtils.init();
        if (mPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
            mPhoneType = TelephonyManager.getDefault().getPhoneType();
        }
        if (mPhoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            // CDMA phones read the tone length from settings, defaulting to short; other phone
            // types use short tones.
            mDTMF_TONE_TYPE = Settings.System.getInt(getContentResolver(), "dtmf_tone_type", DTMF_TONE_TYPE_SHORT);
        } else {
            mDTMF_TONE_TYPE = DTMF_TONE_TYPE_SHORT;
        }
        if (ENBABLE_HYTHEN && mPhoneNumberFormatting == null) {
            mPhoneNumberFormatting = new HtcCdmaPhoneNumberFormatting();
        }
        expandKeypad();
        moveSelectionToTop();

        mEmergencyNumbers = PhoneUtils.getEmergencyNumbers();
        ListAdapter adapter = getListView().getAdapter();
        if (adapter != null && adapter.getCount() > 0 && mContactCardAdapter != null) {
            if (mContactCardAdapter.getVisibility() == View.VISIBLE) {
                mContactCardAdapter.forceRefreshingView();
            }
        }
        super.handleStuffAfterOnResume();
    }

    /**
     * One-time list setup: a context menu, no scrollbar while the keypad is shown, and this
     * activity as touch listener so list drags reach the list gesture detector.
     */
    private void initForFirstCreate() {
        registerForContextMenu(getListView());
        getListView().setVerticalScrollBarEnabled(false);
        mKeypadUtils.init();

        getListView().setOnTouchListener(this);
    }

    private void ensureLayoutBeforeOnResume() {
        View topView = findViewById(R.id.dialer_top);
        if (topView == null) {
            setupContentView();
            initInputEditor();
        }
    }

    /**
     * The OTA dialog is dismissed and dropped before pausing so no dialog stays attached. Pausing
     * also releases the tone generator and stops the missed-call retry loop. In handwriting
     * locales it unregisters the IME receiver and returns from handwriting to keypad search with
     * the panel hidden.
     */
    @Override
    protected void onPause() {
        if (otaDialog != null && otaDialog.isShowing()) {
            otaDialog.dismiss();
            otaDialog = null;
        }
        super.onPause();
        mKeypadUtils.releaseToneGenerator();
        mHandler.removeMessages(MSG_CLEAR_MISSED_CALL_NOTIFICATION);

        if (USE_CHINESE_HANDWRITE_IME) {
            unregisterReceiver(mHTCIMEReceiver);
            if (getSearchMode() == SearchModule.HANDWRITE_SEARCH) {
                if (isHandWritePadShow) {
                    hideHandWritePanel();
                }
                // changeSearchMode also clears the digits, so a handwriting search interrupted by
                // a pause comes back empty.
                changeSearchMode();
                isHandWritePadShow = false;
            }

        }
        // Matches the pause broadcast sent in onResume.
        resumeSocialNetworkSync();
    }

    /**
     * Does not call super.finish. The task moves to the back and edit mode ends, so the activity
     * instance and its views stay alive.
     */
    @Override
    public void finish() {
        moveTaskToBack(true);
        cancelEditMode();
    }

    /**
     * After a stop the window background is dropped through MSG_REMOVE_BG; mBgRemoved keeps this
     * to once.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!mBgRemoved) {
            mHandler.sendEmptyMessage(MSG_REMOVE_BG);
        }
    }

    /**
     * Releases the tone generator and this activity's hold on the photo cache taken in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mKeypadUtils.releaseToneGenerator();
        mPhotoUtility.releaseontactPhotoCache(this);
     }

    /**
     * Reloads the orientation snapshot and forgets the cached list heights, because both may
     * differ in the new configuration, then shows the keypad again. The keypad container is hidden
     * in landscape and shown in portrait, and the digits and selection texts are cleared.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ConfigurationHelper.initConfiguration(getResources().getConfiguration(), this);
        clearListHeight();
        expandKeypad();
        View view = findViewById(R.id.dialer_keypad);

        if (null == view) {
            Log.e(TAG, "find no view! Check your layout");
        } else {
            // hide the keypad in landscape mode
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            if (IS_ESPRESSO) {
                getWindow().setBackgroundDrawableResource(R.drawable.dialer_null);
            }
            // Clearing the text fires afterTextChanged, which returns the field to the hint mode
            // unless a prefilled number is pending.
            mDigits.getText().clear();
            mDigitsUserSelection.setText("");
        }
    }

    /**
     * The new intent replaces the old one so resolveIntent reads it. An ACTION_MAIN intent with
     * ota=true first shows a non-cancelable dialog. Its button or any key dismisses it and calls
     * finish, which here only moves the task back. EVENT_EXIT closes it after 5000 ms if it is
     * left untouched.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        setIntent(newIntent);
        if(newIntent.getAction() != null && newIntent.getAction().equals( Intent.ACTION_MAIN) &&
                newIntent.getBooleanExtra("ota", false)){
            final String confirm_program_unsuccessful =
                getString(R.string.htc_ota_msg_program_unsuccessful) + " "
                + getString(R.string.htc_ota_msg_program_unsuccessful_ext);
            otaDialog = new HtcAlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.htc_ota_dialog_title))
                .setIcon(0) //hide icon
                .setMessage(confirm_program_unsuccessful)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_panel_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (otaDialog != null && otaDialog.isShowing()) {
                        otaDialog.dismiss();
                        otaDialog = null;
                        }
                        finish();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialogInterf, int keyCode,
                        KeyEvent event) {
                    if (otaDialog != null && otaDialog.isShowing()) {
                        otaDialog.dismiss();
                        otaDialog = null;
                    }
                    finish();
                    return false;
                }
            }).show();
            mHandler.sendEmptyMessageDelayed(EVENT_EXIT, 5000);
        }
        resolveIntent();
    }

    /**
     * Handles ACTION_DIAL or ACTION_VIEW with a tel: URI. A space goes in front of the number as a
     * header character, which keypad input, DPAD_LEFT and backspace keep in place in edit mode.
     * Without edit_mode, the number is shown for normal dialing and cleared by the next key press.
     * With edit_mode, smart search is disabled, the cursor is shown and the list is hidden.
     * Example: tel:5551234 yields the text " 5551234", length 8.
     */
    @Override
    public void resolveIntent() {

        Intent intent;

        if (isChild()) {
            // An embedded activity reads the intent its parent was started with.
            intent = getParent().getIntent();
        } else {
            intent = getIntent();
        }
        final String action = intent.getAction();

        final boolean fromDialIntent =
                (Intent.ACTION_DIAL.equals(action)|| Intent.ACTION_VIEW.equals(action));

        if (fromDialIntent) {
            Uri data = intent.getData();

            // getScheme would crash if data is null
            if (data != null && "tel".equals(data.getScheme())) {
                boolean editMode = intent.getBooleanExtra("edit_mode", false);
                if (!editMode) {
                    mIsEditMode = false;
                    mDisableSmartSearch = false;
                    // mNeedClearText is set before the text is replaced, so afterTextChanged keeps
                    // USER_INPUT and the first keypad press wipes the prefilled number.
                    mNeedClearText = true;
                    String dialString = data.getSchemeSpecificPart();

                    dialString = " " + dialString;
                    if (mListSearchModule != null) {
                        // Old key tokens are dropped before the new number is written in.
                        mListSearchModule.clearClicked();
                    }
                    mDigits.getText().clear();
                    mDigitsUserSelection.setText("");
                    switchDigitsMode(MODE_USER_INPUT);

                    if (!TextUtils.isEmpty(dialString)) {

                        Editable digits = mDigits.getText();
                        digits.replace(0, digits.length(), dialString);

                    }
                    if(ConfigurationHelper.isPortrait()){
                    expandKeypad();
                    }
                } else {
                    // Edit mode: afterTextChanged skips searching, and emptying the field later
                    // restores smart search and the list.
                    mDisableSmartSearch = true;
                    String dialString = data.getSchemeSpecificPart();

                    dialString = " " + dialString;
                    switchDigitsMode(MODE_USER_INPUT);

                    if (!TextUtils.isEmpty(dialString)) {

                        Editable digits = mDigits.getText();
                        digits.replace(0, digits.length(), dialString);

                    }
                    mDigits.setCursorVisible(editMode);
                    mIsEditMode = true;
                    // editMode is always true in this branch, so the list becomes GONE, and so
                    // does the head text when the card is hidden.
                    int visibility = editMode ? View.GONE : View.VISIBLE;
                    getListView().setVisibility(visibility);
                    if (mContactCardAdapter != null) {
                        if (mContactCardAdapter.getVisibility() != View.VISIBLE) {
                            mHeadText.setVisibility(visibility);
                        }
                    }
                    // In landscape the keypad stays as it is.
                    if(ConfigurationHelper.isPortrait()){
                    expandKeypad();
                    }
                }
            }
        }
    }

    /**
     * Reuses the layout that DialerApp keeps, detaching it from any previous parent first because
     * a view can belong to only one parent; otherwise it inflates R.layout.dialer. It then finds
     * the views, wires listeners on the digits area and keypad, loads the font size table, sets up
     * the task bar and keypad for the current orientation, and enters the hint mode.
     */
    @Override
    public void setupContentView() {
        View  dialerLayout = DialerApp.getDialerLayout();
        if (dialerLayout != null) {
            ViewGroup parent = (ViewGroup)dialerLayout.getParent();
            if (parent != null) {
                parent.removeView(dialerLayout);
            }
            setContentView(dialerLayout);
        } else {
            setContentView(R.layout.dialer);
        }

        mList.setTopBorderHeight(0);

        mDeleteButton = findViewById(R.id.backspace);
        mDeleteButton.setOnTouchListener(this);

        mAccumulatorBg = (LinearLayout) findViewById(R.id.accumulatorLayout);
        mAccumulatorBg.setOnTouchListener(this);
        mAccumulatorBg.setOnClickListener(this);

        mHintArea = (LinearLayout) findViewById(R.id.hintArea);
        mHintArea.setOnClickListener(this);
        mHintArea.setOnTouchListener(this);

        mUserInputLayout = (FrameLayout) findViewById(R.id.userInputLayout);
        mUserInputLayout.setOnTouchListener(this);
        mUserInputShell = findViewById(R.id.userInputShell);
        mUserInputShell.setOnClickListener(this);
        mUserInputShell.setOnTouchListener(this);

        mDigits = (EditText) findViewById(android.R.id.edit);
        // TYPE_NULL keeps a soft keyboard from editing the field. Digits arrive through the keypad
        // and hardware keys, and expandHandWritePanel changes the type for handwriting.
        mDigits.setInputType(InputType.TYPE_NULL);
        if (null != mDigits) {
            initDigitsArea(mDigits);
            mDigits.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only in USER_INPUT: releasing DPAD_CENTER places the call.
                    if (v == mDigits && mDigitsMode == MODE_USER_INPUT) {
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            placeCall();
                        }
                        else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                                && (!mIsEditMode) && !IS_ESPRESSO)
                        {
                            // consume DPAD_LEFT/DPAD_RIGHT outside of edit mode
                            return true;
                        }
                    }
                    return false;
                }
            });
            Resources resources = getResources();
            // Starting at the last index means both digit views begin at the table's final entry,
            // which adjustAccumulatorFontSize then shrinks step by step as the text grows.
            int[] sizeArr = resources.getIntArray(com.htc.R.array.accumulator_font_size_array);
            if (sizeArr != null) {
                mFontSizeArray = sizeArr;
            }
            mFontGapArray = resources.getIntArray(com.htc.R.array.accumulator_font_gap_array);
            mMaxFontIndex = mFontSizeArray.length-1;
            mDigits.setTextSize(mFontSizeArray[mMaxFontIndex]);
        }

        mDigitsUserSelection = (TextView) findViewById(R.id.select);
        initDigitsArea(mDigitsUserSelection);
        // The selection view starts at the same size as the digits field.
        mDigitsUserSelection.setTextSize(mFontSizeArray[mMaxFontIndex]);

        mDefaultSearchHint = (TextView) findViewById(R.id.defaultHint);
        initDigitsArea(mDefaultSearchHint);

        mDefaultSearchHint1 = (TextView) findViewById(R.id.defaultHint1);
        initDigitsArea(mDefaultSearchHint1);

        // The keypad variants exist only in the non-IS_ESPRESSO layout. These fields stay null
        // there, and setKeypadTransparent checks them.
        if (!IS_ESPRESSO) {
            mKeypad = (LinearLayout) findViewById(R.id.dialer_keypad);
            mNormalKeyPad = (ViewGroup) findViewById(R.id.normal_keypad);
            mHideKeyPad = (LinearLayout) findViewById(R.id.hide_keypad);
            mHideKeyPadFullScreen = (LinearLayout) findViewById(R.id.hide_keypad_full);
        }
        mllKeyPad = (ViewGroup) findViewById(R.id.linearlayout_key_pad);
        if (mllKeyPad != null) {
            // Returns true so touches landing on the container itself, between the keys, are
            // consumed.
            mllKeyPad.setOnTouchListener(new View.OnTouchListener() {
                // swallow touches on the keypad's dead area
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        // Must run before the isPortrait and isLandscape checks below, which read this static
        // snapshot.
        ConfigurationHelper.initConfiguration(getResources().getConfiguration(), this);

        setupKeypad();

        // In landscape backspace gets its click and long-click listeners set again; setupKeypad
        // has already set them.
        if (!ConfigurationHelper.isPortrait()) {
            removeKeypad();
        }

        // Hidden until handleSearchComplete finds no match for six or more characters.
        saveContactView = (Button) findViewById(R.id.saveContact);
        if (null != saveContactView) {
            saveContactView.setVisibility(View.GONE);
            saveContactView.setOnClickListener(this);
        }
        // IS_ESPRESSO adds the head text and a contact card built from R.id.dialer_contact_card.
        // Elsewhere both stay null, which many later checks rely on.
        if (IS_ESPRESSO) {
            mHeadText = (TextView) findViewById(R.id.headText);
            mContactCardAdapter = new ContactCardAdapter(mContext, R.id.dialer_contact_card, null);
        }

        setListenersForKeypadControl();

        setupOnItemScrollListener();

        // The digits start in the hint mode; mDigitsMode differs on the first call, so the full
        // layout switch runs.
        switchDigitsMode(MODE_DEFAULT_HINT);
        getInitDigitsAreaWidth();

        if (ConfigurationHelper.isLandscape()) {
            View view = findViewById(R.id.dialer_keypad);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        if (IS_ESPRESSO) {
            initTaskBarForEspresso();
        } else {
            initTaskBar();
        }

        getListView().requestLayout();

        // Created once; it survives setupContentView being run again by ensureList or by the
        // resume check.
        if (mKeypadUtils == null) {
            mKeypadUtils = new KeypadUtils();
        }
    }

    protected void requestWindowFeatures() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Hides the keypad when a list row becomes selected, but only after touch, trackball or DPAD
     * navigation has cleared mKeypadLocked. The selected row's number then shows in the digits
     * area.
     */
    private void setListenersForKeypadControl() {
        // hide the keypad when the user selects an item, unless in edit mode
        getListView().setOnItemSelectedListener(new HtcAdapterView.OnItemSelectedListener() {

            public void onItemSelected(HtcAdapterView<?> parent, View view, int position, long id) {
                if (!mIsEditMode && !mKeypadLocked) {
                    hideKeypad();
                    updateUserSelection(false);
                }
            }
            public void onNothingSelected(HtcAdapterView<?> parent) {
                // unused
            }
        });
    }

    private void removeKeypad() {
        View view = findViewById(R.id.backspace);
        if (view != null) {
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }
    }

    /**
     * The twelve keys get click, long-click and touch listeners. Backspace gets click and long
     * click here; its touch listener is set on mDeleteButton in setupContentView.
     */
    private void setupKeypad() {
        findViewAndSetupKeyListeners(R.id.one);
        findViewAndSetupKeyListeners(R.id.two);
        findViewAndSetupKeyListeners(R.id.three);
        findViewAndSetupKeyListeners(R.id.four);
        findViewAndSetupKeyListeners(R.id.five);
        findViewAndSetupKeyListeners(R.id.six);
        findViewAndSetupKeyListeners(R.id.seven);
        findViewAndSetupKeyListeners(R.id.eight);
        findViewAndSetupKeyListeners(R.id.nine);
        findViewAndSetupKeyListeners(R.id.star);
        findViewAndSetupKeyListeners(R.id.zero);
        findViewAndSetupKeyListeners(R.id.pound);

        findViewAndSetupClickListeners(R.id.backspace);
    }


    /**
     * The activity is its own watcher, so afterTextChanged below drives mode switching and
     * searching for the input editor.
     */
    @Override
    public TextWatcher newInputWatcher() {
        return this;
    }

    /**
     * Missing views are skipped, so layouts without some keys still work.
     */
    private void findViewAndSetupKeyListeners(int id) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setOnTouchListener(this);
        }
    }

    private void findViewAndSetupClickListeners(int id) {
        View view = findViewById(id);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    /**
     * Forwards to the formatter only when hyphen formatting is on and the change is not the
     * formatter's own rewrite.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (ENBABLE_HYTHEN && mPhoneNumberFormatting != null && !mFormatting) {
            mPhoneNumberFormatting.beforeTextChanged(s, start, count, after);
        }
    }


    /**
     * Empty: all reactions to edits happen in afterTextChanged, once the text is final.
     */
    public void onTextChanged(CharSequence input, int start, int before, int changeCount) {
    }

    /**
     * Static snapshot of orientation and hard keyboard state, shared by every instance. Until
     * initConfiguration runs, isPortrait and isLandscape both return false, so callers that gate
     * keypad expansion on portrait do nothing.
     */
    static final class ConfigurationHelper {

        static int sOrientation = Configuration.ORIENTATION_UNDEFINED;
        static int sHardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_UNDEFINED;
        static int sPopupWidth;
        static int sPopupHeight;

        private ConfigurationHelper() {
        }

        static boolean isLandscape() {
                return sOrientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        static boolean isPortrait() {
                return sOrientation == Configuration.ORIENTATION_PORTRAIT;
        }

        static boolean isHardKeyboardHidden() {
                return sHardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
        }

        /**
         * Called from setupContentView and onConfigurationChanged with the current resources
         * configuration; it copies two fields.
         */
        static void initConfiguration(Configuration config, Dialer htcDialer) {
                sOrientation = config.orientation;
                sHardKeyboardHidden = config.hardKeyboardHidden;
        }

        /**
         * Throws IllegalStateException while the orientation is still undefined.
         */
        static void applyConfigurationToLayout(Dialer htcDialer) {
                if (sOrientation == Configuration.ORIENTATION_UNDEFINED) {
                        throw new IllegalStateException("need to call initConfiguration first");
                }
        }
    }


    /**
     * Decides the mode from the new text and starts a search. Empty text returns to the hint mode
     * unless a prefilled number is about to be cleared. It also ends edit mode if edit mode had
     * disabled smart search. A recognised special sequence clears the field. Otherwise the font is
     * resized and, with smart search on, search gets the text length and the recorded key tokens.
     * Example: pressing 2 then 3 gives the tokens "2:3:" and search(2, "2:3:").
     */
    public void afterTextChanged(Editable input) {
        if (ENBABLE_HYTHEN) {
            handleHythenAfterTextChanged(input);
        } else {
            if (input.length() == 0 && !mNeedClearText) {
                switchDigitsMode(MODE_DEFAULT_HINT);
                if (mDisableSmartSearch) {
                    mDisableSmartSearch = false;
                    mIsEditMode = false;
                    if (!IS_ESPRESSO) {
                        getListView().setVisibility(View.VISIBLE);
                    }
                    mDigits.setCursorVisible(false);
                }
            } else {
                switchDigitsMode(MODE_USER_INPUT);
            }

            // Clearing the field fires afterTextChanged again with empty text, which switches to
            // the hint mode unless a prefilled number is pending.
            if (SpecialCharSequenceMgr.handleChars(this, input.toString(), mDigits)) {
                // A special sequence was entered, clear the digits
                mDigits.getText().clear();
            } else {
                adjustAccumulatorFontSize(mDigits);
                if(!mDisableSmartSearch){
                    int length = input.length();
                    if (length > 0 && mListSearchModule != null) {
                        // In handwriting search the recognised text itself becomes the clicked
                        // string, replacing the key tokens.
                        if (getSearchMode() == SearchModule.HANDWRITE_SEARCH) {
                            mListSearchModule.setClicked(input.toString());
                        }
                        String keyClicked = mListSearchModule.getClicked();
                        if (keyClicked != null && keyClicked.length() >= 0) {
                            search(length, keyClicked);
                        }
                    } else {
                        // With no text, search runs with length 0 and no tokens.
                        search(0, null);
                    }
                    // Any earlier selection no longer refers to the same rows after a new search.
                    mPosOfUserSelect = -1;
                }
            }
        }
    }

    /**
     * Runs after each search. Six or more characters with no matches show the save-contact button,
     * for example 5551234 with an empty result. The list shows only when it has rows. On
     * IS_ESPRESSO, typed text shows the result list with a match count. Empty text shows the card
     * when its entry has a call log id above 0 and hides both the card and the head text
     * otherwise.
     */
    @Override
    public void handleSearchComplete(SearchListAdapter adapter) {
        boolean isSearched = false;
        boolean hasResult = false;
        if (mDigits.getText().length() >= 6 && adapter != null && adapter.getCount() == 0) {
            saveContactView.setVisibility(View.VISIBLE);
            if (mHeadText != null) {
                if (mHeadText.getVisibility() == View.VISIBLE) {
                    mHeadText.setVisibility(View.GONE);
                }
            }
        } else {
            saveContactView.setVisibility(View.GONE);
        }

         if (adapter != null && adapter.getCount() > 0) {
            getListView().setVisibility(View.VISIBLE);
        } else {
            getListView().setVisibility(View.GONE);
        }
         if (IS_ESPRESSO) {
             if (mHeadText != null && mContactCardAdapter != null) {
                 boolean hasLastCall;
                 long callLogId = adapter.getPersonCallLogId(mContactCardAdapter.getData());
                 if (callLogId > 0) {
                     hasLastCall = true;
                 } else {
                     hasLastCall = false;
                 }
                 isSearched = (mDigits.getText().length() > 0);
                 if (adapter != null) {
                     hasResult = (adapter.getCount() > 0);
                 }
                 if (isSearched) {
                     getListView().setVisibility(hasResult ? View.VISIBLE: View.GONE);
                     mContactCardAdapter.setVisibility(View.GONE); // only show result list not contact card
                     mHeadText.setVisibility(View.VISIBLE);
                 } else {
                     getListView().setVisibility(View.GONE);
                     if (hasLastCall) {
                         mContactCardAdapter.setVisibility(View.VISIBLE); // show contact card
                         mHeadText.setVisibility(View.VISIBLE);
                     } else {
                         mContactCardAdapter.setVisibility(View.GONE); // not show contact card
                         mHeadText.setVisibility(View.GONE);
                     }
                 }
                 if (mHeadText.getVisibility() == View.VISIBLE) {

                     if (!isSearched) { // only show last call info
                         mHeadText.setText(R.string.htc_last_call);
                     } else {
                         CharSequence searchResult;
                         int count = adapter.getCount();
                         // Counts above 1 use the plural string; 0 and 1 both use the singular
                         // one.
                         if (count > 1) {
                             searchResult = getString(R.string.match_count_complex, Integer.valueOf(count));
                         } else {
                             searchResult = getString(R.string.match_count_singular, Integer.valueOf(count));
                         }
                         mHeadText.setText(searchResult);
                     }
                 }
                 if (mContactCardAdapter.getVisibility() == View.VISIBLE) {
                     mContactCardAdapter.refreshView();
                 }
             }
         }
    }

    /**
     * Left and right scrolls on a row put that row's number into the digits area through
     * updateUserSelectionByPosition; bindView shows the arrows when a contact has more than one
     * phone.
     */
    private void setupOnItemScrollListener() {
        OnItemScrollListener listener = new OnItemScrollListener() {

            public void onScrollLeft(int position) {
                updateUserSelectionByPosition(position);
            }


            public void onScrollRight(int position) {
                updateUserSelectionByPosition(position);
            }

        };

        setOnItemScrollListener(listener);
    }


    /**
     * Adjusts the accumulator font size
     * @param view
     */
    private void adjustAccumulatorFontSize(TextView view) {
        if (null != view) {
            if (view.getWidth() == 0) {
                view.setTextSize(mFontSizeArray[mFontSizeArray.length - 1]);
            } else if (compareWidth(view) > 0) {
                descendTextSize(view, mFontSizeArray);
            } else {
                ascendTextSize(view, mFontSizeArray);
            }
        }
    }


    /**
     * Positive when the text is wider than the view; an unmeasured view uses its parent's width
     * instead.
     */
    private float compareWidth(TextView view) {
        float textWidth = getTextWidth(view);
        float viewWidth = view.getWidth();
        if (viewWidth == 0) {
            ViewGroup parent = (ViewGroup) view.getParent();
            viewWidth = parent.getWidth();
        }
        return textWidth - viewWidth;
    }


    /**
     * Sums the per-character advances from the view's paint at its current size.
     */
    private float getTextWidth(TextView view) {
        float[] widths = new float[view.getText().length()];
        final Paint paint = view.getPaint();
        paint.getTextWidths(view.getText().toString(), widths);
        float length = 0;

        for (float width : widths) {
            length += width;
        }
        return length;
    }

    /**
     * Finds the first table entry larger than the current pixel size, applies it, and goes back to
     * the entry before it if the text then overflows. Example with {20, 24, 28} at 20 sp: index 1
     * (24) is larger, so 24 is tried and kept only if the text still fits.
     */
    private void ascendTextSize(TextView view, int[] textSizeArr) {
        float currentTextSize = view.getTextSize();
        for (int i = 1; i < textSizeArr.length; i++) {
            float fontSize = getFontSizeByUnit(textSizeArr[i], TypedValue.COMPLEX_UNIT_SP);

            if (fontSize > currentTextSize) {
                view.setTextSize(textSizeArr[i]);
                if (compareWidth(view) > 0) {
                    view.setTextSize(textSizeArr[i-1]);
                }
                break;
            }
        }
    }

    /**
     * Scans down from the second-to-last entry and applies the first size smaller than the current
     * pixel size, one step per call.
     */
    private void descendTextSize(TextView view, int[] textSizeArr) {
        float currentTextSize = view.getTextSize();
        for (int i = textSizeArr.length - 2; i >= 0; i--) {
            float fontSize = getFontSizeByUnit(textSizeArr[i], TypedValue.COMPLEX_UNIT_SP);
            if (fontSize < currentTextSize) {
                view.setTextSize(textSizeArr[i]);
                break;
            }
        }
    }

    /**
     * Converts a size in the given unit to pixels.
     */
    private float getFontSizeByUnit(float size, int unit) {
        // Needed because getTextSize reports pixels while the table is in sp; at a scale of 1.5,
        // 24 sp compares as 36 px.
        return TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
    }

    /**
     * Answers only REQUEST_CODE_PICKER. The returned intent is reused with the digits as "number",
     * as an edit for an existing contact or an insert-or-edit for a new one; other result codes do
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE_PICKER == requestCode) {
            String phoneNumber = mDigits.getText().toString();

            if (RETURN_CODE_EXISTED == resultCode) {
                data.setAction(Intent.ACTION_EDIT);
                data.putExtra("number", phoneNumber);
                startActivity(data);
            } else if (RETURN_CODE_NEW == resultCode) {
                data.setAction(Intent.ACTION_INSERT_OR_EDIT);
                data.putExtra("number", phoneNumber);
                startActivity(data);
            }

        }
    }

    /**
     * Every item is in group 0, and the IP dial item appears only when that customization is
     * enabled. onPrepareOptionsMenu settles the visibility of the contact items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //add PeopleList icon
        menu.add(0, OPTION_MENU_ITEM_CONTACTS, 0, R.string.contactsList).setIcon(com.htc.R.drawable.icon_menu_open_contacts);
        // add call history icon
        menu.add(0, OPTION_MENU_ITEM_CALL_HISTORY, 0, R.string.call_history).setIcon(com.htc.R.drawable.icon_menu_icon_log);
        // add view contact icon
        menu.add(0, OPTION_MENU_ITEM_VIEW_CONTACT, 0, R.string.viewContactDesription).setIcon(com.htc.R.drawable.icon_menu_view_contact);
        // add add into contact icon
        menu.add(0, OPTION_MENU_ITEM_ADD_TO_CONTACT, 0, R.string.addContact_description).setIcon(com.htc.R.drawable.icon_menu_add);
        // add speed dial icon
        menu.add(0, OPTION_MENU_ITEM_SPEED_DIAL, 0, R.string.htc_dialer_menu_speed_dial).setIcon(com.htc.R.drawable.icon_menu_speed_dial);
        // add setting icon
        menu.add(0, OPTION_MENU_ITEM_SETTINGS, 0, R.string.htc_dialer_menu_settings).setIcon(com.htc.R.drawable.icon_menu_settings);
        // add tips icon
        menu.add(0, OPTION_MENU_ITEM_SMART_SEARCH_HIT, 0, R.string.htc_dialer_menu_tips).setIcon(R.drawable.icon_menu_about);

        if (BuildUtils.Customization.isIpDialEnable()) {
            menu.add(0, OPTION_MENU_ITEM_IP_DIAL, 0, R.string.htc_ip_dial)
                    .setIcon(R.drawable.icon_menu_ip_dial);
        }
        return true;
    }


    /**
     * View contact and add contact show only in USER_SELECT mode with a selected row. View applies
     * when the row's contact id is above 0 or PhoneUtils.isSpecialType accepts the number, and add
     * applies otherwise. Without a selected row both are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(Menu.FIRST, true);
        menu.setGroupVisible(Menu.FIRST + 1, true);
        int pos = getSelectedItemPosition();
        DialerSearchListAdapter listAdapter = (DialerSearchListAdapter) getListAdapter();
        int data[] = null;
        if (pos >= 0 && listAdapter != null) {
            data = (int[]) listAdapter.getItem(pos);
        }
        if (data != null
            && listAdapter.getCount() > 0
            && mDigitsMode == MODE_USER_SELECT) {
            DialerContact person = listAdapter.getPerson(data);
            String phoneNumber = listAdapter.getPhoneNumber(data);
            boolean isSpecialNumber = PhoneUtils.isSpecialType(phoneNumber, mVoiceMailNumber);
            boolean isN11Number = false;
            if ((person != null && person.id > 0) || isN11Number ||isSpecialNumber) {
                menu.findItem(OPTION_MENU_ITEM_VIEW_CONTACT).setVisible(true);
                menu.findItem(OPTION_MENU_ITEM_ADD_TO_CONTACT).setVisible(false);

            } else {
                menu.findItem(OPTION_MENU_ITEM_VIEW_CONTACT).setVisible(false);
                menu.findItem(OPTION_MENU_ITEM_ADD_TO_CONTACT).setVisible(true);

            }
        } else {
            menu.findItem(OPTION_MENU_ITEM_VIEW_CONTACT).setVisible(false);
            menu.findItem(OPTION_MENU_ITEM_ADD_TO_CONTACT).setVisible(false);
        }
        menu.setGroupVisible(OPTION_MENU_ITEM_SMART_SEARCH_HIT, true);

        return true;
    }

    /**
     * Dispatches option items; unknown ids go to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelect = true;

        switch (item.getItemId()) {
        case OPTION_MENU_ITEM_CONTACTS:
            viewContactList();
            break;
        case OPTION_MENU_ITEM_CALL_HISTORY:
            viewCallHistoy();
            break;
        case OPTION_MENU_ITEM_VIEW_CONTACT: {
                int pos = getSelectedItemPosition();
                viewContactCard(pos);
            }
            break;

        case OPTION_MENU_ITEM_ADD_TO_CONTACT: {
                try {
                        DialerSearchListAdapter adapter = (DialerSearchListAdapter)
                                getListAdapter();
                        String number = adapter.getPhoneNumber(
                                (int[]) adapter.getItem(getSelectedItemPosition()));
                        addToContact(number);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
            }
            break;
        case OPTION_MENU_ITEM_SPEED_DIAL:
            {
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(HtcContactsContract.SpeedDial.CONTENT_URI);
                startActivity(intent);
            }
            break;
        case OPTION_MENU_ITEM_SETTINGS:
            {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // Opens the phone app's preference screen by explicit class name.
                intent.setClassName("com.android.phone", "com.android.phone.PhonePreference");
                startActivity(intent);
            }
            break;
        case OPTION_MENU_ITEM_SMART_SEARCH_HIT:
            viewTutorial();
            break;
        case OPTION_MENU_ITEM_CDMA_EXIT_EMERGENCY:
            {
                Intent intent = new Intent("com.android.phone.action.ACTION_SHOW_ECM_EXIT_DIALOG");
                startActivity(intent);
            }
            break;
        case OPTION_MENU_ITEM_IP_DIAL:
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("content://com.android.contacts/ip_dial"));
                startActivity(intent);
            }
            break;

        default:
            isSelect = super.onOptionsItemSelected(item);

            break;
        }
        return isSelect;
    }

    /**
     * Builds the context menu either for the IS_ESPRESSO contact card's button area, using the
     * card's data, or for the list row at info.position. A voicemail row gets no title and no
     * items. The items depend on whether the row has a contact with id above 0, a call log id
     * above 0, a non-SIM contact (for favorites and email) and loaded IP dial prefixes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        HtcAdapterView.AdapterContextMenuInfo info;

        try {
            info = (HtcAdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        // The card's button parent is the view registered for context menus in
        // ContactCardAdapter.initailize.
        if (IS_ESPRESSO && view == mContactCardAdapter.getButtonParent()) {
            DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
            int[] data = mContactCardAdapter.getData();
            DialerContact person = adapter.getPerson(data);
            String personName = adapter.getPersonName(data);
            String phoneNumber = adapter.getPhoneNumber(data);
            long callLogId = adapter.getPersonCallLogId(data);
            // ========= set menu title =========
            if (personName != null) {
                menu.setHeaderTitle(personName);
            } else if (phoneNumber != null) {
                menu.setHeaderTitle(phoneNumber);
            } else {
                menu.setHeaderTitle(getText(R.string.unknown));
            }

            // ========= add item for Espresso =========
            if (person != null && person.id > 0) {
                menu.add(0, MENU_ITEM_VIEW_CONTACT, 0,
                        R.string.viewContactDesription);
            } else {
                menu.add(0, MENU_ITEM_ADD_TO_CONTACT, 0, R.string.addContact_description);
            }

            menu.add(0, MENU_ITEM_EDIT_BEFORE_CALL, 0, R.string.htc_RecentCallPage_EditB4Call);
            menu.add(0, MENU_ITEM_SEND_SMS, 0, R.string.htc_RecentCallPage_SendMsg);

            if (person != null && person.id > 0) {
                menu.add(0, MENU_ITEM_ADD_TO_FAVES, 0, R.string.htc_add_to_faves);
            }
            if (callLogId > 0) {
                menu.add(0, MENU_ITEM_REMOVE_FROM_CALL_LOG, 0, R.string.htc_RecentCallPage_Delete);
            }

        } else {
            // ========= get data =========
            DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
            int[] data = (int[]) adapter.getItem(info.position);
            String personName = adapter.getPersonName(data);
            String phoneNumber = adapter.getPhoneNumber(data);
            DialerContact person = adapter.getPerson(data);
            long callLogId = adapter.getPersonCallLogId(data);

            //  skip action for voice mail
            if (data != null
                    && !PhoneNumberUtils.compare(phoneNumber, mVoiceMailNumber)
                    ) {
                // ========= set menu title =========
                if (personName != null) {
                    menu.setHeaderTitle(personName);
                } else if (phoneNumber != null) {
                    menu.setHeaderTitle(phoneNumber);
                } else {
                    menu.setHeaderTitle(getText(R.string.unknown));
                }

                // ========= add item for Espresso =========
                if (IS_ESPRESSO ) {
                    if (person != null && person.id > 0) {
                        menu.add(0, MENU_ITEM_VIEW_CONTACT, 0,
                                R.string.viewContactDesription);
                    } else {
                        menu.add(0, MENU_ITEM_ADD_TO_CONTACT, 0, R.string.addContact_description);
                    }
                    menu.add(0, MENU_ITEM_EDIT_BEFORE_CALL, 0, R.string.htc_RecentCallPage_EditB4Call);
                    menu.add(0, MENU_ITEM_SEND_SMS, 0, R.string.htc_RecentCallPage_SendMsg);
                    if (person != null && person.id > 0) {
                        menu.add(0, MENU_ITEM_ADD_TO_FAVES, 0, R.string.htc_add_to_faves);
                    }
                    if (callLogId > 0) {
                        menu.add(0, MENU_ITEM_REMOVE_FROM_CALL_LOG, 0, R.string.htc_RecentCallPage_Delete);
                    }

                } else { // ========= add item for non-Espresso =========
                    if (person != null && person.id > 0) {
                        menu.add(0, MENU_ITEM_VIEW_CONTACT, 0, R.string.viewContactDesription);
                    }
                    if (callLogId > 0) {
                        menu.add(0, MENU_ITEM_VIEW_PERSONAL_CALL_LOG, 0,
                                R.string.menu_view_personal_callHistory);
                    }

                    menu.add(0, MENU_ITEM_EDIT_BEFORE_CALL, 0, R.string.htc_RecentCallPage_EditB4Call);
                    menu.add(0, MENU_ITEM_SEND_SMS, 0, R.string.htc_RecentCallPage_SendMsg);

                    // SIM contacts don't support favorites
                    if (person != null && !person.isSimContact && person.id > 0) {
                        if (isFavorite(data)) {
                            menu.add(0, MENU_ITEM_REMOVE_FROM_FAVORITES, 0,R.string.menu_popup_removeStar);
                        } else {
                            menu.add(0, MENU_ITEM_ADD_TO_FAVORITES, 0,R.string.menu_popup_addStar);
                        }
                        // send email
                        Cursor emailCursor = ContactsContract.CommonDataKinds.Email.queryContactEmailAddresses(
                                getContentResolver(), person.id);
                        // The email cursor is only counted and then closed; at least one address
                        // adds the send email item.
                        if (emailCursor != null) {
                            if (emailCursor.getCount() > 0) {
                                menu.add(0, MENU_ITEM_SEND_EMAIL, 0, R.string.listSeparatorSendEmail
                                        );
                            }
                            emailCursor.close();
                        }
                    }
                    boolean isSpecialNumber = PhoneUtils.isSpecialType(phoneNumber, mVoiceMailNumber);
                    boolean isN11Number = false;

                    // The add item needs a non-special number with no contact (null, or id 0).
                    if (!(isSpecialNumber || isN11Number) && (person == null || person.id == 0)) {
                        menu.add(0, MENU_ITEM_ADD_TO_CONTACT, 0, R.string.addContact_description);
                    }
                    if (callLogId > 0) {
                        menu.add(0, MENU_ITEM_REMOVE_FROM_CALL_LOG, 0, R.string.htc_RecentCallPage_Delete);
                    }

                    if (BuildUtils.Customization.isIpDialEnable() && getIpDialItemCount() > 0) {
                        menu.add(0, MENU_ITEM_IP_DIAL, 0, R.string.htc_ip_dial);
                    }
                }
            }
        }
    }

    /**
     * Runs the chosen context action. For a visible card with no menu info, the built info carries
     * position 0, so the actions read the list adapter's row 0. Every action runs inside one try
     * block: a failure is logged and true is still returned, so the menu counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        HtcAdapterView.AdapterContextMenuInfo menuInfo = null;

        try {
            menuInfo =
                    (HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfoIn", e);
            return false;
        }
        // the contact card has no list menu info, build one for it
        if (mContactCardAdapter != null) {
            if (mContactCardAdapter.getVisibility() == View.VISIBLE &&
                menuInfo == null) {
                menuInfo = new HtcAdapterView.AdapterContextMenuInfo(
                    mContactCardAdapter.getContactCardView(), 0, item.getItemId());
            }

        }

        try {
            switch (item.getItemId()) {
            case MENU_ITEM_VIEW_CONTACT:
                viewContactCard(menuInfo.position);
                break;
            case MENU_ITEM_SEND_SMS:
                sendSMS(menuInfo.position);
                break;
            case MENU_ITEM_SEND_EMAIL:
                sendEmail(menuInfo.position);
                break;
            case MENU_ITEM_EDIT_BEFORE_CALL:
                editNumberBeforeCall(getNumberByPosition(menuInfo.position));
                break;

            case MENU_ITEM_ADD_TO_CONTACT:
            {
                DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
                String phoneNumber = adapter.getPhoneNumber((int[]) adapter.getItem(menuInfo.position));
                addToContact(phoneNumber);
                break;
            }

            case MENU_ITEM_IP_DIAL:
                editNumberWithIpDialPrefix(getNumberByPosition(menuInfo.position), mDigits);
                break;
            case MENU_ITEM_REMOVE_FROM_CALL_LOG:
            {
                DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
                int[] data = (int[]) adapter.getItem(menuInfo.position);
                long id = adapter.getPersonCallLogId(data);
                // Deletes the row by its call log id on the main thread; nothing here refreshes
                // the list.
                Uri delete = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
                getContentResolver().delete(delete, null, null);
                break;
            }
            case MENU_ITEM_ADD_TO_FAVORITES:
            {
                DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
                int[] data = (int[]) adapter.getItem(menuInfo.position);
                Intent favoriteIntent = ContactsContract.Groups.Favorite.getAddFavoriteIntent(adapter.getPersonId(data));
                if (favoriteIntent != null) {
                    startActivity(favoriteIntent);
                }
                break;
            }
            case MENU_ITEM_REMOVE_FROM_FAVORITES:
            {
                DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
                int[] data = (int[]) adapter.getItem(menuInfo.position);

                long personId  = adapter.getPersonId(data);
                removeFavorite(personId);
                break;
            }
            case MENU_ITEM_VIEW_PERSONAL_CALL_LOG:
            {
                DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
                int[] data = (int[]) adapter.getItem(menuInfo.position);

                long personId  = adapter.getPersonId(data);
                String phoneNumber  = adapter.getPhoneNumber(data);
                // A contact opens its card on the call history tab; an unknown number opens the
                // unknown-contact view for that number in a new task.
                if (personId > 0) {
                    Intent intent = HtcContactsContract.Contacts.getViewContactCardIntent(
                            getContentResolver(), personId, false);

                    intent.putExtra("DefaultTab", "PEOPLE_DETAIL_CALL_HISTORY");
                    startActivity(intent);
                }
                else{
                    Intent unknownContactIntent = new Intent();
                    unknownContactIntent.setData(Uri.withAppendedPath(HtcContactsContract.UnknownContact.CONTENT_URI, phoneNumber));
                    unknownContactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    unknownContactIntent.setAction(Intent.ACTION_VIEW);
                    unknownContactIntent.putExtra("number", phoneNumber);
                    unknownContactIntent.putExtra("DefaultTab", "PEOPLE_DETAIL_CALL_HISTORY");
                    startActivity(unknownContactIntent);
                }
                break;
            }
            case MENU_ITEM_ADD_TO_FAVES:
            {
                DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
                int[] data = (int[]) adapter.getItem(menuInfo.position);
                long personId = adapter.getPersonId(data);
                // Starts an activity through a custom action with the contact id as an extra; if
                // no activity handles it, the exception is logged by the catch below.
                Intent favesIntent = new Intent("com.tmobile.intent.action.FAVE_CONTACTS");
                favesIntent.putExtra("com.tmobile.launcher.PEOPLE_ID", personId);
                startActivity(favesIntent);
                break;
            }
            default:
                    break;
                }
        }
        catch (Exception e) {
            Log.e("Dialer", e.toString(), e);
        }
        return true;
    }

    /**
     * Clears the contact's favorite flag, then broadcasts the change with the id in a one-element
     * list and delete=true.
     */
    private void removeFavorite(long personId) {
        ContactsUtility.setContactsAsFavorite(getContentResolver(),personId,false);
        ArrayList<Integer> arr = new ArrayList<Integer>();
        arr.add((int)personId);
        Intent intent = new Intent("anddroid.intent.action.FAVORITE_CHANGE");
        intent.putExtra("title",
                "Favorite_8656150684447252476_6727701920173350445");
        intent.putExtra("contact_id_list",arr);
        intent.putExtra("delete", true);
        sendBroadcast(intent);
        return;
    }

    /**
     * data[0] holds the row's adapter type and data[1] its index. Favorite rows are favorites by
     * type. Call log rows look up DialerService.mCallLogs, checking the index against its size.
     * Example: {ADAPTER_TYPE_CALLLOG, 4, ...} reads entry 4 only when the list has at least 5
     * entries.
     */
    private boolean isFavorite(int[] data) {
        boolean isFavorite = false;

        if (data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE || data[0] == Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS) {
            isFavorite = true;
        }else if(data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG && DialerService.mCallLogs != null && data[1] < DialerService.mCallLogs.size()) {
            isFavorite = DialerService.mCallLogs.get(data[1]).contact.isFavorite;
        }
        return isFavorite;
    }

    /**
     * Dials a prepared contact. The number must contain a printable non-space character
     * (TextUtils.isGraphic), so "   " plays the NACK tone instead. The contact extras are copied
     * onto a privileged call intent marked as coming from the dialer, and edit mode then ends.
     */
    void placeCall(HtcUnionContact.SimpleContactInfo contactInfo) {
        if (null != contactInfo) {
            if ((contactInfo.number != null)
                    && TextUtils.isGraphic(contactInfo.number)) {
                Uri placeCallUri = Uri.fromParts("tel", contactInfo.number,
                        null);
                Intent placeCallIntent = new Intent(Intent.ACTION_CALL_PRIVILEGED,
                        placeCallUri);


                DialUtils.copyDialExtra(placeCallIntent, contactInfo);
                placeCallIntent.putExtra("fromDialer", true);

                callDirectly(placeCallIntent);
                cancelEditMode();
            } else {
                // play the fail tone for an unusable number
                playTone(ToneGenerator.TONE_PROP_NACK);
            }
        }
    }

    /* Entry point for placing a call with a number; an empty number dials the selected or last number. */
    void placeCall(String number) {
        // An empty number falls back to getSelectedPhoneNumber.
        if (TextUtils.isEmpty(number)) {
            number = getSelectedPhoneNumber();
        } else if (number.compareTo("1") == 0) {
        }

        // Null or non-printable numbers fall back to redialing from the list's first row.
        if (number != null && TextUtils.isGraphic(number)) {
            // A typed number is called with the contact's extras only when
            // the list holds exactly one match, that match's number equals the typed text exactly,
            // and its person id is above 0.
            if (MODE_USER_INPUT == mDigitsMode) {
                DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
                if (null != adapter && 1 == adapter.getCount()) {
                    // only one match: if it is the typed number, call it with the contact's extras
                    int[] firstData = (int[]) adapter.getItem(0);
                    if (null != firstData) {
                        String sFirstMatchNumber = adapter.getPhoneNumber(firstData);
                        // The match is exact string equality, so "555-1234" in the list does not
                        // match a typed "5551234", and the call goes through the plain path below.
                        if (sFirstMatchNumber.equals(number)) {
                            Intent intentPhone =
                                    adapter.getMatchedPhoneIntent(firstData);
                            long personId = adapter.getPersonId(firstData);
                            if (0 < personId && null != intentPhone) {
                                String sName =
                                        adapter.getPersonName(firstData);
                                // A photo id of -1 means the row has no photo.
                                boolean bHasPhoto =
                                        (-1 != adapter.getPersonPhotoId(firstData)) ? true
                                                : false;

                                intentPhone.putExtra("personId",
                                        String.valueOf(personId));
                                if (!TextUtils.isEmpty(sName)) {
                                    intentPhone.putExtra("name", sName);
                                }

                                if (true == bHasPhoto) {
                                    intentPhone.putExtra("hasPhoto", bHasPhoto);
                                }
                                String phoneNumber = adapter.getPhoneNumber(firstData);
                                int numberType = adapter.getPhoneType(firstData);
                                intentPhone.putExtra("number", phoneNumber);
                                intentPhone.putExtra("numberType", numberType);
                                intentPhone.putExtra("fromDialer", true);
                                callDirectly(intentPhone);
                                cancelEditMode();
                                return;
                            }
                        }
                    }
                }
            }

            if (number != null) {
                // Unless the hardware keyboard is reported hidden, letters become keypad digits:
                // "1800FLOWERS" becomes "18003569377".
                if (!ConfigurationHelper.isHardKeyboardHidden())
                {
                    number = mappedTo12KeyNumber(number);
                }

                Intent uIntent =
                        new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.fromParts("tel",
                                number, null));
                uIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The extras come from updateUserSelectionByPosition and
                // are attached only when the stored id is a positive number.
                if (MODE_USER_SELECT == mDigitsMode) {
                    String sId = mExtraInfoForSelectedPhoneIntent.sId;
                    if (!TextUtils.isEmpty(sId) && Integer.parseInt(sId) > 0) {
                        uIntent.putExtra("personId", sId);
                        if (mExtraInfoForSelectedPhoneIntent.bHasPhoto) {
                            uIntent.putExtra("hasPhoto", true);
                        }
                        if (!TextUtils.isEmpty(mExtraInfoForSelectedPhoneIntent.sName)) {
                            uIntent.putExtra("name", mExtraInfoForSelectedPhoneIntent.sName);
                        }
                    }
                }

                if (!TextUtils.isEmpty(number)) {
                    uIntent.putExtra("number", number);
                }

                uIntent.putExtra("fromDialer", true);

                callDirectly(uIntent);
                // A second after dialing, the digits return to the hint mode.
                mHandler.sendEmptyMessageDelayed(MSG_SWITCH_DEFAULT_HINT, 1000);
                cancelEditMode();
            }
        } else {
            placeLastDial();
        }
    }

    /**
     * Redials from row 0 of the list when it is a call log row. It first uses a prepared intent
     * that carries contact extras, and otherwise dials the row's number through placeCall(String).
     * A missing adapter is logged, and a row 0 that is not a call log row does nothing.
     */
    private void placeLastDial() {
        DialerSearchListAdapter listAdapter = (DialerSearchListAdapter) getListAdapter();
        if (listAdapter == null) {
            Log.w(TAG, "Invalid State - mDigitsMode=MODE_DEFAULT_HINT");
        } else {
            Intent placeCallIntent = listAdapter.getLastDialIntent();
            if (placeCallIntent != null) {
                placeCallIntent.putExtra("fromDialer", true);
                callDirectly(placeCallIntent);
            } else {
                String lastDialNumber = listAdapter.getLastDialNumber();
                if (!TextUtils.isEmpty(lastDialNumber)) {
                    placeCall(lastDialNumber);
                }
            }
        }
    }

    /**
     * Chooses the number by mode: in the hint mode the visible contact card's number or the last
     * call, in USER_INPUT the typed text, and in USER_SELECT the selected list row.
     */
    void placeCall() {
        String number = null;
        // in default hint mode, call the contact card number or the last dialed number
        if (mDigitsMode == MODE_DEFAULT_HINT) {
            if (mContactCardAdapter != null && mContactCardAdapter.getVisibility() == View.VISIBLE) {
                number = mContactCardAdapter.getPhoneNumber();
                if (null != number) {
                    placeCall(number);
                }
            } else if (getListAdapter() == null) {
                Log.e(TAG, "Invalid State - mDigitsMode=MODE_DEFAULT_HINT");
            } else {
                placeLastDial();
            }
        } else if (mDigitsMode == MODE_USER_INPUT) {
            if (null != mDigits) {
                number = mDigits.getText().toString();
            }
            placeCall(number);
        } else {
            placeCall(getListView().getSelectedItemPosition());
        }
    }

    /**
     * Every call goes through DialUtils.callDirectly with a fully built intent.
     */
    private void callDirectly(Intent intent) {
       DialUtils.callDirectly(intent);
    }

    /**
     * Opens the smart search tips screen and leaves edit mode, as the other view helpers below
     * also do.
     */
    private void viewTutorial() {
        Intent intent = new Intent(this, SmartSearchHint.class);
        startActivity(intent);
        cancelEditMode();
    }

    /**
     * Call history opens through a browsable VIEW of the call log URI.
     */
    void viewCallHistoy() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(CallLog.Calls.CONTENT_URI);
        startActivity(intent);
        cancelEditMode();
    }

    void viewContactList() {
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.setData(android.provider.ContactsContract.Contacts.CONTENT_URI);
        startActivity(newIntent);
        cancelEditMode();
    }

    /**
     * Special numbers open the unknown-contact view for the number. Contacts open their card with
     * the SIM flag, and rows without a contact open nothing. Edit mode ends whenever the row has
     * data.
     */
    void viewContactCard(int p) {
        DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
        int[] data = (int[]) adapter.getItem(p);
        if (null != data) {
          DialerContact person = adapter.getPerson(data);
          String phoneNumber = adapter.getPhoneNumber(data);
          boolean isSpecialNumber = PhoneUtils.isSpecialType(phoneNumber, mVoiceMailNumber);
          boolean isN11Number = false;
          if(isSpecialNumber || isN11Number){
              viewUnknownContactCard(phoneNumber);
          }else{
              if (null != person) {
                  if (person.isSimContact) {
                      viewContactCard(person.id, true);
                  } else {
                      viewContactCard(person.id, false);
                  }
              }
          }
           cancelEditMode();
        }
    }

    private void viewContactCard(long id, boolean isSIM) {
        Intent viewContactCardIntent =
                HtcContactsContract.Contacts.getViewContactCardIntent(
                        mAppContext.getContentResolver(), id, isSIM);
        startActivity(viewContactCardIntent);
    }

    private void viewUnknownContactCard(String phoneNumber) {
        Intent intent = PhoneUtils.getViewUnknownCardIntent(phoneNumber);
        startActivity(intent);
    }

     /**
      * Opens an smsto: compose screen for the row's number when it has one.
      */
     void sendSMS(int p) {
        DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
        int[] data = (int[]) adapter.getItem(p);
        if (null != data) {
            String phoneNumber = adapter.getPhoneNumber(data);
            if (phoneNumber != null) {
                Intent uIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "smsto", phoneNumber, null));
                startActivity(uIntent);
                cancelEditMode();
            }
        }
    }

    /**
     * Reads the contact's primary email from cursor column 2 and opens a mailto: compose screen
     * with an empty extras bundle; the cursor is closed either way. Rows without a contact id
     * above 0, or without an email, get nothing.
     */
    void sendEmail(int p) {
        DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
        int[] data = (int[]) adapter.getItem(p);
        if (null != data) {
            DialerContact person = adapter.getPerson(data);
            if ((person != null) && (person.id > 0)) {
                Uri contactUri = android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                Cursor c = ContactsContract.CommonDataKinds.Email.
                        getEmailCursorAndLocateAtPrimary(getContentResolver(), person.id);
                if (c != null) {
                    if (c.moveToFirst()) {
                        String emailAddr = c.getString(2);
                        Bundle extras = new Bundle();
                        Uri uri = Uri.fromParts("mailto", emailAddr, null);
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri).putExtras(extras);
                        startActivity(it);
                        cancelEditMode();
                    }
                    c.close();
                }
            }
        }
    }

    /**
     * Returns an empty string when the row has no data, and editNumberBeforeCall ignores it.
     */
    private String getNumberByPosition(int p) {
        String phoneNumber = "";
        DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
        int[] data = (int[]) adapter.getItem(p);
        if (null != data) {
            phoneNumber = adapter.getPhoneNumber(data);
        }
        return phoneNumber;
    }

    /**
     * Sends ACTION_DIAL with the number and edit_mode=true, which resolveIntent handles as edit
     * mode.
     */
    void editNumberBeforeCall(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent intent =
                    new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber,
                            null));
            intent.putExtra("edit_mode", true);
            startActivity(intent);
        }
    }

    /**
     * The first switch shows the keypad in portrait for digit, P, S and DEL keys. The second
     * switch places a call when CALL is released, calls voicemail when 1 is held past the
     * long-press timeout, shows the keypad on DPAD_UP at the top row, and on DPAD_DOWN at the top
     * row hides it and focuses the list, or focuses the card when it is visible. Other keys go to
     * the input editor, then to the selection view. The superclass runs last unless a case has
     * returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_P:
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_DEL:
                //only expand keypad in portrait mode
                if(ConfigurationHelper.isPortrait()){
                expandKeypad();
                }
                break;
            default:
                break;
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_CALL:
            if (event.getRepeatCount() == 0) {
                mFirstCallKeyDown = true;
            }
            return true;
        case KeyEvent.KEYCODE_SEARCH:
            // Android 15's window no longer tracks the search key's down itself, and only a
            // tracked release reaches onSearchRequested.
            event.startTracking();
            return true;
        case KeyEvent.KEYCODE_1:
            {
                // long press on 1 calls the voicemail
                long nHoldTime = SystemClock.uptimeMillis() - event.getDownTime();
                // The hold time is measured from the key's down time, so an autorepeated event 600
                // ms into the press passes a 500 ms timeout. A shorter hold falls through to the
                // editor like any digit.
                if (nHoldTime >= ViewConfiguration.getLongPressTimeout()) {
                    callVoicemail();
                    return true;
                }
            }
            // FALL_THROUGH here.
        default:
            // let input editor handle the key
            if (getInputEditor().onKeyDown(keyCode, event)) {
                return true;
            }
            // let user selection editor handle the key
            if (mDigitsUserSelection.onKeyDown(keyCode, event)) {
                return true;
            }
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            if (ConfigurationHelper.isPortrait()
                    && !mIsEditMode) {
                getListView().getSelectedItemPosition();
                if(!mIsEditMode){
                    int position = getListView().getSelectedItemPosition();
                    // Position 0 or -1 means the list is at its top edge, so pressing up leaves
                    // the list for the keypad.
                    if (position == 0 || position == -1) {
                            expandKeypad();
                            if (TextUtils.isEmpty(mDigits.getText())) {
                                switchDigitsMode(MODE_DEFAULT_HINT);
                            } else {
                                switchDigitsMode(MODE_USER_INPUT);
                            }
                    }
                }
            }
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            // Outside IS_ESPRESSO, left and right stop here; on IS_ESPRESSO they fall through and
            // act like DPAD_DOWN.
            if (!IS_ESPRESSO)
                break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (mContactCardAdapter != null && mContactCardAdapter.getVisibility() == View.VISIBLE) {
                updateAndRequestContactCardFocusable(mContactCardAdapter.getContactCardView());
            } else {
                if (!mIsEditMode) {
                    int position = getListView().getSelectedItemPosition();
                    if (position == -1 || position == 0) {
                        hideKeypad();
                        HtcListView listView = getListView();
                        updateAndRequestListFocusable(listView);
                    }
                }
            }
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The CALL key places a call on release, once per press; every other key goes to the
     * superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isKeyUp = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_CALL:
            if (mFirstCallKeyDown) {
                placeCall();
                mFirstCallKeyDown = false;
            }
            isKeyUp = true;
            break;
        default:
            isKeyUp = super.onKeyUp(keyCode, event);
        break;
        }
        return isKeyUp;
    }

    /**
     * The search key opens the tips screen.
     */
    @Override
    protected boolean handleSearch() {
        viewTutorial();
        return true;
    }


    /**
     * The list becomes focusable only when it has rows; focus is requested either way.
     */
    private void updateAndRequestListFocusable(HtcListView listView) {
        if (null != listView) {
            if (listView.getCount() > 0) {
                if (!listView.isFocusable()) {

                    listView.setFocusable(true);
                }
            }
            listView.requestFocus();
        }
    }

    /**
     * Focus goes to the parent of the card view.
     */
    private void updateAndRequestContactCardFocusable(View contactCardView) {
        if (null != contactCardView) {
            ViewGroup viewGroup = (ViewGroup) contactCardView.getParent();
            viewGroup.requestFocus();
        }
    }


    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id) {
        placeCall(position, v);
    }

    /**
     * A valid position dials that row; a negative one dials the text of whichever field the mode
     * shows.
     */
    private void placeCall(int position) {
        if (position >= 0) {
            placeCall(position, getListView().getSelectedView());
        } else {
            String number = null;
            if (mDigitsMode == MODE_USER_INPUT) {
                if (null != mDigits) {
                    number = mDigits.getText().toString();
                }
            } else {
                if (null != mDigitsUserSelection) {
                    number = mDigitsUserSelection.getText().toString();
                }
            }
            placeCall(number);
        }
    }

    /**
     * The row's cached photo flag becomes the call's hasPhoto extra.
     */
    private void placeCall(int position, View selectedView) {
        ListItemCache tag = selectedView != null ? (ListItemCache) selectedView.getTag() : null;
        placeCall(position, tag == null ? false : tag.mbHasPhoto);
    }

    private void placeCall(int position, boolean hasPhoto) {
        DialerSearchListAdapter adapter = (DialerSearchListAdapter) getListAdapter();
        // A negative position passes null, which makes placeCall(int[], ...) do nothing.
        placeCall(position >= 0 ? (int[]) adapter.getItem(position) : null, adapter, hasPhoto);
    }

    private void placeCall(int[] data, DialerSearchListAdapter adapter, boolean hasPhoto) {
        if (null != data && null != adapter) {
            HtcUnionContact.SimpleContactInfo contactInfo = new HtcUnionContact.SimpleContactInfo();
            contactInfo.name = adapter.getPersonName(data);
            contactInfo.number = adapter.getPhoneNumber(data);
            contactInfo.personId = adapter.getPersonId(data);
            contactInfo.numberType = adapter.getPhoneType(data);
            contactInfo.bHasPhoto = hasPhoto;
            placeCall(contactInfo);
        }
    }

    /**
     * Feeds one key to the digits field. In edit mode, a cursor at 0, before the header space,
     * ignores the key. A pending prefilled number is cleared first. The flag is still set while
     * clear() fires afterTextChanged, so the field stays in USER_INPUT instead of switching to the
     * hints. Example: with " 5551234" prefilled, pressing 9 leaves "9".
     */
    private void keyPressed(int keyCode) {
        if (mIsEditMode) {
            Editable text = mDigits.getText();
            int pos = Selection.getSelectionStart(text);
            // the leading header character must not be edited
            if (pos == 0) {
                return;
            }
        }
        if (mNeedClearText) {
            mDigits.getText().clear();
            mNeedClearText = false;
        }

        Log.d(TAG, "User pressed key with keyCode: " + keyCode);
        mKeypadUtils.keyPress(mDigits, keyCode);
    }

    private synchronized void vibrate() {
        mKeypadUtils.vibrate();
    }

    /**
     * Tracks the keypad lock, swallows DPAD_UP when the list has no focus or no selection, and
     * records smart search tokens before the normal dispatch. A hardware digit d adds d plus the
     * ordinal of SmartKeyIndex.HW_KEY_0, followed by ':'. DEL removes the last token: "2:5:13:"
     * becomes "2:5:", and "7:" becomes empty. In edit mode DPAD_LEFT cannot reach the header at
     * position 0, and releasing ENTER in USER_INPUT places a call.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        Log.d(TAG, "dispatchKeyEvent keyCode: "
                + keyCode);
        boolean isKeyDown = (event.getAction() == KeyEvent.ACTION_DOWN);

        if (KeyEvent.ACTION_DOWN == event.getAction()) {
            if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                mKeypadLocked = false;
            }else if(KeyEvent.KEYCODE_DPAD_RIGHT == keyCode && IS_ESPRESSO){
                mKeypadLocked = false;
            }else if(KeyEvent.KEYCODE_DPAD_LEFT == keyCode && IS_ESPRESSO){
                mKeypadLocked = false;
            } else {
                mKeypadLocked = true;
                if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                    if (!getListView().hasFocus()) {
                        return true;
                    }
                    if(getListView().getSelectedItemPosition() == -1){
                         return true;
                    }
                    mKeypadLocked = false;
                }
            }
        }
        // The release of DPAD_UP is swallowed under the same conditions as its press, so the two
        // stay paired.
        if (KeyEvent.ACTION_UP == event.getAction()) {
            if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                if (!getListView().hasFocus()) {
                    return true;
                }
                if (getListView().getSelectedItemPosition() == -1) {
                    return true;
                }
            }
        }

        if (KeyEvent.KEYCODE_0 <= keyCode &&
            keyCode <= KeyEvent.KEYCODE_9) {

            if (isKeyDown) {
                mListSearchModule.appendClicked(String.valueOf(keyCode - KeyEvent.KEYCODE_0
                        + SmartKeyIndex.HW_KEY_0.ordinal()) + ":");
            }
        }

        // Unless the hardware keyboard is reported hidden, HardKeyEvent classifies the event. A
        // long-pressed number 1 calls voicemail and other numbers try speed dial. A first press
        // adds its token, and autorepeats are swallowed.
        if (!ConfigurationHelper.isHardKeyboardHidden()) {
            HardKeyEvent hardEvent = new HardKeyEvent(true, event, getDigitsEditText());
            if (!hardEvent.isFiltered()) {
                if(hardEvent.isLongPress() && hardEvent.isNumber()) {
                    // long press on a number: 1 is voicemail, others are speed dial
                    int location = Character.getNumericValue(hardEvent.getNumber());
                    if (location == 1) {
                        callVoicemail();
                    } else {
                        doSpeedDial(location);
                    }
                    return true;
                }

                if(hardEvent.isDown() && !hardEvent.isRepeat()) {
                    // When HardKeyEvent also wrote the character into the field, the event ends
                    // here.
                    mListSearchModule.appendClicked(hardEvent.getAppendingString());
                    if (hardEvent.appendToEditText())
                    return true;
                }

                if(hardEvent.isDown() && hardEvent.isRepeat()) {
                    return true;
                }

            }
        }

        if (KeyEvent.KEYCODE_AT == keyCode && isKeyDown) {
            mListSearchModule.appendClicked(String.valueOf(SmartKeyIndex.HW_KEY_AT.ordinal())
                    + ":");
        } else if (KeyEvent.KEYCODE_DEL == keyCode && isKeyDown) {
            // handle deleted input from hardkey
            String keyClicked = mListSearchModule.getClicked();
            if (keyClicked != null && keyClicked.length() > 0) {
                if (getSearchMode() == SearchModule.HANDWRITE_SEARCH) {
                    mListSearchModule.setClicked(keyClicked.substring(0, keyClicked.length() - 1));
                } else {
                    // Drops the final ':' and then cuts just after the previous one, removing one
                    // whole token.
                    keyClicked = keyClicked.substring(0, keyClicked.length() - 1);
                    int i = keyClicked.lastIndexOf(":");
                    keyClicked = keyClicked.substring(0, i + 1);
                    mListSearchModule.setClicked(keyClicked);
                }
            }
        }

        if (mIsEditMode && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            Editable text = mDigits.getText();
            int pos = Selection.getSelectionStart(text);
            if (1 == pos) {
                return true;
            } else if (pos == 0){ // Prevent to remove header
                Selection.setSelection(text, 1);
                return true;
            }
        }
        boolean consumed;
        if (keyCode == KeyEvent.KEYCODE_ENTER && !isKeyDown && mDigitsMode == MODE_USER_INPUT) {
            placeCall();
            consumed = true;
        } else {
            // On IS_ESPRESSO, up and down are swallowed while the list itself has focus.
            if (getListView().isFocused() && IS_ESPRESSO && ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_DPAD_UP))) {
                consumed = true;
            } else {
            consumed = super.dispatchKeyEvent(event);
            }
        }

        return consumed;
    }

    /**
     * Any touch unlocks the keypad, so a row that a touch selects may hide it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mKeypadLocked = false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        mKeypadLocked = false;
        return super.dispatchTrackballEvent(ev);
    }

    /**
     * With no visible card and the hint mode shown, releasing the trackball opens call history;
     * other cases are left unconsumed.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        boolean consumed = false;

        if (mContactCardAdapter == null || mContactCardAdapter.getVisibility() != View.VISIBLE) {
            if (mDigitsMode == MODE_DEFAULT_HINT) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        viewCallHistoy();
                        consumed = true;
                        break;
                }
            }
        }
        return consumed;
    }

    /**
     * First routes the event to a gesture detector: the digits area and the keys feed the keypad
     * detector, and the list feeds the list detector. Then each key reacts to the touch itself:
     * down plays a tone and vibrates, up or cancel stops it. Tone codes are the digit for 0 to 9,
     * 10 for star and 11 for pound. Returning false lets click and long-click listeners still run.
     */
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        switch (v.getId()) {
            case android.R.id.edit:
            case R.id.accumulatorLayout:
            case R.id.userInputLayout:
            case R.id.userInputShell:
            case R.id.select:
            case R.id.hintArea:
            case R.id.defaultHint:
            case R.id.defaultHint1:
            case R.id.one:
            case R.id.two:
            case R.id.three:
            case R.id.four:
            case R.id.five:
            case R.id.six:
            case R.id.seven:
            case R.id.eight:
            case R.id.nine:
            case R.id.star:
            case R.id.zero:
            case R.id.pound:
                mKeypadGestureDetector.onTouchEvent(event);
                break;
            case android.R.id.list: {
                mGestureDetectorForList.onTouchEvent(event);
                break;
            }
            default:
                break;
        }
        switch (v.getId()) {
            case R.id.backspace:
                if (action == MotionEvent.ACTION_DOWN) {
                    vibrate();
                }
                break;
            case R.id.one:
                if (action == MotionEvent.ACTION_DOWN) {
                    playTone(1);
                    vibrate();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    stopTone();
                }
            break;
            case R.id.two:
                if (action == MotionEvent.ACTION_DOWN) {
                    playTone(2);
                    vibrate();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    stopTone();
                }
            break;
            case R.id.three:
                if (action == MotionEvent.ACTION_DOWN) {
                    playTone(3);
                    vibrate();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    stopTone();
                }
                break;
            case R.id.four:
                if (action == MotionEvent.ACTION_DOWN) {
                    playTone(4);
                    vibrate();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    stopTone();
                }
                break;
            case R.id.five:
                if (action == MotionEvent.ACTION_DOWN) {
                    playTone(5);
                    vibrate();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    stopTone();
                }
                break;
            case R.id.six:
                if (action == MotionEvent.ACTION_DOWN) {
                    playTone(6);
                    vibrate();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    stopTone();
                }
                break;
            case R.id.seven:
                if (action == MotionEvent.ACTION_DOWN) {
                    playTone(7);
                    vibrate();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    stopTone();
                }
                break;
            case R.id.eight:
                if (action == MotionEvent.ACTION_DOWN) {
                    playTone(8);
                    vibrate();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    stopTone();
                }
                break;
            case R.id.nine:
                if (action == MotionEvent.ACTION_DOWN) {
                    playTone(9);
                    vibrate();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    stopTone();
                }
                break;
            case R.id.star:
                if (action == MotionEvent.ACTION_DOWN) {
                    playTone(10);
                    vibrate();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    stopTone();
                }
                break;
            case R.id.zero:
                if (action == MotionEvent.ACTION_DOWN) {
                    playTone(0);
                    vibrate();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    stopTone();
                }
                break;
            case R.id.pound:
                Log.d(TAG, "onTouch pound, action = " + action);
                if (action == MotionEvent.ACTION_DOWN) {
                    playTone(11);
                    vibrate();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    stopTone();
                    // Pound is entered on touch release here; onClick has no pound case.
                    input(11);
                }
            break;
            default:
                break;
        }

        return false;
        }

    private void sendIntentCIQ(int keyCode, int kind) {
    }

    /**
     * Switches to USER_INPUT, then records the key's search token and presses its keycode. nKey
     * indexes KeypadUtils.SEARCH_PATTERN and KEY_MAP: 0 to 9 for digits and 11 for pound.
     */
    private void input(int nKey) {
        switchDigitsMode(MODE_USER_INPUT);

        mListSearchModule.appendClicked(KeypadUtils.SEARCH_PATTERN[nKey]);
        keyPressed(KeypadUtils.KEY_MAP[nKey]);
    }

    /**
     * Keypad digits enter through input, and star goes through the star cycle. Tapping the digits
     * or selection text places a call unless handwriting search is active, and tapping the hints
     * opens the tips.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case android.R.id.edit:
        case R.id.userInputShell:
        case R.id.select:
            if (USE_CHINESE_HANDWRITE_IME && SearchModule.HANDWRITE_SEARCH == getSearchMode())
                break;
            placeCall();
            break;
        case R.id.hintArea:
        case R.id.defaultHint:
        case R.id.defaultHint1:
            viewTutorial();
            break;
        case R.id.backspace:
            {
                // Backspace first trims the token record, then decides the mode from the text
                // length before the deletion, then deletes one character.
                String keyClicked = mListSearchModule.getClicked();
                if (!TextUtils.isEmpty(keyClicked)) {
                    // In handwriting search the IME gets a private "smartdialcommit" command with
                    // a BACK entry, and one character of the recognised string is dropped.
                    if (getSearchMode() == SearchModule.HANDWRITE_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) getBaseContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        Bundle bundle = new Bundle();
                        bundle.putString("BACK", "");
                        imm.sendAppPrivateCommand(mDigits, "smartdialcommit", bundle);
                        keyClicked = keyClicked.substring(0, keyClicked.length() - 1);
                    } else {
                        keyClicked = keyClicked.substring(0, keyClicked.length() - 1);
                        int i = keyClicked.lastIndexOf(":");
                        keyClicked = keyClicked.substring(0, i + 1);
                    }
                    mListSearchModule.setClicked(keyClicked);
                    if (0 == keyClicked.length()) {
                        System.gc();
                    }
                }
                Editable text = mDigits.getText();
                int nLength = text.length();
                // Texts of 0 or 1 characters, or 2 in edit mode (the header plus one digit), would
                // be empty after this press, so the hint mode takes over at once and clears them.
                // Otherwise the list scrolls to the top in 200 ms.
                if (0 == nLength || 1 == nLength
                        || ((mIsEditMode) && (2 == nLength))) {
                    switchDigitsMode(MODE_DEFAULT_HINT);
                } else {
                    mPosOfUserSelect = -1;
                    mHandler.sendEmptyMessageDelayed(MSG_MOVE_TOP, 200);
                }
                if (mIsEditMode) {
                    int pos = Selection.getSelectionStart(text);
                    // In edit mode a cursor at 1 sits right after the header, so the press is
                    // dropped unless the text has only one character.
                    if (pos == 1) {
                        // Prevent to remove header
                        if (nLength != 1) {
                            break;
                        }
                        switchDigitsMode(MODE_DEFAULT_HINT);
                    }

                } else {
                    // Outside edit mode, deletion happens at the end of the text.
                    Selection.setSelection(mDigits.getText(), mDigits.getText().length());
                }

                keyPressed(KeyEvent.KEYCODE_DEL);
             }
            break;
        case R.id.saveContact:
        {
            String number = mDigits.getText().toString();
            addToContact(number);
            break;
        }
        case R.id.one:
            input(1);
            break;
        case R.id.two:
            input(2);
            break;
        case R.id.three:
            input(3);
            break;
        case R.id.four:
            input(4);
            break;
        case R.id.five:
            input(5);
            break;
        case R.id.six:
            input(6);
            break;
        case R.id.seven:
            input(7);
            break;
        case R.id.eight:
            input(8);
            break;
        case R.id.nine:
            input(9);
            break;
        case R.id.star:
            switchDigitsMode(MODE_USER_INPUT);
            processMultipleStarKey(mDigits.getText());
            break;
        case R.id.zero:
            input(0);
            break;
        default:
            break;
        }
    }

    /**
     * Shows a dialog with the number and two buttons, handled by DialogClickListener, for a new
     * contact or an existing one; cancelling clears the stored dialog. The digits then return to
     * the hint mode, while the dialog keeps the number it was given.
     */
    void addToContact(String number) {
        final View handlerView = getLayoutInflater().inflate(R.layout.htc_save_phone_dlg, null);
        View.OnClickListener listener = new DialogClickListener(number);

        TextView numbertext = (TextView) handlerView.findViewById(R.id.numberText);
        numbertext.setText(number);

        Button savenewbutton = (Button) handlerView.findViewById(R.id.saveTo_new_button);
        savenewbutton.setOnClickListener(listener);

        Button saveexistbutton = (Button) handlerView.findViewById(R.id.saveTo_exist_button);
        saveexistbutton.setOnClickListener(listener);

        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        builder
                .setTitle(R.string.addContact_description);
        builder.setView(handlerView);

        builder.setCancelable(true);
        builder.setInverseBackgroundForced(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                mSaveToCotnactDialog = null;
            }
        });

        builder.setTitleDividerVisible(false);
        mSaveToCotnactDialog = builder.create();
        mSaveToCotnactDialog.show();

        switchDigitsMode(MODE_DEFAULT_HINT);
    }


    /**
     * Opens the insert or update contact screen for its number, then closes and forgets the dialog
     * whichever button was pressed.
     */
    class DialogClickListener implements View.OnClickListener {
        String number;

        public DialogClickListener(String num) {
            number = num;
        }

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.saveTo_new_button:
                    Intent actionIntent =
                            ContactsContract.Intents.createInsertNumberIntent(number);
                    startActivity(actionIntent);
                    break;
                case R.id.saveTo_exist_button:
                    Intent updateIntent =
                            ContactsContract.Intents.createUpdateNumberIntent(number);
                    startActivity(updateIntent);
                    break;
                default:
                    break;
            }

            if (mSaveToCotnactDialog != null) {
                mSaveToCotnactDialog.dismiss();
            }
            mSaveToCotnactDialog = null;
        }
    }

    /**
     * Outside IS_ESPRESSO, gives the list its full height with a scrollbar, hides the keypad and
     * any handwriting panel, and sets the task bar's left icon to the show-keypad drawable.
     */
    void hideKeypad() {
        if (!IS_ESPRESSO) {
            if (null != mllKeyPad) {
                expandList();
                // Restore list view scrollBar visible when keypad close
                getListView().setVerticalScrollBarEnabled(true);
                mllKeyPad.setVisibility(View.GONE);
            }
            if(getSearchMode() == SearchModule.HANDWRITE_SEARCH){
                hideHandWritePanel();
            }
            if (mTaskBar != null && !IS_ESPRESSO) {
                mTaskBar.setIcon(drawableKeypadOpenTaskBarIcon, TaskBar.LEFT_VIEW);
            }
        }
    }

    /**
     * Shows the keypad container without a list scrollbar. In handwriting search the handwriting
     * panel opens over a placeholder keypad and the list keeps its full height. Otherwise the
     * normal keypad shows and the list shrinks to fit above it.
     */
    void expandKeypad() {
        if (null != mllKeyPad) {
            if (mllKeyPad.getVisibility() != View.VISIBLE) {
                mllKeyPad.setVisibility(View.VISIBLE);
            }
            getListView().setVerticalScrollBarEnabled(false);
        }
        if(getSearchMode() == SearchModule.HANDWRITE_SEARCH){
            expandHandWritePanel();
            setKeypadTransparent(true);
            expandList();
        }else{
            hideHandWritePanel();
            setKeypadTransparent(false);
            shrinkList();
        }
        if (mTaskBar != null && !IS_ESPRESSO) {
            mTaskBar.setIcon(drawableKeypadCloseTaskBarIcon, TaskBar.LEFT_VIEW);
        }
    }

    private void playTone(int tone) {
        mKeypadUtils.playTone(tone);
    }

    private void stopTone() {
        mKeypadUtils.stopTone();
    }

    // Repeated presses on the star key cycle the last character through '*', 'p', 'w'
    private void processMultipleStarKey(Editable text) {
        // While the 1200 ms window is open and the character before the cursor is a star, p or w,
        // that character and its last token are replaced (10 for star, 13 for p, 14 for w).
        // Otherwise a new star and token 10 are added at the cursor. Example: "12*" with tokens
        // "1:2:10:" becomes "12p" with "1:2:13:" on a second quick press.
        int pos = Selection.getSelectionStart(text);
        if ((true == mHandlingMultipleStarKey) && (pos > 0)) {
            if ('*' == text.charAt(pos - 1)) {
                String clicked = mListSearchModule.getClicked();
                if (!TextUtils.isEmpty(clicked)) {
                    clicked = clicked.substring(0, clicked.length() - 1);
                    int i = clicked.lastIndexOf(":");
                    mListSearchModule.setClicked(clicked.substring(0, i + 1) + "13:");
                }
                text.replace(pos - 1, pos, "p");
            } else if ('p' == text.charAt(pos - 1)) {
                String clicked = mListSearchModule.getClicked();
                if (!TextUtils.isEmpty(clicked)) {
                    clicked = clicked.substring(0, clicked.length() - 1);
                    int i = clicked.lastIndexOf(":");
                    mListSearchModule.setClicked(clicked.substring(0, i + 1) + "14:");
                }
                text.replace(pos - 1, pos, "w");
            } else if ('w' == text.charAt(pos - 1)) {
                String clicked = mListSearchModule.getClicked();
                if (!TextUtils.isEmpty(clicked)) {
                    clicked = clicked.substring(0, clicked.length() - 1);
                    int i = clicked.lastIndexOf(":");
                    mListSearchModule.setClicked(clicked.substring(0, i + 1) + "10:");
                }
                text.replace(pos - 1, pos, "*");
            } else {
                mListSearchModule.appendClicked("10:");
                text.insert(pos, "*");
            }
        } else {
            mListSearchModule.appendClicked("10:");
            text.insert(pos, "*");
        }

        // Each press restarts the 1200 ms window.
        if(mHandler!=null){
            mHandler.removeCallbacks(resetMultipleStarKeyFlag);
            mHandler.postDelayed(resetMultipleStarKeyFlag, 1200);
            mHandlingMultipleStarKey = true;
        }
    }

    /**
     * Handles long presses. Holding the digits places a call, the hint opens call history, and
     * backspace clears tokens and text. On an empty field, 1 calls voicemail and 2 to 9 try speed
     * dial, falling back to entering the digit. Otherwise the digit is entered here, since a
     * handled long click suppresses the click. Zero enters "+", star runs the star cycle, and
     * pound opens the IP dial chooser when prefixes exist.
     */
    public boolean onLongClick(View v) {
        boolean isLongClick = true;
        boolean speedDial = false;
        Editable text = mDigits.getText();
        switch (v.getId()) {
        case android.R.id.edit:
        case R.id.select:
            placeCall();
            break;
        case R.id.defaultHint:
            viewCallHistoy();
            break;
        case R.id.backspace:
            // clear smartDial states
            mListSearchModule.clearClicked();
            // The hint mode clears the text anyway, and resetting the flag keeps the next press
            // from clearing again.
            mNeedClearText = false; // do not clear in keyPressed method
            switchDigitsMode(MODE_DEFAULT_HINT);

            Runtime.getRuntime().gc();
            break;

        case R.id.one:
            if (text.length() == 0) {
                stopTone();
                callVoicemail();
                break;
            }
            // With short tones, the tone started on touch down stops at the long press; long tones
            // run until release.
            if (mDTMF_TONE_TYPE == DTMF_TONE_TYPE_SHORT) {
                stopTone();
            }
            mListSearchModule.appendClicked("1:" );
            keyPressed(KeyEvent.KEYCODE_1);
            break;
        case R.id.two:
            if (mDTMF_TONE_TYPE == DTMF_TONE_TYPE_SHORT) {
                stopTone();
            }
            if (text.length() == 0) {
                speedDial = doSpeedDial(2);
            }
            if (!speedDial) {
                mListSearchModule.appendClicked("2:");
                keyPressed(KeyEvent.KEYCODE_2);
            }
            break;
        case R.id.three:
            if (mDTMF_TONE_TYPE == DTMF_TONE_TYPE_SHORT) {
                stopTone();
            }
            if (text.length() == 0) {
                speedDial = doSpeedDial(3);
            }
            if (!speedDial) {
                mListSearchModule.appendClicked("3:");
                keyPressed(KeyEvent.KEYCODE_3);
            }
            break;
        case R.id.four:
            if (mDTMF_TONE_TYPE == DTMF_TONE_TYPE_SHORT) {
                stopTone();
            }
            if (text.length() == 0) {
                speedDial = doSpeedDial(4);
            }
            if (!speedDial) {
                mListSearchModule.appendClicked("4:");
                keyPressed(KeyEvent.KEYCODE_4);
            }
            break;
        case R.id.five:
            if (mDTMF_TONE_TYPE == DTMF_TONE_TYPE_SHORT) {
                stopTone();
            }
            if (text.length() == 0) {
                speedDial = doSpeedDial(5);
            }
            if (!speedDial) {
                mListSearchModule.appendClicked("5:");
                keyPressed(KeyEvent.KEYCODE_5);
            }
            break;
        case R.id.six:
            if (mDTMF_TONE_TYPE == DTMF_TONE_TYPE_SHORT) {
                stopTone();
            }
            if (text.length() == 0) {
                speedDial = doSpeedDial(6);
            }
            if (!speedDial) {
                mListSearchModule.appendClicked("6:");
                keyPressed(KeyEvent.KEYCODE_6);
            }
                break;
        case R.id.seven:
            if (mDTMF_TONE_TYPE == DTMF_TONE_TYPE_SHORT) {
                stopTone();
            }
            if (text.length() == 0) {
                speedDial = doSpeedDial(7);
            }
            if (!speedDial) {
                mListSearchModule.appendClicked("7:");
                keyPressed(KeyEvent.KEYCODE_7);
            }
            break;
        case R.id.eight:
            if (mDTMF_TONE_TYPE == DTMF_TONE_TYPE_SHORT) {
                stopTone();
            }
            if (text.length() == 0) {
                speedDial = doSpeedDial(8);
            }
            if (!speedDial) {
                mListSearchModule.appendClicked("8:");
                keyPressed(KeyEvent.KEYCODE_8);
            }
            break;
        case R.id.nine:
            if (mDTMF_TONE_TYPE == DTMF_TONE_TYPE_SHORT) {
                stopTone();
            }
            if (text.length() == 0) {
                speedDial = doSpeedDial(9);
            }
            if (!speedDial) {
                mListSearchModule.appendClicked("9:");
                keyPressed(KeyEvent.KEYCODE_9);
            }
            break;
        case R.id.star:
            if (mDTMF_TONE_TYPE == DTMF_TONE_TYPE_SHORT) {
                stopTone();
            }
            processMultipleStarKey(mDigits.getText());
            break;
        case R.id.zero:
            if (mDTMF_TONE_TYPE == DTMF_TONE_TYPE_SHORT) {
                stopTone();
            }
            // Input a "+" when long click on "0" key
            mListSearchModule.appendClicked("12:");
            // Token 12 and KEYCODE_PLUS put a "+" into the field.
            keyPressed(KeyEvent.KEYCODE_PLUS);
            break;
        case R.id.pound:
            if (mDTMF_TONE_TYPE == DTMF_TONE_TYPE_SHORT) {
                stopTone();
            }
            if (BuildUtils.Customization.isIpDialEnable() && getIpDialItemCount() > 0) {
                editNumberWithIpDialPrefix(mDigits.getText().toString(), mDigits);
            } else {
                // Without IP dial, only the token is recorded; the pound character itself comes
                // from the touch release in onTouch.
                mListSearchModule.appendClicked("11:");
            }
            break;
        default:
            isLongClick = false;
            break;
        }

        return isLongClick;
    }

    /**
     * Reads the voicemail number fresh and stores it for later special-number checks. An empty
     * number opens the missing-voicemail dialog. Otherwise a privileged call to the voicemail
     * scheme is placed and the digits return to the hint mode.
     */
    void callVoicemail() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mVoiceMailNumber = telephonyManager.getVoiceMailNumber();
        if (TextUtils.isEmpty(mVoiceMailNumber)) {
            handleMissingVoiceMailNumber();
        } else {
            Uri uri = Uri.fromParts("voicemail", "", null);
            Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callDirectly(intent);
            switchDigitsMode(MODE_DEFAULT_HINT);
        }
    }

    /**
     * Updates a row's call type icon only when the type changed, holding the cache's lock. The
     * icon view is hidden when there is no drawable, and always on IS_ESPRESSO.
     */
    private void updatePhotoType(int iconType, ListItemCache cache) {
        synchronized (cache) {
            if (iconType != cache.iconType) {
                Drawable drawable = mPhotoUtility.getIconDrawableByType(iconType);
                if (drawable != null) {
                    drawable.setCallback(null);
                }
                cache.callTypeIconView.setImageDrawable(drawable);
                if (drawable == null) {
                    safeSetVisibility(cache.callTypeIconView, View.GONE);
                } else {
                    if (IS_ESPRESSO) {
                        safeSetVisibility(cache.callTypeIconView, View.GONE);
                    } else {
                        safeSetVisibility(cache.callTypeIconView, View.VISIBLE);
                    }
                }
                cache.iconType = iconType;

            }
        }
    }

    /**
     * A photo id of 0 or below shows the default picture. Otherwise the thumbnail is loaded
     * synchronously and applied. Both paths pass PHOTO_TYPE_DEFAULT as the type.
     */
    private void updateImageView(ImageView imageView, ListItemCache cache,
            int defaultContactIconResId, long photoId) {
        if (imageView != null) {
            if (photoId <= 0) {
                // No photo is available, default should be displayed.
                updateImage(cache, null, PhotoUtils.PHOTO_TYPE_DEFAULT);
            } else {
                Bitmap bitmap = HtcContactsContract.ThumbnailsSequence.loadThumbnail(
                        photoId, null);
                updateImage(cache, bitmap, PhotoUtils.PHOTO_TYPE_DEFAULT);
            }
        }
    }

    /**
     * Applies a bitmap, or the type's stock drawable when the bitmap is null, masked on
     * IS_ESPRESSO. It records whether the row has a photo, for the call intent. The old bitmap is
     * recycled only after the view holds its replacement, so the view is not left drawing a
     * recycled bitmap. Runs when the type differs from cache.photoType or is PHOTO_TYPE_CONTACT.
     */
    private void updateImage(ListItemCache cache, Bitmap bitmap, int newPhotoType) {
        if (cache.photoType != newPhotoType || PhotoUtils.PHOTO_TYPE_CONTACT == newPhotoType) {
            Bitmap bitmapOld = cache.bitmap;
            if (bitmap != null) {
                cache.bitmap = bitmap;
                if (IS_ESPRESSO) {
                    setRoundCornerBitmapToPhoto(cache.contactTypeView, bitmap);
                } else {
                    cache.contactTypeView.setImageBitmap(bitmap);
                }
                cache.mbHasPhoto = true;
            } else {
                cache.mbHasPhoto = false;
                cache.bitmap = null;
                if (IS_ESPRESSO) {
                    BitmapDrawable bitmapDrawable =  (BitmapDrawable)mPhotoUtility.
                            getPhotoDrawableByType(newPhotoType);
                    setRoundCornerBitmapToPhoto(cache.contactTypeView, bitmapDrawable.getBitmap());
                } else {
                    mPhotoUtility.setPhotoDrawableByType(cache.contactTypeView, newPhotoType);
                }
            }
            if (bitmapOld != null) {
                bitmapOld.recycle();
            }
        }
    }

    private void safeSetVisibility(View view, int visibility) {
        if (null != view) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Clears the background and makes the activity handle clicks, touches and long clicks for a
     * digits-area view.
     */
    private void initDigitsArea(TextView editor) {
        if (null != editor) {
            editor.setBackgroundResource(android.R.color.transparent);
            editor.setOnClickListener(this);
            editor.setOnTouchListener(this);
            editor.setOnLongClickListener(this);
        }
        return;
    }


    /**
     * Updates only when the selected position changed, unless forced.
     */
    private void updateUserSelection(boolean needForceUpdate) {
        int pos = getSelectedItemPosition();

        if (needForceUpdate || pos != mPosOfUserSelect) {
            updateUserSelectionByPosition(pos);
        }
    }

    /**
     * Shows the number of row pos in the selection view and stores its contact extras for
     * placeCall(String), reading the photo flag from the selected view's cache tag. A non-empty
     * number resizes the font and switches to USER_SELECT. An empty number, or a failed read,
     * falls back to the hint mode.
     */
    private void updateUserSelectionByPosition(int pos) {
        mPosOfUserSelect = pos;
        CharSequence selectedNumber = null;

        try {
            DialerSearchListAdapter adapter = ((DialerSearchListAdapter)getListAdapter());
            // Any exception while reading the row is logged. selectedNumber then stays null and the hint
            // mode is restored below.
            int[] data = (int[]) adapter.getItem(pos);

            selectedNumber = adapter.getPhoneNumberWithoutMarked(data);
            mDigitsUserSelection.setText(selectedNumber);
            mExtraInfoForSelectedPhoneIntent.clean();
            if (mPosOfUserSelect >= 0) {
                View v = getListView().getSelectedView();
                if (v != null) {
                    ListItemCache listItemCache = (ListItemCache)v.getTag();
                    if (listItemCache != null) {
                        mExtraInfoForSelectedPhoneIntent.bHasPhoto = listItemCache.mbHasPhoto;
                    }
                }
                mExtraInfoForSelectedPhoneIntent.sName = adapter.getPersonName(data);
                mExtraInfoForSelectedPhoneIntent.sId = String.valueOf(adapter.getPersonId(data));
                mExtraInfoForSelectedPhoneIntent.sNumber = adapter.getPhoneNumber(data);
                mExtraInfoForSelectedPhoneIntent.sNumberType = adapter.getPhoneType(data);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateUserSelectionByPosition", e);
        }

        if (!TextUtils.isEmpty(selectedNumber)) {
            adjustAccumulatorFontSize(mDigitsUserSelection);
            switchDigitsMode(MODE_USER_SELECT);
        } else {
            switchDigitsMode(MODE_DEFAULT_HINT);
        }
    }


    /**
     * Applies a digits-area mode. Repeating the current mode only rescrolls and shows the keypad
     * for the hints, or moves the cursor to the end otherwise. The mode field is set before the
     * hint case clears mDigits. That clear fires afterTextChanged, which normally asks for the
     * hint mode again and then meets the repeat branch instead of redoing the switch. Missing
     * views abort with a warning.
     */
    private void switchDigitsMode(int mode) {
        if (mDigitsMode == mode) {
            if (mode == MODE_DEFAULT_HINT) {
                if (mCreated) {
                    mPosOfUserSelect = -1;
                    if (!bReturn_MESSAGE_MOVE_TOP) {
                        mHandler.sendEmptyMessageDelayed(MSG_MOVE_TOP, 200);
                    }
                }
                if(ConfigurationHelper.isPortrait()){
                    expandKeypad();
                }
            } else if (!mIsEditMode && mDigits != null) {
                Selection.setSelection(mDigits.getText(), mDigits.getText().length());
            }
            return;
        }

        if ( mDigits == null
                || mDigitsUserSelection == null
                || mDefaultSearchHint == null
                || mAccumulatorBg == null
                || mDeleteButton == null) {
            Log.w(TAG, "siwtchDigitMode: Some thing wrong");
            return;
        }

        mDigitsMode = mode;
        switch (mode) {
        // Hint mode: tokens and both texts are cleared, the hints shown, the input hidden and
        // delete disabled; in portrait the keypad shows.
        case MODE_DEFAULT_HINT:
            if (mListSearchModule != null) {
                mListSearchModule.clearClicked();
            }
            mDigits.getText().clear();
            mDigitsUserSelection.setText("");


            mDefaultSearchHint.setVisibility(View.VISIBLE);
            mDefaultSearchHint1.setVisibility(View.VISIBLE);

            mUserInputLayout.setVisibility(View.GONE);
            mDigitsUserSelection.setVisibility(View.GONE);
            mAccumulatorBg.setBackgroundResource(android.R.color.transparent);
            mDeleteButton.setEnabled(false);
            mDeleteButton.setPressed(false);

            if (mCreated) {
                mPosOfUserSelect = -1;
                if (!bReturn_MESSAGE_MOVE_TOP) {
                    mHandler.sendEmptyMessageDelayed(MSG_MOVE_TOP, 200);
                }
            }
            mDigits.requestFocus();
            if(ConfigurationHelper.isPortrait()){
            expandKeypad();
            }
            break;

        case MODE_USER_INPUT:
            mDefaultSearchHint.setVisibility(View.GONE);
            mDefaultSearchHint1.setVisibility(View.GONE);
            mUserInputLayout.setVisibility(View.VISIBLE);
            mDigits.requestFocus();
            mDigitsUserSelection.setVisibility(View.GONE);
            mDeleteButton.setEnabled(true);
            mDeleteButton.setPressed(false);
            break;

        case MODE_USER_SELECT:
            mDefaultSearchHint.setVisibility(View.GONE);
            mDefaultSearchHint1.setVisibility(View.GONE);
            mUserInputLayout.setVisibility(View.GONE);
            mDigitsUserSelection.setVisibility(View.VISIBLE);
            mDigitsUserSelection.requestFocus();
            mDeleteButton.setEnabled(true);
            mDeleteButton.setPressed(false);
            break;

        default:
            break;
        }
        return;
    }

    private void switchDigitsMode_CDMA_DEFAULT_HINT() {
    }

    /**
     * Changes the height only when the list was shrunk.
     */
    private void expandList() {
        if (mIsListExpanded != EXPANDED) {
            expandedList(EXPANDED);
        }
    }

    /**
     * Shrinks only when the list is expanded, then schedules a scroll so the selection stays
     * visible.
     */
    private void shrinkList() {
        if (mIsListExpanded != SHRINKED) {
            expandedList(SHRINKED);
            moveSelectionToTop();
        }
    }

    /**
     * Schedules the 200 ms scroll only when a row past the first is selected.
     */
    private void moveSelectionToTop() {
        if (mPosOfUserSelect > 0
                && !bReturn_MESSAGE_MOVE_TOP) {
            mHandler.sendEmptyMessageDelayed(MSG_MOVE_TOP, 200);
        }
    }

    private void expandedList(boolean bExpanded) {
        mIsListExpanded = bExpanded;
        getListView();
        expandListView(bExpanded);
    }

    /**
     * Sets the list's layout height to the cached dimension for the requested state.
     */
    private void expandListView(boolean bExpand) {
        int height = bExpand ? getExpandedListHeight() : getShrinkedListHeight();

        ViewGroup.LayoutParams params = mList.getLayoutParams();
        params.height = height;
        mList.setLayoutParams(params);
    }

    /**
     * The dimension is read once and cached; clearListHeight resets it to 0 on a configuration
     * change so the next call reads it again.
     */
    private int getExpandedListHeight() {
        if (mListExpandedHeight == 0) {
            Resources r = getResources();
            mListExpandedHeight = (int)r.getDimension(R.dimen.dialer_content_height);
        }
        return mListExpandedHeight;
    }

    private int getShrinkedListHeight() {
        if (mListShrinkedHeight == 0) {
            Resources r = getResources();
            mListShrinkedHeight = (int)r.getDimension(R.dimen.dialer_content_shrink_height);
        }
        return mListShrinkedHeight;
    }

    private void clearListHeight() {
        mListExpandedHeight = 0;
        mListShrinkedHeight = 0;
    }

    /**
     * Content width of the hint field, recomputed on each call while the cached value is 0.
     */
    private int getInitDigitsAreaWidth() {
        if (mEditorWidth == 0) {
            TextView hintEditor = (TextView)findViewById(R.id.defaultHint);
            if (hintEditor != null) {
                mEditorWidth = hintEditor.getWidth()
                                - hintEditor.getPaddingRight() - hintEditor.getPaddingLeft();
            }
        }
        return mEditorWidth;
    }

    /**
     * Every defined mode leads to placeCall(), which picks the number itself.
     */
    private void callOut() {
        switch (mDigitsMode) {
        case MODE_USER_INPUT:
        case MODE_USER_SELECT:
        case MODE_DEFAULT_HINT:
            placeCall();
            break;
        default:
            break;

        }
    }

    // Maps the fn-layer character keys to the digit printed on them
    private int mapFNCharToDigit(int keyCode) {
        int nDigit = 0;
        switch (keyCode) {
        case KeyEvent.KEYCODE_C: //31
            nDigit = 9;
            break;
        case KeyEvent.KEYCODE_D: //32
            nDigit = 5;
            break;
        case KeyEvent.KEYCODE_E: //33
            nDigit = 2;
            break;
        case KeyEvent.KEYCODE_F: //34
            nDigit = 6;
            break;
        case KeyEvent.KEYCODE_R: //46
            nDigit = 3;
            break;
        case KeyEvent.KEYCODE_S: //47
            nDigit = 4;
            break;
        case KeyEvent.KEYCODE_W: //51
            nDigit = 1;
            break;
        case KeyEvent.KEYCODE_X: //52
            nDigit = 8;
            break;
        case KeyEvent.KEYCODE_Z: //54
            nDigit = 7;
            break;
        case KeyEvent.KEYCODE_COMMA: //55
            nDigit = 0;
            break;
        default:
            break;
        }
        return nDigit;
    }

    /**
     * Sets up the non-IS_ESPRESSO task bar. The bar swallows raw touches on itself, and its
     * actions arrive through the panel listener. Left toggles the keypad. Right toggles
     * handwriting search in handwriting locales and opens call history elsewhere. Center places a
     * call with vibration unless handwriting search is active. The left icon starts from the
     * current keypad visibility.
     */
    private void initTaskBar() {
        mTaskBar = (TaskBar) findViewById(R.id.dialer_task_bar);

        Resources resources = getResources();

        if (null == resources) {
            Log.w(TAG, "can not find content resources");
        }
        if (null != mTaskBar && null != resources) {
            // swallow touch events on the whole task bar
            mTaskBar.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    return true;
                }
            });

            mTaskBar.setCenterText(R.string.menu_call);
            mviewTaskBarCenter = mTaskBar.getCenterButton();
            drawableKeypadOpenTaskBarIcon = resources.getDrawable(R.drawable.dialer_taskbar_button_show_keypad_left);
            drawableKeypadCloseTaskBarIcon = resources.getDrawable(R.drawable.dialer_taskbar_button_hide_keypad_left);
            drawableCallHistoryTaskBarIcon = resources.getDrawable(R.drawable.dialer_taskbar_button_callhistory_right);

            if (mllKeyPad.getVisibility() == View.VISIBLE) {
                mTaskBar.setIcon(drawableKeypadCloseTaskBarIcon, TaskBar.LEFT_VIEW);
            } else {
                mTaskBar.setIcon(drawableKeypadOpenTaskBarIcon, TaskBar.LEFT_VIEW);
            }
            if(USE_CHINESE_HANDWRITE_IME){
                mTaskBar.setIcon(resources.getDrawable(R.drawable.common_icon_toggle_keypad_rest), TaskBar.RIGHT_VIEW);
            } else {
                mTaskBar.setIcon(drawableCallHistoryTaskBarIcon, TaskBar.RIGHT_VIEW);
            }
            mTaskBar.setOnClickListener(new TaskBar.OnPanelClickListener() {

                public void onLeftClick() {
                    if (mllKeyPad.getVisibility() == View.VISIBLE) {
                        hideKeypad();
                    } else {
                        expandKeypad();
                        if(mviewTaskBarCenter != null && mDigitsMode == MODE_DEFAULT_HINT){
                        }
                    }
                }

                public void onRightClick() {
                    if(USE_CHINESE_HANDWRITE_IME){
                        // After switching search mode, expandKeypad or hideKeypad is applied again
                        // to match the current visibility, so the panel and placeholder keypad
                        // follow the new mode.
                        changeSearchMode();
                        if (mllKeyPad.getVisibility() == View.VISIBLE) {
                            expandKeypad();
                        } else {
                            hideKeypad();
                        }
                    }else{
                        viewCallHistoy();
                    }
                }


                public void onCenterClick() {
                    if (!USE_CHINESE_HANDWRITE_IME
                            || (SearchModule.HANDWRITE_SEARCH != getSearchMode()) ) {
                        callOut();
                        vibrate();
                    }
                }
            });

        }
    }

    /**
     * Sets up the IS_ESPRESSO task bar: left opens call history, right the contact list, and
     * center places a call with vibration.
     */
    private void initTaskBarForEspresso() {
        mTaskBar = (TaskBar) findViewById(R.id.dialer_task_bar);

        Resources resources = getResources();
        if (null == resources) {
            Log.w(TAG, "can not find content resources");
        }
        if (null != mTaskBar && null != resources) {
            // swallow touch events on the whole task bar
            mTaskBar.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    return true;
                }
            });

            mTaskBar.setCenterText(R.string.menu_call);
            mviewTaskBarCenter = mTaskBar.getCenterButton();
            //add to people lists' icon
            drawableAllPeopleTaskBarIcon =
                    resources.getDrawable(com.htc.R.drawable.all_people);
            //add to call history list
            drawableCallHistoryTaskBarIcon =
            resources.getDrawable(R.drawable.dialer_taskbar_button_call_history_left);
            mTaskBar.setIcon(drawableCallHistoryTaskBarIcon, TaskBar.LEFT_VIEW);
            mTaskBar.setIcon(drawableAllPeopleTaskBarIcon, TaskBar.RIGHT_VIEW);
            mTaskBar.setOnClickListener(new TaskBar.OnPanelClickListener() {

                public void onLeftClick() {
                    viewCallHistoy();

                }

                public void onRightClick() {

                    viewContactList();

                }


                public void onCenterClick() {
                    callOut();
                    vibrate();

                }
            });

        }
    }
    /**
     * Sent in onResume; resumeSocialNetworkSync below sends the matching go action in onPause.
     */
    public void pauseSocialNetworkSync() {
        Intent intent = new Intent(SIGNAL_PAUSE);
        sendBroadcast(intent);
    }

    public void resumeSocialNetworkSync() {
        Intent intent = new Intent(SIGNAL_GO);
        sendBroadcast(intent);
    }

    /**
     * Shows the missing-voicemail dialog with the background dimmed behind it and keeps it in
     * mMissingVoicemailDialog for the handler to dismiss.
     */
    private void handleMissingVoiceMailNumber() {
        // Both replies are Messages bound to mHandler. The handler dismisses the dialog and, for
        // addNumberMsg, opens the voicemail settings.
        final Message dismissMsg = Message.obtain(mHandler);
        dismissMsg.what = MSG_DONT_ADD_VOICEMAIL_NUMBER;

        final Message addNumberMsg = Message.obtain(mHandler);
        addNumberMsg.what = MSG_ADD_VOICEMAIL_NUMBER;

        mMissingVoicemailDialog = createMissingVoicemailDialog(dismissMsg, addNumberMsg);
        mMissingVoicemailDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mMissingVoicemailDialog.show();

        // The view under this id, when found, may wrap onto more than one line.
        final TextView title = (TextView) mMissingVoicemailDialog.findViewById(16908635);
        if (title != null) {
            title.setSingleLine(false);
        }
    }


    /**
     * OK and cancel both send dismissMsg, and the add button sends addNumberMsg, so the replies
     * run in mHandler rather than in the dialog callbacks.
     */
    private HtcAlertDialog createMissingVoicemailDialog(final Message dismissMsg, final Message addNumberMsg) {

        return new HtcAlertDialog.Builder(this)
        .setTitle(R.string.no_vm_number)
        .setMessage(R.string.no_vm_number_msg)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int which) {
                dismissMsg.sendToTarget();
            }

        })
        .setNegativeButton(R.string.add_vm_number_str, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                addNumberMsg.sendToTarget();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dismissMsg.sendToTarget();
            }
        })
        .create();

    }

    /**
     * Opens the phone settings page for adding a voicemail number.
     */
    private void addVoiceMailNumberPanel() {
        // The dialog is closed first, then the voicemail settings screen is opened by explicit
        // class name.
        if (mMissingVoicemailDialog != null) {
            mMissingVoicemailDialog.dismiss();
            mMissingVoicemailDialog = null;
        }
        Intent intent = new Intent("com.android.phone.CallFeaturesSetting.ADD_VOICEMAIL");
        intent.setClassName("com.android.phone","com.android.phone.CallFeaturesSetting");
        startActivity(intent);
    }

    private void dontAddVoiceMailNumber() {
        if (mMissingVoicemailDialog != null) {
            mMissingVoicemailDialog.dismiss();
            mMissingVoicemailDialog = null;
        }
    }

    /**
     * Looks up the speed dial entry at location. An entry without a contact (personId 0) dials its
     * number; one with a contact dials the prepared contact with its photo flag. Returns true only
     * when an entry was found and converted, so callers enter the digit otherwise. The cursor is
     * closed in every case.
     */
    private boolean doSpeedDial(int location) {
        boolean result = false;
        Uri uri = ContentUris.withAppendedId(SpeedDialUtils.CONTENT_URI_LOCATION, location);
        Cursor c = getContentResolver().query(uri, SpeedDialUtils.PROJECTION_MAP, null, null, null);
        if (c != null && c.moveToFirst()) {
            HtcUnionContact.SimpleContactInfo info = SpeedDialUtils.createContactInfo(c);
            if (info != null) {
                if (info.personId == 0) {
                    placeCall(info.number);
                } else {
                    info.bHasPhoto = hasPhoto(info.personId);
                    placeCall(info);
                }
                result = true;
            }
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Leaves edit mode, showing the list and hiding the cursor, and drops any pending
     * prefilled-number clear.
     */
    public void cancelEditMode() {
        if (mIsEditMode) {
            mIsEditMode = false;
            getListView().setVisibility(View.VISIBLE);
            mDigits.setCursorVisible(false);
        }
        mNeedClearText = false;
    }

    /**
     * The list adapter factory; it returns the row adapter defined below.
     */
    @Override
    protected BaseAdapter newSearchListAdapter(ArrayList<int[]> list) {
        return new DialerSearchListAdapter(mContext, R.layout.htc_dialer_list_item, list);
    }

    // Converts letters to the digits of a 12-key keypad; lowercase 'p' and 'w' are kept as pause/wait
    private String mappedTo12KeyNumber(String sNumber) {
        // Example: "CALLme" becomes "225563". Letters outside these cases, such as accented ones,
        // stay as they are.
        StringBuilder sb = new StringBuilder(sNumber);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (Character.isLetter(c)) {
                switch (c) {
                    case 'A':
                    case 'B':
                    case 'C':
                    case 'a':
                    case 'b':
                    case 'c':
                        c = '2';
                        break;
                    case 'D':
                    case 'E':
                    case 'F':
                    case 'd':
                    case 'e':
                    case 'f':
                        c = '3';
                        break;
                    case 'G':
                    case 'H':
                    case 'I':
                    case 'g':
                    case 'h':
                    case 'i':
                        c = '4';
                        break;
                    case 'J':
                    case 'K':
                    case 'L':
                    case 'j':
                    case 'k':
                    case 'l':
                        c = '5';
                        break;
                    case 'M':
                    case 'N':
                    case 'O':
                    case 'm':
                    case 'n':
                    case 'o':
                        c = '6';
                        break;
                    case 'P':
                    case 'Q':
                    case 'R':
                    case 'S':
                    case 'q':
                    case 'r':
                    case 's':
                        c = '7';
                        break;
                    case 'T':
                    case 'U':
                    case 'V':
                    case 't':
                    case 'u':
                    case 'v':
                        c = '8';
                        break;
                    case 'W':
                    case 'X':
                    case 'Y':
                    case 'Z':
                    case 'x':
                    case 'y':
                    case 'z':
                        c = '9';
                        break;
                    default:
                        break;
                }
                sb.setCharAt(i, c);
            }
        }
        return sb.toString();
    }

    /**
     * Applies avatar_photo_mask to the bitmap before setting it on the view.
     */
    private final void setRoundCornerBitmapToPhoto(ImageView imageView, Bitmap bmSrc) {
        Bitmap bmCenterCropThumbnailWithMask = ContactsUtils.getApplyMaskBitmap(getResources(), bmSrc,
                R.drawable.avatar_photo_mask);
        imageView.setImageBitmap(bmCenterCropThumbnailWithMask);
    }

    /**
     * Makes the same decisions as afterTextChanged once the formatter has rewritten the text;
     * mFormatting makes nested calls caused by those rewrites return at once. Handwriting input
     * gets no special case here.
     */
    private void handleHythenAfterTextChanged(Editable input) {
        if (!mFormatting) {
            mFormatting = true;
            if (mPhoneNumberFormatting != null) {
                mPhoneNumberFormatting.afterTextChanged(input);
            }
            if (input.length() == 0 && !mNeedClearText) {
                switchDigitsMode(MODE_DEFAULT_HINT);
                if (mDisableSmartSearch) {
                    mDisableSmartSearch = false;
                    mIsEditMode = false;
                    getListView().setVisibility(View.VISIBLE);
                    mDigits.setCursorVisible(false);
                }
            } else {
                switchDigitsMode(MODE_USER_INPUT);
            }
            if (SpecialCharSequenceMgr.handleChars(this, input.toString(), mDigits)) {
                mDigits.getText().clear();
            } else {
                adjustAccumulatorFontSize(mDigits);
                if (!mDisableSmartSearch) {
                    int length = input.length();
                    if (length > 0 && mListSearchModule != null) {
                        String keyClicked = mListSearchModule.getClicked();
                        if (keyClicked != null && keyClicked.length() >= 0) {
                            search(length, keyClicked);
                        }
                    } else {
                        search(0, null);
                    }
                    mPosOfUserSelect = -1;
                }
            }
            mFormatting = false;
        }
    }

    /**
     * In handwriting locales, toggles between search modes 1 and 2 and updates the right task bar
     * icon; elsewhere it forces mode 1 with the call history icon. The digits are then cleared,
     * which returns the field to the hint mode.
     */
    private void changeSearchMode() {
        if (USE_CHINESE_HANDWRITE_IME) {
            if (getSearchMode() != SearchModule.HANDWRITE_SEARCH) {
                setSearchMode(2);
                mTaskBar.setIcon(getResources().getDrawable(R.drawable.common_icon_toggle_handwriting_rest), TaskBar.RIGHT_VIEW);
            } else {
                setSearchMode(1);
                mTaskBar.setIcon(getResources().getDrawable(R.drawable.common_icon_toggle_keypad_rest), TaskBar.RIGHT_VIEW);
            }
        } else {
            setSearchMode(1);
            mTaskBar.setIcon(drawableCallHistoryTaskBarIcon, TaskBar.RIGHT_VIEW);
        }
        mDigits.setText(null);
    }

    /**
     * Hides the soft input only when this activity opened it, as tracked by isHandWritePadShow.
     */
    void hideHandWritePanel() {
        if (isHandWritePadShow) {
            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mDigits.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            isHandWritePadShow = false;
        }
    }

    /**
     * Focuses the digits, changes their input type and toggles the soft input; the flag stops a
     * second call from toggling it closed again.
     */
    void expandHandWritePanel() {
        if (!isHandWritePadShow) {
            mDigits.requestFocus();
            mDigits.setInputType(2465);
            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(mDigits.getWindowToken(), InputMethodManager.SHOW_IMPLICIT,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
            isHandWritePadShow = true;
        }
    }

    /**
     * true shows the placeholder keypad in place of the normal one; false restores the normal
     * keypad and hides both placeholders.
     */
    void setKeypadTransparent(boolean hide) {
        if (mNormalKeyPad != null && mHideKeyPad != null) {
            if (hide) {
                mNormalKeyPad.setVisibility(View.GONE);
                mHideKeyPad.setVisibility(View.VISIBLE);
            } else {
                mNormalKeyPad.setVisibility(View.VISIBLE);
                mHideKeyPad.setVisibility(View.GONE);
                mHideKeyPadFullScreen.setVisibility(View.GONE);
            }
        }
    }

    // Handwriting search is used for Chinese locales
    private boolean setIMEByLocale() {
        // Locale.CHINA and Locale.TAIWAN are zh_CN and zh_TW; zh_HK is compared by its string
        // form.
        Locale currentLocale = getResources().getConfiguration().locale;
        return currentLocale != null && (currentLocale.equals(Locale.CHINA) || currentLocale.equals(Locale.TAIWAN)
                || currentLocale.toString().equals("zh_HK"));
    }

    /**
     * Starts the asynchronous prefix query; the cursor arrives in QueryHandler.onQueryComplete.
     */
    private void queryIpDialCursor() {
        mQueryHandler.startQuery(IP_DIAL_QUERY_TOKEN, null, Uri.parse("content://com.android.contacts/ip_dial"),
                IP_DIAL_COLUMNS_PROJECTION, null, null, null);
    }

    /**
     * Does nothing until the prefix cursor has loaded. Otherwise a dialog lists the cursor's
     * "number" column, and a choice empties the given field and reopens the dialer in edit mode
     * with the prefix in front of the number: prefix "123" and number "4567" give "1234567".
     */
    private void editNumberWithIpDialPrefix(final String number, final EditText text) {
        if (mIpDialCursor != null) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Column 1 is "number" in IP_DIAL_COLUMNS_PROJECTION. The prefix is read from
                    // the chosen row and prepended, and the result reopens the dialer in edit mode.
                    mIpDialCursor.moveToPosition(which);
                    String prefix = mIpDialCursor.getString(1);
                    String ipDialNumber = prefix + number;
                    text.setText("");
                    editNumberBeforeCall(ipDialNumber);
                }
            };
            getResources();
            String title = getResources().getString(R.string.htc_select_ip_dial_dialog_title);
            new HtcAlertDialog.Builder(this).setTitle(title).setCursor(mIpDialCursor, listener, "number")
                    .setCancelable(true).show();
        }
    }

    private int getIpDialItemCount() {
        return mIpDialCursor != null ? mIpDialCursor.getCount() : 0;
    }

    /**
     * View holder stored as each row's tag. photoType and iconType start at -1, so the first bind
     * differs from them and applies; mbHasPhoto feeds the hasPhoto call extra.
     */
    static final class ListItemCache {
        public boolean mbHasPhoto;
        public Bitmap bitmap;
        public ImageView contactTypeView;
        public ImageView callTypeIconView;
        public TextView line1View;
        public TextView line2View;
        public View gapView;
        public TextView phoneTypeView;
        public CharArrayBuffer numberIndicator;

        public SpannableStringBuilder spannBuilder1;
        public SpannableStringBuilder spannBuilder2;

        public int numberType = 1;
        public int photoType = -1;
        public int iconType = -1;
        public ImageView actionImageView;
        public ImageView rightArrowView;
        public ImageView leftArrowView;
    }

    /**
     * Drives the DialerContactCard on IS_ESPRESSO. Its data triple points at call log entry 0, so
     * a refresh shows whatever that entry is. Tapping the card calls its number, the detail button
     * opens or adds the contact, and the button area carries the context menu.
     */
    public final class ContactCardAdapter extends SearchListAdapter {
        private DialerContactCard mContactCard = null;
        private Bitmap mBitmapPhoto = null;
        private int[] mdata = new int[3];
        private int mCallLogType = 0;
        private long mCallLogId = 0;
        private CharSequence mPersonName = null;

        private CharSequence mPhoneNumber = null;
        private CharSequence mDateTime = null;
        private ImageView mContactCardView = null;

        private boolean mForceRefreshing = false;

        View.OnClickListener mViewContactListener = new View.OnClickListener() {
            public void onClick(View v) {
                DialerItem item = (DialerItem) v.getParent();
                if (item.mPersonId > 0) {
                    if (item.isSimContact) {
                        Dialer.this.viewContactCard(item.mPersonId, true);
                    } else {
                        Dialer.this.viewContactCard(item.mPersonId, false);
                    }
                } else {
                    Dialer.this.addToContact(item.mNumber);
                }
            }
        };

        /**
         * Finds the card view in the activity's layout by the resource id, then initialises it.
         */
        public ContactCardAdapter(Context context, int resource,
                ArrayList<int[]> list) {
            super(context, resource, list);
            mContactCard = (DialerContactCard) Dialer.this.findViewById(resource);
            initailize();
        }

        /**
         * A null view is ignored and the current card is kept.
         */
        public void setContactCardView(DialerContactCard cardview) {

            if (null == cardview ) {
                return;
            }
            mContactCard = cardview;
            return;
        }

        public String getPersonName() {
            return (null != mPersonName ? mPersonName.toString() : null);
        }

        public String getPhoneNumber() {
            return  (null != mPhoneNumber ? mPhoneNumber.toString() : null);
        }

        public ImageView getContactCardView() {
            return mContactCardView;
        }

        public ViewGroup getButtonParent() {
            return mContactCard.buttonParent;
        }

        public int[] getData() {
            return mdata;
        }

        /**
         * A tap on the card reads mPhoneNumber, which refreshView fills. Registering the button
         * area is what lets onCreateContextMenu recognise the card.
         */
        private void initailize() {
            mdata[0] = Constants.DATA.ADAPTER_TYPE_CALLLOG;
            mdata[1] = 0;
            mdata[2] = -1;

            mContactCardView = mContactCard.getContactCardView();
            mContactCard.setOnClickListener(new DialerContactCard.OnCardClickListener() {
                // call button click
                public void onClickCard() {
                    Dialer.this.placeCall(mPhoneNumber.toString());
                }
                // info button click
                public void onClickDetailButton() {
                    DialerContact person = getPerson(mdata);
                    if (null != person && person.id > 0) {
                        if (person.isSimContact) {
                            Dialer.this.viewContactCard(person.id, true);
                        } else {
                            Dialer.this.viewContactCard(person.id, false);
                        }
                    } else {
                        Dialer.this.addToContact(getPhoneNumber(mdata));
                    }
                }
            });

            Dialer.this.registerForContextMenu(mContactCard.buttonParent);
            // Call refresh view to init view components
            refreshView(mdata);
            return;
        }

        public void setVisibility(int visibility) {
            mContactCard.setVisibility(visibility);
        }

        public int getVisibility() {
            return mContactCard.getVisibility();
        }

        /**
         * Redraws from the same data; refreshView decides whether anything changes.
         */
        public void forceRefreshingView() {
            mForceRefreshing = true;
            refreshView(mdata);
        }

        public void refreshView() {
            refreshView(mdata);
        }

        /**
         * Reloads the name, number, time, photo, call type, number type and detail icon from data.
         * With PERFORMANCE on, the call log id comparison is passed over and every call redraws. A
         * number without a name that classifies as type 6 takes its name from a fixed numeric
         * resource id. The detail icon shows details for a contact with id above 0 and add contact
         * otherwise.
         */
        public void refreshView(int[] data) {
            if (mContactCard != null) {
                long previousCallLogId = mCallLogId;

                mCallLogId = getPersonCallLogId(data);

                mForceRefreshing = true;

                if (PERFORMANCE && mForceRefreshing) {
                    mForceRefreshing = false;
                } else if (previousCallLogId == mCallLogId) {
                    // same call log entry, no need to refresh
                    return;
                }
                mPersonName = getPersonName(data);
                mPhoneNumber = getPhoneNumber(data);
                mDateTime = getDateTimeUsingSystemFormat(data);
                // without a name, label special numbers by their type
                if (TextUtils.isEmpty(mPersonName)
                        && !TextUtils.isEmpty(mPhoneNumber)) {
                    int numberType = PhoneUtils.getType(mPhoneNumber.toString(), Dialer.this.mVoiceMailNumber,
                            Dialer.this.mEmergencyNumbers);
                    if (6 == numberType) {
                        mPersonName = Dialer.this.getText(17040007);
                    }
                }

                mContactCard.setName(mPersonName);
                mContactCard.setNumber(mPhoneNumber);
                mContactCard.setTime(mDateTime);
                setPhoto(data);
                setCallLogType(data);


                mContactCard.setNumberType(getPhoneTypeString(data));

                DialerContact person = getPerson(data);
                if (null != person && person.id > 0) {
                    mContactCard.setDetialButton(R.drawable.contact_details_icon);
                } else {
                    mContactCard.setDetialButton(R.drawable.add_contact_icon);
                }
            }

            return;
        }

        /**
         * Formats the call log time with the system time format.
         * @param data
         * @return the formatted time, or null if there is no call log date
         */
        public String getDateTimeUsingSystemFormat(int[] data) {
            long calltime = getPersonCallLogDate(data);

            String dateTimeStr;

            // Formats with the user's 12 or 24 hour setting; a date of 0 means there is no call
            // log entry and gives null.
            if (calltime != 0) {
                    DateFormat
                            timeFormatter = android.text.format.DateFormat
                            .getTimeFormat(mContext);
                    dateTimeStr = timeFormatter.format(new Date(calltime));
                    SimpleDateFormat format = new SimpleDateFormat("MM/dd");
                    format.format(new Date(calltime));
            } else {
                dateTimeStr = null;
            }
            return dateTimeStr;
        }

        /**
         * SIM contacts, missing contacts and contacts without a photo id above 0 get stock
         * drawables; others load a thumbnail. The previous bitmap is recycled only when a
         * different one replaces it.
         */
        private void setPhoto(int[] data) {
            int photoType = -1;
            DialerContact person = getPerson(data);

            if (null == person) {
                photoType = PhotoUtils.PHOTO_TYPE_DEFAULT;
            } else if (person.isSimContact) {
                photoType = PhotoUtils.PHOTO_TYPE_SIM;
            } else if (person.photoId <= 0) {
                photoType = PhotoUtils.PHOTO_TYPE_DEFAULT;
            }

            if (photoType != -1) {

                mContactCard.setPhoto(Dialer.this.mPhotoUtility.getPhotoDrawableByType(photoType));

            } else {
                Bitmap bitmap = HtcContactsContract
                        .ThumbnailsSequence.loadThumbnail(person.photoId, null);
                if (mBitmapPhoto != bitmap) {
                    if (null != mBitmapPhoto) {
                        mBitmapPhoto.recycle();
                    }
                    mBitmapPhoto = bitmap;
                    mContactCard.setPhoto(new BitmapDrawable(mContext.getResources(), mBitmapPhoto));
                }
            }
        }

        /**
         * Updates the icon only when the type changed. Incoming, outgoing and missed map to their
         * icons, and anything else asks for type -1. Without a drawable the icon is hidden.
         */
        private void setCallLogType(int[] data) {
            int callLogType = getPersonCallLogType(data);

            if (callLogType != mCallLogType) {
                mCallLogType = callLogType;
                Drawable drawable = null;

                switch (callLogType) {
                    case CallLog.Calls.INCOMING_TYPE:
                        drawable = Dialer.this.mPhotoUtility.getIconDrawableByType(PhotoUtils.ICON_TYPE_INCOMING);
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        drawable = Dialer.this.mPhotoUtility.getIconDrawableByType(PhotoUtils.ICON_TYPE_OUTGOING);
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        drawable = Dialer.this.mPhotoUtility.getIconDrawableByType(PhotoUtils.ICON_TYPE_MISSED);
                        break;
                    default:
                        drawable = Dialer.this.mPhotoUtility.getIconDrawableByType(-1);
                        break;
                }

                if (null != drawable) {
                    mContactCard.setCallTypeIcon(drawable, callLogType);
                    mContactCard.getCallLogTypeIcon().setVisibility(View.VISIBLE);
                    drawable.setCallback(null);
                } else if (null != mContactCard.getCallLogTypeIcon()) {
                    mContactCard.getCallLogTypeIcon().setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Extras of the selected row, kept between the selection and the call; clean resets every
     * field so a failed read leaves nothing stale.
     */
    class ExtraInfoForSelectedPhoneIntent {
        String sNumber;
        String sName;
        String sId;
        boolean bHasPhoto;
        int sNumberType;

        public void clean() {
            sNumber = null;
            sName = null;
            sId = null;
            bHasPhoto = false;
            sNumberType = 0;
        }
    }

    /**
     * Receives asynchronous results; only the IP dial query is handled.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        /**
         * Keeps the cursor of the IP dial prefix query.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Results that arrive after finishing has begun are dropped.
            if (isFinishing()) {
                return;
            }

            switch (token) {
            case IP_DIAL_QUERY_TOKEN:
                if (null != cursor) {
                    // The activity manages the cursor's lifecycle from here on.
                    startManagingCursor(cursor);
                    mIpDialCursor = cursor;
                }
                break;

            default:
                break;
            }

        }

    }

    /**
     * Adapter for the list rows. The action icon's listener adds unknown numbers as contacts,
     * opens the unknown-contact view for special numbers and opens the contact card otherwise.
     */
    private final class DialerSearchListAdapter extends SearchListAdapter {
        View.OnClickListener mViewContactListener = new View.OnClickListener() {
            public void onClick(View v) {
                DialerItem item = (DialerItem) v.getParent();
                ListItemCache cache = (ListItemCache) item.getTag();
                boolean isSpecialNumber = PhoneUtils.isSpecialType(cache.numberType);

                boolean isN11Number = false;

                if (item.mPersonId <= 0 && !isSpecialNumber && !isN11Number) {
                    Dialer.this.addToContact(item.mNumber);
                } else if (isSpecialNumber || isN11Number) {
                    Dialer.this.viewUnknownContactCard(item.mNumber);
                } else {
                    if (item.isSimContact) {
                        Dialer.this.viewContactCard(item.mPersonId, true);
                    } else {
                        Dialer.this.viewContactCard(item.mPersonId, false);
                    }
                }
            }
        };

        public DialerSearchListAdapter(Context context, int resource, ArrayList<int[]> list) {
            super(context, resource, list);
        }

        /**
         * Inflates a row and its ListItemCache once per recycled view. Bind errors are printed and
         * the row is returned as it is, so one bad row does not break the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                try {
                    view = mInflater.inflate(mLayoutId, parent, false);
                    ListItemCache cache = new ListItemCache();
                    cache.numberIndicator = new CharArrayBuffer(32);

                    cache.line1View = (TextView) view.findViewById(android.R.id.text1);
                    cache.line2View = (TextView) view.findViewById(android.R.id.text2);
                    cache.phoneTypeView = (TextView) view.findViewById(android.R.id.hint);

                    cache.actionImageView = (ImageView) view.findViewById(R.id.actionIcon);
                    cache.rightArrowView = (ImageView) view.findViewById(R.id.rightArrow);
                    cache.leftArrowView = (ImageView) view.findViewById(R.id.leftArrow);

                    cache.contactTypeView = (ImageView) view.findViewById(R.id.contact_type_photo);
                    cache.callTypeIconView = (ImageView) view.findViewById(R.id.call_type_icon);

                    cache.gapView =  view.findViewById(R.id.number_type_gap);

                    if (cache.actionImageView != null) {
                        cache.actionImageView.setOnClickListener(mViewContactListener);
                     }
                     view.setTag(cache);
                } catch (Exception e) {
                    e.printStackTrace();
                    return view;
                }
            } else {
                view = convertView;
            }
            try {
                bindView(view, mList.get(position));
            } catch (Exception e) {
                e.printStackTrace();

            }

            return view;
        }

        /**
         * Fills one row. A missing name becomes a fixed resource string for number type 6 and the
         * platform's unknown name otherwise. Types 2, 3 and 4 hide the number line. On IS_ESPRESSO
         * only the line that carries the match (a SpannableString) stays, with the number shown
         * instead when the name is missing or equals it. Arrows appear for contacts with more than
         * one phone, and null pointer errors are logged.
         */
        @Override
        protected final void bindView(View v, int[] data) {
            try{
            ListItemCache cache = (ListItemCache) v.getTag();
            TextView line1View = cache.line1View;
            TextView line2View = cache.line2View;
            TextView phoneTypeView = cache.phoneTypeView;
            ImageView actionImageView = cache.actionImageView;
            ImageView rightArrowView = cache.rightArrowView;
            ImageView leftArrowView = cache.leftArrowView;

            final DialerContact person = getPerson(data);
            final String personName = getPersonName(data);
            final String phoneNumber = getPhoneNumber(data);
            final int phoneCount = getPersonPhonesCount(data);
            DialerItem dialerView = (DialerItem) v;

            // Pass data to DialerItem
            if (null != data) {
                // The DialerItem keeps the id, number and SIM flag for mViewContactListener.
                dialerView.setPersonId(null == person ? 0 : person.id);
                dialerView.setNumber(phoneNumber);
                dialerView.setIsSimContact(null == person ? false : person.isSimContact);
            }

            int numberType = PhoneUtils.getType(phoneNumber, Dialer.this.mVoiceMailNumber,
                    Dialer.this.mEmergencyNumbers);
            cache.numberType = numberType;
            boolean isN11number = false;
            String nameN11 = null;

            if (null == line1View) {
                throw new IllegalStateException("View must contain a TextView named text1");
            }

            CharSequence name;
            if (TextUtils.isEmpty(personName)) {
                if (6 == numberType) {
                    name = Dialer.this.getText(17040007);
                } else {
                    name = Dialer.this.getText(android.R.string.unknownName);
                }
            } else {
                name = getPersonNameMarked(data);
            }

            if (isN11number) {
                name = nameN11;
            }

            // show only the line that carries the match
            if (BaseSmartSearchList.IS_ESPRESSO ) {
                if (name instanceof SpannableString) {
                    line1View.setVisibility(View.VISIBLE);
                } else {
                    line1View.setVisibility(View.GONE);
                }
            }

            line1View.setText(name);

            if (null != line2View) {
                 // Color Marked the number if needed.
                 dialerView.setMarkedNumber(line2View, phoneNumber);

                 CharSequence number = getPhoneNumberMarked(data);
                 if (2 == numberType
                        || 3 == numberType
                        || 4 == numberType) {
                     line2View.setVisibility(View.GONE);
                 } else {

                         if (BaseSmartSearchList.IS_ESPRESSO) {

                             if (number instanceof SpannableString && line1View.getVisibility() != View.VISIBLE) {
                                 line2View.setVisibility(View.VISIBLE);
                             } else if (null == personName) {
                                 line2View.setVisibility(View.VISIBLE);
                                 line1View.setVisibility(View.GONE);
                             } else if (personName.equals(phoneNumber)) {
                                 line2View.setVisibility(View.VISIBLE);
                                 line1View.setVisibility(View.GONE);
                             } else {

                                 line2View.setVisibility(View.GONE);
                             }

                         } else {
                             line2View.setVisibility(View.VISIBLE);
                         }

                         line2View.setText(number);
                 }

                 // SIM contacts show no phone type label, and the gap view follows whether the
                 // label is empty.
                 String connectType = dialerView.isSimContact ? null : getPhoneTypeString(data);
                updateGapView(cache.gapView, connectType);
                phoneTypeView.setText(connectType);

            }
            // Reset before setPhoto so a recycled row does not keep the previous row's flag.
            cache.mbHasPhoto = false;
            if (null == person) {
                setPhoto(data, com.htc.R.drawable.common_icon_default_avatar, cache);
            } else {
                setPhoto(data, com.htc.R.drawable.common_icon_default_avatar, cache);
            }

            rightArrowView.setVisibility(phoneCount > 1 ? View.VISIBLE : View.INVISIBLE);
            leftArrowView.setVisibility(phoneCount > 1 ? View.VISIBLE : View.INVISIBLE);

            if (null != actionImageView) {
                // Unknown, non-special numbers get the add action; every other row gets the view
                // action.
                if ((null == person) && !isN11number && !PhoneUtils.isSpecialType(numberType)) {
                    Dialer.this.mPhotoUtility.setActionDrawableByType(actionImageView, PhotoUtils.ICON_ACTION_ADD);
                } else {
                    Dialer.this.mPhotoUtility.setActionDrawableByType(actionImageView, PhotoUtils.ICON_ACTION_VIEW);
                }
            }
            } catch (NullPointerException ne) {
                Log.e(TAG, "catch null pointer exception", ne);
           }
        }

        /**
         * Hides the gap when there is no label and shows it when there is one, changing visibility
         * only when it differs.
         */
        private void updateGapView(View gapView, String connectType){
            if (null != gapView) {
                if (TextUtils.isEmpty(connectType)) {
                    if (View.VISIBLE == gapView.getVisibility()) {
                        gapView.setVisibility(View.GONE);
                    }
                } else {
                    if (View.GONE == gapView.getVisibility()) {
                        gapView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Picks the row photo: SIM contacts get the SIM type, unknown rows the default, and
         * contacts their own photo through updateImageView. Incoming, outgoing and missed call log
         * types map to icons, and other types pass -1 to updatePhotoType.
         */
        public void setPhoto(int[] data, int defaultContactIconResId, ListItemCache cache) {
            int newIconType = -1;
            boolean bIsUnknown = false;
            boolean bIsSim = false;
            int nCallLogType = getPersonCallLogType(data);
            DialerContact person = getPerson(data);
            bIsUnknown = (null == person);
            if (!bIsUnknown) {
                bIsSim = person.isSimContact;
            }

            if (!bIsSim) {
                if (bIsUnknown) {
                    Dialer.this.updateImage(cache, null, PhotoUtils.PHOTO_TYPE_DEFAULT);
                } else {
                    Dialer.this.updateImageView(cache.contactTypeView, cache,
                            defaultContactIconResId, person.photoId);
                }
            } else {
                Dialer.this.updateImage(cache, null, PhotoUtils.PHOTO_TYPE_SIM);
            }

            if (CallLog.Calls.INCOMING_TYPE == nCallLogType) {
                newIconType = PhotoUtils.ICON_TYPE_INCOMING;
            } else if (CallLog.Calls.OUTGOING_TYPE == nCallLogType) {
                newIconType = PhotoUtils.ICON_TYPE_OUTGOING;
            } else if (CallLog.Calls.MISSED_TYPE == nCallLogType) {
                newIconType = PhotoUtils.ICON_TYPE_MISSED;
            }
            Dialer.this.updatePhotoType(newIconType, cache);

        }
        /**
         * Returns the number of row 0 when it is a call log row, else null. The lookup copies the
         * type and index and sets the third slot to -1.
         */
        public String getLastDialNumber() {
            int[] data = (int[]) Dialer.this.getListView().getItemAtPosition(0);
            String lastdialnum = null;
            if (data != null && data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG) {
                int[] dataDial = new int[3];
                dataDial[0] = data[0];
                dataDial[1] = data[1];
                dataDial[2] = -1;
                lastdialnum = getPhoneNumber(dataDial);
            }
            return lastdialnum;
        }

        /**
         * Returns a prepared call intent for row 0 when it is a call log row, else null. For a
         * contact with id above 0 it adds the contact id, name, photo flag, number and number
         * type.
         */
        public Intent getLastDialIntent() {
            Intent result = null;
            int[] data = (int[]) Dialer.this.getListView().getItemAtPosition(0);
            if (data != null && data[0] == Constants.DATA.ADAPTER_TYPE_CALLLOG) {
                int[] dataDial = new int[3];
                dataDial[0] = data[0];
                dataDial[1] = data[1];
                dataDial[2] = -1;
                result = getLastDialPhoneIntent(dataDial);
                long personId = getPersonId(dataDial);
                if (0 < personId && null != result) {
                    String sName = getPersonName(dataDial);
                    boolean bHasPhoto = Dialer.this.hasPhoto(personId);

                    result.putExtra("personId", String.valueOf(personId));
                    if (!TextUtils.isEmpty(sName)) {
                        result.putExtra("name", sName);
                    }

                    if (true == bHasPhoto) {
                        result.putExtra("hasPhoto", bHasPhoto);
                    }
                    String phoneNumber = getPhoneNumber(dataDial);
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        result.putExtra("number", phoneNumber);
                        result.putExtra("numberType", getPhoneType(dataDial));
                    }
                }
            }
            return result;

        }

    }

}
