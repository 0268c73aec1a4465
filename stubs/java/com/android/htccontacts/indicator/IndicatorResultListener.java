// Stand-in for the contacts app's com.android.htccontacts.indicator.IndicatorResultListener: the
// callback that receives the outcome of a per-person indicator request.
package com.android.htccontacts.indicator;

/**
 * Implemented by whoever asked for a person's indicator count; the request hands its result here.
 */
public interface IndicatorResultListener {

    void onIndicatorResult(IndicatorResult result);
}
