/*
 * Drives a progress screen for a contacts, photos and videos sync that runs in a separate bound
 * service. onCreate reads flags and a saved service state from the launching intent, then starts
 * and/or binds the service. The service reports back through the ServiceCallback inner class,
 * which updates the per-category views and records display state in the shared serviceState bundle
 * so that a later bind can redraw it. Errors set syncStatus and show a dialog whose listeners
 * route into retryAfterError or cancelAfterError, which both switch on that status. Stopping goes
 * through cancelSync, which waits for a cancellation broadcast before finishing; success redirects
 * to the subclass's next screen after one second.
 */
package com.renratro.android.sync.ui.activity;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.app.constants.Actions;
import com.renratro.android.common.activity.settings.SettingsActivityBase;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.service.beans.BackupSyncService;
import com.renratro.android.sync.R;
import com.renratro.android.sync.callbacks.SyncManagerCallback;
import com.renratro.android.sync.callbacks.SyncManagerCallback.SyncState;
import com.renratro.android.sync.models.SyncDirection;
import com.renratro.android.sync.models.SyncResults;
import com.renratro.android.sync.notification.SyncNotificationHelper;
import com.renratro.android.sync.reporting.SyncReporter;
import com.renratro.android.sync.service.SyncBackupService;
import com.renratro.android.sync.service.SyncServiceConnection;
import com.renratro.android.sync.util.SyncSurveyHelper;
import com.renratro.android.util.enums.SyncStatus;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.DialogHelper;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.ServiceUtil;
import com.renratro.android.util.util.SizeFormatter;
import com.renratro.android.util.util.StorageUtil;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Synchronization progress activity.
 */
public abstract class AbstractSyncProgressActivity extends BaseActivityWithApplicationHeader {
    private static final Logger logger = LoggerFactory.getLogger(AbstractSyncProgressActivity.class);

    /**
     * Callback handed to the service connection. It is replaced on every connectToSyncService
     * call, and onSyncComplete calls back into it to change bar visibility and status text.
     */
    protected SyncManagerCallback syncCallback;
    /**
     * Current binding to the sync service. It is set to null after unbinding, so null means no
     * binding is held, which retryAfterError uses to decide whether it must reconnect.
     */
    protected SyncServiceConnection syncConnection;

    /**
     * Created lazily by getAlertDialog and reused for every error dialog, so its title tells which
     * dialog is currently showing.
     */
    protected DialogHelper alertDialog;
    /**
     * The "Cancelling..." dialog shown by cancelSync; onPause dismisses it and clears the field.
     */
    private ProgressDialog progressDialog;

    /**
     * Both error-dialog flags default to on, can be overridden by the launch intent, and are
     * passed on to the service in createServiceIntent.
     */
    private boolean showNetworkErrorDialogs = true;
    private boolean showBatteryErrorDialogs = true;
    /**
     * Set by onSyncFailed for failures that get only an OK button; retryAfterError then finishes
     * instead of reconnecting for Sync_Failed or Log_In_Failed.
     */
    private boolean exitOnError = false;

    /**
     * Last reported outcome or error. retryAfterError and cancelAfterError switch on it and
     * onPause compares it with Success; it stays null until connectToSyncService sets In_Progress.
     */
    private SyncStatus syncStatus;

    /** State of the sync service, used to restore the views */
    private Bundle serviceState;

    /**
     * Non-null only between cancelSync registering it and onPause unregistering it.
     */
    private CancelReceiver cancelReceiver;

    /**
     * Display orientation captured in onCreate before the layout is built; onPause compares the
     * current orientation against it.
     */
    private int initialOrientation;

    /**
     * Orientation is read first, then the views are built so the connection step can reset them.
     * The extras decide whether to bind (defaulting to whether the service is already running),
     * which error dialogs the service should show, and which saved service state to draw from.
     * With a null intent, bind stays false and both dialog flags keep their defaults.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        initialOrientation = getWindowManager().getDefaultDisplay().getOrientation();
        super.onCreate(savedInstanceState);
        setupViews();

        boolean bind = false;
        Intent intent = getIntent();
        if (intent != null) {
            bind = intent.getBooleanExtra("com.renratro.android.extra.sync.content", isServiceRunning());
            showNetworkErrorDialogs = intent.getBooleanExtra("com.renratro.android.extra.network.settings.error.dialogs.on",
                    showNetworkErrorDialogs);
            showBatteryErrorDialogs = intent.getBooleanExtra("com.renratro.android.extra.battery.error.dialogs.on",
                    showBatteryErrorDialogs);
            // Leaves serviceState null when the extra is absent; onServiceConnected later replaces
            // it with the service's own state bundle.
            serviceState = intent.getBundleExtra("com.renratro.android.extra.sync.service.instance.state");
        }
        // Always reached, so every creation ends by setting the status to In_Progress inside
        // connectToSyncService.
        connectToSyncService(bind);
    }

    /**
     * Leaving the screen drops the binding without marking it as finishing, removes the
     * cancellation receiver and closes both dialogs. Unless the sync succeeded, the activity then
     * finishes itself when the orientation still matches the one seen at creation and it is not
     * already finishing.
     */
    @Override
    protected final void onPause() {
        super.onPause();
        unbindSyncService(false);
        unregisterStopReceiver();
        getAlertDialog().dismiss();
        dismissProgressDialog();
        if (getSyncStatus() != SyncStatus.Success) {
            int currentOrientation = getWindowManager().getDefaultDisplay().getOrientation();
            if (initialOrientation == currentOrientation && !isFinishing()) {
                finish();
            }
        }
    }

    /**
     * Adds the survey prompt after the normal back handling, which finishes the activity.
     */
    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        SyncSurveyHelper.promptSurvey(this);
    }

    /**
     * Subclasses overriding this must keep the layout's view ids, because every getter below looks
     * them up with findViewById. The stop button leads to cancelSync(false), which records a user
     * cancellation.
     */
    protected void setupViews() {
        setContentView(R.layout.sync_progress);
        updateHeader(false, false, false);
        Button stopSync = getStopSyncButton();
        stopSync.setOnClickListener(new StopSyncClickListener());
        stopSync.setVisibility(View.VISIBLE);
    }

    /**
     * Forwards this activity's extras, including the direction stored by onSyncSuccess, to the
     * subclass-chosen next screen with transitions disabled on both sides, then finishes.
     */
    protected void redirectToNextActivity() {
        // disable animation
        overridePendingTransition(0, 0);
        Intent redirectIntent = new Intent(this, getApplicationHeaderView());
        redirectIntent.putExtras(getIntent());
        redirectIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(redirectIntent);
        finish();
    }

    /**
     * Hook for subclasses to supply their own callback; connectToSyncService calls it for each new
     * connection.
     */
    protected SyncManagerCallback createCallback() {
        return new ServiceCallback();
    }

    /**
     * Three checks run in order. If binding was requested and the service is down, it is started
     * and the progress views are cleared. If the service is now running, a fresh callback and
     * connection are bound with BIND_AUTO_CREATE. If binding was not requested and no service
     * runs, the sync process is taken as killed, reported, and the activity finishes. Example:
     * bind=true with the service stopped passes the first and then the second check. The status
     * becomes In_Progress in every case.
     */
    private void connectToSyncService(boolean bind) {
        syncCallback = createCallback();
        syncConnection = new SyncServiceConnection(syncCallback);

        if (bind && !isServiceRunning()) {
            // start the service
            logger.info("Starting Sync Service and Resetting Screen");
            startService(createServiceIntent());
            // reset screen
            resetProgressViews();
        }

        if (isServiceRunning()) {
            syncCallback = createCallback();
            syncConnection = new SyncServiceConnection(syncCallback);
            bindService(createServiceIntent(), syncConnection, BIND_AUTO_CREATE);
        }

        // Reached when binding was not requested and no service runs, so there is no sync left to
        // watch.
        if (!bind && !isServiceRunning()) {
            reportProcessTerminated();
            logger.error("Expected to bind to an existing service, but the service is not running! "
                    + "Cancelling notifications, releasing service connection, and finishing activity.");
            unbindSyncService(true);
            finish();
        }

        setSyncStatus(SyncStatus.In_Progress);
    }

    /**
     * Tags the report with the sync id kept in settings before filing error code 30001.
     */
    private void reportProcessTerminated() {
        // this shouldn't happen!
        AppSettings2 appSettings = AppSettings2.getInstance(getApplicationContext());
        SyncReporter syncReporter = SyncReporter.getInstance(getApplicationContext());
        syncReporter.setReportId(appSettings.getSyncId());
        syncReporter.reportError(30001, "Process Terminated by OS", null, null, -1, null);
    }

    /**
     * fromService true means the cancel comes from an error dialog through cancelAfterError, which
     * has already stored its own reason, so recordCancellation is skipped; false is the stop
     * button, recorded as USER_STOPPED. While the service runs, the activity stays open behind a
     * non-cancelable progress dialog until CancelReceiver hears SYNC_CANCELLED_ACTION; otherwise
     * it finishes at once.
     */
    private void cancelSync(boolean fromService) {
        // Arrows freeze first, whichever branch follows.
        stopSpinners();

        if (isServiceRunning()) {
            // display "Cancelling..." status message and show dialog
            progressDialog = ProgressDialog.show(this, "", getString(R.string.cancelling_ellipsis), true,
                    false);

            if (!fromService) {
                recordCancellation();
            }

            // unbind from the Sync service, stop it and clear the notifications
            unbindSyncService(true);
            // The service class comes from the same locator lookup that isServiceRunning and
            // createServiceIntent use, so the stop targets the service that was started.
            Class<?> clazz = ServiceLocator.getInstance().getService(BackupSyncService.class);
            stopService(new Intent(this, clazz));

            SyncNotificationHelper.cancelNotifications(this);

            // listen for the broadcast stating that the Sync Service is done cancelling, then dismiss this Activity
            cancelReceiver = new CancelReceiver();
            // Registered only after the stop request; onPause unregisters it.
            registerReceiver(cancelReceiver, new IntentFilter(Actions.SYNC_CANCELLED_ACTION));
        } else {
            // service is already stopped, so we can finish the activity immediately
            finishAndSurvey();
        }
    }

    /**
     * Final screen after success: clears the dialog, sub-header and stop button, hides the arrows,
     * then reads counts kept in settings. A red message reports skipped contacts, and the contact
     * and photo status lines show failures plus errors. Example: 2 contact failures and 1 contact
     * error show "3 " followed by the failed string. Videos get no failure line here.
     */
    protected void showResultSummary() {
        getAlertDialog().dismiss();
        getSubHeaderTextView().setText("");
        getStopSyncButton().setVisibility(View.GONE);

        getContactArrows().setVisibility(View.INVISIBLE);
        getPhotoArrows().setVisibility(View.INVISIBLE);
        getVideoArrows().setVisibility(View.INVISIBLE);

        AppSettings2 appSettings = AppSettings2.getInstance(getApplicationContext());

        final int contactSkippedCount = appSettings.getSkippedContactCount();
        if (contactSkippedCount > 0) {
            String contactSkipped = getString(R.string.contacts_skipped);
            String contactsSkipped = String.format(contactSkipped, contactSkippedCount);
            showMessageOnUiThread(contactsSkipped, getResources().getColor(R.color.red));
        }

        if (appSettings.hasContactFailures() && (appSettings.getContactFailureCount() > 0 || appSettings
                .getContactErrorCount() > 0)) {
            int failureCount = appSettings.getContactFailureCount() + appSettings.getContactErrorCount();
            getContactStatusView().setText(failureCount + " " + getString(R.string.failed));
        }
        if (appSettings.hasPhotoFailures() && (appSettings.getPhotoFailureCount() > 0 || appSettings
                .getPhotoErrorCount() > 0)) {
            int failureCount = appSettings.getPhotoFailureCount() + appSettings.getPhotoErrorCount();
            getPhotoStatusView().setText(failureCount + " " + getString(R.string.failed));
        }

        // Also stops the preparation spin animation.
        hidePreparation();
    }

    /**
     * Finishes first and then prompts the survey with this activity as context; used by
     * CancelReceiver and by the branch of cancelSync where no service runs.
     */
    public void finishAndSurvey() {
        finish();
        // show survey dialog
        SyncSurveyHelper.promptSurvey(this);
    }

    /**
     * Sends results with USER_STOPPED as the reason and registers the same object in the locator
     * under the SyncResults class.
     */
    private void recordCancellation() {
        // Save the results of the stopped sync
        SyncResults results = new SyncResults(getApplicationContext(), false);
        results.setCancellationReason(SyncResults.SyncCancellationReason.USER_STOPPED);
        results.sendResults(this);
        ServiceLocator.getInstance().register(SyncResults.class, results);
    }

    /**
     * Returns each per-category indicator to its idle look. Arrows, bars and the resumable text
     * use INVISIBLE, keeping their layout space, while error views use GONE. Called before a fresh
     * start and on every state change.
     */
    protected void resetProgressViews() {
        getSubHeaderTextView().setText("");
        getContactArrows().setVisibility(View.INVISIBLE);
        getPhotoArrows().setVisibility(View.INVISIBLE);
        getVideoArrows().setVisibility(View.INVISIBLE);
        getContactProgressBar().setVisibility(View.INVISIBLE);
        getPhotoProgressBar().setVisibility(View.INVISIBLE);
        getVideoProgressBar().setVisibility(View.INVISIBLE);
        getContactErrorView().setVisibility(View.GONE);
        getPhotoErrorView().setVisibility(View.GONE);
        getVideoErrorView().setVisibility(View.GONE);
        getResumableTextView().setVisibility(View.INVISIBLE);
    }

    /**
     * The flag is handed to the connection's unbind; nulling the field afterwards turns repeat
     * calls into no-ops, since onPause and cancelSync can both reach here.
     */
    private void unbindSyncService(boolean isFinishing) {
        if (syncConnection != null) {
            syncConnection.unbind(this, isFinishing);
            syncConnection = null;
        }
    }

    /**
     * The guard matters because unregisterReceiver throws IllegalArgumentException for a receiver
     * that is not registered.
     */
    private void unregisterStopReceiver() {
        if (cancelReceiver != null) {
            unregisterReceiver(cancelReceiver);
            cancelReceiver = null;
        }
    }

    /**
     * Stops the frame animation on all three arrow icons but leaves their visibility as it is.
     */
    protected void stopSpinners() {
        stopAnimation(getContactArrows());
        stopAnimation(getPhotoArrows());
        stopAnimation(getVideoArrows());
    }

    /**
     * A view with no background was never started by startSpinner and is skipped; any background
     * present is cast to AnimationDrawable, the type startSpinner installs.
     */
    private void stopAnimation(ImageView view) {
        if (view.getBackground() != null) {
            AnimationDrawable animation = (AnimationDrawable) view.getBackground();
            animation.stop();
        }
    }

    /**
     * A total below 1 falls back to a max of 100. Example: count 0, total 0 draws an empty bar out
     * of 100, while count 10, total 40 fills a quarter of the bar. Visibility is applied last,
     * after both values.
     */
    private void updateProgressBar(ProgressBar progressBar, int count, int total, boolean visible) {
        // The progress bar may be null
        if (progressBar != null) {
            // Must set max value before setting progress value
            progressBar.setMax(total < 1 ? 100 : total);
            progressBar.setProgress(count);
            progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Starts the animated spinner for the given UI component.
     * 
     * @param barrows
     *            the ImageView with an animated list attached to it
     */
    private void startSpinner(ImageView barrows) {
        // The view is made visible and given the animation-list background here, while the start
        // itself is posted to the view's queue and done by SpinnerRunnable.
        barrows.setVisibility(View.VISIBLE);
        barrows.setBackgroundResource(R.drawable.sync_icon_rotation_animation_list);

        final ImageView spinner = barrows;
        // Start the animation on the UI thread
        spinner.post(new SpinnerRunnable(this, spinner));
    }

    /**
     * Asks ServiceUtil about the locator-resolved service class; callers ask again after
     * startService or stopService because the answer can change.
     */
    private boolean isServiceRunning() {
        return ServiceUtil.isServiceRunning(this, ServiceLocator.getInstance().getService(BackupSyncService.class));
    }

    /**
     * Nulling lets onPause call this whether or not cancelSync ever showed the dialog.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Removes the stored error from the live service's instance state, because onServiceConnected
     * replays any "sync_error" entry as a dialog; without this, a retry that rebinds would show
     * the old error again. Does nothing when not bound or when the service has no state bundle.
     */
    private void clearSyncError() {
        if (syncConnection != null && syncConnection.isBound()) {
            SyncBackupService service = syncConnection.getBinder().getService();
            if (service != null) {
                Bundle bundle = service.getInstanceState();
                if (bundle != null) {
                    bundle.remove("sync_error");
                }
            }
        }
    }

    /**
     * Shows a connection error to the user if {@code isClosing} is set.
     */
    protected void showConnectionError(boolean isClosing) {
        // With isClosing false only the status set by the caller changes; no dialog appears and
        // the arrows keep spinning.
        if (isClosing) {
            String connectionError = getString(R.string.connection_error_title);
            String retryMessage = getString(R.string.connection_error_dialog_start_message);
            String ok = getString(R.string.ok);

            // Show dialog
            showDialog(R.drawable.icon_dialog_warning, connectionError, retryMessage, ok, null);
            stopSpinners();
        }
    }

    /**
     * Goes through the shared helper from getAlertDialog, so button clicks reach the listeners
     * attached there.
     */
    protected void showDialog(int icon, String title, String message, String positiveButtonLabel,
            String negativeButtonLabel) {
        getAlertDialog().show(icon, title, message, positiveButtonLabel, negativeButtonLabel);
    }

    /**
     * Matches only the exact title "Connection Error" and a message containing "retry" in any
     * case. Example: title "Connection Error" with message "Tap Retry" matches, while title
     * "Connection error" does not, since the regex is case-sensitive. A null title or message
     * gives false.
     */
    protected boolean isConnectionErrorDialog(DialogHelper d) {
        String title = d.getTitle();
        String message = d.getMessage();

        // It will be a connection error dialog if the message contains "retry" and the title is
        // "Connection Error".
        return title != null && title.matches("^Connection\\sError$") && message != null
                && message.toLowerCase().contains("retry");
    }

    /**
     * Called on each state change: resets the views, returns the status to In_Progress and closes
     * a showing connection-error dialog. All three categories' progress and status text then
     * become visible, and only the entered category's lines and those after it are blanked.
     */
    protected void showSyncState(SyncState state) {
        resetProgressViews();
        setSyncStatus(SyncStatus.In_Progress);
        // Dismiss a showing connection error dialog
        DialogHelper dialog = getAlertDialog();
        if (isConnectionErrorDialog(dialog)) {
            dialog.dismiss();
        }

        getContactErrorView().setVisibility(View.GONE);
        getPhotoErrorView().setVisibility(View.GONE);
        getVideoErrorView().setVisibility(View.GONE);

        getContactProgressView().setVisibility(View.VISIBLE);
        getPhotoProgressView().setVisibility(View.VISIBLE);
        getVideoProgressView().setVisibility(View.VISIBLE);

        getContactStatusView().setVisibility(View.VISIBLE);
        getPhotoStatusView().setVisibility(View.VISIBLE);
        getVideoStatusView().setVisibility(View.VISIBLE);

        // Example: Contact_Sync blanks only the contact lines, Photos_Sync blanks photos and
        // videos, and Videos_Sync blanks only videos, so finished categories keep their text and
        // checkmarks.
        if (state == SyncState.Contact_Sync) {
            getContactCheckmark().setVisibility(View.INVISIBLE);
            getContactStatusView().setText("");
            getContactProgressView().setText("");
        } else if (state == SyncState.Photos_Sync || state == SyncState.Videos_Sync) {
            if (state == SyncState.Photos_Sync) {
                getPhotoCheckmark().setVisibility(View.INVISIBLE);
                getPhotoStatusView().setText("");
                getPhotoProgressView().setText("");
            }
            getVideoCheckmark().setVisibility(View.INVISIBLE);
            getVideoStatusView().setText("");
            getVideoProgressView().setText("");
        }
    }

    /**
     * Per-state sub-bundle of serviceState, keyed by the state's enum name and created on first
     * use so callers can write into it. serviceState must be non-null, which holds after
     * onServiceConnected or when the launch intent carried a state bundle.
     */
    protected final Bundle getStateBundle(SyncState state) {

        Bundle bundle = serviceState.getBundle(state.name());
        if (bundle == null) {
            bundle = new Bundle();
            serviceState.putBundle(state.name(), bundle);
        }
        return bundle;
    }

    /**
     * The bar is hidden and "progress_bar_visible" removed from the stored state, so
     * restoreProgress later derives visibility from the stage. A zero total shows and stores "no
     * changes"; otherwise the status is blanked and the checkmark replaces the arrows only when
     * countComplete equals total. Example: 5 of 5 photos shows the photo checkmark, while 4 of 5
     * leaves the arrows.
     */
    protected void onSyncComplete(SyncState state, int countComplete, int total) {
        Bundle bundle = getStateBundle(state);
        if (total == 0) {
            syncCallback.onProgressBarVisibility(state, View.INVISIBLE);

            // Update status textview to "no changes"
            syncCallback.onStatusChanged(state, getString(R.string.no_changes));
            bundle.remove("progress_bar_visible");
            bundle.putString("status_message", getString(R.string.no_changes));
        } else {
            syncCallback.onProgressBarVisibility(state, View.INVISIBLE);

            // Update status textview
            syncCallback.onStatusChanged(state, "");

            bundle.remove("progress_bar_visible");
            bundle.remove("status_message");

            if (countComplete == total) {
                if (state == SyncState.Contact_Sync) {
                    getContactArrows().setVisibility(View.INVISIBLE);
                    getContactCheckmark().setVisibility(View.VISIBLE);

                } else if (state == SyncState.Photos_Sync) {
                    getPhotoArrows().setVisibility(View.INVISIBLE);
                    getPhotoCheckmark().setVisibility(View.VISIBLE);

                } else if (state == SyncState.Videos_Sync) {
                    getVideoArrows().setVisibility(View.INVISIBLE);
                    getVideoCheckmark().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The getters are overridable and a layout may lack these views, so each is checked for null
     * before use.
     */
    protected void showPreparation() {
        if (getPreparationLayout() != null) {
            getPreparationLayout().setVisibility(View.VISIBLE);
        }
        final Animation spinAnimation = AnimationUtils.loadAnimation(this, R.anim.spin);
        if (getPreparationImage() != null) {
            getPreparationImage().startAnimation(spinAnimation);
        }
    }

    /**
     * Reverses showPreparation with the same null checks.
     */
    protected void hidePreparation() {
        if (getPreparationLayout() != null) {
            getPreparationLayout().setVisibility(View.GONE);
        }
        if (getPreparationImage() != null) {
            getPreparationImage().clearAnimation();
        }
    }

    /**
     * Retries after an error was encountered.
     */
    public void retryAfterError() {
        // Any launch held by the connection is cancelled before the status-specific retry runs.
        if (syncConnection != null && syncConnection.getLauncher() != null) {
            syncConnection.getLauncher().cancel(true, null);
        }
        getAlertDialog().dismiss();
        // Without this the stored error would come back as a dialog on the next bind.
        clearSyncError();
        switch (getSyncStatus()) {
            case File_Not_Found:
            case SDCard_Not_Available:
                // If no service runs and storage is still unavailable, the SD-card dialog is shown
                // again and the switch ends; otherwise control falls through into the roaming
                // case. Example: storage available again leads to the resume or reconnect below.
                if (!isServiceRunning() && !StorageUtil.isStorageAvailable()) {
                    syncCallback.onSdCardUnavailable();
                    break;
                }
            // A running service gets a resume broadcast, plus a fresh binding if none is held;
            // otherwise any old binding is dropped and connectToSyncService(true) starts the
            // service again.
            case Network_Roaming_Error:
                if (isServiceRunning()) {
                    Intent intent = new Intent(Actions.SYNC_RESUME_ACTION);
                    sendBroadcast(intent);
                    if (syncConnection == null) {
                        connectToSyncService(true);
                    }
                } else {
                    unbindSyncService(false);
                    connectToSyncService(true);
                }
                break;
            // These statuses are offered only a close or OK button, so retrying just ends the
            // screen.
            case Network_Failure:
            case Airplane_Mode:
            case Storage_Limit_Reached:
            case Phone_Storage_Limit_Reached:
            case Application_Error:
                finish();
                break;
            // Stores the settings-conflict reason, opens the sync settings and then finishes this
            // screen.
            case Network_Settings_Error:
                AppSettings2 appSettings = AppSettings2.getInstance(getApplicationContext());
                appSettings
                        .setCancellationReason(SyncResults.SyncCancellationReason.NETWORK_SETTINGS_CONFLICT.name());

                // go to the sync settings
                openSyncSettings();
                finish();
                break;
            case Sync_Failed:
            case Log_In_Failed:
                // exitOnError is set by one-button sync failures; otherwise the old binding is
                // dropped and a new sync is started.
                if (exitOnError) {
                    finish();
                    break;
                }
                unbindSyncService(false);
                connectToSyncService(true);
                break;
            // Remaining statuses, such as Low_Battery, Time_Consuming or In_Progress, only return
            // to In_Progress and leave the service untouched.
            default:
                setSyncStatus(SyncStatus.In_Progress);
                break;
        }
    }

    /**
     * Method to cancel sync when an error is encountered.
     */
    public void cancelAfterError() {
        // Stores a cancellation reason matching the current status in settings before cancelling.
        // Statuses missing from the switch, such as Sync_Failed or Log_In_Failed, leave the stored
        // reason as it was. cancelSync(true) then skips recording USER_STOPPED.
        getAlertDialog().dismiss();
        clearSyncError();
        AppSettings2 appSettings = AppSettings2.getInstance(getApplicationContext());
        switch (getSyncStatus()) {
            case File_Not_Found:
                appSettings.setCancellationReason(SyncResults.SyncCancellationReason.FILE_NOT_FOUND.name());
                break;
            case Network_Failure:
                appSettings.setCancellationReason(SyncResults.SyncCancellationReason.NETWORK_ERROR.name());
                break;
            case Network_Settings_Error:
                appSettings.setCancellationReason(SyncResults.SyncCancellationReason.NETWORK_SETTINGS_CONFLICT.name());
                break;
            case Network_Roaming_Error:
                appSettings
                        .setCancellationReason(SyncResults.SyncCancellationReason.NETWORK_ROAMING_DETECTED.name());
                break;
            case Low_Battery:
                appSettings.setCancellationReason(SyncResults.SyncCancellationReason.LOW_BATTERY.name());
                break;
            case SDCard_Not_Available:
                appSettings.setCancellationReason(SyncResults.SyncCancellationReason.SD_UNAVAILABLE.name());
                break;
            case Time_Consuming:
                appSettings.setCancellationReason(SyncResults.SyncCancellationReason.TIME_CONSUMING.name());
                break;
        }
        cancelSync(true);
    }

    /** Opens the sync settings. */
    private void openSyncSettings() {
        // Asks the locator for the settings activity class, passing SyncSettingsActivity along
        // with the SettingsActivityBase key.
        Class<?> settingsActivityBaseClazz = ServiceLocator.getInstance().resolve(
                SettingsActivityBase.class, SyncSettingsActivity.class);
        Intent intent = new Intent(this, settingsActivityBaseClazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Posting through a main-looper Handler lets callers on any thread show the colored message;
     * MessageRunnable does the display.
     */
    private void showMessageOnUiThread(String message, int color) {
        Handler handler = new Handler(getMainLooper());
        handler.post(new MessageRunnable(this, message, color));
    }

    /**
     * Default direction; subclasses override it, and createServiceIntent sends its name to the
     * service.
     */
    protected SyncDirection getSyncDirection() {
        return SyncDirection.Sync;
    }

    /**
     * The service intent carries the full-sync flag from settings, both dialog flags, this
     * screen's direction, the direction from the launching intent (null when that extra is absent)
     * and the launching intent's extras bundle.
     */
    protected Intent createServiceIntent() {
        String originalIntentSyncDirection = getIntent().getStringExtra("com.renratro.android.extra.sync.direction");

        AppSettings2 appSettings = AppSettings2.getInstance(getApplicationContext());

        Class<?> clazz = ServiceLocator.getInstance().getService(BackupSyncService.class);
        Intent intent = new Intent(this, clazz);
        intent.putExtra("com.renratro.android.extra.full.sync", appSettings.isFullSyncNeeded());
        intent.putExtra("com.renratro.android.extra.network.settings.error.dialogs.on", showNetworkErrorDialogs);
        intent.putExtra("com.renratro.android.extra.battery.error.dialogs.on", showBatteryErrorDialogs);

        // Sync direction of this activity
        intent.putExtra("com.renratro.android.extra.sync.direction", getSyncDirection().name());

        // Sync direction of the intent that started this activity
        intent.putExtra("com.renratro.android.extra.sync.user.intended.direction", originalIntentSyncDirection);

        // Pass the extras of this activity's intent on to the service
        intent.putExtra("com.renratro.android.extra.sync.ui.intent", getIntent().getExtras());

        return intent;
    }

    /**
     * Created on first use; both click listeners are attached once here, so every dialog shown
     * through showDialog reports its clicks to cancelAfterError or retryAfterError.
     */
    protected DialogHelper getAlertDialog() {
        if (alertDialog == null) {
            alertDialog = new DialogHelper(this, null);
            alertDialog.setPositiveListener(new CancelClickListener());
            alertDialog.setNegativeListener(new RetryClickListener());
        }
        return alertDialog;
    }

    /**
     * These getters look the view up with findViewById on each call, so they return null before
     * setContentView has run in setupViews.
     */
    protected final Button getStopSyncButton() {
        return (Button) findViewById(R.id.sync_progress_stop_sync_button);
    }

    protected final TextView getHeaderTextView() {
        return (TextView) findViewById(R.id.sync_progress_header_textview);
    }

    protected final TextView getSubHeaderTextView() {
        return (TextView) findViewById(R.id.sync_progress_sub_header_textview);
    }

    /**
     * The arrow getters are not final, so subclasses can return other views; onStageChanged checks
     * them for null.
     */
    protected ImageView getContactArrows() {
        return (ImageView) findViewById(R.id.sync_progress_contact_circulating_arrows);
    }

    protected ImageView getPhotoArrows() {
        return (ImageView) findViewById(R.id.sync_progress_photo_circulating_arrows);
    }

    protected ImageView getVideoArrows() {
        return (ImageView) findViewById(R.id.sync_progress_video_circulating_arrows);
    }

    protected final TextView getContactProgressView() {
        return (TextView) findViewById(R.id.sync_progress_contact_progress);
    }

    protected final TextView getContactErrorView() {
        return (TextView) findViewById(R.id.sync_progress_contact_error);
    }

    protected final TextView getPhotoErrorView() {
        return (TextView) findViewById(R.id.sync_progress_photo_error);
    }

    protected final TextView getVideoErrorView() {
        return (TextView) findViewById(R.id.sync_progress_video_error);
    }

    protected final TextView getPhotoProgressView() {
        return (TextView) findViewById(R.id.sync_progress_photo_progress);
    }

    protected final TextView getVideoProgressView() {
        return (TextView) findViewById(R.id.sync_progress_video_progress);
    }

    protected final TextView getContactStatusView() {
        return (TextView) findViewById(R.id.sync_progress_contact_status);
    }

    protected final TextView getPhotoStatusView() {
        return (TextView) findViewById(R.id.sync_progress_photo_status);
    }

    protected final TextView getVideoStatusView() {
        return (TextView) findViewById(R.id.sync_progress_video_status);
    }

    protected final ProgressBar getContactProgressBar() {
        return (ProgressBar) findViewById(R.id.sync_progress_contact_task_progress_bar);
    }

    protected final ProgressBar getPhotoProgressBar() {
        return (ProgressBar) findViewById(R.id.sync_progress_photo_task_progress_bar);
    }

    protected final ProgressBar getVideoProgressBar() {
        return (ProgressBar) findViewById(R.id.sync_progress_video_task_progress_bar);
    }

    protected final ImageView getContactCheckmark() {
        return (ImageView) findViewById(R.id.sync_progress_contact_checkmark);
    }

    protected final ImageView getPhotoCheckmark() {
        return (ImageView) findViewById(R.id.sync_progress_photo_checkmark);
    }

    protected final ImageView getVideoCheckmark() {
        return (ImageView) findViewById(R.id.sync_progress_video_checkmark);
    }

    /** Gets the preparation layout. */
    protected View getPreparationLayout() {
        // May return null when a layout lacks the view; callers check for that.
        return findViewById(R.id.sync_preparation_layout);
    }

    /** Gets the preparation image. */
    protected ImageView getPreparationImage() {
        return (ImageView) findViewById(R.id.sync_preparation_imageview);
    }

    /** Gets the resumable {@link TextView}. */
    protected final TextView getResumableTextView() {
        return (TextView) findViewById(R.id.sync_file_transfer_resumable_textview);
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * Class of the screen opened after a successful sync by redirectToNextActivity.
     */
    protected abstract Class<?> getApplicationHeaderView();

    /**
     * Completes the cancellation started in cancelSync once the service broadcasts that it is
     * done.
     */
    private final class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // now we can close this activity and show the survey
            finishAndSurvey();
        }
    }

    /**
     * Receives service events and maps them onto this activity's views, status and dialogs;
     * subclasses can supply a replacement through createCallback.
     */
    public class ServiceCallback extends SyncManagerCallback {

        @Override
        public void onStateChanged(SyncState state) {
            showSyncState(state);
        }

        /**
         * Runs after binding. Fills in a missing direction extra from the service, defaulting to
         * Sync, adopts the service's instance state as serviceState, and shows the preparation
         * panel. A non-empty state is then replayed: stage, each category's progress, time
         * remaining, the resumable flag and any stored error. A null or empty bundle leaves only
         * the preparation panel showing.
         */
        @Override
        public void onServiceConnected(Service service) {
            SyncBackupService syncService = (SyncBackupService) service;

            Intent intent = getIntent();

            // Set the sync direction in the activity's intent if it has none
            if (intent != null && !intent.hasExtra("com.renratro.android.extra.sync.direction")) {
                SyncDirection syncDirection = syncService.getIntendedDirection();
                if (syncDirection == null) {
                    syncDirection = SyncDirection.Sync;
                }
                intent.putExtra("com.renratro.android.extra.sync.direction", syncDirection.name());
            }

            // Load the state of the sync
            Bundle bundle = syncService.getInstanceState();
            // From here on, getStateBundle and onFileResumable write into the service's own
            // bundle.
            serviceState = bundle;

            // Display processing message while the sync prepares
            showPreparation();
            if (bundle != null && !bundle.isEmpty()) {
                if (bundle.containsKey("sync_state")) {
                    // The state's sub-bundle must hold a "stage" entry; Enum.valueOf throws
                    // NullPointerException for a null name.
                    SyncState state = SyncState.valueOf(bundle.getString("sync_state"));
                    SyncStage currentStage = SyncStage.valueOf(bundle.getBundle(state.name()).getString(
                            "stage"));
                    onStageChanged(state, currentStage);
                    // onStageChanged skips its work when the stage is already known, so the panel
                    // is hidden here as well.
                    if (currentStage == SyncStage.Transfer) {
                        hidePreparation();
                    }
                }

                restoreProgress(bundle, SyncState.Contact_Sync, getContactProgressBar());
                restoreProgress(bundle, SyncState.Photos_Sync, getPhotoProgressBar());
                restoreProgress(bundle, SyncState.Videos_Sync, getVideoProgressBar());

                String timeRemaining = bundle.getString("time_remaining");
                if (timeRemaining != null) {
                    onTimeRemaining(timeRemaining);
                }

                boolean fileResumable = bundle.getBoolean("file_resumable");
                onFileResumable(fileResumable);

                // Replays the stored error through the same handlers the service calls, so the
                // dialog reappears. Low_Battery reads its value as an int and the others as a
                // string; types without a case fall to onSyncFailed(null, 0), the retry dialog.
                Bundle error = bundle.getBundle("sync_error");
                if (error != null) {
                    SyncStatus type = SyncStatus.valueOf(error.getString("sync_error_type"));
                    switch (type) {
                        case File_Not_Found:
                            onFileNotFound(error.getString("sync_error_value"));
                            break;
                        case Network_Failure:
                            onNetworkFailure(false);
                            break;
                        case Network_Settings_Error:
                            onNetworkSettingsError(error.getString("sync_error_value"));
                            break;
                        case Network_Roaming_Error:
                            onNetworkRoamingError();
                            break;
                        case Low_Battery:
                            onLowBattery(error.getInt("sync_error_value"));
                            break;
                        case SDCard_Not_Available:
                            onSdCardUnavailable();
                            break;
                        case Airplane_Mode:
                            onAirplaneMode();
                            break;
                        case Storage_Limit_Reached:
                            onStorageLimitReached();
                            break;
                        case Phone_Storage_Limit_Reached:
                            onPhoneStorageLimitReached();
                            break;
                        default:
                            onSyncFailed(null, 0);
                            break;
                    }
                }
            }
        }

        /**
         * Redraws one category from its sub-bundle: bar values, bar visibility, progress text and
         * status message.
         */
        private void restoreProgress(Bundle state, SyncState syncState, ProgressBar progress) {
            Bundle bundle = state.getBundle(syncState.name());
            if (bundle != null && !bundle.isEmpty()) {
                if (bundle.containsKey("progress_bar")) {
                    int progressCount = bundle.getInt("progress_bar");
                    int progressTotal = bundle.getInt("progress_bar_max");
                    // Uses the stored flag when present, else visibility follows the stage.
                    // Example: no "progress_bar_visible" entry and stage Transfer makes the bar
                    // visible.
                    boolean visible = bundle.containsKey("progress_bar_visible")
                            ? bundle.getBoolean("progress_bar_visible") : isTransferStage(SyncStage
                                    .valueOf(bundle.getString("stage")));
                    updateProgressBar(progress, progressCount, progressTotal, visible);
                }

                if (bundle.containsKey("progress_count")) {
                    ProgressType type = ProgressType.valueOf(bundle.getString("progress_type"));
                    onProgressUpdate(syncState, type, bundle.getInt("progress_count"),
                            bundle.getInt("progress_total"));
                }

                // Runs even without a stored message, which sets null text and so shows the status
                // as empty.
                onStatusChanged(syncState, bundle.getString("status_message"));
            }
        }

        /**
         * Compares the incoming pair against getCurrentState and getCurrentStage and does nothing
         * when both match. Otherwise all arrows are hidden, the base implementation runs, only the
         * current category's arrows spin, and the preparation panel shows for every stage except
         * Transfer.
         */
        @Override
        public void onStageChanged(SyncState state, SyncStage stage) {
            SyncState loadedState = getCurrentState();
            SyncStage loadedStage = getCurrentStage();

            if (loadedState == null || loadedState != state || loadedStage == null || loadedStage != stage) {
                // Reset arrows spinner
                if (getContactArrows() != null) {
                    getContactArrows().setVisibility(View.INVISIBLE);
                }
                if (getPhotoArrows() != null) {
                    getPhotoArrows().setVisibility(View.INVISIBLE);
                }
                if (getVideoArrows() != null) {
                    getVideoArrows().setVisibility(View.INVISIBLE);
                }

                super.onStageChanged(state, stage);
                updateStateViews(state);
                if (stage == SyncStage.Transfer) {
                    hidePreparation();
                } else {
                    showPreparation();
                }
            }
        }

        /**
         * Only the current category spins; the other arrows stay as onStageChanged left them.
         */
        protected void updateStateViews(SyncState state) {
            // Start the animated spinner so arrows rotate
            if (state == SyncState.Contact_Sync) {
                startSpinner(getContactArrows());
            } else if (state == SyncState.Photos_Sync) {
                startSpinner(getPhotoArrows());
            } else if (state == SyncState.Videos_Sync) {
                startSpinner(getVideoArrows());
            }
        }

        /**
         * Each contact status update also repeats the red skipped-contacts message when the stored
         * count is above zero.
         */
        @Override
        public void onStatusChanged(SyncState state, String status) {
            if (state == SyncState.Contact_Sync) {
                getContactStatusView().setText(status);
                final int contactSkippedCount = AppSettings2.getInstance(getApplicationContext())
                        .getSkippedContactCount();
                if (contactSkippedCount > 0) {
                    String contactSkipped = getString(R.string.contacts_skipped);
                    String contactsSkipped = String.format(contactSkipped, contactSkippedCount);
                    showMessageOnUiThread(contactsSkipped, getResources().getColor(R.color.red));
                }
            } else if (state == SyncState.Photos_Sync) {
                getPhotoStatusView().setText(status);
            } else if (state == SyncState.Videos_Sync) {
                getVideoStatusView().setText(status);
            }
        }

        /**
         * The flag is stored in serviceState first so a later bind can replay it. A GONE view
         * stays GONE; only VISIBLE and INVISIBLE are toggled.
         */
        @Override
        public void onFileResumable(boolean resumable) {
            serviceState.putBoolean("file_resumable", resumable);

            TextView resumableTextView = getResumableTextView();

            // Return if the text view has been hidden
            if (resumableTextView.getVisibility() == View.GONE) {
                return;
            }

            if (resumable) {
                resumableTextView.setVisibility(View.VISIBLE);
            } else {
                resumableTextView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Store updates are ignored entirely. Reset updates or a zero total blank the text.
         * Example: contacts at 3 of 10 replace the two placeholder strings in the template with
         * "3" and "10". End updates call onSyncComplete after the text is set.
         */
        @Override
        public void onProgressUpdate(SyncState state, ProgressType type, int countComplete, int total) {
            if (type != ProgressType.Store) {
                String text = "";
                if (type != ProgressType.Reset && total > 0) {
                    if (state == SyncState.Contact_Sync) {
                        String contactProgress = getString(R.string.contact_sync_progress);
                        contactProgress = contactProgress.replace(getString(R.string.prog_contacts),
                                String.valueOf(countComplete));
                        text = contactProgress.replace(getString(R.string.num_contacts), String.valueOf(total));

                    } else if (state == SyncState.Photos_Sync || state == SyncState.Videos_Sync) {

                        text = getString(R.string.progress_message);
                        text = text.replace(getString(R.string.prog_files), String.valueOf(countComplete));
                        text = text.replace(getString(R.string.num_files), String.valueOf(total));
                    }
                }

                if (state == SyncState.Contact_Sync) {
                    getContactProgressView().setText(text);

                } else if (state == SyncState.Photos_Sync) {
                    getPhotoProgressView().setText(text);

                } else if (state == SyncState.Videos_Sync) {
                    getVideoProgressView().setText(text);
                }

                if (type == ProgressType.End) {
                    onSyncComplete(state, countComplete, total);
                }
            }
        }

        /**
         * Counts are not shown on this screen.
         */
        @Override
        public void onCountChanged(int count, int total) {

        }

        /**
         * Bars are visible only while the callback's current stage is Transfer.
         */
        @Override
        public void onProgressBarUpdate(SyncState state, int count, int total) {
            boolean visible = isTransferStage(syncCallback.getCurrentStage());

            // Update progress bar's progress value
            if (state == SyncState.Contact_Sync) {
                updateProgressBar(getContactProgressBar(), count, total, visible);
            } else if (state == SyncState.Photos_Sync) {
                updateProgressBar(getPhotoProgressBar(), count, total, visible);
            } else if (state == SyncState.Videos_Sync) {
                updateProgressBar(getVideoProgressBar(), count, total, visible);
            }
        }

        /**
         * The Success status also keeps onPause from finishing the activity. The intended
         * direction goes into the intent so redirectToNextActivity forwards it, and the summary
         * stays on screen for one second before RedirectRunnable runs.
         */
        @Override
        public void onSyncSuccess(SyncDirection intendedSyncDirection) {
            setSyncStatus(SyncStatus.Success);

            AppSettings2 appSettings = AppSettings2.getInstance(getApplicationContext());
            // Marks the first sync as done in settings.
            appSettings.setFirstSync(false);

            getIntent().putExtra("com.renratro.android.extra.sync.direction", intendedSyncDirection.toString());
            showResultSummary();
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new RedirectRunnable(AbstractSyncProgressActivity.this), 1000);
        }

        /**
         * States other than the three categories are ignored.
         */
        @Override
        public void onProgressBarVisibility(SyncState state, int visibility) {
            if (state == SyncState.Contact_Sync) {
                getContactProgressBar().setVisibility(visibility);
            } else if (state == SyncState.Photos_Sync) {
                getPhotoProgressBar().setVisibility(visibility);
            } else if (state == SyncState.Videos_Sync) {
                getVideoProgressBar().setVisibility(visibility);
            }
        }

        /**
         * The sub-header always shows the time left. If the time-consuming dialog is showing, a
         * value still containing "hour" keeps it open with the new time and sets Time_Consuming;
         * otherwise the dialog closes. Example: "2 hours" updates the dialog, "45 minutes"
         * dismisses it.
         */
        @Override
        public void onTimeRemaining(String timeRemaining) {
            String timeToDisplay = getString(R.string.time_remaining_message);
            timeToDisplay = timeToDisplay.replace(getString(R.string.time_left), timeRemaining);

            if (getSubHeaderTextView() != null) {
                getSubHeaderTextView().setText(timeToDisplay);
            }

            DialogHelper dialog = getAlertDialog();
            String title = dialog.getTitle();
            if (dialog.isShowing()
                    && (title != null && title.equals(getString(R.string.time_consuming_sync_title)))) {
                if (timeRemaining.toLowerCase().contains("hour")) {
                    setSyncStatus(SyncStatus.Time_Consuming);
                    String message = getString(R.string.time_consuming_sync_dialog_message).replace(
                            getString(R.string.time_left), timeRemaining);
                    dialog.setMessage(message);
                } else {
                    dialog.dismiss();
                }
            }
        }

        /**
         * Sets the status and freezes the arrows without showing any dialog.
         */
        @Override
        public void onTaskCancelled() {
            setSyncStatus(SyncStatus.Task_Cancelled);
            stopSpinners();
        }

        @Override
        public void onNetworkFailure(boolean isClosing) {
            setSyncStatus(SyncStatus.Network_Failure);
            showConnectionError(isClosing);
        }

        /**
         * One-button dialog; retryAfterError finishes the screen for Airplane_Mode.
         */
        @Override
        public void onAirplaneMode() {
            setSyncStatus(SyncStatus.Airplane_Mode);
            String airplaneModeError = getString(R.string.airplane_mode_error);
            String detectedMessage = getString(R.string.airplane_mode_detected);
            String ok = getString(R.string.ok);
            showDialog(R.drawable.icon_dialog_warning, airplaneModeError, detectedMessage, ok, null);
            stopSpinners();
        }

        /**
         * Two-button dialog; retrying reconnects unless exitOnError was set by an earlier failure.
         */
        @Override
        public void onLoginFailed() {
            setSyncStatus(SyncStatus.Log_In_Failed);
            String loginFailed = getString(R.string.login_failed_title);
            String dialogMessage = getString(R.string.login_failed_message);
            String retry = getString(R.string.retry);
            String cancel = getString(R.string.cancel);
            showDialog(R.drawable.icon_dialog_warning, loginFailed, dialogMessage, retry, cancel);
            stopSpinners();
        }

        /**
         * A message with status code -1, or one reporting too many sign-in attempts, gets an
         * OK-only dialog and sets exitOnError; anything else gets the generic retry dialog.
         * Example: ("Server down", -1) gives the OK dialog, while (null, 0) from a replayed error
         * gives the retry one.
         */
        @Override
        public void onSyncFailed(String failMessage, int statusCode) {
            setSyncStatus(SyncStatus.Sync_Failed);
            String title = getString(R.string.sync_failed_title);

            if (failMessage != null && statusCode == -1) {
                String ok = getString(R.string.ok);
                showDialog(R.drawable.icon_dialog_warning, title, failMessage, ok, null);
                stopSpinners();
                exitOnError = true;
            } else if (failMessage != null && failMessage.contains("exceeded the limit of invalid sign in attempts")) {
                String ok = getString(R.string.ok);
                showDialog(R.drawable.icon_dialog_warning, title, failMessage, ok, null);
                stopSpinners();
                exitOnError = true;
            } else {
                String dialogMessage = getString(R.string.sync_failed_message);
                String retry = getString(R.string.retry);
                String cancel = getString(R.string.cancel);
                showDialog(R.drawable.icon_dialog_warning, title, dialogMessage, retry, cancel);
                stopSpinners();
            }
        }

        /**
         * Total and used storage from settings are formatted with SizeFormatter and substituted
         * for the placeholders in the message.
         */
        @Override
        public void onStorageLimitReached() {
            AppSettings2 appSettings = AppSettings2.getInstance(getApplicationContext());

            setSyncStatus(SyncStatus.Storage_Limit_Reached);
            String total = SizeFormatter.format(appSettings.getTotalStorage(), null, 1);
            String used = SizeFormatter.format(appSettings.getUsedStorage(), null, 1);

            String title = getString(R.string.storage_limit_exceeded_title);
            String message = getString(R.string.storage_limit_exceeded_message);
            message = message.replace(getString(R.string.totalstorage), total);
            message = message.replace(getString(R.string.usedstorage), used);
            String close = getString(R.string.close);
            showDialog(R.drawable.icon_dialog_warning, title, message, close, null);
            stopSpinners();
        }

        /**
         * One-button dialog; retryAfterError finishes the screen for this status.
         */
        @Override
        public void onPhoneStorageLimitReached() {
            setSyncStatus(SyncStatus.Phone_Storage_Limit_Reached);
            String title = getString(R.string.storage_limit_exceeded_title);
            String message = getString(R.string.phone_storage_limit_exceeded_message);
            String close = getString(R.string.close);
            showDialog(R.drawable.icon_dialog_warning, title, message, close, null);
            stopSpinners();
        }

        /**
         * On retry, retryAfterError checks storage again before deciding to resume.
         */
        @Override
        public void onSdCardUnavailable() {
            setSyncStatus(SyncStatus.SDCard_Not_Available);
            String title = getString(R.string.sdcard_not_available_title);
            String dialogMessage = getString(R.string.sdcard_not_available_dialog_message);
            String retry = getString(R.string.retry);
            String cancel = getString(R.string.cancel);
            showDialog(R.drawable.icon_dialog_warning, title, dialogMessage, retry, cancel);
            stopSpinners();
        }

        /**
         * Only the status changes; no dialog is shown here.
         */
        @SuppressWarnings("UnusedParameters")
        public void onFileNotFound(String fileName) {
            setSyncStatus(SyncStatus.File_Not_Found);
        }

        /**
         * The two buttons are labelled for opening settings and continuing; the arrows are not
         * stopped here.
         */
        @Override
        public void onNetworkSettingsError(String errorMessage) {
            setSyncStatus(SyncStatus.Network_Settings_Error);
            String title = getString(R.string.connection_settings_error_title);
            String dialogMessage = getString(R.string.connection_settings_error_dialog_continue_message);
            String openCloudPrefs = getString(R.string.settings_button_from_sync);
            String continueSync = getString(R.string.ok);
            showDialog(R.drawable.main_menu_icon_sync, title, dialogMessage, openCloudPrefs,
                    continueSync);
        }

        /**
         * The battery level is substituted into the message; the arrows are not stopped here.
         */
        @Override
        public void onLowBattery(int batteryLevel) {
            setSyncStatus(SyncStatus.Low_Battery);
            String title = getString(R.string.low_battery_warning_title);
            String message = getString(R.string.low_battery_dialog_continue_message).replace(
                    getString(R.string.battery_level), String.valueOf(batteryLevel));
            String continue_str = getString(R.string.continue_text);
            String cancel = getString(R.string.cancel);
            showDialog(R.drawable.icon_battery_warning, title, message, continue_str, cancel);
        }

        /**
         * One-button dialog; retryAfterError finishes the screen for Application_Error.
         */
        @Override
        public void onApplicationError() {
            setSyncStatus(SyncStatus.Application_Error);
            String title = getString(R.string.application_error_title);
            String message = getString(R.string.application_error_message);
            String close = getString(R.string.close);
            showDialog(R.drawable.icon_dialog_warning, title, message, close, null);
            stopSpinners();
        }

        @Override
        public void onSyncIdle() {
        }

        @Override
        public void onNetworkRoamingError() {
        }

        private boolean isTransferStage(SyncStage stage) {
            return stage == SyncStage.Transfer;
        }
    }

    /**
     * Routes the dialog click to cancelAfterError.
     */
    protected final class CancelClickListener implements DialogInterface.OnClickListener {
        public CancelClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelAfterError();
        }
    }

    /**
     * Routes the dialog click to retryAfterError.
     */
    protected final class RetryClickListener implements DialogInterface.OnClickListener {
        public RetryClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            retryAfterError();
        }
    }

    /**
     * Attached to the stop button by setupViews.
     */
    protected final class StopSyncClickListener implements View.OnClickListener {
        public StopSyncClickListener() {
        }

        @Override
        public void onClick(View v) {
            logger.info("Stopping the Sync");
            // false marks this as a user stop, so cancelSync records USER_STOPPED.
            cancelSync(false);
        }
    }
}
