package com.zenrivio.securityscancontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenrivio.avthreats.AVThreatSummary;
import com.zenrivio.engagement.AidlEventsDatabase;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.mdm.connmgr.Threat;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.scansummarycontrol.ScanSummaryControl_Log;
import com.zenrivio.scansummarycontrol.ScanSummaryLog;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsmandroid.ScanTimeHelper;
import com.zenrivio.wifi.config.WifiConfigProvider;
import com.zenrivio.wsstorage.SettingsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan, update, protection and enrolment state of the app in one place, read from the parts
 * that keep each value, for the MDM connection service.
 */
public class SecurityScanControl {
    private static SecurityScanControl sInstance;
    private final Context mContext;

    private SecurityScanControl(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized SecurityScanControl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SecurityScanControl(context);
        }
        return sInstance;
    }

    /** The time of the last device scan, 0 when none ran. */
    public long getLastScanTime() {
        return toTime(ConfigStore.getInstance(mContext).getValue("SCAN", "LastScanDate"));
    }

    public long getNextScanTime() {
        return ScanTimeHelper.getInstance(mContext).getNextScanTime();
    }

    /** The time the signatures were last checked for an update. */
    public long getLastSignatureCheckTime() {
        return toTime(ConfigStore.getInstance(mContext).getValue("UPDATE", "LastCheckDate"));
    }

    /** True while a device scan runs. */
    public boolean isRunning() {
        DeviceScanMgr scanMgr = (DeviceScanMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:DeviceScanMgr");
        return scanMgr != null && !scanMgr.isIdle();
    }

    public List<ScanSummaryLog> getScanCompletedSummary() {
        return new ScanSummaryControl_Log(mContext).getSecurityLogs();
    }

    /** The recorded threats: name, type and where each was found. */
    public List<Threat> getAllAVThreats() {
        List<AVThreatSummary> rows = AidlEventsDatabase.Companion.getInstance(mContext).avSummaryDao().getAllAVThreats();
        List<Threat> threats = new ArrayList<Threat>(rows.size());
        for (AVThreatSummary row : rows) {
            threats.add(new Threat(row.getName(), row.getThreatType(), row.getInfectedUrl()));
        }
        return threats;
    }

    public String getAppVersion() throws PackageManager.NameNotFoundException {
        return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
    }

    public String getGetSubscriptionType() {
        return String.valueOf(LicenseManager.getInstance(mContext).getLicenseType());
    }

    public boolean isDigitalSecureActivated() {
        return RegistrationStorage.getInstance(mContext).isActivated();
    }

    public boolean isUserEnrolledToDwm() {
        return IdentityStorage.getInstance(mContext).isEnrolled();
    }

    /** Enrolment to CSID succeeded: status 2, its activation link is kept. */
    public boolean isUserEnrolledToCSID() {
        return IdentityStorage.getInstance(mContext).getCsidStatus() == 2;
    }

    /** The device's phone number (MDN) was captured and kept. */
    public boolean isMDNCaptured() {
        return !TextUtils.isEmpty(VerizonSettings.getInstance(mContext).getMdn());
    }

    public boolean isVPNConnected() {
        return VpnStorage.getInstance(mContext).isVpnConnected();
    }

    /** Auto-connect is the protect-unknown-Wi-Fi setting. */
    public boolean isVPNAutoConnected() {
        return VpnStorage.getInstance(mContext).isProtectUnknownWifiEnabled();
    }

    public boolean isSafeBrowsingEnabled() {
        return SettingsStore.getInstance(mContext).isWebProtectionEnabled();
    }

    public boolean isSafeWifiEnabled() {
        return WifiConfigProvider.getInstance(mContext).getBoolean("WiFiprotection", false);
    }

    private static long toTime(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        return Long.parseLong(value);
    }
}
