/*
 * Tracks the device UI mode type in one static field and answers car and navigation queries from
 * it. updateUiMode copies the current type from the UI mode service. updateNaviMode must run after
 * it, because it only replaces a car-or-higher type with the custom navigation type, and only when
 * the system setting is 1.
 */
package com.android.htcdialer.util;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

public class UiModeUtils {

    private static final String PROP_NAVI_MODE = "com.htc.laputa.NaviMode";

    /**
     * A type value that no framework UI mode uses; 4 is the television type.
     */
    private static final int UI_MODE_TYPE_NAVI = Configuration.UI_MODE_TYPE_MASK;

    /**
     * Only the type bits are ever written. The field starts at 0, so both queries return false
     * until updateUiMode runs, and a later updateUiMode overwrites any navigation type.
     */
    private static int mUiMode;

    public static void updateNaviMode(ContentResolver cr) {
        if ((mUiMode & Configuration.UI_MODE_TYPE_MASK) >= Configuration.UI_MODE_TYPE_CAR) {
            // A missing setting is ignored and leaves the type unchanged.
            try {
                if (Settings.System.getInt(cr, PROP_NAVI_MODE) == 1) {
                    mUiMode = (mUiMode & ~Configuration.UI_MODE_TYPE_MASK) | UI_MODE_TYPE_NAVI;
                }
            } catch (Settings.SettingNotFoundException e) {
            }
        }
    }

    public static void updateUiMode(Context context) {
        UiModeManager uam = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
        mUiMode = (mUiMode & ~Configuration.UI_MODE_TYPE_MASK) | uam.getCurrentModeType();
    }

    public static boolean isDoingCarMode() {
        int type = mUiMode & Configuration.UI_MODE_TYPE_MASK;

        return type == Configuration.UI_MODE_TYPE_CAR || type == UI_MODE_TYPE_NAVI;
    }

    public static boolean isDoingNaviMode() {
        return (mUiMode & Configuration.UI_MODE_TYPE_MASK) == UI_MODE_TYPE_NAVI;
    }

}
