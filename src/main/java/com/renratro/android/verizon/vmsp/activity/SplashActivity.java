/*
 * Extends the shared splash screen with this app's launch rules: it stops while the package named
 * in onCreate is installed, applies stored state and alarm settings for provisioned users, and,
 * when the Android_M_Permission setting is on, holds the flow until READ_PHONE_STATE is granted.
 * Permission handling cycles through requestPermissions, onRequestPermissionsResult, the deny or
 * guide screens started with request code 303, and onResume, with awaitingPermission marking that
 * a recheck is due. Once the base flow yields a SplashResult, getNextActivityClass picks the next
 * screen from provisioning flags and subscription state, and the show overrides send splash, retry
 * and connection errors to error screens and finish.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.app.prefs.AnalyticsTracker;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.ui.v1.task.splash.SplashCallback;
import com.renratro.android.common.ui.v1.task.splash.SplashResult;
import com.renratro.android.common.ui.v1.task.splash.SplashTaskBase;
import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.util.userinfo.UserInfoStore;
import com.renratro.android.util.util.IconLoader;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.ServiceUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.activity.provision.TMPWelcomeScreenActivity;
import com.renratro.android.verizon.vmsp.activity.provision.WelcomeScreenActivity;
import com.renratro.android.verizon.vmsp.common.AlarmCanceller;
import com.renratro.android.verizon.vmsp.common.NotificationUtil;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.service.DefinitionUpdateService;
import com.renratro.android.verizon.vmsp.task.SplashTask;
import com.renratro.psscore.utils.ConfigurationManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SplashActivity extends com.renratro.android.common.ui.v1.activity.SplashActivity {
	private final static Logger logger = LoggerFactory.getLogger(SplashActivity.class);

	private boolean oldAppInstalled = false;
	private int launchSource;
	private VerizonAppPrefs prefs;
	private boolean awaitingPermission;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected boolean isRegistrationReady() {
		// Registration is blocked only when ActionCounter has no subscriber info and no phone
		// number is stored; with subscriber info present the phone number is not checked.
		boolean bRegistrationReady = true;

		if (ActionCounter.getSubscriberInfo(this) == null) {
			String phonenumber = AppSettings.getInstance(this).getPhoneNumber();
			if (phonenumber == null || phonenumber.length() == 0) {
				logger.debug("Unknown phone number. Show an error");
				bRegistrationReady = false;
			}
		}

		return bRegistrationReady;
	}

	@Override
	protected String getLaunchSource() {
		return (launchSource == 5) ? "applaunchFromNotification"
				: "applaunchFromHome";
	}

	@Override
	protected void startProvisionError() {
		startActivity(new Intent(getApplicationContext(), PhoneNumberErrorActivity.class));
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(getApplicationContext());

		Bundle extras = getIntent().getExtras();

		if (null != extras) {
			// getInt yields 0 when the key is absent, so launchSource stays 0 unless the intent
			// carries 5, the value getLaunchSource and addUserExtras test for.
			launchSource = extras.getInt("app_setup_from_notification");
		}

		String packageName = "com.renratro.android.verizon.vmsp";
		PackageManager packageManager = getApplicationContext().getPackageManager();

		oldAppInstalled = IconLoader.isPackageInstalled(packageManager, packageName);

		// While that package is installed the user goes to TwoAppsErrorActivity, told whether its
		// device admin is active, and this screen finishes; resumeSplash then does nothing because
		// oldAppInstalled is true.
		if (oldAppInstalled) {
			Intent errorIntent = new Intent(getApplicationContext(), TwoAppsErrorActivity.class);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && AppUpdateChecker.isDeviceAdminEnabled(packageName, getApplicationContext())) {
				errorIntent.putExtra("old_device_admin_enabled", true);
			} else {
				errorIntent.putExtra("old_device_admin_enabled", false);
			}
			startActivity(errorIntent);
			finish();
		} else if (prefs.isProvisioned()) {
			AppStateUtil.applyState(getApplicationContext(), prefs);
			updateServiceState();
		} else {
			// Unprovisioned users only get the notification with this id cancelled; no state or
			// alarms are applied.
			NotificationUtil.cancelNotification(getApplicationContext(), -555819298);
		}
		// Called after the branches above so prefs, launchSource and oldAppInstalled are already
		// set; it still runs after finish(), since Android requires onCreate overrides to call the
		// superclass.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 303 is the request code of both permission screens; result 300 reopens the setup guide,
		// 301 closes the splash and other results are ignored.
		case 303:
			setProgressVisibility(resultCode);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setProgressVisibility(int state) {

		if (state == 300) {
			Intent permissionRequest = new Intent(this, PermissionSetupGuideActivity.class);
			startActivityForResult(permissionRequest, 303);
		} else if (state == 301) {
			finish();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1111:
			// An empty result means the request was interrupted; the flag lets onResume check the
			// grant again.
			if (grantResults.length == 0) {
				awaitingPermission = true;
				break;
			}
			// 1111 matches the request made in resumeSplash; a grant goes straight back into
			// resumeSplash, which now passes its permission check.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				resumeSplash();
			} else {
				// user denied permission, check if we should show rationale
				if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE)) {
					// we need to show the custom rationale screen asking
					// for permission
					awaitingPermission = true;
					// Both denial paths set awaitingPermission so that, on returning from the
					// rationale or guide screen, onResume resumes the splash if the permission was
					// granted meanwhile.
					Intent permissionDenyIntent = new Intent(this, PermissionDenyContinueActivity.class);
					startActivityForResult(permissionDenyIntent, 303);
				} else {
					// user checked Never Ask Again
					// direct to settings panel
					awaitingPermission = true;
					Intent permissionRequest = new Intent(this, PermissionSetupGuideActivity.class);
					startActivityForResult(permissionRequest, 303);
				}

			}
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (awaitingPermission) {

			// Resumes only when the setting is on and the phone permission is now granted;
			// otherwise it waits for a later resume.
			if (ConfigurationManager.getInstance().get("Android_M_Permission", Boolean.class, false)) {
				// if we are on a device running M we are require to request
				// permissions at runtime
				if (PermissionHandler.getInstance(getApplicationContext()).isGranted(PermissionHandler.PermissionList.PERMISSION_PHONE)) {
					resumeSplash();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		awaitingPermission = false;
	}

	@Override
	protected void resumeSplash() {
		prefs.isProvisioned();
		if (!oldAppInstalled) {

			if (ConfigurationManager.getInstance().get("Android_M_Permission", Boolean.class, false)) {
				if (PermissionHandler.getInstance(getApplicationContext()).isGranted(PermissionHandler.PermissionList.PERMISSION_PHONE)) {
					// The device id is read only after the grant and is copied into AppSettings,
					// UserInfoStore as both IMEI and device identifier, and the analytics tracker
					// before the base splash continues.
					String deviceId = ScreenUtil.getDeviceId(this);
					AppSettings.getInstance(this).setDeviceId(deviceId);
					UserInfoStore userInfoStore = ServiceLocator.getInstance().getService(UserInfoStore.class);
					userInfoStore.setImei(deviceId);
					userInfoStore.setDeviceIdentifier(deviceId);

					AnalyticsTracker.getInstance(this).trackUser(deviceId);
					super.resumeSplash();
				} else {
					// The base flow is not resumed here; the answer arrives in
					// onRequestPermissionsResult under 1111.
					requestPermissions(new String[] { android.Manifest.permission.READ_PHONE_STATE }, 1111);
				}
			} else {
				// With the setting off the flow continues without reading or storing a device id.
				super.resumeSplash();
			}
		}
	}

	private void updateServiceState() {

		// The update-required flag is kept only while DefinitionUpdateService is running.
		if (!ServiceUtil.isServiceRunning(getApplicationContext(), DefinitionUpdateService.class)) {
			prefs.setUpdateRequired(false);
		}

		// Each alarm group picks its AlarmCanceller overload by one condition: backup enabled,
		// plan active, and, only with a subscription, registration; the other case also passes
		// prefs.
		if (AppStateUtil.isBackupEnabled(prefs)) {
			AlarmCanceller.cancelAlarms(getApplicationContext());
		} else {
			AlarmCanceller.cancelAlarms(getApplicationContext(), prefs);
		}

		if (AppStateUtil.isPlanActive(prefs)) {
			AlarmCanceller.cancelDefinitionAlarms(getApplicationContext());
		} else {
			AlarmCanceller.cancelDefinitionAlarms(getApplicationContext(), prefs);
		}

		if (SubscriptionUtil.hasSubscription(getApplicationContext())) {
			if (AppStateUtil.isRegistered(prefs)) {
				AlarmCanceller.cancelSubscriptionAlarms(getApplicationContext());
			} else {
				AlarmCanceller.cancelSubscriptionAlarms(getApplicationContext(), prefs);
			}

		}
	}

	@Override
	public SplashTaskBase createSplashTask(Context app, SplashCallback activity) {
		return new SplashTask(app, activity);
	}

	@Override
	protected void addUserExtras(Intent intent) {
		final boolean isOldUser = AppSettings.getInstance(this).isExistingUser();
		// Both extras are the inverse of isExistingUser, e.g. an existing user gets newUser=false
		// and usesEmail=false.
		intent.putExtra("newUser", !isOldUser);
		intent.putExtra("usesEmail", !isOldUser);

		if (launchSource == 5) {
			intent.putExtra("app_setup_from_notification", 5);
		}

	}

	@Override
	protected Class<?> getNextActivityClass(SplashResult result) {
		// Order matters: pending setup for an unprovisioned user wins over the splash result. For
		// NEW_USER or RETURN_USER, an active subscription leads to TMPWelcomeScreenActivity, a
		// free, trial or inactive subscription to WelcomeScreenActivity, and none to
		// SetupErrorActivity; LOGGED_IN goes to the home class and other results return null.
		Class<?> nextActivity = null;
		boolean isProvisioned = prefs.isProvisioned();
		boolean isSetupRequired = prefs.isSetupRequired();

		if (!isProvisioned && isSetupRequired) {
			nextActivity = getMainActivityClass();
		} else if (result == SplashResult.NEW_USER || result == SplashResult.RETURN_USER) {
			if (SubscriptionUtil.hasSubscription(getApplicationContext()) && SubscriptionUtil.isSubscriptionActive(getApplicationContext())) {
				nextActivity = TMPWelcomeScreenActivity.class;
			} else if (SubscriptionUtil.isFreeSubscription(getApplicationContext()) || SubscriptionUtil.isTrialSubscription(getApplicationContext())
					|| SubscriptionUtil.hasSubscription(getApplicationContext())) {
				nextActivity = WelcomeScreenActivity.class;
			} else {
				nextActivity = SetupErrorActivity.class;
			}
		} else if (result == SplashResult.LOGGED_IN) {
			nextActivity = showApplicationError();
		}

		return nextActivity;
	}

	protected Class<?> showApplicationError() {
		return SubscriptionUtil.getHomeActivityClass(this.getApplicationContext());
	}

	@Override
	protected Class<?> getMainActivityClass() {
		// Each call clears the setup-pending flag, including the call from getNextActivityClass;
		// with a subscription on Froyo or later the next screen is DeviceManagerSettingsActivity,
		// otherwise SubscriptionUtil's home class.
		prefs.setSetupPending(false);
		return (SubscriptionUtil.hasSubscription(getApplicationContext()) && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)) ? DeviceManagerSettingsActivity.class
				: SubscriptionUtil.getHomeActivityClass(getApplicationContext());
	}

	/**
	 * Shows the account suspended error screen and finishes.
	 */
	@Override
	protected void showSplashError(SplashResult splashResult) {
		Bundle extras = new Bundle();
		// The result's own description is passed under the ErrorMessage key.
		extras.putString("ErrorMessage", splashResult.getDescription());

		startActivity(new Intent(getApplicationContext(), AccountSuspendedError.class).putExtras(extras));
		finish();
	}

	/**
	 * Shows the server communication error screen and finishes.
	 */
	@Override
	public void showRetryDialog() {
		Bundle extras = new Bundle();
		extras.putString("ErrorMessage", getServerErrorMessage());

		Class<?> errorActivityClass = getErrorActivityClass();
		startActivity(new Intent(getApplicationContext(), errorActivityClass).putExtras(extras));

		finish();
	}

	/**
	 * Shows the network error screen for the given connection state and finishes.
	 */
	@Override
	protected void showConnectionError(NetworkUtil networkUtil) {
		Bundle extras = new Bundle();
		// Airplane mode sets both settings flags, no connection sets only data_settings, and any
		// other state starts the error activity with empty extras.
		if (networkUtil == NetworkUtil.AIRPLANE_MODE) {
			extras.putString("ErrorMessage", initApplication());
			extras.putBoolean("data_settings", true);
			extras.putBoolean("airplane_settings", true);
		} else if (networkUtil == NetworkUtil.NOT_CONNECTED) {
			extras.putString("ErrorMessage", getProgressBar());
			extras.putBoolean("data_settings", true);
		}

		Class<?> errorActivityClass = getErrorActivityClass();
		startActivity(new Intent(getApplicationContext(), errorActivityClass).putExtras(extras));

		finish();
	}

	protected String initApplication() {
		return getString(R.string.splash_screen_progress_airplane_mode);
	}

	protected String getProgressBar() {
		return getString(R.string.splash_screen_progress_network_unavailable);
	}

	protected String getServerErrorMessage() {
		return getString(R.string.server_communication_error_message);
	}

	/**
	 * showRetryDialog and showConnectionError both start the class returned here.
	 */
	protected Class<?> getErrorActivityClass() {
		return ErrorActivity.class;
	}

}
