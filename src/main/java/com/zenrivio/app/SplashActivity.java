/*
 * Shows the splash screen, does launch-time bookkeeping, then hands off to a pending activity or
 * the dashboard. onCreate marks the splash as active in preferences and loads the settings store.
 * It may record the first launch time, registers the AppsFlyer conversion listener and hooks up an
 * optional TaskFragment. It also sends a launch report on a background executor. onPostCreate
 * starts the fragment's tasks, or goes straight to onStepFinished when there is no fragment.
 * onStepFinished holds the screen until three seconds after createdAtNanos, then finishSplash
 * launches the next screen and finishes. createdAtNanos is carried through saved state so the
 * delay survives recreation.
 */
package com.zenrivio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.LicenseUtils;
import com.zenrivio.wsstorage.SettingsStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SplashActivity extends BaseActivity implements ActionBarListener, ActivityPlugin, TaskFragment.OnStepFinishedListener {

    /**
     * Stays null when the layout has no TaskFragment under R.id.taskFragment; that decides whether
     * tasks run and whether finishSplash sets the onboarding flags.
     */
    private TaskFragment taskFragment = null;

    /**
     * System.nanoTime of the first creation; kept across recreation so the minimum display time
     * counts from the original start.
     */
    private long createdAtNanos;
    /**
     * Assigned in onCreate; the attribution callback below reads it as well.
     */
    private SettingsStore settingsStorage;

    /**
     * Registered in onCreate and unregistered in onDestroy, so each creation pairs with one
     * removal.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                final String reason = intent.getStringExtra("reason");
                if ("homekey".equalsIgnoreCase(reason)) {
                    //home key pressed
                }
            }
        }
    };

    /**
     * Registered with AppsFlyerLib in onCreate only when isAppsFlyerEnabled returns true.
     */
    private AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(final Map<String, Object> conversionData) {

            // All handling of the conversion data sits inside this debug check, so with debug
            // logging off the callback does nothing.
            if(Logger.isLoggable("SplashActivity", Log.DEBUG)) {
                Logger.debug("SplashActivity","onConversionDataSuccess: $conversionData");

                Set<String> conversionKeys = conversionData.keySet();
                // requireNonNull throws NullPointerException if the data has no "is_first_launch"
                // entry.
                if (Objects.requireNonNull(conversionData.get("is_first_launch")).toString().equals("true")) {
                    Logger.debug("SplashActivity","Conversion: This is deferred deep linking.");
                }

                for (String s : conversionKeys) {
                    Logger.debug("SplashActivity","Conversion attribute: " + s + " = " + conversionData.get(s));
                }

                // String.valueOf turns null values into the text "null" instead of failing.
                Map<String, String> conversionMap = new HashMap<>();
                for (Map.Entry<String, Object> entry : conversionData.entrySet()) {
                    conversionMap.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }

        @Override
        public void onConversionDataFail(final String errorMessage) {
            if(Logger.isLoggable("SplashActivity", Log.DEBUG))
                Logger.debug("SplashActivity","error getting conversion data: " + errorMessage);
        }

        @Override
        public void onAppOpenAttribution(final Map<String, String> attributionData) {
            if(Logger.isLoggable("SplashActivity", Log.DEBUG))
                Logger.debug("SplashActivity","onAppOpenAttribution: " + attributionData);
            // The dashboard is opened from an attribution only if the settings allow deep links or
            // attribution.
            if(settingsStorage.isDeepLinkAllowed() || settingsStorage.isAttributionAllowed()){
                Set<String> attributeKeys = attributionData.keySet();
                String campaign = attributionData.get("campaign");

                Objects.equals(campaign, "DWM_Breach_Alert");
                // Every key is logged, and an "af_dp" value is copied as the apps_flyer_scheme
                // extra. The "launched from appsflyer" flag is set inside the loop, so an empty
                // attribution map starts the dashboard without it.
                Intent intent = createDashboardIntent();
                for (String s : attributeKeys) {
                    if(Logger.isLoggable("SplashActivity", Log.DEBUG))
                        Logger.debug("SplashActivity","Deeplink attribute: " + s + " = " + attributionData.get(s));
                    if (s.equals("af_dp"))
                        intent.putExtra("apps_flyer_scheme", attributionData.get(s));
                    intent.putExtra("launched from appsflyer", true);
                }
                startActivity(intent);
            }
        }

        @Override
        public void onAttributionFailure(final String errorMessage) {
            if(Logger.isLoggable("SplashActivity", Log.DEBUG))
                Logger.debug("SplashActivity","error onAttributionFailure : " + errorMessage);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is set, so this
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Set true here and false in onDestroy, so other code can tell whether the splash is
        // alive.
        getSharedPreferences("key_lifecycle_prefs", Context.MODE_PRIVATE).edit().putBoolean("key_splash_active", true).apply();

        setContentView(R.layout.splash_screen);
        settingsStorage = SettingsStore.getInstance(getApplicationContext());
        settingsStorage.setLaunchFlag(false);

        Intent intent = getIntent();
        // The first launch time is stored only while none is saved (value 0) and the launch came
        // from a MESSAGING trigger; once stored, later launches skip this.
        if(isFirstLaunch() && intent != null && isMessagingTrigger(intent)) {
            settingsStorage.setFirstLaunchTime(System.currentTimeMillis());
        }

        if (isAppsFlyerEnabled()) {
            AppsFlyerLib.getInstance().registerConversionListener(getApplicationContext(), conversionListener);
        }

        // Only a fresh start takes a new timestamp; a recreated instance gets the saved value in
        // onRestoreInstanceState.
        if (savedInstanceState == null) {
            createdAtNanos = System.nanoTime();
        }

        // Attaching this activity as the step listener is what lets the fragment's tasks end in
        // onStepFinished.
        FragmentRef taskRef = getFragmentManagerEx().findFragmentById(R.id.taskFragment);
        if (taskRef != null && taskRef.getFragment() instanceof TaskFragment) {
            taskFragment = (TaskFragment) taskRef.getFragment();
            taskFragment.setOnStepFinishedListener(this);
        }

        registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Report application launch on background thread
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                reportLaunch();
            }
        });
    }

    /**
     * A stored first launch time of 0 means none has been recorded yet.
     */
    private boolean isFirstLaunch() {
        long value = settingsStorage.getFirstLaunchTime();
        if(value == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(homeKeyReceiver);
        getSharedPreferences("key_lifecycle_prefs", Context.MODE_PRIVATE).edit().putBoolean("key_splash_active", false).apply();
    }

    /**
     * Runs on the background executor. The notification count is clamped to 0..5, so 8 is sent as
     * "5" and -1 as "0".
     */
    private void reportLaunch() {
        ReportSession reporter = new ReportSessionImpl(getApplicationContext());
        if (reporter.isEnabled()) {
            int notificationCount = NotificationCenter.getInstance(getApplicationContext()).getNotificationCount();
            if (notificationCount < 0) {
                notificationCount = 0; // zero notification count for invalid result
            } else if (notificationCount > 5) {
                notificationCount = 5; // limit maximum notification count to five
            }

            Report report = ReportFactory.createReport("event");
            report.putField("event", "application_launch_launcher");
            report.putField("category", "Application");
            report.putField("action", "Launched");
            report.putField("value", String.valueOf(notificationCount));
            report.putField("feature", "General");
            report.putField("screen", "Application - Main Screen");
            report.putField("trigger", "Splash");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("Product_License", LicenseUtils.getProductLicense(getApplicationContext()));
            reporter.send(report);
        }
    }

    @Override
    protected void onFrameworkInitializing() {
        // skip
    }

    /**
     * Returns false so this screen is not among those that require onboarding first.
     */
    @Override
    protected boolean requiresOnboarding() {
        return false;
    }

    @Override
    public boolean showBackButton() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key that onRestoreInstanceState reads.
        outState.putLong("mfe:splash:savedCreationTime", createdAtNanos);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key yields 0, which would make the delay in onStepFinished already elapsed.
        createdAtNanos = savedInstanceState.getLong("mfe:splash:savedCreationTime");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Completion comes back through onStepFinished, via the listener attached in onCreate.
        if (taskFragment != null) {
            taskFragment.startTasks();
        } else {
            // No task fragment to start the task with.
            onStepFinished(null);
        }
    }

    /**
     * Remaining time is converted from nanoseconds to milliseconds. For example, when called 1.2 s
     * after creation, end = 3,000,000,000 − 1,200,000,000 ns = 1,800,000,000, giving a 1800 ms
     * delay. Past three seconds the value is zero or negative and the splash finishes at once.
     * Integer division truncates, so less than 1 ms left also finishes immediately.
     */
    @Override
    public void onStepFinished(FragmentRef fragment) {
        // The splash screen is displayed for at least three seconds

        long end = createdAtNanos + 3000000000L - System.nanoTime();
        end = end / 1000000;

        if (end > 0) {
            TaskRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishSplash();
                }
            }, end);
        } else {
            finishSplash();
        }
    }

    protected void finishSplash() {
        // Once the activity is finishing, a second call does nothing.
        if (!isFinishing()) {
            // With a task chain, it has run: onboarding is shown and complete, so the screens that
            // require it (BaseActivity.requiresOnboarding) no longer send the user back here.
            if (taskFragment != null) {
                settingsStorage.setOnboardingShown(true);
                settingsStorage.setOnboardingComplete(true);
            }
            try {
                launchPendingOrDashboard();
            } catch (Exception ex) {
                // A failure to launch the next screen is only logged, and the splash still
                // finishes.
                Logger.debug("SplashActivity", "onStepFinished", ex);
            }

            finish();
        }
    }

    protected void launchPendingOrDashboard() {
        // Launch pending activity or go to dashboard
        Intent intent = getIntent();
        // The class named in "pending_activity_name" is loaded by name and started in place of the
        // dashboard.
        if (intent != null && intent.hasExtra("pending_activity_name")) {
            String pendingActivityName = intent.getStringExtra("pending_activity_name");
            if (pendingActivityName != null) {
                try {
                    Class<?> pendingActivityClass = Class.forName(pendingActivityName);
                    Intent pendingActivityIntent = new Intent(SplashActivity.this,
                            pendingActivityClass);
                    pendingActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(pendingActivityIntent);

                    // Since we already started the pending activity, no need to jump to dashboard
                    finish();
                    return;
                } catch (ClassNotFoundException e) {
                    // If no such class exists, the stack trace is printed and control falls
                    // through to the dashboard.
                    e.printStackTrace();
                }

            }
        }

        // Otherwise jump to dashboard
        Intent dashboardIntent = createDashboardIntent();
        // For a MESSAGING launch, every extra of the launching intent is copied onto the dashboard
        // intent.
        if (intent != null && isMessagingTrigger(intent)) {
            // A message's screen (TRIGGER and SCREEN) goes on to the dashboard, which opens it.
            dashboardIntent.putExtras(intent);
        }
        startActivity(dashboardIntent);
    }

    /**
     * Used both by the normal launch path and by the attribution callback. SINGLE_TOP reuses a
     * dashboard already on top, and NO_ANIMATION suppresses the transition.
     */
    protected Intent createDashboardIntent() {
        Intent dashboardIntent = IntentFactory.createIntent(getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard");
        dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return dashboardIntent;
    }

    /**
     * Protected so a subclass can return false and skip registering the conversion listener.
     */
    protected boolean isAppsFlyerEnabled() {
        return true;
    }

    /**
     * A null or empty TRIGGER gives false; the match against "MESSAGING" ignores case.
     */
    private boolean isMessagingTrigger(Intent intent) {
        String trigger = intent.getStringExtra("TRIGGER");
        if(trigger != null && !trigger.isEmpty() && trigger.equalsIgnoreCase("MESSAGING")) {
            return true;
        } else {
            return false;
        }
    }

}
