/*
 * Turns a list of report names into report objects, gathered from system services, the
 * accelerometer data file and the file system, then either hands them to the handler registered
 * under "reports" or persists them to the "reports" disk store. query drives the flow: collect
 * dispatches each name to a collector, and the gathered batch goes to disk unless immediate
 * sending was asked for and a handler exists. When sending, the same disk-keeping chain serves as
 * the fallback for a send that throws and is paired with each network validator.
 */
package com.renratro.android.pss.service;

import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.pss.report.accelerometer.AccelerometerDataFile;
import com.renratro.android.pss.report.bluetooth.Bluetooth;
import com.renratro.android.pss.report.settings.Screen;
import com.renratro.android.pss.report.settings.SettingsReport;
import com.renratro.android.pss.report.wifi.Wifi;
import com.renratro.android.pss.report.overview.Account;
import com.renratro.android.pss.report.overview.OsVersion;
import com.renratro.android.pss.report.overview.OverviewReport;
import com.renratro.android.pss.report.overview.Telephony;
import com.renratro.android.pss.report.storage.DirectoryInfo;
import com.renratro.android.pss.report.storage.StorageInfo;
import com.renratro.android.pss.report.storage.StorageReport;
import com.renratro.android.pss.report.wifi.WifiReport;
import com.renratro.android.psscore.settingcontrollers.wifi.WifiNetworkData;
import com.renratro.android.pss.reporting.ReportNames;
import com.renratro.android.psscore.communication.validators.ConnectivityValidator;
import com.renratro.android.psscore.communication.validators.IsDataSendingAllowedOnCurrentNetworkValidator;
import com.renratro.android.psscore.persistence.DefaultDiskPersister;
import com.renratro.android.psscore.persistence.PersisterSettingsRepository;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.psscore.chain.ChainFactory;
import com.renratro.psscore.chain.ReportChain;
import com.renratro.psscore.chain.ReportRegistry;
import com.renratro.psscore.datacollection.SharedEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Collects the named reports and sends them through the "reports" handler, or keeps them on disk
 * for the sending scheduler when they need not go now or cannot go over this network.
 */
class ReportQuerier
{
    private static final Logger logger = LoggerFactory.getLogger(ReportQuerier.class);
    private static final String REPORTS = "reports";
    /**
     * Kept as given; the Wi-Fi collectors ask its application context for the Wi-Fi service.
     */
    private final Context context;

    ReportQuerier(Context context)
    {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    void query(List<String> reportNames, ReportQueryOptions options)
    {
        // A null list is ignored; an empty one ends at the isEmpty check below with nothing kept
        // or sent.
        if (reportNames == null)
        {
            return;
        }
        List<Object> reports = new ArrayList<Object>();
        for (String name : reportNames)
        {
            SharedEntity report = collect(name);
            // Null comes for an unknown or null name and also for an accelerometer request with no
            // data file, so both are logged with the same warning and skipped.
            if (report == null)
            {
                logger.warn("No collector for report: " + name);
            }
            else
            {
                reports.add(report);
            }
        }
        // options is first read below this point, so it may be null only when nothing was
        // collected.
        if (reports.isEmpty())
        {
            return;
        }
        // Persists each report of a batch on its own under the "reports" key, the store
        // PersistedReportsSender replays; used for the deferred path, the failed send and both
        // validators.
        ReportChain<Object> keep = new ReportChain<Object>()
        {
            @Override
            public void handle(List<Object> batch)
            {
                DefaultDiskPersister<Object> persister = new DefaultDiskPersister<Object>(context, REPORTS,
                        PersisterSettingsRepository.get(REPORTS));
                for (Object report : batch)
                {
                    persister.persist(report, 0);
                }
            }
        };
        // Null when nothing is registered under "reports"; the unchecked cast assumes the
        // registered chain accepts any Object.
        ReportChain<Object> sender = (ReportChain<Object>) ReportRegistry.getHandler(REPORTS);
        try
        {
            // Keeping to disk is chosen when the caller did not ask to send now or when there is
            // no handler to send with; for example, shouldSendImmediately true but no registered
            // handler still keeps the batch.
            if (!options.shouldSendImmediately || sender == null)
            {
                keep.handle(reports);
                return;
            }
            // The chain wraps the registered sender with an exception handler and two validators,
            // each validator given keep as its alternative.
            ChainFactory.create(sender)
                    .withExceptionHandler(new com.renratro.psscore.chain.BluetoothDeviceStore<Object>()
                    {
                        @Override
                        public void handle(List<Object> batch, Exception ex) throws Exception
                        {
                            // A send that throws is logged and the whole batch it was given is
                            // persisted.
                            logger.error("Failed to send reports, kept for later", ex);
                            keep.handle(batch);
                        }
                    })
                    .withValidator(new ConnectivityValidator(context), keep)
                    .withValidator(new IsDataSendingAllowedOnCurrentNetworkValidator(context), keep)
                    .handle(reports);
        }
        catch (Exception e)
        {
            // Anything thrown while keeping or while building and running the chain ends here and
            // is only logged; reports not yet persisted by then are not retried.
            logger.error("Failed to handle the queried reports", e);
        }
    }

    private SharedEntity collect(String name)
    {
        // Names are compared with equals on the constant, so a null name falls through to null.
        if (ReportNames.OVERVIEW.equals(name))
        {
            return collectOverview();
        }
        if (ReportNames.SETTINGS.equals(name))
        {
            return collectSettings();
        }
        if (ReportNames.ACCELEROMETER.equals(name))
        {
            AccelerometerDataFile file = new AccelerometerDataFile(context);
            // The file is read only when it exists; read's result is returned as the report.
            return file.exists() ? file.read() : null;
        }
        if (ReportNames.STORAGE.equals(name))
        {
            return collectStorage();
        }
        if (ReportNames.WIFI.equals(name))
        {
            return collectWifi();
        }
        return null;
    }

    /** The storage totals and the size of each shared media/download directory there is. */
    private StorageReport collectStorage()
    {
        StorageReport report = new StorageReport();
        report.GeneralStorageInfo = collectStorageInfo();
        report.Directories = new ArrayList<DirectoryInfo>();
        // Ten shared public directory types; each one that exists as a directory adds one entry,
        // so the list may be empty.
        for (String type : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
                Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PODCASTS,
                Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DOCUMENTS})
        {
            File dir = Environment.getExternalStoragePublicDirectory(type);
            // getExternalStoragePublicDirectory returns a path whether or not it exists, so this
            // check drops missing ones.
            if (dir.isDirectory())
            {
                DirectoryInfo info = new DirectoryInfo();
                info.Path = dir.getPath();
                info.SizeBytes = sizeOf(dir);
                report.Directories.add(info);
            }
        }
        return report;
    }

    /**
     * Recursively sums file lengths without counting a directory's own entry: a directory holding
     * files of 100 and 250 bytes and a subdirectory with a 50-byte file gives 400, and an empty
     * directory gives 0.
     */
    private static long sizeOf(File file)
    {
        File[] children = file.listFiles();
        // listFiles gives null for a regular file, and also for a directory that cannot be read,
        // which is then counted by its own length.
        if (children == null)
        {
            return file.length();
        }
        long size = 0;
        for (File child : children)
        {
            size += sizeOf(child);
        }
        return size;
    }

    /** The Wi-Fi state and the networks the last scan saw. */
    private WifiReport collectWifi()
    {
        WifiReport report = new WifiReport();
        // Null when the Wi-Fi service is missing; the network list below is still created.
        report.WifiSettings = collectWifiState();
        report.AvailableNetworks = new ArrayList<WifiNetworkData>();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = null;
        try
        {
            // A missing service or a null result both lead to an empty list rather than a null
            // one.
            results = wifiManager == null ? null : wifiManager.getScanResults();
        }
        catch (SecurityException e)
        {
            // without the location permission the platform lists no networks
        }
        for (ScanResult result : results == null ? new ArrayList<ScanResult>() : results)
        {
            WifiNetworkData network = new WifiNetworkData();
            // Each scan result is copied field by field, keeping the platform's order.
            network.Ssid = result.SSID;
            network.Bssid = result.BSSID;
            network.Capabilities = result.capabilities;
            network.Level = result.level;
            network.Frequency = result.frequency;
            report.AvailableNetworks.add(network);
        }
        return report;
    }

    private Wifi collectWifiState()
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Without a Wi-Fi service the settings and Wi-Fi reports carry no Wi-Fi state.
        if (wifiManager == null)
        {
            return null;
        }
        Wifi wifi = new Wifi();
        wifi.IsEnabled = wifiManager.isWifiEnabled();
        wifi.IsConnected = NetworkUtil.isWifiConnected(context);
        WifiInfo info = wifiManager.getConnectionInfo();
        // No connection info leaves Mac null.
        wifi.Mac = info == null ? null : info.getMacAddress();
        return wifi;
    }

    private SettingsReport collectSettings()
    {
        SettingsReport report = new SettingsReport();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service IsRoaming and IsMobileDataEnabled keep the SettingsReport
        // defaults.
        if (tm != null)
        {
            report.IsRoaming = tm.isNetworkRoaming();
            report.IsMobileDataEnabled = tm.isDataEnabled();
        }
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        report.GPSEnabled = location.isProviderEnabled(LocationManager.GPS_PROVIDER);
        report.IsGoogleLocationServiceEnabled = location.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The device-wide auto-sync switch, not a per-account setting.
        report.AutoSync = ContentResolver.getMasterSyncAutomatically();

        Screen screen = new Screen();
        // A missing brightness-mode setting is read as manual, so IsAutoBrightness is then false.
        screen.IsAutoBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        // -1 when the brightness setting cannot be read.
        screen.Brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        report.Screen = screen;

        // The same Wi-Fi state the Wi-Fi report carries, read again here.
        report.Wifi = collectWifiState();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
        {
            Bluetooth bluetooth = new Bluetooth();
            // State is read outside the try, so it is kept when the calls below are refused.
            bluetooth.State = adapter.getState();
            try
            {
                // Name is read first; if it throws, ScanMode is not read either and keeps its
                // default.
                bluetooth.Name = adapter.getName();
                bluetooth.ScanMode = adapter.getScanMode();
            }
            catch (SecurityException e)
            {
                // without the Bluetooth permission only the state is known
            }
            report.Bluetooth = bluetooth;
        }
        return report;
    }

    private OverviewReport collectOverview()
    {
        OverviewReport report = new OverviewReport();
        report.AppPackageName = context.getPackageName();
        report.AndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        report.Make = Build.MANUFACTURER;
        report.Model = Build.MODEL;
        report.Culture = Locale.getDefault().toString();
        report.GcmRegistrationId = AppUpdateChecker.getRegistrationId(context);

        OsVersion os = new OsVersion();
        os.OsVersionSdk = Build.VERSION.SDK_INT;
        os.OsVersionRelease = Build.VERSION.RELEASE;
        os.OsVersionCodename = Build.VERSION.CODENAME;
        os.OsVersionIncremental = Build.VERSION.INCREMENTAL;
        report.OsVersion = os;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service the overview has no Telephony section.
        if (tm != null)
        {
            Telephony telephony = new Telephony();
            telephony.NetworkOperatorName = tm.getNetworkOperatorName();
            telephony.NetworkOperatorNumericName = tm.getNetworkOperator();
            telephony.NetworkCountryIso = tm.getNetworkCountryIso();
            telephony.PhoneType = tm.getPhoneType();
            telephony.SimCountryIso = tm.getSimCountryIso();
            telephony.SimOperatorName = tm.getSimOperatorName();
            telephony.SimOperatorNumericName = tm.getSimOperator();
            telephony.IsRoaming = tm.isNetworkRoaming();
            report.Telephony = telephony;
        }

        // The overview and the storage report build their StorageInfo the same way, through
        // collectStorageInfo.
        report.Storage = collectStorageInfo();

        List<Account> accounts = new ArrayList<Account>();
        // Every account the AccountManager lists is wrapped one for one; no accounts gives an
        // empty list, never null.
        for (android.accounts.Account account : AccountManager.get(context).getAccounts())
        {
            accounts.add(new Account(account));
        }
        report.Accounts = accounts;
        return report;
    }

    private StorageInfo collectStorageInfo()
    {
        StorageInfo storage = new StorageInfo();
        // Internal figures come from the data partition and are always filled.
        File internal = Environment.getDataDirectory();
        StatFs internalStats = new StatFs(internal.getPath());
        storage.InternalStoragePath = internal.getPath();
        storage.InternalStorageTotalBytes = internalStats.getTotalBytes();
        storage.InternalStorageAvailableBytes = internalStats.getAvailableBytes();
        File external = Environment.getExternalStorageDirectory();
        // External storage is filled only when its directory exists; otherwise the External fields
        // keep their defaults.
        if (external != null && external.exists())
        {
            StatFs externalStats = new StatFs(external.getPath());
            storage.ExternalStoragePath = external.getPath();
            storage.ExternalStorageTotalBytes = externalStats.getTotalBytes();
            storage.ExternalStorageAvailableBytes = externalStats.getAvailableBytes();
        }
        // Only the system partition's total is recorded, not its free space.
        storage.SystemStorageTotaldBytes = new StatFs(Environment.getRootDirectory().getPath()).getTotalBytes();
        return storage;
    }
}
