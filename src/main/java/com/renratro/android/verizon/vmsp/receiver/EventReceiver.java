package com.renratro.android.verizon.vmsp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.common.service.beans.AppEventListener;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.util.enums.AutoSyncDayOfWeek;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.common.NotificationUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.service.WifiProtectionService;
import com.renratro.psscore.utils.ConfigurationManager;
import com.zenrivio.api.WiFiProtectionAPI;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Handles connectivity changes and package events, including application upgrade
 * 
 * 
 */
public class EventReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger(EventReceiver.class);

    private Context context = null;
    private Intent intent = null;

    /**
     * Set at construction: one day is 86,400,000 ms, and one week is 7 times that, 604,800,000 ms.
     */
    public final long oneDayMillis;
    public final int daysInWeek;
    public final long oneWeekMillis;

    public EventReceiver()
    {
        oneDayMillis = 86400000L;
        daysInWeek = 7;
        oneWeekMillis = 604800000L;
    }

    /**
     * Handles connectivity first, then package replacement, hands package add and remove to the
     * app catalog service, and only after setup, updates the app state on package add and remove.
     * Each call overwrites the stored context and intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;

        VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(context);

        // Requires a non-null intent.
        logger.debug("EventReceiver intent " + intent.getAction());

        // handle the connectivity changed
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

            // The wifi protection flag defaults to true when the configuration lacks it.
            if (prefs.isSetupComplete()
                    && ConfigurationManager.getInstance().get("EnableWifiProtection",
                            Boolean.class, true)) {

                // With protection off and the prompt not dismissed, offer the prompt at most once
                // a week. Otherwise track the wifi connection for the protection service.
                if (!prefs.isWifiProtectionEnabled() && !prefs.isWifiPromptDismissed()) {

                    long currTime = System.currentTimeMillis();
                    // -1 means no prompt time has been stored yet, so the prompt may show at once.
                    if (prefs.getNextWifiPromptTime() == -1 || currTime > prefs.getNextWifiPromptTime()) {
                        // Prompts only on a real wifi connection. On other networks the time stays
                        // unchanged, so a later change can still prompt.
                        if (NetworkUtil.getNetworkConnectivity(context) == NetworkUtil.WIFI_CONNECTED
                                && !prefs.isWifiProtectionEnabled()) {
                            NotificationUtil.showNotification(context, -1380069905);
                            // one week has been added to the time to show the prompt connection again
                            prefs.setNextWifiPromptTime(currTime + 604800000L);
                        }
                    }

                } else {
                    // Relies on the broadcast carrying EXTRA_NETWORK_INFO.
                    NetworkInfo networkInfo = intent
                            .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                        // Device connected to wifi network
                        if (networkInfo.isConnected()) {
                            // The service starts only when no network is recorded, so repeated
                            // connect broadcasts do not start it again.
                            if (WifiProtectionService.wifiBssid == null
                                    || WifiProtectionService.wifiSsid == null) {
                                // No wifi network known yet, start the wifi protection service
                                WiFiProtectionAPI.startWifiProtectionService(context, intent,
                                        WifiProtectionService.class);
                            }
                        } else {
                            // Nullify the ssid and bssid when not connected to wifi network
                            WifiProtectionService.wifiBssid = null;
                            // Clearing both lets the next wifi connection start the service again.
                            WifiProtectionService.wifiSsid = null;
                        }
                    }
                }

            }
        }

        // Checked before the setup test below, so replacement is handled even when setup is not
        // complete.
        if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            onPackageReplaced(context, intent);
        }

        // The app catalog service (AppEventListener) catalogs each app added or removed.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            Class<?> catalog = ServiceLocator.getInstance().getImplementation(AppEventListener.class);
            context.startService(new Intent(intent).setClass(context, catalog));
        }

        if (!prefs.isSetupComplete()) {
            // Application has not been setup, so no need to handle other events
            // at this point
            return;
        }

        // Common broadcast events

        String action = intent.getAction();
        if (null != prefs.getAppPackageName()) {
            // The application with the package name is set
            // Try to complete pending application state transitions

            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // Update the app state if there is a package installed or
                // removed
                String packageName = getPackageNameFromIntent(intent);
                prefs.updatePackageState(packageName);
            }
        } else {
            // The application with the package name is not set so just wait for
            // the parent app to be uninstalled

            if (Intent.ACTION_PACKAGE_REMOVED.equals((action))
                    && "com.renratro.android.verizon.vmsp".equals(getPackageNameFromIntent(intent))) {
                AppStateUtil.onMainAppRemoved(context, prefs);
            }
        }

        // Update the app state after this app package is installed or removed
        AppStateUtil.updateAppState(context, prefs);
    }

    /**
     * Takes the package name from a package: data URI, so package:com.example gives com.example.
     * Returns null when the intent has no data.
     */
    private static String getPackageNameFromIntent(final Intent intent) {
        String packageName = null;
        final Uri uri = intent.getData();
        if (uri == null) {
            return packageName;
        }

        packageName = uri.getSchemeSpecificPart();
        return packageName;
    }

    /**
     * Update Application if any.
     * 
     * @param context
     * @param intent
     */
    public void onPackageReplaced(Context context, Intent intent) {
        // Requires data on the intent. The encoded part is compared with this app's package name.
        String packageName = intent.getData().getEncodedSchemeSpecificPart();

        int version = ActionCounter.getVersionCode(context);
        if (logger.isDebugEnabled()) {
            logger.debug("REPLACED PackageName " + packageName + " packageName2 "
                    + context.getPackageName() + " version " + version);
        }
        // Migrates only when this app itself was replaced and its version code is exactly 55.
        // Other packages and versions are ignored.
        if (packageName.equals(context.getPackageName())) {
            if (version == 55) {
                logger.debug("handle the package upgrade ");
                updateScanOptions(context);
                updateScheduledScanDay(context);
            }
        }

    }

    /*
     * Update scheduled scan day (manual scan with 7th day).
     */

    private void updateScheduledScanDay(Context context) {
        logger.debug("updateScheduledScanDay");
        final VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(context);

        AutoSyncDayOfWeek syncDay = prefs.getScheduledScanDay();
        // Sunday and no day both become no day; any other day is kept.
        if ((syncDay == AutoSyncDayOfWeek.SUNDAY) || (syncDay == AutoSyncDayOfWeek.NONE)) {
            /* Disable scheduled scanning */
            prefs.setScheduledScanDay(AutoSyncDayOfWeek.NONE);
        }
    }

    private void updateScanOptions(Context context) {
        logger.debug("updateScanOptions");
        final VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(context);

        VerizonAppPrefs.AppsToScan scanInstalledApps = prefs.getAppsToScan();
        boolean scanMediaFiles = prefs.isScanMediaFilesEnabled();
        boolean scanMessages = prefs.isSmsScanEnabled();

        if (logger.isDebugEnabled()) {
            logger.debug(" scanInstalledApps " + scanInstalledApps.ordinal() + " scanMediaFiles "
                    + scanMediaFiles + " scanMessages " + scanMessages);
        }

        // Writes back the value just read, so the apps-to-scan choice is kept while the scan
        // options below are turned off.
        prefs.setAppsToScan(scanInstalledApps);

        prefs.setScanMediaFiles(false);
        prefs.setScanMessagesEnabled(false);
        prefs.setScanFolderEnabled(false);
        prefs.setScanFolderPath("");
    }
}
