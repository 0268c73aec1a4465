/*
 * Car-mode home screen with three large buttons: favorites, call history and the dialer.
 * renewCursor counts the rows of a favorites query and a call-log query, and
 * CheckMakeCallPageStatus enables or grays the first two buttons from those counts. The favorites
 * and history handlers check the same counts again before starting the people picker with a
 * display-mode extra. Counts are refreshed in onCreate and again in onResume, so returning to this
 * screen reflects contacts or calls added in between.
 */
package com.android.htcdialer.carhome;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.htcdialer.R;

public class carhome extends Activity
{
	public final static String					LOG_TAG = "CarHome";
	private static final boolean			localLOGV							= true;
	public CursorAdapter			mCursorAdapter;
	private ContentResolver			mContentResolver;
	private ImageView					mFavButton;
	private ImageView					mCallHisButton;
	private ImageView					mDialerButton;
	private TextView					mFavoritesText;
	private TextView					mCallHisText;
	private Long					mDisplayModeFlag;
	/**
	 * Row count of the favorites query; 0 disables the favorites button.
	 */
	private int							mFavoritesCount			= 0;
	/**
	 * Row count of the call-log query; 0 disables the call-history button.
	 */
	private int							mRecentCallsCount			= 0;
	private	int							mGroupDefaultResID;
	private int							mFavoriteMemberCount		= 0;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView; the orientation then follows
		// the device sensor.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate - ContactSetting");
		mContentResolver = getContentResolver();
		// Counts are fetched before the layout is built so that the first CheckMakeCallPageStatus
		// sees real values.
		renewCursor();
		onCreateCarHome();
	}
	
	public void onCreateCarHome(){
		Log.d(LOG_TAG,"onCreateSet orientation = " + getWindowManager().getDefaultDisplay().getOrientation());
		setContentView(R.layout.car_home_activity);
		mFavButton = (ImageView) findViewById(R.id.Favorites);
		mCallHisButton = (ImageView) findViewById(R.id.Callhistory);
		mDialerButton = (ImageView) findViewById(R.id.Calldialer);
		mFavoritesText = (TextView) findViewById(R.id.Fav);
		mCallHisText = (TextView) findViewById(R.id.Callhis);
		// Must follow the findViewById calls, because it sets state on these views.
		CheckMakeCallPageStatus();
		mFavButton.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View v) {
				if(mFavoritesCount != 0)
				{
					Intent intent = new Intent();
					// Explicit component in this same package; the extra picks which list the
					// picker shows.
					intent.setClassName("com.android.htcdialer",
							"com.android.htcdialer.carhome.MakecallSelectPeopleActivity");
					// display mode 0: favorites
					intent.putExtra(Constants.INTENT_TYPE_DISPLAY_MODE, Constants.DISPLAY_MODE_FAVORITE);
					startActivity(intent);
				}
			}
		});
		
		mCallHisButton.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				if(mRecentCallsCount != 0)
				{
					Intent intent = new Intent();
					intent.setClassName("com.android.htcdialer",
							"com.android.htcdialer.carhome.MakecallSelectPeopleActivity");
					// display mode 1: call history
					intent.putExtra(Constants.INTENT_TYPE_DISPLAY_MODE, Constants.DISPLAY_MODE_RECENT_CALLS);
					startActivity(intent);
				}
			}
		});
		
		mDialerButton.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// ACTION_DIAL with no data opens the dial pad empty and places no call by itself.
				intent.setAction(Intent.ACTION_DIAL);
				startActivity(intent);
			}
		});	
	}
	
	public void CheckMakeCallPageStatus()
	{
		if(mFavoritesCount == 0)
		{
			mFavButton.setEnabled(false);
			mFavoritesText.setTextColor(getResources().getColor(R.color.car_home_text_gray_color));
		}
		else
		{
			mFavButton.setEnabled(true);
			mFavoritesText.setTextColor(getResources().getColor(R.color.car_home_text_color));
		}
		if(mRecentCallsCount == 0)
		{
			mCallHisButton.setEnabled(false);
			mCallHisText.setTextColor(getResources().getColor(R.color.car_home_text_gray_color));
		}
		else
		{
			mCallHisButton.setEnabled(true);
			mCallHisText.setTextColor(getResources().getColor(R.color.car_home_text_color));
		}	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "onResume");
		// onResume also runs right after onCreate, so the counts are queried twice on launch.
		renewCursor();
		CheckMakeCallPageStatus();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(LOG_TAG, "onDestroy");
	}
	/**
	 * Only row counts are kept; each cursor is closed right after getCount. A null cursor resets
	 * that count to 0.
	 */
	private void renewCursor() {
		try	{
			Uri peopleUri = HtcContactsContract.Contacts.SIMPLE_CONTENT_URI;
			Cursor cur = mContentResolver.query(peopleUri, null, null, null, null);

			if (cur != null) {
				mFavoritesCount = cur.getCount();
				cur.close();
			}
			else
			{
				mFavoritesCount = 0;
			}

			Uri recentUri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "dialer/calllogs");
			cur = mContentResolver.query(recentUri, null, null, null, null);

			if (cur != null) {
				mRecentCallsCount = cur.getCount();
				cur.close();
			}
			else
			{
                mRecentCallsCount = 0;
			}
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "renewCursor fail");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
