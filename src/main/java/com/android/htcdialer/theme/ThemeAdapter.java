/*
 * Keeps a context and root view in static fields so a drawable can be chosen by name and set as a
 * view's background. Every lookup shown returns the default resource id.
 */
package com.android.htcdialer.theme;

import android.content.Context;
import android.view.View;

public class ThemeAdapter {

	private static Context mContext;
	private static View mLayout;

	public static void initilize(Context context, View layout) {
        mContext = context;
        mLayout = layout;
    }

	public static void uninitialize() {
        mContext = null;
        mLayout = null;
    }

	public static int getDrawableResIdentifier(Context context, String name, int defaultResId) {
        return defaultResId;
    }

	public static int getDrawableResIdentifier(String name, int defaultResId) {
        return mContext == null ? defaultResId : getDrawableResIdentifier(mContext, name, defaultResId);
    }

	/**
	 * Needs initilize first, since mLayout and the found view are both used without a null check.
	 */
	public static void setBackground(int layoutID, String name, int defRes) {

		View view = mLayout.findViewById(layoutID);
		int resid = getDrawableResIdentifier(name, defRes);
		view.setBackgroundResource(resid);
	}

}
