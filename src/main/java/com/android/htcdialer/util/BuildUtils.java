/*
 * Both build checks always return false, so code gated on them never runs.
 */
package com.android.htcdialer.util;

public class BuildUtils {

	public static final class Customization {
		public static boolean isIpDialEnable() {
			return false;
		}
	}

	public static final class DeviceFlag {
		public static boolean isEspresso() {
			return false;
		}
	}
}
