/*
 * Formats dialed numbers in North American style as the user types, acting as an editable field's
 * two text-change callbacks. beforeTextChanged records when a single hyphen is about to be deleted
 * with no selection. afterTextChanged then removes the digit beside that hyphen and reformats the
 * whole text, so the two must run in that order for each edit. formatPhoneNumber checks whether
 * the dashless number is a short enough NANP-style number, inserting dashes if so and otherwise
 * only stripping them.
 */
package com.android.htcdialer;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.util.Locale;

public class HtcCdmaPhoneNumberFormatting {
	private static int sFormatType = 0;
	private static Locale sCachedLocale = null;

	//NANP state machine definitions
	private static final int NANP_STATE_DIGIT  		= 1;
	private static final int NANP_STATE_PLUS  		= 2;
	private static final int NANP_STATE_ONE     	= 3;
	private static final int NANP_STATE_DASH   		= 4;

	/**
	 * Shared between the callbacks: set by beforeTextChanged for the pending edit and read by the
	 * next afterTextChanged.
	 */
	private boolean mDelHyphen = false;
	private int mHyPos = 0;
	private boolean mDeletingBackward = false;
	private boolean mFormatting = false;

	public void afterTextChanged(Editable text){
		// Deleting only a hyphen would be undone by reformatting, so the digit beside it goes too:
		// on backspace the one before the hyphen's old index, on forward delete the one that
		// shifted into that index.
		if (mDelHyphen && mHyPos >0) {
			if (mDeletingBackward) {
				if ((mHyPos -1) < text.length())
					text.delete(mHyPos -1, mHyPos);
			} else {
				if (mHyPos < text.length())
					text.delete(mHyPos, mHyPos + 1);
			}
		}

		setPhoneNumberFormat(text);
	}

	public void setFormattingDone(){
		mFormatting = false;
	}

	public void beforeTextChanged(CharSequence sequence, int start, int count, int after){
		int selStart = Selection.getSelectionStart(sequence);
		int selEnd = Selection.getSelectionEnd(sequence);

		// Only a one-character deletion from text longer than one character, with a collapsed
		// cursor, counts; a caret just after the hyphen means backspace.
		if (sequence.length() > 1 && count == 1 && after == 0){
			if (sequence.charAt(start) == '-' && selStart == selEnd){
				mDelHyphen = true;
				mHyPos = start;

				if (selStart == (start + 1))
					mDeletingBackward = true;
				else
					mDeletingBackward = false;
				return;
			}
		}

		// Any other edit clears the flag, so a stale position is not reused.
		mDelHyphen = false;
	}

	private void setPhoneNumberFormat(Editable number){
		String numberString = number.toString().trim();
		numberString = formatPhoneNumber(numberString);
		// An empty result leaves the field untouched.
		if(!TextUtils.isEmpty(numberString))
			number.replace(0, number.length(), numberString);
	}

	public static String formatPhoneNumber(String str){
		if(str == null)
			return null;
		SpannableStringBuilder s = new SpannableStringBuilder(str);
		// Numbers that fail the check keep their characters but lose all dashes, so dashes from
		// earlier formatting disappear.
		if(isLegalPhoneNumber(str))
			formatNanpNumber(s);
		else 
			removeHyphens(s);
		return s.toString();
	}

	private static void removeHyphens(Editable sb){
        for (int i = 0; i < sb.length(); ) {
        	if (sb.charAt(i) == '-') 
        		sb.delete(i, i+1);
          else
            	i++;	
        }
	}

	private static boolean isLegalPhoneNumber(String number) {
		String phonenumber = number;
		int nDigitNum = 0;
		int nPausePosition = -1;
		int pos = 0;

		SpannableStringBuilder withoutDashes = new SpannableStringBuilder(number);
		removeHyphens(withoutDashes);

		phonenumber = withoutDashes.toString();
		// The network portion of the original input must pass the platform's global-number check
		// before the dashless string is scanned.
		String str = PhoneNumberUtils.extractNetworkPortion(number);
		if(PhoneNumberUtils.isGlobalPhoneNumber(str)){
			// Counts digits, plus a leading '+', up to the first p or w pause; any other character
			// rejects the number.
			while(pos < phonenumber.length()){
				if((('0'<=phonenumber.charAt(pos)) && (phonenumber.charAt(pos)<= '9')) || ((phonenumber.charAt(pos) == '+') && pos == 0)){
					if(nPausePosition == -1)
						nDigitNum++;
				}
				else if((Character.toLowerCase(phonenumber.charAt(pos)) == Character.toLowerCase('p') || Character.toLowerCase(phonenumber.charAt(pos)) == Character.toLowerCase('w')) && nPausePosition == -1){
					nPausePosition = pos;
					break;
				}
				else if('0' <= phonenumber.charAt(pos) && phonenumber.charAt(pos) <= '9'){
					//do nothing
				}
				else{
					return false;
				}
				pos++;
			}

			// Limits: a number starting with 1 may count up to 11, any other start up to 10, and a
			// leading '+' up to 12, e.g. '+12125551234' counts 12 and passes. With a pause, the
			// count minus one is compared instead.
			if(nDigitNum > 0){
				if(nPausePosition == -1){
					if((nDigitNum <= "1nnnnnnnnnn".length()) && (phonenumber.charAt(0) == '1')){
						return true;
					}
					else if((nDigitNum <= "nnnnnnnnnn".length()) && (phonenumber.charAt(0) != '1')){
						return true;
					}
					else if((nDigitNum <= "+1nnnnnnnnnn".length()) && (phonenumber.charAt(0) == '+')){
						return true;
					}
				}
				else if(nPausePosition != -1 ){
					if((nDigitNum-1 <= "1nnnnnnnnnn".length()) && (phonenumber.charAt(0) == '1')){
						return true;
					}
					else if((nDigitNum-1 <= "nnnnnnnnnn".length()) && (phonenumber.charAt(0) != '1')){
						return true;
					}
					else if((nDigitNum-1 <= "+1nnnnnnnnnn".length()) && (phonenumber.charAt(0) == '+')){
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void formatNanpNumber(Editable number) {
		int length = number.length();

		CharSequence saved = number.subSequence(0, length);
		int p = 0;

		//Strip the dashes first, as we're going to add them back
		while( p < number.length()){
			if(number.charAt(p) == '-')
				number.delete(p,p+1);
			else
				p++;
		}
		length = number.length();

		// When scanning the number we record where dashes need to be added,
		// if they're non-zero, they will be added in the end.
		int[] dashPositions = new int[3];
		int numDashes = 0;

		int state = NANP_STATE_DIGIT;
		int numDigits = 0;
		boolean bExitLoop=false;

		int skip=0;

		// Scanning stops at a pause, so anything after it stays as typed, apart from the dashes
		// stripped above.
		for(p = 0; p < length && !bExitLoop; p++) {
			char c;
			switch (c = number.charAt(p)) {
			case '+':
			if (p ==  0) {
				state = NANP_STATE_PLUS;
			} else {
				// A '+' anywhere but first restores the saved text unformatted.
				number.replace(0, length, saved);
				return;
			}
			break;

			case '1':
			// A leading 1, or a 1 right after '+', is a country code: skip counts it so the 3rd
			// and 6th digit positions are measured from the digit after it.
			if (numDigits == 0 || state == NANP_STATE_PLUS) {
				state = NANP_STATE_ONE;
				numDigits++;
				skip++;
				break;
			}
			// fall through

			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case '0':
			if (state == NANP_STATE_PLUS) {
				// Only NANP number supported for invoking NANP formatting; exit.
				number.replace(0, length, saved);
				return;
			} else if (state == NANP_STATE_ONE) {
				// Found either +1 or 1, follow it up with a dash.
				dashPositions[numDashes++] = p;
			} else if (state != NANP_STATE_DASH) {
				// Add a dash after the third and the sixth digit.
				if (((numDigits-skip) == "nnn".length()) || ((numDigits-skip) == "nnnnnn".length())) {
					dashPositions[numDashes++] = p;
				}
			}
			state = NANP_STATE_DIGIT;
			numDigits++;
			break;

			case '-':
			state = NANP_STATE_DASH;
			break;
			
			// A pause or wait ends the part to format
			case 'p':
      		case 'P':
			case 'w':
			case 'W':
        		bExitLoop=true;
        	break;

			default:
				// Unexpected character, exit without doing any formatting
				number.replace(0, length, saved);
				return;
			}
		}

		// With 7 digits the last dash would end up at the end of the number,
		// so leave it out.
		if ( numDigits == skip+7) {
			numDashes = numDashes - 1;
		}

		// When number.length is not large enough, don't add '-' to it.
		for(int index = 0; index < numDashes; index ++){
			int position = dashPositions[index];
			int dashlimit1 = 5 ;
			int dashlimit2 = 7 ;
			dashlimit1 = dashlimit1 + skip;

			// With a country code the first dash is always added; the others only when the number
			// is long enough, e.g. '2125' gets no dash since 4 digits do not exceed 5.
			if ( (numDigits > dashlimit1 && numDashes == 1+skip) ||
			 (numDigits > dashlimit2+skip && numDashes == 2+skip) ||
			 (skip == 1 && index == 0)
			){	
				number.replace(position + index, position + index, "-");
			}
		}
		// Remove any trailing dashes.
		length = number.length();
		while(length > 0 && number.charAt(length-1)== '-') {
			number.delete(length-1,length);
			length--;
		}
	}
}
