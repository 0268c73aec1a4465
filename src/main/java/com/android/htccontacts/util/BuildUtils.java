/*
 * Fixed build-time switches answered by static methods: debug is on, OpenSense is off, and social
 * networking is on, with the Facebook and Flickr checks both returning the social-network answer.
 */
package com.android.htccontacts.util;

public final class BuildUtils {
	public static final boolean isDebug(){
		return true;
	}

    public static final class OpenSense {
		public static boolean isOpenSenseEnabled() {
			return false;
    	}
    }

    public static final class SocialNetwork {
    	public static boolean isSocialNetworkEnabled() {
       		return true;
       	}
		
		public static boolean isFacebookEnabled() {
    		return isSocialNetworkEnabled();
    	}
		
		public static boolean isFlickrEnabled() {
			return isSocialNetworkEnabled();
		}
    }
}
