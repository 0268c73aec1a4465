// Stand-in for the phone framework's com.htc.util.contacts.SyncControl: lets an app hold back
// the background syncs of some authorities while it is in front, and restart them afterwards.
package com.htc.util.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ContentResolver;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds back syncs through the ContentResolver: while an authority is held, its automatic sync is
 * off on every account that had it on, and a sync running when the hold began is cancelled.
 * Releasing the hold turns the automatic syncs back on and leaves a pending sync for each of
 * those accounts, which startPendingSync requests.
 */
public class SyncControl {

    /** One control per name, shared by every part of the app that asks for it. */
    private static final HashMap<String, SyncControl> sControls = new HashMap<String, SyncControl>();

    /** Held authority -> the accounts whose automatic sync this control turned off. */
    private final HashMap<String, ArrayList<Account>> mHeld = new HashMap<String, ArrayList<Account>>();

    /** Syncs held back or cancelled, as (account, authority), waiting for startPendingSync. */
    private final ArrayList<Pair<Account, String>> mPending = new ArrayList<Pair<Account, String>>();

    private SyncControl() {
    }

    /**
     * The control of that name, made on first use.
     */
    public static SyncControl getSyncControl(String name) {
        synchronized (sControls) {
            SyncControl control = sControls.get(name);
            if (control == null) {
                control = new SyncControl();
                sControls.put(name, control);
            }
            return control;
        }
    }

    /**
     * cancel true holds back the authority's syncs (nothing more when it is already held):
     * automatic sync goes off on each account that had it on, and a running sync is cancelled
     * and kept pending. cancel false releases the hold as removeAutoCancel does for all.
     */
    public synchronized void setCancel(String authority, boolean cancel) {
        if (!cancel) {
            release(authority);
            return;
        }
        if (mHeld.containsKey(authority)) {
            return;
        }
        ArrayList<Account> turnedOff = new ArrayList<Account>();
        for (Account account : getAccounts()) {
            if (ContentResolver.getSyncAutomatically(account, authority)) {
                ContentResolver.setSyncAutomatically(account, authority, false);
                turnedOff.add(account);
            }
            if (ContentResolver.isSyncActive(account, authority)) {
                ContentResolver.cancelSync(account, authority);
                addPending(account, authority);
            }
        }
        mHeld.put(authority, turnedOff);
    }

    /**
     * Releases every authority this control holds back.
     */
    public synchronized void removeAutoCancel() {
        for (String authority : new ArrayList<String>(mHeld.keySet())) {
            release(authority);
        }
    }

    /**
     * Requests a sync for each pending (account, authority) whose authority is no longer held.
     */
    public synchronized void startPendingSync() {
        Iterator<Pair<Account, String>> it = mPending.iterator();
        while (it.hasNext()) {
            Pair<Account, String> pending = it.next();
            if (!mHeld.containsKey(pending.second)) {
                ContentResolver.requestSync(pending.first, pending.second, new Bundle());
                it.remove();
            }
        }
    }

    /**
     * Turns the authority's automatic sync back on where the hold turned it off; those accounts
     * then have a sync pending for the time the hold kept it back.
     */
    private void release(String authority) {
        ArrayList<Account> turnedOff = mHeld.remove(authority);
        if (turnedOff == null) {
            return;
        }
        for (Account account : turnedOff) {
            ContentResolver.setSyncAutomatically(account, authority, true);
            addPending(account, authority);
        }
    }

    private void addPending(Account account, String authority) {
        Pair<Account, String> pending = Pair.create(account, authority);
        if (!mPending.contains(pending)) {
            mPending.add(pending);
        }
    }

    /**
     * The phone's accounts; none before the application exists.
     */
    private static Account[] getAccounts() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return new Account[0];
        }
        return AccountManager.get(app).getAccounts();
    }
}
