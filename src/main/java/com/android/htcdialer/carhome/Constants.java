/*
 * Shared constant values: handler message codes, intent extra keys, adapter type codes, display
 * modes, sort types and default ids.
 */
package com.android.htcdialer.carhome;

public class Constants {
    /**
     * Fields declared in an interface are implicitly public, static and final, so these are
     * compile-time constants even without the modifiers.
     */
    public interface UI {
        final int MSG_DELAY_ONRESUME = 201;
        final int MSG_DESTROY = 202;
        final int MSG_SEARCH_COMPLETE = 203;
        final int MSG_FIRST_SEARCH_COMPLETE = 204;
        final int MSG_CACHE_READY = 205;
        
        final int MAX_VISIBLE_ITEMS = 208;
    }
    
    public static final String KEY_SELECT_CONTACT = "select_contact";
    public static final String KEY_SELECT_CONTACT_NAME = "contact_name";
    public static final String KEY_SELECT_CONTACT_ID = "contact_id";
    public static final String KEY_SELECT_CONTACT_ACTION = "contact_action";

    public static final String KEY_SELECT_GROUP_NAME = "group_name";
    
    public interface DATA {
        /**
         * Adapter types run from hexadecimal 0x64 to 0x68, that is decimal 100 to 104, one value
         * per adapter kind.
         */
        final int ADAPTER_TYPE_CALLLOG = 0x64;
        final int ADAPTER_TYPE_CONTACT_ANONYMOUS = 0x65;
        final int ADAPTER_TYPE_CONTACT = 0x66;
        final int ADAPTER_TYPE_FAVORITE = 0x67;
        final int ADAPTER_TYPE_FAVORITE_ANONYMOUS = 0x68;
    }
    
    public static final String INTENT_TYPE_DISPLAY_MODE = "display_mode";
    
    /**
     * Display modes are typed long, unlike the int sort types below; comparing one to an int
     * widens the int automatically.
     */
    public static final long DISPLAY_MODE_FAVORITE = 0;
    public static final long DISPLAY_MODE_RECENT_CALLS = 1;

    public static final int CONTACT_SORT_TYPE_NAME = 0;
    public static final int CONTACT_SORT_TYPE_NUMBER = 1;
    
    public static final int DEFAULT_PID = -2;
    public static final int DEFAULT_VOICEMAIL_PID = -3;
    
    /**
     * These action type strings are public static but not final, so any code can reassign them at
     * runtime and every reader sees the change.
     */
    public static String actionType_phone_mobile = "PhoneMobile";
    public static String actionType_phone_work = "PhoneWork";
    public static String actionType_phone_home = "PhoneHome";
    public static String actionType_phone_pager = "PhonePager";
    public static String actionType_phone_assistant = "PhoneAssistant";
    public static String actionType_sms = "SMS";
    public static String actionType_mail = "Mail";
    public static String actionType_phone_car = "ExchangePhoneCar";
    public static String actionType_phone_radio = "ExchangePhoneRadio";
}
