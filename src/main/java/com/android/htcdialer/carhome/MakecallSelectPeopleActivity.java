package com.android.htcdialer.carhome;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ServiceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.HtcContactsContract;
import android.provider.HtcUnionContact;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.htccontacts.indicator.IndicatorResult;
import com.android.htccontacts.indicator.IndicatorResultListener;
import com.android.htccontacts.indicator.PersonIndicatorRequest;
import com.android.htcdialer.DialerService;
import com.android.htcdialer.R;
import com.android.htcdialer.search.DialerCallLog;
import com.android.htcdialer.search.DialerContact;
import com.android.htcdialer.search.DialerPhone;
import com.android.htcdialer.util.PhotoUtils;
import com.android.internal.telephony.ITelephony;
import com.htc.util.phone.DialUtils;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class MakecallSelectPeopleActivity extends Activity {

	private static final String LOG_TAG = "Carhome SelectList";
    private static final boolean localLOGV = true;
    private static final int MAXIMUN_NOTIFICATION = 99;

	/**
	 * Message.what codes for mUiHandler. With KEY_UPDATE_FAVORITES, arg1 carries a count of loaded
	 * entries or rows, and 0 closes the activity. With KEY_UPDATE_CURSOR, obj carries the cursor
	 * delivered to QueryHandler.
	 */
	private static final int KEY_QUERY_NOTIFICATION = 6666;
	private static final int KEY_ADD_NOTIFICATION = 6667;
	private static final int KEY_UPDATE_NOTIFICATION = 6668;
	private static final int KEY_ACTIVITY_RESUMED = 6669;
	private static final int KEY_UPDATE_FAVORITES = 6670;
    private static final int KEY_UPDATE_CURSOR = 6672;
	private static final int KEY_UI_INITIALIZED = 6675;
	private static final int KEY_REQUERY_CURSOR = 6676;
    private static final int KEY_UPDATE_PHONEINFO = 6677;
    
	/**
	 * Query tokens for QueryHandler. renewCursor cancels any query with the same token that has
	 * not started yet before it starts a new one, so stacked requeries of one mode do not all run.
	 */
	private static final int TOKEN_FAVORITE = 7777;
	private static final int TOKEN_RECENTCALLS = 8888;
	// How many items are read before each list update
    private static final int PEOPLE_UPDATE_FIRST_QUERY = 10;    
    /**
     * During setCursor the list is refreshed when the running count reaches
     * PEOPLE_UPDATE_FIRST_QUERY and then at every multiple of PEOPLE_UPDATE_ITEMS, that is after
     * 10, 20, 40, 60 rows and so on.
     */
    private static final int PEOPLE_UPDATE_ITEMS = 20;
    private static final int PEOPLE_UPDATE_PHONE_TYPE = 15;

    private MyListView mMyListView;	
    
    private TextView mLoading;
    private ImageView mCheckAction;
	protected PhotoUtils mPhotoUtility;
	
	private LayoutInflater mInflater;
	
    /**
     * Read once from the launching intent in onCreate, defaulting to DISPLAY_MODE_FAVORITE, and
     * never changed afterwards. It selects the query in renewCursor, the column set in
     * cacheColumnIndices and the branches taken in setCursor, extractData, callEntry and
     * launchDefaultAction.
     */
    private Long mDisplayModeFlag;

	/**
	 * Target size in pixels of decoded contact photos, read from dimension resources in onCreate
	 * and passed to getScaledCenterCropBitmap.
	 */
	private int mPhotoSizeX;
	private int mPhotoSizeY;
	
    private QueryHandler mQueryHandler;
    
    private ContentResolver mContentResolver;
    
    /**
     * Most recent cursor delivered to QueryHandler. It is closed when the next one arrives and in
     * onDestroy, unless setCursor has already closed it.
     */
    private Cursor mCursor;
    private boolean mFavoritesChanged = false;
    private boolean mContentChanged = false;
    /**
     * True from onResume to onPause. The load loops in setCursor and extractFavorites check it
     * before every row and stop when it is false, and getView then returns views unchanged.
     */
    private boolean mIsShown = false;
    private boolean mCursorTerminated = false;
    /**
     * Set in onDestroy. A load loop that is still running sees it, clears it again and returns at
     * once.
     */
    private boolean mWidgetDestroy = false;
    /**
     * Set on every onResume and whenever a load is cut short. KEY_ACTIVITY_RESUMED requeries when
     * it is set, and the requery thread clears it once renewCursor returns.
     */
    private boolean mNeedRefreshCursor = false;
    /**
     * When set, the next KEY_UPDATE_CURSOR goes to extractFavorites instead of setCursor.
     * extractFavorites then restarts at row 0 and replaces mContactAry entries in place.
     */
    private boolean mNeedUpdateFavorites = false;
    /**
     * False until the first KEY_UI_INITIALIZED. onResume uses it to choose between the first-load
     * message and KEY_ACTIVITY_RESUMED.
     */
    private boolean mInitialize = false;
    private int mTotalItemCount = 0;
    private int mScrollState = 0;
    private int mCurrentListItemIndex = 0;
    private int mCurrentListLastItemIndex = 0;
    
    /**
     * Column positions filled by cacheColumnIndices from the first delivered cursor. They stay -1
     * until then, and QueryHandler treats mPeopleIDColumn == -1 as the sign that they still need
     * filling. In call log mode they are fixed positions in CALL_LOG_PROJECTION.
     */
    private int mPeopleIDColumn = -1;
    private int mPeopleStarredColumn = -1;
    private int mPeopleNameColumn = -1;
    private int mPeopleNameLookup = -1;
    private int mPeopleDefaultActionColumn = -1;
    private int mPhotoColumn = -1;
    private int mPhotoDataColumn = -1;
    private int mFaceBookDataColumn = -1;
    private int mHasPhoneNumber = -1;
    /**
     * True makes each row hold three contacts (lcontact, ccontact, rcontact) instead of two.
     * prepareContactPair, getView, getContact and onIndicatorResult all branch on it, so the flag
     * must not change once rows exist.
     */
    private boolean mOrientationChange=false;
    private int mCallLogPhoneTypeColumn = -1;
    private int mCallLogPhoneNumberTypeColumn = -1;
    private int mCallLogPhoneDisplayNameColumn = -1;
    /**
     * Row count of the cursor last handled by setCursor. A new cursor with the same count is taken
     * as unchanged: setCursor closes it and keeps the current mContactAry.
     */
    private int mCursorCount = 0;
    /**
     * Next row setCursor would process. It is saved when a load stops because the activity was
     * hidden.
     */
    private int mProcessIndex = 0;
    /**
     * Next row extractFavorites will replace. It is reset to 0 whenever KEY_UPDATE_CURSOR routes
     * to extractFavorites.
     */
    private int mProcessFavoriteIndex = 0;
    
    public DialerCallLog callLog = null;
	public DialerContact contact = null;

    /**
     * Flat list of loaded people in display order, read and written on the main thread.
     * prepareContactPair regroups it into mContactPairAry rows, which the adapter copies on each
     * updateList.
     */
    private ArrayList<ContactInfo> mContactAry = new ArrayList<ContactInfo>();
    private ArrayList<ContactPair> mContactPairAry = new ArrayList<ContactPair>();    
    /* Defined the column index of the callLog cursor */
    static final String[] CALL_LOG_PROJECTION = new String[] {
		"_id", //0
    	"number", //1
    	"date", //2
    	"duration", //3
    	"type", //4
    	"name", //5
    	"numbertype", //6
    	"numberlabel", //7
    	"raw_contact_id", //8
    	"photo_id", //9
    	"display_name", //10
    	"account_type", //11
    	"contact_id"  //12
    };
    
    private static long WAIT_TIME_UI = 100;
    /**
     * Positions of columns in CALL_LOG_PROJECTION, used to read the recent-calls cursor directly.
     * They must stay in step with that array's order: for example NUMBER_COLUMN_INDEX 1 is
     * "number" and CONTACT_ID_COLUMN_INDEX 12 is "contact_id".
     */
    private static final int NUMBER_COLUMN_INDEX = 1;
    private static final int CALL_TYPE_COLUMN_INDEX = 4;
    private static final int CALLER_NAME_COLUMN_INDEX = 5;
    private static final int CALLER_NUMBERTYPE_COLUMN_INDEX = 6;
    private static final int CALLER_NUMBERLABEL_COLUMN_INDEX = 7;
    private static final int PHOTO_COLUMN_INDEX = 9;
    private static final int DATE_COLUMN_INDEX = 2;
    private static final int DURATION_COLUMN_INDEX = 3;
    private static final int RAW_CONTACT_ID_COLUMN_INDEX = 8;
    private static final int CONTACT_ID_COLUMN_INDEX = 12;
    private static final int ID_COLUMN_INDEX = 0;
    private static final int DISPLAY_NAME_COLUMN_INDEX = 10;
    private static final int ACCOUNT_TYPE_COLUMN_INDEX = 11;
	public Context mContext;
    
    private static final Uri DIALER_CALLLOGS_URI = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "dialer/calllogs");
	private static final String[] CALLLOGS_PROJECTION = new String[] {
        "_id",
        "number", 
        "date",
        "type",
    };
	/**
	 * Case-insensitive order by name, used by sortContacts for the named favorite and contact
	 * lists. Every name must be non-null; reloadCalllog sends contacts with a null name to the
	 * anonymous lists, which sort by number.
	 */
	private static final Comparator<DialerContact> nameComparator = new Comparator<DialerContact>() {
        public int compare(DialerContact o1, DialerContact o2) {
            return o1.name.compareToIgnoreCase(o2.name);
        }
    };
	/**
	 * Plain string order of each contact's first phone number, so "+1..." sorts before "0..."
	 * because '+' precedes '0'. Every contact sorted this way must have at least one phone.
	 */
	private static final Comparator<DialerContact> numberComparator = new Comparator<DialerContact>() {
		public int compare(DialerContact o1, DialerContact o2) {
			return o1.phones.get(0).number.compareTo(o2.phones.get(0).number);
		}
    };
	/**
	 * Per distinct call log number: the id of its first row and the contact data from that row.
	 * reloadCalllog builds it, MapContactInfo reads it, and setCursor drops it once the list is
	 * built.
	 */
	public static ArrayList<DialerRawId> ConRawId = null;
	public static ArrayList<Integer> cacheCallLogsIndex = null;
	public static ArrayList<DialerCallLog> cacheCallLogs = null;
	public static ArrayList<DialerContact> cacheFavorite = null;
    public static ArrayList<DialerContact> cacheContacts = null;
    public static ArrayList<DialerContact> cacheFavoriteAnonymous = null;
	public static ArrayList<DialerContact> cacheContactsAnonymous = null;
	
    /**
     * Newest first: a larger date sorts earlier, so dates 300, 100, 200 become 300, 200, 100.
     */
    private static final Comparator<DialerCallLog> dateComparator = new Comparator<DialerCallLog>() {
		public int compare(DialerCallLog o1, DialerCallLog o2) {
			return o1.date > o2.date ? -1 : o1.date < o2.date ? 1 : 0;
		}
    };
	private boolean isReadyToHandleQueryMessage;

	/**
	 * Created as a field of the activity, so it runs on the main thread. All list and adapter
	 * changes go through it, while query starts and the phone lookup pass run on short-lived
	 * threads that post back here.
	 */
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by onIndicatorResult after a contact's count changes. It rebuilds the rows
			// and rebinds the adapter.
			case KEY_UPDATE_NOTIFICATION:
				Log.d(LOG_TAG, "handleUiMessage: KEY_UPDATE_NOTIFICATION");
				if(mIsShown && mMyListView != null){
					mMyListView.prepareContactPair();
					mMyListView.updateList(null);
				}
				break;
			// onResume sets mNeedRefreshCursor just before posting this, so a resume that is still
			// shown when this is handled always requeries. A favorites change also forces
			// mInitialize.
			case KEY_ACTIVITY_RESUMED:
				Log.v(LOG_TAG, "handleMessage: KEY_ACTIVITY_RESUMED: mContentChanged: " + mContentChanged);
				if(mIsShown){
					isReadyToHandleQueryMessage = true;
					if(mFavoritesChanged || mNeedRefreshCursor){
						if(mFavoritesChanged){
							mInitialize = true;
							mFavoritesChanged = false;
						}
						// The pending requery is removed before a new one is posted, so at most
						// one KEY_REQUERY_CURSOR waits in the queue.
						if(mUiHandler.hasMessages(KEY_REQUERY_CURSOR)){
							mUiHandler.removeMessages(KEY_REQUERY_CURSOR);
						}
						mUiHandler.sendEmptyMessage(KEY_REQUERY_CURSOR);
					}
				}
				break;
			// arg1 0 means the query gave nothing to show, and setDefaultItem closes the activity.
			// For example, an empty cursor in setCursor posts 0 here. Any other value rebinds the
			// adapter from mContactPairAry.
			case KEY_UPDATE_FAVORITES:
				Log.d(LOG_TAG, "handleUiMessage: KEY_UPDATE_FAVORITES");
				if(mIsShown && mMyListView != null){
					if(msg.arg1 == 0){
						mMyListView.setDefaultItem();
					}else{
						mMyListView.updateList(null);
					}
					mFavoritesChanged = false;
				}
				break;
			// setCursor runs here on the main thread, so the whole row-by-row load, including
			// photo decoding and the per-row photo queries of call log mode, happens on it. The
			// cursor in obj is the one QueryHandler stored in mCursor.
			case KEY_UPDATE_CURSOR:
				Log.d(LOG_TAG, "handleMessage: KEY_UPDATE_CURSOR");
				if(mMyListView != null){
					if(mNeedUpdateFavorites){
						mNeedUpdateFavorites = false;
						mProcessFavoriteIndex = 0;
						mMyListView.extractFavorites((Cursor)msg.obj);
					}else{
						mMyListView.setCursor((Cursor)msg.obj, true);
					}
				}
				break;
			case KEY_UI_INITIALIZED:
				Log.d(LOG_TAG, "handleMessage: KEY_UI_INITIALIZED");
				if(mIsShown){
					mInitialize = true;
					if(mUiHandler.hasMessages(KEY_REQUERY_CURSOR)){
						mUiHandler.removeMessages(KEY_REQUERY_CURSOR);
					}
					mUiHandler.sendEmptyMessage(KEY_REQUERY_CURSOR);
				}
				break;
			// renewCursor only starts an asynchronous query, so this thread ends quickly.
			// mNeedRefreshCursor is cleared once the query has been started, not when its results
			// arrive.
			case KEY_REQUERY_CURSOR: {
				Log.d(LOG_TAG, "handleMessage: KEY_REQUERY_CURSOR");
				Thread thread = new Thread(new Runnable() {
					public void run() {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
						renewCursor();
						mNeedRefreshCursor = false;
					}
				});
				thread.start();
				break;
			}
			// Contacts mode only. For each contact with neither a primary number nor a number
			// type, looks up phone numbers on a background thread. The list is refreshed at items
			// 0, 15, 30 and so on, and once at the end. The pass stops as soon as the display mode
			// is not 0. The pass walks a copy of the list taken here, so a load or onDestroy that
			// replaces or clears mContactAry on the UI thread leaves it whole.
			case KEY_UPDATE_PHONEINFO: {
				Log.d(LOG_TAG, "handleMessage: KEY_UPDATE_PHONEINFO");
				final ArrayList<ContactInfo> contacts = mContactAry == null ? null : new ArrayList<ContactInfo>(mContactAry);
				Thread thread = new Thread(new Runnable() {
					public void run() {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						if(contacts == null){
							return;
						}
						Log.d(LOG_TAG, "mContactAry size = " + contacts.size());
						for(int i = 0; i < contacts.size(); i++){
							ContactInfo item = contacts.get(i);
							if(item == null){
								continue;
							}
							if(mDisplayModeFlag != Constants.DISPLAY_MODE_FAVORITE){
								break;
							}
							// Only entries with no cached primary number and no number type are
							// looked up. CheckDefaultAction with true may call queryPhoneNumbers
							// and store the pick on the item.
							if(TextUtils.isEmpty(item.strPrimaryNum) && item.number_type <= 0){
								CheckDefaultAction(item.action, item, true);
							}
							if(mIsShown && mMyListView != null && i % PEOPLE_UPDATE_PHONE_TYPE == 0){
								// arg1 is the copy's size, which is above 0 whenever the loop body
								// runs, so these refreshes rebind the adapter rather than close
								// the activity.
								mUiHandler.sendMessage(mUiHandler.obtainMessage(KEY_UPDATE_FAVORITES, contacts.size(), 0));
							}
						}
						// With an empty copy the loop does nothing, and this message carries 0,
						// which closes the activity through setDefaultItem.
						if(mIsShown && mMyListView != null){
							mUiHandler.sendMessage(mUiHandler.obtainMessage(KEY_UPDATE_FAVORITES, contacts.size(), 0));
						}
					}
				});
				thread.start();
				break;
			}
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Android 15's window tracks no search key press, and its release opens the search only
		// after a tracked press.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			event.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
	public boolean onSearchRequested() {
		    // handleSearch as written here returns true, so the contacts search activity opens and
		    // the superclass handling is never reached.
		    return handleSearch() ? true : super.onSearchRequested();
	}

	protected boolean handleSearch() {
		Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
		// FLAG_ACTIVITY_SINGLE_TOP reuses the search activity if it is already on top of its task
		// instead of stacking another one.
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		searchIntent.setData(Contacts.CONTENT_URI);
		startActivity(searchIntent);
		return true;
	}

    /**
     * Places the call for one tapped contact. In recent-calls mode the number is contact.action
     * and strDialNumber is ignored; a blank number or "-1", "-2" or "-3" returns without dialing.
     * In other modes strDialNumber is dialed and must be non-empty. The contact id, name and photo
     * flag go along as extras only when pid is positive, so a call log entry without a contact
     * (pid 0) carries none.
     */
    private void callEntry(ContactInfo contact, String strDialNumber){
    	String action = null;
    	if(mDisplayModeFlag == Constants.DISPLAY_MODE_RECENT_CALLS){
    	  	if(contact.action != null){
		    	action  =  contact.action;
		    	if ((TextUtils.isEmpty(contact.action)) ||
		    		(contact.action.equals("-1")) ||
		    		(contact.action.equals("-2")) ||
		    		(contact.action.equals("-3"))){
		    		return;
		    	}
				
		    	long type = contact.call_type;
		    	boolean startsWithPlus = action.startsWith("+");
		    	// Incoming and missed calls without a leading "+" go through getBetterNumberFromContacts,
		    	// which returns the logged number.
		    	if( (!startsWithPlus) && ((type == CallLog.Calls.INCOMING_TYPE) || (type == CallLog.Calls.MISSED_TYPE)) ){
		    		action = getBetterNumberFromContacts(contact);
		    	}
	    	}	    	
    	}else{
    		if (TextUtils.isEmpty(strDialNumber)){
	    		return;
	    	}
    		action = strDialNumber;
    	}
 	    // Uri.fromParts encodes the number as the scheme-specific part, so characters such as '#'
 	    // stay part of the number instead of starting a fragment.
 	    Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.fromParts("tel", action, null));
 	    // NEW_TASK and EXCLUDE_FROM_RECENTS keep the call screen out of this activity's task and
 	    // out of the recents list.
 	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
 	    
 	    long personID = contact.pid;
 	    String strName = contact.name;
 	    String strPhotoID = contact.PhotoId;
 	    
 	    if (personID > 0) {
 	    	intent.putExtra("personId", String.valueOf(personID));
			if (!TextUtils.isEmpty(strName)) {
				intent.putExtra("name", strName);
			}
			if (!TextUtils.isEmpty(strPhotoID)) {
				intent.putExtra("hasPhoto", true);
			}
	    }
 	    DialUtils.callDirectly(intent);
    }
    
    private String getBetterNumberFromContacts(ContactInfo contact){
    	// No better number is looked up; the call log number is used
		String betterNumber = null;
		
    	if (!TextUtils.isEmpty(betterNumber)){
			return betterNumber;
		}		
		return contact.action;
    }

    /**
     * Copies the six cache references into DialerService's static fields. The lists are shared by
     * reference, so later changes to the caches show through DialerService. The lock is this
     * activity instance.
     */
    private synchronized void applyResult() {
    	DialerService.mCallLogs = cacheCallLogs;
    	DialerService.mCallLogsIndex = cacheCallLogsIndex;
    	DialerService.mFavorite = cacheFavorite;
    	DialerService.mFavoriteAnonymous = cacheFavoriteAnonymous;
    	DialerService.mContacts = cacheContacts;
    	DialerService.mContactsAnonymous = cacheContactsAnonymous;
    	Log.i(LOG_TAG, "applyResult - mCallLogs" +DialerService.mCallLogs);	
    }
    
    private void sortCallLogs(ArrayList<DialerCallLog> callLogs) {
		Collections.sort(callLogs, dateComparator);
    }
    
	/**
	 * Takes the PhotoUtils instance once. releasePhotoUtility only drops this reference.
	 */
	private void preparePhotoUtility(){
		if(mPhotoUtility == null){
			mPhotoUtility = PhotoUtils.getUtility();
		}
	}
	
	private void releasePhotoUtility(){
		if(mPhotoUtility != null){
			mPhotoUtility = null;
		}
	}
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
		// The window feature must be requested before setContentView. Here it and the portrait
		// lock are both set before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(icicle);
		
		Log.i(LOG_TAG, "onCreate - ContactSetting");

		// A display turned 90 or 270 degrees shows three contacts per row instead of two. The flag
		// is read only here.
		if((getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_90) ||(getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_270) ){
			mOrientationChange=true;
		}else{
			mOrientationChange= false;
		}
		setContentView(R.layout.makecall_activity);

		mContext = this;	
		// MyListView is created in code and added under LL_list. Its constructor sets the adapter,
		// so the adapter exists before the first KEY_UPDATE_FAVORITES arrives.
		mMyListView = new MyListView(mContext);		
		mMyListView.setBottomDivider(null);
		mMyListView.setFillEmpty(false);	
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mMyListView.setLayoutParams(lp);
		mMyListView.setBackgroundDrawable(getResources().getDrawable(com.htc.R.drawable.common_glance_bkg));
		ViewGroup vg = (ViewGroup)findViewById(R.id.LL_list);
		vg.addView(mMyListView);		
		
		mLoading = (TextView)findViewById(R.id.show_loading);
		mLoading.setText(R.string.msg_progress_dialog_title_loading);
		mLoading.append("...");
		
        mContentResolver = getContentResolver();
        // The handler is created on the main thread, so onQueryComplete runs there even though
        // renewCursor starts queries from a background thread.
        mQueryHandler = new QueryHandler(mContentResolver);        

    	Intent intent = getIntent();
    	
    	mDisplayModeFlag = intent.getLongExtra(Constants.INTENT_TYPE_DISPLAY_MODE, Constants.DISPLAY_MODE_FAVORITE);
    	Log.i(LOG_TAG,"INTENT_TYPE_DISPLAY_MODE" + mDisplayModeFlag);

    	mPhotoSizeX = (int) getResources().getDimension(R.dimen.contact_fav_photo_width);
		mPhotoSizeY = (int) getResources().getDimension(R.dimen.contact_fav_photo_height);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		preparePhotoUtility();
    }

    @Override
    public void onResume(){
      	super.onResume();
      	Log.i(LOG_TAG,"onResume");
        // Every resume marks the cursor stale. The first resume posts KEY_UI_INITIALIZED, which
        // sets mInitialize and loads; later resumes post KEY_ACTIVITY_RESUMED.
        mNeedRefreshCursor = true;
        mIsShown = true;
      	mCursorTerminated = false;

      	if(!mInitialize){
        	mUiHandler.sendEmptyMessage(KEY_UI_INITIALIZED);
        }else{
        	mUiHandler.sendEmptyMessage(KEY_ACTIVITY_RESUMED);
        }
    }

	@Override
    public void onPause(){
		super.onPause();
        // Clearing mIsShown stops running load loops at their next row and makes getView return
        // views unchanged. A queued KEY_ACTIVITY_RESUMED is removed so no requery starts while
        // paused.
        mIsShown = false;
        mCursorTerminated = true;

        mUiHandler.removeMessages(KEY_ACTIVITY_RESUMED);
        
		Log.i(LOG_TAG,"onPause");        
    }
    
    @Override
    public void onDestroy() {
    	// Nulling mQueryHandler and mMyListView makes later handler messages and query callbacks
    	// skip their work, since renewCursor, KEY_UPDATE_CURSOR and onQueryComplete check these
    	// fields for null. mWidgetDestroy lets a load loop that is still running return.
    	releasePhotoUtility();

		super.onDestroy();
    	Log.i(LOG_TAG,"onDestroy");
    	mIsShown = false;

        mWidgetDestroy = true;
		
	    if (mCursor != null && !mCursor.isClosed()) {
	    	mCursor.close();
	    }
				
        mContactAry.clear();
		mContactPairAry.clear();
		
        mQueryHandler  = null;
        mContentResolver = null;
        mMyListView = null;
    }

	public static void setApplyMaskBitmapToImageView(Context context, ImageView iv, int nSrcID){
		// The drawable must be a BitmapDrawable, as the cast requires; any other drawable type
		// throws ClassCastException here.
		BitmapDrawable bd = (BitmapDrawable)context.getResources().getDrawable(nSrcID);
		if(bd != null){
			Bitmap bm = bd.getBitmap();
			if(bm != null){
				setApplyMaskBitmapToImageView(context, iv, bm);
			}
		}
	}

	public static void setApplyMaskBitmapToImageView(Context context, ImageView iv, Bitmap bmSrc){
		// The photo is stretched over the whole mask size and then cut by the mask in
		// getApplyMaskBitmap. The image view is left unchanged if iv is null.
		Bitmap bmCenterCropThumbnailWithMask = getApplyMaskBitmap(context.getResources(), bmSrc, R.drawable.navipanel_bg_people_mask);
		if(bmCenterCropThumbnailWithMask != null && iv != null){
			iv.setImageBitmap(bmCenterCropThumbnailWithMask);
		}
	}

	public static Bitmap getCenterCropThumbnailBitmap(Bitmap bmSrc){
		// A square crop at a fixed 72 pixels per side.
		return getCenterCropBitmap(bmSrc, 72);
	}

	/**
	 * Takes the centered square of the source and scales it to nSize by nSize. For a 200 by 100
	 * source, the offset is (200 - 100) / 2 = 50, so columns 50 to 150 of all 100 rows fill the
	 * square. The result is RGB_565 and has no alpha channel. A square source is scaled whole.
	 */
	public static Bitmap getCenterCropBitmap(Bitmap bmSrc, int nSize){
		Bitmap bmDst = Bitmap.createBitmap(nSize, nSize, Bitmap.Config.RGB_565);
		Canvas canvasDst = new Canvas(bmDst);
		int nSrcW = bmSrc.getWidth();
		int nSrcH = bmSrc.getHeight();
		if(nSrcW != nSrcH && bmSrc != null){
			boolean bSrcLandscape = (nSrcW > nSrcH) ? true : false;
			if(bSrcLandscape){
				int nOffset = (nSrcW - nSrcH) / 2;
				canvasDst.drawBitmap(bmSrc, new Rect(nOffset, 0, nOffset + nSrcH, nSrcH), new Rect(0, 0, nSize, nSize), new Paint());
			}else{
				int nOffset = (nSrcH - nSrcW) / 2;
				canvasDst.drawBitmap(bmSrc, new Rect(0, nOffset, nSrcW, nOffset + nSrcW), new Rect(0, 0, nSize, nSize), new Paint());
			}
		}else{
			canvasDst.drawBitmap(bmSrc, new Rect(0, 0, nSrcW, nSrcH), new Rect(0, 0, nSize, nSize), new Paint());
		}
		return bmDst;
	}

	/**
	 * Returns a new ARGB_8888 bitmap the size of the mask. The source is stretched to fill it, and
	 * then the mask's alpha is drawn over it in CLEAR mode. The decoded mask and its alpha copy
	 * are recycled before returning, so only bmRet survives.
	 */
	public static Bitmap getApplyMaskBitmap(Resources res, Bitmap bmSrc, int nMaskID){
		Bitmap bmMask = BitmapFactory.decodeResource(res, nMaskID);
		Bitmap bmAlpha = bmMask.extractAlpha();
		Bitmap bmRet = Bitmap.createBitmap(bmAlpha.getWidth(), bmAlpha.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmRet);
		c.drawBitmap(bmSrc, new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight()), new Rect(0, 0, bmRet.getWidth(), bmRet.getHeight()), null);
		// Clear the pixels covered by the mask
		Paint p = new Paint();
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		c.drawBitmap(bmAlpha, new Rect(0, 0, bmAlpha.getWidth(), bmAlpha.getHeight()), new Rect(0, 0, bmRet.getWidth(), bmRet.getHeight()), p);
		if(bmMask != null){
			bmMask.recycle();
		}
		if(bmAlpha != null){
			bmAlpha.recycle();
		}
		return bmRet;
	}
    
	
    /**
     * Rows are ContactPair objects shown as two or three photo slots. The view owns its adapter,
     * rebuilds rows from mContactAry, loads cursors into ContactInfo entries and maps taps back to
     * contacts through the tagInfo attached to each slot view.
     */
    private class MyListView extends HtcListView implements HtcAbsListView.OnScrollListener,IndicatorResultListener{
    	private PersonIndicatorRequest mRequest;
    	
    	private static final int LEFT_CONTACT = 0;
    	private static final int CENTER_CONTACT = 1;
    	private static final int RIGHT_CONTACT = 2;
    	private  Bundle mBundle = new Bundle();    	
    	private MyAdapter mAdapter;
    	private int mCount = 0;
    	private boolean bRemoveContact = false;
    	
		/**
		 * Tag kept on each slot view. pos_ is the adapter row and index_ the slot (LEFT_CONTACT,
		 * CENTER_CONTACT or RIGHT_CONTACT). -1 in both marks an empty slot, which getContact turns
		 * into null. reset leaves request_ unchanged.
		 */
		private class tagInfo{
			int pos_;
			int index_;	
			PersonIndicatorRequest request_;
			
			tagInfo(){
				pos_ = -1;	
				index_ = -1;
				request_ = null;				
			}	
			tagInfo(int pos){
				pos_ = pos;	
				index_ = -1;
				request_ = null;
			}
			tagInfo(int pos, int index){		
				pos_ = pos;
				index_ = index;
				request_ = null;
			}
			void reset(){				
				pos_ = -1;
				index_ = -1;										
			}
		}
    	
    	public MyListView(Context context){ 
    		super(context,null); 
    		setDivider(null);
    		setFocusable(false);
    		setVerticalScrollBarEnabled(false);
    		setSelector(android.R.color.transparent);
    		setCacheColorHint(0);
    		setOnItemClickListener(mOnItemClickListener);
    		setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);   		
    		setVerticalFadingEdgeEnabled(false);
    		mAdapter = new MyAdapter(context,R.id.LL_list);
    		setAdapter(mAdapter);
    	}
    	
    	/**
    	 * An untouchable slot is greyed: MULTIPLY by 0xFF444444 scales each color channel to
    	 * 68/255, about 27 percent, the action icon is hidden, and the name turns gray. A
    	 * touchable slot gets a DST filter, which leaves the photo's pixels as they are. It shows
    	 * the action icon when CheckDefaultAction finds something to dial or the contact has a
    	 * number type above 0.
    	 */
    	public void UpdateViewStatus(ContactInfo Contact, View view, boolean isTouchable){    		
			Log.i(LOG_TAG,"\t\tUpdateViewStatus, isTouchable = "+isTouchable+", contact: "+Contact.name);
      		ImageView photoImage = (ImageView) view.findViewById(R.id.favorites_photo);
      		// The mask is applied on every bind, before the touch state is set.
      		setApplyMaskBitmapToImageView(mContext, photoImage, Contact.photo);
      		SubButton PhotoBtn = (SubButton)view.findViewById(R.id.favorites_photo_btn);
      		ImageView actionImage = (ImageView)view.findViewById(R.id.action_image);
      		TextView nameText = (TextView)view.findViewById(R.id.favorites_name);
            if(PhotoBtn != null){
            	PhotoBtn.setTouched(false);  
            }        
        	if(!isTouchable){
				PorterDuffColorFilter gray = new PorterDuffColorFilter(0xFF444444, PorterDuff.Mode.MULTIPLY);
				if(photoImage != null && gray != null){
					photoImage.setColorFilter(gray);
				}
				if(actionImage != null){
					actionImage.setVisibility(View.INVISIBLE);
				}
				if(nameText != null){
					nameText.setTextColor(getResources().getColor(R.color.car_home_text_gray_color));
				}
			}else{
				PorterDuffColorFilter gray = new PorterDuffColorFilter(0xFF444444, PorterDuff.Mode.DST);
				if(photoImage != null && gray != null){
					photoImage.setColorFilter(gray);
				}
				if(actionImage != null){
					// Passing false means no phone query runs on the main thread during a bind;
					// only the action string and a cached strPrimaryNum decide.
					if(CheckDefaultAction(Contact.action, Contact, false)==true)
					{
						actionImage.setVisibility(View.VISIBLE);
					}
					else
					{
						actionImage.setVisibility((Contact.number_type <= 0) ? View.INVISIBLE : View.VISIBLE);
					}
				}
				if(nameText != null){
					nameText.setTextColor(getResources().getColor(R.color.car_home_text_color));
				}
			}
		}

    	/**
    	 * A click only acts on slots that markTouchedAt marked on touch-down. The slot's tag gives
    	 * which_item, while position is the adapter row. A contact with bIsTouch false ends the
    	 * click without any action.
    	 */
    	private HtcAdapterView.OnItemClickListener mOnItemClickListener = new HtcAdapterView.OnItemClickListener() {
			public void onItemClick(HtcAdapterView<?> parent, View v, int position, long id) {
				Log.d(LOG_TAG, "Item clicked, position: " + position + ", id: " + id);
				
				if (position < 0)
					return;
				
				ViewGroup vg= (ViewGroup)v ;
				Log.d(LOG_TAG, "View group count: " + vg.getChildCount());
				for(int i = 0; i< vg.getChildCount(); i++){
					SubButton lContactImage = (SubButton)vg.getChildAt(i).findViewById(R.id.favorites_photo);
					SubButton lPhotoBtn = (SubButton)vg.getChildAt(i).findViewById(R.id.favorites_photo_btn);
			
					if((lContactImage != null && lContactImage.isTouched())|| (lPhotoBtn != null && lPhotoBtn.isTouched())){
						if(vg.getChildAt(i).getTag() != null){
							int which_item;
							which_item = ((tagInfo)vg.getChildAt(i).getTag()).index_;
							
			    			ContactInfo contact = mAdapter.getContact(position, which_item);								
							if(contact == null || contact.bIsTouch == false){
								return;
							}
							if(((lContactImage != null )&& (lContactImage.isTouched()))||((lPhotoBtn != null )&& (lPhotoBtn.isTouched()))){
								Log.d(LOG_TAG, "ready to launch DefaultAction, contact: " + contact.name);
								launchDefaultAction(contact.action, contact);
							}
						}
					}
				}

			}
		};
    	 
    	/**
    	 * Handles a count result for one contact. The bundle carries position (adapter row), index
    	 * (into mContactAry) and contactId. The row's slots are scanned for the contact with that
    	 * id, and its count is stored and written back at index. If the count changed while the
    	 * activity is shown, KEY_UPDATE_NOTIFICATION is posted. An IndexOutOfBoundsException from
    	 * a stale position or index is caught for each slot.
    	 */
    	public void onIndicatorResult(IndicatorResult result){
			Log.d(LOG_TAG,"Receieved result from indicatorRequest object");
		
			if(result == null || result.getBundle() == null){
				return;
			}	
			boolean bNeedUpdate = false;
			Bundle bundle = result.getBundle();
			int totalCount = result.getTotalCount();
			int position = bundle.getInt("position");
			int index = bundle.getInt("index");
 	    	if(position >= 0){
 	    		
 	    		if(mOrientationChange==true){
		 	    	for (int i = 0; i < 3; i++){
	 	    			try{
	 	   				    ContactInfo contact;
					    	if(i == LEFT_CONTACT){
					    		contact = ((ContactPair)getItemAtPosition(position)).lcontact;
					    	}else if (i == CENTER_CONTACT){
								contact = ((ContactPair)getItemAtPosition(position)).ccontact;
						    }else{
						    	contact = ((ContactPair)getItemAtPosition(position)).rcontact;
						    }
					    	if (contact == null)
					    		continue;
					    	if (bundle.getLong("contactId") != contact.pid)
					    		continue;    
					    	Log.i(LOG_TAG,"Result: pid "+contact.pid +"(name:"+contact.name+")on "+position+" count="+totalCount);
					    	
							if(mContactAry != null){
								if(contact.count != totalCount)
									bNeedUpdate = true;								
								
								// A negative total is stored as 0; for example, -1 becomes 0. The
								// comparison just above uses the raw total, so -1 against a stored
								// 0 still counts as a change.
								contact.count = totalCount < 0 ? 0 : totalCount;								
								mContactAry.set(index, contact);								
							}				
				
							if(mIsShown && bNeedUpdate){
								mUiHandler.sendEmptyMessage(KEY_UPDATE_NOTIFICATION);
							}
							break;
						
	 	    			}catch (IndexOutOfBoundsException e) {
	 	    				e.printStackTrace();
	 	    			}
		 	    	}
 	    		}else{
 	 	    		for (int i = 0; i < 2; i++){
 	    				try{
 	   					    ContactInfo contact;
				    		if(i == LEFT_CONTACT){
				    			contact = ((ContactPair)getItemAtPosition(position)).lcontact;
				    		}else{
				    			contact = ((ContactPair)getItemAtPosition(position)).rcontact;
				    		}
				    		if (contact == null)
				    			continue;
				    		if (bundle.getLong("contactId") != contact.pid)
				    			continue;    
				    		Log.i(LOG_TAG,"Result: pid "+contact.pid +"(name:"+contact.name+")on "+position+" count="+totalCount);
				    	
							if(mContactAry != null){
								if(contact.count != totalCount)
									bNeedUpdate = true;								
							
								contact.count = totalCount < 0 ? 0 : totalCount;								
								mContactAry.set(index, contact);								
							}				
			
							if(mIsShown && bNeedUpdate){
								mUiHandler.sendEmptyMessage(KEY_UPDATE_NOTIFICATION);
							}
							break;
					
 	    				}catch (IndexOutOfBoundsException e) {
 	    					e.printStackTrace();
 	    				}
	 	    		}
 	    		}
 	    	}
  		}    	

		/**
		 * Reached when KEY_UPDATE_FAVORITES carries 0, meaning nothing to show. It closes the
		 * activity.
		 */
		public void setDefaultItem() {
			finish();
		}
    		
    		public void removeAll() {
    			mAdapter.clear();
    		}
    		
    		/**
    		 * Rebuilds mContactPairAry from mContactAry in order: three contacts per row in
    		 * rotated mode, two otherwise, and the last row takes what is left with its remaining
    		 * slots null. Seven contacts give rows of 3, 3, 1 in three-column mode and 2, 2, 2, 1
    		 * otherwise. Loads call it after each row, so rows grow as loading proceeds.
    		 */
    		public void prepareContactPair(){
    			if(mOrientationChange==true){
	    			int size = mContactAry.size();
		    		mContactPairAry.clear();
					ContactPair pair;
					for(int i = 0; i < size;){
						pair = new ContactPair();		
						if(size-i>=3){
							pair.lcontact = mContactAry.get(i);
							++i;
							pair.ccontact = mContactAry.get(i);
							++i;
							pair.rcontact = mContactAry.get(i);
							++i;
							mContactPairAry.add(pair);
						}else if(size-i>=2){
							pair.lcontact = mContactAry.get(i);
							++i;
							pair.ccontact = mContactAry.get(i);
							pair.rcontact = null;
							++i;
							mContactPairAry.add(pair);
						}else{
							pair.lcontact = mContactAry.get(i);
							pair.ccontact = null;
							pair.rcontact = null;
							++i;
							mContactPairAry.add(pair);
						}
					}
    			}else{
    				int size = mContactAry.size();
		    		mContactPairAry.clear();
					ContactPair pair;
					for(int i = 0; i < size; ){
						pair = new ContactPair();		
						if(size-i>=2){
							pair.lcontact = mContactAry.get(i);
							++i;
							pair.rcontact = mContactAry.get(i);
							++i;
							mContactPairAry.add(pair);
						}else if(size-i>=1){
							pair.lcontact = mContactAry.get(i);
							pair.rcontact = null;
							++i;
							mContactPairAry.add(pair);
						}
					}
    			}
    		}

    		
    		/**
    		 * With null, the adapter is refilled from mContactPairAry, but only if it has rows; an
    		 * empty mContactPairAry leaves the adapter as it was. A non-null argument must be an
    		 * ArrayList of ContactPair.
    		 */
    		public void updateList(Object rows){
    			if(rows==null){
    				if(mContactPairAry.size()>0){
    					mAdapter.changeAdapter(mContactPairAry);
    				}
    			}else{
    				mAdapter.changeAdapter((ArrayList<ContactPair>)rows); 
    			}
    		}
    		
    		/**
    		 * For each pid in toRemove, removes the first matching entry. The inner loop breaks right
    		 * after the removal, so no shifted index is read.
    		 */
    		private void removeContact(ArrayList<ContactInfo> toRemove){
    			if(mContactAry == null || mContactAry.size() == 0){
    				return;
    			}
    			if(toRemove == null){
    				return;
    			}
    			int size = toRemove.size();
				for (int i = 0; i < size; i++){
					for(int j = 0; j < mContactAry.size(); j++) {
						if (toRemove.get(i).pid == mContactAry.get(j).pid){
							mContactAry.remove(j);
							break;
						}
					}
				}
    		}
    		
    		/**
    		 * Replaces item.photo with the contact's stored photo, scaled and center-cropped to
    		 * mPhotoSizeX by mPhotoSizeY. A query runs only for an entry outside the
    		 * "com.anddroid.contacts.sim" account with a positive pid and a non-empty PhotoId.
    		 * When nothing is found or decoding fails, item.photo stays null and the caller sets
    		 * the default picture. The old bitmap is recycled last.
    		 */
    		private void setCallLogPhoto(ContactInfo item, boolean isSIM) {
    			Bitmap result = null;
    			Bitmap oldBitmap = item.photo;
    			if (oldBitmap != null) {
    				item.photo = null;
    			}
    			
    			try {
    				// SIM contacts have no photo
    				if (!isSIM && 0 < item.pid && !TextUtils.isEmpty(item.PhotoId)) {
    					long nStatTime = System.currentTimeMillis();
    					// Contacts/<pid>/photo returns the photo row of that contact. Here pid
    					// comes from the call log's contact_id column, directly or through
    					// ConRawId.Raw_id.
    					Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, item.pid), Contacts.Photo.CONTENT_DIRECTORY);
    					Cursor cursor =
    						getContentResolver().query(photoUri, new String[] {
    										Photo.PHOTO
    						}, null, null, null);
    					try {
    						if (cursor != null && cursor.moveToFirst()) {
    							byte[] jpgTempData = null;
    							byte[] jpgPhotoData = cursor.getBlob(cursor.getColumnIndexOrThrow(Photo.PHOTO));
    							if (jpgPhotoData != null ) {
    								if (jpgPhotoData.length > 0) {
    									result = HtcUnionContact.ContactUtils.getScaledCenterCropBitmap(jpgPhotoData, mPhotoSizeX, mPhotoSizeY, jpgTempData);
    									Log.i(LOG_TAG, "time = " + (System.currentTimeMillis() - nStatTime) + "size = " + jpgPhotoData.length);
    								}
    							}
    						}
    					} finally {
    						if (cursor != null && !cursor.isClosed()) {
    							cursor.close();
    							cursor = null;
    						}
    					}
    				}
    			}
    		    catch (OutOfMemoryError e) {
    				Log.e(LOG_TAG, "loadContactPhoto: OutOfMemoryError", e);
    			}
    		    catch (Exception e) {
    				Log.e(LOG_TAG, "loadContactPhoto: exception: ", e);
    			}
    			
    			if (result != null) {
    				item.photo = result;
    			}

    			if (oldBitmap != null && !oldBitmap.isRecycled()) {
    				oldBitmap.recycle();
    				oldBitmap = null;
    			}
    		}
    		
    	    /**
    	     * Turns the current cursor row into a new ContactInfo using the cached column indices,
    	     * with count starting at 0. Contact mode decodes the photo blob inline, falls back to
    	     * bm (the default picture) and records whether the contact has a phone number. Call
    	     * log mode reads the display name, number type, call type and photo id, then loads the
    	     * photo through setCallLogPhoto, again falling back to bm.
    	     */
    	    private ContactInfo extractData(Cursor cursor, Bitmap bm) {
	        	ContactInfo contact = new ContactInfo();
	        	byte[] jpgTempData = null;
	        	
	        	Log.d(LOG_TAG, "Current cursor position:" + cursor.getPosition());	
	        	
	        	contact.item_type = mDisplayModeFlag;
				contact.pid = cursor.getLong(mPeopleIDColumn);
				contact.name = cursor.getString(mPeopleNameColumn);
				contact.action = cursor.getString(mPeopleDefaultActionColumn);
				contact.view = null;
				contact.count = 0;

		        if(mDisplayModeFlag == Constants.DISPLAY_MODE_FAVORITE){
					byte[] jpgPhotoData = cursor.getBlob(mPhotoColumn);
					
					if (jpgPhotoData != null ) {
				    	if(jpgPhotoData.length > 0){
		    		        bm = HtcUnionContact.ContactUtils.getScaledCenterCropBitmap(jpgPhotoData, mPhotoSizeX, mPhotoSizeY, jpgTempData);
				        }
					}
					if(bm == null){
						contact.bHasContactPhotoId = false;
					}else{
						contact.bHasContactPhotoId = true;
					}

					contact.photo = bm;
					contact.bHasContactPhotoId = true;
					// has_phone_number above 0 is what makes the slot touchable in getView.
					contact.bHasPhoneNumber = (cursor.getInt(mHasPhoneNumber) > 0) ? true : false;
		        }else{		        	
					contact.displayname = cursor.getString(mCallLogPhoneDisplayNameColumn);
		        	contact.number_type = cursor.getLong(mCallLogPhoneNumberTypeColumn);		        	
		        	contact.call_type = cursor.getLong(mCallLogPhoneTypeColumn);
		        	contact.PhotoId = cursor.getString(mPhotoColumn);
		        	contact.accountType = cursor.getString(ACCOUNT_TYPE_COLUMN_INDEX);
		        	boolean isSIM = ("com.anddroid.contacts.sim".equals(contact.accountType)) ? true : false;
		        	setCallLogPhoto(contact, isSIM);

					if(contact.photo==null)
						contact.photo = bm;
					contact.bHasContactPhotoId = true;
		        }    
		        
				Log.d(LOG_TAG,"contact.id:" + contact.pid + ", contact.name:" + contact.name);
				return contact;
    		}
    	    
    		/**
    		 * Re-reads a contact cursor into the existing mContactAry, replacing the entry at each
    		 * position while keeping its count. It resumes at mProcessFavoriteIndex and stops
    		 * early, saving the position, when the activity is hidden. mContactAry must already
    		 * hold at least as many entries as the cursor has rows, since each position is read
    		 * before it is set.
    		 */
    		public void extractFavorites(Cursor cursor) {
    			if(cursor == null)
    				return;

    			int position = 0;
    			int cursor_size = cursor.getCount();
    			Bitmap bm = null;
    			BitmapFactory.Options bmfo = new BitmapFactory.Options();
    			int defaultPhotoResource = R.drawable.navipanel_bg_people;
    			bm = BitmapFactory.decodeResource(getResources(), defaultPhotoResource, bmfo);
    			
        		try
        		{	
        			position = mProcessFavoriteIndex;
    				if (position == 0){
    					cursor.moveToFirst();        				
        			}else{
        				if (position < cursor_size){
        					cursor.moveToPosition(position);
        				}else if(position == cursor_size){
        		 			// This return is inside the try, so the finally still posts the count
        		 			// and closes the cursor.
        		 			return;
        	     		}
        			}
        							
                    do {
                        // Leaving here also runs the finally, so the rows done so far are shown
                        // and the cursor is closed; the next requery resumes at the saved index.
                        if(!mIsShown){
                        	mProcessFavoriteIndex = position;  
                        	mNeedRefreshCursor = true;
                        	return;
                        }
                        if(mWidgetDestroy){
                        	mWidgetDestroy = false;
                      	    return;
                      	}
                        
                        ContactInfo contact = extractData(cursor, bm);
			    		if(mContactAry != null){
				    		contact.count = mContactAry.get(position).count;
                        	mContactAry.set(position, contact);
			    		}
		                
		                prepareContactPair();
						++position;
						mProcessFavoriteIndex = position;  
						Log.d(LOG_TAG,"Fetched data index" + mProcessFavoriteIndex + ", from extractFavorites()");

                    } while ((cursor.moveToNext())&& (position != cursor_size));
                } finally {
                	if (cursor != null && !cursor.isClosed()) {
	       				mUiHandler.sendMessage(mUiHandler.obtainMessage(KEY_UPDATE_FAVORITES, mProcessFavoriteIndex, 0));
	                    cursor.close();
		            }	  	    				
				} 
				
		        // The loading label is hidden once a load finishes or stops, including when it
		        // stops early.
		        if (mLoading != null)
		            mLoading.setVisibility(View.GONE); 
    		}

    		/*
    		 * Changes the cursor for us and updateUI
    		 * 
    		 * @param cursor
    		 * 			The cursor from QueryHandler.
    		 * @param updateUI
    		 *          if true, posts list updates while the items are loaded.
    		 */
    		public void setCursor(Cursor cursor, boolean updateUI) {
    			int position = 0;
    			Bitmap bm = null;
             	Log.d(LOG_TAG, "updateUI status:"+updateUI);
    			
                // Pending refreshes from an earlier load are dropped, since they carry counts of
                // the old list.
                if(mUiHandler.hasMessages(KEY_UPDATE_FAVORITES)){
    				mUiHandler.removeMessages(KEY_UPDATE_FAVORITES);
    			}
        		
        		// An empty or null cursor posts 0, which closes the activity. This return comes
        		// before the try, so the cursor is not closed here; it stays in mCursor, which the
        		// next query or onDestroy closes.
        		if(cursor == null || cursor.getCount() == 0){
        			mUiHandler.sendMessage(mUiHandler.obtainMessage(KEY_UPDATE_FAVORITES, 0, 0));
        			return;
        		}
    			int cursor_size = cursor.getCount();
    			
			    BitmapFactory.Options bmfo = new BitmapFactory.Options();
    			int defaultPhotoResource = R.drawable.navipanel_bg_people;
    			bm = BitmapFactory.decodeResource(getResources(), defaultPhotoResource, bmfo);
    			
        		try
        		{        			
	        		if(mDisplayModeFlag == Constants.DISPLAY_MODE_FAVORITE){
	        			boolean needResize;
	        			
						if (mContactAry != null){
							Log.d(LOG_TAG, "mContactAry size:" + mCursorCount+ ", current cursor size:" + cursor_size);
							// A cursor with the same row count as the last one is treated as
							// unchanged. Going from 12 rows to 12, nothing reloads; going from 12
							// to 13, the whole list is rebuilt.
							needResize = (mCursorCount != cursor_size) ? true : false;
						}else{
							needResize = true;
						}
						mCursorCount = cursor_size;
						
                		if (needResize){
                			// A new list replaces mContactAry. prepareContactPair after each row
                			// keeps the rows in step, and refreshes are posted after 10, 20, 40,
                			// 60 rows and so on.
                			mContactAry = new ArrayList<ContactInfo>(cursor_size);
		        		    mProcessIndex = 0;
				    		if (position == 0){
		        		        cursor.moveToFirst();        				
				    		}else{
				    			if (position < cursor_size){
				    				cursor.moveToPosition(position);
				    			}else if(position == cursor_size){
				    				mNeedUpdateFavorites = true;
		      			 	         return;
		                	    }
				    		}
		        							
                            do {
                                // Hidden during the load: the position is saved and a refresh
                                // flagged. The finally still posts the rows read so far and closes
                                // the cursor.
                                if(!mIsShown){
                                	mNeedRefreshCursor = true;
                                	mProcessIndex = position;
                                	return;
                                }
                                // Destroyed during the load: the list is cleared and dropped, and
                                // the finally closes the cursor.
                                if(mWidgetDestroy){
                                	mWidgetDestroy = false;
                                	if(mContactAry != null){
                                		mContactAry.clear();
                                	}
			                        mContactAry = null;
                              	    return;
                              	}
			    		        
			                    ContactInfo contact = extractData(cursor, bm);    
			                      
			    		        if(mContactAry != null)
			                    	mContactAry.add(contact);
			                    
			                    prepareContactPair();
								++position;
								mProcessIndex = position;  
		    		        
			               	    // Refreshes are skipped while mFavoritesChanged is set. The
			               	    // finally posts the final count either way.
			               	    if(updateUI && !mFavoritesChanged){
			               	        if(position == PEOPLE_UPDATE_FIRST_QUERY){
				       				    mUiHandler.sendMessage(mUiHandler.obtainMessage(KEY_UPDATE_FAVORITES, mContactAry.size(), 0));
				       				}else if(position % PEOPLE_UPDATE_ITEMS == 0){
				       				    mUiHandler.sendMessage(mUiHandler.obtainMessage(KEY_UPDATE_FAVORITES, mContactAry.size(), 0));
				       				}
			               	    }

                            } while ((cursor.moveToNext())&& (position != cursor_size));
				        }else{
		        	        // Same row count: the cursor is closed and nulled, so the finally
		        	        // posts nothing and the list on screen stays.
		        	        position = mProcessIndex;
		        			if(cursor != null && !cursor.isClosed()){
		        				cursor.close();
		        				cursor = null;
		        			}
		        			return;
				        }
		        		
					}else{
        			boolean needResize;
        			
					if (mContactAry != null){
						Log.d(LOG_TAG, "mContactAry size:" + mCursorCount+ ", current cursor size:" + cursor_size);
						needResize = (mCursorCount != cursor_size) ? true : false;
					}else{
						needResize = true;
					}
					mCursorCount = cursor_size;
					
            		if (needResize){
            			// mContactAry must be non-null here. Call log mode builds the list from
            			// DialerService.mCallLogs after reloadCalllog has merged the cursor into
            			// it, one ContactInfo per merged entry.
            			mContactAry.clear();
            			mContactAry = null;
            			mContactAry = new ArrayList<ContactInfo>();
	        		    mProcessIndex = 0;

						// reloadCalllog reads the cursor through to its end; the loop below uses
						// only the merged lists.
						reloadCalllog(cursor);
						
						int nSize = DialerService.mCallLogs.size();
						
						for(int i = 0; i < nSize; i++){	

							ContactInfo contact = new ContactInfo();
																						
							// The call log entry's id is the key into ConRawId. With no match the
							// new ContactInfo keeps pid 0, so setCallLogPhoto runs no photo query
							// for it.
							contact = MapContactInfo(contact, DialerService.mCallLogs.get(i).id);

							contact.item_type = mDisplayModeFlag;
							if(DialerService.mCallLogs.get(i).contact != null && DialerService.mCallLogs.get(i).contact.name != null){
								contact.name = DialerService.mCallLogs.get(i).contact.name.toString();
							}else{
								contact.name = "";
							}
							// action holds the number that callEntry dials for this entry.
							contact.action = DialerService.mCallLogs.get(i).number;
							contact.view = null;
							contact.count = 0; 
				        	contact.call_type = DialerService.mCallLogs.get(i).type;					        	
				        	setCallLogPhoto(contact, "com.anddroid.contacts.sim".equals(contact.accountType));
							if(contact.photo==null){
								contact.photo = bm;
							}
							contact.bHasContactPhotoId = true;						  
		    		        
		    		        if(mContactAry != null){
		                    	mContactAry.add(contact);  
		    		        }
							
		                    prepareContactPair();
		                    
							++position;
							mProcessIndex = position;  
							
		               	    if(updateUI && !mFavoritesChanged){
		               	        if(position == PEOPLE_UPDATE_FIRST_QUERY){
			       				    mUiHandler.sendMessage(mUiHandler.obtainMessage(KEY_UPDATE_FAVORITES, mContactAry.size(), 0));
			       				}else if(position % PEOPLE_UPDATE_ITEMS == 0){
			       				    mUiHandler.sendMessage(mUiHandler.obtainMessage(KEY_UPDATE_FAVORITES, mContactAry.size(), 0));
			       				}
		               	    }
                        }
			    		// ConRawId is only needed for this mapping. Once it is nulled, later
			    		// MapContactInfo calls return their item unchanged until reloadCalllog
			    		// builds it again.
			    		ConRawId.clear();
			    		ConRawId = null;
			        }else{
	        	        position = mProcessIndex;
	        			if(cursor != null && !cursor.isClosed()){
	        				cursor.close();
	        				cursor = null;
	        			}
	        			return;
			        }
        		}
        		}finally {
                	// Runs on normal completion and on returns from inside the loop. If
                	// mNeedUpdateFavorites was set it requeries instead of refreshing; otherwise
                	// it posts the number of rows read. Either way the cursor is closed, and
                	// mCursor then refers to a closed cursor, which the isClosed checks in
                	// onQueryComplete and onDestroy pass over.
                	if (cursor != null && !cursor.isClosed()) {
					  if(mNeedUpdateFavorites==true){
							if(mUiHandler.hasMessages(KEY_REQUERY_CURSOR)){
								mUiHandler.removeMessages(KEY_REQUERY_CURSOR);
							}
			       			mUiHandler.sendEmptyMessage(KEY_REQUERY_CURSOR);
					   }else{
	       				mUiHandler.sendMessage(mUiHandler.obtainMessage(KEY_UPDATE_FAVORITES, position, 0));
					   }
                    cursor.close();
	            }	  	    				
			} 
        		
        		// After a contact-mode load that gets this far, the phone lookup pass restarts,
        		// with any queued one removed first.
        		if(mDisplayModeFlag == Constants.DISPLAY_MODE_FAVORITE){
    				if(mUiHandler.hasMessages(KEY_UPDATE_PHONEINFO)){
    					mUiHandler.removeMessages(KEY_UPDATE_PHONEINFO);
    				}
					mUiHandler.sendEmptyMessage(KEY_UPDATE_PHONEINFO);
		        }
		        
		        if (mLoading != null)
		            mLoading.setVisibility(View.GONE);
    		}
    		
    		/**
    		 * Copies the contact id, number type, display name, photo id and account type from the
    		 * first ConRawId entry whose Calls_id equals nCallLogID. With no ConRawId, a null item
    		 * or no match, item comes back unchanged. nCallLogID must not be null, since it is
    		 * unboxed for the comparison.
    		 */
    		public ContactInfo MapContactInfo(ContactInfo item, Long nCallLogID){    			
    	    	if(ConRawId == null)
	    	    	return item;

    			if(item == null)
	    			return item;
    			
    			int nSize = ConRawId.size();
    			for(int i = 0; i < nSize; i++)
    			{ 
    				if (ConRawId.get(i).Calls_id == nCallLogID){ 
    					item.pid = ConRawId.get(i).Raw_id;
    					item.number_type = ConRawId.get(i).Number_Type;
    					item.displayname = ConRawId.get(i).displayname;
    					item.PhotoId = ConRawId.get(i).PhotoId;
    					item.accountType = ConRawId.get(i).accountType;
    					break;
    				}
    			}    			
    			return item;
    		}
    		
    		/**
    		 * Redraws the visible rows. Unless bRemoveContact is set, it also posts a refresh with
    		 * the row count and clears mFavoritesChanged when the activity is not paused. A set
    		 * bRemoveContact is consumed by one call.
    		 */
    		public void updateUI(){
    			invalidateViews();
    			postInvalidate();
    			if(bRemoveContact){
    				bRemoveContact = false;
    			}else{
    				mUiHandler.sendMessage(mUiHandler.obtainMessage(KEY_UPDATE_FAVORITES, mContactPairAry.size(), 0));
			        if(!mCursorTerminated){
			        	mFavoritesChanged = false;
				    }
				}
    		}
    		
            public void onScroll(HtcAbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount){
            	// Records the first visible row and the total row count.
            	mCurrentListItemIndex = firstVisibleItem;
            	mCurrentListLastItemIndex = totalItemCount;
            }

            public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
            	mScrollState = scrollState;
			  	if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mQueryHandler != null && getChildCount() > 0){	
			  		ViewGroup vg = (ViewGroup)getChildAt(0);
			      	if(vg.getChildCount() > 0)	{
			      	    ViewGroup v = (ViewGroup)vg.getChildAt(0);
			  	  		int position = ((tagInfo)v.getTag()).pos_;				  		
			    		if (position == 0 && mCurrentListItemIndex == position){
						}
					}
			  	}
			}
            
            /**
        	 * Marks the item that was touched
        	 */
        	private void markTouchedAt(int x, int y) {        		
        		// Each row's hit rect is narrowed to one slot's horizontal span, shifted by the
        		// list's scroll, and tested against the touch point. The marks of every slot are
        		// cleared before it is tested, so marks from an earlier touch do not survive.
        		Rect rect = new Rect();
        		Rect slotRect = new Rect();
        	    int size = getChildCount();
        		Log.i(LOG_TAG, "markTouchedAt x=" + x + ", y= "+ y + ", size =" + size);
        		for (int i=0; i < size; i++) {
        			View item = getChildAt(i);       				
        			if (item != null) {   					
                    	item.getHitRect(rect);
                    	for(int j= 0;j < ((ViewGroup)item).getChildCount(); j++){
                    		SubButton lPhotoBtn = (SubButton)((ViewGroup)item).getChildAt(j).findViewById(R.id.favorites_photo_btn);
                    		SubButton lContactImage = (SubButton)((ViewGroup)item).getChildAt(j).findViewById(R.id.favorites_photo);
                    		if(lPhotoBtn != null){                
                    			lPhotoBtn.setTouched(false);
                    		}
                    		if(lContactImage != null){
                    			lContactImage.setTouched(false);
                    		}

                			((ViewGroup)item).getChildAt(j).getHitRect(slotRect);
                			// Left and right come from the slot and top and bottom from the row,
                			// so rect covers that slot within its row.
                			rect.left=slotRect.left;
                			rect.right=slotRect.right;
                			rect.offset(getScrollX(), getScrollY());
                			if(rect.contains(x, y)){
                				if(lContactImage != null){
                					lContactImage.getDrawingRect(rect);
                					offsetDescendantRectToMyCoords(lContactImage, rect);
                					lContactImage.setTouched(rect.contains(x, y));
                				}                	    	
                				// When a photo view exists, rect now holds the photo's area in
                				// list coordinates. The button is marked only when the point also
                				// falls there and the slot's contact is touchable.
                				if(lPhotoBtn != null && rect.contains(x, y)){
                					int which_item, position;                		    
                					which_item = ((tagInfo)((ViewGroup)item).getChildAt(j).getTag()).index_;
                					position = ((tagInfo)((ViewGroup)item).getChildAt(j).getTag()).pos_;
                					ContactInfo contact = mAdapter.getContact(position, which_item);
                					if(contact != null && contact.bIsTouch == true){
										lPhotoBtn.setVisibility(View.VISIBLE);
										lPhotoBtn.setTouched(true);
									}
                				}
                			}
                    	}
        			}
        		}
        	}
			
        	/**
        	 * Slots are marked on touch-down, before the list handles the event, so the click that
        	 * follows can see which photo was pressed.
        	 */
        	@Override
        	public boolean onTouchEvent(MotionEvent ev) {
        		switch (ev.getAction()) {
        		case MotionEvent.ACTION_DOWN:
        			markTouchedAt((int) ev.getX(), (int) ev.getY());
        			break;
        		}
        		return super.onTouchEvent(ev);
        	}
	
            private void queryIndicators() {
			
			}

            private void sendQueryMessageDelayed() {

            }
    		
    		private class MyAdapter extends ArrayAdapter<ContactPair>{

        		private Context mContext;       		
        		private class ViewHolder{
        			ViewGroup leftSlot;
        			ViewGroup centerSlot;
        			ViewGroup rightSlot;
        		}
        		
    			public MyAdapter(Context context, int resourceId) {
    				super(context, resourceId);
        			mContext = context;
    			}

    			/**
    			 * Maps a row and slot index to its contact. Two-column mode has no CENTER_CONTACT
    			 * slot, so index 1 gives null there. The -1 in an empty slot's tag gives null
    			 * without reading any row.
    			 */
    			public ContactInfo getContact(int i, int index){
    				ContactInfo contact;
    				if(mOrientationChange==true){
    					switch(index){
    					case LEFT_CONTACT:
    						contact = getItem(i).lcontact;
    						break;
    					case CENTER_CONTACT:
    						contact = getItem(i).ccontact;
    						break;
    					case RIGHT_CONTACT:
    						contact = getItem(i).rcontact;
    						break;
    					default:
    						contact = null;
    						break;
    					}
    				}else{
    					switch(index){
    					case LEFT_CONTACT:
    						contact = getItem(i).lcontact;
    						break;
    					case RIGHT_CONTACT:
    						contact = getItem(i).rcontact;
    						break;
    					default:
    						contact = null;
    						break;
    					}
    				}
    				return contact;
    			}
				
        		/**
        		 * Fills one row. In three-column mode, leftSlot, centerSlot and rightSlot are
        		 * children 0, 1 and 2. In two-column mode, leftSlot and rightSlot are left and right
        		 * (children 0 and 1). Each filled slot is tagged with its row position and slot so
        		 * clicks and touches can find its contact. An empty slot gets a tag of -1 values,
        		 * which getContact maps to no contact. In contacts mode a contact is touchable
        		 * only if it has a phone number; in call log mode it always is.
        		 */
        		public View getView(int i, View view, ViewGroup parent) {
                   	Log.i(LOG_TAG, "getView: i = " + i);
                    ViewHolder holder;
                    int pos = i;
        	            	          
                    if (view == null) {
                        // Need to inflate the views and set them up.
                    	view = mInflater.inflate(R.layout.list_matrix_item, null);
                        
                        // Set the view holder.
                        holder = new ViewHolder();
                        if(mOrientationChange==true){
                            holder.leftSlot = (ViewGroup) view.findViewById(R.id.left_view);
                            holder.rightSlot = (ViewGroup) view.findViewById(R.id.center_view);
                            holder.centerSlot = (ViewGroup) view.findViewById(R.id.right_view);
                            Log.i(LOG_TAG, "\tgetView: has 3 item V1 = " + holder.leftSlot+"  V2 = "+holder.centerSlot+"  V3 = "+holder.rightSlot);
                        }else{
                            holder.leftSlot = (ViewGroup) view.findViewById(R.id.left_view);
                            holder.rightSlot = (ViewGroup) view.findViewById(R.id.right_view);
                            Log.i(LOG_TAG, "\tgetView: has 2 item V1 = " + holder.leftSlot+"  V3 = "+holder.rightSlot);
                        }
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }
                    
        			// While paused, a recycled view is returned with its old contents and tags.
        			if(!mIsShown){
        				return view;
        			}
        			
        			ContactPair pair = getItem(i);
        			if(pair == null)
        				return null;
        			ContactInfo lContact, cContact, rContact; 
        			if(mOrientationChange==true){
        				lContact = pair.lcontact;
        				cContact = pair.ccontact;
        				rContact = pair.rcontact;
	        			Log.i(LOG_TAG, "\tgetView: into 3 item");
	        			
	        			// All slots are hidden first and only slots with a contact are shown
	        			// again, so a short last row leaves blanks.
	        			if(holder.leftSlot != null){
	        				holder.leftSlot.setVisibility(View.INVISIBLE);
	        			}
	        			if(holder.centerSlot != null){
	        				holder.centerSlot.setVisibility(View.INVISIBLE);
	        			}
	        			if(holder.rightSlot != null){
	        				holder.rightSlot.setVisibility(View.INVISIBLE);
	        			}
	        			if(holder.leftSlot != null){
							// The tag goes on the row's child at the slot index. Click and touch
							// handling read it back from the same child.
							View leftView = ((ViewGroup)view).getChildAt(LEFT_CONTACT);	
							if(lContact == null){
								tagInfo tag = (tagInfo)leftView.getTag();	        		        
			        		    if(tag == null){
			        			    tag = new tagInfo();
			        		    }else{
			        		    	tag.reset();
			        		    }
			        		    leftView.setTag(tag);
		                	}else{
								Log.i(LOG_TAG, "\tgetView: has left item, mode = "+lContact.item_type);								
								tagInfo tag = new tagInfo(pos, LEFT_CONTACT);
								if (tag != null)
									leftView.setTag(tag);
								lContact.view = leftView;
			                	// bIsTouch is recomputed on every bind. Contact-mode slots are
			                	// greyed or enabled by UpdateViewStatus; call log slots only get
			                	// the masked photo and are always touchable.
			                	if(lContact.item_type == Constants.DISPLAY_MODE_FAVORITE){
									lContact.bIsTouch = lContact.bHasPhoneNumber;
			                		UpdateViewStatus(lContact, lContact.view, lContact.bIsTouch);
		        	        	}else{    
		        	        		ImageView pic = (ImageView)lContact.view.findViewById(R.id.favorites_photo);
		        	        		setApplyMaskBitmapToImageView(mContext, pic, lContact.photo);
									lContact.bIsTouch = true;
		        	        	}
		        		    	
		        		    	((MyContactMatrixItem)holder.leftSlot).updateView(lContact);
		        		    	holder.leftSlot.setVisibility(View.VISIBLE);
			        		}		        		    	
		        		}
		        		if(holder.centerSlot != null){
							View centerView = ((ViewGroup)view).getChildAt(CENTER_CONTACT);	
							if(cContact == null){
								tagInfo tag = (tagInfo)centerView.getTag();	        		        
			        		    if(tag == null){
			        			    tag = new tagInfo();
			        		    }else{
			        		    	tag.reset();
			        		    }
			        		    centerView.setTag(tag);
							}else{
								Log.i(LOG_TAG, "\tgetView: has center item, mode = "+cContact.item_type);								
								tagInfo tag = new tagInfo(pos, CENTER_CONTACT);
								if (tag != null)
									centerView.setTag(tag);
								cContact.view = centerView;
			                	if(cContact.item_type == Constants.DISPLAY_MODE_FAVORITE){
									cContact.bIsTouch = cContact.bHasPhoneNumber;
			                		UpdateViewStatus(cContact, cContact.view, cContact.bIsTouch);
		        	        	}else{
		        	        		ImageView pic = (ImageView)cContact.view.findViewById(R.id.favorites_photo);
		        	        		setApplyMaskBitmapToImageView(mContext, pic, cContact.photo);
									cContact.bIsTouch = true;
		        	        	}
		        		    	
		        		    	((MyContactMatrixItem)holder.centerSlot).updateView(cContact);
		        		    	holder.centerSlot.setVisibility(View.VISIBLE);
		        		    }		        		    	
		        		}
		        		if(holder.rightSlot != null){
							View rightView = ((ViewGroup)view).getChildAt(RIGHT_CONTACT);	
							if(rContact == null){
								tagInfo tag = (tagInfo)rightView.getTag();	        		        
			        		    if(tag == null){
			        			    tag = new tagInfo();
			        		    }else{
			        		    	tag.reset();
			        		    }
			        		    rightView.setTag(tag);
		        		    }else{
								Log.i(LOG_TAG, "\tgetView: has right item, mode = "+rContact.item_type);								
								tagInfo tag = new tagInfo(pos, RIGHT_CONTACT);
								if (rightView != null)
									rightView.setTag(tag);
								rContact.view = rightView;
			                	if(rContact.item_type == Constants.DISPLAY_MODE_FAVORITE){
									rContact.bIsTouch = rContact.bHasPhoneNumber;
			                		UpdateViewStatus(rContact, rContact.view, rContact.bIsTouch);
		        	        	}else{
		        	        		ImageView pic = (ImageView)rContact.view.findViewById(R.id.favorites_photo);
		        	        		setApplyMaskBitmapToImageView(mContext, pic, rContact.photo);
									rContact.bIsTouch = true;
		        	        	}
		        		    	((MyContactMatrixItem)holder.rightSlot).updateView(rContact);
		        		    	holder.rightSlot.setVisibility(View.VISIBLE);
			        		}
		        		} 
        			}else{
	        			lContact = pair.lcontact;
	        			rContact = pair.rcontact;
	        			Log.i(LOG_TAG, "\tgetView: into 2 item");
	        			if(holder.leftSlot != null){
	        				holder.leftSlot.setVisibility(View.INVISIBLE);
	        			}
	        			if(holder.rightSlot != null){
	        				holder.rightSlot.setVisibility(View.INVISIBLE);
	        			}
	        			if(holder.leftSlot != null){
							View leftView = ((ViewGroup)view).getChildAt(LEFT_CONTACT);	
			        		if(lContact == null){
								tagInfo tag = (tagInfo)leftView.getTag();	        		        
			        		    if(tag == null){
			        			    tag = new tagInfo();
			        		    }else{
			        		    	tag.reset();
			        		    }
			        		    leftView.setTag(tag);
			                }else{
								Log.i(LOG_TAG, "\tgetView: has left item, mode = "+lContact.item_type);								
								tagInfo tag = new tagInfo(pos, LEFT_CONTACT);
								leftView.setTag(tag);
								lContact.view = leftView;
			                	if(lContact.item_type == Constants.DISPLAY_MODE_FAVORITE){
									lContact.bIsTouch = lContact.bHasPhoneNumber;
			                		UpdateViewStatus(lContact, lContact.view, lContact.bIsTouch);
		        	        	}else{
								    ImageView pic = (ImageView)lContact.view.findViewById(R.id.favorites_photo);
		        	        		setApplyMaskBitmapToImageView(mContext, pic, lContact.photo);
									lContact.bIsTouch = true;
		        	        	}
		        		    	
		        		    	((MyContactMatrixItem)holder.leftSlot).updateView(lContact);
		        		    	holder.leftSlot.setVisibility(View.VISIBLE);
			        		}		        		    	
		        		}
		        		if(holder.rightSlot != null){
							View rightView = ((ViewGroup)view).getChildAt(1);	
			        		if(rContact == null){
								tagInfo tag = (tagInfo)rightView.getTag();	        		        
			        		    if(tag == null){
			        			    tag = new tagInfo();
			        		    }else{
			        		    	tag.reset();
			        		    }
			        		    rightView.setTag(tag);
		        		    }else{
								Log.i(LOG_TAG, "\tgetView: has right item, mode = "+rContact.item_type);								
								tagInfo tag = new tagInfo(pos, RIGHT_CONTACT);
								rightView.setTag(tag);
								rContact.view = rightView;
			                	if(rContact.item_type == Constants.DISPLAY_MODE_FAVORITE){
									rContact.bIsTouch = rContact.bHasPhoneNumber;
			                		UpdateViewStatus(rContact, rContact.view, rContact.bIsTouch);
		        	        	}else{
		        	        		ImageView pic = (ImageView)rContact.view.findViewById(R.id.favorites_photo);
		        	        		setApplyMaskBitmapToImageView(mContext, pic, rContact.photo);
									rContact.bIsTouch = true;
		        	        	}
		        		    	((MyContactMatrixItem)holder.rightSlot).updateView(rContact);
		        		    	holder.rightSlot.setVisibility(View.VISIBLE);
			        		}
		        		} 
        			}
	        		Log.i(LOG_TAG, "\tgetView: exit");
	        		return view;        			
        		}
    			
        		/**
        		 * Replaces the adapter's contents with a copy of results, so later clears of
        		 * mContactPairAry do not empty the adapter; the ContactPair objects themselves are
        		 * shared. A null or empty list clears the adapter and invalidates it.
        		 */
        		public  void changeAdapter(ArrayList<ContactPair> results){    				
    				if(results != null && results.size()>0 ){
    					clear();
    					addAll((List) results.clone());
    					notifyDataSetChanged();
    				}else{
    					clear();
    					notifyDataSetInvalidated();
    				}
    			}
    		}
   }
	
   private class QueryHandler extends AsyncQueryHandler{

       public QueryHandler(ContentResolver cr) {
           super(cr);
       }        

       /**
        * Both tokens share one path. The previous cursor is closed, and its update dropped if still
        * queued, before the new one replaces it. The same cursor object goes to setCursor, which
        * closes it when done.
        */
       @Override        
       protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    	    Log.d(LOG_TAG, "onQueryComplete....");
           switch (token) {                       					  									  
				case TOKEN_FAVORITE:
				case TOKEN_RECENTCALLS:
					if(mCursor != null && !mCursor.isClosed()){
						mUiHandler.removeMessages(KEY_UPDATE_CURSOR, mCursor);
						mCursor.close();
					}
		       
	    			if (cursor != null) {
						// getCount makes the cursor count its rows now; the result is not used.
						cursor.getCount();
				
			            // Column indices are cached from the first cursor only. The mode never
			            // changes after onCreate, so every later cursor has the same layout.
			            if(mPeopleIDColumn == -1){
			                cacheColumnIndices(cursor);
			            }        
		                
		    			mCursor = cursor;
					   
		    			if(mMyListView != null){
				  		  mUiHandler.sendMessage(mUiHandler.obtainMessage(KEY_UPDATE_CURSOR, cursor));
		    			}
		    			
					}else {
						// A failed query posts 0, which closes the activity.
						mUiHandler.sendMessage(mUiHandler.obtainMessage(KEY_UPDATE_FAVORITES, 0,0));
           				mFavoritesChanged = false;
					}
				break;
			}
       }
   }

    /**
     * Opens the contact with this id. A missing viewer or a bad URI is logged instead of thrown.
     */
    private void launchContactCard(long pid){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, pid));	
		try {						
			this.startActivity(intent);
			
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}			
	}
    
    /**
     * Same as the id form, but opens any URI string given.
     */
    private void launchContactCard(String strUri){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(strUri));	
		try {						
			this.startActivity(intent);
			
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}			
	}
    
	/**
	 * Returns the contact's phone rows (data id, number, super-primary flag, type) positioned on
	 * the first row, or null when there are none; an empty cursor is closed before null is
	 * returned. Callers own the returned cursor and must close it.
	 */
	private Cursor queryPhoneNumbers(long contactId) {
	    Uri baseUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Uri dataUri = Uri.withAppendedPath(baseUri, Contacts.Data.CONTENT_DIRECTORY);

		Cursor c = getContentResolver().query(dataUri, new String[] {
                Data._ID, 
                Phone.NUMBER,
                Data.IS_SUPER_PRIMARY, 
                Phone.TYPE, 
                }, Data.MIMETYPE + "=?", new String[] {
                Phone.CONTENT_ITEM_TYPE
        }, null);

        if (c == null || !c.moveToFirst()) {
            if(c != null && !c.isClosed()){
            	c.close();
            }
            c = null;
        }

	    return c;
	}
    
    /**
     * Stores a number and type on the contact. A single phone row is taken as is; otherwise the
     * first row flagged super primary is taken, and with several numbers and none flagged the
     * contact is left unchanged. The one-row case reads the current row, so the cursor must
     * already be on it, as queryPhoneNumbers leaves it. The cursor is closed before returning.
     */
    private void PickPrimaryNumberFromCursor(ContactInfo contact, Cursor phonesCursor){

	    if (phonesCursor == null || phonesCursor.getCount() == 0) {
	    	if (phonesCursor != null){
				phonesCursor.close();
				phonesCursor = null;
			}
	        return;
	    }

	    // Pick the number marked as super primary
	    if(phonesCursor.getCount() == 1){
			 contact.strPrimaryNum = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.NUMBER));
			 contact.number_type = phonesCursor.getInt(phonesCursor.getColumnIndex(Phone.TYPE));
	    }else{
		    phonesCursor.moveToPosition(-1);
		    while (phonesCursor.moveToNext()) {
		    	if(phonesCursor.getInt(phonesCursor.getColumnIndex(Data.IS_SUPER_PRIMARY)) != 0) {
		            contact.strPrimaryNum = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.NUMBER));
		            contact.number_type = phonesCursor.getInt(phonesCursor.getColumnIndex(Phone.TYPE));
		            break;
		        }
		    }
		}
		if (phonesCursor != null){
			phonesCursor.close();
			phonesCursor = null;
		}
	    Log.i(LOG_TAG, "\t\tprimary number is " + contact.strPrimaryNum + ", type: " + contact.number_type);
	}
    
    /**
     * Makes the same choice as PickPrimaryNumberFromCursor, stores it on the contact and dials it.
     * With no phones it returns without dialing. With several numbers and none super primary, a
     * null number and type 0 are stored, and callEntry then returns without dialing in contact
     * mode because the number is empty.
     */
    private void PickPrimaryNumberAndDial(ContactInfo contact){
		
    	String strNumber = null;
		int type = 0;
		Cursor phonesCursor = queryPhoneNumbers(contact.pid);
		
	    if (phonesCursor == null || phonesCursor.getCount() == 0) {
	    	if (phonesCursor != null){
				phonesCursor.close();
				phonesCursor = null;
			}
	        return;
	    }

	    // Pick the number marked as super primary
	    if(phonesCursor.getCount() == 1){
			 strNumber = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.NUMBER));
			 type = phonesCursor.getInt(phonesCursor.getColumnIndex(Phone.TYPE));
	    }else{
		    phonesCursor.moveToPosition(-1);
		    while (phonesCursor.moveToNext()) {
		    	if(phonesCursor.getInt(phonesCursor.getColumnIndex(Data.IS_SUPER_PRIMARY)) != 0) {
		            strNumber = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.NUMBER));
		            type = phonesCursor.getInt(phonesCursor.getColumnIndex(Phone.TYPE));
		            break;
		        }
		    }
		}
		if (phonesCursor != null){
			phonesCursor.close();
			phonesCursor = null;
		}
	    Log.i(LOG_TAG, "\t\tprimary number is " + strNumber + ", type: " + type);	
	    
	    contact.number_type = type;
	    contact.strPrimaryNum = strNumber;
	    
	    callEntry(contact, strNumber);
	}
    
    /**
     * Decides whether the contact has something to dial. The action string is read as
     * prefix|action|uri: for "x|android.intent.action.CALL|tel:555", sAction is the intent action
     * and sUri is "tel:555". A uri other than mailto: or sms: counts as dialable at once. An empty
     * action, one without "|", and a mailto: uri fall back to the primary number, queried only
     * when bIsQueryPrimaryNum is true and none is cached. An sms: uri does the same when querying
     * is allowed and otherwise counts as dialable.
     */
    public boolean CheckDefaultAction(String sDefaultActionInfo, ContactInfo contact, boolean bIsQueryPrimaryNum)
    {
    	Cursor phonesCursor = null;
       	if(TextUtils.isEmpty(sDefaultActionInfo)){
    		Log.i(LOG_TAG, "\t\taction type: empty");
			if ((TextUtils.isEmpty(contact.strPrimaryNum)) && bIsQueryPrimaryNum)
				phonesCursor = queryPhoneNumbers(contact.pid);
    	}else{
        	int nSaperateIndex;
    		nSaperateIndex = sDefaultActionInfo.indexOf("|");
    		if( nSaperateIndex == -1 ){
        		if ((TextUtils.isEmpty(contact.strPrimaryNum)) && bIsQueryPrimaryNum)
        			phonesCursor = queryPhoneNumbers(contact.pid);
        	}else{
				String s = sDefaultActionInfo.substring(nSaperateIndex+1, sDefaultActionInfo.length());
				nSaperateIndex = s.indexOf("|");
				String sAction = s.substring(0, nSaperateIndex);
				String sUri = s.substring(nSaperateIndex+1, s.length());
		   		if(sUri.startsWith("mailto:")){    		  
		   			Log.i(LOG_TAG, "\t\taction type checking: mail");
		   			if ((TextUtils.isEmpty(contact.strPrimaryNum)) && bIsQueryPrimaryNum)
		    			phonesCursor = queryPhoneNumbers(contact.pid);
		    	}    		   	
		   		else if(sUri.startsWith("sms:")){                                            	            	   
		    		if (bIsQueryPrimaryNum){
		    			Log.i(LOG_TAG, "\t\taction type checking: sms");
			        	if(TextUtils.isEmpty(contact.strPrimaryNum))
			    			phonesCursor = queryPhoneNumbers(contact.pid);
		    	  	}else{
		    	  		Log.i(LOG_TAG, "\t\taction type checking: phone");
						return true;
		    	  	}
		    	}
		        else{		        
		        	Log.i(LOG_TAG, "\t\taction type checking: phone");
		        	return true;
		        }
        	}
    	}
       	
       	boolean bHasPrimaryNum = false;
       	
       	// Any phone rows found count as success, whether or not a primary number was picked from
       	// them. Otherwise success depends on a cached strPrimaryNum.
       	if(phonesCursor != null && !phonesCursor.isClosed()){
       		PickPrimaryNumberFromCursor(contact, phonesCursor);
       		bHasPrimaryNum = true;
       	}else{
       		bHasPrimaryNum = (TextUtils.isEmpty(contact.strPrimaryNum)) ? false : true;
       	}       	
       	return bHasPrimaryNum;
    }
    
    /**
     * Dials the cached primary number, or looks one up first when none is cached.
     */
    private void CallPrimaryNumber(ContactInfo contact){
    	if ((TextUtils.isEmpty(contact.strPrimaryNum)))
    		PickPrimaryNumberAndDial(contact);
    	else
    		callEntry(contact, contact.strPrimaryNum);
    }
    
    /**
     * Runs a tapped contact's action. In contact mode an empty action, a contact card URI, an
     * action with no "|", or a mailto: or sms: uri dials the primary number. Any other uri starts
     * the stored action with that uri, plus the person id, name and photo flag as extras.
     * Recent-calls entries dial their logged number through callEntry, except that an empty action
     * does nothing.
     */
    private void launchDefaultAction(String sDefaultActionInfo, ContactInfo contact) {

    	if(TextUtils.isEmpty(sDefaultActionInfo))
    	{
    		if (contact.item_type == Constants.DISPLAY_MODE_FAVORITE){
    			CallPrimaryNumber(contact);
    		}
    	}else{
    		if (contact.item_type == Constants.DISPLAY_MODE_FAVORITE){
	    		String sContactCardPattern = Contacts.CONTENT_URI.toString();
	    		// An action that starts with the contacts content URI names a contact card rather
	    		// than a prefix|action|uri string.
	    		if(sDefaultActionInfo.startsWith(sContactCardPattern)){
					Log.i(LOG_TAG, ", action is contact card");
					CallPrimaryNumber(contact);
	        	}else{
					int nSaperateIndex;
					nSaperateIndex = sDefaultActionInfo.indexOf("|");
					if(nSaperateIndex == -1){
						CallPrimaryNumber(contact);
					}else{
						String s = sDefaultActionInfo.substring(nSaperateIndex+1, sDefaultActionInfo.length());
						nSaperateIndex = s.indexOf("|");
						String sAction = s.substring(0, nSaperateIndex);
						String sUri = s.substring(nSaperateIndex+1, s.length());
   						if(sUri.startsWith("mailto:")){
   							Log.i(LOG_TAG, ", action is mail");
   							CallPrimaryNumber(contact);
      					}   		   	
						else if(sUri.startsWith("sms:")){
   							Log.i(LOG_TAG, ", action is sms");
   							CallPrimaryNumber(contact);
						}        	
   						else{
   							Log.i(LOG_TAG, ", action is phone, calling now: " + sUri + ", sAction: " + sAction);
							Intent intent = new Intent(sAction, Uri.parse(sUri));
							intent.putExtra("personId", String.valueOf(contact.pid));
							intent.putExtra("hasPhoto", contact.bHasContactPhotoId);
							intent.putExtra("name", contact.name);
							// A failure to start the stored action is logged, and nothing else
							// happens.
							try {
								startActivity(intent);
							}
							catch (Exception e) {
								Log.e(LOG_TAG, e.toString());
							}
   						}
					}
	    		}
        	}else{
            	callEntry(contact, null);
        	}
    	}
    }
    
	/**
	 * Starts the mode's query asynchronously after cancelling any queued one with the same token;
	 * the results arrive in QueryHandler.onQueryComplete. Contact mode asks for all columns of
	 * HtcContactsContract.Contacts.SIMPLE_CONTENT_URI, and recent-calls mode asks for
	 * CALL_LOG_PROJECTION sorted "date DESC". It runs on the requery thread, and any other mode
	 * starts nothing.
	 */
	private void renewCursor() {
		try {
			Uri uri = null;
			Log.i(LOG_TAG, "Renew favorite contacts");
			if (mDisplayModeFlag == Constants.DISPLAY_MODE_FAVORITE) {	
					uri = HtcContactsContract.Contacts.SIMPLE_CONTENT_URI;
					if(mQueryHandler != null){	        			
						mQueryHandler.cancelOperation(TOKEN_FAVORITE);
						mQueryHandler.startQuery(TOKEN_FAVORITE, null, uri, null, null, null, null);			
					}
			} else if(mDisplayModeFlag == Constants.DISPLAY_MODE_RECENT_CALLS){
				if(mQueryHandler != null){
					mQueryHandler.cancelOperation(TOKEN_RECENTCALLS);
					mQueryHandler.startQuery(	TOKEN_RECENTCALLS, null,
							HtcContactsContract.Calls.CONTENT_URI_WITH_PHOTO, 
							CALL_LOG_PROJECTION,
							null,
							null,
							"date DESC");
				}
			}
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "renewCursor fail");
        } catch (Exception e){
        	e.printStackTrace();
        }
	}
	
    private void cacheColumnIndices(Cursor c){
        try {        	
        	// Contact mode looks its columns up by name. A missing column throws, is logged, and
        	// leaves it and all later indices at their old values; if the id column itself is
        	// missing it stays -1 and the next cursor tries again.
        	if( mDisplayModeFlag == Constants.DISPLAY_MODE_FAVORITE){
                  mPeopleIDColumn = c.getColumnIndexOrThrow(Contacts._ID);
                  mPeopleStarredColumn = c.getColumnIndexOrThrow(Contacts.STARRED);
                  mPeopleNameColumn = c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
                  mPeopleNameLookup = c.getColumnIndexOrThrow(Contacts.LOOKUP_KEY);
                  mPeopleDefaultActionColumn = c.getColumnIndexOrThrow("default_action");
                  mPhotoColumn = c.getColumnIndexOrThrow(Photo.PHOTO);
                  mHasPhoneNumber = c.getColumnIndexOrThrow(Contacts.HAS_PHONE_NUMBER);
        	}else{
                  mPeopleIDColumn = CONTACT_ID_COLUMN_INDEX;
                  mPeopleStarredColumn = -1;
                  mPeopleNameColumn = CALLER_NAME_COLUMN_INDEX;
                  mPeopleNameLookup = -1;
                  // In call log mode the default action column is the number column, so
                  // contact.action holds the number to dial.
                  mPeopleDefaultActionColumn = NUMBER_COLUMN_INDEX;
                  mPhotoColumn = PHOTO_COLUMN_INDEX;
                  mCallLogPhoneTypeColumn = CALL_TYPE_COLUMN_INDEX;
                  mCallLogPhoneNumberTypeColumn = CALLER_NUMBERTYPE_COLUMN_INDEX;
                  mCallLogPhoneDisplayNameColumn = DISPLAY_NAME_COLUMN_INDEX;
        	}
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Database column not found: " + e.toString(), e);
        }
    }
    
    /**
     * Builds DialerService.mSearchIndex as triples of adapter type, index in its list, and a third
     * value. Every call log entry comes first with -1, then only isMaster entries of anonymous
     * favorites, favorites, anonymous contacts and contacts, with 0, in that order. Two call logs
     * and one master favorite give {CALLLOG,0,-1}, {CALLLOG,1,-1}, {FAVORITE,0,0}.
     */
    private void reloadSearchIndex(){
		ArrayList<int[]> result = new ArrayList<int[]>();
		if(cacheCallLogs != null){
			int size = cacheCallLogs.size();
			for(int i=0; i<size && cacheCallLogs != null; i++){
				int map[] = new int[]{Constants.DATA.ADAPTER_TYPE_CALLLOG,i,-1};
				result.add(map);
			}
		}

		if(cacheFavoriteAnonymous != null){
			int size = cacheFavoriteAnonymous.size();
			for(int i=0; i<size && cacheFavoriteAnonymous != null; i++){
				if(cacheFavoriteAnonymous.get(i).isMaster){
					int map[] = new int[]{Constants.DATA.ADAPTER_TYPE_FAVORITE_ANONYMOUS,i,0};
					result.add(map);
				}
			}
		}
		
		if(cacheFavorite != null){
			int size = cacheFavorite.size();
			for(int i=0; i<size && cacheFavorite != null; i++){
					if(cacheFavorite.get(i).isMaster){
						int map[] = new int[]{Constants.DATA.ADAPTER_TYPE_FAVORITE,i,0};
						result.add(map);
					}
			}
		}
		
		if(cacheContactsAnonymous != null){
			int size = cacheContactsAnonymous.size();
			for(int i=0; i<size && cacheContactsAnonymous != null; i++){
				if(cacheContactsAnonymous.get(i).isMaster){
					int map[] = new int[]{Constants.DATA.ADAPTER_TYPE_CONTACT_ANONYMOUS,i,0};
					result.add(map);
				}
			}
		}
		
		if(cacheContacts != null){
			int size = cacheContacts.size();
			for(int i=0; i<size && cacheContacts != null; i++){
				if(cacheContacts.get(i).isMaster){
					int map[] = new int[]{Constants.DATA.ADAPTER_TYPE_CONTACT,i,0};
					result.add(map);
				}
			}
		}
		DialerService.mSearchIndex = result;
    }
    
    /**
     * Keeps the newest call log and sums the counts. A stored log with count 2 and a newer one
     * with count 1 leave the newer one with count 3. A log that is older or has the same date is
     * dropped, and its count is not added.
     */
    public void setCallLog(DialerCallLog callLog) {
    	if (this.callLog == null)
    		this.callLog = callLog;
    	else {
    		if (callLog.date > this.callLog.date) {
    			int count = this.callLog.count;
    			this.callLog = callLog;
    			this.callLog.count += count;
    		}
    	}
	}

    /**
     * Returns the indices 0 to n-1 of cacheCallLogs ordered by count, descending, with ties broken
     * by contact name in plain string order; no contact or an empty name counts as "" and sorts
     * first. Entries 0 (count 1), 1 (count 3, "B") and 2 (count 3, "A") give [2, 1, 0]. The list
     * itself is not reordered.
     */
    private ArrayList<Integer> loadCallLogsIndex(final ArrayList<DialerCallLog> cacheCallLogs){
		ArrayList<Integer> cacheCallLogsIndex =  new ArrayList<Integer>();
    	int size = cacheCallLogs.size();
    	for(int i=0;i<size; i++){
    		cacheCallLogsIndex.add(i);
    	}
    	Collections.sort(cacheCallLogsIndex, new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				if(cacheCallLogs.get(o1).count > cacheCallLogs.get(o2).count) 
					return -1;
				else if (cacheCallLogs.get(o1).count < cacheCallLogs.get(o2).count )
					return 1;
				else {
					DialerContact dialerContacts1 = cacheCallLogs.get(o1).contact;
					DialerContact dialerContacts2 = cacheCallLogs.get(o2).contact;
					String name1 = "";
					String name2 = "";
					if (dialerContacts1 != null && dialerContacts1.name != null && dialerContacts1.name.length()>0)
						name1 = dialerContacts1.name;
					if (dialerContacts2 != null && dialerContacts2.name != null && dialerContacts2.name.length()>0)
						name2 = dialerContacts2.name;
					return name1.compareTo(name2);
				}
			}
           });
		return cacheCallLogsIndex;
    
 	}
    
	/**
	 * A sort type other than name or number leaves the list as it is.
	 */
	private void sortContacts(ArrayList<DialerContact> contacts, int sortType) {
    	switch(sortType) {
    	case Constants.CONTACT_SORT_TYPE_NAME:
			Collections.sort(contacts, nameComparator);
    		break;
    	case Constants.CONTACT_SORT_TYPE_NUMBER:
			Collections.sort(contacts, numberComparator);
    		break;
    	}
	}

	/**
	 * Merges the call log cursor with the contact lists cached in DialerService and publishes the
	 * result through applyResult. Rows are grouped by number with PhoneNumberUtils.compare.
	 * Each distinct number becomes one DialerCallLog whose count is the number of rows that
	 * matched it. ConRawId is rebuilt here for MapContactInfo, and setCursor drops it after use.
	 * DialerService.mCallLogs and the four contact lists must be non-null, since each is cloned
	 * unconditionally.
	 */
	public void reloadCalllog(Cursor cursor) {
		// merge contacts and calllogs together
		cacheCallLogs = (ArrayList<DialerCallLog>)DialerService.mCallLogs.clone();
		// Contacts already linked to the previous call logs become candidates and are searched
		// before the other lists.
		ArrayList<DialerContact> candidateContacts = new ArrayList<DialerContact>();
		ConRawId = new ArrayList<DialerRawId>();

    	int size = cacheCallLogs.size();
    	for(int i=0; i<size; i++){
    		if(cacheCallLogs.get(i).contact != null){
    			candidateContacts.add(cacheCallLogs.get(i).contact);
    		}
    	}
    	// The previous entries are dropped here; only their linked contacts carry over, as
    	// candidates.
    	cacheCallLogs.clear();
        
		/* 1.build the call log array */
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String number = cursor.getString(NUMBER_COLUMN_INDEX);
					// Rows whose number is one of these five values are skipped entirely, adding
					// neither a log nor a ConRawId entry.
					if (number.equals("-1") || number.equals("-2") || number.equals("-3") || number.equals("-4") || number.equals("-5")) {
						continue;
					}
					
					DialerCallLog callLog = null;
					
					size = cacheCallLogs.size();
					// A linear search over the entries built so far, so n distinct numbers take up
					// to n*(n-1)/2 comparisons. PhoneNumberUtils.compare matches numbers loosely,
					// so differently formatted forms of one number join the same entry.
					for (int j=0; j<size; j++) {
						if (PhoneNumberUtils.compare(cacheCallLogs.get(j).number, number)) {
							callLog = cacheCallLogs.get(j);
							break;
						}
					}

					if (callLog == null) {
						// First row for a number: with the cursor in date DESC order this is its
						// newest call, and count starts at 1. Its contact data goes into ConRawId
						// under the same row id, which becomes the entry's id.
						callLog =  new DialerCallLog(cursor.getLong(ID_COLUMN_INDEX), cursor.getLong(DATE_COLUMN_INDEX), 1, cursor.getInt(CALL_TYPE_COLUMN_INDEX), number);
						cacheCallLogs.add(callLog);
						
						//RawID
						DialerRawId RawID = new DialerRawId();
						RawID.Calls_id = cursor.getLong(ID_COLUMN_INDEX);	
						RawID.Raw_id = cursor.getLong(CONTACT_ID_COLUMN_INDEX);							
						RawID.PhotoId = cursor.getString(PHOTO_COLUMN_INDEX);
				    	RawID.displayname = cursor.getString(DISPLAY_NAME_COLUMN_INDEX);
						RawID.accountType = cursor.getString(ACCOUNT_TYPE_COLUMN_INDEX);
						// This reads mCallLogPhoneNumberTypeColumn, which cacheColumnIndices
						// filled before setCursor was reached.
						RawID.Number_Type = cursor.getLong(mCallLogPhoneNumberTypeColumn);
						
						ConRawId.add(RawID);
						
					} else {
						// A further row for a known number raises the count, so three calls from
						// one number give count 3.
						callLog.count++;
						long date = cursor.getLong(DATE_COLUMN_INDEX);
						if (date > callLog.date) {
							callLog.id = cursor.getLong(mPeopleIDColumn);
							callLog.date = date;
							callLog.type = cursor.getInt(CALL_TYPE_COLUMN_INDEX);
						}
					}
				} while (cursor.moveToNext());
			}
		}
	    
		/* 2.1 clone the contact array */
	    cacheContacts = (ArrayList<DialerContact>)DialerService.mContacts.clone();
	    cacheContactsAnonymous = (ArrayList<DialerContact>)DialerService.mContactsAnonymous.clone();
	    cacheFavorite = (ArrayList<DialerContact>)DialerService.mFavorite.clone();
	    cacheFavoriteAnonymous = (ArrayList<DialerContact>)DialerService.mFavoriteAnonymous.clone();

		// The loop walks a copy, so matched entries can be removed from cacheCallLogs while
		// iterating.
		ArrayList<DialerCallLog> callLogs = (ArrayList<DialerCallLog>)cacheCallLogs.clone();
		DialerContact dialerContact = null;
		int callLogSize = cacheCallLogs.size();
		for (int i = 0; i < callLogSize; i++){
			DialerCallLog callLog = callLogs.get(i);
			dialerContact = null;
			
			//2.2 find candidate contacts (contact, candidate[contact]list) 
			if (dialerContact == null){
				dialerContact = findMatchedContact(candidateContacts, callLog.number);
			}
			
			//2.3 find favorite contacts (contact, favorite[contact]list) 
			if (dialerContact == null){
				dialerContact = findMatchedContact(cacheFavorite, callLog.number);
			}

			//2.4 find anonymous favorite contacts (contact, favoriteAnonymous[contact]list) 
			if (dialerContact == null){
				dialerContact = findMatchedContact(cacheFavoriteAnonymous, callLog.number);
			}
			
			//2.5 find anonymous normal contacts (contact, ContactsAnonymous[contact]list) 
			if (dialerContact == null){
				dialerContact = findMatchedContact(cacheContactsAnonymous, callLog.number);
			}
			
			//2.5 then we will handle the remaining normal contacts if any (contact, Contacts[contact]list) 
			if (dialerContact == null){
				dialerContact = findMatchedContact(cacheContacts, callLog.number);
			}
			
			//2.5 we have found a match for this calllog
			if (dialerContact != null) {
				// A matched log leaves the flat list and is attached to its contact. It comes back
				// into cacheCallLogs below, linked to that contact.
				cacheCallLogs.remove(callLog);
				dialerContact.setCallLog(callLog);
			}
		}
    
		//set the callLog and reload the callLogs array list
		size = candidateContacts.size();
        // A candidate with phones either brings its attached log back into cacheCallLogs, or,
        // without one, is added to the list for its name and favorite state. Candidates without
        // phones are dropped.
        for(int i=0; i<size; i++){
        	DialerContact contact = candidateContacts.get(i);
        	if(contact.phones !=null && contact.phones.size()>0){
        		if(contact.callLog != null){
        			contact.callLog.contact = contact;
        			cacheCallLogs.add(contact.callLog);
        			contact.callLog = null;
        		}else if(contact.name == null && contact.isFavorite){
        			cacheFavoriteAnonymous.add(contact);
        		}else if(contact.name == null && !contact.isFavorite){
        			cacheContactsAnonymous.add(contact);
        		}else if(contact.name != null && contact.isFavorite){
        			cacheFavorite.add(contact);
        		}else{
        			cacheContacts.add(contact);
        		}
        	}
        }
        candidateContacts.clear();
		
		//reload favorite anonymous array list
        @SuppressWarnings("unchecked")
		ArrayList<DialerContact> favoriteAnonymousCopy = (ArrayList<DialerContact>)cacheFavoriteAnonymous.clone();
    	size = favoriteAnonymousCopy.size();
        for(int i=0; i<size; i++){
        	DialerContact contact = favoriteAnonymousCopy.get(i);
        	if(contact.phones !=null && contact.phones.size()>0 && contact.callLog != null){
    			cacheFavoriteAnonymous.remove(contact);
        		contact.callLog.contact = contact;
        		cacheCallLogs.add(contact.callLog);
        		contact.callLog = null;
        	}
        }
        favoriteAnonymousCopy.clear();
		
        //reload normal anonymous array list
        @SuppressWarnings("unchecked")
		ArrayList<DialerContact> contactsAnonymousCopy = (ArrayList<DialerContact>)cacheContactsAnonymous.clone();
    	size = contactsAnonymousCopy.size();
        for(int i=0; i<size; i++){
        	DialerContact contact = contactsAnonymousCopy.get(i);
        	if(contact.phones !=null && contact.phones.size()>0 && contact.callLog != null){
    			cacheContactsAnonymous.remove(contact);
        		contact.callLog.contact = contact;
        		cacheCallLogs.add(contact.callLog);
        		contact.callLog = null;
        	}
        }
        contactsAnonymousCopy.clear();

        //reload favorite array list
        @SuppressWarnings("unchecked")
		ArrayList<DialerContact> favoriteCopy = (ArrayList<DialerContact>)cacheFavorite.clone();
    	size = favoriteCopy.size();
        for(int i=0; i<size; i++){
        	DialerContact contact = favoriteCopy.get(i);
        	if(contact.phones !=null && contact.phones.size()>0 && contact.callLog != null){
    			cacheFavorite.remove(contact);
        		contact.callLog.contact = contact;
        		cacheCallLogs.add(contact.callLog);
        		contact.callLog = null;
        	}
        }
        favoriteCopy.clear();
		
        //reload normal array list
        @SuppressWarnings("unchecked")
		ArrayList<DialerContact> contactsCopy = (ArrayList<DialerContact>)cacheContacts.clone();
    	size = contactsCopy.size();
        for(int i=0; i<size; i++){
        	DialerContact contact = contactsCopy.get(i);
        	if(contact.phones !=null && contact.phones.size()>0 && contact.callLog != null){
    			cacheContacts.remove(contact);
        		contact.callLog.contact = contact;
        		cacheCallLogs.add(contact.callLog);
        		contact.callLog = null;
        	}
        }

		/* 3.sort the cacheCallLogs */
	    sortCallLogs(cacheCallLogs);
	    
	    /* 4.build the cacheCallLogs out side index list */
	    cacheCallLogsIndex = loadCallLogsIndex(cacheCallLogs);

	    /* 5.sort candidate array list */
	    sortContacts(cacheFavoriteAnonymous, Constants.CONTACT_SORT_TYPE_NUMBER);
	    sortContacts(cacheContactsAnonymous, Constants.CONTACT_SORT_TYPE_NUMBER);
	    sortContacts(cacheFavorite, Constants.CONTACT_SORT_TYPE_NAME);
	    sortContacts(cacheContacts, Constants.CONTACT_SORT_TYPE_NAME);
	    
	    // The search index is built from the lists as now sorted, so its indices point into that
	    // order. applyResult then publishes everything to DialerService.
	    reloadSearchIndex();
	    applyResult();
	}
	
	/**
	 * Returns the first contact any of whose numbers matches number under PhoneNumberUtils.compare, or null if
	 * none does. The list must not be null.
	 */
	private DialerContact findMatchedContact(ArrayList<DialerContact> contacts, String number) {
		int size = contacts.size();
		for (int i=0; i<size; i++){
			ArrayList<DialerPhone> phones = contacts.get(i).phones;
			if(phones != null){
				int phoneNum = phones.size();
				for(int j=0; j<phoneNum; j++){
	                if (PhoneNumberUtils.compare(number, phones.get(j).number)) {
	                    return contacts.get(i);
	                }
				}
			}
		}
		return null;
	}
	
    public void reloadInsert(HashSet<Long> contactSet) {
		// Only logs the set; contactSet must not be null.
		Log.d(LOG_TAG, "Insert Contact = " + contactSet.toString());
    }
    
    private class ContactPair{
    	/**
    	 * One list row. ccontact is used only in three-column mode, and the trailing slots of a
    	 * short last row are null.
    	 */
    	public ContactInfo lcontact;
    	public ContactInfo ccontact;
    	public ContactInfo rcontact;
    }

    // Defined the contact info structure for contact list 
	public class ContactInfo {
		/**
		 * pid is the contact id, or 0 when a call log entry has no contact. In contact mode action
		 * holds the default-action string; in recent-calls mode it holds the logged number. count
		 * is the value stored by onIndicatorResult.
		 */
		public  long  pid;
		public  long  item_type;
		public  String	 name;
		public  String	 action;
		public  Bitmap	 photo;
		public  String   PhotoId;
		public  int	     count;
		public  View	view;
		/**
		 * Set in getView on every bind. Clicks and touch marks pass over contacts where it is
		 * false.
		 */
		public  boolean	bIsTouch;
	 	public  long  number_type;
	 	public  long  call_type;
	 	public  boolean	bHasContactPhotoId;
	 	public  boolean	bHasPhoneNumber;		 
	    public String displayname;
	    public String accountType;
	    /**
	     * The cached primary number; empty means none has been found yet. A number_type above 0
	     * also marks a contact with a known number.
	     */
	    public  String strPrimaryNum;
	}
	
	/**
	 * Contact data from the first call log row seen for a number, under that row's id in Calls_id.
	 * Raw_id holds the row's contact_id column value.
	 */
	public class DialerRawId {
		public long Calls_id;
		public long Raw_id;
		public long Number_Type;
		public String PhotoId;
		public String displayname;
		public String accountType;
		public DialerRawId(){
			Calls_id = 0;
			Raw_id = 0;
			Number_Type = 0;
			}
	}
	
	private static class CallLogColumnIndex {
		public static final int _ID = 0;
    	public static final int NUMBER = 1;
    	public static final int DATE = 2;
    	public static final int TYPE = 3;
    }
}
