/*
 * Runs a sticky background service that answers remote clients with status values read from the
 * app's preferences, and serves as the safe-browsing listener for a browser observer. Start
 * intents that carry a "vsp_data_changed" key go through handleCommand to dispatchDataChanged,
 * which looks the value up once with valueOfKey and passes it to each registered DataListener, but
 * only after the service has been bound. buildStatusJson gathers the same keys into one JSON
 * string. When the needed permissions are granted, onCreate registers the service with a
 * BrowserObserver, which it supplies with getVerdict for URL lookups and buildUrl for rewriting
 * blocked-page addresses.
 */
package com.renratro.android.verizon.vmsp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.safebrowsing.SafeBrowsingConfig;
import com.renratro.android.safebrowsing.UrlVerdict;
import com.renratro.android.safebrowsing.browser.BrowserObserver;
import com.renratro.android.safebrowsing.browser.SafeBrowsingListener;
import com.renratro.android.util.util.ByteEncoder;
import com.renratro.android.verizon.vmsp.aidl.DataListener;
import com.renratro.android.verizon.vmsp.aidl.stub.ListenerStub;
import com.renratro.android.verizon.vmsp.browsing.SafeBrowsingProvider;
import com.renratro.android.verizon.vmsp.browsing.SafeBrowsingProviderFactory;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.common.StatusNotifier;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class RuntimeService extends Service implements SafeBrowsingListener {
    static final Logger log = LoggerFactory.getLogger(RuntimeService.class);
    /**
     * Remote clients that receive data changes; dispatchDataChanged iterates it while holding the
     * list's own monitor, so any code that changes the list must lock the same object.
     */
    ArrayList<DataListener> listeners = new ArrayList<DataListener>();
    private VerizonAppPrefs prefs = null;
    /**
     * Set in onBind and cleared in onDestroy; while it is false, dispatchDataChanged drops every
     * update, so a start intent that arrives before the first bind notifies nobody.
     */
    private boolean bound = false;
    /**
     * Created once per service instance and returned to every client from onBind.
     */
    private final ListenerStub binder = new AclEventLogger(this);

    /**
     * Starts the service, creating it if needed, with no extras, so handleCommand sees no stop
     * flag and a null data key, which dispatchDataChanged then ignores.
     */
    public static Intent launch(Context c) {
        Intent i = new Intent(c, RuntimeService.class);
        c.startService(i);
        return i;
    }

    /**
     * Stops through a start command rather than stopService: the extra makes handleCommand call
     * stopSelf, so a service that is not running is first created and then stopped.
     */
    public static void stop(Context c) {
        Intent i = new Intent(c, RuntimeService.class);
        i.putExtra("com.renratro.android.verizon.vmsp.stop.service", true);
        c.startService(i);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        log.info("runtimeservice isBinded");
        bound = true;
        return binder;
    }

    private BrowserObserver browsingChecker;
    private SafeBrowsingProvider safeBrowsingProvider;

    @Override
    public void onCreate() {
        log.debug(" RuntimeService onCreate");
        super.onCreate();
        // When permissions are missing, browsingChecker and safeBrowsingProvider stay null.
        // onDestroy unregisters only when browsingChecker was created here.
        if (!PermissionHandler.arePermissionsMissing()) {
            /*
             * Not initialize if permissions are not allowed
             */
            safeBrowsingProvider = SafeBrowsingProviderFactory.getInstance();
            browsingChecker = new BrowserObserver(getApplicationContext(),
                    SafeBrowsingConfig
                            .forUrl("https://warning.example/mprot2.html"));
            browsingChecker.register(this);
        }
        // Loaded even when permissions are missing, because valueOfKey reads it for every key
        // except tmp_eligibility, threat_count, tmp_days_remaining and last_device_tuneup_time.
        prefs = (VerizonAppPrefs) AppSettings.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.info("Runtime Service onStartCommand");
        handleCommand(intent);
        // After the system kills the process, it recreates the service and may call this with a
        // null intent, which handleCommand skips.
        return START_STICKY;
    }

	private void handleCommand(Intent intent) {
		if (null != intent) {
			if (intent.getBooleanExtra(
					"com.renratro.android.verizon.vmsp.stop.service", false)) {
				stopSelf();
			} else {
				String param = intent.getStringExtra("vsp_data_changed");
				// "invalid_input" means skip the update; a missing extra gives null, which passes
				// this test but is then dropped by the null check in dispatchDataChanged.
				if (!"invalid_input".equals(param)) {
					log.info("handleCommand");
					dispatchDataChanged(param);
				}
			}
		}
	}

	/**
	 * The value is computed once before the loop, so every listener gets the same one. Example:
	 * param "threat_count" with a stored count of 3 gives data "3", then
	 * onDataChanged("threat_count", "3") followed by onThreatCount(3).
	 */
	private void dispatchDataChanged(String param) {
		if (bound) {
			synchronized (listeners) {
				if (!listeners.isEmpty() && null != param) {
					String data = valueOfKey(param);
					for (DataListener listener : listeners) {
						try {
							log.info("onDataChanged");
							listener.onDataChanged(param, data);
							if (param.equals("threat_count")) {
								listener.onThreatCount(Integer
										.parseInt(data));
							}
						} catch (RemoteException e) {
							// The listener may be disconnected or dead, don't
							// break the data for the rest of the listeners.
							log.info(" Could not communicate with listeners");
						}
					}
				}
			}
		}
	}

    /**
     * Reads the count through StatusNotifier with the application context; valueOfKey and
     * buildStatusJson both use it.
     */
    private int threatCount() {
        return StatusNotifier.getThreatCount(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        log.debug(" RuntimeService.onDestroy()");
        if (browsingChecker != null) {
            browsingChecker.unregister();
        }
        bound = false;
        super.onDestroy();
    }

    /**
     * Must match the whole URL; group 1 runs from the scheme to the last "prot.html" or
     * "mprot.html", and anything after it, such as a query, stays outside. "mprot2.html" does not
     * match, so a rewritten URL is not matched again.
     */
    private static final Pattern protPagePattern = Pattern.compile(
            "(https?://.*/m?prot\\.html).*", Pattern.CASE_INSENSITIVE);

    @Override
    public UrlVerdict getVerdict(String url) {
        // Uses the provider set in onCreate, which is assigned only when permissions were present
        // at creation.
        return safeBrowsingProvider.lookup(getApplicationContext(), url);
    }

    @Override
    public String buildUrl(String browserUrl, String verdictStatus) {
        String safetyServiceUrl = "https://warning.example/mprot2.html";
        Matcher protPageMatcher = protPagePattern.matcher(browserUrl);
        String protPageUrl = (protPageMatcher.matches()) ? protPageMatcher
                .group(1) : null;
        String url = (protPageUrl != null) ? browserUrl.replace(protPageUrl,
                safetyServiceUrl) : browserUrl;
        String status = toBase64(verdictStatus);
        String urlb = new StringBuilder().append(url).append("&lksu=")
                .append(status).append("&sabp=true").append("&vascheme=sablkv2")
                .toString();
        return urlb;
    }

    /**
     * Java requires every platform to support UTF-8, so the catch is there only to satisfy the
     * checked exception and wrap it as unchecked.
     */
    private String toBase64(String inputStatus) {
        try {
            String encodedStatus = ByteEncoder.encode(
                    inputStatus.getBytes("UTF-8"), true);
            return encodedStatus;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Maps one data key to its string form; a null or unknown key returns null. Numbers and
	 * booleans go through toString, and the tune-up time is formatted as "MM/dd/yyyy HH:mm:ss" in
	 * the default time zone, or null if none is stored.
	 */
	final String valueOfKey(String param) {
		String value = null;
		if (null != param) {
			if (param.equals("enrollment")) {
				value = prefs.getEnrollment();
			} else if (param.equals("feature_code")) {
				value = prefs.getFeatureCode();
			} else if (param.equals("tmp_eligibility")) {
				value = Boolean.toString(SubscriptionUtil
						.isTmpEligible(getApplicationContext()));
			} else if (param.equals("security_scan_nextscan")) {
				value = Long.toString(prefs.getNextScanTime());
			} else if (param.equals("last_complete_scan_time")) {
				value = Long.toString(prefs.getLastCompleteScanTime());
			} else if (param.equals("last_virus_protection_check_time")) {
				value = Long.toString(prefs.getLastVirusCheckTime());
			} else if (param.equals("virus_protection_version")) {
				value = prefs.getVirusProtectionVersion();
			} else if (param.equals("threat_count")) {
				value = Integer.toString(threatCount());
			} else if (param.equals("tmp_days_remaining")) {
				value = Integer.toString(SubscriptionUtil
						.getTmpDaysRemaining(getApplicationContext()));
			} else if (param.equals("app_alert_count")) {
				value = Integer.toString(prefs.getAppAlertCount());
			} else if (param.equals("root_status")) {
				value = Boolean.toString(prefs.isRooted());
			} else if (param.equals("setup_complete_status")) {
				value = Boolean.toString(prefs.isSetupComplete());
			} else if(param.equals("last_device_tuneup_time")){
				DateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				if (null != AppCatalogPrefs.getInstance(getApplicationContext()).getLastDeviceTuneupTime()){
					value = simpleDateFormat.format(AppCatalogPrefs.getInstance(getApplicationContext()).getLastDeviceTuneupTime());
				} else {
					value = null;
				}
			}
		}
		return value;
	}

    /**
     * Makes up to 12 attempts: any exception drops the partial object and starts a new one with
     * freshly fetched prefs, and null is returned after the twelfth failure. Value types differ
     * from valueOfKey: eligibility, root and setup flags are JSON booleans, the two scan times are
     * numbers, and the tune-up time is stored unformatted. org.json leaves out a key whose value
     * is null.
     */
    final String buildStatusJson() {
        DateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        int trying = 0;
        while (trying++ < 12) {
            try {
                org.json.JSONObject json = new org.json.JSONObject();
                // Replaces the shared field, so later valueOfKey calls read this instance as well.
                prefs = (VerizonAppPrefs) AppSettings
                        .getInstance(getApplicationContext());
                json.put("enrollment", prefs.getEnrollment());
                json.put("feature_code", prefs.getFeatureCode());
                json.put("tmp_eligibility", SubscriptionUtil
                        .isTmpEligible(getApplicationContext()));
                json.put("security_scan_nextscan", prefs.getNextScanTime());
                json.put("last_complete_scan_time",
                        prefs.getLastCompleteScanTime());
                json.put("tmp_days_remaining", Integer.toString(SubscriptionUtil
                        .getTmpDaysRemaining(getApplicationContext())));
                json.put("last_virus_protection_check_time",
                        Long.toString(prefs.getLastVirusCheckTime()));
                json.put("threat_count", Integer.toString(threatCount()));
                json.put("app_alert_count",
                        Integer.toString(prefs.getAppAlertCount()));
                json.put("virus_protection_version",
                        prefs.getVirusProtectionVersion());
                json.put("root_status", prefs.isRooted());
                json.put("last_device_tuneup_time", AppCatalogPrefs.getInstance(getApplicationContext()).getLastDeviceTuneupTime());
                json.put("setup_complete_status", prefs.isSetupComplete());
                return json.toString();
            } catch (Exception e) {
                // Retry on failure
            }
        }
        return null;
    }

    /**
     * Lookup completions reported by the browser observer are not acted on here.
     */
    @Override
    public void onLookupComplete(String url, String status, String threat,
            String category) {
    }

}
