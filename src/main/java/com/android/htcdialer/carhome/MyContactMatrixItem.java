/*
 * A list cell that inflates its layout into itself and shows one entry's name, a call-direction
 * icon and a default-action icon. updateView is the entry point: it skips entries carrying the
 * default pid, then branches on item_type into a recent-calls path and a contact path. Both paths
 * hand phone-number types to setDefaultActionIcon, and the contact path also reads an action
 * string of the form "type|…". Every icon is loaded from resources on first use and kept in a
 * field, so later rebinds of the same cell reuse the loaded drawable.
 */
package com.android.htcdialer.carhome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.htcdialer.R;
import com.htc.widget.HtcAdapterView;

public class MyContactMatrixItem extends RelativeLayout{
	/**
	 * Gates the debug logging in updateView; as a compile-time constant, false lets those log
	 * calls drop out.
	 */
	private static final boolean			localLOGV							= true;
	private static final String				LOG_TAG								= "Carhome Make call";
	private static final int				MAXIMUN_NOTIFICATION				= 99;
	private TextView						mName;
	private TextView						mNameShadow;
	private ImageView						mPhoto;
	private ImageView						mDefaultAction;
	private ImageView						mRecentType;
	/**
	 * Each drawable field below starts null and is filled from resources the first time a branch
	 * needs that icon, then reused on later binds of this cell.
	 */
	private Drawable						mRecCallInComings;
	private Drawable						mRecCallOutgoing;
	private Drawable						mRecCallMissed;
	private Drawable						mCallMobile;
	private Drawable						mCallWork;
	private Drawable						mCallHome;
	private Drawable						mCallpager;
	private Drawable						mCallAssist;
	private Drawable						mSendMail;
	private Drawable						mSendMsg;
	private Drawable						mSendCar;
	private Drawable						mSendRadio;
	/**
	 * Set from the constructor argument, then replaced in initView by getContext(); inflateLayout
	 * reads it to build its LayoutInflater.
	 */
	private Context							context_								= null;
	private HtcAdapterView.OnItemClickListener						mOnClickListener;

	/**
	 * Two-argument form used when the view is inflated from XML; initView runs after super so
	 * getContext() and findViewById are usable.
	 */
	public MyContactMatrixItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		context_ = context;
		initView();
	}

	private void initView()
	{
		context_ = getContext();
		// Inflation must come before the lookups below, because the child views exist only once
		// the layout has been added to this view.
		inflateLayout(R.layout.contact_item_matrix);
		mPhoto = (ImageView) findViewById(R.id.favorites_photo);
		mDefaultAction = (ImageView) findViewById(R.id.action_image);
		mRecentType = (ImageView) findViewById(R.id.recent_calls_image);
		mName = (TextView) findViewById(R.id.favorites_name);
	}

	/**
	 * Maps a ContactsContract Phone type to an icon. Values of zero or below hide the icon, fax
	 * work and work pager share the work and pager icons, and a positive type with no branch falls
	 * back to the mobile icon.
	 */
	public void setDefaultActionIcon(final long number_type)
	{
		// Made visible first so that a cell hidden by an earlier bind shows again for any positive
		// type.
		mDefaultAction.setVisibility(android.view.View.VISIBLE);
		if (number_type <= 0l)
		{
			mDefaultAction.setVisibility(android.view.View.INVISIBLE);
		}
		else if(number_type == Phone.TYPE_MOBILE)			//call mobile
		{
			if(mCallMobile == null)
			{
				mCallMobile = getResources().getDrawable(
						com.htc.R.drawable.common_app_people_icon_call_mobile_matrix);
			}
			mDefaultAction.setImageDrawable(mCallMobile);
		}
		else if (number_type == Phone.TYPE_WORK || number_type == Phone.TYPE_FAX_WORK)		// call work &call fax_work
		{
			if(mCallWork == null)
			{
				mCallWork = getResources().getDrawable(
						com.htc.R.drawable.common_app_people_icon_call_work_matrix);
			}
			mDefaultAction.setImageDrawable(mCallWork);
		}		
		else if (number_type == Phone.TYPE_HOME || number_type == Phone.TYPE_FAX_HOME)		// call home & call fax_home
		{
			if(mCallHome == null)
			{
				mCallHome = getResources().getDrawable(
						com.htc.R.drawable.common_app_people_icon_call_home_matrix);
			}
			mDefaultAction.setImageDrawable(mCallHome);
		}
		else if (number_type == Phone.TYPE_PAGER || number_type == Phone.TYPE_WORK_PAGER)		// call pager & work pager
		{
			if(mCallpager == null)
			{
				mCallpager = getResources().getDrawable(
						com.htc.R.drawable.common_app_people_icon_pager_matrix);
			}
			mDefaultAction.setImageDrawable(mCallpager);
		}
		else if (number_type == Phone.TYPE_ASSISTANT)		// call assistant
		{
			if(mCallAssist == null)
			{
				mCallAssist = getResources().getDrawable(
						com.htc.R.drawable.common_app_people_icon_assistant_matrix);
			}
			mDefaultAction.setImageDrawable(mCallAssist);
		}		
		else if (number_type == Phone.TYPE_CAR)
		{
			if (mSendCar == null)
			{
				mSendCar = getResources().getDrawable(
						com.htc.R.drawable.common_app_people_icon_car_matrix);
			}
			mDefaultAction.setImageDrawable(mSendCar);
		}		
		else if (number_type == Phone.TYPE_RADIO)
		{
			if (mSendRadio == null)
			{
				mSendRadio = getResources().getDrawable(
						com.htc.R.drawable.common_app_people_icon_radio_matrix);
			}
			mDefaultAction.setImageDrawable(mSendRadio);
		}			
		else
		{
			// For example TYPE_OTHER (7) reaches this branch and shows the mobile icon.
			if(mCallMobile == null)
			{
				mCallMobile = getResources().getDrawable(
						com.htc.R.drawable.common_app_people_icon_call_mobile_matrix);
			}
			mDefaultAction.setImageDrawable(mCallMobile);
		}
	}
	public void updateView(MakecallSelectPeopleActivity.ContactInfo item)
	{
		// Such entries return without any change, so the cell keeps whatever it showed from its
		// previous bind.
		if(item.pid == Constants.DEFAULT_PID){
			return;
		}
		if(item.item_type == Constants.DISPLAY_MODE_RECENT_CALLS)
		{
			if (localLOGV) Log.d(LOG_TAG, "\t\tupdateView, name: " + item.name + ", action: " + item.action);

				// Label falls back from displayname to name to action, so an entry with neither
				// name shows its action text.
				if(!TextUtils.isEmpty(item.displayname)){
					mName.setText(item.displayname);
				}
				else if(!TextUtils.isEmpty(item.name)){
					mName.setText(item.name);
				}
				else{
					mName.setText(item.action);
				}
				if (localLOGV) Log.d(LOG_TAG, "\t\tcall type: " +	item.call_type+", number type: "+item.number_type);
				// Incoming and missed calls show their own icon; every other value, including 0,
				// shows outgoing. A cell reused from a contact entry had the icon hidden.
				mRecentType.setVisibility(android.view.View.VISIBLE);
				if(item.call_type == CallLog.Calls.INCOMING_TYPE)
				{
					if (mRecCallInComings == null)
						{ mRecCallInComings = getResources().getDrawable(
								com.htc.R.drawable.people_browse_callhistory_incoming); }
					mRecentType.setImageDrawable(mRecCallInComings);
				}
				else if(item.call_type == CallLog.Calls.MISSED_TYPE)
				{
					if (mRecCallMissed == null)
						{ mRecCallMissed = getResources().getDrawable(
								com.htc.R.drawable.people_browse_callhistory_misscall); }
					mRecentType.setImageDrawable(mRecCallMissed);
				}
				else
				{
					if (mRecCallOutgoing == null)
						{ mRecCallOutgoing = getResources().getDrawable(
								com.htc.R.drawable.people_browse_callhistory_outgoing); }
					mRecentType.setImageDrawable(mRecCallOutgoing);
				}	
				// Recent-call rows always pass their number type, so a type of 0 or less hides the
				// action icon here.
				setDefaultActionIcon(item.number_type);
		}
		else
		{
			// Contact entry: the name is shown as given, without the fallbacks used for recent
			// calls.
			mName.setText(item.name);
			String sDefaultActionInfo = item.action;
			// An action starting with the contacts content URI marks a contact card; any other
			// non-empty action is parsed as "type|…".
			String sContactCardPattern = ContactsContract.Contacts.CONTENT_URI.toString();
			// Contacts carry no call direction, so the direction icon is hidden.
			mRecentType.setVisibility(android.view.View.INVISIBLE);
			// Only entries with bIsTouch set get their action icon updated; for the rest it is
			// left as it was.
			if (item.bIsTouch)
			{
				if (TextUtils.isEmpty(sDefaultActionInfo))
				{
					// With no action and no primary number there is nothing to show; with a
					// number, only a positive type sets an icon.
					if (TextUtils.isEmpty(item.strPrimaryNum))
					{
						mDefaultAction.setVisibility(android.view.View.INVISIBLE);
					}
					else
					{
						if (item.number_type > 0)
						{
							setDefaultActionIcon(item.number_type);
						}
					}
				}
				else
				{
					if (sDefaultActionInfo.startsWith(sContactCardPattern))
					{
						// A contact card uses its primary number's type icon, and only when that
						// number exists and its type is positive.
						if (!TextUtils.isEmpty(item.strPrimaryNum))
						{
							if (item.number_type > 0)
							{
								setDefaultActionIcon(item.number_type);
							}
						}
					}
					else {
						// The action type is the text before the first "|"; for "x|y" it is "x".
						// An action with no "|" leaves the icon unchanged.
						int nSaperateIndex = sDefaultActionInfo.indexOf("|");
						if (nSaperateIndex != -1) {
							String sActionType = sDefaultActionInfo.substring(0, nSaperateIndex);
							if (sActionType.equals(Constants.actionType_phone_mobile))
							{
								if (mCallMobile == null)
									{ mCallMobile = getResources().getDrawable(
											com.htc.R.drawable.common_app_people_icon_call_mobile_matrix); }
								mDefaultAction.setImageDrawable(mCallMobile);
							}
							else if (sActionType.equals(Constants.actionType_phone_work))										
							{
								if (mCallWork == null)
									{ mCallWork = getResources().getDrawable(
											com.htc.R.drawable.common_app_people_icon_call_work_matrix); }
								mDefaultAction.setImageDrawable(mCallWork);
							}
							else if (sActionType.equals(Constants.actionType_phone_home))
							{
								if (mCallHome == null)
									{ mCallHome = getResources().getDrawable(
											com.htc.R.drawable.common_app_people_icon_call_home_matrix); }
								mDefaultAction.setImageDrawable(mCallHome);
							}
							else if(sActionType.equals(Constants.actionType_phone_pager)){
								if (mCallpager == null)
								{ mCallpager = getResources().getDrawable(
										com.htc.R.drawable.common_app_people_icon_pager_matrix); }
								mDefaultAction.setImageDrawable(mCallpager);
							}
							else if (sActionType.equals(Constants.actionType_phone_assistant))
							{
								if (mCallAssist == null)
								{ mCallAssist = getResources().getDrawable(
										com.htc.R.drawable.common_app_people_icon_assistant_matrix); }
								mDefaultAction.setImageDrawable(mCallAssist);
							}
							else if(sActionType.equals(Constants.actionType_sms))
							{
								// SMS actions show the primary number's type icon instead of a
								// message icon, with the same number and positive-type conditions.
								if (!TextUtils.isEmpty(item.strPrimaryNum))
								{
									if (item.number_type > 0)
									{
										setDefaultActionIcon(item.number_type);
									}
								}
							}
							else if (sActionType.equals(Constants.actionType_mail))
							{
								// Mail actions follow the same rule as SMS and show the
								// number-type icon.
								if (!TextUtils.isEmpty(item.strPrimaryNum))
								{
									if (item.number_type > 0)
									{
										setDefaultActionIcon(item.number_type);
									}
								}
							}
							else if(sActionType.equals(Constants.actionType_phone_car))
							{
								if (mSendCar == null)
								{
									mSendCar = getResources().getDrawable(
											com.htc.R.drawable.common_app_people_icon_car_matrix);
								}
								mDefaultAction.setImageDrawable(mSendCar);
							}
							else if (sActionType.equals(Constants.actionType_phone_radio))
							{
								if (mSendRadio == null)
								{
									mSendRadio = getResources().getDrawable(
											com.htc.R.drawable.common_app_people_icon_radio_matrix);
								}
								mDefaultAction.setImageDrawable(mSendRadio);
							}							
							else
							{
								// Any action type not matched above shows the mobile icon.
								if (mCallMobile == null)
									{ mCallMobile = getResources().getDrawable(
											com.htc.R.drawable.common_app_people_icon_call_mobile_matrix); }
								mDefaultAction.setImageDrawable(mCallMobile);
							}
						}
					}
				}
			}
		}
	}
	private void inflateLayout(final int resLayout)
	{
		LayoutInflater inflater = LayoutInflater.from(context_);
		// attachToRoot is true, so the inflated children are added directly under this
		// RelativeLayout.
		inflater.inflate(resLayout, this, true);
	}
	/**
	 * Takes a list item listener, so it overloads View.setOnClickListener instead of overriding
	 * it; the listener is only stored.
	 */
	public void setOnClickListener(HtcAdapterView.OnItemClickListener l)
	{
		mOnClickListener = l;
	}
	public void onClick(View v)
	{
		int count =0;	
		count ++;
	}
}
