/*
 * Shows an onboarding screen of permission rows, each with a checkbox. The rows are
 * accessibility-based monitoring, usage access, draw over apps, the sticky notification channel
 * and location. Checking a box whose grant is missing starts that grant's flow: a system settings
 * screen, a request activity, the MonitorChecker or the runtime dialog. onResume reads every grant
 * back into the boxes, locks granted ones and updates the proceed button, and it jumps to the
 * dashboard when everything needed is already held. Results come back through
 * onRequestPermissionsResult for location and onCustomActivityResult for notification settings,
 * and a monitor policy listener (registered in onResume, removed in onDestroy) relaunches this
 * screen. Rows are hidden by API level: accessibility and usage below Lollipop, draw overlay below
 * M, and notification and location below O.
 */
package com.quavevex.suite.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.analytics.Analytics;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MessageToast;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.mms.resources.R;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.MonitorChecker;
import com.zenrivio.monitor.MonitorRegistry;
import com.zenrivio.notificationtray.StickyNotificationHelper;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.widget.ImageButton;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.StringFormatter;

public class OnBoardingPermissionsActivity extends BaseActivity implements ActionBarListener, ActivityPlugin {

    /**
     * Log tag; every Logger.debug call here is guarded by isLoggable on it.
     */
    private static final String TAG = OnBoardingPermissionsActivity.class.getCanonicalName();

    TextView accessibilityHeader;
    TextView appUsageHeader;
    TextView drawTitle;
    TextView accessibilityContent;
    TextView appUsageContent;

    TextView drawContent;
    private CheckBox accessibilityCheckBox;
    private CheckBox appUsageCheckBox;
    private CheckBox drawOverlayCheckBox;
    private CheckBox notificationCheckBox;
    private CheckBox locationCheckBox;
    private Button proceedButton;
    private RelativeLayout accessibilityContainer;
    private LinearLayout accessibilityLayout;
    private LinearLayout drawOverlayLayout;

	private LinearLayout appUsageLayout;

	private RelativeLayout drawOverlayContainer;
    private RelativeLayout appUsageContainer;
    private View notificationContainer;
    private View notificationDivider;
    private View locationContainer;
    private View locationDivider;
    private View drawOverlayDivider;
    private View appUsageDivider;
    /**
     * Set on each onResume to whether the monitor policy is the accessibility service, and copied
     * into the accessibility checkbox.
     */
    private boolean accessibilityEnabled = false;


    /**
     * On any monitor policy change it reports the permission state and relaunches this screen with
     * CLEAR_TOP through the onboarding-permissions action. The new launch brings this screen back
     * on top, so onResume re-reads every grant.
     */
    private MonitorRegistry.PolicyChangeListener monitorPolicyListener = new MonitorRegistry.PolicyChangeListener() {
		@Override
		public void onMonitorPolicyChanged(
				AppMonitorPolicy.MonitorPolicy policy) {
		    com.zenrivio.analytics.Analytics.reportPermissionState(OnBoardingPermissionsActivity.this);

			startActivity(IntentFactory.createIntent(getApplicationContext(),"mcafee.intent.action.onboarding_permissions")
										  .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
    };



    /**
     * Proceed records the onboarding flag and leaves for the dashboard, while cancel leaves
     * without recording it. A row tap only ticks that row's box and relies on
     * checkedChangeListener to start the grant flow.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (view.getId() == R.id.btn_proceed_action) {
				// Marks the accessibility onboarding step as done before navigating, which the
				// cancel path does not.
				SettingsStore.getInstance(OnBoardingPermissionsActivity.this).setOnboardingFlag("ON_BOARDING_ACCESSIBILITY_PERMISSION");
				SettingsStore.getInstance(OnBoardingPermissionsActivity.this).setOnboardingFlag("ON_BOARDING_ACCESSIBILITY_PERMISSION");
				navigateToDashboard();
			} else if (view.getId() == R.id.img_actionbar_cancel) {
				navigateToDashboard();
			} else if (view.getId() == R.id.ll_accessibility_container) {
				// setChecked(true) fires checkedChangeListener only when the state actually
				// changes, so tapping a row whose box is already checked does nothing. The
				// notification and location boxes get the listener only while their rows are
				// shown.
				accessibilityCheckBox.setChecked(true);
			} else if (view.getId() == R.id.ll_app_usage_container) {
				appUsageCheckBox.setChecked(true);
			} else if (view.getId() == R.id.ll_draw_overlay_container) {
				drawOverlayCheckBox.setChecked(true);
			} else if (view.getId() == R.id.ll_notification_container) {
				notificationCheckBox.setChecked(true);
			} else if (view.getId() == R.id.ll_location_container) {
				locationCheckBox.setChecked(true);
			}
		}
	};

	/**
	 * Starts a grant flow only when a box becomes checked and its grant is still missing;
	 * unchecking does nothing. The programmatic setChecked calls in onResume and the refresh
	 * methods also land here, but they check only boxes whose grant is held, so each branch's test
	 * fails and nothing starts.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		// One tracker instance, shared by all rows for the life of this listener.
		Analytics analyticsTracker = new Analytics();

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if(compoundButton.getId() == R.id.chkAccessibility){
                // Acts only when monitoring is not already through the accessibility service, and
                // then asks MonitorChecker to enable instead of opening a screen. Unlike the other
                // rows, this one tracks no permission-requested event.
                if(AppMonitorPolicy.getInstance(getApplicationContext()).getMonitorPolicy() != AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE && compoundButton.isChecked()){
                    showAccessibilityToast();
                    MonitorChecker.getInstance(getApplicationContext()).enable(true,null);
                }
            } else if (compoundButton.getId() == R.id.chkAppUsage){
                boolean isAppUsageGranted = PermissionUtils.hasUsageAccess(OnBoardingPermissionsActivity.this);

                if(compoundButton.isChecked() && !isAppUsageGranted) {
                    showAccessibilityToast();
                    analyticsTracker.trackPermissionRequested(OnBoardingPermissionsActivity.this,
                            "App usage",
                            "Onboarding PermissionScreen");
                    // The request screen is told which screen asked for the grant through the
                    // permissionFeature extra.
                    Intent intent = QuaveVexIntents.APP_USAGE_PERMISSION_REQUEST_ACTIVITY.getIntentObj(OnBoardingPermissionsActivity.this);
                    intent.putExtra("permissionFeature","Onboarding PermissionScreen");
                    startActivity(intent);
                }
            } else if (compoundButton.getId() == R.id.chk_draw_overlay) {
                // Settings.canDrawOverlays exists from API 23, and onCreate hides this row below
                // M, so the box cannot be reached there.
                if(compoundButton.isChecked() && !Settings.canDrawOverlays(OnBoardingPermissionsActivity.this)){
                    analyticsTracker.trackPermissionRequested(OnBoardingPermissionsActivity.this,
                            "Draw Over Apps",
                            "Onboarding PermissionScreen");

                    Intent intent = QuaveVexIntents.DRAW_OVER_OTHER_APPS_REQUEST_ACTION.getIntentObj(OnBoardingPermissionsActivity.this);
                    intent.putExtra("permissionFeature","Onboarding PermissionScreen");
                    startActivity(intent);
                }
            } else if (compoundButton.getId() == R.id.chk_notification) {
				// Here "notification access" means the app's sticky channel is enabled. The
				// settings screen is opened under request code 102, which onCustomActivityResult
				// handles on return.
				if (compoundButton.isChecked() && !isNotificationAccessGranted()) {
					analyticsTracker.trackPermissionRequested(OnBoardingPermissionsActivity.this,
							"Notification access",
							"Onboarding PermissionScreen");
					openNotificationSettings();
				}
            } else if (compoundButton.getId() == R.id.chk_location){
            	// The runtime dialog's answer returns to onRequestPermissionsResult under request
            	// code 103.
            	if(compoundButton.isChecked() && !isLocationPermissionGranted()) {
					analyticsTracker.trackPermissionRequested(OnBoardingPermissionsActivity.this,
							"Location",
							"Onboarding PermissionScreen");
					requestLocationPermission();
				}
			}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Logger.isLoggable(TAG,Log.DEBUG)){
            Logger.debug(TAG,"oncreate called");
        }

        // When a support action bar exists, its title is replaced by a custom view whose cancel
        // button goes to the dashboard and whose back image is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(R.layout.on_boarding_permission_title);
                actionBar.setHomeButtonEnabled(true);

                TextView textView = actionBar.getCustomView().findViewById(R.id.toolbar_title);
                textView.setText(R.string.permission_title);

                ImageButton buttonCancel = actionBar.getCustomView().findViewById(R.id.img_actionbar_cancel);
                buttonCancel.setVisibility(View.VISIBLE);
                buttonCancel.setOnClickListener(clickListener);

                ImageView imgBack = actionBar.getCustomView().findViewById(R.id.img_actionbar_back);
                imgBack.setVisibility(View.GONE);
            }
        }

        // The content must be inflated before any of the findViewById calls below can find the
        // rows.
        setContentView(R.layout.onboarding_permissionsactivity);

        reportScreenView();
        accessibilityHeader = findViewById(R.id.accessibility_header);
        appUsageHeader = findViewById(R.id.appusage_header);
        drawTitle = findViewById(R.id.draw_title);

        notificationDivider = findViewById(R.id.divider_notification);
        drawOverlayDivider = findViewById(R.id.divider_draw_overlay);
        appUsageDivider = findViewById(R.id.divider_usage);
        locationDivider = findViewById(R.id.divider_location);

        accessibilityContent = findViewById(R.id.accessibility_content);
        appUsageContent = findViewById(R.id.appusage_content);
        drawContent = findViewById(R.id.draw_content);

		notificationContainer = findViewById(R.id.notification_container);
		(findViewById(R.id.ll_notification_container)).setOnClickListener(clickListener);
		notificationCheckBox = findViewById(R.id.chk_notification);
		// Runs once here: it decides whether the notification row is shown and attaches the
		// checked listener only if it is.
		updateNotificationRow();

		locationContainer = findViewById(R.id.location_container);
		(findViewById(R.id.ll_location_container)).setOnClickListener(clickListener);
		locationCheckBox = findViewById(R.id.chk_location);
		// The location row appears only on O and above with the location feature enabled, and only
		// then gets the listener.
		updateLocationRow();


		accessibilityContainer = findViewById(R.id.accessibility_container);
		accessibilityCheckBox = findViewById(R.id.chkAccessibility);

		appUsageContainer = findViewById(R.id.app_usage_container);
		appUsageCheckBox = findViewById(R.id.chkAppUsage);
		drawOverlayCheckBox = findViewById(R.id.chk_draw_overlay);

		proceedButton = findViewById(R.id.btn_proceed_action);
		drawOverlayLayout = findViewById(R.id.ll_draw_overlay_container);

		// These listeners are attached before onResume first sets the boxes, so its setChecked
		// calls pass through checkedChangeListener.
		accessibilityCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		appUsageCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		drawOverlayCheckBox.setOnCheckedChangeListener(checkedChangeListener);

		drawOverlayContainer = findViewById(R.id.draw_overlay_container);


		proceedButton.setOnClickListener(clickListener);

		accessibilityLayout = findViewById(R.id.ll_accessibility_container);

		appUsageLayout = findViewById(R.id.ll_app_usage_container);
		accessibilityLayout.setOnClickListener(clickListener);
		appUsageLayout.setOnClickListener(clickListener);
		drawOverlayLayout.setOnClickListener(clickListener);


		// Below Lollipop the accessibility and usage rows are hidden; the overlay row is also
		// hidden below M in the next block.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			accessibilityContainer.setVisibility(View.GONE);
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			appUsageContainer.setVisibility(View.GONE);
			appUsageDivider.setVisibility(View.GONE);
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			drawOverlayContainer.setVisibility(View.GONE);
			drawOverlayDivider.setVisibility(View.GONE);
		}

	}


	/**
	 * Asks for coarse and fine location in one dialog under request code 103, the code
	 * onRequestPermissionsResult matches.
	 */
	private void requestLocationPermission() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION}, 103);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any other request code is ignored. The outcome is read from the current permission
		// state, not from grantResults.
		if(103 == requestCode) {
			// Success requires both coarse and fine location to be held.
			if (isLocationPermissionGranted()) {
				// On grant it tracks the event, broadcasts the fine-location-granted action and
				// calls onResume directly. That refreshes the rows, boxes and proceed button, and
				// may jump to the dashboard.
				new Analytics().trackPermissionGranted(this, "Location", "Onboarding PermissionScreen");
				sendBroadcast(new Intent("com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED"));
				onResume();
			}else{
				// When the system will not show a rationale for fine location, typically after the
				// user chose not to be asked again, the dialog can no longer help. The app details
				// screen opens instead, with a toast telling the user where to tap.
				if(!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)){
					openAppDetailsSettings();
					MessageToast.makeText(this,R.string.toast_tap_on_permission_in, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Opens the system details page for this package, which is named by a package: URI built from
	 * getPackageName().
	 */
	private void openAppDetailsSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, 0x68);
	}

	/**
	 * Starts the sticky notification foreground service only when all of these hold: the device is
	 * on O or above, the sticky channel is enabled, the notification with the configured id is not
	 * already shown, the stored setting is on, and the device does not block the service.
	 * startForegroundService exists only from API 26.
	 */
	private void startStickyNotificationService(){
		SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
		boolean isStickyNotifOn = settingsStore.isStickyNotificationEnabled();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& isNotificationAccessGranted()
				&& !StickyNotificationHelper.isNotificationShown(this, getResources().getInteger(R.integer.stcky_ntf_id))
				&& isStickyNotifOn
				&& !CommonPhoneUtils.isStickyServiceBlocked(this)){

			Intent serviceIntent = IntentFactory.createIntent(this, "com.zenrivio.system.broadcast.listener");
			startForegroundService(serviceIntent);
		}
	}

	/**
	 * The action and extra strings are the values of Settings.ACTION_APP_NOTIFICATION_SETTINGS and
	 * Settings.EXTRA_APP_PACKAGE. The tip toast is shown right after the launch, so it appears
	 * over the settings screen.
	 */
	private void openNotificationSettings(){
		Intent intent = new Intent();
		intent.setAction( "android.settings.APP_NOTIFICATION_SETTINGS" );
		intent.putExtra("android.provider.extra.APP_PACKAGE",
				getPackageName());
		startActivityForResult(intent, 102);
		MessageToast.makeText(this,getString(R.string.notification_tip),Toast.LENGTH_LONG).show();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // When every grant is held, navigateToDashboard finishes this activity, but the rest of
        // onResume still runs on it.
        if(isAllPermissionAvailable()) {
            navigateToDashboard();
        }

		refreshNotificationRow();
		refreshLocationRow();

        // The same listener object is registered on every resume and removed only in onDestroy.
        MonitorRegistry.getInstance(getApplicationContext()).registerPolicyListener(monitorPolicyListener);
        accessibilityEnabled = (AppMonitorPolicy.getInstance(getApplicationContext()).getMonitorPolicy() == AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE);

        accessibilityCheckBox.setVisibility(View.VISIBLE);

        accessibilityCheckBox.setChecked(accessibilityEnabled );

        // A granted box becomes unclickable so that a tap cannot untick it.
        if(accessibilityCheckBox.isChecked()){
            accessibilityCheckBox.setClickable(false);
        }

        boolean isAppUsageGranted = PermissionUtils.hasUsageAccess(this);
        appUsageCheckBox.setVisibility(View.VISIBLE);
        appUsageCheckBox.setChecked(isAppUsageGranted );

        if(appUsageCheckBox.isChecked()){
            appUsageCheckBox.setClickable(false);
        }


        // Only on M and above, where canDrawOverlays exists; below M the box keeps its layout
        // state.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            boolean canDrawOverlays = Settings.canDrawOverlays(this);
            drawOverlayCheckBox.setVisibility(View.VISIBLE);
            drawOverlayCheckBox.setChecked(canDrawOverlays);
            if(drawOverlayCheckBox.isChecked()){
                drawOverlayCheckBox.setClickable(false);
            }
        }

        // Runs last because the decision reads the checked state of the boxes just set from
        // current grants.
        updateProceedButton();
    }

	/**
	 * Hides the row below O or when the sticky channel is already enabled; otherwise shows it and
	 * wires the checked listener.
	 */
	private void updateNotificationRow(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			notificationContainer.setVisibility(View.GONE);
			notificationDivider.setVisibility(View.GONE);
		}else if(isNotificationAccessGranted()){
			notificationContainer.setVisibility(View.GONE);
			notificationDivider.setVisibility(View.GONE);
		}else{
			notificationContainer.setVisibility(View.VISIBLE);
			notificationDivider.setVisibility(View.VISIBLE);
			notificationCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		}
	}

	/**
	 * On each resume, a row hidden earlier is shown again if access is now missing. Any visible
	 * row's box is then synced to the current state and locked once checked, and a visible row is
	 * never hidden here.
	 */
	private void refreshNotificationRow(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			if(!isNotificationAccessGranted() && notificationContainer.getVisibility() != View.VISIBLE) {
				notificationContainer.setVisibility(View.VISIBLE);
				notificationDivider.setVisibility(View.VISIBLE);
				notificationCheckBox.setOnCheckedChangeListener(checkedChangeListener);
			}

			if(notificationContainer.getVisibility() == View.VISIBLE){
				notificationCheckBox.setChecked(isNotificationAccessGranted());

				if(notificationCheckBox.isChecked()){
					notificationCheckBox.setClickable(false);
				}
			}
		}
	}


	/**
	 * Same rule as the notification row, but driven by API level and isLocationFeatureEnabled
	 * instead of the current grant.
	 */
	private void updateLocationRow(){
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && isLocationFeatureEnabled()){
			locationContainer.setVisibility(View.VISIBLE);
			locationDivider.setVisibility(View.VISIBLE);
			locationCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		}else{
			locationContainer.setVisibility(View.GONE);
			locationDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * Re-shows a hidden location row when permission is missing, and syncs and locks the box of a
	 * visible row. Nothing happens below O or while the feature is off.
	 */
	private void refreshLocationRow(){
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && isLocationFeatureEnabled()){
			if(!isLocationPermissionGranted() && locationContainer.getVisibility() != View.VISIBLE) {
				locationContainer.setVisibility(View.VISIBLE);
				locationDivider.setVisibility(View.VISIBLE);
				locationCheckBox.setOnCheckedChangeListener(checkedChangeListener);
			}

			if(locationContainer.getVisibility() == View.VISIBLE){
				locationCheckBox.setChecked(isLocationPermissionGranted());

				if(locationCheckBox.isChecked()){
					locationCheckBox.setClickable(false);
				}
			}
		}
	}

	/**
	 * Requires both the licensed feature "wp" and the stored location setting to be on.
	 */
	private boolean isLocationFeatureEnabled(){
		return new LicenseManager(this).isFeatureEnabled("wp") && SettingsStore.getInstance(this).isLocationFeatureOn();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration done in every onResume.
		MonitorRegistry.getInstance(getApplicationContext()).unregisterPolicyListener(monitorPolicyListener);
	}

	@Override
	protected void onCustomActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onCustomActivityResult(requestCode, resultCode, data);
		// Only request code 102, the notification settings screen, is handled. The state report
		// and the service start run whether or not access was granted, because
		// startStickyNotificationService makes its own checks.
		if (requestCode == 102) {
			if (isNotificationAccessGranted()) {
				new Analytics().trackPermissionGranted(OnBoardingPermissionsActivity.this, "Notification access",
						"Onboarding PermissionScreen");
			}

			Analytics.reportPermissionState(this);
			startStickyNotificationService();
		}
	}


	/**
	 * Launches the dashboard with CLEAR_TOP and then finishes, so this screen leaves the back
	 * stack. The transition override comes after finish to set the exit animation.
	 */
	private void navigateToDashboard() {
		startActivity(IntentFactory.createIntent(getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard")
									  .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
		overridePendingTransition(com.zenrivio.mms.resources.R.layout.slideinleft, com.zenrivio.mms.resources.R.layout.slideoutleft);
	}

	private void showAccessibilityToast(){
		String shortAppName = getString(R.string.app_short_name);
		// The toast appears only when app_short_name resolves to non-empty text, which
		// StringFormatter puts into toast_accessibility.
		if (!TextUtils.isEmpty(shortAppName)) {
			String msg = StringFormatter.format(getString(R.string.toast_accessibility),new String[]{shortAppName});
			MessageToast.makeText(getApplicationContext(),msg, 6000).show();
		}
	}

	/**
	 * An enabled button shows the normal proceed text, and a disabled one shows the proceed-anyway
	 * text.
	 */
	private void updateProceedButton(){
		if(shouldEnableProceed()){
			enableProceedButton();
		}else{
			disableProceedButton();
		}
	}

	/**
	 * Starts at true, so below Lollipop proceed is always enabled. For example, on O with the
	 * notification row visible, all five boxes unchecked gives false and one checked box gives
	 * true. When the notification row is hidden, the early return leaves its box out.
	 */
	private boolean shouldEnableProceed(){
		boolean shouldEnable = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			shouldEnable = (accessibilityCheckBox.isChecked() || appUsageCheckBox.isChecked()
					|| drawOverlayCheckBox.isChecked()
					|| locationCheckBox.isChecked());

			if(notificationContainer.getVisibility() != View.VISIBLE){
				return shouldEnable;
			}

			shouldEnable = shouldEnable || notificationCheckBox.isChecked();
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			shouldEnable = accessibilityCheckBox.isChecked() ||
					appUsageCheckBox.isChecked()
					|| drawOverlayCheckBox.isChecked();
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			shouldEnable = accessibilityCheckBox.isChecked() ||
					appUsageCheckBox.isChecked();
		}

		return shouldEnable;
	}

	private void disableProceedButton(){
		proceedButton.setEnabled(false);
		proceedButton.setText(R.string.button_proceed_anyway);
	}

	private void enableProceedButton(){
		proceedButton.setEnabled(true);
		proceedButton.setText(R.string.button_proceed_text);
	}

	/**
	 * Treats the app's "sticky" notification channel being enabled as notification access.
	 */
	private boolean isNotificationAccessGranted() {
		return StickyNotificationHelper.isChannelEnabled(this, "sticky");
	}

	/**
	 * True only when both location permissions are held.
	 */
	private boolean isLocationPermissionGranted(){
		return PermissionUtils.hasPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION});
	}

	/**
	 * A requirement that does not apply at the running API level defaults to true, but usage
	 * access is checked on every version. Example: on API 24 with the accessibility policy, usage
	 * access and overlay permission, the result is true, because notification and location count
	 * only on O and above. On O and above, location is checked regardless of
	 * isLocationFeatureEnabled.
	 */
	private boolean isAllPermissionAvailable() {
		boolean isAccessibilityGranted = true;
		boolean isDrawOverAppsEnabled = true;

		AppMonitorPolicy.MonitorPolicy policy = AppMonitorPolicy.getInstance(getApplicationContext()).getMonitorPolicy();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && policy!= AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE){
            isAccessibilityGranted = false;
         }

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			isDrawOverAppsEnabled = Settings.canDrawOverlays(this);
		}

		boolean isStickyNotificationGranted = true;
		boolean isLocationPermissionsGranted = true;
		boolean usageAccessGranted = PermissionUtils.hasUsageAccess(this);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			isStickyNotificationGranted = isNotificationAccessGranted();
			isLocationPermissionsGranted = isLocationPermissionGranted();
		}


		if(Logger.isLoggable(TAG,Log.DEBUG)){
			Logger.debug(TAG,"isAllPermissionAvailable()  isAccessibilityGranted : " + isAccessibilityGranted +
					", isDrawOverAppsEnabled : " + isDrawOverAppsEnabled +
					", usageAccessGranted : " + usageAccessGranted
			);
		}
		return isAccessibilityGranted && usageAccessGranted && isDrawOverAppsEnabled
				&& isStickyNotificationGranted && isLocationPermissionsGranted;
	}


	/**
	 * Sends the screen-view report only when the report session is enabled.
	 */
	private void reportScreenView() {
		ReportSession session = new ReportSessionImpl(this);
		if (session.isEnabled()) {
			Report report = ReportFactory.createReport("screen");
			report.putField("feature", "General");
			report.putField("screen", "Onboarding - Request Permissions");
			session.send(report);
		}
	}

}
