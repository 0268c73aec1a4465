/*
 * Small nested holders for the dialer: selected-phone details, shared int codes and lazily loaded
 * keypad toggle drawables.
 */
package com.android.htcdialer.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.android.htcdialer.R;

public class DialerUtils {

	public static class ExtraInfoForSelectedPhoneIntent {
		boolean bHasPhoto;
		String sId;
		String sName;

		/**
		 * Resets all three fields so one instance can be reused for the next selection.
		 */
		public void clean() {
			sName = null;
			sId = null;
			bHasPhoto = false;
		}
	}

	/**
	 * Several codes share a value, such as MESSAGE_MOVE_TOP and TOKEY_UPDATE both being 1, so each
	 * is only unique among its own users.
	 */
	public static interface Constants {
		int DIALOG_ID_VOICE_MAIL = 100;
		int MESSAGE_MOVE_TOP = 1;

		int ADD_VOICEMAIL_NUMBER = 2;
		int DONT_ADD_VOICEMAIL_NUMBER = 3;

		int TOKEY_UPDATE = 1;

		int MSG_CLEAR_MISSED_CALL_NOTIFICATION = 4;

	}

	public static class Assets {
		private Drawable mKeypadClose;
		private Drawable mKeypadOpen;

		/**
		 * Must be called before the getters; until then they return null.
		 */
		public void init(Resources res) {
			mKeypadOpen = res.getDrawable(R.drawable.dialer_taskbar_button_show_keypad_left);
			mKeypadClose = res.getDrawable(R.drawable.dialer_taskbar_button_hide_keypad_left);
		}

		public Drawable getKeypadOpen() {
			return mKeypadOpen;
		}

		public Drawable getKeypadClose() {
			return mKeypadClose;
		}
	}

}
