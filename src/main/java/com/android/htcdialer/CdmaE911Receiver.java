package com.android.htcdialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The CDMA emergency-callback receiver that Dialer keeps a field of; the dialer registers none.
 */
public class CdmaE911Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
