/*
 * Abstract base activity that tracks whether it is in the foreground. Unless a subclass makes
 * isSyncEnabled return true, it cancels contacts, gmail-ls and calendar sync and pauses EAS sync
 * while resumed, then undoes this in onPause. Each onResume posts a delayed message that calls the
 * handleStuffAfterOnResume hook, and onPause removes that message, so the hook runs only if the
 * activity stays resumed for the whole delay. Search requests open a contacts search.
 */
package com.android.htcdialer.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.inputmethod.InputMethodManager;

import com.android.htcdialer.util.ContactsUtils;
import com.htc.util.contacts.SyncControl;

public abstract class BaseActivity extends Activity {
    public static final boolean DEBUG = true;
    protected boolean mIsForegroundActivity = false;
    protected InputMethodManager mInputManager;
    protected Context mAppContext;

    /**
     * Delay in milliseconds for the post-resume hook; it stays 0, meaning the next handler loop
     * pass, unless a subclass calls setDelayForHandleStuffAfterOnResume before onResume.
     */
    private int mHandleStuffOnResumeDelay;

    private static final int MSG_DELAY_ON_RESUME = 5001;
    private Handler mBaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DELAY_ON_RESUME:
                handleStuffAfterOnResume();
                break;
            }
        }
    };

    private SyncControl mSyncControl;

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mAppContext = getApplication();
        mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Obtained once per instance and used by both onResume and onPause, so onCreate must have
        // run before either.
        mSyncControl = SyncControl.getSyncControl("Dialer");
    }

    protected void onResume() {
        super.onResume();
        mIsForegroundActivity = true;

        if (!isSyncEnabled()) {
            mSyncControl.setCancel("com.android.contacts", true);
            mSyncControl.setCancel("gmail-ls", true);
            mSyncControl.setCancel("calendar", true);
            ContactsUtils.pauseEASSync(mAppContext);
        }

        mBaseHandler.sendEmptyMessageDelayed(MSG_DELAY_ON_RESUME, mHandleStuffOnResumeDelay);
    }

    protected void onPause() {
        super.onPause();
        mIsForegroundActivity = false;

        // Uses the same isSyncEnabled check as onResume so the restart mirrors the cancel done
        // there.
        if (!isSyncEnabled()) {
            mSyncControl.removeAutoCancel();
            mSyncControl.startPendingSync();
            ContactsUtils.resumeEASSync(mAppContext);
        }

        mBaseHandler.removeMessages(MSG_DELAY_ON_RESUME);
    }

    protected void setDelayForHandleStuffAfterOnResume(int delay) {
        mHandleStuffOnResumeDelay = delay;
    }

    protected void handleStuffAfterOnResume() {
    }

    protected boolean isSyncEnabled() {
        return false;
    }

    public boolean onSearchRequested() {
        // The default handleSearch always returns true, so super is reached only when a subclass
        // override returns false.
        return handleSearch() ? true : super.onSearchRequested();
    }

    protected boolean handleSearch() {
        final Intent intent = new Intent(Intent.ACTION_SEARCH);
        // SINGLE_TOP reuses an existing search activity already at the top of the stack instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(ContactsContract.Contacts.CONTENT_URI);
        startActivity(intent);
        return true;
    }
}
