// Stand-in for the phone framework's com.htc.util.phone.DialUtils: builds call intents and
// places calls straight away (ACTION_CALL_PRIVILEGED), as the phone's dialer does.
package com.htc.util.phone;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.HtcUnionContact;
import android.text.TextUtils;
import android.util.Log;

public final class DialUtils {

    private static final String TAG = "DialUtils";

    private DialUtils() {
    }

    /**
     * Places the call the intent describes: its tel: (or voicemail:) data is started as
     * ACTION_CALL_PRIVILEGED with the intent's extras and flags. The call starts from the
     * application context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK is added. An
     * intent without a number places no call. The given intent is not changed.
     */
    public static void callDirectly(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null || TextUtils.isEmpty(uri.getScheme())
                || (!"voicemail".equals(uri.getScheme())
                        && TextUtils.isEmpty(uri.getSchemeSpecificPart()))) {
            Log.w(TAG, "callDirectly: no number to call in " + intent);
            return;
        }
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            Log.w(TAG, "callDirectly: no application to place the call from");
            return;
        }
        Intent call = new Intent(intent);
        call.setAction(Intent.ACTION_CALL_PRIVILEGED);
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(call);
    }

    /**
     * The tel: uri that dials the number; null when there is no number.
     */
    public static Uri makeDialUri(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        return Uri.fromParts("tel", number, null);
    }

    /**
     * Puts who is called into the call intent, as the in-call screen reads it: "number" and
     * "numberType" (Phone.TYPE_*), "name" when there is one, and for a phone contact "personId"
     * (the contact id as a string) and "hasPhoto" when it has a photo. A null info adds nothing.
     */
    public static void copyDialExtra(Intent intent, HtcUnionContact.SimpleContactInfo info) {
        if (intent == null || info == null) {
            return;
        }
        if (info.number != null) {
            intent.putExtra("number", info.number);
            intent.putExtra("numberType", info.numberType);
        }
        if (!TextUtils.isEmpty(info.name)) {
            intent.putExtra("name", info.name);
        }
        if (info.personId > 0) {
            intent.putExtra("personId", String.valueOf(info.personId));
            if (info.bHasPhoto) {
                intent.putExtra("hasPhoto", true);
            }
        }
    }
}
