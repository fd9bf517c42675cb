/*
 * Shows a banner card only when the device has no threats and the VSM feature is enabled, and
 * hides it otherwise. onViewCreated binds the views and captures the application context. onStart
 * then registers this fragment with the device scan monitor, the config store and a license
 * manager, and onStop removes those registrations. The threat manager listener follows onResume
 * and onPause instead: it is registered at once when the framework is initialized, or later
 * through a one-shot init listener, and it is dropped on pause. Threat, license and scan events
 * post refreshBanner through TaskRunner, while config changes rebuild the last-scan title and
 * summary.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.CardFragment;
import com.zenrivio.fragment.toolkit.SecurityLevelManager.SecurityLevel;
import com.zenrivio.feature.FeatureUri;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.mms.resources.R;
import com.zenrivio.utils.ScanStatusStore;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.sdk.DeviceScanner;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsm.sdk.impl.DeviceScanMonitor;
import com.zenrivio.widget.ImageButton;

import java.util.List;

public class InnerTopBannerFragment extends CardFragment implements
		DeviceScanner.ScanObserver,
		ThreatManager.ThreatEventListener {

	private final String logTag = "InnerTopBanner";
	private TextView titleView;
	private TextView summaryView;
	private ImageView indicatorIcon;
	private ImageButton homeScanIcon;
	/**
	 * True only after the threat manager accepted this fragment as a listener. It prevents a
	 * second registration and tells unregisterListeners whether there is anything to remove.
	 */
	private boolean threatListenerRegistered;
	/**
	 * Starts as unknown, so the first refreshBanner always counts as a level change, whether it
	 * computes secure or dangerous.
	 */
	private SecurityLevel securityLevel = SecurityLevel.unknown;
	/**
	 * Set in onPause and cleared in onResume. registerThreatListener does nothing while it is
	 * true, so a deferred init callback that arrives after pause registers nothing.
	 */
	private boolean paused = false;
	private Activity activity = null;
	private TextView tooltipsView;
	/**
	 * Null until onViewCreated or onStart captures it; most methods return early, or return
	 * defaults, while it is null.
	 */
	private Context appContext = null;

	public InnerTopBannerFragment() {
	}

	// When panel activity starts
	@Override
	public void onStart() {
		super.onStart();

		Context appContext = this.appContext;
		// Registration happens only when a context was already captured, normally by
		// onViewCreated, which runs before onStart. Otherwise the context is captured here and
		// this start registers nothing.
		if (appContext != null) {
			DeviceScanMonitor.getInstance(appContext).addObserver(this);
			ConfigStore.getInstance(appContext).registerListener(configChangeListener);

			new LicenseManager(appContext).addListener(licenseListener);

		} else {
			this.activity = getActivity();
			this.appContext = this.activity.getApplicationContext();
		}
		// Called even when nothing was registered, because refreshBanner itself returns when there
		// is no context.
		refreshBanner();
	}

	// When panel activity stops
	@Override
	public void onStop() {
		super.onStop();
		// Mirrors onStart: nothing is removed when no context was captured.
		if (appContext != null) {
			DeviceScanMonitor.getInstance(this.appContext).removeObserver(this);
			ConfigStore.getInstance(this.appContext)
					.unregisterListener(configChangeListener);

			new LicenseManager(this.appContext).removeListener(this.licenseListener);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		titleView = view.findViewById(R.id.title);
		summaryView = view.findViewById(R.id.summary);
		indicatorIcon = view.findViewById(R.id.indicator);
		homeScanIcon = view.findViewById(R.id.homescan_icon);
		tooltipsView = view.findViewById(R.id.banner_tooltips);

		// Taken again on every view creation, so the context follows the current host activity.
		activity = getActivity();
		appContext = this.activity.getApplicationContext();

		homeScanIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// The title and summary share one emphatic color.
		int titleColor = getResources().getColor(R.color.emphatic_text_on_light);
		titleView.setTextColor(titleColor);
		summaryView.setTextColor(titleColor);

		indicatorIcon.setImageResource(R.drawable.bg_screen_grain);
		homeScanIcon.setImageResource(R.drawable.bg_screen_grain);

		// Tapping the tooltip stores the dismissal before hiding it, so hasFirstTimeBanner returns
		// false on later views and the tooltip stays hidden.
		tooltipsView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissFirstTimeBanner();
				tooltipsView.setVisibility(View.GONE);
			}
		});

		// The stored flag defaults to true, so the tooltip is shown until the user first taps it.
		if (hasFirstTimeBanner()) {
			try {
				tooltipsView.setVisibility(View.VISIBLE);

			} catch (Exception ex) {
			}
		}
		refreshBanner();
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.top_banner_fragment;
	}

	/**
	 * Returns 0 when there is no context or the SDK has no "sdk:ThreatMgr" service, so
	 * refreshBanner then treats the device as secure.
	 */
	private int getThreatCount() {
		if (this.appContext == null)
			return 0;

		ThreatManager tm = (ThreatManager) SdkManager.getInstance(this.appContext)
				.getService("sdk:ThreatMgr");
		if (tm != null) {
			return tm.getThreatCount();
		}

		return 0;
	}

	/**
	 * Registration is tried only when not yet registered and not paused. The flag is set only when
	 * the service exists, so a later resume can retry a call made while the service was missing.
	 */
	private void registerThreatListener() {
		if ((!threatListenerRegistered) && (!paused)) {
			Activity activity = getActivity();
			if (activity == null)
				return;

			ThreatManager tm = (ThreatManager) SdkManager.getInstance(activity)
					.getService("sdk:ThreatMgr");
			if (tm != null) {
				tm.registerListener(this);
				threatListenerRegistered = true;
			}

		}
	}

	/**
	 * Returns without changes when the fragment is detached, leaving the registered flag as it
	 * was.
	 */
	private void unregisterListeners() {
		Activity activity = getActivity();
		if (activity == null)
			return;

		if (threatListenerRegistered) {
			ThreatManager tm = (ThreatManager) SdkManager.getInstance(activity)
					.getService("sdk:ThreatMgr");
			if (tm != null) {
				tm.unregisterListener(this);
				threatListenerRegistered = false;
			}
		}

		// Also removes the pending init listener, so a framework that finishes initializing after
		// pause cannot trigger registration.
		AppFramework.getInstance(activity).removeInitListener(foregroundListener);
	}

	/**
	 * One-shot listener used by onResume when the framework is not yet initialized. It removes
	 * itself on the first callback, then posts registration through TaskRunner.
	 */
	private AppFramework.FrameworkInitListener foregroundListener = new AppFramework.FrameworkInitListener() {
		@Override
		public void onInitialized() {

			Activity activity = getActivity();
			if (activity == null) {
				return;
			}

			AppFramework.getInstance(activity).removeInitListener(this);
			TaskRunner.post(new Runnable() {
				public void run() {
					registerThreatListener();
				}
			});
		}
	};

	// Update display when any config key/value changes
	private ConfigStore.ConfigListener configChangeListener = new ConfigStore.ConfigListener() {
		// We don't really care about the value
		@Override
		public void onSettingChanged(String node, String value) {
			// Every notification, whatever the node, reloads SCAN/LastScanDate into the title and
			// summary.
			if (appContext != null) {
				updateLastScanText();
			}
		}
	};

	// Just update the display when the license changes
	private LicenseListener licenseListener = new LicenseListener() {
		@Override
		public void onLicenseChanged() {
			if (appContext == null)
				return;

			// The refresh is posted through TaskRunner rather than run inside the license
			// callback.
			TaskRunner.post(new Runnable() {
				@Override
				public void run() {
					refreshBanner();
				}
			});

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Cleared before registerThreatListener runs, since that method does nothing while paused.
		paused = false;

		Activity activity = getActivity();
		if (activity == null)
			return;

		AppFramework appFramework = AppFramework.getInstance(activity);
		// When the framework is initialized, the listener is registered now; otherwise
		// foregroundListener registers it on the init callback.
		if (appFramework.isInitialized()) {
			registerThreatListener();
			refreshBanner();
		} else {
			appFramework.addInitListener(foregroundListener);
		}
		refreshBanner();
	}

	/**
	 * Synchronized because lifecycle calls and the posted runnables of threat, license and scan
	 * callbacks all reach it. For example, three threats give dangerous and a hidden card; zero
	 * threats with VSM disabled give secure but still a hidden card.
	 */
	public synchronized void refreshBanner() {
		if (this.appContext == null)
			return;

		int threatCount = getThreatCount();
		// Any count above zero marks the level dangerous. Zero, including the defaults from
		// getThreatCount, marks it secure.
		if (threatCount > 0)
			setSecurityLevel(SecurityLevel.dangerous);
		else
			setSecurityLevel(SecurityLevel.secure);

		if (Logger.isLoggable(logTag, Log.DEBUG)) {
			Logger.debug(logTag,
					("Security level: " + securityLevel.name() + ", isVSM enabled:" + isVsmEnabled()));
		}

		// The card is shown when there are no threats and VSM is enabled, and hidden otherwise.
		if ((securityLevel == SecurityLevel.secure) && isVsmEnabled()) {
			Logger.debug(logTag, "No threats found and VSM scan feature is enabled...");
			setHidden(false);
		} else {
			setHidden(true);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		unregisterListeners();
	}

	/**
	 * onLevelChanged fires only when the level actually differs, so repeated refreshes with the
	 * same result do not call it.
	 */
	public void setSecurityLevel(SecurityLevel newLevel) {
		if (securityLevel != newLevel) {
			securityLevel = newLevel;
			onLevelChanged();
		}
	}

	private void onLevelChanged() {
	}

	@Override
	public void onThreatAdded(Threat threat) {
		// Each threat event posts the refresh through TaskRunner instead of running it inside the
		// callback.
		TaskRunner.post(new Runnable() {
			public void run() {
				Logger.debug(logTag, "Thread list added.");
				refreshBanner();
			}
		});
	}

	@Override
	public void onThreatRemoved(Threat threat) {
		TaskRunner.post(new Runnable() {
			public void run() {
				Logger.debug(logTag, "Thread list removed.");
				refreshBanner();
			}
		});
	}

	@Override
	public void onThreatChanged(Threat threat, Threat data1) {
		TaskRunner.post(new Runnable() {
			public void run() {
				Logger.debug(logTag, "Thread list changed.");
				refreshBanner();
			}
		});
	}

	@Override
	public void onObjectScanning(DeviceScanner.ScanTask task, ScanObj result) {
		// Here we are doing nothing so empty method.
	}

	@Override
	public void onObjectScanned(DeviceScanner.ScanTask task, ScanObj result, int type) {
		// Here we are doing nothing so empty method.
	}

	@Override
	public void onThreatDetected(DeviceScanner.ScanTask task, ScanResult detected) {
		// Here we are doing nothing so empty method.
	}

	@Override
	public List<String> getObservedTypes() {
		return null;
	}

	@Override
	public void onScanUpdated(DeviceScanner.ScanTask task) {
		// Here we are doing nothing so empty method.
	}

	/**
	 * The posted block refreshes only when shouldRefreshOnScanStart allows it, and that method
	 * returns false for every task.
	 */
	@Override
	public void onScanStarted(final DeviceScanner.ScanTask task) {

		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				if (shouldRefreshOnScanStart(task)) {
					Logger.debug(logTag, "Device scan started, trying to refresh UI");
					refreshBanner();
				}
			}
		});

	}

	@Override
	public void onScanFinished(final DeviceScanner.ScanTask task, int totalScanned,
			List<ScanResult> result) {
		Logger.debug(logTag, "On Scan Finished.");
		// Without a context, nothing is refreshed or stored.
		if (this.appContext == null)
			return;

		// The banner refreshes only when no deep scan is required: immediately when totalScanned
		// is 4, and after 5100 ms for any other count.
		if (isDeepScanRequired(task)) {
			Logger.debug(logTag, "Start deep scan activity...");

		} else if (totalScanned == 4) {
			TaskRunner.post(new Runnable() {
				public void run() {
					refreshBanner();
				}
			});
		} else {
			TaskRunner.postDelayed(new Runnable() {
				public void run() {
					refreshBanner();
				}
			}, 5100);

		}

		// The scan status store is set to 3 only when shouldRefreshOnScanStart allows it and
		// exactly 6 objects were scanned.
		if (shouldRefreshOnScanStart(task) && (totalScanned == 6)) {
			ScanStatusStore.getInstance(this.appContext).setStatus(3);

		}

	}

	/**
	 * Return whether the scan required to launch deepscan UI
	 */
	private boolean isDeepScanRequired(DeviceScanner.ScanTask task) {
		return true;
	}

	/**
	 * Return whether to refresh banner on scan start from UI
	 */
	private boolean shouldRefreshOnScanStart(DeviceScanner.ScanTask task) {
		return false;
	}

	/**
	 * Dereferences appContext, so callers must already have a context; refreshBanner checks this
	 * first.
	 */
	private boolean isVsmEnabled() {
		FeatureUri feature = new FeatureUri(this.appContext, this.appContext.getString(R.string.feature_vsm));

		return feature.isEnabled();
	}

	/**
	 * Returns an empty string when the stored date is missing or cannot be parsed as a long.
	 * updateLastScanText treats an empty string as never scanned.
	 */
	private String buildLastScanText(Context appContext) {
		String textString = "";
		ConfigStore config = ConfigStore.getInstance(appContext);
		String value = config.getValue("SCAN", "LastScanDate");

		if (!TextUtils.isEmpty(value)) {
			try {
				// The stored value is read as milliseconds since the epoch and compared with
				// System.currentTimeMillis.
				final String elapsed = formatElapsed(Long.valueOf(value),
						System.currentTimeMillis());
				textString = appContext.getString(R.string.banner_text_last_scan, elapsed);

			} catch (Exception ex) {
				// Leave the text empty if the stored date cannot be used
			}
		}

		return textString;
	}

	// A simple routine to consistently show the elapsed time
	private String formatElapsed(long lastScanTime, long now) {
		// Without an activity the elapsed text is empty, and that empty text is still formatted
		// into the last-scan string.
		if (activity == null)
			return "";

		String elapsed;
		// Starts at one minute, so a stored time equal to or later than now shows as one minute
		// ago.
		long deltainMins = 1;
		long deltainHours = 0;
		long deltainDays = 0;
		if (now > lastScanTime)
			deltainMins = (now - lastScanTime) / (1 * 60 * 1000);

		// Picks the largest whole unit. For example, 90 minutes gives 1 hour, 3000 minutes gives
		// 3000 / 1440 = 2 days, and 59 minutes stays in minutes.
		if (deltainMins >= (24 * 60)) {
			deltainDays = (int) deltainMins / (24 * 60);
			elapsed = activity
					.getApplicationContext()
					.getResources()
					.getQuantityString(R.plurals.banner_lastscan_day,
							(int) (deltainDays), (int) (deltainDays));
		} else if (deltainMins >= 60) {
			deltainHours = (int) deltainMins / 60;
			elapsed = activity
					.getApplicationContext()
					.getResources()
					.getQuantityString(R.plurals.banner_lastscan_hour,
							(int) (deltainHours), (int) (deltainHours));
		} else {
			// Under a full minute the division yields 0, which is raised to 1 so the text never
			// reads zero minutes.
			if (deltainMins == 0) {
				deltainMins = 1;
			}
			elapsed = activity
					.getApplicationContext()
					.getResources()
					.getQuantityString(R.plurals.banner_lastscan_minute,
							(int) (deltainMins), (int) (deltainMins));
		}

		return elapsed;
	}

	/**
	 * Reads the first-time flag from the global.misc storage, defaulting to true when it was never
	 * written. Returns false without a context.
	 */
	public boolean hasFirstTimeBanner() {

		if (this.appContext != null) {
			ConfigFile configFile = (ConfigFile) new ConfigStorage(
					this.appContext.getApplicationContext())
					.getStorage("global.misc");
			return configFile.getBoolean(
					"banner:firsttime_showbanner", true);
		}
		return false;

	}

	/**
	 * Stores false and commits it, so hasFirstTimeBanner reports the tooltip as dismissed from
	 * then on.
	 */
	private synchronized void dismissFirstTimeBanner() {

		if (this.appContext != null) {
			ConfigFile configFile = (ConfigFile) new ConfigStorage(
					this.appContext.getApplicationContext())
					.getStorage("global.misc");
			configFile.edit()
					.putBoolean("banner:firsttime_showbanner", false)
					.commit();
		}

	}

	/**
	 * Builds the text on the calling thread and posts the view updates through TaskRunner. An
	 * empty text selects the never-run title and summary; otherwise the title shows the
	 * elapsed-time text and the summary shows the no-threat string.
	 */
	private synchronized void updateLastScanText() {
		if (this.appContext == null)
			return;

		final String text = buildLastScanText(this.appContext);
		if (TextUtils.isEmpty(text)) {
			TaskRunner.post(new Runnable() {
				@Override
				public void run() {
					titleView.setText(R.string.banner_text_never_run_title);
					indicatorIcon.setImageResource(R.drawable.bg_screen_grain);
					summaryView.setText(R.string.banner_text_never_run_summary);
					summaryView.setVisibility(View.VISIBLE);
				}
			});
		} else {
			TaskRunner.post(new Runnable() {
				public void run() {
					titleView.setText(text);
					indicatorIcon.setImageResource(R.drawable.bg_screen_grain);
					summaryView.setText(R.string.banner_text_no_thread);
					summaryView.setVisibility(View.VISIBLE);
				}
			});
		}

	}
}
