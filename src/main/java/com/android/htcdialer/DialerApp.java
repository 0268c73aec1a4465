/*
 * Application singleton for the dialer. On creation it records the locale, then picks the IME
 * provider URI and the smart-search key mapping for that locale. It pre-inflates the dialer layout
 * on a background HandlerThread so getDialerLayout can return a ready view, and it starts
 * DialerService the first time the main thread's queue goes idle. On a locale change it
 * re-inflates the layout and/or tells DialerService to refresh name patterns when the old or new
 * locale is one of the listed Chinese or Russian-related ones. It then recomputes the IME info and
 * key mapping. Most of this state is kept in public static fields that other classes read.
 */
package com.android.htcdialer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.htcdialer.search.SmartKeyMapping;
import com.htc.util.contacts.SyncControl;

import java.util.List;
import java.util.Locale;

public class DialerApp extends Application
{
    private final static boolean DEBUG = true;
    public final static boolean LOGGABLE = true;
    private final static String TAG = "DialerApp";
    public final static boolean ENABLE_KIME = false;

    private static final Uri CIME_URI = Uri.parse("content://htc_cime/get_chinese_spelling");
    private static final Uri KIME_URI = Uri.parse("content://com.diotek.ime.provider.HangulJasoProvider");

    private final static String IME_PARAMETER_ZH_TW = "1";
    private final static String IME_PARAMETER_ZH_HK = "2";
    private final static String IME_PARAMETER_ZH_CN = "3";

    /**
     * Set in the constructor, so getInstance returns null until the Application object exists.
     */
    private static DialerApp sMe;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Not null after onCreate, because a missing configuration locale falls back to Locale.US.
     */
    public static Locale mCurrentLocale = null;
    private SyncControl mSyncControl;

    /**
     * -1 until checkNaviShowable runs, then 1 if any activity handles the navigation intent and 0
     * otherwise.
     */
    public static int sIsNaviShowable = -1;
    /**
     * IME_URI and IME_PARAMETER are reset to null on each initImeInfo call and set only for the
     * locales it handles.
     */
    public static Uri IME_URI = null;
    public static String IME_PARAMETER = null;

    // Working message
    private final static int MSG_PREINFLATE_DIALER_LAYOUT = 1;
    private HandlerThread mWorkingThread = null;
    private static Handler mWorkingHandler = null;
    /**
     * Volatile because the worker thread writes it and the main thread reads it.
     */
    private static volatile View mDialerLayout = null;

    // Class construct(s)
    public DialerApp()
    {
        Log.e(TAG, "DialerApp() constructed: " + this.toString());
        sMe = this;
    }

    public static DialerApp getInstance()
    {
        return sMe;
    }

    @Override
    public void onCreate()
    {
        mCurrentLocale = getResources().getConfiguration().locale;
        if (mCurrentLocale == null)
            mCurrentLocale = Locale.US;
        // Both calls read mCurrentLocale, so it must be set first.
        initImeInfo();
        initSmartKeyMapping();

        super.onCreate();

        try
        {
            // If this context cannot be created, mLayoutInflater stays null, inflateDialerLayout
            // does nothing, and getDialerLayout keeps returning null.
            mContext = createPackageContext("com.android.htcdialer", CONTEXT_INCLUDE_CODE);
            mLayoutInflater = LayoutInflater.from(mContext);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString(), e);
        }

        mSyncControl = SyncControl.getSyncControl("Dialer");
        
        mWorkingThread = new HandlerThread("DialerApp Thread", Process.THREAD_PRIORITY_BACKGROUND);
        mWorkingThread.start();
        mWorkingHandler = new WorkingHandler(mWorkingThread.getLooper());
        // Inflation runs off the main thread, and getDialerLayout returns null until it finishes.
        mWorkingHandler.sendEmptyMessage(MSG_PREINFLATE_DIALER_LAYOUT);

        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                Log.d(TAG, "queueIdle: DialerService start !!");

                startService(new Intent(DialerApp.this, DialerService.class));

                // Returning false removes this idle handler, so DialerService is started only on
                // the first idle.
                return false;
            }
        });

        checkNaviShowable();

    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    /**
     * Inflate the dialer layout
     */
    void inflateDialerLayout()
    {
        if (mLayoutInflater != null)
        {
            // Called from the worker thread and, on a locale change, from the main thread, so
            // inflation is serialized under the Dialer.class lock.
            synchronized (Dialer.class)
            {
                mDialerLayout = mLayoutInflater.inflate(R.layout.dialer, null);
            }
        }
    }

    /**
     * Returns the pre-inflated dialer layout, detached from any previous parent.
     */
    public static View getDialerLayout()
    {
        // Removing the view from its old parent lets the same instance be attached again; the
        // result is null before inflation finishes or when it failed.
        if (mDialerLayout != null)
        {
            ViewGroup parent = (ViewGroup) mDialerLayout.getParent();
            if (parent != null)
                parent.removeView(mDialerLayout);
        }
        return mDialerLayout;
    }

    private class WorkingHandler extends Handler
    {
        // Class construct(s)
        public WorkingHandler(Looper looper)
        {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MSG_PREINFLATE_DIALER_LAYOUT:
                inflateDialerLayout();
                break;

            // Unknown message
            default:
                break;
            }
        }
    };
    
    public void onConfigurationChanged(Configuration config)
    {
        // Only a locale change does any work; other configuration changes go straight to super.
        if (!mCurrentLocale.equals(config.locale))
        {
            // Example: en_US to ru_RU re-inflates because the new language is "ru", while en_US to
            // fr_FR skips both this step and the name-pattern step.
            if (Locale.TRADITIONAL_CHINESE.equals(mCurrentLocale) || Locale.TRADITIONAL_CHINESE.equals(config.locale)
                    || mCurrentLocale.getLanguage().equals("ru") || config.locale.getLanguage().equals("ru")
                    || mCurrentLocale.toString().equals("en_RU") || config.locale.toString().equals("en_RU")
                    || mCurrentLocale.toString().equals("en_UA") || config.locale.toString().equals("en_UA"))
            {
                inflateDialerLayout();
            }
            // zh_TW, zh_CN or zh_HK on either side of the change makes DialerService refresh its
            // name patterns.
            if (Locale.TRADITIONAL_CHINESE.equals(mCurrentLocale) || Locale.TRADITIONAL_CHINESE.equals(config.locale)
                    || Locale.SIMPLIFIED_CHINESE.equals(mCurrentLocale)
                    || Locale.SIMPLIFIED_CHINESE.equals(config.locale) || mCurrentLocale.toString().equals("zh_HK")
                    || config.locale.toString().equals("zh_HK"))
            {
                DialerService.notifyUpdateNamePattern();
            }
            // Updated before initImeInfo and initSmartKeyMapping, which both read it.
            mCurrentLocale = config.locale;
            initImeInfo();
            initSmartKeyMapping();
        }

        super.onConfigurationChanged(config);
    }

    private void initSmartKeyMapping()
    {
        // The first match wins; any locale not listed, such as fr_FR, gets the ASCII mapping.
        if (Locale.TRADITIONAL_CHINESE.equals(mCurrentLocale))
        {
            SmartKeyMapping.setKeyMapping(SmartKeyMapping.KEY_MAPPING_TYPE_BOPOMOFO);
        }
        else if (Locale.SIMPLIFIED_CHINESE.equals(mCurrentLocale))
        {
            SmartKeyMapping.setKeyMapping(SmartKeyMapping.KEY_MAPPING_TYPE_PINYIN);
        }
        else if (mCurrentLocale.toString().equals("el_GR"))
        {
            SmartKeyMapping.setKeyMapping(SmartKeyMapping.KEY_MAPPING_TYPE_GREEK);
        }
        else if (mCurrentLocale.getLanguage().equals("ru") || mCurrentLocale.toString().equals("en_RU")
                || mCurrentLocale.toString().equals("en_UA"))
        {
            SmartKeyMapping.setKeyMapping(SmartKeyMapping.KEY_MAPPING_TYPE_RUSSIAN);
        }
        else
        {
            SmartKeyMapping.setKeyMapping(SmartKeyMapping.KEY_MAPPING_TYPE_ASCII);
        }
    }

    private void initImeInfo()
    {
        IME_URI = null;
        IME_PARAMETER = null;
        // Example: zh_TW gives the CIME URI with "1", zh_CN gives it with "3", and zh_HK matches
        // neither, so both fields stay null.
        if (mCurrentLocale.equals(Locale.TRADITIONAL_CHINESE) || mCurrentLocale.equals(Locale.SIMPLIFIED_CHINESE))
        {
            IME_URI = CIME_URI;
            if (mCurrentLocale.equals(Locale.TRADITIONAL_CHINESE))
                IME_PARAMETER = IME_PARAMETER_ZH_TW;
            else
                IME_PARAMETER = IME_PARAMETER_ZH_CN;
        }
        else if (Locale.KOREA.getLanguage().equalsIgnoreCase(mCurrentLocale.getLanguage()))
        {
            // ENABLE_KIME is false, so Korean locales leave both fields null.
            if (ENABLE_KIME)
            {
                IME_URI = KIME_URI;
                IME_PARAMETER = "";
            }
        }
    }

    private void checkNaviShowable() {
        // The activity query runs once per process; later calls keep the cached 0 or 1.
        if(sIsNaviShowable == -1) {
            final Intent intent = new Intent("com.htc.laputa.navi.action.SHOW_NAVI");
            List<ResolveInfo> result = getPackageManager().queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
            if (result != null && result.size() > 0) {
                DialerApp.sIsNaviShowable = 1;
            } else {
                DialerApp.sIsNaviShowable = 0;
            }
        }
    }
}
