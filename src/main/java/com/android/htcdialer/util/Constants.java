/*
 * Shared constants: URI schemes, intent action names, an extra key, the device-only account
 * identity, contact photo size, content URIs and a MIME type, plus a feature switch. Everything is
 * static, so callers read it directly and never build an instance.
 */
package com.android.htcdialer.util;

import android.net.Uri;

public class Constants {
	public static final String SCHEME_TEL    = "tel";
	public static final String SCHEME_MAILTO = "mailto";
	public static final String SCHEME_SMSTO  = "smsto";
	
	/**
	 * Customized new action strings for intents to use.
	 */
	
	public static final String ACTION_DELET_CONTACT = "com.android.htccontacts.ACTION_DELETE_CONTACT";
	/**
	 * Action names follow the contacts app's namespace so that intents built here reach its
	 * matching activities.
	 */
	public static final String ACTION_GROUP_MEMBER_CANDIDATE = "com.android.htccontacts.ACTION_GROUP_CANDIDATE";
	public static final String ACTION_PICK_MULTIPLE = "com.android.htccontacts.ACTION_PICK_MULTIPLE";
	
	public static final String ACTION_SELECT_DEFAULT_ACTION = "com.android.htccontacts.ACTION_SELECT_DEFAULT_ACTION";
	public static final String ACTION_PICK_JOINT_MEMBERS = "com.android.htccontacts.ACTION_PICK_JOINT_MEMBERS";
	public static final String ACTION_PICK_FAVORITE_CANDIDATE = "com.android.htccontacts.ACTION_PICK_FAVORITE_CANDIDATE";
	
	public static final String ACTION_PICK_PHOTO_ITEM = "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS";
	public static final String ACTION_VIEW_RECENT_CALLS = "com.android.phone.action.RECENT_CALLS";
	
	public static final String EXTRA_OUT_SELECTED_ID = "SELECTED_ID";
	
    /**
     * These three values together name the device-only contact account; use them as a set when
     * matching or creating its rows.
     */
    public static final String ACCOUNT_TYPE_MY_CONTACT = "DeviceOnly";
    public static final String ACCOUNT_NAME_MY_CONTACT = "HTC";
    public static final String SOURCE_ID_MY_CONTACT = "HTC_01";
    
    
    /**
     * The photo size is a 200 by 200 square.
     */
    public static final int CONTACT_PHOTO_WIDTH = 200;
    public static final int CONTACT_PHOTO_HEIGHT = 200;
    
    public static final int COMPESS_QUALITY = 80;
    
    /**
     * Both URIs are parsed once, when the class loads, and are then shared.
     */
    public static final Uri MAIL_CONTENT_URI = Uri.parse("content://mail/allmessages_with_account");
    public static final Uri MESSAGES_CONTENT_URI = Uri.parse("content://mms-sms/contact/messages");
        
    public static final String MIME_SMS_ADDRESS = "vnd.android.cursor.item/sms-address";
    
    /**
     * Whether social networks are supported in contacts.
     */
    public static final boolean isSocialNetworkEnabled() {
        // This always returns true, so every branch guarded by it runs.
        return true;
    }
}
