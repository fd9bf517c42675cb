/*
 * Runs the find-device screen. It shows whether location, buddy contacts and auto lock are set,
 * and walks the user through a chain of setup checks. When the activity is created, the fragment
 * collects missing permissions and either opens a permission guide for a result or goes straight
 * to the auto-lock guide. The guide's result, or onStart on a fresh start with permissions
 * granted, calls advanceCheckStage, which moves the checkStage field through the device admin or
 * uninstall protection stage, the GPS stage and the buddy stage; each dialog's buttons pick the
 * next stage. Between onStart and onStop, a GPS status listener, a location-settings content
 * observer and LiveData observers repaint the status rows on the UI thread.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.provision.ProvisionStore;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.DataStorageInitializer;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceAdminManager;
import com.ixsarix.utils.AutoLockUtils;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DeviceHelper;
import com.ixsarix.utils.LinkHelper;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;

/**
 * Sub-pane fragment that also receives GPS status callbacks. It registers itself as the listener
 * in onStart and onResume and removes itself in onStop.
 */
public class MissingDeviceFragment extends SubPaneFragment implements GpsStatus.Listener {

    private static final String TAG = "MissingDeviceFragment";
    /**
     * Request code for the permission guide launched by showPermissionGuide. onActivityResult
     * routes this code to handlePermissionGuideResult.
     */
    private static final int REQUEST_CODE_CHANGE_PERMISSIONS_LOCATION = 10002;
    /**
     * Request code for the auto-lock guide. onActivityResult only logs its result.
     */
    private static final int SHOW_AUTOLOCK_GUIDE_REQ_CODE = 1506;

    /**
     * Dialog ids passed to showDialog, dismissDialog and removeDialog. onCreateDialog builds a
     * dialog only for the first two ids, so any other id yields null.
     */
    private final int dialogDeviceAdmin = 1;
    private final int dialogGps = 2;
    private final int dialogBuddy = 3;

    /**
     * This field is static, so once onViewCreated switches it to the model-specific text, it keeps
     * that value for later instances of this fragment in the same process.
     */
    private static int contentResId = R.string.ws_missing_device_content;

    /**
     * Stages of the setup chain. advanceCheckStage treats invalid like deviceAdmin, and finished
     * matches no case, so the chain stops there.
     */
    private enum CheckStage {
        invalid, deviceAdmin, gps, buddy, finished,
    }
  
    private LocationManager locationManager;
    private View autoLockPane;

    /**
     * Current stage. setCheckStage, openBuddyListEditor and the dialog button handlers change it.
     */
    private CheckStage checkStage = CheckStage.invalid;
    /**
     * True while the chain runs on its own. A tap on the GPS row sets it false, so checkGpsStage
     * opens settings directly, and the dialog handlers end at finished instead of moving on.
     */
    private boolean continueChecks = true;
    /**
     * Set in onViewStateRestored. onStart begins the chain only on a fresh start, so rebuilding
     * from saved state does not replay the dialogs.
     */
    private boolean freshStart = true;
    /**
     * Becomes true when every permission from getPermissions2Check is held and draw-over-apps is
     * not needed, or after the runtime permission request calls back.
     */
    private boolean permissionsGranted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
       
        // Collects each permission not yet held. For example, if two permissions are checked and
        // one is held, missing ends with one entry.
        ArrayList<String> missing = new ArrayList();
        String[] permissions2Check = getPermissions2Check();
        for (String perm : permissions2Check) {
            if (!PermissionUtils.hasPermission(getActivity(), perm)) {
                missing.add(perm);
            }
        }
        if (missing.size() <= 0 && !needDrawOverApps()) {
            permissionsGranted = true;
        }
        

        // A launch flagged as self-launched skips the guides once. The extra is reset on the
        // activity's intent, so a later recreation of this fragment shows the guides again.
        boolean selfLaunch = false;
        if (activity != null) {
            Intent intent = activity.getIntent();
            selfLaunch = intent.getBooleanExtra("accessibility:self_launch", false);
            if (selfLaunch) {
                intent.putExtra("accessibility:self_launch", false);
            }
        }

        if (!selfLaunch) {
            if (!permissionsGranted) {
                // The guide returns through onActivityResult, which then continues the checks.
                showPermissionGuide(missing.toArray(new String[0]));
            } else {
                if (this.isAutoLockGuideNeeded()) {
                    if (Logger.isLoggable(TAG,Log.DEBUG))
                        Logger.debug(TAG, "No permissions to be taken. Launching Phone Auto Lock opt-in guide");
                    this.launchAutoLockGuide();
                }
            }
            
            
        }

    }

    /**
     * Returns false when no activity is attached, so callers need no null check of their own.
     */
    private boolean isAutoLockGuideNeeded() {
        if (getActivity() == null) {
            return false;
        }
        return AutoLockUtils.isGuideRequired(getActivity());
    }

    private void launchAutoLockGuide() {
        if (Logger.isLoggable(TAG,Log.DEBUG))
            Logger.debug(TAG,"Launching Phone Auto Lock opt-in guide");
        Intent i = QuaveVexIntents.VIEW_PHONE_AUTO_LOCK_GUIDE.getIntentObj(getActivity());
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the guide in the task instead of
        // stacking another one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, SHOW_AUTOLOCK_GUIDE_REQ_CODE);
    }


    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        // Sets the base class's feature key and layout attributes from this context.
        mAttrFeature = context.getString(R.string.feature_dp_mainpage);
        mAttrLayout = R.layout.missing_device;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for isGpsEnabled and for the listener registration. It is fetched here so that it
        // exists before onStart runs.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Hide locate button on Kindle Fire
        LinearLayout pane = view.findViewById(R.id.entryPane);
        View locate = pane.findViewById(R.id.dp_entry_locate);
        // Compares the model case-insensitively. On a match, the content text resource switches
        // and the locate entry is hidden; otherwise the entry is shown.
        if (locate != null && DeviceHelper.getDeviceModel().equalsIgnoreCase("Kindle Fire")) {
            contentResId = R.string.ws_missing_device_content_kindle_firstgen;
            locate.setVisibility(View.GONE);
        } else if (locate != null) {
            locate.setVisibility(View.VISIBLE);
        }

        TextView title = view.findViewById(R.id.pageTitle);
        if(title != null ) {
        	title.setText(R.string.ws_find_device_anti_theft);
        }
        // Add product name to the content.
        String productName =  ProductConfig.getString(getActivity(), "product_name");
        // Falls back to the app name from DataStorage when the product config gives a null or
        // empty name.
        if (TextUtils.isEmpty(productName)) {
            productName = DataStorage.getInstance(getActivity()).getAppName();
        }
        String siteName = getString(R.string.ws_missing_device_site);
        TextView summary = view.findViewById(R.id.pageSummary);
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        // Fills the content template with the product name and then the site name. The resulting
        // text goes into the span builder and is also handed to LinkHelper below.
        StringBuffer sb = new StringBuffer(StringFormatter.format(getString(contentResId), new String[]{productName, siteName}));
        ssb.append(sb);
        String url = null;

        // If the login URL needs a config-specific accessor, the call throws
        // UseConfigSpecificMethod, and a fixed portal address is used instead.
        try {
            ConfigManager cm = ConfigManager.getInstance(getActivity());
            url = cm.getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
        } catch (UseConfigSpecificMethod ex) {
            Logger.warn(TAG, "onViewCreated; ", ex);
            url = "https://portal.example";
        }
        LinkHelper linkHelper = new LinkHelper(getActivity());
        // Passes the site name, the full text, the URL and the builder to LinkHelper. Setting
        // LinkMovementMethod lets any clickable spans in the text respond to taps.
        linkHelper.addLink(summary, siteName, sb.toString(), url, ssb);
        summary.setMovementMethod(LinkMovementMethod.getInstance());

        if (summary != null) {
            summary.setText(ssb);
        }

        TextView chargeWarning = view.findViewById(R.id.dataChargeWarnning);
        ConfigManager cm = ConfigManager.getInstance(getActivity());
        // The warning shows only when the config enables it and the device reports telephony. For
        // example, a device without telephony hides it even when the warning is enabled.
        if (null != chargeWarning && null != cm) {
            boolean hasPhone = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            chargeWarning.setVisibility((cm.isDataChargeWarningEnabled() && hasPhone) ? View.VISIBLE : View.GONE);
        }

        View gpsPane = getView().findViewById(R.id.gps_statePane);
        TextView gpsView = getView().findViewById(R.id.gps_state);
        ImageView gpsIndicator = getView().findViewById(R.id.gps_indicator);

        View buddyPane = getView().findViewById(R.id.buddy_statePane);
        ImageView buddyIndicator = getView().findViewById(R.id.buddy_indicator);

        autoLockPane = getView().findViewById(R.id.auto_lock_statePane);
     

        // The GPS row reacts to input only if the device has GPS and location tracking is enabled.
        // Otherwise its text and indicator are hidden.
        boolean isGpsCapable = CommonPhoneUtils.hasGps(getActivity());
        if (isGpsCapable && WSFeatureConfig.ETrack_Location.isEnabled(getActivity())) {
            gpsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap runs the GPS check outside the automatic chain. With continueChecks
                    // false, checkGpsStage opens location settings when GPS is off, instead of
                    // showing the dialog, and never advances the stage.
                    continueChecks = false;
                    checkGpsStage(continueChecks);
                }
            });

            gpsPane.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Does the same for the D-pad center key, acting only on key release so that
                    // one press fires once. Other keys fall through to default handling.
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                            && (KeyEvent.ACTION_UP == event.getAction())) {
                        continueChecks = false;
                        checkGpsStage(continueChecks);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            gpsView.setVisibility(View.GONE);
            gpsIndicator.setVisibility(View.GONE);
        }

        boolean hasBuddyStorage = DataStorageInitializer.isInitialized(getActivity());
        // The buddy row is offered only when the app is not provisioned, buddy storage is not
        // initialized and SMS-based tracking is available. Otherwise the row and its indicator are
        // hidden.
        if (!isProvisioned() && !hasBuddyStorage && isTrackingAvailable()) {
            buddyPane.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBuddyListEditor();
                }
            });
        } else {
            buddyPane.setVisibility(View.GONE);
            buddyIndicator.setVisibility(View.GONE);
        }

        // Paints the initial states now that the views and the location manager are set.
        refreshStates();
    }

  
    /**
     * Provisioned mode as reported by DataStorage. It decides lock setup, buddy availability and
     * how the server link opens.
     */
    private boolean isProvisioned() {
        return DataStorage.getInstance(getActivity()).usesProvisioningId();
    }

    /**
     * Lock setup is pending only for provisioned installs on a device with no screen lock.
     * onResume then hides the auto-lock row.
     */
    private boolean isLockSetupPending() {
        return (isProvisioned() && !CommonPhoneUtils.isLockScreenSet(getActivity()));
    }

  
    /**
     * Requires both device support and the feature flag. Returns false when detached.
     */
    private boolean isAutoLockEnabled() {
        if (getActivity() == null) {
            return false;
        }
        
        return AutoLockUtils.isDeviceSupported(getActivity()) && AutoLockUtils.isFeatureEnabled(getActivity());
    }

    private void launchLockSettings() {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "Launching Lock settings");
        Intent i = QuaveVexIntents.VIEW_LOCK_SETTINGS.getIntentObj(getActivity());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            // Any exception from the lookup, including the not-found case, counts as not
            // installed.
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries the first browser package, then the second, each with an explicit activity class.
     * Returns null if neither is installed, and the caller then falls back to a plain VIEW intent.
     */
    private Intent buildBrowserIntent() {
        String chrome = "com.android.chrome";
        String defBrowser = "com.android.browser";
        Intent intent = null;
        if (isPackageInstalled(chrome)) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(chrome, chrome + ".Main");
        } else if (isPackageInstalled(defBrowser)) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(defBrowser, defBrowser + ".BrowserActivity");
        }

        return intent;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A non-null bundle means the view is being rebuilt from saved state, so freshStart
        // becomes false and onStart skips starting the chain.
        if (savedInstanceState != null) {
            // this is not a fresh start
            freshStart = false;
        } else {
            freshStart = true;
        }
        Logger.debug(TAG,"onViewStateRestored() ======");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(TAG,"onStart() ======");

        if (locationManager != null) {
            // Registering the GPS listener throws SecurityException without location permission, and UnsupportedOperationException from Android 11 on.
            // It is caught so the screen still starts.
            try {
                locationManager.addGpsStatusListener(this);
            } catch (SecurityException | UnsupportedOperationException se) {
                Logger.warn(TAG, "", se);
            }
        }

        Activity activity = getActivity();
        // Observes the secure location-providers setting, so switching location on or off in
        // system settings calls refreshStates. The observer runs on the handler from
        // BackgroundExecutor, and each update method posts its view work with runOnUiThread.
        activity.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, locationObserver);

        int version = CommonPhoneUtils.getSdkVersion(activity);
        // Admin state is observed only when the SDK version is at least 8. onStop removes the
        // observer under the same condition, so registration and removal stay paired.
        if (version >= 8) {
            DeviceAdminManager.getInstance(activity).getAdminStateLiveData().observe(this, featureObserver);
        }

        // Settings LiveData is watched only in non-provisioned mode. Both LiveData sources share
        // featureObserver, and observing with this fragment ties them to its lifecycle.
        if (!DataStorage.getInstance(activity).usesProvisioningId()) {
            DataStorage.getInstance(activity).getSettingsLiveData().observe(this, featureObserver);
        }

        refreshStates();

        // Only a fresh start with all permissions granted begins the chain here. Otherwise
        // handlePermissionGuideResult may begin it when the guide returns.
        if (permissionsGranted && freshStart) {
            advanceCheckStage();
            if (isAutoLockGuideNeeded()) {
                launchAutoLockGuide();
            }
            
            
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHANGE_PERMISSIONS_LOCATION) {
            try {
                // Any failure while handling the guide result is logged rather than propagated.
                handlePermissionGuideResult(resultCode);
                
            } catch (Exception e) {
                Logger.warn(TAG, "error", e);
            }
        } else if (requestCode == SHOW_AUTOLOCK_GUIDE_REQ_CODE) {
            if (Logger.isLoggable(TAG,Log.DEBUG))
                Logger.debug(TAG,"Auto Lock opt-in shown");
        }
    }
    


 

    /**
     * On RESULT_OK, the denied permissions are reported and a runtime request runs. Its callback
     * sets permissionsGranted to true whatever was denied, and the chain waits if draw-over-apps
     * is still needed. Any other result skips the request and goes straight to the auto-lock guide
     * and the checks.
     */
    private void handlePermissionGuideResult(int resultCode) {
        final Activity activity = getActivity();
        if (activity == null) return;
        if (resultCode == Activity.RESULT_OK) {
            // Reports the permissions still denied before the runtime request, with no never-ask
            // flags.
            PermissionUtils.reportPermissions(activity,"Find Device", PermissionUtils.getDeniedPermissions(activity, getPermissions2Check()), null);
            // The cast expects the host to be a BaseActivity, whose requestPermissions takes a
            // listener. A ClassCastException here is caught by onActivityResult.
            BaseActivity base = (BaseActivity)activity;
            base.requestPermissions(getPermissions2Check(), new BaseActivity.PermissionResultListener() {
                @Override
                public void onRequestPermissionsResult(String[] allPermissions, boolean[] result,
                                                       String[] deniedPermissions, boolean[] isDeniedNeverAsk) {
                    PermissionUtils.reportPermissions(activity.getApplicationContext(), "Find Device", deniedPermissions, isDeniedNeverAsk);
                    permissionsGranted=true;
                    if(needDrawOverApps()) {
                        // A separate screen requests draw-over-apps. The chain is not advanced in
                        // this branch.
                        requestDrawOverAppsPermission(activity);
                    } else {
                        if (isAutoLockGuideNeeded()) {
                            launchAutoLockGuide();
                        }
                        advanceCheckStage();
                    }


                }
            });
        } else {
            if (isAutoLockGuideNeeded()) {
                launchAutoLockGuide();
            }
            advanceCheckStage();
        }
    }


    /**
     * Logs an analytics event, then opens the draw-over-apps request screen. Any failure is logged
     * and not rethrown.
     */
    private void requestDrawOverAppsPermission(Activity activity) {
        try {
            Analytics ana = new Analytics();
            ana.trackEvent(activity, "Draw Over Apps", "Find Device");
            Intent drawOverOtherApp = QuaveVexIntents.DRAW_OVER_OTHER_APPS_REQUEST_ACTION.getIntentObj(activity);
            drawOverOtherApp.putExtra("permissionFeature", " Find Device");
            activity.startActivity(drawOverOtherApp);
        } catch (Exception ex) {
            Logger.warn(TAG, "error", ex);
        }
    }

    private void showPermissionGuide(String[] missing) {
        
        if (getActivity() == null) {
            return;
        }
        // Holds true when draw-over-apps is not needed, so the size gains one when it is needed.
        // For example, one missing permission plus draw-over-apps gives 2 and selects the plural
        // description.
        boolean needsDrawOverOtherApps = !needDrawOverApps();
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.ws_missing_device_permission_title));
        int size = missing.length;
        if (!needsDrawOverOtherApps){
            size++;
        }
        if (size > 1){
            args.putString("description", getString(R.string.ws_missing_device_permission_desc));
        } else {
            args.putString("description", getString(R.string.ws_missing_device_permission_desc_one));
        }
        args.putStringArray("permissions", missing);
        args.putString("Trigger", "Find Device");
        // The extra is true exactly when needDrawOverApps returned true.
        args.putBoolean("draw_over_other_apps", !needsDrawOverOtherApps);
        
        // The guide is resolved by action string through IntentFactory. Its result comes back
        // under REQUEST_CODE_CHANGE_PERMISSIONS_LOCATION.
        Intent permissions = IntentFactory.createIntent(getActivity(), "mcafee.vzw.intent.action.permission_guide");
        permissions.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        permissions.putExtras(args);
        startActivityForResult(permissions, REQUEST_CODE_CHANGE_PERMISSIONS_LOCATION);
        // Reports the slide-up screen view after the guide is launched.
        reportPermissionsSlideUp(getActivity());
    }

    /**
     * Sends a screen report only when the report session is enabled.
     */
    private void reportPermissionsSlideUp(Context ctx) {
        ReportSession session = new ReportSessionImpl(ctx);
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("screen");
            report.putField("screen", "Find Device - Permissions Slide-up");
            report.putField("feature", "Security");
            session.send(report);
            Logger.debug("REPORT", "reportScreenFindPermissionsSlideUp");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (locationManager != null) {
            try {
                // Registers the GPS listener again, with the same handling of the two exceptions
                // as in onStart.
                locationManager.addGpsStatusListener(this);
            } catch (SecurityException | UnsupportedOperationException se) {
                Logger.warn(TAG, "", se);
            }
        }

     
        // Runs on every resume, so returning from settings updates the row. The row is hidden
        // while lock setup is pending or auto lock is unavailable; otherwise it is shown,
        // refreshed and set to open lock settings on tap.
        if (isLockSetupPending() || !isAutoLockEnabled()) {
            autoLockPane.setVisibility(View.GONE);
        } else {
            autoLockPane.setVisibility(View.VISIBLE);
            updateAutoLockState();
            autoLockPane.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchLockSettings();
                }
            });
        }

        
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(TAG,"onStop() ======");

        // Undoes the onStart registrations under the same conditions. Only
        // UnsupportedOperationException is caught when removing the GPS listener.
        if (locationManager != null) {
            try {
                locationManager.removeGpsStatusListener(this);
            } catch (UnsupportedOperationException ex) {
                Logger.warn(TAG, "", ex);
            }
        }

        Activity activity = getActivity();
        activity.getContentResolver().unregisterContentObserver(locationObserver);
        int version = CommonPhoneUtils.getSdkVersion(activity);
        if (version >= 8) {
            DeviceAdminManager.getInstance(activity).getAdminStateLiveData().removeObserver(featureObserver);
        }

        if (!DataStorage.getInstance(activity).usesProvisioningId()) {
            DataStorage.getInstance(activity).getSettingsLiveData().removeObserver(featureObserver);
        }

    }


    /**
     * Resets continueChecks to true and acts on the current stage. For invalid and deviceAdmin,
     * old admin mode goes to the device-admin check; otherwise the chain goes straight to the GPS
     * stage. gps runs checkGpsStage, and buddy marks the chain finished. Example: from invalid
     * with old admin mode off, requestGpsStage sets gps and recurses into checkGpsStage; with GPS
     * already on, that sets buddy, and the recursion ends at finished.
     */
    private void advanceCheckStage() {
        continueChecks = true;
        switch (checkStage) {
            case invalid:
            case deviceAdmin:
                if (ConfigManager.getInstance(getActivity().getApplicationContext()).isOldDeviceAdministrator()) {
                    checkUninstallProtection(continueChecks);
                } else {
                    requestGpsStage(continueChecks);
                }
                break;
            case gps:
                checkGpsStage(continueChecks);
                break;
            case buddy:
                checkStage = CheckStage.finished;
                break;
            
        }
    }

    /**
     * Each stage change made through here runs advanceCheckStage again at once. The chain
     * therefore recurses until a stage shows a dialog or reaches finished.
     */
    private void setCheckStage(CheckStage stage) {
        checkStage = stage;
        advanceCheckStage();
    }

    /**
     * Moves to the GPS stage only when the chain is going forward. With false, the stage is left
     * as it is.
     */
    private void requestGpsStage(boolean forward) {
        if (forward)
            setCheckStage(CheckStage.gps);
    }

    /**
     * Checks device admin in old device administrator mode, otherwise shows the uninstall protection screen.
     *
     * @param forward whether the checks should move on to the next stage
     */
    private void checkUninstallProtection(boolean forward) {
        if (ConfigManager.getInstance(getActivity().getApplicationContext()).isOldDeviceAdministrator()) {
            checkDeviceAdminStage(forward);
        } else {
            // This branch leaves checkStage unchanged, so the chain pauses here.
            sendUninstallProtectionBroadcast();
        }
    }

    /**
     * Starts an activity by action and passes a dialog id. The id tells that screen whether
     * protection is already active or still needs setup.
     */
    private void sendUninstallProtectionBroadcast() {
        Activity activity = getActivity();
        Intent intent = new Intent("com.ixsarix.show_uninstall_protection");
        if (DeviceAdminManager.getInstance(activity).isAdminActive()) {
            intent.putExtra("uninstall.protection.dialog.id", Constants.DialogID.UNINSTALL_PROTECTION_ACTIVATED.getID());
        } else {
            intent.putExtra("uninstall.protection.dialog.id", Constants.DialogID.UNINSTALL_PROTECTION_SET_UP.getID());
        }
        activity.startActivity(intent);
    }

    private void checkDeviceAdminStage(boolean forward) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        int version = CommonPhoneUtils.getSdkVersion(activity);
        // SDK version 7 or lower skips the admin check and moves on to GPS.
        if (version <= 7) {
            requestGpsStage(forward);
            return;
        }

        if (DeviceAdminManager.getInstance(activity).isAdminActive()) {
            // An active admin closes any admin dialog still showing before the chain moves on.
            dismissDialog(dialogDeviceAdmin);

            requestGpsStage(forward);
            return;
        }

        // When the config's device check passes and the lock feature is enabled, the forward chain
        // shows the admin dialog, while a direct call requests activation at once. Any other case
        // moves on to GPS.
        if (ConfigManager.getInstance(activity.getApplicationContext()).isNotAmazonOrKindle()
                && WSFeatureConfig.ELock_Device.isEnabled(activity)) {
            if (forward)
                showDialog(dialogDeviceAdmin);
            else
                DeviceAdminManager.getInstance(activity).requestActivation(activity);
        } else {
            requestGpsStage(forward);
        }
    }

    /**
     * In the forward chain, a device without GPS, GPS already on, or location tracking disabled
     * each moves on to the buddy stage. Only GPS off with tracking on stops at the GPS dialog.
     * With go false, nothing advances, and GPS off opens location settings directly.
     */
    private void checkGpsStage(boolean go) {
        Activity activity = getActivity();
        if (activity == null) return;
        if (!CommonPhoneUtils.hasGps(activity)) {
            if (go)
                setCheckStage(CheckStage.buddy);
            return;
        }

        if (isGpsEnabled()) {
            if (go)
                setCheckStage(CheckStage.buddy);

            return;
        }
        
        if (!WSFeatureConfig.ETrack_Location.isEnabled(activity)) {
            if (go)
                setCheckStage(CheckStage.buddy);
            return;
        }

        if (go) {
            showDialog(dialogGps);
        } else {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            try {
                startActivity(intent);
            } catch (Exception ex) {
                // If no settings activity can be started, the failure is logged, not thrown.
                if (Logger.isLoggable(TAG, Log.WARN))
                    Logger.warn(TAG, "start activity :" + intent.getAction() + "..failed");
            }
        }
    }

    private void openBuddyListEditor() {
        // Ends the chain before anything else, so a tap on the buddy row also stops later
        // automatic checks.
        checkStage = CheckStage.finished;

        Activity activity = getActivity();
        int buddyCount = DataStorage.getInstance(activity).getBuddyCount();
        boolean hasBuddyStorage = DataStorageInitializer.isInitialized(activity);
        // Rechecks the conditions that made the row visible, and opens the editor only when no
        // buddies exist yet. With one or more buddies, the tap only ends the chain.
        if (!isProvisioned() && !hasBuddyStorage && buddyCount <= 0 && isTrackingAvailable()) {
            startActivity(QuaveVexIntents.EDIT_BUDDY_LIST.getIntentObj(activity).putExtra(
                    "com.ixsarix.edit_buddy_notify", false));
        }
    }

    /**
     * Builds a warning dialog from the shared popup layout. The id picks the title, summary, state
     * tip and buttons. Unknown ids return null.
     */
    private Dialog buildDialog(int id) {
        final Context context = getActivity();
        AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(context);

        builder.setIcon(0);
        // The dialog is not cancelable, so only one of its button handlers closes it and updates
        // the stage.
        builder.setCancelable(false);
      
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dp_popup_warn, null);
        builder.setView(dialogView);

        final TextView summary = dialogView.findViewById(R.id.dp_warn_summary);
        final TextView tip = dialogView.findViewById(R.id.dp_warn_tip);

        switch (id) {
            case dialogDeviceAdmin: {
                builder.setTitle(R.string.ws_dp_warn_title_activate_admin);
                summary.setText(StringFormatter.format(context.getString(R.string.ws_dp_warn_summary_activate_admin),
                        new String[]{DataStorage.getInstance(context).getAppName()}));
              
                // Pick the state prefix by device administrator mode.
                int stringId = -1;
                if (ConfigManager.getInstance(getActivity().getApplicationContext()).isOldDeviceAdministrator()) {
                    stringId = R.string.ws_dp_state_deviceadmin_prefix;
                } else {
                    stringId = R.string.ws_dp_state_uninstall_protection_prefix;
                }
                // The tip is HTML: a plain prefix followed by the word for off in the reminder
                // color. The mask drops the alpha byte so that %06X prints six hex digits; for
                // example, a color int 0xFFAABBCC gives AABBCC.
                String state = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
                        getActivity().getString(stringId),
                        getActivity().getResources().getColor(R.color.text_reminder) & 0x00FFFFFF,
                        getActivity().getString(R.string.state_off));
                tip.setText(Html.fromHtml(state));

                builder.setPositiveButton(R.string.ws_goto_setting, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(dialogDeviceAdmin);
                        DeviceAdminManager.getInstance(context).requestActivation(getActivity());

                        // Records the next stage without running it, so the chain continues only
                        // when advanceCheckStage is called again.
                        if (continueChecks)
                            checkStage = CheckStage.gps;
                        else
                            checkStage = CheckStage.finished;
                    }
                });

                builder.setNegativeButton(R.string.ws_do_later, 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(dialogDeviceAdmin);

                        // Postponing moves straight on to the GPS stage when the chain is running.
                        // In a direct check, the dialog just closes.
                        if (continueChecks)
                            setCheckStage(CheckStage.gps);
                    }
                });

                return builder.create();
            }
            case dialogGps: {
                builder.setTitle(R.string.ws_dp_warn_title_turn_on_gps);
                summary.setText(Html.fromHtml(getActivity().getString(R.string.ws_dp_warn_summary_turn_on_gps)));

                String state = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
                        getActivity().getString(R.string.ws_dp_state_gps_prefix),
                        getActivity().getResources().getColor(R.color.text_reminder) & 0x00FFFFFF,
                        getActivity().getString(R.string.state_off));
                tip.setText(Html.fromHtml(state));

                builder.setPositiveButton(R.string.ws_dp_goto_setting_gps, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(dialogGps);
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        try {
                            startActivity(intent);
                        } catch (Exception ex) {
                            if (Logger.isLoggable(TAG, Log.WARN))
                                Logger.warn(TAG, "start activity :" + intent.getAction() + "..failed");
                        }

                        // Records buddy as the next stage without running it. In a direct check,
                        // the chain ends at finished.
                        if (continueChecks)
                            checkStage = CheckStage.buddy;
                        else
                            checkStage = CheckStage.finished;
                    }
                });

                builder.setNegativeButton(R.string.ws_do_later, 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(dialogGps);

                        // Postponing continues to the buddy stage, which then marks the chain
                        // finished.
                        if (continueChecks)
                            setCheckStage(CheckStage.buddy);
                    }
                });

                return builder.create();
            }
            default:
                break;
        }

        return null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds dialogs only for the two warning ids. Any other id gets null.
        switch (id) {
            case dialogDeviceAdmin:
            case dialogGps:
                return buildDialog(id);
            default:
                break;
        }
        return null;
    }

    /**
     * Updates each status row only when its feature is available. Each update posts its view work
     * to the UI thread, so observers on other threads can call this.
     */
    private void refreshStates() {
        if (isTrackingAvailable()) {
            updateBuddyState();
        }

        if (WSFeatureConfig.ETrack_Location.isEnabled(getActivity())) {
            updateGpsState();
        }
        if(isAutoLockEnabled()){
            updateAutoLockState();
        }
    }
    
    private void updateAutoLockState() {
        
        // Reads the stored auto-lock flag. On shows the on word in the safe color at Safe level;
        // off shows the off word in the reminder color at Reminding level. Both cases use the
        // arrow drawable.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
       
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Reads the activity again inside the runnable, because the fragment can detach
                // between posting and running.
                Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                boolean isAutoLockEnabled = DataStorage.getInstance(activity).isAutoLockEnabled();
                ImageView autoLockImg = getView().findViewById(R.id.auto_lock_indicator);
                TextView autoLock = getView().findViewById(R.id.auto_lock_state);

                int stringId = R.string.state_on;
                RiskLevel level = RiskLevel.Safe;

                int buddyTextColor = R.color.text_safe;
                int drawable = R.drawable.ic_right_arrow;
                if (!isAutoLockEnabled) {
                    stringId = R.string.state_off;
                    drawable = R.drawable.ic_right_arrow;
                    level = RiskLevel.Reminding;
                    buddyTextColor = R.color.text_reminder;
                }
                String state = String.format("<font>%s</font><font color=\"#%06X\">%s  </font>",
                        activity.getString(R.string.ws_auto_lock_state_prefix),
                        activity.getResources().getColor(buddyTextColor) & 0x00FFFFFF,
                        activity.getString(stringId));

                autoLock.setText(Html.fromHtml(state));
                CommonPhoneUtils.setCompoundDrawables(autoLock, 0, 0, drawable, 0);
                // The indicator drawable is picked by image level, which is the ordinal of the
                // RiskLevel.
                autoLockImg.setImageLevel(level.ordinal());
            }
        });
        
    }
    
    /**
     * A count of 0 or below keeps Reminding level, the buddy-count color and an arrow. A count of
     * 1 or more switches to Safe level, the safe color and no drawable.
     */
    private void updateBuddyState() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                int buddyCount = DataStorage.getInstance(activity).getBuddyCount();
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "updateBuddyState() buddyCount: " + buddyCount);
                }
                
                ImageView buddyImg = getView().findViewById(R.id.buddy_indicator);
                TextView buddyState = getView().findViewById(R.id.buddy_state);
                String state;
                RiskLevel level = RiskLevel.Reminding;
                int buddyTextColor = R.color.find_device_buddycount_color;
                int drawable = R.drawable.ic_right_arrow;
                // The plural form is chosen by count, and the count is then filled into it. For
                // example, 3 picks the plural form and inserts 3.
                String buddyStateString = activity.getResources().getQuantityString(R.plurals.ws_dp_state_buddy, buddyCount);
                if (buddyCount <= 0) {
                    buddyStateString = StringFormatter.format(buddyStateString, new String[]{String.valueOf(buddyCount)});
                    state = String.format("<font color=\"#%06X\">%s  </font>",
                            activity.getResources().getColor(buddyTextColor) & 0x00FFFFFF,
                            buddyStateString);
                } else {
                    level = RiskLevel.Safe;
                    buddyTextColor = R.color.text_safe;
                    drawable = 0;
                    // The one-buddy and many-buddy branches build the same markup, because the
                    // plural resource already supplies the wording.
                    if (buddyCount == 1) {
                        buddyStateString = StringFormatter.format(buddyStateString, new String[]{String.valueOf(buddyCount)});
                        state = String.format("<font color=\"#%06X\">%s</font>",
                                activity.getResources().getColor(buddyTextColor) & 0x00FFFFFF,
                                buddyStateString);
                    } else {
                        buddyStateString = StringFormatter.format(buddyStateString, new String[]{String.valueOf(buddyCount)});
                        state = String.format("<font color=\"#%06X\">%s</font>",
                                activity.getResources().getColor(buddyTextColor) & 0x00FFFFFF,
                                buddyStateString);
                    }
                }
                buddyImg.setImageLevel(level.ordinal());
                buddyState.setText(Html.fromHtml(state));
                CommonPhoneUtils.setCompoundDrawables(buddyState, 0, 0, drawable, 0);
            }
        });
    }

    /**
     * GPS on shows the on word in the safe color with no drawable. GPS off shows the off word in
     * the reminder color, at Reminding level, with an arrow drawable.
     */
    private void updateGpsState() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                int buddyTextColor = R.color.text_safe;
                RiskLevel level = RiskLevel.Safe;
                String state;
                int drawable = 0;
                int stringId = R.string.state_on;
                
                if (!isGpsEnabled()) {
                    stringId = R.string.state_off;
                    buddyTextColor = R.color.text_reminder;
                    level = RiskLevel.Reminding;
                    drawable = R.drawable.ic_right_arrow;
                }

                state = String.format("<font>%s</font><font color=\"#%06X\">%s  </font>",
                        activity.getString(R.string.ws_dp_state_gps_prefix),
                        activity.getResources().getColor(buddyTextColor) & 0x00FFFFFF,
                        activity.getString(stringId));
                ImageView gpsImg = getView().findViewById(R.id.gps_indicator);
                TextView gpsState = getView().findViewById(R.id.gps_state);
                gpsState.setText(Html.fromHtml(state));
                CommonPhoneUtils.setCompoundDrawables(gpsState, 0, 0, drawable, 0);
                gpsImg.setImageLevel(level.ordinal());
            }
        });
    }
  

    /**
     * Returns false when the device lacks GPS or the location manager is not set yet, for example
     * before onViewCreated.
     */
    private boolean isGpsEnabled() {
        boolean enabled = false;
        if (CommonPhoneUtils.hasGps(getActivity()) && locationManager != null) {
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return enabled;
    }


    @Override
    public void onGpsStatusChanged(int event) {
        // Only start, stop and first-fix events repaint the GPS row. Satellite status events are
        // ignored.
        if (event == GpsStatus.GPS_EVENT_STARTED || event == GpsStatus.GPS_EVENT_STOPPED
                || event == GpsStatus.GPS_EVENT_FIRST_FIX) {
            updateGpsState();
        }
    }

 
    
    /**
     * Registered in onStart and removed in onStop for the location-providers setting. Any change
     * repaints every row whose feature is available.
     */
    private final ContentObserver locationObserver = new ContentObserver(BackgroundExecutor.getHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshStates();
        }
    };

    /**
     * Shared by the admin-state and settings LiveData. The value is ignored, and the rows are read
     * again.
     */
    private final Observer<Boolean> featureObserver = new Observer<Boolean>() {

        @Override
        public void onChanged(Boolean value) {
            refreshStates();
        }
    };

    /**
     * Tracking needs SMS commands allowed plus SIM or location tracking enabled. Returns false
     * when detached.
     */
    private boolean isTrackingAvailable() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        return ConfigManager.getInstance(getActivity()).allowSmsCommands() &&
                (WSFeatureConfig.ETrack_SIM.isEnabled(getActivity())
                        || WSFeatureConfig.ETrack_Location.isEnabled(getActivity()));
    }

    /**
     * Opens the login URL. Provisioned or isMssb installs pass the provisioning id along, and
     * other installs open the URL plainly. A failed config-specific lookup is only logged.
     */
    private ClickableSpan serverLinkSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {

            try {
                String url = ConfigManager.getInstance(getActivity()).getConfig(
                        ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();

                Intent intent = null;
                if (DataStorage.getInstance(getActivity()).usesProvisioningId() || ConfigManager.getInstance(
                        getActivity()).isMssb()) {
                    String pid = ProvisionStore.getString(getActivity(),"provisioning_id");
                    intent = buildBrowserIntent();
                    if (intent == null) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        // With no explicit browser, the id is appended to the query. A URL without
                        // a question mark gets ?pid= plus the id, and one that already has one
                        // gets &pid= plus the id.
                        url += (url.contains("?")) ? ("&pid=" + pid) : ("?pid=" + pid);
                    } else {
                        Bundle headers = new Bundle();
                        headers.putString("pid", pid);
                        // With an explicit browser, the id goes in a header bundle instead, and
                        // the URL stays unchanged.
                        intent.putExtra(Browser.EXTRA_HEADERS, headers);
                    }

                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                }

                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (UseConfigSpecificMethod ex) {
                Logger.debug(TAG, "Exception while retrieving server url. So setting Acme home as https://portal.example");
            }
        }
    };

    /**
     * Feature keys for the base class: four from resources and one literal. Returns an empty array
     * when detached.
     */
    @Override
    protected String[] getFeatures() {
        Activity activity = getActivity();
        if (activity == null)
            return new String[0];

        return new String[]{
                activity.getString(R.string.feature_track),
                activity.getString(R.string.feature_lock),
                activity.getString(R.string.feature_wipe),
                activity.getString(R.string.feature_mugshot),
                "ws.track.sim"
        };
    }

}
