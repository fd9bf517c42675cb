/*
 * Runs the launch screen: on creation it checks the device, records the app version in settings
 * and starts reporting, then runs a background splash task and routes to the next activity from
 * the task's result and the stored settings. If the device check fails, it clears the session and
 * shows an error dialog whose button closes the activity, and no task is started. startSplash
 * refuses to start a second task while one is pending or running, and shows a connection error
 * when the device is offline and unprovisioned. The task reports back through
 * SplashResultListener. On failure it shows an error or retry dialog, and retry calls startSplash
 * again; on success it stores device ids, launches the follow-up activity and finishes. Subclasses
 * can change the layout, task, result handling and routing through the protected hooks.
 */
package com.renratro.android.common.ui.v1.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.activity.DeviceManagerSettingsActivity;
import com.renratro.android.common.activity.beans.HomeActivity;
import com.renratro.android.common.activity.home.MainActivity;
import com.renratro.android.common.ui.v1.UiResources;
import com.renratro.android.common.ui.v1.task.splash.SplashCallback;
import com.renratro.android.common.ui.v1.task.splash.SplashResult;
import com.renratro.android.common.ui.v1.task.splash.SplashTaskBase;
import com.renratro.android.common.util.DeviceUtil;
import com.renratro.android.common.util.SessionUtil;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.servicecommon.ama.reporting.ReportingService;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.DeviceIdHelper;
import com.renratro.android.util.util.DialogHelper;
import com.renratro.android.util.util.RemoveButtonListener2;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.TaskRunner;
import com.renratro.psscore.utils.ConfigurationManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SplashActivity extends Activity {
    private static final Logger logger = LoggerFactory.getLogger(SplashActivity.class);

    /**
     * The current splash task. It is null until the first start and is kept so a back press can
     * cancel it and startSplash can refuse to start another while it is not FINISHED.
     */
    private SplashTaskBase splashTask;
    /**
     * Connectivity read at the last startSplash; the result listener checks this stored value
     * again before launching a forwarded intent.
     */
    private NetworkUtil connectivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));
        setContentView(getLayoutResId());

        AppSettings appPrefs = AppSettings.getInstance(this);
        // When the device check fails, none of the startup below runs and the error dialog's
        // button ends the activity.
        if (!handleMissingNetwork(appPrefs)) {
            // poll the action queue for provisioned accounts when configured to do so
            if (appPrefs.isProvisioned()
                 && ConfigurationManager.getInstance().get("doPollActionQueueOnProvisionedAccount",
                     Boolean.class, true)) {
                ActionCounter.pollActionQueue(getApplicationContext());
            }

            String currAppVersionId = ActionCounter.getAppVersion(getApplicationContext());
            // On a version change, a feature count of -1 first wipes the preferences; only after
            // that are the new version and the cleared refresh flag written.
            if (!appPrefs.getStoredVersion().equals(currAppVersionId)) {
                // no features in preferences: report it and clear the preferences
                if (-1 == appPrefs.getFeatureCount()) {
                    Analytics.Instance.createDispatcher("AppPrefsCleared").dispatch("SplashActivity_NoFeatures");
                    resetPreferences();
                }

                appPrefs.setStoredVersion(currAppVersionId);
                appPrefs.setNeedsRefresh(false); // Reset refresh now that we are upgrading
            }

            // Runs before resumeSplash, so the launch event and report are sent whatever the
            // splash task later returns.
            initApplication();

            // resumeSplash is a hook; by default it just calls startSplash.
            resumeSplash();
        }
    }

    protected int getLayoutResId() {
        return UiResources.layout.splash;
    }

    /**
     * @return true if there is missing network
     **/
    private boolean handleMissingNetwork(AppSettings appPrefs) {
        // The result is true only when DeviceUtil reports the device as not valid; then the
        // session is cleared, the exit dialog is shown and onCreate skips the rest of startup.
        boolean missingNetwork = false;

        if (!DeviceUtil.isDeviceValid(getApplicationContext())) {
            missingNetwork = true;

            // clear any previous user's session data
            SessionUtil.clearSession(getApplicationContext());

            // show and error and then this activity will close
            showApplicationError();
        }

        return missingNetwork;
    }

    private void showApplicationError() {
        // The dialog has a single OK that finishes the activity through ExitClickListener; null is
        // passed as the second label.
        String title = getString(UiResources.string.application_error);
        String message = getString(UiResources.string.partial_user_error_message);
        String okay = getString(UiResources.string.ok);

        // Creating Dialog Helper object
        DialogHelper dialogHelper = new DialogHelper(this, getClass());
        dialogHelper.setPositiveListener(new ExitClickListener());
        dialogHelper.show(UiResources.drawable.icon_dialog_warning, title, message, okay, null);
    }

    /**
     * Clears the stored application preferences.
     */
    public void resetPreferences() {
        final AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        appSettings.resetPreferences();
    }

    // cancel the running splash task before leaving
    @Override
    public final void onBackPressed() {
        // splashTask is still null if the back press comes before startSplash created one;
        // cancel(true) may interrupt a task already running in the background.
        if (splashTask != null) {
            splashTask.cancel(true);
        }
        super.onBackPressed();
    }

    /**
     * Create and execute the splash task
     */
    protected final void startSplash() {
        // A new task starts only when none exists or the last one is FINISHED. A PENDING or
        // RUNNING task makes this call do nothing, so repeated retry taps don't run tasks in
        // parallel.
        if ((splashTask == null)
            || (splashTask.getStatus() == AsyncTask.Status.FINISHED)) {
            connectivity = NetworkUtil.getNetworkConnectivity(this);
            AppSettings appPrefs = AppSettings.getInstance(this);
            // Proceeds when online, or when provisioned even without a connection. For example,
            // airplane mode with a provisioned account still runs the task, while airplane mode
            // without one shows the connection error.
            if ((connectivity != NetworkUtil.AIRPLANE_MODE && connectivity != NetworkUtil.NOT_CONNECTED)
                 || appPrefs.isProvisioned()) {

                // An unprovisioned install that isRegistrationReady rejects goes to the
                // provisioning error screen instead of running the task.
                if (!appPrefs.isProvisioned() && !isRegistrationReady()) {
                    startProvisionError();
                }
                else {
                    // The progress views are shown before the task runs and are hidden again only
                    // when the result is ERROR.
                    setProgressVisibility(View.VISIBLE);

                    // Create the splash task
                    splashTask = createSplashTask(this, new SplashResultListener());

                    // Run the splash task
                    TaskRunner.execute(splashTask);
                }
            }
            else {
                showConnectionError(connectivity);
            }
        }
    }

    protected void showConnectionError(NetworkUtil connectivity) {
        // Same exit-on-OK dialog as showApplicationError, but with the connection error title and
        // message.
        String title = getString(UiResources.string.splash_connection_error_dialog_title);
        String message = getString(UiResources.string.splash_connection_error_dialog_message);
        String okay = getString(UiResources.string.ok);

        // Creating Dialog Helper object
        DialogHelper dialogHelper = new DialogHelper(this, getClass());
        dialogHelper.setPositiveListener(new ExitClickListener());
        dialogHelper.show(UiResources.drawable.icon_dialog_warning, title, message, okay, null);
    }

    protected final void storeDeviceIds() {
        // Called from the result listener after a non-error result, just before navigating away.
        DeviceIdHelper deviceIdHelper = new DeviceIdHelper(this);
        AppSettings appSettings = AppSettings.getInstance(this);
        appSettings.setDeviceId(deviceIdHelper.getDeviceId());
        appSettings.setSecondaryDeviceId(deviceIdHelper.getSecondaryDeviceId());
    }

    protected void addUserExtras(Intent intent) {
        AppSettings appSettings = AppSettings.getInstance(this);
        // A user counts as new while setup is not complete, and the usesEmail extra gets the same
        // value.
        boolean newUser = !appSettings.isSetupComplete();
        boolean usesEmail = newUser;

        intent.putExtra("newUser", newUser);
        intent.putExtra("usesEmail", usesEmail);
    }

    protected void startProvisionError() {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        // The target class is whatever ServiceLocator returns for the ProvisionErrorActivity key;
        // this activity finishes right after starting it.
        Class<?> nextActivityClass = serviceLocator.get(ProvisionErrorActivity.class);
        Intent intent = new Intent(getApplicationContext(), nextActivityClass);
        intent.putExtra("com.renratro.android.common.ui.v1.prov.error", 40006);
        startActivityForResult(intent, 1000);
        finish();
    }

    protected boolean isRegistrationReady() {
        // Ready by default. It is false only on a non-tablet with no registered account, the
        // no-phone-number flag off, and a stored phone number that is null or empty. Example:
        // phone, no account, flag false, number "" gives false.
        boolean registrationReady = true;

        // on non-tablets without a registered account a phone number is needed
        if (!ScreenUtil.isTablet()) {
            if (ActionCounter.getRegisteredAccount(this) == null) {
                AppSettings appSettings = AppSettings.getInstance(this);
                String phoneNumber = appSettings.getPhoneNumber();

                // This flag defaults to false, and when true it returns ready before the phone
                // number is checked.
                if (ConfigurationManager.getInstance().get("AllowRegistrationWithNoPhoneNumber", Boolean.class, false)) {
                    return registrationReady;
                }

                if ((phoneNumber == null) || (phoneNumber.length() == 0)) {
                    registrationReady = false;
                    logger.debug("Unknown phone number. Force the user to manually enter his phone number.");
                }
            }
        }
        return registrationReady;
    }

    private void setProgressVisibility(int visibility) {
        // get and show progress view and text
        ProgressBar progressBar = getProgressBar();
        // Either view may be absent from the layout given by getLayoutResId, hence the null
        // checks.
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }

        TextView statusTextview = getStatusView();
        if (statusTextview != null) {
            statusTextview.setVisibility(visibility);
        }
    }

    private void initApplication() {
        Analytics.Instance.createDispatcher("Application").dispatch("Launch");

        // ReportingService is resolved through ServiceLocator. startReporting gets the launch
        // source, which is null unless getLaunchSource is overridden, before reportLaunch is sent.
        final ReportingService reportingService = (ReportingService) ServiceLocator.getInstance().get(ReportingService.class);
        reportingService.startReporting(getApplicationContext(), getLaunchSource());
        reportingService.reportLaunch(getApplicationContext());
    }

    protected String getLaunchSource() {
        // A subclass can return a value here, and it is passed to startReporting as the launch
        // source.
        return null;
    }

    /**
     * Receives the task's result on behalf of the activity; processResult may replace the result
     * before it is acted on.
     */
    private final class SplashResultListener implements SplashCallback {
        @Override
        public void onSplashResult(SplashResult splashResult) {
            splashResult = processResult(splashResult);

            // Only ERROR counts as failure; any other value goes on to navigation.
            if (splashResult == SplashResult.ERROR) {
                // hide progress
                setProgressVisibility(View.INVISIBLE);

                // A non-empty description is shown in an exit-only dialog; an empty one gives the
                // retry dialog instead.
                if (splashResult.getDescription().length() > 0) {
                    logger.warn("Initial Login Failed: " + splashResult.getDescription());

                    // Show error
                    showSplashError(splashResult);
                }
                else {
                    logger.warn("Initial Login Failed");

                    // Show retry dialog
                    showRetryDialog();
                }
            }
            else {
                storeDeviceIds();

                // A follow-up intent forwarded in the launching intent takes precedence over the
                // settings-based routing below.
                Intent extraStartIntent = getNextActivityIntent(SplashActivity.this, getIntent());
                if (extraStartIntent != null) {
                    // Uses the connectivity stored by startSplash. When offline, the forwarded
                    // intent is dropped and the connection dialog shown, and the early return
                    // skips finish, so the activity stays until OK is tapped.
                    if (connectivity == NetworkUtil.AIRPLANE_MODE
                         || connectivity == NetworkUtil.NOT_CONNECTED) {
                        showConnectionError(connectivity);
                        return;

                    }
                    else {
                        startActivity(extraStartIntent);
                    }
                }
                else {
                    // A null class launches nothing, but the activity still finishes below.
                    Class<?> cls = getNextActivityClass(splashResult);
                    if (cls != null) {
                        Intent intent = new Intent(SplashActivity.this, cls);
                        addUserExtras(intent);

                        startActivity(intent);
                    }
                }
                finish();
            }
        }
    }

    protected SplashResult processResult(SplashResult splashResult) {
        // do nothing here, can be overriden in client code
        return splashResult;
    }

    /**
     * @return the follow-up intent passed in the intent's extras when it targets an activity of this application
     */
    static Intent getNextActivityIntent(Context context, Intent intent) {
        // Returns null unless the extra is an Intent that resolves to an activity in this
        // application's own package. The returned intent is the same object, with its flags
        // changed.
        Parcelable extra = intent.getParcelableExtra("com.renratro.android.extra.intent.extra.next.activity.intent");
        if (!(extra instanceof Intent)) {
            return null;
        }
        Intent next = (Intent) extra;
        ComponentName target = next.resolveActivity(context.getPackageManager());
        // A null target means no installed activity resolves the intent.
        if (target == null || !context.getPackageName().equals(target.getPackageName())) {
            return null;
        }
        // AND with the complement removes only the two URI grant flags and keeps every other flag.
        // For example, flags READ grant plus NEW_TASK become just NEW_TASK.
        next.setFlags(next.getFlags()
            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        return next;
    }

    public void showRetryDialog() {
        String title = getString(UiResources.string.application_error);
        String message = getString(UiResources.string.unable_to_load_error_message);
        String retry = getString(UiResources.string.retry);
        String cancel = getString(UiResources.string.cancel);
        int iconId = UiResources.drawable.icon_dialog_warning;

        // show dialog
        DialogHelper helper = new DialogHelper(this, getClass());
        // Above ICE_CREAM_SANDWICH, cancel takes the positive slot and retry the negative; on
        // older levels they are swapped. In both cases cancel finishes and retry restarts the
        // task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            helper.setPositiveListener(new ExitClickListener());
            helper.setNegativeListener(new RetryClickListener());
            helper.show(iconId, title, message, cancel, retry);
        }
        else {
            helper.setNegativeListener(new ExitClickListener());
            helper.setPositiveListener(new RetryClickListener());
            helper.show(iconId, title, message, retry, cancel);
        }
    }

    /**
     * Dismisses the dialog, then calls startSplash, which checks connectivity and registration
     * again before running a new task.
     */
    public final class RetryClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();

            startSplash();
        }
    }

    /**
     * Dismisses the dialog and closes the activity; it backs every OK or cancel button on this
     * screen.
     */
    public final class ExitClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();

            finish();
        }
    }

    private ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(UiResources.id.splash_progress);
    }

    protected TextView getStatusView() {
        return (TextView) findViewById(UiResources.id.splash_status_textview);
    }

    protected void showSplashError(SplashResult splashResult) {
        // The dialog shows the result's description as its message, and OK closes the activity.
        RemoveButtonListener2.showDialog(this, UiResources.string.application_error, splashResult.getDescription(),
            UiResources.string.okay, new ExitClickListener());
    }

    protected Class<?> getNextActivityClass(SplashResult splashResult) {
        AppSettings appPrefs = AppSettings.getInstance(this);
        boolean isProvisioned = appPrefs.isProvisioned();
        boolean initialized = appPrefs.isInitialized();

        Class<?> nextActivityClass;
        // Provisioned goes to Home. Initialized but not provisioned goes to device manager
        // settings on FROYO and above, otherwise Home. Neither goes to Welcome. Each class is
        // looked up through ServiceLocator.
        if (isProvisioned) {
            nextActivityClass = ServiceLocator.getInstance().get(HomeActivity.class);

        }
        else if (initialized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                nextActivityClass = ServiceLocator.getInstance().get(DeviceManagerSettingsActivity.class);
            }
            else {
                nextActivityClass = ServiceLocator.getInstance().get(HomeActivity.class);
            }

        }
        else {
            nextActivityClass = ServiceLocator.getInstance().get(WelcomeActivity.class);
        }

        return nextActivityClass;
    }

    protected Class<?> getMainActivityClass() {
        return ServiceLocator.getInstance().get(MainActivity.class);
    }

    protected void resumeSplash() {
        startSplash();
    }

    public SplashTaskBase createSplashTask(Context context, SplashCallback splashResultListener) {
        // Factory hook so a subclass can supply its own task; the given callback is the listener
        // that drives navigation.
        return new SplashTaskBase(context, splashResultListener);
    }
}
