/*
 * Follows the radio state for the dialer on CDMA phones. It registers itself for service-state and
 * radio-technology broadcasts only while listening is on and the phone type is CDMA, and turns
 * each broadcast into a message on the Handler it was given. It keeps a power-save flag taken from
 * the service state. leavePowerSaveModeRequest queues a delayed message on that Handler, and
 * leavePowerSaveModeSend switches the radio on and clears the pending flag, so at most one request
 * is queued between them. The phone type is read from TelephonyManager once, on the first
 * registration attempt, and after that changes only through radioChange.
 */
package com.android.htcdialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

public class CdmaPhoneStateReceiver extends BroadcastReceiver
{
    private Context context;
    private Handler handler;
    public static final boolean SUPPORT_CDMA_PHONE = false;

    private IntentFilter intentFilter;

    /**
     * Starts as PHONE_TYPE_NONE and is replaced by phoneTypeUpdate or by radioChange.
     */
    private int phoneType;
    /**
     * True once phoneType has come from TelephonyManager or from radioChange, so later
     * registrations never query TelephonyManager again.
     */
    private boolean phoneTypeDetected;
    /**
     * Records whether this receiver is registered, so registering and unregistering each happen
     * only once.
     */
    private boolean hasRegistered;
    /**
     * True while the last service-state broadcast reported STATE_POWER_OFF; radioChange clears it
     * when the type moves away from CDMA.
     */
    public boolean isPowerSaveMode;
    /**
     * Set while a leave-power-save message is queued, so repeated requests do not queue a second
     * one.
     */
    private boolean leavePowerSaveSend;

    private static final boolean DEBUG = true;
    private static final String TAG = "CdmaPhoneStateReceiver";

    public CdmaPhoneStateReceiver(Context c, Handler h)
    {
        context = c;
        handler = h;
        phoneType = TelephonyManager.PHONE_TYPE_NONE;
    }

    private void phoneTypeUpdate()
    {
        phoneType = new TelephonyManager(context).getPhoneType();
        phoneTypeDetected = true;

        if (DEBUG)
        {
            Log.d(TAG, "phoneTypeUpdate to " + phoneType);
        }
    }

    public void onListenChanging(boolean willListen)
    {
        if (willListen)
        {
            // A second call with true while registered does nothing.
            if (!hasRegistered)
            {
                if (!phoneTypeDetected)
                {
                    phoneTypeUpdate();
                }
                // Only a CDMA phone registers. On GSM or with no phone, hasRegistered stays false,
                // so a later call with true tries again using the current phoneType.
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA)
                {
                    // The filter is built on first use and reused for every later registration.
                    if (intentFilter == null)
                    {
                        intentFilter = new IntentFilter("android.intent.action.SERVICE_STATE");
                        intentFilter.addAction("android.intent.action.RADIO_TECHNOLOGY");
                    }
                    context.registerReceiver(this, intentFilter);
                    hasRegistered = true;
                }
            }
        }
        else
        {
            if (hasRegistered)
            {
                context.unregisterReceiver(this);
                hasRegistered = false;
            }
        }
    }

    public boolean radioChange(String change)
    {
        if (DEBUG)
        {
            Log.d(TAG, "radioChange to " + change);
        }

        // Null or any text other than "CDMA" or "GSM" leaves 0, the value of PHONE_TYPE_NONE.
        int newType = 0;
        boolean update;

        if (change != null)
        {
            if (change.equals("CDMA"))
            {
                newType = TelephonyManager.PHONE_TYPE_CDMA;
            }
            else if (change.equals("GSM"))
            {
                newType = TelephonyManager.PHONE_TYPE_GSM;
            }
        }
        // Example: phoneType is CDMA and change is "GSM", so update is true, phoneType becomes GSM
        // and isPowerSaveMode is cleared. A second "GSM" returns false and changes nothing.
        update = (newType != phoneType);
        if (update)
        {
            phoneType = newType;
            phoneTypeDetected = true;
            if (phoneType != TelephonyManager.PHONE_TYPE_CDMA)
            {
                isPowerSaveMode = false;
            }
        }

        return update;
    }

    /**
     * Queues CDMA_LEAVE_POWER_SAVE_MODE after 500 ms, at most once until leavePowerSaveModeSend
     * clears the pending flag.
     */
    public void leavePowerSaveModeRequest()
    {
        if (isPowerSaveMode && (!leavePowerSaveSend))
        {
            handler.sendEmptyMessageDelayed(Dialer.CDMA_LEAVE_POWER_SAVE_MODE, 500);
            leavePowerSaveSend = true;
        }
    }

    public void leavePowerSaveModeSend()
    {
        if (isPowerSaveMode)
        {
            try
            {
                // Asks the phone service to turn the radio on; any failure is only logged.
                ITelephony.Stub.asInterface(ServiceManager.getService("phone")).setRadio(true);
            }
            catch (RemoteException e)
            {
                if (DEBUG)
                {
                    Log.d(TAG, "leavePowerSaveModeSend remote caught " + e);
                }
            }
            catch (Exception e)
            {
                if (DEBUG)
                {
                    Log.d(TAG, "leavePowerSaveModeSend caught " + e);
                }
            }
        }
        // Cleared even when not in power-save mode, so the next request can queue a message again.
        leavePowerSaveSend = false;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        try
        {
            if ("android.intent.action.SERVICE_STATE".equals(action))
            {
                Bundle extras = intent.getExtras();

                if (extras != null)
                {
                    ServiceState serviceState = ServiceState.newFromBundle(extras);

                    // Any state other than STATE_POWER_OFF ends power-save mode.
                    isPowerSaveMode = serviceState.getState() == ServiceState.STATE_POWER_OFF;
                    if (DEBUG)
                    {
                        Log.d(TAG, "change pwrSvMode to " + isPowerSaveMode);
                    }

                    handler.sendEmptyMessage(Dialer.CDMA_SERVICE_STATE_CHANGE);
                }
            }
            else if ("android.intent.action.RADIO_TECHNOLOGY".equals(action))
            {
                // The phone name travels as the message's obj and may be null, which radioChange
                // maps to PHONE_TYPE_NONE.
                String phoneName = (String) intent.getExtra("phoneName");
                handler.sendMessage(handler.obtainMessage(Dialer.CDMA_RADIO_TYPE_CHANGE, phoneName));
            }
        }
        catch (Exception ex)
        {
            if (DEBUG)
            {
                Log.d(TAG, "onReceive caught " + ex);
                ex.printStackTrace();
            }
        }
    }
}
