package com.htc.service.dialer;

/** The dialer service's binder interface, which the phone calls to keep the cache in step. */
interface IDialerService {
    void notifyUpdateCallLog();
    void notifyInsertCallLog(long callLogId, String number, long date, int type, long contactId);
    void notifyInsertContact(long contactId);
    void notifyDeleteContact(long contactId);
    void notifyModifyContact(long contactId);
    String getRingtonePath(String number);
    boolean needToHangupCall(String number);
    int getCallManagerInfo(String number);
}
