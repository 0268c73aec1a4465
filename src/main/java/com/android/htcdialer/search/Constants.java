/*
 * Collects the search package's shared constants: integer message codes, integer adapter type
 * codes, string keys, and Object instances that carry no state. Only the identity of those Object
 * instances matters, so each can serve as its own monitor. Grouping them in nested interfaces
 * keeps each set's names apart while letting code refer to them statically.
 */
package com.android.htcdialer.search;

public class Constants {
    public static interface UI {
        public static final int MSG_CACHE_READY = 0xCD;
        public static final int MSG_DELAY_ONRESUME = 0xC9;
        public static final int MSG_FIRST_SEARCH_COMPLETE = 0xCC;
        public static final int MSG_SEARCH_COMPLETE = 0xCB;
        public static final int MSG_DESTROY = 0xCA;
        /**
         * This value sits in the same hex range as the MSG_ codes but is distinct from each of
         * them (0xC9 to 0xCD), so it cannot collide with any of those message values.
         */
        public static final int MAX_VISIBLE_ITEMS = 0xD0;
    }

    public static interface DATA {
        // DialerCallLog
        public static final int ADAPTER_TYPE_CALLLOG = 0x64; 
        
        // DialerContact
        public static final int ADAPTER_TYPE_CONTACT = 0x66;
        /**
         * The anonymous contact code is one below the contact code, while the anonymous favorite
         * code is one above the favorite code. Do not rely on a fixed offset between a type and
         * its anonymous variant.
         */
        public static final int ADAPTER_TYPE_CONTACT_ANONYMOUS = 0x65;
        
        // Favorite
        public static final int ADAPTER_TYPE_FAVORITE = 0x67;
        public static final int ADAPTER_TYPE_FAVORITE_ANONYMOUS = 0x68;
        
    }
    
    public static interface KEY {
        public static final String START_TIME = "startTime";
        public static final String SEARCH_PATTERN = "searchPattern";
        public static final String RESULT = "result";
    }
    
    // LOCK
    // preload - call log
    public static final Object LOCK_PRELOAD_CALL_LOG = new Object();
    /**
     * Each lock is a separate instance, so synchronizing on one never blocks a thread that holds a
     * different one.
     */
    public static final Object LOCK_PRELOAD_CALL_LOG_ORDER_BY_COUNT = new Object();
    // preload - 1st search
    public static final Object LOCK_PRELOAD_FIRST_SEARCH_RESULT = new Object();
    
    public static final Object LOCK_PRELOAD_PERSON = new Object();
    public static final Object LOCK_PRELOAD_PERSON_WITHOUT_NAME = new Object();
    public static final Object LOCK_PRELOAD_FAVORITE_WITHOUT_NAME = new Object();
    public static final Object LOCK_PRELOAD_FAVORITE = new Object();
}
