/*
 * Forwards reports to an analytics library once that library has been set up. start reads the
 * stored enabled flag and listens for changes to it. When availability changes,
 * onAvailabilityChanged calls initialize if the channel is enabled and not yet initialized.
 * initialize runs initializeLibrary on a short-lived background thread and blocks its caller until
 * that run ends. Under a shared lock, initializeLibrary decrypts the bundled JSON configuration,
 * initializes Track and fills the tracker map by reflection. onReport then looks up a tracker by
 * the report's name.
 */
package com.zenrivio.report.analytics;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.crypto.AES256Decryption;
import com.elmetor.analytics.framework.Tracker;
import com.elmetor.analytics.framework.cryptography.IDecryption;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.zenrivio.android.attributes.AttributeReader;
import com.zenrivio.android.attributes.ComponentAttributes;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.csp.internal.base.environment.EnvironmentConfig;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportChannel;
import com.zenrivio.report.ReportSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Handles receiving reports and passing them on to the Analytics API.
 */
public class AnalyticsReportChannel extends ReportChannel implements
		ConfigFile.Listener {

	private static final String TAG = "AnalyticsReportChannel";

	/**
	 * Static, so it is shared by every instance: library setup and the not-initialized path of
	 * onReport never overlap, even across channels.
	 */
	private static final Object LOCK = new Object();

	private InitListener initListener;

	/**
	 * Volatile so that writes from onStorageChanged are seen by isEnabled on other threads.
	 */
	private volatile boolean analyticsEnabled = ReportSession.defaultEnabled;
	/**
	 * Becomes true only after Track.initialize and registerTrackers both succeed, and is reset to
	 * false at the start of each attempt.
	 */
	private volatile Boolean initialized = false;

	/**
	 * Keyed by the names of Track's public static methods that return a Tracker; onReport looks
	 * reports up here by name.
	 */
	private final HashMap<String, TrackerWrapper> trackers = new HashMap<String, TrackerWrapper>();

	/**
	 * Constructs a new {@link AnalyticsReportChannel}.
	 * 
	 * @param context
	 *            The Android context
	 * @param attrs
	 *            The XML attributes
	 */
	public AnalyticsReportChannel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInitListener(InitListener listener) {
		initListener = listener;
	}

	@Override
	public void start() {
		ConfigFile configFile = (ConfigFile) new ConfigStorage(mContext)
				.getStorage("report.analytics");

		configFile.addListener(this);

		// Falls back to ReportSession.defaultEnabled when the key has not been stored.
		analyticsEnabled = configFile.getBoolean("analytics_enabled",
				ReportSession.defaultEnabled);

		super.start();
	}

	public void initialize() {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "Initializing Analytics library");
		}

		// The latch makes initialize synchronous for its caller, even though the work runs on the
		// handler thread.
		final CountDownLatch latch = new CountDownLatch(1);
		final HandlerThread handlerThread = new HandlerThread("HandlerThread");
		handlerThread.start();
		new Handler(handlerThread.getLooper()).post(new Runnable() {

			@Override
			public void run() {
				initializeLibrary(initListener);
				latch.countDown();
				// A new thread is made on each call and quit after its single task, so none is
				// left running.
				handlerThread.quit();

			}
		});

		try {
			// If the wait is interrupted, the error is logged and the method returns while setup
			// may still be running.
			latch.await();
		} catch (InterruptedException e) {
			Logger.error(TAG, e.getMessage(), e);
		}

	}

	private void initializeLibrary(InitListener initListener) {

		synchronized (LOCK) {
			// Reports arriving during a re-run are dropped until this attempt succeeds.
			initialized = false;
			try {

				AttributeReader attributeReader = new AttributeReader(mContext);
				ComponentAttributes attributes = attributeReader.getAttributes("isg.csp");

				String csp_server = attributes.getString("sd_url", null);

				// The service discovery URL is overridden only when the sd_url attribute is
				// present and non-empty.
				if (!TextUtils.isEmpty(csp_server)) {
					Logger.debug(TAG, "Environment URL: " + csp_server);
					EnvironmentConfig.setServiceDiscoveryUrl(mContext, csp_server, true);
				}

				IDecryption encryption = new AES256Decryption(mContext);

				InputStream is = null;
				try {
					AssetManager assetManager = mContext.getAssets();
					is = assetManager.open("analytics_configuration.json");
					String jsonConfiguration = encryption.decrypt(readAll(new InputStreamReader(is)));
					JsonConfigurationManager configurationManager = new JsonConfigurationManager(jsonConfiguration);

					Track.initialize(mContext, configurationManager);
					registerTrackers(Track.class);
					// Set before the listener is called, so the listener already sees the channel
					// as initialized.
					initialized = true;
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "Successfully initialized Analytics library");
					}
					if (initListener != null) {
						initListener.onInitialized();
					} else {
						Logger.warn(TAG, "InitListener is null");
					}

				} catch (IOException e) {
					// After an I/O failure, initialized stays false, so a later availability
					// change can try again.
					Logger.warn(TAG,
							"Analytics report IOException:", e);
				} finally{
					if(is!=null){
						try {
							is.close();
						} catch (IOException ignore) {

						}
					}
				}

			} catch (InitializationException e1) {
				Logger.warn(TAG,
						"Analytics report InitializationException:", e1);
			}
		}

	}

	/**
	 * Determines whether or not this channel is enabled and available to
	 * receive reports.
	 * 
	 * @return <code>true</code> if reports should be passed on to the reporting
	 *         mechanism; <code>false</code> otherwise
	 */
	@Override
	public boolean isEnabled() {
		return analyticsEnabled && super.isEnabled();
	}

	@Override
	protected void onReport(Report report) {

		// The fast path reads the flag without locking. A report whose name has no matching
		// tracker is ignored.
		if (initialized) {
			final TrackerWrapper tracker = trackers.get(report.getName());
			if (tracker != null) {
				tracker.track(report);
			}
		} else {
			// Taking the lock waits for any setup in progress, but the report is still dropped
			// rather than queued.
			synchronized (LOCK) {
				if (!initialized) {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG,
								"onReport: Analytics  is not initialized yet, bailing "
										+ report);
					}
				}
			}
		}

	}

	@Override
	protected void onAvailabilityChanged() {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(
					TAG,
					"onAvailabilitychanged: Eula status is: "
							+ isEulaAccepted());

		}

		// Setup is retried on each availability change while the channel is enabled and still
		// uninitialized.
		if (isEnabled() && !initialized) {
			initialize();
		} else {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "Analytics library yet to Initialized");
			}
		}
	}

	/**
	 * Joins the lines with no separators and closes the reader. It returns null for null input or
	 * on a read error.
	 */
	private String readAll(InputStreamReader input) {
		if (input != null) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(input);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				return sb.toString();
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignore) {
					}
				}
			}
		}

		return null;
	}

	@Override
	public void onStorageChanged(ConfigFile config, String key) {
		// Changes to other keys are ignored.
		if ("analytics_enabled".equals(key)) {
			analyticsEnabled = config.getBoolean("analytics_enabled",
					ReportSession.defaultEnabled);
		}
	}

	protected final void registerTrackers(Class<?> api) {

		// getMethods returns only public methods, including inherited ones. If two overloads share
		// a name, whichever comes later overwrites the earlier one in the map.
		for (Method method : api.getMethods()) {
			if (!Modifier.isStatic(method.getModifiers())
					|| !Tracker.class.isAssignableFrom(method.getReturnType())) {
				continue;
			}

			trackers.put(method.getName(), new MethodTracker(method));
		}
	}

}
