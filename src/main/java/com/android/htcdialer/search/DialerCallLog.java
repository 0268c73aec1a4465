package com.android.htcdialer.search;

import android.telephony.PhoneNumberUtils;

/**
 * One call-log row; contact is attached later and links it to a DialerContact.
 */
public class DialerCallLog {
    public long id = 0;
    public long date = 0;
    public int count = 0;
    public int type = 0;
    public String number = null;
    public String pureNumber = null;
    public DialerContact contact = null;
    public long contact_id = 0;
    public int callType = 0;

    public DialerCallLog(long id, long date, int count, int type, String number) {
        this.id = id;
        this.date = date;
        this.count = count;
        this.type = type;
        this.number = number;
        this.pureNumber = PhoneNumberUtils.stripSeparators(this.number);
    }

    public DialerCallLog(long id, long date, int count, int type, String number, long contactId , int callType) {
        this.id = id;
        this.date = date;
        this.count = count;
        this.type = type;
        this.number = number;
        this.pureNumber = PhoneNumberUtils.stripSeparators(this.number);
        this.contact_id = contactId;
        this.callType = callType;
    }

    /**
     * Returns the id of the first phone of the attached contact whose number matches this log's
     * number by PhoneNumberUtils.compare. List order decides ties, so a super-primary phone at index 0 wins.
     */
    public long getCallLogPhoneId() {
        if (this.contact != null) {
            for (DialerPhone phone : this.contact.phones) {
                if (PhoneNumberUtils.compare(this.number, phone.number )) {
                    return phone.id;
                }
            }
        }
        // 0 means no contact is attached or no phone matched.
        return 0;
    }
}
