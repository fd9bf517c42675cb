/*
 * Android service that keeps browser URL detectors running and forwards the URLs they report to
 * SiteAdvisor for checking. onCreate stops early when the runtime is disabled. Otherwise it
 * resolves startForeground and stopForeground by reflection, goes foreground under low memory, and
 * publishes itself as the static instance under the shared lock. onStartCommand maps private
 * action strings to foreground switching or to refreshDetectors, which attaches the shared
 * detectorObserver to every available detector and starts each one. The observer drops repeats of
 * the same URL that arrive within 500 ms, and onDestroy stops and releases the factory's
 * detectors.
 */
package com.zenrivio.android.siteadvisor.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.ui.AboutActivity;
import com.zenrivio.android.urldetection.core.BrowserDetector;
import com.zenrivio.android.urldetection.core.DetectorFactory;
import com.zenrivio.android.urldetection.detector.DetectorObserver;
import com.zenrivio.debug.Tracer;
import com.zenrivio.app.BaseService;
import com.zenrivio.sa.resources.R;
import com.ixsarix.utils.QuaveVexIntents;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This service manages all the detectors for supported
 * browsers(webviews). Once a change was detected in the URL field of a
 * subscribed browser, it notifies the link scanning engine to start
 * check the new URL.
 */
public class SiteAdvisorService
    extends BaseService {

    // ===========================================================
    // Constants
    // ===========================================================
    private static final String TAG = "SiteAdvisorService";
    /**
     * Action strings matched in onStartCommand. ADVERTISED_ACTION only logs, since any start
     * command already returns START_STICKY.
     */
    private static final String ADVERTISED_ACTION = "com.zenrivio.android.siteadvisor.990E781B_F8E8_4c00_B2C7_18C27EBEB11C";
    private static final String ACTION_STOP_FOREGROUND = "com.zenrivio.android.siteadvisor.E003DE06_3B70_4490_9C43_D1830D0E4422";
    private static final String ACTION_RESUME_FOREGROUND = "com.zenrivio.android.siteadvisor.A103DE07_3B80_4490_9D33_D1E830D0E455";
    private static final String ACTION_REFRESH_DETECTORS = "com.zenrivio.android.siteadvisor.E103DE07_3B80_4490_9D33_D1E830D0E456";
    /**
     * Guards sInstance and the onCreate setup. The refreshDetectors worker also holds it while
     * attaching detectors, so two refreshes never interleave.
     */
    private static final Object lock = new Object();
    private static SiteAdvisorService sInstance = null;
    /**
     * Parameter types for the reflective lookups of startForeground(int, Notification) and
     * stopForeground(boolean).
     */
    private static final Class<?>[] START_FOREGROUND_SIGNATURE = new Class[]{
            int.class, Notification.class
    };
    private static final Class<?>[] STOP_FOREGROUND_SIGNATURE = new Class[]{boolean.class};
    // ===========================================================
    // Fields
    // ===========================================================
    private final Map<String, Long> lastUpdateTimes = new HashMap<String, Long>(10);
    private Method startForegroundMethod = null;
    private Method stopForegroundMethod = null;
    /**
     * Argument arrays are reused on every reflective call, so each invocation overwrites the
     * values of the previous one.
     */
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];
    /**
     * The locale last seen, against which onConfigurationChanged compares the new one.
     */
    private Locale lastLocale;

    /**
     * Returns null until onCreate has run with the runtime enabled. It also stays null when
     * onCreate stopped itself early.
     */
    static SiteAdvisorService getInstance(){
        synchronized (lock) {
            return sInstance;
        }
    }

    /**
     * Builds a notification with a custom layout whose tap opens AboutActivity, then calls
     * startForeground with notification id 1. If the reflective lookup failed, it only logs.
     */
    void moveToForeground(){
        if(startForegroundMethod != null){
            Tracer.info("Attempting to go to forground");
            Notification notification = new Notification(R.drawable.sa_appicon, null, System.currentTimeMillis());
            // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is passed
            // there and 0 on older versions.
            if(android.os.Build.VERSION.SDK_INT >= 31) {
                notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, AboutActivity.class), PendingIntent.FLAG_IMMUTABLE);
            } else {
                notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, AboutActivity.class), 0);
            }
            notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.sa_siteadvisor_notification);
            // The foreground notification id must be nonzero; 1 is used.
            startForegroundArgs[0] = 1;
            startForegroundArgs[1] = notification;
            try {
                startForegroundMethod.invoke(this, startForegroundArgs);
            } catch (InvocationTargetException e) {
                Tracer.error("Unable to invoke method", e);
            } catch (IllegalAccessException e) {
                Tracer.error("Unable to invoke method", e);
            }
        }else{
            Tracer.error("Could not set service as foreground.");
        }
    }


    void moveToBackground(){
        if(stopForegroundMethod != null){
            Tracer.info("Attempting to go to background");
            // Passing true makes stopForeground also remove the notification posted by
            // moveToForeground.
            stopForegroundArgs[0] = true;
            try {
                stopForegroundMethod.invoke(this, stopForegroundArgs);
            } catch (InvocationTargetException e) {
                Tracer.error("Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                Tracer.error("Unable to invoke stopForeground", e);
            }
        }else{
            Tracer.error("Could stop service as foreground.");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Captured before the enabled check, so onConfigurationChanged always has a baseline to
        // compare against.
        lastLocale = getResources().getConfiguration().locale;
        // When disabled, the service returns before sInstance is set, so getInstance and
        // refreshDetectors see null and do nothing.
        if (!SiteAdvisorRuntime.getInstance(getApplicationContext()).isEnabled()) {
            stopSelf();
            return;
        }
        synchronized (lock){
            // start/stopForeground are looked up and called via reflection
            try {
                startForegroundMethod =
                        getClass().getMethod("startForeground",
                                START_FOREGROUND_SIGNATURE);
                stopForegroundMethod =
                        getClass().getMethod("stopForeground",
                                STOP_FOREGROUND_SIGNATURE);
            } catch (NoSuchMethodException e) {
                // If either lookup fails, both are cleared, and moveToForeground and
                // moveToBackground then only log.
                startForegroundMethod = null;
                stopForegroundMethod = null;
            }
            ActivityManager.MemoryInfo lowerMem = new ActivityManager.MemoryInfo();
            ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(lowerMem);
            // The service goes foreground on its own only when the system reports low memory.
            // Otherwise it waits for ACTION_RESUME_FOREGROUND.
            if(lowerMem.lowMemory){
                Tracer.info("Low mem condition" +
                        " dected...attempting to start SiteAdvisorService" +
                        " in forground");
                moveToForeground();
            }
            // Published last, inside the lock, so getInstance never returns a service whose
            // reflective methods are still unresolved.
            sInstance = this;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a real locale change fires the listeners. For example, en_US to fr_FR runs each
        // listener once, while a rotation with the same locale runs none.
        if (!lastLocale.equals(newConfig.locale)) {
            // Locale has changed
            lastLocale = newConfig.locale;
            for (Runnable runnable : SiteAdvisorRuntime.getInstance(this).getLocaleChangeListeners()) {
                runnable.run();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId){

        // A sticky restart can deliver a null intent. A null or unknown action falls through to
        // START_STICKY with no other work.
        if (intent != null) {
            String action = intent.getAction();
            if(action != null){
                if(Logger.isLoggable(TAG, Log.INFO)){
                    Tracer.info("Handling intent in SiteAdvisorService: " + action);
                }
            if (ACTION_STOP_FOREGROUND.equals(action)){
                moveToBackground();
            } else if(ACTION_RESUME_FOREGROUND.equals(action)){
                moveToForeground();
            } else if(ACTION_REFRESH_DETECTORS.equals(action)){
                refreshDetectors();
            } else if(ADVERTISED_ACTION.equals(action)){
                Tracer.debug("Starting service.");
            }
        }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = getApplicationContext();
        // Without an application context, the detectors are left running.
        if (context == null) {
            return;
        }
        DetectorFactory detectorFactory = DetectorFactory.getInstance(context);
        // Each detector is stopped before it is released.
        for (BrowserDetector detector : detectorFactory.getDetectors()) {
            detector.stop();
            detector.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The returned Binder carries no methods, so binding clients get no callable interface.
        return new Binder();
    }

    private void refreshDetectors() {
        // This local shadows the static field, read here without holding the lock. A null means no
        // enabled instance exists yet.
        final SiteAdvisorService sInstance = SiteAdvisorService.sInstance;
        if (sInstance == null) return;
        final Context context = sInstance.getApplicationContext();
        // The work runs on a new thread. Inside, the lock is held while observers are attached,
        // and each start is posted to TaskRunner instead of running on this thread. An exception
        // from one detector is logged and the loop moves on to the next.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    DetectorFactory detectorFactory = DetectorFactory.getInstance(context);
                    for (final BrowserDetector detector : detectorFactory.getAvailableDetectors()) {
                        try {
                            //adding it to the service
                            detector.setObserver(detectorObserver);
                            //starting the detector
                            TaskRunner.post(new Runnable() {
                                @Override
                                public void run() {
                                    detector.start();
                                }
                            });
                        } catch (Exception ex) {
                            Logger.debug(TAG, "", ex);
                        }
                    }
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Attaches the shared observer and starts the detector on the calling thread.
     */
    public void addDetector(BrowserDetector detector) {

        // adding it to the service
        detector.setObserver(detectorObserver);
        //starting the detector
        detector.start();

    }

    public void removeDetector(BrowserDetector detector) {
        // Re-attaches the same shared observer before stopping, so a later addDetector restarts
        // the detector with unchanged wiring.
        detector.setObserver(detectorObserver);
        // stopping the detector
        detector.stop();
    }

    /**
     * Stores the time, then evicts the URL with the smallest timestamp once the map exceeds ten
     * entries. For example, ten URLs plus an eleventh gives size 11, and the oldest is removed to
     * return to 10. Updating a URL already in the map does not grow it.
     */
    private void recordUpdateTime(String currentUrl, long time) {
        synchronized (lastUpdateTimes) {
            lastUpdateTimes.put(currentUrl, time);
            if (lastUpdateTimes.size() > 10) {
                //cleanup to avid run away
                String oldestUrl = null;
                for (String key : lastUpdateTimes.keySet()) {
                    // The strict less-than means that on equal timestamps, the first key met in
                    // iteration order is removed.
                    if (oldestUrl == null || lastUpdateTimes.get(key).longValue() < lastUpdateTimes.get(oldestUrl).longValue())
                        oldestUrl = key;
                }
                //in any case remove the oldest
                if (oldestUrl != null)
                    lastUpdateTimes.remove(oldestUrl);
            }
        }
    }

    /**
     * A single observer is shared by every detector, so throttling applies per URL across all
     * browsers.
     */
    private DetectorObserver detectorObserver = new DetectorObserver() {

        @Override
        public void onUrlChanged(final String currentUrl,
                             BrowserDetector foundDetector, UserMode mode) {
            //optimizing it, so that if we get too many updates, we ignore some
            Long lastUpdateTime = null;
            synchronized (lastUpdateTimes) {
                lastUpdateTime = lastUpdateTimes.get(currentUrl);
            }

            long currentTime = System.currentTimeMillis();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "last update time : " + lastUpdateTime);
                Logger.debug(TAG, "current time     : " + currentTime);
                Logger.debug(TAG, "browser          : " + foundDetector.getPackageName());
                Logger.debug(TAG, "mode             : " + mode);
            }
            boolean needUpdate = true;
            // The comparison is against the previous report of this URL. For example, reports at
            // t=1000, 1300 and 1600 check only the first, because each gap is 300 ms, which is
            // under 500.
            if (lastUpdateTime != null)
            {
                if ((currentTime - lastUpdateTime.longValue()) < 500) {
                    needUpdate = false;
                }
            }
            // The time is recorded even when the update is skipped, so a URL repeated every 400 ms
            // stays suppressed after its first check.
            recordUpdateTime(currentUrl, currentTime);
            if (needUpdate) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "Changing url :" + currentUrl);
                }
                SiteAdvisor.getInstance(SiteAdvisorService.this).checkUrl(currentUrl, foundDetector);
                // Waves secure update
                try {
                    // A failure to build or send this broadcast is swallowed, so it never undoes
                    // the URL check already made.
                    Intent intent = QuaveVexIntents.BROWSING_SESSION_TRIGGER.getIntentObj(getApplicationContext());
                    getApplicationContext().sendBroadcast(intent);

                } catch (Exception e) {
                    // do nothing ..
                }
                // Waves secure update ends
            }
        }

        @Override
        public void onDetectorChanged(BrowserDetector foundDetector) {
            Logger.debug(TAG, "----->onDetectorChanged:");
            //restarting the detector
            removeDetector(foundDetector);
            addDetector(foundDetector);
        }
    };
}
