/*
 * Holds one phone entry's id, primary flag, raw number and type. It also keeps a copy of the
 * number with separators stripped.
 */
package com.android.htcdialer.search;

import android.telephony.PhoneNumberUtils;

/**
 * A wrapper class of "phone" view
 *
 */
public class DialerPhone {
	public long id = 0;
	public boolean isPrimary = false;
	public String number = null;
	public String pureNumber = null;
	public int type = 0;
	public DialerPhone(long id,boolean isPrimary, String number, int type) {
		this.id = id;
		this.isPrimary = isPrimary;
		this.number = number;
		// The stripped copy is computed only here. Because the fields are public, later
		// reassigning number leaves pureNumber stale.
		this.pureNumber = PhoneNumberUtils.stripSeparators(number);
		this.type = type;
	}
	public String getPureNumber(){
		return pureNumber;
	}
}
