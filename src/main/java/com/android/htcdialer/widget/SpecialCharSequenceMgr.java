package com.android.htcdialer.widget;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.htcdialer.R;
import com.android.htcdialer.util.ConfigUtils;
import com.android.internal.telephony.ITelephony;
import com.htc.widget.HtcAlertDialog;

import java.util.Locale;

/**
 * Helper class to listen for some magic character sequences
 * that are handled specially by the dialer.
 */
public class SpecialCharSequenceMgr {

    private static final String TAG = "SpecialCharSequenceMgr";

    /** This class is never instantiated. */
    private SpecialCharSequenceMgr() {
    }

    private static final String SECRET_CODE_PREFIX = "##";
    private static final String SECRET_CODE_SUFFIX = "#";
    // MMI strings.
    private static final String MMI_IMEI_DISPLAY = "*#06#";
    private static final boolean SUPPORT_IMEI_DISPLAY = true;
    /**
     * Extra key and value put on the CallFeaturesSetting intent when the CDMA code "##889#" is
     * entered.
     */
    private static String QUICK_START = "shortcut";
    private static String SETTINGS_TTY = "TTY";
    private static String SECRETCODE_TTY = "889";

    /**
     * ADN query result returns the 'number' column
     */
    private static final String ADN_PHONE_NUMBER_COLUMN_NAME = "number";

    /**
     * ADN query result returns the 'name' column
     */
    private static final String ADN_NAME_COLUMN_NAME = "name";

    /**
     * Define the Query token used by ADN query operations.
     */
    private static final int ADN_QUERY_TOKEN = -1;

    /**
     * This class contains the cookie data for ADN contact queries. It also
     * cancels the running query when the progress dialog is cancelled.
     */
    private static class SimContactQueryCookie implements DialogInterface.OnCancelListener{
        public ProgressDialog progressDialog;
        public int contactNum;

        // Used to identify the query request.
        private int mToken;
        private QueryHandler mHandler;

        private EditText textField;
        /**
         * Synchronized with onCancel, so a cancel that clears the field and a completing query
         * that reads it see one consistent value.
         */
        public synchronized EditText getTextField() {
            return textField;
        }
        public synchronized void setTextField(EditText textField) {
            this.textField = textField;
        }

        public SimContactQueryCookie(int number, QueryHandler handler, int token) {
            contactNum = number;
            mHandler = handler;
            mToken = token;
        }

        /**
         * Dismisses the dialog, clears the text field so the result is not written, and cancels
         * the pending query.
         */
        @Override
        public synchronized void onCancel(DialogInterface dialog) {
            // close the progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // setting the textfield to null ensures that the UI does NOT get
            // updated.
            textField = null;

            // Cancel the operation if possible.
            mHandler.cancelOperation(mToken);
        }

    }

    /**
     * Handles secret codes to launch arbitrary activities in the form of *#*#<code>#*#*.
     * If a secret code is encountered an Intent is started with the android_secret_code://<code>
     * URI. In CDMA mode, codes of the form ##<code># are handled as well.
     *
     * @param context the context to use
     * @param input The entered string
     * @return true if a secret code was encountered
     */
    public static boolean handleSecretCode(Context context, String input) {
        int len = input.length();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean activated = false;

        // On CDMA phones the ##<code># form is checked first, and any string with that prefix and
        // suffix returns true by one of the two paths. The *#*#<code>#*#* form is handled on every
        // phone type. len > 3 keeps at least one character between the markers.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && len > 3 && input.startsWith(SECRET_CODE_PREFIX) && input.endsWith(SECRET_CODE_SUFFIX)) {
            Log.v(TAG, "OoO get input == " + input.substring(2, input.length()));
            // The TTY code opens the TTY settings unless airplane mode is on.
            if(input.substring(2, input.length() - 1).equals(SECRETCODE_TTY)
                    && Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 1) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName("com.android.phone", "com.android.phone.CallFeaturesSetting");
                intent.putExtra(QUICK_START , SETTINGS_TTY);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                activated = true;
            }else{
                Intent intent = new Intent("android.provider.Telephony.SECRET_CODE",
                                       Uri.parse("android_secret_code://cdma"+input.substring(2, len - 1)));
                context.sendBroadcast(intent);
                activated = true;
            }
        }else if (len > 8 && input.startsWith("*#*#") && input.endsWith("#*#*")) {
            Intent intent = new Intent("android.provider.Telephony.SECRET_CODE",
                                   Uri.parse("android_secret_code://" + input.substring(4, len - 4)));
            context.sendBroadcast(intent);
            activated = true;
        }
        return activated;
    }

    /*
     * Query handler for fetching the phone number on ADN.
     */
    private static class QueryHandler extends AsyncQueryHandler
    {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c)
        {
            SimContactQueryCookie sc = (SimContactQueryCookie) cookie;
            // The dialog is dismissed before the cursor and text field are checked, so it closes
            // even when nothing is found or the query was cancelled.
            sc.progressDialog.dismiss();
            // Append the returned phone number to the current edittext.
            EditText textField = sc.getTextField();
            String toastMessage = null;
            String number = null;
            // A null text field means the dialog was cancelled, so the field is left untouched.
            if((c != null) && (textField != null))
            {
                int index = -1;
                if(c.getCount() > 0)
                {
                    c.moveToFirst(); // need it
                    // index never changes, so the loop ends only through the breaks: on the first
                    // matching row, or after the last row.
                    while(index < 0)
                    {
                        String recordNumber = c.getString(c.getColumnIndexOrThrow("recordNumber"));
                        // The typed ordinal is compared as a decimal string with the recordNumber
                        // column, e.g. contactNum 12 matches "12".
                        if(recordNumber.equals(Integer.toString(sc.contactNum)))
                        {
                            toastMessage = c.getString(c.getColumnIndexOrThrow(ADN_NAME_COLUMN_NAME));
                            number = c.getString(c.getColumnIndexOrThrow(ADN_PHONE_NUMBER_COLUMN_NAME));
                            break;
                        }
                        if(!c.moveToNext()) {
                            break;
                        }
                    }
                }
                if (number != null) {
                    // The number is inserted at position 0, ahead of any text already in the
                    // field.
                    textField.getText().replace(0, 0, number);
                    // The handler holds no Context, so it is taken from the progress dialog.
                    Context context = sc.progressDialog.getContext();
                    toastMessage = context.getString(R.string.menu_callNumber, toastMessage);
                    Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
                }
            }
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Handler for ADN secret code.
     * The input is the ordinal number of an ADN contact, terminated by a "#".
     *
     * @param context the context to use
     * @param input The entered string
     * @return true if the ADN query was started.
     */

    public static boolean handleAdnEntry(Context context, String input, EditText textField) {
        // Returns false while a hardware keyboard is open, the keyguard restricts input, the
        // locale is excluded, or the phone is CDMA.
        Configuration config = context.getResources().getConfiguration();
        if(!ConfigUtils.isHardKeyboardHidden(config)) {
            return false;
        }

        /* ADN entry is done using the dialpad.
         * When input is from the dialpad, the keylock doesn't allow the possibility
         * of adding a check here. Since the keys will NOT work if keylock is on,
         * the following code causes no problems. However, input from sources other
         * than dialpad need to be checked for the keyguard state/
         */
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return false;
        }
        boolean result = false;
        Locale defaultLocale = config.locale;
        if (!supportADN(defaultLocale)) {
            return false;
        }

        int phoneType = TelephonyManager.getDefault().getPhoneType();
        if(phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            Log.v(TAG, "htcdialer, handleAdnEntry(), CDMA mode, return false.");
        }else {
            int len = input.length();
            // Accepts 1 to 3 characters before the "#", e.g. "12#" asks for contact 12.
            // Non-numeric text throws NumberFormatException, and the method returns false.
            if((len > 1) && (len < 5) && (input.endsWith("#"))) {
                try {
                    // get the ordinal number of the contact.
                    int contactNum;
                    contactNum = Integer.parseInt(input.substring(0, len-1));
                    QueryHandler queryhandler =
                        new QueryHandler (context.getContentResolver());
                    // create the async query handler
                    SimContactQueryCookie sc = new SimContactQueryCookie(contactNum-1, queryhandler, ADN_QUERY_TOKEN);
                    // contactNum ends up as the ordinal as typed, which onQueryComplete matches
                    // against recordNumber.
                    sc.contactNum = contactNum;
                    // setup query spec, look for all Icc contacts
                    Uri uri = Uri.parse("content://icc/phonebook");
                    String[] projection = {ADN_PHONE_NUMBER_COLUMN_NAME};
                    sc.setTextField(textField);

                    // display the progress dialog
                    sc.progressDialog = new ProgressDialog(context);
                    sc.progressDialog.setTitle(R.string.simContacts_title);
                    sc.progressDialog.setMessage(context.getText(R.string.simContacts_emptyLoading));
                    sc.progressDialog.setIndeterminate(true);
                    sc.progressDialog.setCancelable(true);
                    // A cancel clears the cookie's text field and cancels the query with the same
                    // token passed to startQuery.
                    sc.progressDialog.setOnCancelListener(sc);
                    sc.progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                    sc.progressDialog.show();
                    queryhandler.startQuery (ADN_QUERY_TOKEN, sc, uri, projection, null, null, null);
                    // True means the query was started, not that a contact was found.
                    result = true;
                }catch(NumberFormatException ex) {
                    // Ignore
                }
            }
        }

        return result;
    }

    /**
     * ADN contact entry is disabled for these locales.
     */
    private static boolean supportADN(Locale curLocale) {
        boolean result = true;
        // A null locale counts as supported.
        if ( null==curLocale )
            return result;
        // Locale.equals compares language and country, so only zh_TW, bare "ko" and ko_KR are
        // excluded.
        if (Locale.TRADITIONAL_CHINESE.equals(curLocale)) {
            result = false;
        } else if (Locale.KOREAN.equals(curLocale)) {
            result = false;
        } else if (Locale.KOREA.equals(curLocale)) {
            result = false;
        }
        return result;
    }

    /**
     * Handles the special character sequences entered in the dialer.
     */
    public static boolean handleChars(Context context, String input, EditText textField) {
        return handleChars(context, input, false, textField);
    }

    static boolean handleChars(Context context, String input) {
        return handleChars(context, input, false, null);
    }

    /**
     * Separators are stripped first, so the handlers see only dialable characters. The handlers
     * run in this order and the first that returns true stops the chain, so a string that one
     * handler declines falls through to the next.
     */
    static boolean handleChars(Context context, String input, boolean useSystemWindow, EditText textField) {
        //get rid of the separators so that the string gets parsed correctly
        String dialString = PhoneNumberUtils.stripSeparators(input);
        if(handleIMEIDisplay(context, dialString, useSystemWindow)

                || handlePinEntry(context, dialString)
                || handleAdnEntry(context, dialString, textField)
                || handleSecretCode(context, dialString)) {
            return true;
        }

        return false;
    }

    /**
     * Handles the PIN Entry request.
     */
    public static boolean handlePinEntry(Context context, String input) {
        // Disable this mmi code for cdma
        if(TelephonyManager.getDefault().getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            Log.v(TAG, "htcdialer, handlePinEntry(), CDMA mode, return false.");
            return false;
        }

        // Matches only the "**04" and "**05" prefixes with a trailing "#". The phone service's
        // answer is returned, and a remote failure returns false so later handlers still run.
        if ((input.startsWith("**04") || input.startsWith("**05"))
                && input.endsWith("#")
                ) {
            try {
                return ITelephony.Stub.asInterface(ServiceManager.getService("phone")).handlePinMmi(input);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to handlePinMmi due to remote exception", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Handles IMEI display - *#06#.
     */
    public static boolean handleIMEIDisplay(Context context, String input, boolean useSystemWindow) {

        // Exact match only, after separators are stripped. On CDMA it returns false so the string
        // reaches the other handlers.
        if(SUPPORT_IMEI_DISPLAY && input.equals(MMI_IMEI_DISPLAY)) {
            if(TelephonyManager.getDefault().getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                return false;
            }
            showIMEIPanel(context, useSystemWindow);
            return true;
        }
        return false;
    }

    public static void showIMEIPanel(Context context, boolean useSystemWindow) {
        TelephonyManager telephonyManager = (TelephonyManager)
                context. getSystemService(Context.TELEPHONY_SERVICE);
        String imeiStr = telephonyManager.getDeviceId();

        // Not cancelable, so only the button closes it.
        HtcAlertDialog alert = new HtcAlertDialog.Builder(context)
                .setTitle(R.string.imei)
                .setMessage(imeiStr)
                .setPositiveButton(R.string.yesButton, null)
                .setCancelable(false)
                .show();
        // The window type is set after show().
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_PRIORITY_PHONE);
    }
}
