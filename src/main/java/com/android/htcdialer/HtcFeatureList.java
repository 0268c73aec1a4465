/*
 * Holds compile-time feature flags for the dialer; each is set to false.
 */
package com.android.htcdialer;

public class HtcFeatureList
{
	public static final boolean FEATURE_N11 = false;
	public static final boolean FEATURE_THIS_IS_WORLD_PHONE = false;

	public static final boolean FEATURE_DIALPAD_PHONE_NUBMER_1_SP = false;
}
