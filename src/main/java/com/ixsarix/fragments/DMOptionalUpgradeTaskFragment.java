/*
 * Waits for a dynamic-branding run to complete before letting the task sequence continue. A
 * branding state of 0, or no network, finishes the task at once; otherwise an UpgradeCallback is
 * registered as an observer. On completion the callback removes dialog 1 and unregisters itself.
 * For result 0 it clears the pending upgrade on supported devices and copies the preload setting
 * into RegistrationStorage, then notifies the fragment finished. onDestroy unregisters the
 * callback and detaches the fragment so a later completion cannot notify it.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.dynamicbranding.BrandingManager;
import com.zenrivio.dynamicbranding.BrandingObserver;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;

public class DMOptionalUpgradeTaskFragment extends
		com.zenrivio.fragment.toolkit.TaskFragment {
	/**
	 * Set only when an observer was added, so onDestroy can unregister it; null otherwise.
	 */
	protected UpgradeCallback upgradeCallback;

	@Override
	public void execute() {
		final Activity activity = getActivity();
		if (activity == null)
			return;
		Context appContext = activity.getApplicationContext();
		BrandingManager dm = new DynamicBrandingManager(appContext);
		// A state of 0 ends the task at once; any other state waits on the branding observer when
		// a network is available.
		if (dm.getState() == 0) {
			notifyFinished();
		} else {
			NetworkChecker netChecker = new NetworkChecker(appContext);
			// With no network, no observer is added and the task finishes at once.
			if (netChecker.isAvailable(NetworkManager.Constraint.Any)) {
				upgradeCallback = new UpgradeCallback(
						activity.getApplicationContext(), this);
				dm.addObserver(upgradeCallback);
			} else {
				notifyFinished();
			}
		}

	}

	// Consumes the search key so it does not act on the dialog
	private static final DialogInterface.OnKeyListener searchKeyBlocker = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return (KeyEvent.KEYCODE_SEARCH == keyCode || false);
		}
	};

	@Override
	public void onDestroy() {
		// Clearing the callback's fragment reference makes finishFragment skip notifyFinished if
		// branding completes after destruction.
		if (upgradeCallback != null) {
			new DynamicBrandingManager(upgradeCallback.appContext)
					.removeObserver(upgradeCallback);
			upgradeCallback.fragment = null;
			upgradeCallback = null;
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Activity activity = getActivity();
		if (activity == null) {
			return super.onCreateDialog(id);
		}
		Dialog dialog = null;
		switch (id) {
		case 1: {
			// The progress dialog cannot be dismissed by back, by touching outside, or by the
			// search key, so it stays up until onCompleted removes id 1.
			ProgressDialog progress = new ProgressDialog(activity);
			progress.setTitle(R.string.ws_activation_prog_checking_account_title);
			progress.setMessage(activity
					.getText(R.string.ws_configuration_msg));
			progress.setIndeterminate(false);
			progress.setCancelable(false);
			progress.setOnKeyListener(searchKeyBlocker);
			progress.setCanceledOnTouchOutside(false);
			dialog = progress;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inner class so it can call removeDialog on the enclosing fragment; it keeps the application
	 * context rather than the activity.
	 */
	private class UpgradeCallback implements BrandingObserver {
		private Context appContext;

		private TaskFragment fragment;

		UpgradeCallback(Context context, TaskFragment taskFragment) {
			this.appContext = context.getApplicationContext();
			this.fragment = taskFragment;
		}

		/**
		 * Only onCompleted acts; start, progress and cancel callbacks are ignored.
		 */
		public void onStarted(int paramInt) {
		}

		public void onProgress(int paramInt) {
		}

		@Override
		public void onCompleted(int result) {
			if (Logger.isLoggable("DMOptionalUpgradeTaskFragment", Log.DEBUG)) {
				Logger.debug("DMOptionalUpgradeTaskFragment", "result = "
						+ result);
			}
			// Dialog removal is posted through TaskRunner instead of being run inline in the
			// callback.
			TaskRunner.post(new Runnable() {
				public void run() {
					DMOptionalUpgradeTaskFragment.this
							.removeDialog(1);
				}
			});
			DynamicBrandingManager brandingManager = new DynamicBrandingManager(
					this.appContext);
			// Unregistering here means this callback handles a single completion.
			brandingManager.removeObserver(this);
			if (result == 0) {
				if (CommonPhoneUtils.isSupportedDevice(appContext)) {
					SettingsStore
							.getInstance(appContext).clearPendingUpgrade();
				}
				// The preloaded flag mirrors isPreloadEnabled, so it is written as either true or
				// false on every successful completion.
				if (ConfigManager.getInstance(
						this.appContext).isPreloadEnabled()) {
					RegistrationStorage.getInstance(this.appContext).setPreloaded(true);
				} else {
					RegistrationStorage.getInstance(this.appContext).setPreloaded(false);
				}
			}

			// Runs for every result, not only 0, so a failed branding run still lets the task
			// sequence move on.
			finishFragment();
		}

		public void onCancelled() {
		}

		private void finishFragment() {
			TaskFragment fragment;
			// The reference is read and nulled under the lock, so notifyFinished runs at most once
			// even if finishFragment is called twice; the call itself happens outside the lock.
			synchronized (this) {
				fragment = this.fragment;
				this.fragment = null;
			}

			if (fragment != null) {
				fragment.notifyFinished();
			}
		}
	}

}
