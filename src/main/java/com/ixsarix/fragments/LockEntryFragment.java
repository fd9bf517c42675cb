/*
 * Provides the dashboard entry for remote device locking and keeps a description line under it
 * current. The description is recomputed in onResume(), on enable changes, and whenever
 * MonitorRegistry reports a new policy through a listener held between onCreate() and onDestroy().
 * A tap opens an accessibility guide when monitoring is off, otherwise a lock confirmation dialog,
 * or the disabled action. After a lock, a broadcast receiver waits for the matching-PIN unlock
 * action, with lockPending tracking its registration. Denied permissions go through a guide
 * activity whose OK result leads to the runtime request.
 */
package com.ixsarix.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.MonitorRegistry;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.commands.CommandExecutor;
import com.ixsarix.utils.CommonPhoneUtils;

public class LockEntryFragment extends FeatureFragment {

	/**
	 * True from a lock confirmation until the unlock broadcast or onDestroy(). It prevents
	 * registering unlockReceiver twice and decides whether the receiver must be unregistered.
	 */
	private boolean lockPending = false;

	/**
	 * Null until onCreateView(), so description updates that arrive before the view exists are
	 * dropped by setDescriptionText().
	 */
	private TextView descriptionView;

	/**
	 * Application context set in onInitializeAttributes(); getPermissions() and the settings
	 * checks in updateDescription() rely on it being set first.
	 */
	private Context appContext;

	/**
	 * Forwards each policy change to updateDescription(). It is set to null in onDestroy() after
	 * being unregistered.
	 */
	private MonitorRegistry.PolicyChangeListener monitorPolicyListener = new MonitorRegistry.PolicyChangeListener() {

		@Override
		public void onMonitorPolicyChanged(AppMonitorPolicy.MonitorPolicy policy) {
			updateDescription(policy);
		}
	};

	private void setDescriptionText(final CharSequence message) {
		if (descriptionView == null) {
			return;
		}
		// A null or empty message hides the view with GONE so it takes no space; any other text
		// shows it.
		if(message == null || TextUtils.isEmpty(message)){
			descriptionView.setVisibility(View.GONE);
		}else{
			descriptionView.setText(message);
			descriptionView.setVisibility(View.VISIBLE);
		}
	}

    @Override
	public void onResume(){
		Logger.debug("LockEntryFragment", "OnResume");
		super.onResume();
		updateDescription(AppMonitorPolicy.getInstance(getActivity()).getMonitorPolicy());
	}

	/**
	 * Produces one of three results. With the feature disabled the text is empty, so the view
	 * hides. When enabled but a permission is denied, or the system-settings or draw-over-apps
	 * screens still need opening, it shows the missing-permission text. With everything granted,
	 * only POLICY_UNAVAILABLE gives the enable-access text, and any other policy gives empty text.
	 */
	private void updateDescription(AppMonitorPolicy.MonitorPolicy policy) {
		String description = "";
		if (isFeatureEnable()) {
			if (PermissionUtils.hasPermissions(getActivity(), getPermissions()) && !shouldOpenSystemSettings(appContext) && !shouldOpenDrawOverlays(appContext)) {
				if (AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE.equals(policy)) {
					description = getString(R.string.enable_access_to_this_feature);
				}
			} else {
				description = getString(R.string.missing_permission);
			}
		}
		setDescriptionText(description);
	}

	@Override
    protected void onInitializeAttributes(Context context) {

        super.onInitializeAttributes(context);
        Logger.debug("LockEntryFragment", "onInitializeAttributes");
        mAttrLayout = R.layout.entry_fragment_custom;
        mAttrFeature = context.getString(R.string.feature_lock);
        mAttrIcon = R.drawable.ws_lock;
        mAttrDisabledIcon = R.drawable.ws_lock_disabled;
        mAttrTitle = context.getText(R.string.ws_lock_entry_title);
        mNeedDrawOverApps = true;
        mConfigFeaturePermission = true;
        appContext = context.getApplicationContext();
    }

    @Override
    public boolean takeAction() {
		if (isFeatureEnable()) {
			// Locking depends on monitoring, so when monitoring is off the user is sent to the
			// accessibility guide and no dialog is shown.
			if (!MonitorRegistry.getInstance(getActivity()).isMonitoringEnabled()) {
				startAccessibilityGuide();
				return true;
			}
			showDialog(1);
		} else {
			startActivity(mAttrDisabledAction);
		}

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        if (1 == dialogId) {
            final Activity activity = getActivity();
            AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(
                    activity);
            builder.setTitle(R.string.ws_lock_device_confirm_title);
            builder.setCancelable(false);
            builder.setMessage(R.string.ws_lock_device_confirm_subtitle);
            builder.setStyle(0);
            builder.setPositiveButton(R.string.ws_lock, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The device is locked first. The receiver is registered only when no
                            // lock is pending, so a second confirm does not register it again, and
                            // lockPending is set to true in either case.
                            CommandExecutor.lockDevice(activity.getApplicationContext(), true);
                            if (!lockPending) {
                                getActivity().registerReceiver(unlockReceiver, new IntentFilter(
                                        "com.ixsarix.unlocked_with_matching_pin"));
                            }
                            lockPending = true;
                            dismissDialog(1);
                        }
                    });
            builder.setNegativeButton(R.string.ws_cancel, 1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismissDialog(1);
                        }
                    });
            return builder.create();
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (1 == dialogId) {
            Activity activity = getActivity();
            reportLockScreen(activity);
        }
    }

	/**
	 * Registered only from the lock confirmation. On the matching-PIN action it clears the blur
	 * and dim window flags, unregisters itself and resets lockPending, so a later lock registers
	 * it again.
	 */
	private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Logger.isLoggable("LockEntryFragment", Log.DEBUG)) {
				Logger.debug("LockEntryFragment", "LockPhoneServiceIntent-----" + intent.getAction());
				Logger.debug("LockEntryFragment", "LockPhoneServiceIntent check with-----com.ixsarix.unlocked_with_matching_pin");
			}
			// The filter matches only this action, so this check compares against the same string.
			if (intent.getAction().equals("com.ixsarix.unlocked_with_matching_pin")) {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				getActivity().unregisterReceiver(unlockReceiver);
				lockPending = false;
			}
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Paired with unregisterPolicyListener() in onDestroy(), so the registry stops calling
		// back once the fragment is destroyed.
		MonitorRegistry.getInstance(getActivity()).registerPolicyListener(monitorPolicyListener);
		Logger.debug("LockEntryFragment", "onCreate");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug("LockEntryFragment", "onCreateView");
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The description view comes from entry_fragment_custom, which onInitializeAttributes()
		// sets as mAttrLayout.
		descriptionView = v.findViewById(R.id.description);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug("LockEntryFragment", "onDestroy");
		// The registered instance must be passed back to unregister it, so the field is nulled
		// only afterwards.
		MonitorRegistry.getInstance(getActivity()).unregisterPolicyListener(monitorPolicyListener);
		monitorPolicyListener = null;
		// A lock still awaiting its unlock broadcast leaves the receiver registered, so it is
		// unregistered here while the activity still exists.
		if (lockPending && getActivity() != null) {
			getActivity().unregisterReceiver(unlockReceiver);
			lockPending = false;
		}
	}

    /**
     * Sends a user-initiated screen report for the lock screen only when the session is enabled;
     * each preparation of dialog 1 sends one report.
     */
    private void reportLockScreen(Context context) {
	    ReportSession reportSession = new ReportSessionImpl(context);
	    if (reportSession.isEnabled()) {
	    	Report userProfile = ReportFactory.createReport("screen");
			userProfile.putField("screen", "Find Device - Lock");
			userProfile.putField("feature", "Security");
			userProfile.putField("userInitiated", "true");
			reportSession.send(userProfile);
			Logger.debug("REPORT", "reportScreenFindDeviceLock");
		}
    }

	@Override
	public String[] getPermissions() {
		// Phone permissions apply only with telephony hardware. On such a device with SDK 26 (O)
		// or later the result has three entries, below that only CALL_PHONE, and without telephony
		// the parent's list is used.
		if (CommonPhoneUtils.hasTelephonyHardware(appContext.getApplicationContext())) {
			if(Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.O)
			{
				return new String[]{Manifest.permission.CALL_PHONE,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_CALL_LOG};
			}
			return new String[]{Manifest.permission.CALL_PHONE};
		} else {
			return super.getPermissions();
		}
	}

	private void startAccessibilityGuide() {
		Intent intent = IntentFactory.create(appContext, "mcafee.intent.action.accessibility_guide");
		// REORDER_TO_FRONT brings an existing guide activity forward instead of starting a new
		// one. The extras mark a single-feature launch for Device Lock and give the activity to
		// return to.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("is-single-feature", true);
		intent.putExtra("icon", R.drawable.ws_lock);
		intent.putExtra("initiate-feature", "Device Lock");
		intent.putExtra("base-activity", new Intent("mcafee.intent.action.main.fd"));
		intent.putExtra("accessibility:self_launch", true);
		startActivity(intent);
	}

	@Override
	protected void onRequestPermission() {
		// Only denied permissions are passed on. When the guide has nothing to show it returns
		// false, and the runtime request runs at once.
		final String[] permissions = getPermissions();
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			String[] missingPermissions = PermissionUtils.getDeniedPermissions(activity, permissions);
			if (!showPermissionGuide(activity, missingPermissions)) {
				requestPermission();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 123 matches the request code used by showPermissionGuide(). Only an OK result continues
		// to the runtime request, and an exception from that request is logged, not rethrown.
		if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
			try {
				requestPermission();
			} catch (Exception e) {
				Logger.debug("LockEntryFragment", "request permission failed", e);
			}
		}
	}

	/**
	 * Returns false only when no settings screen is needed and no permission is denied. Otherwise
	 * it counts items to pick the singular or plural text. For example, one denied permission plus
	 * needed overlay access gives 2 and the plural text, while one denied permission alone gives 1
	 * and the singular text.
	 */
	private boolean showPermissionGuide(Activity activity, String[] permissions) {
		boolean modifySystemSettings = shouldOpenSystemSettings(activity);
		boolean drawOverlays = shouldOpenDrawOverlays(activity);
		if (!modifySystemSettings && !drawOverlays && (permissions == null || permissions.length == 0)) {
			return false;
		}
		int itemCount = permissions == null ? 0 : permissions.length;
		if(modifySystemSettings) {
			itemCount++;
		}
		if(drawOverlays) {
			itemCount++;
		}
		String title = getString(R.string.ws_lock_device_permission_title);
		String description = "";
		Bundle args = new Bundle();
		args.putString("title", title);
		if (itemCount > 1) {
			description = getString(R.string.ws_lock_device_permission_desc);
		} else {
			description = getString(R.string.ws_lock_device_permission_desc_one);
		}
		args.putString("description", description);
		// The permission array may be null. The two booleans tell the guide which settings screens
		// to include.
		args.putStringArray("permissions", permissions);
		args.putBoolean("draw_over_other_apps", drawOverlays);
		args.putBoolean("modify_system_settings", modifySystemSettings);
		args.putString("Trigger", "Lock device");
		Intent intent = IntentFactory.create(getActivity(), "mcafee.vzw.intent.action.permission_guide");
		// CLEAR_TOP clears activities above an existing instance of the guide, so only one
		// instance of it stays in the stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(args);
		startActivityForResult(intent, 123);
		return true;
	}

	@Override
	protected void onEnabledChanged(boolean enabled){
		super.onEnabledChanged(enabled);
		updateDescription(AppMonitorPolicy.getInstance(getActivity()).getMonitorPolicy());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setBackgroundResource(R.drawable.bg_entry, 0);
	}

	@Override
	public String getTrigger() {
		return "Lock device";
	}
}
