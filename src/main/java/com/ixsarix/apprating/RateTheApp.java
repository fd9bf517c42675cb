/*
 * Keeps the rating popup's state in one private preferences file and decides when the popup
 * appears. parseUserFeedbackConfig stores the config thresholds (or the defaults), detects the
 * store type on first run and resets the counters. showFeedbackPopup then counts launches and
 * compares the count and the elapsed time with those thresholds. showRatingDialog asks whether the
 * user likes the app, and later goes straight to the rating or feedback screen. Cancelling that
 * question calls saveState, which either restarts the counters for another reminder or sets the
 * don't-show-again flag. The static flags bShowPopup and bhideDialog hold state between calls only
 * for the life of the process.
 */
package com.ixsarix.apprating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.framework.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Decides when to show the app rating popup, based on the user feedback
 * config and the launch and reminder counters kept in preferences.
 */
public class RateTheApp {
	private static final String TAG = "RateTheApp";

	/**
	 * Name of the preferences file that every method here reads and writes.
	 */
	public static final String PREFERENCES_APP_RATING = "rate_the_app";
	public static final String KEY_GOOGLE_PLAY_DEVICE_FLAG = "google_play_device";
	public static final String KEY_AMAZON_DEVICE_FLAG = "amazon_device";
	/**
	 * Once true, showFeedbackPopup and showRatingDialogAfterThreatRemoval do nothing; only
	 * resetTrackers, run when a config is parsed, writes it back to false.
	 */
	public static final String KEY_DONT_SHOW_AGAIN_FLAG = "dontshowagain";
	/**
	 * True until the user answers the like question; while true, showRatingDialog shows that
	 * question instead of opening a screen directly.
	 */
	public static final String KEY_SHOW_LAUNCHER_DLG_FLAG = "show_like_dialog";
	/**
	 * Read with a default of true, so a user who never answered counts as liking the app.
	 */
	public static final String KEY_USER_LIKED_APP_FLAG = "user_liked_app";
	public static final String KEY_UNINSTALL_FEEDBACK_FLAG = "uninstall_feedback";

	/**
	 * Launches counted by showFeedbackPopup, stored as a long; reset by resetTrackers and
	 * saveState.
	 */
	public static final String KEY_CURRENT_INSTANCE_COUNT = "app_launch_count";
	/**
	 * Number of times the like question was cancelled, counted by saveState.
	 */
	public static final String KEY_CURRENT_REMINDER_COUNT = "popup_counter";
	/**
	 * Despite the name, this is set to the current time on each config parse and each reminder, so
	 * the day wait restarts from then.
	 */
	public static final String KEY_TIME_AT_FIRST_LAUNCH = "time_first_launch";
	/**
	 * Defaults to true, so store detection runs only on the first parse.
	 */
	public static final String KEY_FIRST_LAUNCH_FLAG = "first_launch";

	// configuration specific params

	// minimum number of times app has to be opened for the popup to appear
	public static final String KEY_MIN_INSTANCE_COUNT = "instance_count";

	// popup will be re issued if user cancels and opens app again
	public static final String KEY_KEEP_REMIND_FLAG = "keep_remind";

	// popup is shown only after this many days since the first launch
	public static final String KEY_REMINDER_UNTIL_DAYS = "reminder_interval";

	// popup will be shown for this many number of times
	public static final String KEY_MAX_REMINDER_COUNT = "reminder_count";

	// defaults used when no config is available
	private static final int DEFAULT_MIN_INSTANCE_COUNT = 3;
	private static final boolean DEFAULT_REMINDER_FLAG = true;
	private static final int DEFAULT_REMINDER_UNTIL_DAYS = 0;
	private static final int DEFAULT_MAX_REMINDER_COUNT = 100;
	// milli seconds in a day - used to convert days by no of days * MILLI_SECONDS
	private static final int MILLI_SECONDS = (60 * 60 * 1000 * 24);
	
	public static final int APP_RATING_REQUEST_CODE= 9;
	
	/**
	 * Result of the last showFeedbackPopup check; it can also be set through
	 * showFeedbackPopup(boolean).
	 */
	private static boolean bShowPopup ;
	/**
	 * One-shot suppression: when set, the next showFeedbackPopup call returns false and clears it.
	 */
	private static boolean bhideDialog = false;

	/**
	 * Every path commits the editor; the finally block commits even after a parse failure, so
	 * first-run store flags are kept.
	 */
	public static void parseUserFeedbackConfig(Context context, String feedBackJson) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "feedback config json = " + feedBackJson);
		}
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_APP_RATING, Context.MODE_PRIVATE);
		final SharedPreferences.Editor preferenceEditor = preferences.edit();
		boolean bGooglePlayDevice = preferences.getBoolean(KEY_GOOGLE_PLAY_DEVICE_FLAG, false);
		boolean bAmazonDevice = preferences.getBoolean(KEY_AMAZON_DEVICE_FLAG, false);
        boolean firstLaunch = preferences.getBoolean(KEY_FIRST_LAUNCH_FLAG, true);
        if(firstLaunch) {
            preferenceEditor.putBoolean(KEY_FIRST_LAUNCH_FLAG, false);
        	boolean bAmazonAppStoreInstalled = CommonPhoneUtils.isAmazonAppStoreInstalled(context);
        	// Counts as a Google Play device only if the Play Store package is installed and the
        	// Amazon Appstore is not.
        	bGooglePlayDevice = CommonPhoneUtils.isPackageInstalled(context, "com.android.vending") && !bAmazonAppStoreInstalled;
        	// True for an Amazon manufacturer, in any letter case, or for any device with the
        	// Amazon Appstore installed.
        	bAmazonDevice = (Build.MANUFACTURER.equalsIgnoreCase("Amazon") || bAmazonAppStoreInstalled);
        	preferenceEditor.putBoolean(KEY_GOOGLE_PLAY_DEVICE_FLAG, bGooglePlayDevice);
        	preferenceEditor.putBoolean(KEY_AMAZON_DEVICE_FLAG, bAmazonDevice);
        	if (Logger.isLoggable(TAG, Log.DEBUG)) {
        		Logger.d(TAG, "bGooglePlayDevice = " + bGooglePlayDevice + ", bAmazonDevice = " + bAmazonDevice);
        	}
        }

		if (!TextUtils.isEmpty(feedBackJson)) {
			Gson gson = new Gson();
			// Wraps the raw config object under the key user_feedback_config, so {...} becomes
			// {"user_feedback_config":{...}} and Gson can fill RatingConfigHolder.
			feedBackJson = "{" + "\"user_feedback_config\"" + ":" + feedBackJson + "}";
			try {
				RatingConfigHolder ratingConfig = gson.fromJson(feedBackJson, RatingConfigHolder.class);
				if (ratingConfig != null) {
					UserFeedbackConfig userFeedbackConfig = ratingConfig.getUserFeedbackConfig();
					if (userFeedbackConfig != null) {
						int minInstanceCount = userFeedbackConfig.getInstanceCount();
						boolean bRemindFlag = userFeedbackConfig.isKeepRemind();
						int reminderUntilDays = userFeedbackConfig.getReminderInterval();
						int maxReminders = userFeedbackConfig.getReminderCount();
						preferenceEditor.putInt(KEY_MIN_INSTANCE_COUNT, minInstanceCount);
						preferenceEditor.putBoolean(KEY_KEEP_REMIND_FLAG, bRemindFlag);
						preferenceEditor.putInt(KEY_REMINDER_UNTIL_DAYS, reminderUntilDays);
						preferenceEditor.putInt(KEY_MAX_REMINDER_COUNT, maxReminders);
						// A new config restarts the launch and reminder counters and the day
						// timer, so the wait begins again from this parse.
						resetTrackers(preferenceEditor);
						preferenceEditor.putLong(KEY_TIME_AT_FIRST_LAUNCH, System.currentTimeMillis());
						if (Logger.isLoggable(TAG, Log.DEBUG)) {
							Logger.d(TAG, "feedback config, minInstance: " + minInstanceCount + ", bRemind = " + bRemindFlag + ", reminderUntilDays = "
	                        + reminderUntilDays + ", maxReminders = " + maxReminders);
						}
						// Example: minInstanceCount 0, or a device that is neither Play nor
						// Amazon, turns the popup off.
						if(!(minInstanceCount > 0 && (bAmazonDevice || bGooglePlayDevice))) {
							turnOffPopup(context, true);
							// Needed because resetTrackers put false for this key in the same
							// editor; without this line the later commit would overwrite the true
							// that turnOffPopup just committed.
							preferenceEditor.putBoolean(KEY_DONT_SHOW_AGAIN_FLAG, true);
						}
					}
				}
			} catch (Exception e) {
				Logger.d(TAG,
						"Cant parse the json for user feedback config data... setting default config");
				// Writes only the threshold defaults; the counters and first-launch time stay as
				// they were unless earlier puts reached the editor.
				setDefaultConfig(preferenceEditor);
			} finally {
				preferenceEditor.commit();
			}
		} else {
			Logger.d(TAG,
					"not a valid json user feedback config data... setting default config");
			// A null or empty config string takes the defaults.
			setDefaultConfig(preferenceEditor);
			preferenceEditor.commit();
		}
	}

	/**
	 * Counts this app launch and tells whether the rating popup is due, based
	 * on the launch count and the days passed since the first launch.
	 */
	public static boolean showFeedbackPopup(Context context) {

		// The gates run in order: feature disabled, one-shot hide, Amazon Appstore present but
		// unsupported, then network and don't-show-again. Any failing gate returns false without
		// counting the launch.
		ConfigManager cfgManager = ConfigManager.getInstance(context);
		if (!cfgManager.isRateTheAppShown()) {
			Logger.d(TAG, "RateTheApp is disabled");
			return false;
		}

		if(isHideRatingDialogFlagSet()) {
			Logger.d(TAG, "HideRatingDialogFlagSet");
			// Cleared so the hide applies to this one call only.
			bhideDialog = false;
			return false;
		}

		if (CommonPhoneUtils.isAmazonAppStoreInstalled(context) && !CommonPhoneUtils.isAmazonAppStoreSupported(context)) {
			Logger.d(TAG, "RateTheApp is disabled because Amazon App store does not exist");
			return false;
		}
		boolean showPopup = false;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_APP_RATING, Context.MODE_PRIVATE);
		final NetworkInfo.State state = CommonPhoneUtils.getNetworkState(context);
		// Enum equals with a null state is false, so an unknown network state is treated as
		// connected.
		if (!NetworkInfo.State.DISCONNECTED.equals(state) && !preferences.getBoolean(KEY_DONT_SHOW_AGAIN_FLAG, false)) {
			final SharedPreferences.Editor preferenceEditor = preferences.edit();
			// The launch is counted and committed before the check, so it counts even when the
			// popup is not due yet.
			long appLaunchCount = preferences.getLong(KEY_CURRENT_INSTANCE_COUNT, 0) + 1;
			preferenceEditor.putLong(KEY_CURRENT_INSTANCE_COUNT, appLaunchCount);
			preferenceEditor.commit();

			// fetch the config params
			int launchUntilPrompt = preferences.getInt(KEY_MIN_INSTANCE_COUNT,
					DEFAULT_MIN_INSTANCE_COUNT);
			int daysUntilPrompt = preferences.getInt(KEY_REMINDER_UNTIL_DAYS,
					DEFAULT_REMINDER_UNTIL_DAYS);
			Long timeAtFirstLaunch = preferences.getLong(
					KEY_TIME_AT_FIRST_LAUNCH, 0);

			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "appLaunchCount = " + appLaunchCount + ", launchUntilPrompt = " + launchUntilPrompt
	                    + ", daysUntilPrompt = " + daysUntilPrompt + ", timeAtFirstLaunch = " + timeAtFirstLaunch);
			}
			// Reset first so a true value from an earlier call does not carry over when the
			// conditions fail.
			bShowPopup = false;
		
			// With the defaults (3 launches, 0 days), the third counted launch returns true. With
			// 2 days and first launch at T, it also needs now ≥ T + 172,800,000. A missing time
			// reads as 0, which makes the time test always pass.
			if (launchUntilPrompt > 0 && (appLaunchCount >= launchUntilPrompt) && (System.currentTimeMillis() >= (timeAtFirstLaunch + daysUntilPrompt*(long) MILLI_SECONDS))) {
				bShowPopup = true;
			} 

			showPopup = bShowPopup;
		} else {
			Logger.d(TAG, "popup is disabled");
		}
		return showPopup;
	}
	
	private static boolean isHideRatingDialogFlagSet(){
		return bhideDialog;
	}
	
	public static void setHideRatingDialogFlag(boolean bHideDlg){
		bhideDialog = bHideDlg;
	}

	@SuppressWarnings("deprecation")
	public static void showRatingDialog(Context context, boolean afterThreatRemoval) {
		Logger.d(TAG, "showing rating Dialog");
		final MainActivity activity = (MainActivity) context;
		if (activity == null) {
			return;
		}
		SharedPreferences preferences = activity.getSharedPreferences(
				PREFERENCES_APP_RATING, Context.MODE_PRIVATE);
		// show the launch dialog only first time, later it should not be shown
		if (!preferences.getBoolean(KEY_SHOW_LAUNCHER_DLG_FLAG, true)) {
			if (preferences.getBoolean(KEY_USER_LIKED_APP_FLAG, true)) {
				if(afterThreatRemoval) {
					activity.startActivityForResult(QuaveVexIntents.APP_RATING_NEW.getIntentObj(activity), APP_RATING_REQUEST_CODE);
				} else {
					activity.startActivityForResult(QuaveVexIntents.APP_RATING.getIntentObj(activity),	APP_RATING_REQUEST_CODE);
				}
			} else {
				activity.startActivityForResult(QuaveVexIntents.USER_FEEDBACK.getIntentObj(activity),	APP_RATING_REQUEST_CODE);
			}
			return;
		}

		// One editor is shared by both button listeners and the cancel listener.
		final SharedPreferences.Editor preferenceEditor = preferences.edit();
		String appName = SettingsStore.getInstance(activity)
				.getAppName();
		String strRatingText = StringFormatter.format(
				activity.getString(R.string.user_feedback_dialog_text),
				new String[] { appName });
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(appName).setMessage(strRatingText)
				.setIcon(activity.getApplicationInfo().icon).setCancelable(true)
				.setOnKeyListener(DISABLE_SEARCH_KEY)
				.setPositiveButton(activity.getString(R.string.user_feedback_dialog_liked_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Both answers clear the launcher flag so the question is never
								// asked again, and record the answer used by later calls.
								preferenceEditor.putBoolean(KEY_SHOW_LAUNCHER_DLG_FLAG, false);
								preferenceEditor.putBoolean(KEY_USER_LIKED_APP_FLAG, true);
								preferenceEditor.commit();
								activity.startActivityForResult(QuaveVexIntents.APP_RATING.getIntentObj(activity),	APP_RATING_REQUEST_CODE);
								dialog.dismiss();
							}
						})
				.setNegativeButton(activity.getString(R.string.user_feedback_dialog_liked_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								preferenceEditor.putBoolean(KEY_SHOW_LAUNCHER_DLG_FLAG, false);
								preferenceEditor.putBoolean(KEY_USER_LIKED_APP_FLAG, false);
								preferenceEditor.commit();
								activity.startActivityForResult(QuaveVexIntents.USER_FEEDBACK.getIntentObj(activity),	APP_RATING_REQUEST_CODE);
								dialog.dismiss();
							}
						});

		Dialog dialog = builder.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			// Back or an outside touch keeps the question for next time and counts a reminder
			// through saveState.
			public void onCancel(DialogInterface dialog) {
				preferenceEditor.putBoolean(KEY_SHOW_LAUNCHER_DLG_FLAG, true);
				preferenceEditor.commit();
				RateTheApp.saveState(activity);
				try{
					dialog.dismiss();
				} catch(Exception e) {
					
				}
			}
		});
		dialog.show();
		preferenceEditor.commit();

	}
	
	@SuppressWarnings("deprecation")
	public static void showRatingDialogAfterThreatRemoval(Context context) {
		Logger.d(TAG, "showing after threat removal rating Dialog");
		final MainActivity activity = (MainActivity) context;
		if (activity == null) {
			return;
		}
		SharedPreferences preferences = activity.getSharedPreferences(
				PREFERENCES_APP_RATING, Context.MODE_PRIVATE);
		// only when the popup is not turned off and the user liked the app
		if (!preferences.getBoolean(KEY_DONT_SHOW_AGAIN_FLAG, false)) {
			if (preferences.getBoolean(KEY_USER_LIKED_APP_FLAG, true)) {
				activity.startActivityForResult(QuaveVexIntents.APP_RATING_NEW.getIntentObj(activity), APP_RATING_REQUEST_CODE);
			}
		}
	}

	/**
	 * Example: keep-remind true, max 100, and the stored count 0 become 1, so the launch counter
	 * and the timer restart. When the count reaches 100, the popup turns off. If keep-remind is
	 * false, or max is unset and read as 0, the first cancel turns it off.
	 */
	public static void saveState(Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(
				PREFERENCES_APP_RATING, Activity.MODE_PRIVATE);
		final SharedPreferences.Editor preferenceEditor = preferences.edit();
		long reminderCount = preferences.getLong(KEY_CURRENT_REMINDER_COUNT, 0) + 1;
		int maxReminders = preferences.getInt(KEY_MAX_REMINDER_COUNT, 0);
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "reminder count set for " + maxReminders + " ,popup cancelled for " + reminderCount + " times");
		}
		if (preferences.getBoolean(KEY_KEEP_REMIND_FLAG, false)
				&& reminderCount < maxReminders) {
			Logger.d(TAG, "resetting the counters");
			preferenceEditor.putLong(KEY_CURRENT_INSTANCE_COUNT, 0);
			preferenceEditor.putLong(KEY_TIME_AT_FIRST_LAUNCH,
					System.currentTimeMillis());
			preferenceEditor.putLong(KEY_CURRENT_REMINDER_COUNT, reminderCount);
		} else {
			turnOffPopup(activity, false);
		}

		preferenceEditor.commit();
	}

	/**
	 * Commits at once through its own editor, so the flag holds even if the caller's editor is
	 * never committed. The uninstall flag is written false only when requested.
	 */
	public static void turnOffPopup(Context context, boolean uninstallFeedback) {
		Logger.d(TAG, "disabling the popup...");
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_APP_RATING, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(KEY_DONT_SHOW_AGAIN_FLAG, true).commit();
		if(uninstallFeedback) {
			preferences.edit().putBoolean(KEY_UNINSTALL_FEEDBACK_FLAG, false).commit();
		}
	}

	/**
	 * Writes the default config, used when the config is missing or can't be
	 * parsed.
	 * 
	 * @param editor
	 */
	private static void setDefaultConfig(SharedPreferences.Editor editor) {
		// Writes the four thresholds but does not commit; the caller commits.
		editor.putInt(KEY_MIN_INSTANCE_COUNT, DEFAULT_MIN_INSTANCE_COUNT);
		editor.putBoolean(KEY_KEEP_REMIND_FLAG, DEFAULT_REMINDER_FLAG);
		editor.putInt(KEY_REMINDER_UNTIL_DAYS, DEFAULT_REMINDER_UNTIL_DAYS);
		editor.putInt(KEY_MAX_REMINDER_COUNT, DEFAULT_MAX_REMINDER_COUNT);
	}
	
	/**
	 * Reports the last value stored in bShowPopup, not a fresh check.
	 */
	public static boolean isFeedbackPopupShowed() {
		return bShowPopup;
	}
	
	public static void showFeedbackPopup(boolean show) {
		bShowPopup = show;
	}
	
	/**
	 * Reads the flag stored when the first config was parsed; it is false before that.
	 */
	public static boolean isGooglePlayDevice(Context context) {
        return context.getSharedPreferences(PREFERENCES_APP_RATING, Context.MODE_PRIVATE)
                .getBoolean(KEY_GOOGLE_PLAY_DEVICE_FLAG, false);
    }
    
    public static boolean isAmazonDevice(Context context) {
        return context.getSharedPreferences(PREFERENCES_APP_RATING, Context.MODE_PRIVATE)
                .getBoolean(KEY_AMAZON_DEVICE_FLAG, false);
    }
    
    /**
     * Puts a fresh state (counters zero, popup allowed, question pending, liked assumed) without
     * committing; the caller commits.
     */
    private static void resetTrackers(SharedPreferences.Editor editor) {
        editor.putLong(KEY_CURRENT_INSTANCE_COUNT, 0);
        editor.putLong(KEY_CURRENT_REMINDER_COUNT, 0);
        editor.putBoolean(KEY_DONT_SHOW_AGAIN_FLAG, false);
        editor.putBoolean(KEY_SHOW_LAUNCHER_DLG_FLAG, true);
        editor.putBoolean(KEY_USER_LIKED_APP_FLAG, true);
    }

	/**
	 * Returns true for the search key so the dialog consumes it; every other key gets the default
	 * handling.
	 */
	private static final DialogInterface.OnKeyListener DISABLE_SEARCH_KEY = new DialogInterface.OnKeyListener() {

	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        if (KeyEvent.KEYCODE_SEARCH == keyCode) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	};

}
