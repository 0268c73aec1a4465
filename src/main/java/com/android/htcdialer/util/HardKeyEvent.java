/*
 * Interprets one hardware keyboard event for a dialer text field, choosing whether a letter key
 * types its letter or the phone digit or symbol mapped to it. The constructor reads the field's
 * current Alt and Shift meta state and computes both the phone label and the displayed character
 * right away. Callers then ask what the key means (number, repeat, long press, filtered) and may
 * append it, which also clears the Alt and Shift state. One instance describes a single event and
 * is not reused.
 */
package com.android.htcdialer.util;

import android.text.Editable;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.widget.EditText;

import com.android.htcdialer.search.SmartKeyIndex;

public class HardKeyEvent {

	private char mDisplayLabel;
	/**
	 * When true, letter keys type digits by default and Alt switches them back to letters; when
	 * false, the roles are reversed.
	 */
	private boolean mIsAltNumber;
	private boolean mIsAltOn;
	private boolean mIsShiftOn;
	private EditText mEditText;
	private KeyEvent mKeyEvent;
	private char mPhoneLabel;
	private int mMetaState;

	public HardKeyEvent(boolean bIsAltNumber, KeyEvent keyEvent, EditText editText) {

		mDisplayLabel = 0;
		mIsAltNumber = false;
		mIsAltOn = false;
		mIsShiftOn = false;
		mKeyEvent = null;
		mPhoneLabel = 0;
		mMetaState = 0;

		mIsAltNumber = bIsAltNumber;
		mEditText = editText;
		mKeyEvent = keyEvent;
		// MetaKeyKeyListener keeps meta state as spans on the field's text, so it is read from the
		// Editable rather than from the event.
		mMetaState = MetaKeyKeyListener.getMetaState(mEditText.getText());
		mIsAltOn = (MetaKeyKeyListener.META_ALT_LOCKED & mMetaState) != 0 || (mMetaState & KeyEvent.META_ALT_ON) != 0;
		mIsShiftOn = (MetaKeyKeyListener.META_CAP_LOCKED & mMetaState) != 0 || (mMetaState & KeyEvent.META_SHIFT_ON) != 0;
		// This also sets mPhoneLabel as a side effect, so both labels are ready once construction
		// ends.
		mDisplayLabel = getDisplayLabel();
	}

	public boolean appendToEditText() {
		boolean isSuccess = false;
		// Only keys that have a phone mapping are appended, and only in alt-number mode. The
		// appended character can still be a letter if Alt or Shift changed the display label.
		if (mPhoneLabel != 0 && mIsAltNumber) {
			Editable editable = mEditText.getText();
			editable.append(mDisplayLabel);
			mEditText.setSelection(editable.length());
			mIsAltOn = (MetaKeyKeyListener.META_ALT_LOCKED & mMetaState) != 0 || (mMetaState & KeyEvent.META_ALT_ON) != 0;
			mIsShiftOn = (MetaKeyKeyListener.META_CAP_LOCKED & mMetaState) != 0 || (mMetaState & KeyEvent.META_SHIFT_ON) != 0;
			// Because & binds tighter than |, this keeps just the Alt-on and Shift-on bits, so a
			// single keypress consumes them.
			int clearedState = mMetaState & KeyEvent.META_ALT_ON | mMetaState
					& KeyEvent.META_SHIFT_ON;
			MetaKeyKeyListener.clearMetaKeyState(editable, clearedState);
			isSuccess = true;
		}
		return isSuccess;
	}

	public String getAppendingString() {
		// Maps letter keys onto SmartKeyIndex positions starting at HW_KEY_A_Espresso. For
		// example, KEYCODE_C, which is two codes after KEYCODE_A, gives that ordinal plus 2,
		// followed by ":".
		return String.valueOf(mKeyEvent.getKeyCode()
				- KeyEvent.KEYCODE_A + SmartKeyIndex.HW_KEY_A_Espresso.ordinal())
				+ ":";
	}

	private char getDisplayLabel() {
		char dLabel = mKeyEvent.getDisplayLabel();
		mPhoneLabel = getPhoneLabel();
		// Shift takes precedence and keeps the event's own label unchanged.
		if (mIsShiftOn) {
			return dLabel;
		}
		// XOR means Alt flips the default. For example, with alt-number on and Alt off, W yields
		// '2', while with Alt on it yields 'w'. A key with no mapping yields the char 0 here.
		if (mIsAltOn ^ mIsAltNumber) {
			return mPhoneLabel;
		}
		dLabel = Character.toLowerCase(dLabel);
		return dLabel;
	}

	public char getNumber() {
		return mPhoneLabel;
	}

	/**
	 * Maps keyboard letters onto the phone keypad: Q through O give 1 to 9, P gives 0, H gives '*'
	 * and S gives '#'. Every other key gives 0, which means no mapping.
	 */
	private char getPhoneLabel() {
		char pLabel = 0;
		switch (mKeyEvent.getKeyCode()) {
		case KeyEvent.KEYCODE_Q:
			pLabel = '1';
			break;
		case KeyEvent.KEYCODE_W:
			pLabel = '2';
			break;
		case KeyEvent.KEYCODE_E:
			pLabel = '3';
			break;
		case KeyEvent.KEYCODE_R:
			pLabel = '4';
			break;
		case KeyEvent.KEYCODE_T:
			pLabel = '5';
			break;
		case KeyEvent.KEYCODE_Y:
			pLabel = '6';
			break;
		case KeyEvent.KEYCODE_U:
			pLabel = '7';
			break;
		case KeyEvent.KEYCODE_I:
			pLabel = '8';
			break;
		case KeyEvent.KEYCODE_O:
			pLabel = '9';
			break;
		case KeyEvent.KEYCODE_H:
			pLabel = '*';
			break;
		case KeyEvent.KEYCODE_P:
			pLabel = '0';
			break;
		case KeyEvent.KEYCODE_S:
			pLabel = '#';
			break;
		}
		return pLabel;
	}

	public boolean isDown() {
		return mKeyEvent.getAction() == KeyEvent.ACTION_DOWN;
	}

	/**
	 * Returns true for any key outside the contiguous KEYCODE_A to KEYCODE_Z range, so non-letter
	 * keys are left to other handlers.
	 */
	public boolean isFiltered() {
		int keyCode = mKeyEvent.getKeyCode();
		return keyCode < KeyEvent.KEYCODE_A || keyCode > KeyEvent.KEYCODE_Z;
	}

	public boolean isLongPress() {
		return mKeyEvent.isLongPress();
	}

	public boolean isNumber() {
		// Unlike getDisplayLabel, this ignores Shift and checks only the mapping and the
		// Alt/number-mode XOR.
		return mPhoneLabel != 0 && (mIsAltOn ^ mIsAltNumber);
	}

	public boolean isRepeat() {
		return mKeyEvent.getRepeatCount() > 0;
	}

}
