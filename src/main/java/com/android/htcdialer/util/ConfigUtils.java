package com.android.htcdialer.util;

import android.content.res.Configuration;

/**
 * Reads device state from a configuration.
 */
public class ConfigUtils {
    /** True when no hardware keyboard is open (a phone without one reports it hidden). */
    public static boolean isHardKeyboardHidden(Configuration config) {
        return config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
    }
}
