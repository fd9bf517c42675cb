/*
 * Drives a multi-step device activation screen by reacting to integer activation states reported
 * by ActivationManager. onCreate and onResume build the helper objects through initHelpers, read
 * launch options from the intent, and compare the manager's state with the previous one. Each
 * change is routed through onStateChanged, which runs on the UI thread and then hands most states
 * to handleState for second-stage work. Progress and error dialogs are built by numeric id in
 * onCreateDialog, and the static currentDialogId tracks the one on screen so most transitions
 * remove it first. onPause releases the helpers and onResume recreates them, so helper fields are
 * only fresh between those two calls.
 */
package com.zenrivio.activation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.activitystack.StackScope;
import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MessageToast;
import com.zenrivio.command.CommandCallback;
import com.zenrivio.command.PhoneStateCheckTask;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.oobe.BackgroundRegistrationError;
import com.zenrivio.oobe.OOBEService;
import com.zenrivio.oobe.RegistrationManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.activities.DialogListener;
import com.ixsarix.activities.WaitDialog;
import com.ixsarix.core.LockoutCallbacks;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.Constants.DialogID;
import com.ixsarix.utils.LinkHelper;
import com.ixsarix.utils.MessageDialogUtils;
import com.ixsarix.utils.MlsHelper;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Activity that drives the device activation / registration flow.
 */
public class ActivationActivity extends BaseActivity implements ActionBarListener, ActivityPlugin, DialogListener,
		LockoutCallbacks.LockoutEndListener {

	private static final String TAG = "ActivationActivity";
	/**
	 * Set true by startPhoneStateCheck and cleared when that check fails or handleActivationState
	 * runs; onProgress only opens a progress dialog while it is true.
	 */
	public static boolean activationInProgress;
	static boolean pendingVerification;
	/**
	 * Starts at 1 and is replaced in onResume by the manager's state; onResume keeps the previous
	 * value to detect whether the state changed while the screen was away.
	 */
	int activationState = 1;
	ActivationManager activationManager;
	ActivationFlow activationFlow;
	RegistrationStorage registrationStorage;
	ConfigManager configManager;
	RegistrationManager oobeHelper;
	CredentialsView credentialsView;
	WaitDialog progressDialog;
	RegistrationHelper registrationHelper;
	PhoneVerifyHelper phoneVerifyHelper;
	private PhoneVerifyBanner phoneVerifyBanner;
	AlertHelper alertHelper;
	WelcomeHelper welcomeHelper;
	StatusHelper statusHelper;
	private String userNumber = null;
	Dialog currentDialog = null;
	/**
	 * Id of the dialog last built by onCreateDialog, with 0 meaning none is tracked; being static,
	 * it is shared by every instance of this activity.
	 */
	private static int currentDialogId;

	/**
	 * Read from the intent in onCreate and passed to every activationFlow.startFlow call.
	 */
	private boolean launchActivationCode = false;
	/**
	 * Read from the intent in onCreate and handed to welcomeHelper.showWelcome when state 6 is
	 * reached.
	 */
	private boolean registrationHamburger = false;

	/**
	 * -1 means no layout id is known, so the next setContentView(int) always inflates.
	 */
	private int displayedLayoutId = -1;
	/**
	 * Mirrored into RegistrationStorage by setScreenState; a value of 4 makes continueActivation
	 * show the credentials view and changes how state 10 is handled.
	 */
	int displayedScreenState = 0;

	/**
	 * Sets the layout only if it differs from the one already shown.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Skipping an unchanged id avoids replacing the current view hierarchy with a fresh one.
		if (layoutResID != displayedLayoutId) {
			displayedLayoutId = layoutResID;
			super.setContentView(layoutResID);
		}
	}

	/**
	 * Sets the view and forgets the last layout id.
	 */
	@Override
	public void setContentView(View view) {
		// A raw View has no layout id, so the cache is cleared to make a later setContentView(int)
		// with the old id inflate again instead of being skipped.
		displayedLayoutId = -1;
		super.setContentView(view);
	}

	private void loadScreenState() {
		// Reads the persisted screen state; onCreate calls it only after registrationStorage is
		// assigned.
		displayedScreenState = registrationStorage.getScreenState();
	}

	/**
	 * Updates the field and storage together and returns the same state so callers can use it
	 * inline.
	 */
	public int setScreenState(final int state) {
		displayedScreenState = state;
		registrationStorage.saveScreenState(state);
		return state;
	}

	/**
	 * The flow resumes only when setup is complete and the screen is not 4; otherwise the
	 * credentials view is shown. Called on lockout end and for state 10.
	 */
	void continueActivation() {
		if ((displayedScreenState != 4) && registrationStorage.isSetupComplete()) {
			activationFlow.startFlow(this, launchActivationCode);
		} else {
			credentialsView.showCredentials();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// removes the title bar
		super.onCreate(savedInstanceState);
		if(getSupportActionBar() != null)
		getSupportActionBar().hide();

		// Cleared again in onDestroy; onKeyDown, killApp and states 6 and 10 check it to decide
		// whether to report a result.
		OOBEService.setRegistrationInProgress(true);

		activationManager = ActivationManager.getInstance(this);
		// Registers this activity as the manager's dialog and lockout-end listener; onDestroy
		// unregisters them only when the state is 6.
		activationManager.setListeners(this, this);
		configManager = ConfigManager.getInstance(this);
		registrationStorage = RegistrationStorage.getInstance(this);

		loadScreenState();

		initHelpers();

		// activationFlow was just created by initHelpers, so the launch options are only applied
		// when that creation returned a flow.
		if (activationFlow != null) {
			// read the launch options from the intent and pass them on
			Intent intent = getIntent();
			// Missing extras fall back to defaults: 0 for trigger_id, false for the booleans and
			// null for the strings.
			int triggerId = intent.getIntExtra("trigger_id", 0);
			String actionAfterActivation = getIntent().getStringExtra("action_after_activation");
			String premiumFeatureKey = getIntent().getStringExtra("premium_feature_key");
			boolean isOnBoardingReg = getIntent().getBooleanExtra("is_on_boarding_reg", false);
			launchActivationCode = getIntent().getBooleanExtra("launch_activation_code", false);
			registrationHamburger = getIntent().getBooleanExtra("registration_hamburger", false);

			if (Logger.isLoggable(TAG, 3)) {
				Logger.d(TAG, "actionAfterActivation = " + actionAfterActivation);
				Logger.d(TAG, "premiumFeatureKey = " + premiumFeatureKey);
			}
			
			
			// These values are stored on the manager singleton, where later handling reads them;
			// onResume may still replace actionAfterActivation when state 6 is reached.
			ActivationManager.getInstance(this).setActionAfterActivation( actionAfterActivation);
			ActivationManager.getInstance(this).setPremiumFeatureKey(premiumFeatureKey) ;			
			ActivationManager.getInstance(this).setOnBoarding(isOnBoardingReg) ;				
			activationFlow.setTriggerId(triggerId);
		}

		/**
		 * When the soft keyboard is shown, let the credentials view rearrange
		 * its components.
		 */

		final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		// The listener fires on every layout pass, so onKeyboardShown can be called many times
		// while the keyboard stays up.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Compares the whole window's root height with the content view's height; for
				// example 1920 against 1100 gives 820, above the threshold, so the keyboard counts
				// as shown.
				int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
				// Without the soft keyboard the height of the root view and
				// this view will be nearly equal.
				if (heightDiff > 100) {
					// The keyboard is shown.
					if (credentialsView != null) {
						credentialsView.onKeyboardShown();
					}
				}
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (credentialsView != null) {
			// The two PIN fields are saved here and written back into the credentials view by
			// onRestoreInstanceState.
			state.putString("savewsPIN1", credentialsView.getPin1());
			state.putString("savewsPIN2", credentialsView.getPin2());
		}
		state.putInt("saveCurrentDisplayedScreenState", displayedScreenState);
		// The user number is saved only in state 4, so restoring from any other state leaves
		// userNumber null.
		if (activationState == 4) {
			state.putString("mUserNumber", userNumber);
		}

		if (phoneVerifyBanner != null) {
			// Restore reads this key with a default of false when it is absent.
			state.putBoolean("phoneVerifyBannerVisible", phoneVerifyBanner.visible);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		if (credentialsView != null) {
			credentialsView.setPin1(state.getString("savewsPIN1"));
			credentialsView.setPin2(state.getString("savewsPIN2"));
		}
		// Bundle.getString returns null when the key was not saved.
		userNumber = state.getString("mUserNumber");
		phoneVerifyBanner.visible = state.getBoolean("phoneVerifyBannerVisible", false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Logger.isLoggable(TAG, 3)) {
			Logger.d(TAG, "Resume: title is " + getTitle());
			Logger.d(TAG, "Resume: title in database is " + registrationStorage.getDefaultTitle());
		}

		// The title is refreshed from storage on each resume.
		if (getTitle() != registrationStorage.getDefaultTitle()) {
			setTitle(registrationStorage.getDefaultTitle());
		}

		// The old state is kept so the rest of onResume can tell whether the manager moved on
		// while the screen was paused.
		int oldActivationState = activationState;
		activationState = activationManager.getState();

		if (Logger.isLoggable(TAG, 3)) {
			Logger.d(TAG, "Resume - state : " + activationState + ". Old state : " + oldActivationState);
			Logger.d(TAG, "Is tablet? " + registrationStorage.isTablet());
		}

		// Helpers are recreated on every resume because onPause released them.
		initHelpers();

		if (Logger.isLoggable(TAG, 3)) {
			Logger.d(TAG, "725102: mActState = " + activationState);
		}

		// When state 11 is seen twice in a row the activity finishes, though the rest of this
		// method still runs in this call.
		if ((oldActivationState == activationState) && activationState == 11) {
			finish();
		}

		// State 2 restarts the flow, while states 3 and 11 replay the dialog whose name was stored
		// in RegistrationStorage.
		if (activationState == 2) {
			activationFlow.startFlow(this, launchActivationCode);
			if (Logger.isLoggable(TAG, 3)) {
				Logger.d(TAG, "mActState = " + activationState);
				Logger.d(TAG, "Current displayed screen state: " + displayedScreenState);
			}
		} else if ((activationState == 3) || (activationState == 11)) {
			String dialogmsg = registrationStorage.getDialogId();
			try {
				if (!TextUtils.isEmpty(dialogmsg)) {
					DialogID dialogId = Constants.DialogID.valueOf(dialogmsg);
					if (dialogId != null) {
						phoneVerifyBanner.showDialog(this, dialogId, false, registrationStorage.getDialogMessage());
					}
				}
			}
			// The stored dialog message must exactly match an enum constant
			// of DialogID, otherwise valueOf throws.
			catch (Throwable t) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.d(TAG, "Activation dialogMsg is invalid; Dialog message : " + dialogmsg);
				}
			}
		}

		// Only a changed state is acted on: any state other than 6 goes through
		// handleActivationState, and 6 goes straight to onStateChanged after the intent action is
		// checked.
		if (activationState != oldActivationState) {
			if (activationState != 6) {
				Logger.d(TAG, "Device not activated yet.");
				handleActivationState(oldActivationState);
			} else if (activationState == 6) {
				Intent i = getIntent();
				if (i != null) {
					String action = i.getAction();
					if (Logger.isLoggable(TAG, 3)) {
						Logger.d(TAG, "ActivationActivity.getIntent().getAction() is: " + action);
					}
					if (action != null) {
						// Launching with this action makes the subscriptions screen the action
						// after activation.
						if (action.equals("com.ixsarix.available_subscriptions_activity")) {
							activationManager.setActionAfterActivation(QuaveVexIntents.SHOW_AVAILABLE_SUBSCRIPTIONS_ACTIVITY.toString());
						}
					}
				} else {
					if (Logger.isLoggable(TAG, 3)) {
						Logger.d(TAG, "ActivationActivity.getIntent() is: null");
					}
				}
				onStateChanged(oldActivationState, activationState);
			}
		}
		phoneVerifyBanner.reset();
		phoneVerifyBanner.dismissAll();
	}

	/**
	 * Removes whatever dialog is tracked, then shows dialog 3, which onCreateDialog records as the
	 * current id; if the activity is finishing it only stops the manager's polling.
	 */
	private void showProgressDialog() {
		/**
		 * Removes any pending progress dialog.
		 */
		if (currentDialogId != 0) {
			removeDialog(currentDialogId);
			currentDialogId = 0;
		}
		/**
		 * Shows the progress dialog unless the activity is finishing.
		 */
		if (!isFinishing()) {
			showDialog(3);
		} else {
			activationManager.stopPolling();
		}
	}

	private void startPhoneStateCheck() {
		// The callback is stored on the manager for PhoneStateCheckTask; a nonzero result resumes
		// the flow and shows the welcome, and a zero result shows a timeout error whose button
		// finishes the activity.
		activationManager.callback = new CommandCallback() {

			@Override
			public void onProgress(Integer progress) {

			}

			@Override
			public void onResult(Long result) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.d(TAG, "CheckPhoneState updateUI" + result);
				}
				activationManager.stopPolling();
				// Any nonzero value counts as success.
				if (result.longValue() != 0L) {
					activationFlow.resumeFlow();
					displayWelcome();
				} else {
					activationInProgress = false;
					if (currentDialogId != 0) {
						try {
							removeDialog(currentDialogId);
						} catch (Exception e) {
							Logger.e(TAG, "Exception =", e);
						}
						currentDialogId = 0;
					}
					MessageDialogUtils.show(ActivationActivity.this, DialogID.ACTIVATION_ERROR_TIMEOUT, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivationActivity.this.finish();

						}
					});
				}
				// The task reference is cleared after either outcome, so the next
				// startPhoneStateCheck has no finished task to cancel.
				activationManager.phoneStateTask = null;
			}
		};
		// An earlier task is cancelled before a new one starts, so only one phone-state check runs
		// against the shared callback.
		if (activationManager.phoneStateTask != null) {
			activationManager.phoneStateTask.cancel(true);
			activationManager.phoneStateTask = null;
		}
		activationManager.phoneStateTask = new PhoneStateCheckTask(activationManager.callback, this);
		activationManager.phoneStateTask.execute("");
		// The flag is raised once the task is running, letting onProgress open the progress
		// dialog.
		activationInProgress = true;
		activationManager.startPhoneCheck();
	}

	/**
	 * 
	 * @param oldState
	 *            the previous activation state; processes a change to a state
	 *            other than registered.
	 */
	public void handleActivationState(int oldState) {
		// Clears progress, drops the tracked dialog and ends the quick tour started with request
		// code 1000, then either blocks with the unsupported-region dialog or dispatches the state
		// and replays any stored dialog.
		activationInProgress = false;
		if (currentDialogId != 0) {
			try {
				removeDialog(currentDialogId);
			} catch (Exception e) {
				Logger.e(TAG, "Exception =", e);
			}
			currentDialogId = 0;
		}
		finishActivity(1000);

		// Taps outside the dialog do not close it, and both the button and any dismissal finish
		// the activity.
		if (!CommonPhoneUtils.isValidRegion(ActivationActivity.this)) {
			Dialog alertDialog = MessageDialogUtils.show(
					ActivationActivity.this,
					DialogID.TELCO_NOT_SUPPORTED,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivationActivity.this.finish();
						}
					});
			if (alertDialog != null) {
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						ActivationActivity.this.finish();

					}
				});
			}
		} else {
			// State 0 is treated as 1 before it is dispatched.
			if (activationState == 0) {
				activationState = 1;
			}
			// runOnUiThread runs at once when already on the UI thread, as from onResume, so
			// exceptions from state handling surface here and are logged, letting the stored
			// dialog below still be shown.
			try {
				onStateChanged(oldState, activationState);
			} catch (Exception e) {
				Logger.e(TAG, "exception ", e);
			}
			String dialogmsg = registrationStorage.getDialogId();
			if (!(TextUtils.isEmpty(dialogmsg))) {
				DialogID dialogId = null;
				try {
					dialogId = Constants.DialogID.valueOf(dialogmsg);
				} catch (IllegalArgumentException e) {
					Logger.d(TAG, "Activation dialogMsg is invalid; Dialog message : " + dialogmsg);
				}
				if (dialogId != null) {
					/** Show every stored dialog except the flight mode one. */
					if (dialogId == Constants.DialogID.VERIFY_PHONE_ERROR_FLIGHT_MODE) {
						// The stored id is cleared so this dialog is not replayed on a later pass.
						registrationStorage.setDialogId("");
					} else {
						phoneVerifyBanner.showDialog(this, dialogId, false, registrationStorage.getDialogMessage());
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Helpers are released on every pause and rebuilt in onResume.
		releaseHelpers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentDialogId != 0) {
			removeDialog(currentDialogId);
			currentDialogId = 0;
		}
		// Only state 6 tears down the manager singleton and its listeners; in any other state the
		// manager is kept for a later instance.
		if (activationManager.getState() == 6) {
			activationManager.setListeners((DialogListener) null, (LockoutCallbacks.LockoutEndListener) null);
			activationManager.release();
			activationManager = null;
			ActivationManager.releaseInstance();
			releaseHelpers();
		} else {
			Logger.d(TAG, "Destroying this activity, so reset mActState.");
			// State 11 is reset to 1 on destroy, as the log line says.
			if (activationState == 11) {
				activationState = 1;
			}
		}

		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		phoneVerifyBanner.dismissAll();
		phoneVerifyBanner.reset();

		// Clears the in-progress flag set in onCreate.
		OOBEService.setRegistrationInProgress(false);
	}

	@Override
	public void onStateChanged(final int oldState, final int newState) {
		// runOnUiThread lets callers on any thread use this, and it runs the work immediately when
		// the caller is already on the UI thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activationState = newState;
				if (Logger.isLoggable(TAG, 3)) {
					Logger.d(TAG, "New state = " + newState);
				}
				if (currentDialogId != 0) {
					removeDialog(currentDialogId);
					currentDialogId = 0;
				}

				// Once finishing, nothing below runs, including handleState.
				if (isFinishing()) {
					Logger.d(TAG, "this is finishing?");
					return;
				}
				// The switch does the first-stage work; cases that return skip handleState, and
				// all others fall through to handleState with the same state.
				switch (newState) {
				case 3:
					phoneVerifyHelper.start();
					break;
				case 6: {
					if (configManager.isIntelBuildEnabled()) {
						ActivationActivity.this.registrationStorage.setNetworkErrorPending(false);
					}

					// isAskPIN is true when either the CREATE_ASK_PIN config or MLS is enabled.
					Boolean isAskPIN = configManager.getBoolConfig(ConfigManager.Configuration.CREATE_ASK_PIN)
							|| SettingsStore.getInstance(ActivationActivity.this).isMlsEnabled() ? true : false;

					Context context = getApplicationContext();
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					// "aa_dpcm" records that the PIN creation notice was shown
					boolean isDpcmShown = preferences.getBoolean("aa_dpcm", false);

					// The toast appears when PIN creation is both configured and requested, or for
					// a new user without a PIN who has not yet seen it; the preference is written
					// in both cases, so only the second condition is suppressed afterwards.
					if ((configManager.getBoolConfig(ConfigManager.Configuration.CREATE_PIN) && isAskPIN)
							|| (registrationStorage.isNewUser() && registrationStorage.hasPin() == false && isDpcmShown == false)) {
						MessageToast.makeText(ActivationActivity.this, R.string.pin_creation_alert, Toast.LENGTH_LONG).show();
						preferences.edit().putBoolean("aa_dpcm", true).commit();
					}

					welcomeHelper.showWelcome(registrationHamburger);
					if (Logger.isLoggable(TAG, 3)) {
						Logger.d(TAG, "send reg suceesful broad cast intent " + QuaveVexIntents.STATE_RECEIVER.toString());
					}
					// Announces the state change by broadcast with a state extra of 1.
					sendBroadcast(new Intent(QuaveVexIntents.STATE_RECEIVER.toString()).putExtra("state", 1));
					if (OOBEService.isRegistrationInProgress()) {
						OOBEService.setResultQuietly(BackgroundRegistrationError.ResultCode.SUCCESS);
					}
				}
					break;
				// State 9 cancels the registration helper and returns, skipping handleState.
				case 9:
					removeDialog(currentDialogId);
					currentDialogId = 0;
					if (!registrationStorage.isTablet()) {
						credentialsView.forceShow = false;
					}
					registrationHelper.cancel();
					return;
				// Running on the UI thread, onStateTimeout(5) acts at once and re-enters
				// onStateChanged with state 11 before the rest of this case; afterwards screen
				// state 4 continues activation, and otherwise the flow restarts and a network
				// error is reported.
				case 10:
					removeDialog(5);
					onStateTimeout(5);
					if (displayedScreenState == 4) {
						credentialsView.forceShow = false;
						continueActivation();
						return;
					}
					activationFlow.startFlow(ActivationActivity.this, launchActivationCode);
					if (configManager.isIntelBuildEnabled()) {
						ActivationActivity.this.registrationStorage.setNetworkErrorPending(true);
					}
					if (OOBEService.isRegistrationInProgress()) {
						OOBEService.setResultQuietly(BackgroundRegistrationError.ResultCode.ERROR_NETWORK);
					}
					return;
				case 11:
					// Alerts are turned off only when the install id is longer than 2 characters
					// and the feature check fails.
					if (registrationStorage.getInstallId().length() > 2) {
						if (configManager.isFeatureEnabled(ActivationActivity.this) == false) {
							alertHelper.setAlertEnabled(false);
						}
					}
					break;
				// Dialog 7 is shown here, and handleState(13) then starts OOBE registration.
				case 13:
					showDialog(7);
					break;
				case 14:
					removeDialog(currentDialogId);
					currentDialogId = 0;
					break;
				case 15:
					Logger.d(TAG, "Inside ACTIVATIONPROGRESS_SHOW_PIN_CONFIRMATION_POPUP State");
					showPinConfirmationPopup();
					break;
				default:
					break;
				}
				handleState(newState);
			}
		});
	}

	/**
	 * Second-stage handling, reached from onStateChanged for every state whose case did not
	 * return.
	 */
	private void handleState(int newState) {
		switch (newState) {
		case 4:
			if (currentDialogId != 0) {
				removeDialog(currentDialogId);
				currentDialogId = 0;
			}
			String wsInstallID = SettingsStore.getInstance(this).getInstallId();
			// The serial key comes from the branding.referrer storage under the key sk and is
			// empty when absent.
			String serialKey = ((ConfigFile) new ConfigStorage(this).getStorage("branding.referrer")).getString("sk", "");
			if (Logger.isLoggable(TAG, 3)) {
				Logger.d(TAG, "MLS, activationInstallID = " + wsInstallID + ", serialKey = " + serialKey);
			}

			// MLS starts only when MlsHelper allows it and either the serial key or the install id
			// has text after trimming; otherwise a fresh credentials view is set up with the saved
			// hint.
			if (MlsHelper.shouldUseMls(this)
					&& (!TextUtils.isEmpty(serialKey.trim()) || !TextUtils.isEmpty(wsInstallID.trim()))) {
				MlsHelper.startMls(this);
			} else {
				setTitle(registrationStorage.getDefaultTitle());
				credentialsView = CredentialsView.create(this, this);
				Logger.d(TAG, "In Examplesoft Cred");
				credentialsView.setup(!registrationStorage.isCredentialsSaved(), registrationStorage.getCredentialsHint());
			}
			break;

		// State 5, which the PIN popup button sets, moves the manager on.
		case 5:
			activationManager.advance();
			break;

		// State 7 enables alerts, shows progress dialog 3 and starts the registration helper.
		case 7:
			if (currentDialogId != 0) {
				removeDialog(currentDialogId);
				currentDialogId = 0;
			}
			alertHelper.setAlertEnabled(true);
			showDialog(3);
			registrationHelper.start();
			break;

		case 11:
			Logger.d(TAG, "In autoverification state.");
			if (currentDialogId != 0) {
				removeDialog(currentDialogId);
				currentDialogId = 0;
			}
			setScreenState(11);
			// In auto mode with nothing pending or blocked, the service check chooses between
			// dialog 6, which exits the app, and state 13, which shows dialog 7 and starts OOBE
			// registration; either way the rest is skipped.
			if (oobeHelper.isAutoMode() && !oobeHelper.isPending() && !oobeHelper.isBlocked()) {
				if (!CommonPhoneUtils.isMipsServiceAvailable(ActivationActivity.this)) {
					showDialog(6);
				} else {
					activationManager.setState(13);
				}
				return;
			} else {
				// The region dialog here does not stop processing; on a non-tablet with the MSISDN
				// flow shown, a phone-state check takes over and the method returns.
				if (registrationStorage.isSetupComplete() && registrationStorage.isAutoVerifyPending()) {
					Logger.d(TAG, "Doing ALLOW_MCC_MNC check again after ICBS response for pre-installed scenario.");
					if (!CommonPhoneUtils.isValidRegion(this)) {
						MessageDialogUtils.show(ActivationActivity.this,
								DialogID.TELCO_NOT_SUPPORTED,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										ActivationActivity.this.finish();
									}
								});
					}
					if (!registrationStorage.isTablet() && configManager.isMsisdnFlowShown()) {
						Logger.d(TAG, "isMSISDN flow on SP.");
						startPhoneStateCheck();
						return;
					}

				}
				// Dialog 3 is shown only when the install id is longer than 2 characters, then the
				// flow resumes and the welcome step is chosen.
				if (registrationStorage.getInstallId().length() > 2) {
					showDialog(3);
				}
				activationFlow.resumeFlow();
				displayWelcome();
			}
			break;
		// State 12 repeats the region check and refreshes the title whether or not the check
		// passes.
		case 12:
			if (currentDialogId != 0) {
				removeDialog(currentDialogId);
				currentDialogId = 0;
			}
			Logger.d(TAG, "Doing ALLOW_MCC_MNC check again after ICBS response");
			if (!CommonPhoneUtils.isValidRegion(ActivationActivity.this)) {
				MessageDialogUtils.show(
						ActivationActivity.this,
						DialogID.TELCO_NOT_SUPPORTED,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivationActivity.this.finish();
							}
						});
			}
			setTitle(registrationStorage.getDefaultTitle());
			break;
		case 13:
			oobeHelper.startRegistration();
			break;
		// State 14 opens the main screen as single top without animation and finishes this
		// activity.
		case 14:
			startActivity(IntentFactory.create(this, "mcafee.intent.action.main")
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Request 5051 falls back to the credentials view, and the quick tour started with request
	 * code 1000 finishes this activity unless it returns RESULT_OK.
	 */
	@Override
	public void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 5051) {
			// fall back to the credentials screen
			setTitle(registrationStorage.getDefaultTitle());
			credentialsView = CredentialsView.create(this, this);
			Logger.d(TAG, "In Examplesoft Cred");
			credentialsView.setup(!registrationStorage.isCredentialsSaved(), registrationStorage.getCredentialsHint());
		} else if (requestCode == 1000 && resultCode != RESULT_OK) {

			finish();
		}
	}

	/**
	 * Timeout 5 dismisses the welcome and pushes state 11 through onStateChanged, and timeout 7
	 * refreshes the manager and title; any other value only removes the tracked dialog.
	 */
	@Override
	public void onStateTimeout(final int timeoutState) {
		Logger.d(TAG, "State time out");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (currentDialogId != 0) {
					removeDialog(currentDialogId);
					currentDialogId = 0;
				}
				switch (timeoutState) {
				case 5:
					welcomeHelper.dismiss();
					Logger.d(TAG, "after network error msg, setting activation state to old");
					// The old state passed is the manager's current state, not the activationState
					// field.
					onStateChanged(activationManager.getState(), 11);
					break;
				case 7:
					activationManager.refresh();
					setTitle(registrationStorage.getDefaultTitle());
					break;
				}
			}
		});
	}

	@Override
	public void onProgress(final int value) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// With no tracked progress dialog, a value below 178 while activation is in
				// progress opens one, and the update is then dropped.
				if ((currentDialogId == 0) || (progressDialog == null)) {
					if ((value < 178)
							&& activationInProgress) {
						showProgressDialog();
					}
					return;
				}

				// Only in state 3 with a value below 40 does the message gain a countdown.
				if ((value < 40)
						&& (activationState == 3)) {
					showTimeLeft(
							StringFormatter.format(getString(R.string.ws_activation_prog_verification_body),
									new String[] { "\u200e" + registrationStorage.getPhoneCountry() + registrationStorage.getPhoneNumber() + "\u200e" }),
							value);
				}
			}
		});
	}

	/**
	 * Formats seconds as minutes and seconds with a leading 0 and a zero-padded second part: 39
	 * becomes "00:39" and 5 becomes "00:05".
	 */
	private void showTimeLeft(String prefix, int timeout) {
		StringBuffer ret = new StringBuffer(5);
		ret.append('0');
		ret.append(timeout / 60);
		ret.append(':');
		int temp = timeout % 60;
		if (temp <= 9) {
			ret.append(0);
		}
		ret.append(temp);
		StringBuilder builder = new StringBuilder(prefix).append("\n").append(StringFormatter.format(getString(R.string.ws_time_left), new String[] { ret.toString() }));
		progressDialog.setMessage(builder.toString());
	}

	@Override
	public Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		final Dialog sdialog = super.onCreateDialog(id);
		if (sdialog != null) {
			return sdialog;
		}
		Dialog dialog = null;
		switch (id) {
		case 1:
			currentDialogId = 1;
			progressDialog = WaitDialog.create(this,
					getText(R.string.ws_activation_prog_verification_title),
					StringFormatter.format(getString(R.string.ws_activation_prog_verification_body),
							new String[] { "\u200e" + registrationStorage.getPhoneCountry() + registrationStorage.getPhoneNumber() + "\u200e" }),
					false, false, null, getText(R.string.ws_cancel), new DialogInterface.OnClickListener() {
						// Cancelling dialog 1 stops polling, clears the verification flag and user
						// number, and returns to state 4.
						public void onClick(DialogInterface dialog, int whichButton) {
							activationManager.stopPolling();
							registrationStorage.setVerifyInProgress(false);
							registrationStorage.setUserNumber("");
							activationManager.setState(4);
						}
					});
			dialog = (Dialog) progressDialog;
			break;
		case 2:
			currentDialogId = 2;
			progressDialog = WaitDialog.create(this,
					getText(R.string.ws_activation_prog_verification_title),
					StringFormatter.format(getString(R.string.ws_activation_prog_verification_body),
							new String[] { "\u200e" + registrationStorage.getPhoneCountry() + registrationStorage.getPhoneNumber() + "\u200e" }),
					false, false, null, getText(R.string.ws_cancel), new DialogInterface.OnClickListener() {
						// Cancelling dialog 2 clears the verification code and the SMS wait, then
						// restarts the flow.
						public void onClick(DialogInterface dialog, int whichButton) {
							activationManager.stopPolling();
							registrationStorage.setVerifyInProgress(false);
							registrationStorage.clearVerificationCode("");
							registrationStorage.setAwaitingSms(false);
							activationFlow.startFlow(ActivationActivity.this, launchActivationCode);
						}
					});
			dialog = (Dialog) progressDialog;
			break;

		case 3:
			currentDialogId = 3;
			progressDialog = WaitDialog.create(this,
					getText(R.string.ws_activation_prog_checking_account_title),
					getText(R.string.ws_configuration_msg));
			dialog = (Dialog) progressDialog;
			break;

		case 4:
			// Polling stops when this dialog is built, and showDialog reuses a built dialog until
			// removeDialog, so this runs only on first creation.
			activationManager.stopPolling();
			String errorMessage;
			errorMessage = getString(R.string.ws_purchase_error_common);
			dialog = new AlertDialogCompat.Builder(this)
					.setTitle(SettingsStore.getInstance(this).getDefaultTitle())
					.setMessage(errorMessage)
					.setPositiveButton(R.string.ok_string, 1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							registrationStorage.setAwaitingSms(false);
							registrationStorage.clearVerificationCode("");
							// OK goes to state 11 when a retry is pending and otherwise restarts
							// the flow.
							if (registrationStorage.hasPendingRetry()) {
								activationManager.setState(11);
							} else {
								activationFlow.startFlow(ActivationActivity.this, launchActivationCode);
							}
						}
					}).create();
			break;

		case 5:
			currentDialogId = 5;
			progressDialog = WaitDialog.create(this,
					getText(R.string.ws_activation_prog_registration_title),
					getText(R.string.ws_activation_prog_registration_body));
			dialog = (Dialog) progressDialog;
			break;
		case 6:
			errorMessage = getString(R.string.ws_error_no_internet);
			dialog = new AlertDialogCompat.Builder(this).setTitle(SettingsStore.getInstance(this).getDefaultTitle()).setMessage(errorMessage).
					setPositiveButton(R.string.ok_string, 1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									forceAppExit();
								}
							}).setCancelable(false).create();
			// The dialog is not cancelable, so Back always exits the app and Menu exits only for
			// OOBE; returning false leaves the key to normal dialog handling.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						Logger.d(TAG, "DIALOG_ERROR_NO_INTERNET KEYCODE_BACK exit ");
						forceAppExit();
						break;
					case KeyEvent.KEYCODE_MENU:
						if (isOobeActivation()) {
							Logger.d(TAG, "DIALOG_ERROR_NO_INTERNET KEYCODE_MENU exit ");
							forceAppExit();
						}
						break;
					default:
						break;
					}
					return false;
				}
			});
			break;
		case 7:
			currentDialogId = 7;
			progressDialog = WaitDialog.create(this,
					getText(R.string.ws_activation_prog_registration_title),
					getText(R.string.ws_activation_prog_registration_body));
			dialog = (Dialog) progressDialog;
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// showDialog reuses a built dialog, so dialog 1's message is rebuilt each time to show the
		// current phone number.
		if ((id == 1) && dialog instanceof WaitDialog) {
			((WaitDialog) (dialog)).setMessage(StringFormatter.format(getString(R.string.ws_activation_prog_verification_body
			),
					new String[] { "\u200e" + registrationStorage.getPhoneCountry() + registrationStorage.getPhoneNumber() + "\u200e" }));
		}
	}

	@Override
	public void showMessage(final String text, final int duration) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.d(TAG, "showing text " + text);
				}
				// The toast is posted to the UI thread so showMessage can be called from any
				// thread.
				MessageToast.makeText(ActivationActivity.this, text, duration).show();
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	/**
	 * Removes the tracked dialog, then starts the quick tour with request code 1000 only when all
	 * five conditions hold, otherwise restarting the activation flow.
	 */
	private void displayWelcome() {
		Logger.d(TAG, "DisplayWelcome");
		if (currentDialogId != 0) {
			try {
				removeDialog(currentDialogId);
			} catch (Exception e) {
				Logger.e(TAG, "Exception =", e);
			}
			currentDialogId = 0;
		}

		if (RegistrationStorage.getInstance(this).isSetupComplete() && ConfigManager.getInstance(this).isActivationQuickTourShown() && (registrationStorage.isQuickTourDone() == false)
				&& !ConfigManager.getInstance(this).isMlsQuickTourShown()
				&& !registrationStorage.isWelcomeDone()) {
			registrationStorage.setQuickTourShown(false);
			Logger.d(TAG, "DisplayWelcome mConfigManager.isOEM(this)");
			startActivityForResult(QuaveVexIntents.SHOW_QUICKTOUR.getIntentObj(this), 1000);
			Logger.d(TAG, "Showing Welcome screen now");
		} else {
			Logger.d(TAG, "DisplayWelcome else start manual verification");
			activationFlow.startFlow(this, launchActivationCode);
		}

	}

	/**
	 * Recreates each helper for this activity; the phone verify helper is only created on
	 * non-tablet devices.
	 */
	private void initHelpers() {
		statusHelper = StatusHelper.create(this);
		activationFlow = ActivationFlow.create(this, this);
		phoneVerifyBanner = PhoneVerifyBanner.create(this, this);
		if (!registrationStorage.isTablet()) {
			phoneVerifyHelper = PhoneVerifyHelper.create(this, this);
		}
		alertHelper = AlertHelper.create(this, this);
		registrationHelper = RegistrationHelper.create(this, this);
		credentialsView = CredentialsView.create(this, this);
		welcomeHelper = WelcomeHelper.create(this);
		oobeHelper = RegistrationManager.getInstance(this);
	}

	/**
	 * Releases the helper instances through their static release methods; called from onPause and
	 * on full teardown in onDestroy.
	 */
	private void releaseHelpers() {
		StatusHelper.release();
		ActivationFlow.release();
		PhoneVerifyBanner.release();
		PhoneVerifyHelper.release();
		AlertHelper.release();
		RegistrationHelper.release();
		CredentialsView.release();
		WelcomeHelper.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits the app in OOBE activation and is swallowed when the install id is longer
		// than 2 characters; any key that reaches the end reports an UNKNOWN result while
		// registration is in progress.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isOobeActivation()) {
				Logger.d(TAG, "onKeyDown KEYCODE_BACK exit ");
				forceAppExit();
			}
			if (registrationStorage.getInstallId().length() > 2) {
				return true;
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			if (isOobeActivation()) {
				Logger.d(TAG, "onKeyDown KEYCODE_MENU exit ");
				forceAppExit();
			}
			break;
		default:
			break;
		}
		if (OOBEService.isRegistrationInProgress()) {
			OOBEService.setResultQuietly(BackgroundRegistrationError.ResultCode.UNKNOWN);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears the whole activity stack, reports an UNKNOWN result with notification if registration
	 * is running, then kills this process, so nothing after it runs.
	 */
	public void killApp() {
		ActivityStackLauncher activityStackLauncher = new ActivityStackLauncher(this);
		activityStackLauncher.clear(StackScope.ALL);
		if (OOBEService.isRegistrationInProgress()) {
			OOBEService.setResultAndNotify(BackgroundRegistrationError.ResultCode.UNKNOWN);
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * For OOBE activation the status bar is unfrozen and an exit broadcast is sent; then both the
	 * flow's activity and this one finish before the process is killed.
	 */
	private void forceAppExit() {
		Logger.d(TAG, "in forceappexit");
		boolean isOOBE = getIntent().getBooleanExtra("IS_OOBE_ACTIVATION", false);
		Logger.d(TAG, "isOOBEActivation  = " + isOOBE);
		if (isOOBE) {
			CommonPhoneUtils.freezeStatusBar(getApplicationContext(), false);
			Intent i = new Intent("com.zenrivio.action.LGE_OOBE_EXIT");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendBroadcast(i);
			Logger.d(TAG, "Intent with action com.zenrivio.action.LGE_OOBE_EXIT has been broadcast.");
		}
		activationFlow.activity.finish();
		finish();
		killApp();
	}

	@Override
	public void onLockoutEnd(int retryCount) {
		// The end of a lockout resumes through continueActivation.
		continueActivation();
	}

	private boolean isOobeActivation() {
		return getIntent().getBooleanExtra("IS_OOBE_ACTIVATION", false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items keeps the menu empty.
		return true;
	}

	/**
	 * The popup is not cancelable. Only the button closes it, and sets state 5, which
	 * handleState turns into advance().
	 */
	private void showPinConfirmationPopup() {
		Logger.d(TAG, "inside displayPinPinConfigurationPopUp");
		String disclaimerText = getResources().getString(R.string.ftue_pin_popup_device_admin_desc);
		String deviceAdminString = getResources().getString(R.string.ws_device_admin_web_account);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pinPopUpView = layoutInflater.inflate(R.layout.confirmation_pin_popup, null);

		TextView txtDevice = pinPopUpView.findViewById(R.id.txtDeviceAdminDesc);

		String disclaimerMessage = StringFormatter.format(disclaimerText, new String[] { deviceAdminString });

		// The link is added only when both the formatted message and the link text have content.
		if (!TextUtils.isEmpty(disclaimerMessage) && !TextUtils.isEmpty(deviceAdminString)) {

			String serverLoginUrl;
			try {
				serverLoginUrl =
						ConfigManager.getInstance(ActivationActivity.this).getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
			} catch (UseConfigSpecificMethod e1) {
				// A fixed fallback address is used when the login URL config throws.
				serverLoginUrl = "https://home.example";
				if (Logger.isLoggable(TAG, 6)) {
					Logger.e(TAG, e1.getMessage(), e1);
				}
			}

			SpannableStringBuilder pinPopUpBuilder = new SpannableStringBuilder();
			pinPopUpBuilder.append(new StringBuffer(disclaimerMessage));

			// LinkHelper turns the device admin text within the message into a link to the login
			// URL inside the builder.
			new LinkHelper(ActivationActivity.this).addLink(txtDevice, deviceAdminString, disclaimerMessage.toString(), serverLoginUrl, pinPopUpBuilder);
			txtDevice.setText(pinPopUpBuilder);
		}

		Button btnRegisterConfirmation = pinPopUpView.findViewById(R.id.ButtonRegister);
		final Dialog pinPopUpDialog = new Dialog(pinPopUpView.getContext(), R.style.MDialogTheme);

		// Add action for OK button click
		btnRegisterConfirmation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pinPopUpDialog.dismiss();
				activationManager.setState(5);
			}
		});

		pinPopUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pinPopUpDialog.setCancelable(false);
		pinPopUpDialog.setContentView(pinPopUpView);
		WindowManager.LayoutParams params = pinPopUpDialog.getWindow().getAttributes();
		// Dims the screen behind the popup to 0.8 before it is shown.
		params.dimAmount = 0.8f;
		pinPopUpDialog.show();
	}
}
