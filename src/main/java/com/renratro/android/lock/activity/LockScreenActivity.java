/*
 * Shows a full-screen lock over the system keyguard that takes a PIN and releases the device only
 * after the account module accepts that PIN as a password change. onCreate builds the views, hides
 * the status bar, saves and zeroes three system settings and broadcasts the lock state, while
 * onResume and onPause keep LockService's mode and state in step with whether the screen is
 * visible. Pressing unlock runs ChangePasswordTask off the main thread, and its outcome, like
 * preference changes, reaches the UI only as messages to ScreenHandler. onUnlocked undoes the
 * restrictions, reports to the server, may start a restore, the alarm or the finished screen, then
 * finishes. Subclasses change layout, strings and behaviour through the protected getters and
 * flags.
 */
package com.renratro.android.lock.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.Global;
import android.provider.Settings.Secure;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renratro.android.alarm.activity.SoundAlarmActivity;
import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.receiver.BaseAlarmReceiver;
import com.renratro.android.common.receiver.DeviceManagerSettingsReceiver;
import com.renratro.android.common.service.beans.ServiceBean;
import com.renratro.android.common.util.AppStrings;
import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.lock.R;
import com.renratro.android.lock.control.LockActivator;
import com.renratro.android.util.alarm.AlarmScheduler;
import com.renratro.android.lock.helper.StatusBarHider;
import com.renratro.android.lock.service.LockService;
import com.renratro.android.servicecommon.ama.exception.LoginException;
import com.renratro.android.servicecommon.ama.service.AccountModule;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.toast.ToastUtil;
import com.renratro.android.util.util.AppFilterUtils;
import com.renratro.android.util.util.ExceptionUtil;
import com.renratro.android.wipe.service.RestoreService;
import com.renratro.psscore.utils.ConfigurationManager;

import java.lang.ref.WeakReference;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Activity which creates the application lock screen.
 */
public class LockScreenActivity extends BaseActivityWithApplicationHeader implements OnSharedPreferenceChangeListener {
    static final Logger logger = LoggerFactory.getLogger(LockScreenActivity.class);
    /**
     * Static, so it is shared by every instance. initViews loads it from DeviceInfo, each wrong
     * PIN decrements it and updateWarningText writes it back. For example, with a lock type of 5
     * it starts at 5 and is 3 after two wrong PINs.
     */
    protected static int failedAttempts;    // Number of unlock attempts left
    /**
     * Holds the activity through a WeakReference so queued messages do not keep a destroyed
     * activity alive. Messages that arrive after the activity is gone or finishing are dropped.
     */
    private static class ScreenHandler extends Handler {
        private WeakReference<LockScreenActivity> activityRef;

        public ScreenHandler(LockScreenActivity activity) {
            activityRef = new WeakReference<LockScreenActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LockScreenActivity activity = activityRef.get();
            if (null != activity) {
                if (activity.isFinishing()) {
                    return;
                }
                switch (msg.what) {
                case FAIL:
                    // dismissDialog throws if the dialog was never shown, so it is called only
                    // when onCreateDialog has produced a dialog that is still showing.
                    if ( null != activity.currentDialog && activity.currentDialog.isShowing() ){
                        activity.dismissDialog(DIALOG_PROGRESS);
                    }
                    activity.onWrongPassword();
                    break;
                case BLANK_PASSWORD:
                    activity.onBlankPassword();
                    break;
                case SUCCESS:
                    if ( null != activity.currentDialog && activity.currentDialog.isShowing() ){
                        activity.dismissDialog(DIALOG_PROGRESS);
                    }
                    activity.onUnlocked();
                    break;
                case PROGRESS_START:
                    // The first showDialog call goes through onCreateDialog, which is where
                    // currentDialog gets set for the checks above.
                    activity.showDialog(DIALOG_PROGRESS);
                    break;

                case UPDATE_ACCOUNT_LABEL:
                    activity.refreshAccountLabel();
                    break;

                case UPDATE_PIN_ENTRY:
                    activity.showPinEntry();
                    break;
                }
            }
        }
    }

    /**
     * Message codes for ScreenHandler only need to differ from each other. DIALOG_PROGRESS is a
     * dialog id for showDialog and onCreateDialog, not a message code.
     */
    private static final int UPDATE_PIN_ENTRY  = 5;
    private static final int UPDATE_ACCOUNT_LABEL  = 4;
    private static final int DIALOG_PROGRESS = 0x3EA;
    private static final int PROGRESS_START  = 1;

    private static final int FAIL  = 3;
    private static final int BLANK_PASSWORD  = 6;

    private static final int SUCCESS = 2;
    /**
     * Static and assigned only in onUnlocked, just before lockNow is called.
     */
    private static DevicePolicyManager devicePolicyManager;

    /**
     * Component name for the device admin component
     */
    private static ComponentName adminComponent;

    /**
     * Set in onUnlocked when RestoreService is started. It decides whether the restore wipe info
     * is cleared and is passed to the finished screen as its restore option.
     */
    protected boolean restoreRequested = false;

    protected TextView warningLabel;
    protected TextView helpLabel;
    protected EditText pinEditText;
    protected AppSettings settings;

    protected Button unlockButton;
    protected TextView unlockLabel;
    protected View warningContainer;
    private TextView generalParagraph;
    EditText altEditText;
    private Dialog currentDialog;
    ChangePasswordTask changePasswordTask;
    private KeyguardManager keyguardManager;

    private KeyguardLock keyguardLock;
    private View emergencyButton;

    /**
     * The last PIN seen. onSharedPreferenceChanged compares against it so that writing the same
     * PIN again does not reset the attempt count.
     */
    private String lastPassword = "";

    protected boolean deviceLocked = false;

    /**
     * Command source from the launching intent, forwarded to the finished screen, which shows no
     * survey when it equals "csp".
     */
    private String source;

    /**
     * Null unless status-bar hiding is enabled and succeeded. releaseStatusBar depends on that
     * null to skip the release.
     */
    StatusBarHider statusBarHider;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If setup fails, LockService is given mode 0 and a state holding the stack trace before
        // the exception is rethrown, so the failure is still visible to the caller.
        try{
            super.onCreate(savedInstanceState);
            // The handler must exist before initViews, because the listeners and the preference
            // callback registered there post to it.
            handler = new ScreenHandler(this);
            updateHeader(false, false, false);
            // These flags let the window turn the screen on and appear above the system keyguard.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            Intent intent = getIntent();
            source = intent.getStringExtra("com.renratro.android.extracommand.source");
            initViews(savedInstanceState);
            // onLayoutReady runs after the views are found, so overrides can use them, and before
            // the restrictions are applied.
            onLayoutReady();
            applyLockRestrictions();
            broadcastVendorLockState();
        }catch (RuntimeException e) {
            LockService.setLockMode(0);
            LockService.setLockState("Failed to activate screen: " + ExceptionUtil.getStackTrace(e));
            throw e;
        }
    }

    private void broadcastVendorLockState() {
        AppSettings settings = AppSettings.getInstance(this.getApplicationContext());
        // The device counts as locked if either bit is set in the device state. For example, a
        // state of 0x1001 gives true and a state of 0x0010 gives false.
        boolean deviceLock = (settings.getDeviceState() & 1) == 1
                || (settings.getDeviceState() & 0x1000) == 0x1000;

        // The receiver gets 1 when locked and 0 otherwise under the "lock" extra key.
        Intent intent = new Intent(VENDOR_BROADCAST_LOCK_STATE);
        intent.putExtra(VENDOR_BROADCAST_LOCK_DATA_KEY, deviceLock?1:0);
        logger.debug(" Examplesoft: Sending broascast to Devicevendor: " + deviceLock);
        //Send the lock state to the device vendor's system code
        sendBroadcast(intent);
    }

    /**
     * saveUserSettings(false) must run before restoreSystemSettings(0). In the reverse order the
     * zeros just written would be saved as the user's values and restored later.
     */
    protected void applyLockRestrictions() {
        hideStatusBar();
        saveUserSettings(false);
        //Disable just before Keyguard appears
        restoreSystemSettings(0);
    }

    /**
     * A status of -1 writes back the values that saveUserSettings stored in DeviceInfo. Any other
     * status is written to all three keys. If one write throws, it is logged and the keys after it
     * are left unchanged.
     */
    private void restoreSystemSettings(int status){
        DeviceInfo deviceInfo = DeviceInfo.get(getApplicationContext() );
        if (status == -1 && logger.isDebugEnabled()) {
            logger.debug("Setting multi window to user set value : "+deviceInfo.getMultiWindowSetting());
            logger.debug("Setting air button to user set value : "+deviceInfo.getAirButtonSetting());
            logger.debug("Setting pen detachment window to user set value : "+deviceInfo.getPenDetachmentSetting());
        }
        try{
            //Disable multiwindow mode
            Settings.System.putInt(getContentResolver(), "multi_window_enabled", status!=-1?status:deviceInfo.getMultiWindowSetting());
            //Disable yoda mode
            Settings.System.putInt(getContentResolver(), "air_button_onoff", status!=-1?status:deviceInfo.getAirButtonSetting());
            //Disable pen window
            Settings.System.putInt(getContentResolver(), "pen_detachment_option", status!=-1?status:deviceInfo.getPenDetachmentSetting());
        }catch(Exception ex){
            logger.debug("Error in disabling setting values: "+ex.getMessage() );
        }
    }

    /**
     * Sets the ADB, USB mass storage and airplane mode settings, unless settings
     * are enabled for automation.
     */
    @SuppressLint("NewApi")
    public void disableDeveloperSettings(int ADBStatus,int usbMassStorageStatus,int airplaneStatus) {
        // When the EnableSettingsForAutomation configuration flag is true, nothing is written. It
        // defaults to false when the flag is absent.
        if (!ConfigurationManager.getInstance().get("EnableSettingsForAutomation", Boolean.class, Boolean.FALSE)) {
            try {
                // Disable settings from moving
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Secure.putInt(getContentResolver(), Secure.ADB_ENABLED, ADBStatus);
                    Secure.putInt(getContentResolver(), Secure.USB_MASS_STORAGE_ENABLED, usbMassStorageStatus);
                    Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, airplaneStatus);
                }else{
                    Global.putInt(getContentResolver(), Global.ADB_ENABLED, ADBStatus);
                    Global.putInt(getContentResolver(), Global.USB_MASS_STORAGE_ENABLED, usbMassStorageStatus);
                    Global.putInt(getContentResolver(), Global.AIRPLANE_MODE_ON, airplaneStatus);
                }
            } catch (Exception ex) {
                // Failures, such as lacking permission to write these settings, are only logged,
                // and any writes after the failing one are skipped.
                logger.debug("Error in disabling setting values: " + ex.getMessage());
            }
        }
    }

    /**
     * With reset false it reads the current values into DeviceInfo, and with reset true it stores
     * -1 for each. Settings.System.getInt throws when a key is missing, which is caught here and
     * leaves the remaining values unsaved.
     */
    private void saveUserSettings(boolean reset){
        DeviceInfo deviceInfo = DeviceInfo.get(getApplicationContext());
        try{
            deviceInfo.setMultiWindowSetting(reset?-1:Settings.System.getInt(getContentResolver(), "multi_window_enabled"));
            deviceInfo.setAirButtonSetting(reset?-1:Settings.System.getInt(getContentResolver(), "air_button_onoff"));
            deviceInfo.setPenDetachmentSetting(reset?-1:Settings.System.getInt(getContentResolver(), "pen_detachment_option"));
        }catch(Exception ex){
            logger.debug("Error in getting user set values: " + ex.getMessage()); }
    }

    private void hideStatusBar(){
        try{
            // The status bar is hidden only when the filter setting equals the string "1".
            if ( AppFilterUtils.getHideStatusBarSetting(getApplicationContext()).equals("1") ){
                statusBarHider = new StatusBarHider(getApplicationContext());
                statusBarHider.setFlags(18940096);
            }
        }catch(Exception e){
            // On failure the hider is dropped, so releaseStatusBar will not touch a half-set-up
            // hider.
            statusBarHider = null;
            if ( logger.isDebugEnabled() ) logger.debug("Exception thrown while hiding Status bar ", e );
        }
    }

    /**
     * An intent with the UNLOCK_DEVICE action, delivered to the running instance, unlocks without
     * asking for the PIN. Any other action is ignored.
     */
    @Override
    public void onNewIntent(Intent intent){
        String action = intent.getAction();
        if (Actions.UNLOCK_DEVICE.equals(action)) {
            onUnlocked();
        }
    }

    /**
     * {@inheritDoc}
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    public Dialog onCreateDialog(int id) {
        // Only DIALOG_PROGRESS produces a dialog. currentDialog is overwritten even with null for
        // other ids, so the handler's checks see the latest result.
        Dialog dialog = null;
        switch(id) {
        case DIALOG_PROGRESS:
            dialog = createProgressDialog();
            break;
        }
        this.currentDialog = dialog;
        return dialog;
    }

    /**
     * {@inheritDoc}
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance(){
        // Keeps the running task across a configuration change. initViews picks it up again and
        // re-shows the progress dialog.
        return changePasswordTask;
    }

    protected boolean isDismissable() {
        return false;
    }

    /**
     * The dialog is indeterminate and cannot be cancelled, so the user cannot dismiss it while the
     * task runs. Its message is null unless getDialogMessage is overridden.
     */
    protected Dialog createProgressDialog(){
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getDialogMessage());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Init method containing default code for finding controls.
     */
    private void initViews(Bundle savedInstanceState) {

        // The layout must be set before any of the findViewById getters below are called.
        setContentView(getLayoutId());

        settings = AppSettings.getInstance(getApplicationContext());
        lastPassword = settings.getPin();
        unlockButton = getUnlockButton();
        mainMenuButton = getExtraButton();
        generalParagraph = getGeneralParagraph();
        pinEditText = getPinEditText();

        pinEditText.setOnKeyListener(new PinKeyListener());
        altEditText = getAltEditText();

        unlockLabel = getUnlockLabel();
        warningLabel = getWarningLabel();
        helpLabel = getHelpLabel();
        warningContainer = getWarningContainer();
        // Remaining attempts are keyed by the lock type, which is also the full count. The
        // comparison below treats "equal to the lock type" as no attempt used yet.
        failedAttempts = DeviceInfo.get(getApplicationContext( ) ).getRemainingAttempts(getLockType());

        if ( isPinRequired() ) {
            //no attempt used yet: show the plain PIN entry, otherwise show the warning
            if (failedAttempts == getLockType()) {
                showPinEntry();
            } else {
                updateWarningText();
            }
        }

        // This is non-null only when a task survived a configuration change through
        // onRetainNonConfigurationInstance.
        changePasswordTask = (ChangePasswordTask)getLastNonConfigurationInstance();
        if ( null != changePasswordTask ){
            showDialog(DIALOG_PROGRESS);
        }

        // Unregistered in onDestroy, so the listener does not outlive this activity.
        settings.registerOnSharedPreferenceChangeListener(this);

        unlockButton.setOnClickListener(
                new OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        //a blank PIN is reported, any other PIN is submitted
                        String pin = pinEditText.getText().toString();
                        // An empty PIN never starts a task. It only produces the blank-password
                        // toast through the handler.
                        if ( pin.length() == 0 ){
                            handler.sendEmptyMessage(BLANK_PASSWORD);
                        }else{
                            // A new task is created on each press because an AsyncTask can be
                            // executed only once. The field keeps it for retention and is cleared
                            // in notifyResult.
                            changePasswordTask = new ChangePasswordTask();
                            changePasswordTask.execute(pin);
                        }
                    }
                });

        // getExtraButton returns null by default. When a subclass supplies the button, it simply
        // triggers the unlock button's click.
        if ( null != mainMenuButton ) {
            mainMenuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    unlockButton.performClick();
                }

            });
        }

        // Consuming the long click stops the PIN field from opening its text selection and paste
        // actions.
        pinEditText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                return true;
            }
        });

        // Without an account name the body paragraph is hidden. Otherwise the name is formatted
        // into the body string.
        if (getAccountName() != null){
            generalParagraph.setText( getString(getLockBodyResId(), getAccountName()) );
            generalParagraph.setVisibility(View.VISIBLE);
        }else{
            generalParagraph.setVisibility(View.GONE);
        }
    }

    private Button mainMenuButton;

    /**
     * The button is shown and wired to the emergency dialer action only on devices that support
     * voice calls. Otherwise it is hidden.
     */
    private void updateEmergencyButton(){
        emergencyButton = getEmergencyButton();
        if (NetworkUtil.isVoiceCallSupported(getApplicationContext())){
            emergencyButton.setVisibility(View.VISIBLE);
            if ( null != emergencyButton ) {
                emergencyButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent("com.android.phone.EmergencyDialer.DIAL"));
                    }

                });
            }
        } else {
            emergencyButton.setVisibility(View.GONE);
        }
    }

    protected String getAccountName(){
        return settings.getEmail();
    }

    protected String getPassword(){
        return settings.getPin();
    }

    /**
     * Method to handle preference change to query and reload preferences
     * @param prefs the updated shared preferences
     * @param key the name of the preference that changed to get the value from
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key){
        // A change to the email key refreshes the body paragraph through the handler.
        if ( key == "email" ){
            handler.sendEmptyMessage(UPDATE_ACCOUNT_LABEL);
        }

        // A password change resets the PIN entry, and with it the attempt count, only when the
        // stored PIN actually differs from the last one seen.
        if ( key.trim().equals("password") && isPinRequired() && false == lastPassword.equals( settings.getPin() )){
            lastPassword = settings.getPin();
            handler.sendEmptyMessage(UPDATE_PIN_ENTRY);
        }
    }

    protected void onLayoutReady(){
    }

    /**
     * Method to dismiss the lock screen activity and set the appropriate state
     */
    protected void onUnlocked(){
        //clear the LockService state
        LockService.setLockMode(3);
        // LockService gets mode 3 and state "lock=off", and sendAck below reports exactly these
        // values.
        LockService.setLockState("lock=off");

        if ( isRestoreAllowed() ) {
            updateRecentEvent();
        }

        LockActivator.sendAck(getApplicationContext(),
                ServerActionUtil.getStatusName(LockService.getLockMode()),
                LockService.getLockState(),
                "");

        DeviceInfo mDeviceInfo = DeviceInfo.get(getApplicationContext());
        // Unlocking resets the remaining attempts to the full count for the lock type.
        mDeviceInfo.setRemainingAttempts(getLockType());

        settings.setLockStatus( 1 );

        if ( settings.isAlarmActive() ){
            com.renratro.android.common.util.DeviceUtil.updateAlarm(getApplicationContext(), -1);
        }

        // A pending activation is cleared before LockActivator.activate is called, so it runs once
        // per pending flag.
        if ( true == mDeviceInfo.isActivationPending() ){
            mDeviceInfo.setActivationPending(false);
            LockActivator.activate(getApplicationContext());
        }

        releaseStatusBar();

        // resolveOrDefault returns null when no service class is registered, and then the action
        // count is left as it is.
        Class<?> serviceClass = com.renratro.android.util.locator.ServiceLocator.getInstance().resolveOrDefault(ServiceBean.class, null);
        if ( null != serviceClass ){
            //clear action counter for the service class
            ActionCounter.clearCount(getApplicationContext(), serviceClass.getName());
        }

        // perform the restore if the settings request it
        if (0x10 == ( settings.getDeviceState() & 0x10 )) {

            Intent intent = new Intent(getApplicationContext(),
                    RestoreService.class);
            startService(intent);
            restoreRequested=true;
        }

        //clear the restore wipe info, because restore is either already requested, or
        //not necessary
        if ( false == restoreRequested ){
            ActionCounter.clearRestoreWipeInfo(getApplicationContext());
        }

        /** Make the alarm receiver active after turning off the Lock */
        Class<?> alarmReciever = com.renratro.android.util.locator.ServiceLocator.getInstance().resolve(BaseAlarmReceiver.class);

        // The alarm receiver is resolved through ServiceLocator and enabled again now that the
        // lock is off.
        AlarmScheduler.enableAlarmReceiver(getApplicationContext(), alarmReciever);

        // When bit 0x100 is set, the alarm screen starts instead of the finished screen, so at
        // most one of them is launched.
        if ((settings.getDeviceState() & 0x100) == 0x100) {
            startActivity(new Intent(this, getSoundAlarmClass()));
        } else if ( null != getFinishedActivityClass() ){
            Intent intent = new Intent(getApplicationContext(), getFinishedActivityClass());
            // LockFinishedActivity reads both extras: the restore flag lets its main-menu button
            // open the target with an automatic sync, and the source decides whether a survey is
            // shown.
            intent.putExtra("com.renratro.android.extra.show.restore.option", restoreRequested );
            intent.putExtra("com.renratro.android.extracommand.source", source);
            startActivity(intent);
        }

        // Saved values are written back before saveUserSettings(true) marks them as -1. In the
        // reverse order, -1 would be written to the system settings.
        restoreSystemSettings(-1);
        // Unlike the all-zero call in onResume, this call sets USB mass storage to 1 while ADB and
        // airplane mode stay 0.
        disableDeveloperSettings(0,1,0);
        saveUserSettings(true);
        LockService.notifyMonitor();

        Class<?> devAdminClass = ServiceLocator.getInstance().resolveOrDefault(DeviceManagerSettingsReceiver.class, null);

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(getApplicationContext(), devAdminClass);

        // The device is locked through DevicePolicyManager only when the admin component is
        // active, so without admin rights this step is skipped.
        if (AppUpdateChecker.isAdminActive(devicePolicyManager, adminComponent ) ){
            devicePolicyManager.lockNow();
        }

        // The device state is read again here, so the broadcast reflects any change to it since
        // onCreate.
        broadcastVendorLockState();
        finish();
    }

    /**
     * If the latest recent event is the wiped text, the combined wiped-and-unlocked entry is
     * added. Otherwise the plain unlocked entry is added.
     */
    private void updateRecentEvent() {
        //update the state in Recent Events
        AppCatalogPrefs appCatPrefs = AppCatalogPrefs.getInstance(getApplicationContext());
        String recentEventText = appCatPrefs.getRecentEvent();
        if ( null != recentEventText && recentEventText.equals(getWipedEventText()) ){
            appCatPrefs.addRecentEvent(getWipedUnlockedText());
        }else{
            appCatPrefs.addRecentEvent(getUnlockedText());
        }
    }

    /**
     * The field is cleared and a toast is shown on every wrong PIN, but the count drops only when
     * a PIN is required. For example, 5 becomes 4 and the warning shows 4.
     */
    protected void onWrongPassword() {
        pinEditText.setText("");
        ToastUtil.show(LockScreenActivity.this, getInvalidLoginResId());
        if (isPinRequired()) {
            failedAttempts--;
            updateWarningText();
        }
    }

    protected void updateWarningText() {
        warningContainer.setVisibility(View.VISIBLE);
        String warningText;
        // With one attempt left, the final warning is used when a subclass provides one. A
        // resource id of 0 falls back to the formatted count.
        if (failedAttempts == 1 && getFinalWarningResId() > 0){
            warningText = getString( getFinalWarningResId() );
        }
        else{
            warningText = getString(getUnlockWarningResId(), failedAttempts);
        }
        warningLabel.setText(warningText);
        DeviceInfo mDeviceInfo = DeviceInfo.get(getApplicationContext( ));
        // The count is saved in DeviceInfo, so initViews restores it after the activity is
        // recreated.
        mDeviceInfo.setRemainingAttempts(failedAttempts);

        // At zero, the PIN field, unlock button and warnings are hidden and the help label shows
        // the error text. The count is not reset here, so a recreated screen starts again with no
        // attempts left.
        if(failedAttempts == 0) {
            //hide everything and show error
            unlockLabel.setVisibility(View.GONE);
            warningContainer.setVisibility(View.GONE);
            getUnlockButton().setVisibility(View.GONE);
            pinEditText.setVisibility(View.GONE);
            helpLabel.setText(getErrorText());
        }
    }

    private static final String VENDOR_BROADCAST_LOCK_STATE = "asus.intent.action.apilock";
    private static final String VENDOR_BROADCAST_LOCK_DATA_KEY="lock";

    /**
     * Returning true consumes every key press and release, so keys such as back and volume never
     * reach their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Decides only which lock state string onResume reports to LockService.
     */
    protected boolean shouldUseRandomLock(){
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        disableDeveloperSettings(0,0,0);
        updateEmergencyButton();
        disableKeyguard();
        LockService.setLockMode(1);

        if ( shouldUseRandomLock() ) {
            LockService.setLockState("lockrandom=on");
        } else {
            LockService.setLockState("lock=on");
        }
    }

    @Override
    public void onStop(){
        super.onStop();

        //collapse the lock panel
        LockActivator.collapsePanel(getApplicationContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( shouldRestoreKeyguard() ){
            reenableKeyguard();
        }

        LockService.setLockMode(-1);
        LockService.setLockState(null);

        if ( ActionCounter.isLockActive( settings.getDeviceState() ) ){
            LockService.notifyMonitor();
        }
    }

    /**
     * When this returns false in a subclass, the keyguard stays disabled after the screen leaves
     * the foreground.
     */
    protected boolean shouldRestoreKeyguard() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        settings.unregisterOnSharedPreferenceChangeListener(this);
        LockService.notifyMonitor();
    }

    /**
     * Setting the flags to 0 undoes the flags set in hideStatusBar.
     */
    private void releaseStatusBar(){
        if ( null != statusBarHider ){
            statusBarHider.setFlags(0);
        }
    }

    private void refreshAccountLabel(){
        generalParagraph.setText(getString(getLockBodyResId(), settings.getEmail( ) ) );
    }

    /**
     * Resets the stored attempts to the full count and reads them back into failedAttempts, then
     * shows the entry controls and the help text.
     */
    protected void showPinEntry() {
        if (isPinRequired()) {
            DeviceInfo mDeviceInfo = DeviceInfo.get(getApplicationContext());
            mDeviceInfo.setRemainingAttempts(getLockType());
            failedAttempts = mDeviceInfo.getRemainingAttempts(getLockType());
            unlockLabel.setVisibility(View.VISIBLE);
            pinEditText.setVisibility(View.VISIBLE);
            getUnlockButton().setVisibility(View.VISIBLE);
            helpLabel.setText(getPasswordHelpText());
        }
    }

    /**
     * Uses the dedicated blank-password message when its resource id is positive, and falls back
     * to the invalid-login message otherwise.
     */
    protected void onBlankPassword() {
        pinEditText.setText("");

        if (getBlankPasswordResId() > 0){
            ToastUtil.show(LockScreenActivity.this, getBlankPasswordResId());
        }else{
            ToastUtil.show(LockScreenActivity.this, getInvalidLoginResId());
        }
    }


    /**
     * The KeyguardManager and its lock are created on the first call and reused afterwards. The
     * keyguard is disabled only while it is actually restricting input.
     */
    protected void disableKeyguard() {
        if ( null == keyguardManager ){
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock = keyguardManager.newKeyguardLock("keyguard_util");
        }

        if ( null != keyguardManager && null != keyguardLock ){
            if ( keyguardManager.inKeyguardRestrictedInputMode() ){
                keyguardLock.disableKeyguard();
            }
        }
    }

    /**
     * Does nothing if disableKeyguard never created the keyguard lock.
     */
    protected void reenableKeyguard(){
        if ( null != keyguardLock ){
            keyguardLock.reenableKeyguard();
        }
    }

    protected int getLayoutId(){
        return R.layout.layout_lock_screen;
    }

    protected Class<?> getFinishedActivityClass(){
        return com.renratro.android.util.locator.ServiceLocator.getInstance().resolve(LockFinishedActivity.class);
    }

    public boolean isLockEnabled() {
        return true;
    }

    protected boolean isPinRequired() {
        return true;
    }

    /**
     * Serves both as the key for the remaining-attempts lookup and as the full number of attempts,
     * here 5.
     */
    protected int getLockType() {
        return 5;
    }

    /**
     * Method to return the message to display in the progress dialog
     * @return the localized message for the dialog window to display
     */
    protected String getDialogMessage() {
        // Null by default, so the progress dialog shows no message unless a subclass overrides
        // this.
        return null;
    }

    /**
     * @return the unlock button on the layout
     */
    protected Button getUnlockButton() {
        return findViewById(R.id.phone_lock_unlock_button);
    }

    protected View getEmergencyButton(){
        return findViewById(R.id.phone_lock_emergency_button);
    }

    /**
     * @return the extra button on the layout
     */
    protected Button getExtraButton() {
        // Null by default, which leaves initViews with no extra button to wire.
        return null;
    }

    /**
     * @return the general paragraph on the layout
     */
    protected TextView getGeneralParagraph() {
        return findViewById(R.id.phone_lock_general_paragraph);
    }

    /**
     * @return the pin edit text on the layout
     */
    protected EditText getPinEditText() {
        return findViewById(R.id.phone_lock_edit_text_pin);
    }

    /**
     * @return the alt edit text on the layout
     */
    protected EditText getAltEditText() {
        // The returned field is stored in altEditText, but the code here never reads it.
        return null;
    }

    /**
     * @return the unlock label on the layout
     */
    protected TextView getUnlockLabel() {
        return findViewById(R.id.phone_lock_label_unlock);
    }

    /**
     * @return the warning text view on the layout
     */
    protected TextView getWarningLabel() {
        return findViewById(R.id.phone_lock_label_warning);
    }

    /**
     * @return the help text view on the layout
     */
    protected TextView getHelpLabel() {
        return findViewById(R.id.phone_lock_text_view_visit_site);
    }

    /**
     * @return the warning container on the layout
     */
    protected View getWarningContainer() {
        return findViewById(R.id.phone_lock_warning_view_child1);
    }

    /**
     * @return the resource ID of the body text for this lock screen.
     */
    protected int getLockBodyResId() {
        return R.string.lock_screen_body;
    }

    protected boolean isRestoreAllowed() {
        return true;
    }

    /**
     * @return the class that should be started to sound the annoying alarm.
     */
    protected Class<?> getSoundAlarmClass() {
        return com.renratro.android.util.locator.ServiceLocator.getInstance().resolve(SoundAlarmActivity.class);
    }

    protected String getWipedEventText(){
        return getString(R.string.recent_event_wiped);
    }

    protected String getWipedUnlockedText(){
        return getString(R.string.recent_event_wiped_and_unlocked);
    }

    protected String getUnlockedText(){
        return getString(R.string.recent_event_unlocked);
    }

    protected int getInvalidLoginResId(){
        return R.string.lock_screen_invalid_login;
    }

    protected int getFinalWarningResId(){
        return R.string.lock_screen_warning_final;
    }

    protected int getUnlockWarningResId(){
        return R.string.text_to_unlockWarning;
    }

    protected String getErrorText(){
        return AppStrings.getString(this, R.string.lock_screen_error);
    }

    protected String getPasswordHelpText(){
        return AppStrings.getString(this, R.string.lock_reset_password_help);
    }

    protected int getBlankPasswordResId(){
        return R.string.lock_screen_blank_password;
    }

    /**
     * Key listener for the PIN edit text.
     */
    private final class PinKeyListener extends com.renratro.android.common.listeners.BaseKeyListener {
        @Override
        protected boolean handleKeyDown(View v,
                                int keyCode, KeyEvent event) {
            boolean isHandled = true;
            // once any PIN character is entered, shift key focus to the unlock
            // button
            if (pinEditText.getText().length() > 0) {
                unlockButton.requestFocus();
            }
            isHandled = super.handleKeyDown(v, keyCode, event);
            return isHandled;
        }
        @Override
        protected boolean handleKeyUp(final View view, final int keyCode,
                final KeyEvent event) {
            // Key releases are always reported as handled.
            return true;
        }
    }

    /**
     * Submits the entered PIN as a new account password on a worker thread. The result is kept in
     * passwordChanged, which onPostExecute reads on the main thread.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, Void> {
        private boolean passwordChanged = false;

        @Override protected void onPreExecute() {
            // Runs on the main thread before the background work starts, and shows the progress
            // dialog through the handler.
            handler.sendEmptyMessage(PROGRESS_START);
        }

        @Override protected Void doInBackground(String... params) {
            return changePassword(params);
        }

        @Override protected void onPostExecute(Void result) {
            notifyResult(result);
        }

        protected Void changePassword(String ... params){
            //change the password through the account module
            AccountModule accountModule = (AccountModule) com.renratro.android.util.util.ModuleRegistry.getInstance()
                    .getModule( AccountModule.class );
            try{
                // The PIN is saved to settings only after changePassword returns without a
                // LoginException. A LoginException marks the attempt as failed.
                accountModule.changePassword(null, params[0], false);

                //if the password was successfully changed, save the pin number to settings
                settings.setPin(params[0]);
                passwordChanged = true;
            }catch(LoginException e){
                logger.error("Failed to change password", e);
                passwordChanged = false;
            }
            return null;
        }

        protected void notifyResult(Void result){
            if ( passwordChanged ){
                //remove the lock
                handler.sendEmptyMessage(SUCCESS);
            }else{
                //go back to password screen
                handler.sendEmptyMessage(FAIL);
            }
            // Clearing the field means a configuration change after this point does not show the
            // progress dialog again.
            changePasswordTask = null;
        }
    }

    /**
     * Created in onCreate, and every message in this class goes through it.
     */
    ScreenHandler handler;

    /** A second text under the body; none by default. */
    protected String getSecondaryText() {
        // Nothing in this class reads it.
        return null;
    }
}
