/*
 * Lets the dialer switch between voice and video calling from an options menu. A VTHelper keeps
 * the selected call type, and menu selections flip it and relabel a TaskBar. prepareMenus shows
 * only the item that switches away from the current type, and attachCallType writes the choice
 * into the call intent. When the test property is on, two extra items toggle the telephony
 * simulation and loopback modes through the phone service.
 */
package com.android.htcdialer.util;

import android.content.Intent;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.android.htcdialer.R;
import com.android.htcdialer.widget.TaskBar;
import com.android.internal.telephony.ITelephony;

public class VTUtils {

    /**
     * Read once at class load and true only when the system property is exactly "1"; changing the
     * property afterwards does not change this value.
     */
    public static final boolean VT_TEST = TextUtils.equals("1", SystemProperties.get("com.htc.phone.vt_test"));

    public enum CallType {
        VOICE_CALL,
        VIDEO_CALL,
    }

    public static final class VTHelper {

        CallType mType = CallType.VOICE_CALL;
        int mVideoMenuId;
        int mVoiceMenuId;
        int mTestMenuId;
        int mLookbackMenuId;

        /**
         * With this constructor the test and loopback ids stay 0.
         */
        public VTHelper(int videoId, int voiceId) {
            mVideoMenuId = videoId;
            mVoiceMenuId = voiceId;
        }

        public VTHelper(int videoId, int voiceId, int testId, int lookbackId) {
            mVideoMenuId = videoId;
            mVoiceMenuId = voiceId;
            mTestMenuId = testId;
            mLookbackMenuId = lookbackId;
        }

        /**
         * In touch mode the stored type is reset before the label is chosen, so the bar always
         * shows the call label; otherwise it shows the label for the current type.
         */
        public void updateBarByType(TaskBar bar, boolean touchMode) {
            if (bar != null) {
                if (touchMode) {
                    // Switch back to voice call when forced.
                    mType = CallType.VOICE_CALL;
                }
                bar.setCenterText((CallType.VOICE_CALL == mType) ?
                        R.string.menu_call : R.string.init_videocall, touchMode);

            } else {
                Log.w(VTUtils.TAG, "updateTextByType: no text view is given!");
            }
        }

        public void createMenus(Menu menu) {
        }

        public void createTestMenus(Menu menu) {
            menu.add(0, mTestMenuId, 0, "Enable VT test");
            menu.add(0, mLookbackMenuId, 0, "Enable lookback");
        }

         /**
          * Exactly one of the two items is visible: in video mode the voice item shows, otherwise
          * the video item, so each acts as a switch to the other type. Both ids must exist in the
          * menu, or findItem returns null and setVisible throws.
          */
         public void prepareMenus(Menu menu) {
            boolean showVoice = false;
            boolean showVideo = false;

            if (CallType.VIDEO_CALL == mType) {
                showVoice = true;
            }
            else {
                showVideo = true;
            }

            menu.findItem(mVoiceMenuId).setVisible(showVoice);
            menu.findItem(mVideoMenuId).setVisible(showVideo);
            if (VT_TEST) {
                prepareTestMenus(menu);
            }
        }

        /**
         * Titles reflect the current phone-side modes, so each item reads as the toggle it will
         * perform; e.g. with simulation on, the item reads "Disable VT test". Any failure,
         * including a null phone service or a missing item, is logged and leaves the titles as
         * they were.
         */
        public void prepareTestMenus(Menu menu) {
            try {
                ITelephony phone = ITelephony.Stub.asInterface(ServiceManager.checkService("phone"));
                boolean simulate_mode = phone.getVTSimulatedMode();
                boolean lookback_mode = phone.getVTLoopBackMode();

                MenuItem testMenu = menu.findItem(mTestMenuId);
                if (simulate_mode) {
                    testMenu.setTitle("Disable VT test");
                }
                else {
                    testMenu.setTitle("Enable VT test");
                }

                MenuItem lookbackMenu = menu.findItem(mLookbackMenuId);
                         if (lookback_mode) {
                    lookbackMenu.setTitle("Disable lookback");
                }
                else {
                    lookbackMenu.setTitle("Enable lookback");
                }
            } catch (Exception e) {
                Log.e("HtcDialer", e.toString(), e);
            }
        }

        /**
         * Returns true for every recognised id. An id matching none of the four throws
         * IllegalArgumentException instead of returning false, so callers may pass only ids given
         * to this helper. Ids are checked in the order voice, video, test, loopback, so the first
         * match wins if two are equal.
         */
        public boolean onMenuSelected(int menuId, TaskBar bar) {
            boolean handled;
            handled = true;

            if (menuId == mVoiceMenuId) {
                onVoiceClicked(bar);
            }
            else if (menuId == mVideoMenuId) {
                onVideoClicked(bar);
            }
            else if (menuId == mTestMenuId) {
                onTestClicked();
            }
            else if (menuId == mLookbackMenuId) {
                onLookbackClicked();
            }
            else {
                throw new IllegalArgumentException("unknown menu id: " + menuId);
            }

            return handled;
        }

        private void onVoiceClicked(TaskBar bar) {
            mType = CallType.VOICE_CALL;
            bar.setCenterText(R.string.menu_call);
        }

        private void onVideoClicked(TaskBar bar) {
            mType = CallType.VIDEO_CALL;
            bar.setCenterText(R.string.init_videocall);
        }

        /**
         * Reads the current simulation mode and writes its negation, so each selection toggles it;
         * errors are logged without a stack trace.
         */
        private void onTestClicked() {
            try {
                boolean result;
                ITelephony phone = ITelephony
                        .Stub.asInterface(ServiceManager.checkService("phone"));

                result = phone.getVTSimulatedMode();
                Log.e("VTUtils", "OPTION_MENU_ITEM_TESTING_VIDEO_CALL result = "
                        + result);
                phone.setVTSimulatedMode(!result);
            } catch (Exception e) {
                Log.e("HtcDialer", e.toString());
            }
        }

        private void onLookbackClicked() {
            try {
                boolean result;
                ITelephony phone = ITelephony
                        .Stub.asInterface(ServiceManager.checkService("phone"));

                result = phone.getVTLoopBackMode();
                Log.e("VTUtils", "OPTION_MENU_ITEM_LOOPBACK_MODE result = " + result);
                phone.setVTLoopBackMode(!result);
            } catch (Exception e) {
                Log.e("HtcDialer", e.toString());
            }
        }

        /**
         * The extra is always written, false for voice, so a reused intent cannot keep a true
         * value from an earlier video call.
         */
        public void attachCallType(Intent intent) {
            if (CallType.VIDEO_CALL == mType) {
                intent.putExtra("isVTCall", true);
            }
            else {
                intent.putExtra("isVTCall", false);
            }
        }
    }

    private static final String TAG = "VTUtils";
}
