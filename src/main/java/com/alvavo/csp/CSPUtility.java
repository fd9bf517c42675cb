/*
 * Entry points that start CSP service tasks for the app: fetching app info, reporting events,
 * sending enrollment data, initializing CDC and requesting tokens. Each invoke method first checks
 * that the EULA was accepted in CdcInitState, then calls setupCSPEnvironment, then builds the task
 * and calls execute(). Any exception thrown while building or starting a task is logged at debug
 * level and swallowed, so callers never see it. getToken skips the EULA check. getPackageId and
 * getCulture are plain string helpers that need no setup.
 */
package com.alvavo.csp;

import android.app.job.JobParameters;
import android.content.Context;
import android.text.TextUtils;

import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.cdc.CdcInitState;
import com.zenrivio.android.attributes.AttributeReader;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.BaseWSJobService;
import com.zenrivio.csp.common.handler.TokenHandler;
import com.zenrivio.csp.internal.base.environment.EnvironmentConfig;
import com.zenrivio.csp.internal.base.logging.LogSettings;
import com.zenrivio.debug.DebugSettings;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.Locale;

public class CSPUtility {
    private static final String ATTRIBUTE_PATH = "isg.csp";
    private static final String TAG = "CSPUtility";
    /**
     * Set to true at the start of setupCSPEnvironment, so the setup runs at most once per process
     * however many entry points call it. Nothing in this class resets it.
     */
    private static volatile boolean sIsCSPEnvironmentInitialized = false;
    private static final String ATTRIBUTE_SD_URL = "sd_url";

    /**
     * Job-service variant: operationEnded is reached whether or not the EULA was accepted, and as
     * soon as execute() returns.
     */
    public static void invokeGetAppInfo(Context context, BaseWSJobService job, JobParameters params) {
        job.operationStart(TAG, "CSP Scheduler Job starting...");

        if (CdcInitState.getInstance(context).isEulaAccepted()) {
            setupCSPEnvironment(context);
            String getAppInfoPkgId = "";
            callGetAppInfoTask(context, getAppInfoPkgId);
        } else {
            Logger.debug(TAG, "invokegetap No eula");
        }
        job.operationEnded(TAG, "CSP Scheduler Job ended.", params);
    }

    /**
     * Same gating and task start as the job variant above, without the job start and end calls.
     */
    public static void invokeGetAppInfo(Context context) {
        if (CdcInitState.getInstance(context).isEulaAccepted()) {
            setupCSPEnvironment(context);
            String getAppInfoPkgId = "";
            callGetAppInfoTask(context, getAppInfoPkgId);
        } else {
            Logger.debug(TAG, "invokegetap No eula");
        }
    }

    private static void callGetAppInfoTask(Context context, String pkgId) {
        try {
            CSPGetAppInfoTask getAppInfoTask = new CSPGetAppInfoTask(context);
            // The surrounding catch covers both the constructor and execute().
            getAppInfoTask.execute();
        } catch (Exception e1) {
            Logger.debug(TAG, "Exception in starting GetAppInfoTask thread", e1);
        }

    }

    public static void invokeReportEvent(Context context, String jsonEventString) {
        if (CdcInitState.getInstance(context).isEulaAccepted()) {
            setupCSPEnvironment(context);
            try {
                // The JSON string is handed to the task unchanged; its doAction passes it to the
                // client API's reportEvent.
                CSPReportEventTask reportEventTask = new CSPReportEventTask(context, jsonEventString);
                reportEventTask.execute();
            } catch (Exception e) {
                Logger.debug(TAG, "Exception in starting CSPReportEventTask thread", e);
            }
        } else {
            Logger.debug(TAG, "invokereportevent No eula");
        }
    }

    public static void invokeSetEnrollmentData(Context context) {
        if (CdcInitState.getInstance(context).isEulaAccepted()) {
            setupCSPEnvironment(context);
            // Read after setupCSPEnvironment and passed to the task's constructor.
            String cspApplicationId = ConfigManager.getInstance(context).getCspApplicationId();
            try {
                CSPSetEnrollmentDataTask setEnrollmentDataTask = new CSPSetEnrollmentDataTask(context, cspApplicationId);
                setEnrollmentDataTask.execute();
            } catch (Exception e) {
                Logger.debug(TAG, "Exception in starting setEnrollmentDataTask thread", e);
            }
        } else {
            Logger.debug(TAG, "invokeSetEnrollmentData No eula");
        }
    }

    /**
     * Launches CDCInitializeTask if a CSP client id is present.
     */
    public static void invokeCDCInitialize(Context context) {
        if (CdcInitState.getInstance(context).isEulaAccepted()) {
            setupCSPEnvironment(context);
            try {
                CdcInitState cdcInitState = CdcInitState.getInstance(context);
                // TextUtils.isEmpty treats both null and "" as empty.
                boolean isCSPClientIdEmpty = TextUtils.isEmpty(cdcInitState.getClientId());
                if (!isCSPClientIdEmpty) {
                    CDCInitializeTask initializeTask = new CDCInitializeTask(context);
                    initializeTask.execute();
                } else {
                    Logger.error(TAG, "CSP Client ID is empty, so cannot call CDCInitialize. ");
                    // Records in CdcInitState that CDC is not initialized when no client id is
                    // available.
                    cdcInitState.setCdcInitialized(false);
                }
            } catch (Exception e) {
                Logger.debug(TAG, "Exception in starting intializeTask thread", e);
            }
        } else {
            Logger.debug(TAG, "invokecdcinit No eula");
        }
    }

    /**
     * Method configures the CSP environment that needs to be used for API calls. Also,
     * enables CSP logging, if debug logging is on.
     *
     * @param context the context object in which it is called
     **/
    public static void setupCSPEnvironment(final Context context) {
        if (!sIsCSPEnvironmentInitialized) {
            sIsCSPEnvironmentInitialized = true;
            // Reads sd_url from the isg.csp attribute group with a null default. If the value is
            // absent or empty, setServiceDiscoveryUrl is not called.
            String atscUrl = new AttributeReader(context).getAttributes(ATTRIBUTE_PATH).getString(ATTRIBUTE_SD_URL, null);
            if (!TextUtils.isEmpty(atscUrl)) {
                Logger.debug(TAG, "Environment URL: " + atscUrl);
                EnvironmentConfig.setServiceDiscoveryUrl(context, atscUrl, true);
            }

            Logger.debug(TAG, "Debug enabled flag: " + DebugSettings
                    .getBoolean(context, "debuglog_enabled", false));
            Logger.debug(TAG, "Unsecured mode flag: " + DebugSettings
                    .getBoolean(context, "unsecured_mode", false));

            // CSP logging is configured only when the debuglog_enabled setting is true; otherwise
            // nothing is changed.
            if (DebugSettings
                    .getBoolean(context, "debuglog_enabled", false)) {
                Logger.debug(TAG, "Debug build. Switching on CSP logging.");
                LogSettings.configure(context, true, true);
            } else {
                Logger.debug(TAG, "Release build. Do not log anything.");
            }
        }
    }

    /**
     * Example: "123-456,789" drops everything up to the first '-' to give "456,789", then cuts at
     * the first ',' to give "456". With no '-', indexOf returns -1, so substring(0) keeps the
     * whole string. With no ',', the string is kept as is.
     */
    public static String getPackageId(Context context) {
        String packageId = "";
        try {
            String affIdSku = ConfigManager.getInstance(context)
                    .getConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED).getValue();
            // Falls back to CommonPhoneUtils when the stored pair is empty or is the literal text
            // "null", compared ignoring case.
            packageId =
                    (TextUtils.isEmpty(affIdSku) || affIdSku.equalsIgnoreCase("null")) ?
                            CommonPhoneUtils.getAffIdSkuPair(context) : affIdSku;
            packageId = packageId.substring(packageId.indexOf("-") + 1);
            int commaIndex = packageId.indexOf(",");
            packageId = commaIndex < 0 ? packageId : packageId.substring(0, commaIndex);
        } catch (UseConfigSpecificMethod e) {
            Logger.error(TAG, "Configuration error: " + e);
        }
        return packageId;
    }

    public static String getCulture() {
        String culture = Locale.getDefault().getLanguage();

        // Android reports Hebrew with the legacy code "iw"
        if (culture != null) {
            // replaceAll acts on every "iw" in the language string.
            culture = culture.replaceAll("iw", "he");
        }

        String country = Locale.getDefault().getCountry();
        // Example: language "en" and country "US" give "en-US". An empty country leaves only the
        // language.
        if (country != null && country.length() > 0) {
            culture += "-" + country;
        }
        return culture;
    }

    public static void getToken(final Context context, final String callerId, final TokenHandler handler) {
        // Unlike the invoke methods, the token request does not check EULA acceptance; it only
        // makes sure the environment is set up first.
        setupCSPEnvironment(context);
        try {
            CSPGetTokenTask tokenTask = new CSPGetTokenTask(context, callerId, handler);
            tokenTask.execute();
        } catch (Exception e) {
            Logger.debug(TAG, "Exception in starting CSPGetTokenTask thread", e);
        }
    }
}
