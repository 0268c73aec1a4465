/*
 * Holds one searchable contact for the dialer: its name, the phones added through addPhone, and
 * its latest call log merged through setCallLog. Each constructor derives two index arrays,
 * nameCandidate from the search pattern and namePosition from the display name. setNamePattern
 * refreshes only nameCandidate, so namePosition stays tied to the name given at construction. The
 * phone list may stay null until addPhone creates it, and getCallLogPhoneId in DialerCallLog walks
 * it in order.
 */
package com.android.htcdialer.search;

import android.text.TextUtils;

import java.util.ArrayList;

public class DialerContact {

    public long id = 0;
    public long source_id = -1;
    public String name = null;
    public String namePattern = null;
    /**
     * Start indexes in namePattern found by getNameCandidate; null when the pattern is null, empty
     * or yields no index.
     */
    public int nameCandidate[] = null;
    public ArrayList<DialerPhone> phones = null;
    public long photoId = 0;
    public boolean isSimContact = false;
    public boolean isMaster = true;
    public boolean isFavorite = false;
    public String ringTonePath = null;
    public int mSendToVoicemail = 0;
    public DialerCallLog callLog = null;
    /**
     * Start index of each run of non-separator characters in name; null for an empty name or one
     * made only of NAME_SEPARATORS.
     */
    public int namePosition[] = null;
    public int mVip = 0;

    private final static String NAME_SEPARATORS = " ()-.,;_/{}";

    /**
     * Uses the name as its own pattern and leaves phones null until addPhone is called.
     */
    public DialerContact(long contactId, String name, long photoId, boolean isSimContact, boolean isFavorite) {
        this.id = contactId;
        this.name = name;
        this.namePattern = this.name;
        this.nameCandidate = getNameCandidate(name);
        this.photoId = photoId;
        this.isSimContact = isSimContact;
        this.isFavorite = isFavorite;
        this.namePosition = getNamePosition(name);
    }

    public DialerContact(long contactId, String name, String pattern, ArrayList<DialerPhone> phones, long photoId, boolean isSimContact, boolean isMaster, boolean isFavorite) {
        this.id = contactId;
        this.name = name;
        this.namePattern = pattern;
        this.nameCandidate = getNameCandidate(pattern);

        this.phones = phones;
        this.photoId = photoId;
        this.isSimContact = isSimContact;
        this.isMaster = isMaster;
        this.isFavorite = isFavorite;
        this.namePosition = getNamePosition(name);
    }

    public void setNamePattern(String pattern) {
        this.namePattern = pattern;
        this.nameCandidate = getNameCandidate(pattern);
    }

    /**
     * Keeps only the newest log and carries the count forward. Example: stored date 100 with count
     * 2, new date 200 with count 1, gives the new log with count 3. A log with an equal or older
     * date is dropped and its count is not added. The sum is written into the passed object
     * itself.
     */
    public void setCallLog(DialerCallLog callLog) {
        if (this.callLog == null) {
            this.callLog = callLog;
        } else {
            if (callLog.date > this.callLog.date) {
                int countBckup = this.callLog.count;
                this.callLog = callLog;
                this.callLog.count += countBckup;
            }
        }
    }

    private int[] getNameCandidate(String pattern) {
        int[] nameCandidate = null;
        if (pattern != null) {
            int len = pattern.length();
            if (len > 0) {
                ArrayList<Integer> nameCandidateList = new ArrayList<Integer> ();
                for (int i = 0; i < len; i++) {
                    char chCurrent = pattern.charAt(i);
                    if (i == 0 && (chCurrent != '\u3100') && (chCurrent != ' ')) {
                        nameCandidateList.add(i);
                    } else if (i > 0) {
                        char chBefore = pattern.charAt(i - 1);
                        if ((((SmartKeyMapping.isUppercaseCharEnUs(chCurrent) || SmartKeyMapping.isUppercaseCharAccent(chCurrent))) && ((SmartKeyMapping.isUppercaseCharEnUs(chBefore) || SmartKeyMapping.isUppercaseCharAccent(chBefore)) == false)) 
                                || ((SmartKeyMapping.isUppercaseCharEnGr(chCurrent)) && (SmartKeyMapping.isUppercaseCharEnGr(chBefore) == false)) 
                                || ((SmartKeyMapping.isUppercaseCharRuRu(chCurrent)) && (SmartKeyMapping.isUppercaseCharRuRu(chBefore) == false)) 
                                || (((SmartKeyMapping.isNumberChar(chCurrent) || SmartKeyMapping.isLowercaseCharEnUs(chCurrent) 
                                        || SmartKeyMapping.isLowercaseCharAccent(chCurrent) 
                                        || SmartKeyMapping.isLowercaseCharEnGr(chCurrent) 
                                        || SmartKeyMapping.isLowercaseCharRuRu(chCurrent))) && (SmartKeyMapping.isSeperatorChar(chBefore))) 
                                || (chBefore == '\u3100') 
                                || ((chBefore == ' ') && (SmartKeyMapping.isSymbolicChar(chCurrent)) )) {
                            nameCandidateList.add(i);
                        }
                    }
                }
                // No candidates gives null rather than an empty array, so callers must check for
                // null.
                int size = nameCandidateList.size();
                if (size > 0) {
                    nameCandidate = new int [size];
                    for (int i = 0; i < size; i++) {
                        nameCandidate[i] = nameCandidateList.get(i);
                    }
                }
            }
        }
        return nameCandidate;
    }

    /**
     * A super-primary phone goes to index 0, so getCallLogPhoneId compares it first; others are
     * appended. Both branches return true, since ArrayList.add always returns true.
     */
    public boolean addPhone(DialerPhone phone, boolean isSuperPrimary) {
        boolean ret = false;
        
        if (this.phones == null) {
            this.phones = new ArrayList<DialerPhone> ();
        }
        
        if (isSuperPrimary) {
            this.phones.add(0, phone);
            ret = true;
        } else {
            ret = this.phones.add(phone);
        }
        return ret;
    }

    /**
     * Example: "Ann-Marie Lee" gives [0, 4, 10], since '-' and the space reset alphaFlag and the
     * next letter opens a new run. Repeated separators open nothing, so "A  B" gives [0, 3].
     */
    private int[] getNamePosition(String name) {
        int nameLen = 0;
        int namePosition[] = null;
        if (!TextUtils.isEmpty(name)) {
            nameLen = name.length();
            ArrayList<Integer> positionList = new ArrayList<Integer> ();
            boolean alphaFlag = false;
            for (int i = 0; i < nameLen; i++) {
                char chCurrent = name.charAt(i);
                if (NAME_SEPARATORS.indexOf(chCurrent) >= 0) {
                    alphaFlag = false;
                } else {
                    if (!alphaFlag) {
                        alphaFlag = true;
                        positionList.add(i);
                    }
                }
            }
            int size = positionList.size();
            if (size > 0) {
                namePosition = new int[size];
                for (int i = 0; i < size; i++) {
                    namePosition[i] = positionList.get(i);
                }
            }
        }
        return namePosition;
    }
}
