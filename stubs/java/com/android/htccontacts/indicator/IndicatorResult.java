// Stand-in for the contacts app's com.android.htccontacts.indicator.IndicatorResult: the outcome
// of a per-person indicator request, delivered to an IndicatorResultListener.
package com.android.htccontacts.indicator;

import android.os.Bundle;

/**
 * One indicator outcome: the bundle the request was made with (the car-home list puts
 * "position", "index" and "contactId" in it) and the total count found for that person.
 */
public class IndicatorResult {

    private final Bundle mBundle;
    private final int mTotalCount;

    /**
     * Made by the request that computed the count; the bundle is handed back as given.
     */
    public IndicatorResult(Bundle bundle, int totalCount) {
        mBundle = bundle;
        mTotalCount = totalCount;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public int getTotalCount() {
        return mTotalCount;
    }
}
