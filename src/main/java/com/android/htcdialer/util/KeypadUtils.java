package com.android.htcdialer.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.widget.EditText;

import com.android.htcdialer.DialerApp;

/**
 * The dialer keypad's tones, vibration and typing into the number field.
 */
public class KeypadUtils {
    /** Pattern token of each keypad key (0 to 9, 10 star, 11 pound), as SearchModule reads them. */
    public static final String[] SEARCH_PATTERN = new String[12];
    /** Key code of each keypad key, in the order of SEARCH_PATTERN. */
    public static final int[] KEY_MAP = new int[12];

    static {
        for (int i = 0; i < 12; i++) {
            SEARCH_PATTERN[i] = i + ":"; // the ordinals of SmartKeyIndex.SW_KEY_0 to SW_KEY_POUND
            KEY_MAP[i] = i < 10 ? KeyEvent.KEYCODE_0 + i : (i == 10 ? KeyEvent.KEYCODE_STAR : KeyEvent.KEYCODE_POUND);
        }
    }

    private static final int TONE_LENGTH_MS = 150;
    private static final int TONE_RELATIVE_VOLUME = 50;
    private static final long VIBRATE_LENGTH_MS = 30;

    private final Context mContext;
    private ToneGenerator mToneGenerator;
    private boolean mToneEnabled = true;
    private boolean mVibrateEnabled;

    public KeypadUtils() {
        mContext = DialerApp.getInstance();
    }

    public void setToneEnabled(boolean enabled) {
        mToneEnabled = enabled;
    }

    /** Creates the tone generator and reads the haptic feedback setting. */
    public synchronized void init() {
        mVibrateEnabled = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
        if (mToneGenerator == null) {
            try {
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_RELATIVE_VOLUME);
            } catch (RuntimeException e) {
                mToneGenerator = null;
            }
        }
    }

    public synchronized void releaseToneGenerator() {
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    /** Plays a ToneGenerator tone (TONE_DTMF_0 to TONE_DTMF_P for the keys). */
    public synchronized void playTone(int tone) {
        if (mToneEnabled && mToneGenerator != null) {
            mToneGenerator.startTone(tone, TONE_LENGTH_MS);
        }
    }

    public synchronized void stopTone() {
        if (mToneGenerator != null) {
            mToneGenerator.stopTone();
        }
    }

    public void vibrate() {
        if (mVibrateEnabled) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_LENGTH_MS);
            }
        }
    }

    /** Types the key into the field at its cursor: DEL removes the selection or the character before it. */
    public void keyPress(EditText field, int keyCode) {
        Editable text = field.getText();
        int start = Math.max(0, Math.min(Selection.getSelectionStart(text), Selection.getSelectionEnd(text)));
        int end = Math.max(0, Math.max(Selection.getSelectionStart(text), Selection.getSelectionEnd(text)));
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (start == end && start > 0) {
                start--;
            }
            text.delete(start, end);
            return;
        }
        char c;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            c = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
        } else if (keyCode == KeyEvent.KEYCODE_STAR) {
            c = '*';
        } else if (keyCode == KeyEvent.KEYCODE_POUND) {
            c = '#';
        } else if (keyCode == KeyEvent.KEYCODE_PLUS) {
            c = '+';
        } else {
            return;
        }
        text.replace(start, end, String.valueOf(c));
    }
}
