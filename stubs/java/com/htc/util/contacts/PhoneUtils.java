// Stand-in for the phone framework's com.htc.util.contacts.PhoneUtils: tells special numbers
// (placeholders of hidden callers, voicemail, emergency) from ordinary ones.
package com.htc.util.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.HtcContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;

public final class PhoneUtils {

    /*
     * Number types returned by getType. The call log stores a caller who sent no number as a
     * placeholder: "-1" unknown, "-2" private, "-3" pay phone (other negative placeholders count
     * as unknown).
     */
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_UNKNOWN = 2;
    private static final int TYPE_PRIVATE = 3;
    private static final int TYPE_PAYPHONE = 4;
    private static final int TYPE_VOICEMAIL = 5;
    private static final int TYPE_EMERGENCY = 6;

    /** Emergency numbers of a phone whose radio gives no list. */
    private static final String[] DEFAULT_EMERGENCY_NUMBERS = new String[] {
        "112", "911"
    };

    private PhoneUtils() {
    }

    /**
     * The emergency numbers of this phone: those the radio lists in the system properties
     * "ril.ecclist" and "ro.ril.ecclist" (comma separated), or 112 and 911 when it lists none.
     */
    public static String[] getEmergencyNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        addNumbers(numbers, SystemProperties.get("ril.ecclist", ""));
        addNumbers(numbers, SystemProperties.get("ro.ril.ecclist", ""));
        if (numbers.isEmpty()) {
            return DEFAULT_EMERGENCY_NUMBERS.clone();
        }
        return numbers.toArray(new String[numbers.size()]);
    }

    private static void addNumbers(ArrayList<String> numbers, String list) {
        for (String number : list.split(",")) {
            number = number.trim();
            if (number.length() > 0 && !numbers.contains(number)) {
                numbers.add(number);
            }
        }
    }

    /**
     * The kind of a number: 2 unknown (no number or the "-1" placeholder), 3 private ("-2"),
     * 4 pay phone ("-3"), 6 emergency (one of emergencyNumbers, or of getEmergencyNumbers() when
     * null), 5 voicemail (the voicemail number), otherwise 1 ordinary.
     */
    public static int getType(String number, String voiceMailNumber, String[] emergencyNumbers) {
        if (TextUtils.isEmpty(number)) {
            return TYPE_UNKNOWN;
        }
        if (number.startsWith("-")) {
            if ("-2".equals(number)) {
                return TYPE_PRIVATE;
            }
            if ("-3".equals(number)) {
                return TYPE_PAYPHONE;
            }
            return TYPE_UNKNOWN;
        }

        String dialable = PhoneNumberUtils.extractNetworkPortion(number);
        if (emergencyNumbers == null) {
            emergencyNumbers = getEmergencyNumbers();
        }
        if (!TextUtils.isEmpty(dialable)) {
            for (String emergency : emergencyNumbers) {
                if (dialable.equals(emergency)) {
                    return TYPE_EMERGENCY;
                }
            }
        }

        if (!TextUtils.isEmpty(voiceMailNumber) && PhoneNumberUtils.compare(number, voiceMailNumber)) {
            return TYPE_VOICEMAIL;
        }
        return TYPE_NORMAL;
    }

    /**
     * Whether a getType kind is a special number (anything but an ordinary one): such numbers
     * open the unknown-number card instead of the add-to-contacts choice.
     */
    public static boolean isSpecialType(int type) {
        return type >= TYPE_UNKNOWN && type <= TYPE_EMERGENCY;
    }

    /**
     * Whether the number is special (see getType), checked against the phone's emergency
     * numbers and the given voicemail number.
     */
    public static boolean isSpecialType(String number, String voiceMailNumber) {
        return isSpecialType(getType(number, voiceMailNumber, getEmergencyNumbers()));
    }

    /**
     * Opens the card of a number that belongs to no contact: ACTION_VIEW of
     * UnknownContact.CONTENT_URI/<number> in a new task, the number also in the extra "number".
     */
    public static Intent getViewUnknownCardIntent(String number) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.withAppendedPath(HtcContactsContract.UnknownContact.CONTENT_URI,
                Uri.encode(number == null ? "" : number)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("number", number);
        return intent;
    }
}
