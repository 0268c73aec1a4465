// Stand-in for the contacts app's com.android.htccontacts.indicator.PersonIndicatorRequest: the
// request for one person's indicator count. The dialer only declares fields of this type.
package com.android.htccontacts.indicator;

/**
 * A pending indicator request for one person. The dialer keeps references to requests but never
 * makes or calls one, so the type carries no members here.
 */
public class PersonIndicatorRequest {
}
