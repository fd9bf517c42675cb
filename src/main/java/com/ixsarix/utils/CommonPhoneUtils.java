package com.ixsarix.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.telephony.TelephonyCapability;
import com.zenrivio.commandService.NetworkUtils;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.framework.resources.R;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.monitor.AccessibilityChecker;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.utils.Snapshot;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.zenrivio.wsstorage.StorageRecord;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.managers.DeviceAdminManager;
import com.ixsarix.buddy.BuddyNotifier;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Static helpers for telephony, package, network and device queries. All state is static and
 * shared by every caller. Only the status bar service is fetched under a lock.
 */
public class CommonPhoneUtils {
    /**
     * Cached by freezeStatusBar and first written under statusBarLock.
     */
    private static Object statusBarService;
    private static HashMap<String, String> sMCCToCountryCode;
    private static HashMap<String, String> sIDDPrefixByMCCMNC;
    private static HashMap<String, String> sTrunkPrefixByMCC;
    private static HashMap<String, String> sReservedMap;
    private static HashMap<Locale, String> sLocaleToMCC;
    private static HashMap<String, String> sEmergencyNumberByMCC;
    private static HashMap<String, String> sSpareMap;
    private static boolean sMonitorGranted;
    private static boolean sSubscribedToSecondary;
    static BroadcastReceiver sScreenReceiver;
    static ArrayList<String> sTabletModels;
    static ArrayList<String> sPhoneManufactures;
    private static ArrayList<String> sExcludedManufacturers;
    private static ArrayList<String> sExcludedModels;
    static ArrayList<String> sUbiTabletModels;
    static ArrayList<String> sPhoneUnknownManufacturers;
    private static StringBuffer sConfig;
    private static ArrayList<String> sSMSMOAllowedMCCList;
    private static ArrayList<String> sSMSMOAllowedMNCList;
    /**
     * Set by the first call of getCountryCode or getCountryCodeForMCC; from then on
     * sMCCToCountryCode is treated as filled.
     */
    private static boolean cacheInitialized;
    static BroadcastReceiver batteryReceiver;
    /**
     * Last raw level from BATTERY_CHANGED; 0 before the first broadcast.
     */
    static int batteryLevel;
    private static Set<String> legalRequirementMccs;
    private static Object statusBarLock;

    static {
        // The maps and lists must be created before the init calls below, which fill them.
        // sMCCToCountryCode and sLocaleToMCC start empty and are filled on first use.
        // sEmergencyNumberByMCC and sConfig start null and are built when first needed.
        CommonPhoneUtils.sMCCToCountryCode = new HashMap<String, String>();
        CommonPhoneUtils.sIDDPrefixByMCCMNC = new HashMap<String, String>();
        CommonPhoneUtils.sTrunkPrefixByMCC = new HashMap<String, String>();
        CommonPhoneUtils.sReservedMap = null;
        CommonPhoneUtils.sLocaleToMCC = new HashMap<Locale, String>();
        CommonPhoneUtils.sEmergencyNumberByMCC = null;
        CommonPhoneUtils.sSpareMap = null;
        CommonPhoneUtils.sMonitorGranted = false;
        CommonPhoneUtils.sSubscribedToSecondary = false;
        CommonPhoneUtils.sScreenReceiver = null;
        CommonPhoneUtils.sTabletModels = new ArrayList<String>();
        CommonPhoneUtils.sPhoneManufactures = new ArrayList<String>();
        CommonPhoneUtils.sExcludedManufacturers = new ArrayList<String>();
        CommonPhoneUtils.sExcludedModels = new ArrayList<String>();
        CommonPhoneUtils.sUbiTabletModels = new ArrayList<String>();
        CommonPhoneUtils.sPhoneUnknownManufacturers = new ArrayList<String>();
        CommonPhoneUtils.sConfig = null;
        CommonPhoneUtils.sSMSMOAllowedMCCList = new ArrayList<String>();
        CommonPhoneUtils.sSMSMOAllowedMNCList = new ArrayList<String>();
        // These run once, when the class loads.
        initIddPrefixes();
        initPhoneList();
        initUbiList();
        initSMSMOList();
        initExtraLists();
        CommonPhoneUtils.cacheInitialized = false;
        CommonPhoneUtils.batteryReceiver = null;
        CommonPhoneUtils.batteryLevel = 0;
        CommonPhoneUtils.legalRequirementMccs = null;
        CommonPhoneUtils.statusBarLock = new Object();
    }

    /** Whether the screen is a large or extra-large one (a tablet). */
    public static boolean isLargeScreen(final Context context) {
        int size = context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Only API 21 and 22; later versions return false.
     */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * All four must hold: not an excluded device, accessibility enabled, and the MIPS services
     * package installed at version code 103 or higher.
     */
    public static boolean isMipsServiceAvailable(final Context context) {
        return !isExcludedDevice() && AccessibilityChecker.isEnabled(context) && isPackageInstalled(context, "com.verizon.mips.services") && getPackageVersionCode(context, "com.verizon.mips.services") >= 103;
    }

    /**
     * Both the lowercased manufacturer and the lowercased model must be listed; an entry in only
     * one list does not exclude the device.
     */
    public static boolean isExcludedDevice() {
        final String lManufacturer = DensityUtils.getManufacturer().toLowerCase();
        final String lModel = Build.MODEL.toLowerCase();
        return CommonPhoneUtils.sExcludedManufacturers.contains(lManufacturer) && CommonPhoneUtils.sExcludedModels.contains(lModel);
    }

    /**
     * Scans every installed application and compares names ignoring case. A null filter throws.
     */
    public static boolean isPackageInstalled(final Context context, final String lPackageNameFilter) {
        final PackageManager pm = context.getPackageManager();
        final List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
        for (int i = 0; i < installedApps.size(); ++i) {
            if (installedApps.get(i).packageName.toLowerCase().equals(lPackageNameFilter.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests ApplicationInfo.FLAG_SYSTEM (0x1). A package that is not found gives false.
     */
    public static boolean isSystemApp(final Context context, final String lPackage) {
        boolean ret = false;
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo packageInfo = pm.getPackageInfo(lPackage, 0);
            ret = ((packageInfo.applicationInfo.flags & 0x1) != 0x0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.error("CommonPhoneUtils", "NameNotFoundException thrown in isSystemApp", e);
        }
        catch (Exception e2) {
            Logger.error("CommonPhoneUtils", "Exception thrown in isSystemApp", e2);
        }
        return ret;
    }

    /**
     * 0 when the package is not installed.
     */
    public static int getPackageVersionCode(final Context context, final String packageName) {
        int version = 0;
        final PackageInfo lPackageInfo = getInstalledPackageInfo(context, packageName);
        if (lPackageInfo != null) {
            version = lPackageInfo.versionCode;
        }
        return version;
    }

    /**
     * "" when the package is not installed; versionName itself may be null.
     */
    public static String getPackageVersionName(final Context context, final String packageName) {
        String versionName = "";
        final PackageInfo lPackageInfo = getInstalledPackageInfo(context, packageName);
        if (lPackageInfo != null) {
            versionName = lPackageInfo.versionName;
        }
        return versionName;
    }

    /**
     * Returns null when the package is unknown or no PackageManager is available.
     */
    private static PackageInfo getInstalledPackageInfo(final Context context, final String packageName) {
        PackageInfo pi = null;
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                pi = pm.getPackageInfo(packageName, 0);
            }
            catch (PackageManager.NameNotFoundException nnfe) {
                if (Logger.isLoggable("CommonPhoneUtils", Log.ERROR)) {
                    Logger.warn("CommonPhoneUtils", "Exception thrown getInstalledAppPackageInfo", nnfe);
                }
                pi = null;
            }
        }
        return pi;
    }

    /**
     * True only for a CDMA phone (type 2) whose SIM state is absent (1) and whose IMSI is longer
     * than two characters. getIMSI returns "", so the last test fails and this returns false.
     */
    public static boolean isCdmaDeviceWithImsi(final Context context) {
        boolean valid = false;
        final TelephonyManager telephony = (TelephonyManager)context.getSystemService("phone");
        if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
            Logger.debug("CommonPhoneUtils", "Phone Type = " + telephony.getPhoneType());
        }
        if (telephony.getPhoneType() == 2) {
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "Sim State = " + telephony.getSimState());
            }
            if (telephony.getSimState() == 1) {
                final String lIMSIVal = getIMSI(context);
                if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                    Logger.debug("CommonPhoneUtils", "IMSI = " + lIMSIVal);
                }
                if (lIMSIVal != null && lIMSIVal.length() > 2) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    /**
     * Classifies the SIM at boot. The order matters: a PIN-locked SIM is reported before airplane
     * mode, and both before the telephony hardware check. Only SIM_PIN_REQUIRED, OFFLINE, NO_SIM,
     * UNKNOWN or SAFE_SAME are returned. With bootPI set it can block for 30 seconds, so it must
     * not run on the main thread.
     */
    public static SimState getCurrentIMSIStateOnBoot(final Context context, final boolean storeSIM, final boolean bootPI) {
        Logger.debug("CommonPhoneUtils", "getCurrentIMSIStateOnBoot called");
        int simState = getSimState(context);
        if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
            Logger.debug("CommonPhoneUtils", "1 # simState = " + simState);
        }
        // SIM state 2 is TelephonyManager.SIM_STATE_PIN_REQUIRED.
        if (simState == 2) {
            return SimState.SIM_PIN_REQUIRED;
        }
        // Reads the airplane mode setting from Settings.System only.
        if (Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0) {
            return SimState.OFFLINE;
        }
        if (!hasTelephonyHardware(context)) {
            Logger.debug("CommonPhoneUtils", "No telephony hardware detected");
            return SimState.NO_SIM;
        }
        final SettingsStore settings = SettingsStore.getInstance(context);
        simState = getSimState(context);
        if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
            Logger.debug("CommonPhoneUtils", "2 # simState = " + simState);
        }
        // State 1 is SIM_STATE_ABSENT. The state is read again before NO_SIM is returned, after a
        // 30 second wait when bootPI is set.
        if (simState == 1) {
            if (bootPI) {
                try {
                    // An interrupt only ends the wait early; the state is re-read either way.
                    Thread.sleep(30000L);
                }
                catch (InterruptedException ex) {}
            }
            simState = getSimState(context);
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "3 # simState = " + simState);
            }
            if (simState == 1) {
                return SimState.NO_SIM;
            }
        }
        String lCurrentSIM;
        final TelephonyCapability lTelephonyCapability = (TelephonyCapability)new CapabilityManager(context).getCapability("mfe:TelephonyCapability");
        if (lTelephonyCapability != null) {
            lCurrentSIM = lTelephonyCapability.getSimId();
        }
        else {
            lCurrentSIM = "";
        }
        // A missing telephony capability, or a SIM id shorter than two characters, gives UNKNOWN.
        if (lCurrentSIM == null || lCurrentSIM.length() < 2) {
            return SimState.UNKNOWN;
        }
        // The first SIM id seen is stored only when storeSIM is set. Either way, this call reports
        // UNKNOWN.
        if (settings.isSimNotStored()) {
            if (storeSIM) {
                settings.storeSim(lCurrentSIM);
            }
            Logger.isLoggable("CommonPhoneUtils", Log.DEBUG);
            return SimState.UNKNOWN;
        }
        // Reached whenever a SIM id is already stored; the current id is not compared with it
        // here.
        return SimState.SAFE_SAME;
    }

    // The IMSI is not read; callers always get an empty value.
    public static String getIMSI(final Context context) {
        return "";
    }

    public static boolean startsWithZero(final String phoneNumber) {
        return phoneNumber != null && phoneNumber.length() > 0 && phoneNumber.charAt(0) == '0';
    }

    /**
     * Accepts "+" followed by digits, ignoring dashes, with 9 to 19 characters in total after dash
     * removal. At most 18 digits follow the plus, fewer than the 19 digits of Long.MAX_VALUE. So
     * parseLong cannot overflow here and fails only on non-digit content. A null number throws.
     */
    public static boolean isValidInternationalNumber(String number) {
        number = number.replace("-", "");
        if (number.length() < 9 || number.length() > 19 || number.charAt(0) != '+') {
            return false;
        }
        try {
            final String lNumber = number.substring(1, number.length());
            Long.parseLong(lNumber);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * The 7 to 14 length limit is checked before dashes are removed, so dashes count toward it.
     * The calling code is concatenated as given.
     */
    public static boolean isValidPhoneNumber(String phoneNumber, final String countryCallingCode) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        if (phoneNumber.length() < 7 || phoneNumber.length() > 14) {
            return false;
        }
        phoneNumber = phoneNumber.replaceAll("-", "");
        if (!PhoneNumberUtils.isGlobalPhoneNumber(countryCallingCode + phoneNumber)) {
            return false;
        }
        return true;
    }

    /**
     * Like getMCC, but roaming is not checked, so a roaming device reports the visited network's
     * MCC. The locale fallback always applies.
     */
    public static String getNetworkMCC(final Context context) {
        String lMCC = "";
        try {
            final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
            String mccMnc = telephonyManager.getNetworkOperator();
            if (mccMnc != null && mccMnc.length() > 3) {
                lMCC = mccMnc.substring(0, 3);
            }
            if (lMCC.equals("") || lMCC.equals("000")) {
                Logger.debug("CommonPhoneUtils", "CDMA phone and MCC returned was blank");
                mccMnc = getIMSI(context);
                Logger.debug("CommonPhoneUtils", "Trying to get MCC from IMSI");
                if (mccMnc != null && mccMnc.length() > 3) {
                    lMCC = mccMnc.substring(0, 3);
                }
                else {
                    final Locale lLocale = Locale.getDefault();
                    lMCC = getMCCFromLocale(lLocale);
                }
                if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                    Logger.debug("CommonPhoneUtils", "MCC from IMSI = " + lMCC);
                }
            }
        }
        catch (Exception e) {
            Logger.error("CommonPhoneUtils", "Exception thrown getMCC", e);
        }
        return lMCC;
    }

    public static String getSimMCCMNC(final Context context) {
        String lMCCMNC = null;
        try {
            final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
            lMCCMNC = telephonyManager.getSimOperator();
        }
        catch (Exception e) {
            Logger.debug("CommonPhoneUtils", "MCC+MNC from IMSI not retrieved. Exception", e);
            lMCCMNC = null;
        }
        return lMCCMNC;
    }

    /**
     * Prefers the live MCC without the locale fallback, and saves it in SettingsStore when it
     * changes. When no three-character MCC is available it uses the stored one, and only then the
     * locale. Example: roaming with no stored MCC and locale Locale.GERMANY yields "262".
     */
    public static String getCachedMCC(final Context context) {
        String lMCC = getMCC(context, false);
        if (TextUtils.isEmpty(lMCC) || lMCC.length() != 3) {
            lMCC = SettingsStore.getInstance(context).getStoredMcc();
        }
        else if (!lMCC.equalsIgnoreCase(SettingsStore.getInstance(context).getStoredMcc())) {
            // The store is written only when the value differs, ignoring case, so repeated calls
            // do not rewrite it.
            SettingsStore.getInstance(context).setStoredMcc(lMCC);
        }
        if (TextUtils.isEmpty(lMCC) || lMCC.length() != 3) {
            final Locale lLocale = Locale.getDefault();
            lMCC = getMCCFromLocale(lLocale);
        }
        return lMCC;
    }

    public static String getMCC(final Context context) {
        return getMCC(context, true);
    }

    /**
     * Takes the MCC from the network operator only when the device is not roaming. Otherwise it
     * tries the IMSI, then the default locale if lToLoadMCCFromLocale is set. getIMSI returns "",
     * so the IMSI step never gives a value and the locale step decides. An exception leaves
     * whatever was assigned so far, usually "".
     */
    private static String getMCC(final Context context, final boolean lToLoadMCCFromLocale) {
        String lMCC = "";
        try {
            final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
            final String networkOperator = telephonyManager.getNetworkOperator();
            // Rejects the literal text "null" as an operator. length > 3 requires at least one MNC
            // digit after the three-digit MCC.
            if (networkOperator != null && !"null".equalsIgnoreCase(networkOperator) && networkOperator.length() > 3 && !isDeviceRoaming(context)) {
                lMCC = networkOperator.substring(0, 3);
                if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                    Logger.debug("CommonPhoneUtils", "Network Operator MCC = " + lMCC);
                }
            }
            else {
                lMCC = "";
            }
            // "000" is treated the same as no MCC.
            if (lMCC.equals("") || lMCC.equals("000")) {
                Logger.debug("CommonPhoneUtils", "CDMA phone and MCC returned was blank");
                final String mccMnc = getIMSI(context);
                Logger.debug("CommonPhoneUtils", "Trying to get MCC from IMSI");
                if (mccMnc != null && mccMnc.length() > 3) {
                    lMCC = mccMnc.substring(0, 3);
                    if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                        Logger.debug("CommonPhoneUtils", "IMSI MCC = " + lMCC);
                    }
                }
                else if (lToLoadMCCFromLocale) {
                    final Locale lLocale = Locale.getDefault();
                    lMCC = getMCCFromLocale(lLocale);
                    if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                        Logger.debug("CommonPhoneUtils", "Locale MCC = " + lMCC);
                    }
                }
                else if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                    Logger.debug("CommonPhoneUtils", "Do NOT use Locale MCC");
                }
            }
        }
        catch (Exception e) {
            Logger.error("CommonPhoneUtils", "Exception thrown getMCC", e);
        }
        return lMCC;
    }

    public static boolean isDeviceRoaming(final Context context) {
        return isDeviceRoaming(context, false);
    }

    /**
     * Reports roaming when TelephonyManager says so, or when the network MCC+MNC differs from the
     * SIM's. A different MNC in the same country therefore counts as roaming. When either code is
     * empty, defaultValue is returned.
     */
    public static boolean isDeviceRoaming(final Context context, final boolean defaultValue) {
        Logger.debug("CommonPhoneUtils", "isDeviceRoaming");
        final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
        if (telephonyManager.isNetworkRoaming()) {
            Logger.debug("CommonPhoneUtils", "TelephonyManager reports that device is roaming.");
            return true;
        }
        final String lMCCMNCFromNetwork = telephonyManager.getNetworkOperator();
        if (TextUtils.isEmpty(lMCCMNCFromNetwork)) {
            Logger.warn("CommonPhoneUtils", "MCC+MNC of network is not available. Using default that device is " + (defaultValue ? "roaming" : "not roaming") + ".");
            return defaultValue;
        }
        final String simOperator = telephonyManager.getSimOperator();
        if (TextUtils.isEmpty(simOperator)) {
            Logger.warn("CommonPhoneUtils", "MCC+MNC of SIM is not available. Using default that device is " + (defaultValue ? "roaming" : "not roaming") + ".");
            return defaultValue;
        }
        if (lMCCMNCFromNetwork.equals(simOperator)) {
            Logger.debug("CommonPhoneUtils", "Network matches SIM so device is not roaming.");
            return false;
        }
        Logger.debug("CommonPhoneUtils", "Network does not match SIM so device is roaming.");
        return true;
    }

    /**
     * Maps a locale to an MCC and fills the table on first use. Locales match on language and
     * country together. So en_AU misses Locale.ENGLISH and, like any unlisted locale, gets "310".
     */
    public static String getMCCFromLocale(final Locale locale) {
        if (CommonPhoneUtils.sLocaleToMCC.size() == 0) {
            initLocaleMccMap();
        }
        String mcc = CommonPhoneUtils.sLocaleToMCC.get(locale);
        if (mcc == null) {
            mcc = "310";
        }
        return mcc;
    }

    /**
     * Returns the GSM cell id as decimal text, or "" when it is unknown. The cast throws
     * ClassCastException when the location is not a GsmCellLocation. That is a RuntimeException,
     * so it is logged and the result is "". -1 is the value GsmCellLocation uses for an unknown
     * cell.
     */
    public static String getCID(final Context context) {
        int lCellID = -1;
        try {
            final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
            final GsmCellLocation gsmCellLocation = (GsmCellLocation)telephonyManager.getCellLocation();
            if (gsmCellLocation != null) {
                lCellID = gsmCellLocation.getCid();
            }
        }
        catch (RuntimeException e) {
            Logger.error("CommonPhoneUtils", "RuntimeException thrown getCID", e);
        }
        catch (Exception e2) {
            Logger.error("CommonPhoneUtils", "Exception thrown getCID", e2);
        }
        return "" + ((lCellID != -1) ? Integer.valueOf(lCellID) : "");
    }

    /**
     * Same as getCID but for the location area code; the variable keeps the cell id name.
     */
    public static String getLAC(final Context context) {
        int lCellID = -1;
        try {
            final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
            final GsmCellLocation gsmCellLocation = (GsmCellLocation)telephonyManager.getCellLocation();
            if (gsmCellLocation != null) {
                lCellID = gsmCellLocation.getLac();
            }
        }
        catch (RuntimeException e) {
            Logger.error("CommonPhoneUtils", "RuntimeException thrown getLAC", e);
        }
        catch (Exception e2) {
            Logger.error("CommonPhoneUtils", "Exception thrown getLAC", e2);
        }
        return "" + ((lCellID != -1) ? Integer.valueOf(lCellID) : "");
    }

    /**
     * Everything after the first three characters, so the MNC keeps its two or three digits and
     * any leading zero. "310260" gives "260" and "45005" gives "05".
     */
    public static String getMNC(final Context context) {
        String lMNC = "";
        try {
            final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
            final String mccMnc = telephonyManager.getNetworkOperator();
            if (mccMnc != null && mccMnc.length() > 3) {
                lMNC = mccMnc.substring(3);
            }
        }
        catch (Exception e) {
            Logger.error("CommonPhoneUtils", "Exception thrown getMNC ", e);
        }
        return lMNC;
    }

    /**
     * Returns "+" and the calling code for the current MCC, or "+65" when the MCC is not in the
     * table. The first call of this method or getCountryCodeForMCC fills both lookup tables.
     */
    public static String getCountryCode(final Context context) {
        if (!CommonPhoneUtils.cacheInitialized) {
            CommonPhoneUtils.cacheInitialized = true;
            initCountryCodes();
            initLocaleMccMap();
        }
        String countryCode = "65";
        final String mcc = getMCC(context);
        final String actualCountryCode = CommonPhoneUtils.sMCCToCountryCode.get(mcc);
        if (actualCountryCode != null) {
            countryCode = actualCountryCode;
        }
        return "+" + countryCode;
    }

    /**
     * Returns the calling code without a plus, or "" for an unknown or null MCC.
     */
    public static String getCountryCodeForMCC(final String mcc) {
        if (!CommonPhoneUtils.cacheInitialized) {
            CommonPhoneUtils.cacheInitialized = true;
            initCountryCodes();
            initLocaleMccMap();
        }
        String countryCode = CommonPhoneUtils.sMCCToCountryCode.get(mcc);
        if (countryCode == null || countryCode.equals("")) {
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "Invalid MCC " + mcc);
            }
            countryCode = "";
        }
        return countryCode;
    }

    /**
     * Prepends a calling-code prefix unless the number already has one. These are returned
     * unchanged: a null or empty number, a number starting with '+', and a prefix that is "null"
     * or shorter than two characters. A null prefix throws. Example with prefix "+65": "091234567"
     * becomes "+6591234567". With prefix "65", "6509123" becomes "659123", because a zero right
     * after the prefix is removed.
     */
    public static String formatNumberWithPrefix(String lPhone, final String prefix) {
        if (lPhone == null || lPhone.length() == 0) {
            return lPhone;
        }
        if (lPhone.charAt(0) == '+') {
            return lPhone;
        }
        if (prefix.equals("null") || prefix.length() < 2) {
            return lPhone;
        }
        if (lPhone.startsWith(prefix)) {
            // Only the single zero directly after the prefix is removed; any further zeros stay.
            if (lPhone.length() > prefix.length() && lPhone.charAt(prefix.length()) == '0') {
                lPhone = prefix + lPhone.substring(prefix.length() + 1);
            }
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "Formatted number = " + lPhone);
            }
        }
        else {
            // The national trunk zero is dropped before the prefix is added.
            if (lPhone.charAt(0) == '0') {
                lPhone = lPhone.substring(1);
            }
            lPhone = prefix + lPhone;
        }
        return lPhone;
    }

    /**
     * Maps an MCC to a calling code without a plus. Several MCCs can share a code: 310 to 316 all
     * map to "1", and 404 and 405 to "91". An MCC not listed here has no code.
     */
    private static void initCountryCodes() {
        CommonPhoneUtils.sMCCToCountryCode.put("289", "995");
        CommonPhoneUtils.sMCCToCountryCode.put("412", "93");
        CommonPhoneUtils.sMCCToCountryCode.put("276", "355");
        CommonPhoneUtils.sMCCToCountryCode.put("603", "213");
        CommonPhoneUtils.sMCCToCountryCode.put("544", "1684");
        CommonPhoneUtils.sMCCToCountryCode.put("213", "376");
        CommonPhoneUtils.sMCCToCountryCode.put("631", "244");
        CommonPhoneUtils.sMCCToCountryCode.put("365", "1264");
        CommonPhoneUtils.sMCCToCountryCode.put("344", "1268");
        CommonPhoneUtils.sMCCToCountryCode.put("722", "54");
        CommonPhoneUtils.sMCCToCountryCode.put("283", "374");
        CommonPhoneUtils.sMCCToCountryCode.put("363", "297");
        CommonPhoneUtils.sMCCToCountryCode.put("505", "61");
        CommonPhoneUtils.sMCCToCountryCode.put("232", "43");
        CommonPhoneUtils.sMCCToCountryCode.put("400", "994");
        CommonPhoneUtils.sMCCToCountryCode.put("364", "1242");
        CommonPhoneUtils.sMCCToCountryCode.put("426", "973");
        CommonPhoneUtils.sMCCToCountryCode.put("470", "880");
        CommonPhoneUtils.sMCCToCountryCode.put("342", "1246");
        CommonPhoneUtils.sMCCToCountryCode.put("257", "375");
        CommonPhoneUtils.sMCCToCountryCode.put("206", "32");
        CommonPhoneUtils.sMCCToCountryCode.put("702", "501");
        CommonPhoneUtils.sMCCToCountryCode.put("616", "229");
        CommonPhoneUtils.sMCCToCountryCode.put("350", "1441");
        CommonPhoneUtils.sMCCToCountryCode.put("402", "975");
        CommonPhoneUtils.sMCCToCountryCode.put("736", "591");
        CommonPhoneUtils.sMCCToCountryCode.put("218", "387");
        CommonPhoneUtils.sMCCToCountryCode.put("652", "267");
        CommonPhoneUtils.sMCCToCountryCode.put("724", "55");
        CommonPhoneUtils.sMCCToCountryCode.put("348", "1284");
        CommonPhoneUtils.sMCCToCountryCode.put("528", "673");
        CommonPhoneUtils.sMCCToCountryCode.put("284", "359");
        CommonPhoneUtils.sMCCToCountryCode.put("613", "226");
        CommonPhoneUtils.sMCCToCountryCode.put("642", "257");
        CommonPhoneUtils.sMCCToCountryCode.put("456", "855");
        CommonPhoneUtils.sMCCToCountryCode.put("624", "237");
        CommonPhoneUtils.sMCCToCountryCode.put("302", "1");
        CommonPhoneUtils.sMCCToCountryCode.put("625", "238");
        CommonPhoneUtils.sMCCToCountryCode.put("346", "1345");
        CommonPhoneUtils.sMCCToCountryCode.put("623", "236");
        CommonPhoneUtils.sMCCToCountryCode.put("622", "235");
        CommonPhoneUtils.sMCCToCountryCode.put("730", "56");
        CommonPhoneUtils.sMCCToCountryCode.put("460", "86");
        CommonPhoneUtils.sMCCToCountryCode.put("732", "57");
        CommonPhoneUtils.sMCCToCountryCode.put("654", "269");
        CommonPhoneUtils.sMCCToCountryCode.put("629", "242");
        CommonPhoneUtils.sMCCToCountryCode.put("548", "682");
        CommonPhoneUtils.sMCCToCountryCode.put("712", "506");
        CommonPhoneUtils.sMCCToCountryCode.put("612", "225");
        CommonPhoneUtils.sMCCToCountryCode.put("219", "385");
        CommonPhoneUtils.sMCCToCountryCode.put("368", "53");
        CommonPhoneUtils.sMCCToCountryCode.put("280", "357");
        CommonPhoneUtils.sMCCToCountryCode.put("230", "420");
        CommonPhoneUtils.sMCCToCountryCode.put("630", "243");
        CommonPhoneUtils.sMCCToCountryCode.put("238", "45");
        CommonPhoneUtils.sMCCToCountryCode.put("638", "253");
        CommonPhoneUtils.sMCCToCountryCode.put("366", "1767");
        CommonPhoneUtils.sMCCToCountryCode.put("370", "1809");
        CommonPhoneUtils.sMCCToCountryCode.put("514", "670");
        CommonPhoneUtils.sMCCToCountryCode.put("740", "593");
        CommonPhoneUtils.sMCCToCountryCode.put("602", "20");
        CommonPhoneUtils.sMCCToCountryCode.put("706", "503");
        CommonPhoneUtils.sMCCToCountryCode.put("627", "240");
        CommonPhoneUtils.sMCCToCountryCode.put("657", "291");
        CommonPhoneUtils.sMCCToCountryCode.put("248", "372");
        CommonPhoneUtils.sMCCToCountryCode.put("636", "251");
        CommonPhoneUtils.sMCCToCountryCode.put("288", "298");
        CommonPhoneUtils.sMCCToCountryCode.put("542", "679");
        CommonPhoneUtils.sMCCToCountryCode.put("244", "358");
        CommonPhoneUtils.sMCCToCountryCode.put("208", "33");
        CommonPhoneUtils.sMCCToCountryCode.put("742", "594");
        CommonPhoneUtils.sMCCToCountryCode.put("547", "689");
        CommonPhoneUtils.sMCCToCountryCode.put("628", "241");
        CommonPhoneUtils.sMCCToCountryCode.put("607", "220");
        CommonPhoneUtils.sMCCToCountryCode.put("282", "995");
        CommonPhoneUtils.sMCCToCountryCode.put("262", "49");
        CommonPhoneUtils.sMCCToCountryCode.put("620", "233");
        CommonPhoneUtils.sMCCToCountryCode.put("266", "350");
        CommonPhoneUtils.sMCCToCountryCode.put("202", "30");
        CommonPhoneUtils.sMCCToCountryCode.put("290", "299");
        CommonPhoneUtils.sMCCToCountryCode.put("352", "1473");
        CommonPhoneUtils.sMCCToCountryCode.put("340", "590");
        CommonPhoneUtils.sMCCToCountryCode.put("535", "1671");
        CommonPhoneUtils.sMCCToCountryCode.put("704", "502");
        CommonPhoneUtils.sMCCToCountryCode.put("611", "594");
        CommonPhoneUtils.sMCCToCountryCode.put("632", "245");
        CommonPhoneUtils.sMCCToCountryCode.put("738", "592");
        CommonPhoneUtils.sMCCToCountryCode.put("372", "509");
        CommonPhoneUtils.sMCCToCountryCode.put("708", "504");
        CommonPhoneUtils.sMCCToCountryCode.put("454", "852");
        CommonPhoneUtils.sMCCToCountryCode.put("216", "36");
        CommonPhoneUtils.sMCCToCountryCode.put("274", "354");
        CommonPhoneUtils.sMCCToCountryCode.put("404", "91");
        CommonPhoneUtils.sMCCToCountryCode.put("405", "91");
        CommonPhoneUtils.sMCCToCountryCode.put("510", "62");
        CommonPhoneUtils.sMCCToCountryCode.put("432", "98");
        CommonPhoneUtils.sMCCToCountryCode.put("418", "964");
        CommonPhoneUtils.sMCCToCountryCode.put("272", "353");
        CommonPhoneUtils.sMCCToCountryCode.put("425", "972");
        CommonPhoneUtils.sMCCToCountryCode.put("222", "39");
        CommonPhoneUtils.sMCCToCountryCode.put("338", "1876");
        CommonPhoneUtils.sMCCToCountryCode.put("441", "81");
        CommonPhoneUtils.sMCCToCountryCode.put("440", "81");
        CommonPhoneUtils.sMCCToCountryCode.put("416", "962");
        CommonPhoneUtils.sMCCToCountryCode.put("401", "7");
        CommonPhoneUtils.sMCCToCountryCode.put("639", "254");
        CommonPhoneUtils.sMCCToCountryCode.put("545", "686");
        CommonPhoneUtils.sMCCToCountryCode.put("467", "850");
        CommonPhoneUtils.sMCCToCountryCode.put("450", "82");
        CommonPhoneUtils.sMCCToCountryCode.put("419", "965");
        CommonPhoneUtils.sMCCToCountryCode.put("437", "996");
        CommonPhoneUtils.sMCCToCountryCode.put("457", "856");
        CommonPhoneUtils.sMCCToCountryCode.put("247", "371");
        CommonPhoneUtils.sMCCToCountryCode.put("415", "961");
        CommonPhoneUtils.sMCCToCountryCode.put("651", "266");
        CommonPhoneUtils.sMCCToCountryCode.put("618", "231");
        CommonPhoneUtils.sMCCToCountryCode.put("606", "218");
        CommonPhoneUtils.sMCCToCountryCode.put("295", "423");
        CommonPhoneUtils.sMCCToCountryCode.put("246", "370");
        CommonPhoneUtils.sMCCToCountryCode.put("270", "352");
        CommonPhoneUtils.sMCCToCountryCode.put("455", "853");
        CommonPhoneUtils.sMCCToCountryCode.put("294", "389");
        CommonPhoneUtils.sMCCToCountryCode.put("646", "261");
        CommonPhoneUtils.sMCCToCountryCode.put("650", "265");
        CommonPhoneUtils.sMCCToCountryCode.put("502", "60");
        CommonPhoneUtils.sMCCToCountryCode.put("472", "960");
        CommonPhoneUtils.sMCCToCountryCode.put("610", "223");
        CommonPhoneUtils.sMCCToCountryCode.put("278", "356");
        CommonPhoneUtils.sMCCToCountryCode.put("551", "692");
        CommonPhoneUtils.sMCCToCountryCode.put("534", "1670");
        CommonPhoneUtils.sMCCToCountryCode.put("609", "222");
        CommonPhoneUtils.sMCCToCountryCode.put("617", "230");
        CommonPhoneUtils.sMCCToCountryCode.put("334", "52");
        CommonPhoneUtils.sMCCToCountryCode.put("550", "691");
        CommonPhoneUtils.sMCCToCountryCode.put("259", "373");
        CommonPhoneUtils.sMCCToCountryCode.put("212", "377");
        CommonPhoneUtils.sMCCToCountryCode.put("428", "976");
        CommonPhoneUtils.sMCCToCountryCode.put("297", "382");
        CommonPhoneUtils.sMCCToCountryCode.put("354", "1664");
        CommonPhoneUtils.sMCCToCountryCode.put("604", "212");
        CommonPhoneUtils.sMCCToCountryCode.put("643", "258");
        CommonPhoneUtils.sMCCToCountryCode.put("414", "95");
        CommonPhoneUtils.sMCCToCountryCode.put("649", "264");
        CommonPhoneUtils.sMCCToCountryCode.put("536", "674");
        CommonPhoneUtils.sMCCToCountryCode.put("429", "977");
        CommonPhoneUtils.sMCCToCountryCode.put("204", "31");
        CommonPhoneUtils.sMCCToCountryCode.put("362", "599");
        CommonPhoneUtils.sMCCToCountryCode.put("546", "687");
        CommonPhoneUtils.sMCCToCountryCode.put("530", "64");
        CommonPhoneUtils.sMCCToCountryCode.put("710", "505");
        CommonPhoneUtils.sMCCToCountryCode.put("614", "227");
        CommonPhoneUtils.sMCCToCountryCode.put("621", "234");
        CommonPhoneUtils.sMCCToCountryCode.put("242", "47");
        CommonPhoneUtils.sMCCToCountryCode.put("422", "968");
        CommonPhoneUtils.sMCCToCountryCode.put("410", "92");
        CommonPhoneUtils.sMCCToCountryCode.put("552", "680");
        CommonPhoneUtils.sMCCToCountryCode.put("423", "970");
        CommonPhoneUtils.sMCCToCountryCode.put("714", "507");
        CommonPhoneUtils.sMCCToCountryCode.put("537", "675");
        CommonPhoneUtils.sMCCToCountryCode.put("744", "595");
        CommonPhoneUtils.sMCCToCountryCode.put("716", "51");
        CommonPhoneUtils.sMCCToCountryCode.put("515", "63");
        CommonPhoneUtils.sMCCToCountryCode.put("260", "48");
        CommonPhoneUtils.sMCCToCountryCode.put("268", "351");
        CommonPhoneUtils.sMCCToCountryCode.put("330", "1787");
        CommonPhoneUtils.sMCCToCountryCode.put("427", "974");
        CommonPhoneUtils.sMCCToCountryCode.put("647", "262");
        CommonPhoneUtils.sMCCToCountryCode.put("226", "40");
        CommonPhoneUtils.sMCCToCountryCode.put("250", "7");
        CommonPhoneUtils.sMCCToCountryCode.put("635", "250");
        CommonPhoneUtils.sMCCToCountryCode.put("356", "1869");
        CommonPhoneUtils.sMCCToCountryCode.put("358", "1758");
        CommonPhoneUtils.sMCCToCountryCode.put("308", "508");
        CommonPhoneUtils.sMCCToCountryCode.put("360", "1784");
        CommonPhoneUtils.sMCCToCountryCode.put("549", "685");
        CommonPhoneUtils.sMCCToCountryCode.put("292", "378");
        CommonPhoneUtils.sMCCToCountryCode.put("626", "239");
        CommonPhoneUtils.sMCCToCountryCode.put("420", "966");
        CommonPhoneUtils.sMCCToCountryCode.put("608", "221");
        CommonPhoneUtils.sMCCToCountryCode.put("220", "381");
        CommonPhoneUtils.sMCCToCountryCode.put("633", "248");
        CommonPhoneUtils.sMCCToCountryCode.put("619", "232");
        CommonPhoneUtils.sMCCToCountryCode.put("525", "65");
        CommonPhoneUtils.sMCCToCountryCode.put("231", "421");
        CommonPhoneUtils.sMCCToCountryCode.put("293", "386");
        CommonPhoneUtils.sMCCToCountryCode.put("540", "677");
        CommonPhoneUtils.sMCCToCountryCode.put("637", "252");
        CommonPhoneUtils.sMCCToCountryCode.put("655", "27");
        CommonPhoneUtils.sMCCToCountryCode.put("214", "34");
        CommonPhoneUtils.sMCCToCountryCode.put("413", "94");
        CommonPhoneUtils.sMCCToCountryCode.put("634", "249");
        CommonPhoneUtils.sMCCToCountryCode.put("746", "597");
        CommonPhoneUtils.sMCCToCountryCode.put("653", "268");
        CommonPhoneUtils.sMCCToCountryCode.put("240", "46");
        CommonPhoneUtils.sMCCToCountryCode.put("228", "41");
        CommonPhoneUtils.sMCCToCountryCode.put("417", "963");
        CommonPhoneUtils.sMCCToCountryCode.put("466", "886");
        CommonPhoneUtils.sMCCToCountryCode.put("436", "992");
        CommonPhoneUtils.sMCCToCountryCode.put("640", "255");
        CommonPhoneUtils.sMCCToCountryCode.put("520", "66");
        CommonPhoneUtils.sMCCToCountryCode.put("615", "228");
        CommonPhoneUtils.sMCCToCountryCode.put("539", "676");
        CommonPhoneUtils.sMCCToCountryCode.put("374", "1868");
        CommonPhoneUtils.sMCCToCountryCode.put("605", "216");
        CommonPhoneUtils.sMCCToCountryCode.put("286", "90");
        CommonPhoneUtils.sMCCToCountryCode.put("438", "993");
        CommonPhoneUtils.sMCCToCountryCode.put("376", "1649");
        CommonPhoneUtils.sMCCToCountryCode.put("641", "256");
        CommonPhoneUtils.sMCCToCountryCode.put("255", "380");
        CommonPhoneUtils.sMCCToCountryCode.put("424", "971");
        CommonPhoneUtils.sMCCToCountryCode.put("430", "971");
        CommonPhoneUtils.sMCCToCountryCode.put("431", "971");
        CommonPhoneUtils.sMCCToCountryCode.put("235", "44");
        CommonPhoneUtils.sMCCToCountryCode.put("234", "44");
        CommonPhoneUtils.sMCCToCountryCode.put("310", "1");
        CommonPhoneUtils.sMCCToCountryCode.put("311", "1");
        CommonPhoneUtils.sMCCToCountryCode.put("312", "1");
        CommonPhoneUtils.sMCCToCountryCode.put("313", "1");
        CommonPhoneUtils.sMCCToCountryCode.put("314", "1");
        CommonPhoneUtils.sMCCToCountryCode.put("315", "1");
        CommonPhoneUtils.sMCCToCountryCode.put("316", "1");
        CommonPhoneUtils.sMCCToCountryCode.put("332", "1340");
        CommonPhoneUtils.sMCCToCountryCode.put("748", "598");
        CommonPhoneUtils.sMCCToCountryCode.put("434", "998");
        CommonPhoneUtils.sMCCToCountryCode.put("541", "678");
        CommonPhoneUtils.sMCCToCountryCode.put("225", "39");
        CommonPhoneUtils.sMCCToCountryCode.put("734", "58");
        CommonPhoneUtils.sMCCToCountryCode.put("452", "84");
        CommonPhoneUtils.sMCCToCountryCode.put("543", "681");
        CommonPhoneUtils.sMCCToCountryCode.put("421", "967");
        CommonPhoneUtils.sMCCToCountryCode.put("645", "260");
        CommonPhoneUtils.sMCCToCountryCode.put("648", "263");
        CommonPhoneUtils.sMCCToCountryCode.put("555", "683");
        CommonPhoneUtils.sMCCToCountryCode.put("553", "688");
        CommonPhoneUtils.sMCCToCountryCode.put("750", "500");
    }

    /**
     * Locale.PRC and Locale.SIMPLIFIED_CHINESE are equal to Locale.CHINA, so the later put leaves
     * zh_CN mapped to "460". Locale.TRADITIONAL_CHINESE equals Locale.TAIWAN. Calling this again
     * only rewrites the same entries.
     */
    private static void initLocaleMccMap() {
        CommonPhoneUtils.sLocaleToMCC.put(Locale.CANADA, "302");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.CANADA_FRENCH, "302");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.CHINA, "460");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.CHINESE, "460");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.ENGLISH, "310");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.FRANCE, "208");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.FRENCH, "208");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.GERMAN, "262");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.GERMANY, "262");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.ITALIAN, "222");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.ITALY, "222");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.JAPAN, "441");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.JAPANESE, "441");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.KOREA, "450");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.KOREAN, "450");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.PRC, "455");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.SIMPLIFIED_CHINESE, "460");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.TAIWAN, "466");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.TRADITIONAL_CHINESE, "466");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.UK, "234");
        CommonPhoneUtils.sLocaleToMCC.put(Locale.US, "310");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("en", "IE"), "272");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("sq", "AL"), "276");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("en", "ZA"), "655");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("hr", "HR"), "219");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("nl", "NL"), "204");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("pt", "PT"), "268");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("es", "ES"), "214");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("de", "AT"), "232");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("bg", "BG"), "284");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("el", "GR"), "202");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("ro", "RO"), "226");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("cs", "CZ"), "230");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("hu", "HU"), "216");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("mt", "MT"), "278");
        CommonPhoneUtils.sLocaleToMCC.put(new Locale("is", "IS"), "274");
    }

    /**
     * 0 is SIM_STATE_UNKNOWN and is returned when the state cannot be read.
     */
    public static int getSimState(final Context context) {
        int simState = 0;
        try {
            final TelephonyManager tmanager = (TelephonyManager)context.getSystemService("phone");
            simState = tmanager.getSimState();
        }
        catch (Exception e) {
            if (Logger.isLoggable("CommonPhoneUtils", Log.WARN)) {
                Logger.warn("CommonPhoneUtils", "cannot get the sim state!", e);
            }
        }
        return simState;
    }

    /**
     * A SIM counts as present when the SIM operator has at least three characters and the state is
     * READY (5), or ABSENT (1) on a CDMA phone.
     */
    public static boolean isSimPresent(final Context context) {
        boolean bsimPresent = false;
        final TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
        final String mccmnc = tm.getSimOperator();
        final int simState = tm.getSimState();
        if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
            Logger.debug("CommonPhoneUtils", "4 # simState = " + simState);
        }
        if (mccmnc != null && mccmnc.length() >= 3 && (simState == 5 || (simState == 1 && tm.getPhoneType() == 2))) {
            bsimPresent = true;
        }
        return bsimPresent;
    }

    /**
     * "?" when no full version is configured.
     */
    public static String getProductVersion(final Context context) {
        final String value = ProductConfig.getString(context, "product_fullVersion");
        return (value == null) ? "?" : value;
    }

    /**
     * Builds "ver:<version>|sku:<sku>|" once and caches it in sConfig. Pass reset=true to rebuild
     * it after the version or SKU changes.
     */
    public static String getConfigString(final Context context, final boolean reset) {
        if (CommonPhoneUtils.sConfig == null || reset) {
            (CommonPhoneUtils.sConfig = new StringBuffer()).append("ver:").append(getProductVersion(context)).append("|");
            CommonPhoneUtils.sConfig.append("sku:").append(ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED)).append("|");
        }
        return CommonPhoneUtils.sConfig.toString();
    }

    /**
     * "?" when the version cannot be read.
     */
    public static String getAppVersionCode(final Context context) {
        try {
            final PackageManager pman = context.getPackageManager();
            final PackageInfo packageInfo = pman.getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(packageInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            Logger.error("CommonPhoneUtils", "Package name not found", nnfe);
        }
        catch (Exception ex) {
            Logger.error("CommonPhoneUtils", "getPackageInfo exception", ex);
        }
        return "?";
    }

    /**
     * True when no ALLOW_MCC_MNC config exists, when it is "ALL" or blank, or when the current
     * MCC+MNC appears in it as a substring. Only a null SIM operator switches to the network
     * values; an empty one is kept, and an empty value never matches. A config exception gives
     * false.
     */
    public static boolean isValidRegion(final Context context) {
        boolean bRet = false;
        try {
            if (ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.ALLOW_MCC_MNC) == null) {
                Logger.debug("CommonPhoneUtils", "PhoneUtils.validRegion()::getConfig is returning null");
                return true;
            }
            final String lMccMnc = ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.ALLOW_MCC_MNC).getValue();
            String lMCCMNC = getSimMCCMNC(context);
            if (lMCCMNC == null) {
                Logger.debug("CommonPhoneUtils", "Fetching MCC+MNC from SIM failed. So getting Network MCC+MNC");
                lMCCMNC = getMCC(context) + getMNC(context);
            }
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "checking " + lMCCMNC + " against " + lMccMnc);
            }
            if (lMccMnc.equalsIgnoreCase("ALL")) {
                return true;
            }
            if (!StringFormatter.isNotBlank(lMccMnc)) {
                return true;
            }
            if (!lMCCMNC.equals("") && lMccMnc.indexOf(lMCCMNC) != -1) {
                bRet = true;
            }
        }
        catch (UseConfigSpecificMethod e) {
            Logger.error("CommonPhoneUtils", "validRegion::Exception", e);
        }
        return bRet;
    }

    public static int getSdkVersion(final Context context) {
        return DeviceHelper.getSdkVersion(context);
    }

    /** Opens the url in any browser. */
    public static void openBrowser(final Context context, final String url) {
        com.zenrivio.android.device.DeviceAdminChecker.openUrl(context, null, url);
    }

    /**
     * Deletes all rows at uri in one call. Then every row still listed is deleted one by one
     * through uri/<value of column>, so column must hold the value used in item URIs. Every
     * failure is swallowed, and nothing reaches the caller.
     */
    public static void deleteContent(final Context context, final Uri uri, final String column) {
        try {
            final ContentResolver cr = context.getContentResolver();
            final int rowDeleted = cr.delete(uri, null, null);
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "URI:" + uri.toString() + "rowsDeleted from batch delete = " + rowDeleted);
            }
        }
        catch (Exception ex) {}
        try {
            final Cursor cur = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
            if (cur != null) {
                try {
                    if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                        Logger.debug("CommonPhoneUtils", "Read " + Integer.toString(cur.getCount()) + " count with " + Integer.toString(cur.getColumnCount()) + " columns)");
                    }
                    cur.moveToFirst();
                    int totalNum = 0;
                    while (!cur.isAfterLast()) {
                        // A failure on one row does not stop the loop over the rest.
                        try {
                            final String entry = cur.getString(0);
                            final Uri tempUri = Uri.withAppendedPath(uri, entry);
                            final int num = context.getContentResolver().delete(tempUri, null, null);
                            totalNum += num;
                        }
                        catch (Exception ex3) {}
                        cur.moveToNext();
                    }
                    if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                        Logger.debug("CommonPhoneUtils", "No of individual delete = " + totalNum);
                    }
                }
                finally {
                    cur.close();
                }
            }
        }
        catch (Exception ex2) {}
    }

    /**
     * Empties the app cache directory through deleteDir, which keeps some files; errors are only
     * logged.
     */
    public static void trimCache(final Context context) {
        try {
            final File dir = context.getCacheDir();
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "Deleting dir " + dir);
            }
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        }
        catch (Exception ex) {
            Logger.error("CommonPhoneUtils", "trimCache error", ex);
        }
    }

    /**
     * Recursively empties dir, keeping files whose names start with "Analytics" or "MMSBrandingID"
     * at any depth. dir itself is never deleted. A subdirectory that still holds a kept file is
     * not removed, because File.delete then returns false. A null dir or an unreadable listing
     * ends the call quietly.
     */
    public static void deleteDir(final File dir) {
        if (dir == null) {
            return;
        }
        final File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (final File child : children) {
            if (child != null) {
                if (child.isDirectory()) {
                    deleteDir(child);
                    child.delete();
                }
                else if (!child.getName().startsWith("Analytics") && !child.getName().startsWith("MMSBrandingID")) {
                    child.delete();
                }
            }
        }
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; read-only media gives false.
     */
    public static boolean hasSdCard() {
        final String sSDState = Environment.getExternalStorageState();
        return "mounted".equals(sSDState);
    }

    /**
     * Returns false when the current MCC occurs in the EXPORT_COMPLIANCE_BLOCK text, true
     * otherwise, and true when the text is "ALL". An empty MCC is found at index 0 and gives
     * false. A config exception gives false.
     */
    public static boolean isExportCompliantCountry(final Context context) {
        final String mcc = getMCC(context);
        int index = -1;
        try {
            final String lBlackListMcc = ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.EXPORT_COMPLIANCE_BLOCK).getValue();
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "checking " + mcc + " against " + lBlackListMcc);
            }
            if (lBlackListMcc.equalsIgnoreCase("ALL")) {
                return true;
            }
            index = lBlackListMcc.indexOf(mcc);
        }
        catch (UseConfigSpecificMethod e) {
            Logger.error("CommonPhoneUtils", "isExportComplaintCountry::Exception", e);
            return false;
        }
        return index == -1;
    }

    /**
     * Builds a dialable number from a number with or without a leading plus. For an MCC in
     * sTrunkPrefixByMCC the plus is dropped, so "+16505550100" on MCC 310 becomes "16505550100".
     * For any other MCC the result always starts with "+". The input must be non-empty, because
     * charAt(0) is read before any check.
     */
    public static String formatNumberForDialing(final Context context, final String strPhoneNumberUnFmt) {
        String mcc;
        if ((mcc = getMCC(context)) == null) {
            mcc = "";
        }
        String strPhoneNumber = strPhoneNumberUnFmt;
        if (strPhoneNumberUnFmt.charAt(0) == '+') {
            strPhoneNumber = strPhoneNumberUnFmt.substring(1);
        }
        String sIDD = CommonPhoneUtils.sTrunkPrefixByMCC.get(mcc);
        if (sIDD == null) {
            sIDD = "+" + strPhoneNumber;
        }
        else {
            sIDD += strPhoneNumber;
        }
        return sIDD;
    }

    /**
     * Picks the international dialling prefix for the current network. It tries the MCC plus the
     * MNC without leading zeros, then the MCC alone, then "+". Example: MCC 450 with MNC "05"
     * looks up "4505" and gets "001". MNC "00" trims to "0"; "4500" and "450" are both absent, so
     * the result is "+".
     */
    public static String getIDDPrefix(final Context context) {
        final String mcc = getMCC(context);
        final String mnc = getMNC(context);
        if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
            Logger.debug("CommonPhoneUtils", "Checking if a prefix needs to be added");
            Logger.debug("CommonPhoneUtils", " Got MCC " + mcc + " MNC " + mnc);
        }
        String lmcc = mcc;
        String lmnc = mnc;
        if (lmcc == null) {
            lmcc = "";
        }
        if (lmnc == null) {
            lmnc = "";
        }
        // The length > 1 test keeps the last digit, so an all-zero MNC trims to "0" and never to
        // empty.
        while (lmnc.length() > 1 && lmnc.charAt(0) == '0') {
            lmnc = lmnc.substring(1);
        }
        if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
            Logger.debug("CommonPhoneUtils", " Trimmed leading zeroes from MNC. Comparing " + lmcc + lmnc);
        }
        String sIDD = CommonPhoneUtils.sIDDPrefixByMCCMNC.get(lmcc + lmnc);
        if (sIDD == null) {
            sIDD = CommonPhoneUtils.sIDDPrefixByMCCMNC.get(lmcc);
            if (sIDD == null) {
                sIDD = "+";
            }
        }
        return sIDD;
    }

    /**
     * Returns a semicolon-separated list of emergency numbers for an MCC. The table is built on
     * the first call. A known MCC gets "112;" in front of its list, so MCC 238 yields "112;112"
     * with a duplicate. An unknown or null MCC yields "911;112". Some entries hold dashes or
     * leading zeros, so they must stay strings.
     */
    public static String getEmergencyNumbers(final String mcc) {
        if (CommonPhoneUtils.sEmergencyNumberByMCC == null) {
            CommonPhoneUtils.sEmergencyNumberByMCC = new HashMap<String, String>();
            CommonPhoneUtils.sEmergencyNumberByMCC.put("289", "995");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("412", "119;102");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("276", "127;128;129;126;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("603", "17;14");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("213", "118;110");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("631", "118;110");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("344", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("722", "100;101;107");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("283", "103");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("505", "000");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("232", "122;112;128;133;140;141;142;144;147");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("400", "01;02;03");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("426", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("470", "199;9555555;8665513");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("342", "511;311;211");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("257", "101;102;103");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("206", "101;100;110;106;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("402", "110;113");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("736", "110;118");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("218", "122;123;124");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("652", "997");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("724", "190;192;193");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("348", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("528", "991;993;995");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("284", "150;160;166;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("642", "117;118");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("456", "119;118;117");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("625", "130;131;132");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("622", "17;18");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("730", "131;132;130");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("460", "120;119;110");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("732", "123");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("548", "996;998;999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("612", "110;111;170;180");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("219", "112;192;193;194;195;1987");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("368", "26811");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("230", "158;150;155;112;156");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("238", "112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("278", "112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("638", "351351;18;17");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("366", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("740", "131;101");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("602", "123;180");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("248", "110;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("636", "91;92;93");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("542", "9170");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("244", "112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("208", "15;18;17;112;115;119;116000;114");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("742", "15;18;17");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("547", "15;18;17");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("628", "13001399;18;1730");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("607", "16;17;18");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("282", "022");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("262", "110;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("620", "191;192;193");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("266", "190;199");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("202", "100;166;199;1591;108;109;171;197;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("340", "0590820059;0590897717;0590913939");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("535", "912;913");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("704", "125;128;122;123;110;120");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("738", "912;913");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("372", "114;118");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("708", "119;198;195");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("454", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("216", "104;105;107;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("274", "112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("404", "100;101;102");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("405", "100;101;102");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("510", "110;113;118;119");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("432", "110;115;125");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("418", "110;115;125");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("272", "999;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("425", "100;101;102");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("222", "113;115;118;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("338", "110;119");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("441", "110;119");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("440", "110;119");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("416", "191;192;193");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("401", "03");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("639", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("545", "994");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("467", "119");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("450", "119;122;113;125;127;111;118");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("437", "103");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("457", "195;212703;191");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("247", "01;02;03;110;112;113;04;114");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("415", "140;175;125;999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("651", "121;122;123;124");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("606", "193");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("295", "177;144");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("246", "112;01;02;03");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("270", "113;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("455", "318;999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("294", "194;193;192");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("646", "117;118");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("650", "997;998;999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("502", "999;994");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("472", "102;119;999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("610", "15;17;18");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("551", "625;4111;8666");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("609", "117;118");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("617", "999;114;115");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("334", "065;066;068");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("259", "901;902;903");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("212", "17;15;18;115");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("428", "101;102;103");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("297", "94");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("354", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("604", "15;19");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("643", "117;198;119");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("414", "191;199");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("649", "2032276;2032270;1011");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("429", "100;101;103");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("204", "112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("546", "17;18");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("530", "111");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("710", "115;118;128");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("621", "199");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("242", "110;113");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("422", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("410", "115;16;15;1122");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("423", "100;101");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("537", "110;000");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("716", "116");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("515", "117");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("260", "999;998;997;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("268", "112;115;117");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("280", "112;199");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("427", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("647", "15;18;17");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("226", "112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("308", "17;15;18");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("292", "113;115;118");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("420", "997;998;999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("633", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("619", "999;019");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("525", "995;999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("231", "150;155;158;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("293", "113;112;122;128;133;140;141;142;144;147");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("540", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("655", "10177;10111;112;1022;1011;083-1999;0800-111-990");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("214", "112;062;091;061;080;092");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("413", "110;111;118;119");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("746", "115");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("653", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("240", "112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("228", "114;118;117");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("466", "110;119");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("436", "03");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("640", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("520", "1669;199;191");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("615", "101");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("374", "990;999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("605", "190;197;198");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("286", "110;155");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("438", "03");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("376", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("641", "999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("255", "102;103;101;104");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("424", "998;999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("430", "158;155;150;156");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("235", "999;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("234", "999;112");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("434", "03");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("734", "171");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("452", "115;114;113");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("421", "191;194");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("645", "991;993;999");
            CommonPhoneUtils.sEmergencyNumberByMCC.put("648", "994;993;995;999");
        }
        String emergencyNumbers = CommonPhoneUtils.sEmergencyNumberByMCC.get(mcc);
        if (emergencyNumbers == null) {
            emergencyNumbers = "911;112";
        }
        else {
            emergencyNumbers = "112;" + emergencyNumbers;
        }
        return emergencyNumbers;
    }

    /**
     * Keys in sIDDPrefixByMCCMNC are a bare MCC, or an MCC followed by an MNC with its leading
     * zeros removed, to match the lookup in getIDDPrefix. sTrunkPrefixByMCC lists the MCCs for
     * which formatNumberForDialing drops the plus. Every value there is empty, so only the key
     * matters.
     */
    private static void initIddPrefixes() {
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("310", "011");
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("311", "011");
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("316", "011");
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("890", "011");
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("200", "011");
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("302", "011");
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("4503", "001");
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("4504", "00700");
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("4505", "001");
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("4506", "00700");
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("4508", "002");
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("4603", "00");
        CommonPhoneUtils.sIDDPrefixByMCCMNC.put("4605", "00");
        CommonPhoneUtils.sTrunkPrefixByMCC.put("310", "");
        CommonPhoneUtils.sTrunkPrefixByMCC.put("311", "");
        CommonPhoneUtils.sTrunkPrefixByMCC.put("316", "");
        CommonPhoneUtils.sTrunkPrefixByMCC.put("890", "");
        CommonPhoneUtils.sTrunkPrefixByMCC.put("200", "");
        CommonPhoneUtils.sTrunkPrefixByMCC.put("302", "");
    }

    /**
     * Entries are lowercase because isTablet compares them with the lowercased manufacturer and
     * model. Models listed here are reported as phones.
     */
    private static void initPhoneList() {
        CommonPhoneUtils.sPhoneManufactures.add("samsung");
        CommonPhoneUtils.sPhoneManufactures.add("fih");
        CommonPhoneUtils.sPhoneManufactures.add("sony");
        CommonPhoneUtils.sPhoneManufactures.add("htc");
        CommonPhoneUtils.sPhoneManufactures.add("lge");
        CommonPhoneUtils.sTabletModels.add("gt-n7000");
        CommonPhoneUtils.sTabletModels.add("sch-i898");
        CommonPhoneUtils.sTabletModels.add("sgh-i717");
        CommonPhoneUtils.sTabletModels.add("samsung-sgh-i717");
        CommonPhoneUtils.sTabletModels.add("gt-7000");
        CommonPhoneUtils.sTabletModels.add("gt-i9220");
        CommonPhoneUtils.sTabletModels.add("sch-i889");
        CommonPhoneUtils.sTabletModels.add("x900");
        CommonPhoneUtils.sTabletModels.add("c6833");
        CommonPhoneUtils.sTabletModels.add("d5303");
        CommonPhoneUtils.sTabletModels.add("c6603");
        CommonPhoneUtils.sTabletModels.add("c6903");
        CommonPhoneUtils.sTabletModels.add("d6503");
        CommonPhoneUtils.sTabletModels.add("sm-n9005");
        CommonPhoneUtils.sTabletModels.add("gt-n7100");
        CommonPhoneUtils.sTabletModels.add("gt-n7105");
        CommonPhoneUtils.sTabletModels.add("gt-i9205");
        CommonPhoneUtils.sTabletModels.add("htc one max");
        CommonPhoneUtils.sTabletModels.add("lg-d955");
    }

    /**
     * SMS MO rewriting applies only when the MCC is exactly "450" and the MNC exactly "06",
     * leading zero included.
     */
    private static void initSMSMOList() {
        CommonPhoneUtils.sSMSMOAllowedMCCList.add("450");
        CommonPhoneUtils.sSMSMOAllowedMNCList.add("06");
    }

    private static void initUbiList() {
        CommonPhoneUtils.sPhoneUnknownManufacturers.add("unknown");
        CommonPhoneUtils.sUbiTabletModels.add("ubislate7ci");
        CommonPhoneUtils.sUbiTabletModels.add("ubislate7c+");
        CommonPhoneUtils.sUbiTabletModels.add("ubislate7cz");
    }

    private static void initExtraLists() {
    }

    public static boolean hasTelephonyHardware(final Context context) {
        return DeviceHelper.hasTelephony(context);
    }

    /**
     * Decides tablet versus phone and records tablet or phone in SettingsStore on most paths.
     * Precedence: the forced config flags when the unified SKU is empty or "null", then the model
     * lists, then no telephony means tablet, then screen size. When the screen test returns false,
     * the store is not updated.
     */
    public static boolean isTablet(final Context context) {
        final ConfigManager configMgr = ConfigManager.getInstance(context.getApplicationContext());
        String unified = "";
        boolean isTablet = false;
        try {
            unified = configMgr.getConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED).getValue();
            if (TextUtils.isEmpty(unified) || unified.equalsIgnoreCase("null")) {
                if (ConfigManager.getInstance(context.getApplicationContext()).getBoolConfig(ConfigManager.Configuration.FORCE_PHONE)) {
                    SettingsStore.getInstance(context.getApplicationContext()).setPhoneDevice();
                    return false;
                }
                if (ConfigManager.getInstance(context.getApplicationContext()).getBoolConfig(ConfigManager.Configuration.FORCE_TABLET)) {
                    SettingsStore.getInstance(context.getApplicationContext()).setTabletDevice();
                    return true;
                }
            }
        }
        catch (UseConfigSpecificMethod e) {
            Logger.error("CommonPhoneUtils", "Unified SKU", e);
        }
        final int api = getSdkVersion(context);
        if (api > 3) {
            final String modelName = Build.MODEL.toLowerCase();
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "modelName =  " + modelName);
            }
            final String manifacturing = DensityUtils.getManufacturer().toLowerCase();
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "manufacturing =  " + manifacturing);
            }
            // A model in sTabletModels from a manufacturer in sPhoneManufactures is always
            // reported as a phone, whatever its screen size.
            if (CommonPhoneUtils.sPhoneManufactures.contains(manifacturing) && CommonPhoneUtils.sTabletModels.contains(modelName)) {
                SettingsStore.getInstance(context.getApplicationContext()).setPhoneDevice();
                return false;
            }
            // Both compared values were lowercased above.
            if (CommonPhoneUtils.sPhoneUnknownManufacturers.contains(manifacturing) && CommonPhoneUtils.sUbiTabletModels.contains(modelName)) {
                SettingsStore.getInstance(context.getApplicationContext()).setTabletDevice();
                return true;
            }
            // A device without telephony hardware is a tablet; the screen is not checked.
            isTablet = !hasTelephonyHardware(context.getApplicationContext());
            if (!isTablet) {
                final DisplayMetrics lDisplayMectrics = new DisplayMetrics();
                final WindowManager wm = (WindowManager)context.getSystemService("window");
                wm.getDefaultDisplay().getMetrics(lDisplayMectrics);
                // The same DPI is used for both axes. Example: 1080 x 1920 pixels at 480 DPI is
                // 2.25 by 4.0 inches, a diagonal of about 4.59, which is over 4.5.
                final double x_dpi = DensityUtils.getDpi(lDisplayMectrics);
                final double y_dpi = DensityUtils.getDpi(lDisplayMectrics);
                final double x = lDisplayMectrics.widthPixels / x_dpi;
                final double y = lDisplayMectrics.heightPixels / y_dpi;
                final double screenDiagonal = Math.sqrt(x * x + y * y);
                final int size = DensityUtils.getScreenSize(context);
                if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                    Logger.debug("CommonPhoneUtils", "Screen diagnol = " + screenDiagonal);
                    Logger.debug("CommonPhoneUtils", "Using metric:");
                    Logger.debug("CommonPhoneUtils", "widthPixels: " + lDisplayMectrics.widthPixels + " heightPixels:" + lDisplayMectrics.heightPixels);
                    Logger.debug("CommonPhoneUtils", "x_dpi:" + x_dpi + " y_dpi" + y_dpi);
                    Logger.debug("CommonPhoneUtils", "size:" + size);
                }
                // A size class below 3 always means phone; only larger classes use the 4.5 inch
                // diagonal.
                if (size < 3) {
                    isTablet = false;
                }
                else {
                    isTablet = (screenDiagonal > 4.5);
                }
            }
        }
        Logger.debug("CommonPhoneUtils", "isTablet:" + isTablet);
        if (isTablet) {
            SettingsStore.getInstance(context.getApplicationContext()).setTabletDevice();
        }
        return isTablet;
    }

    /**
     * Below API 8 every device counts as supported; from API 8, FeatureChecker decides.
     */
    public static boolean isSupportedDevice(final Context context) {
        boolean ret = true;
        if (getSdkVersion(context) >= 8) {
            ret = FeatureChecker.isSupported(context);
        }
        return ret;
    }

    /**
     * Unlisted phone types give "".
     */
    public static String getPhoneTypeName(final Context context) {
        final TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
        String result = "";
        switch (tm.getPhoneType()) {
            case 1: {
                result = "GSM";
                break;
            }
            case 2: {
                result = "CDMA";
                break;
            }
            case 3: {
                result = "SIP";
                break;
            }
            case 0: {
                result = "NONE";
                break;
            }
        }
        return result;
    }

    /**
     * Uses the SIM operator name when the SIM is READY or the phone is CDMA or SIP, and the
     * network operator name when that is empty. Never returns null.
     */
    public static String getOperatorName(final Context context) {
        final TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
        String operatorName = "";
        final int simState = tm.getSimState();
        if (simState == 5 || tm.getPhoneType() == 2 || tm.getPhoneType() == 3) {
            operatorName = tm.getSimOperatorName();
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "SIM operator name: " + operatorName);
            }
        }
        if (TextUtils.isEmpty(operatorName)) {
            operatorName = tm.getNetworkOperatorName();
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "Network operator name: " + operatorName);
            }
        }
        return (operatorName != null) ? operatorName : "";
    }

    /**
     * A network operator name of two characters or fewer is replaced by the SIM operator name when
     * the SIM is READY or the phone is CDMA.
     */
    public static String getNetworkOperatorName(final Context context) {
        final TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
        String operatorName = tm.getNetworkOperatorName();
        if ((operatorName == null || operatorName.length() <= 2) && (tm.getSimState() == 5 || tm.getPhoneType() == 2)) {
            operatorName = tm.getSimOperatorName();
        }
        return (operatorName != null) ? operatorName : "";
    }

    /**
     * Never null; a failure or a missing number gives "".
     */
    public static String getPhoneNumber(final Context context) {
        String strPN = "";
        try {
            final TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
            strPN = tm.getLine1Number();
        }
        catch (Exception ex) {
            Logger.warn("CommonPhoneUtils", "getPhoneNumber exception: ", ex);
            strPN = "";
        }
        strPN = ((strPN != null) ? strPN : "");
        return strPN;
    }

    /**
     * True from API 8.
     */
    public static boolean isFroyoOrAbove(final Context context) {
        return getSdkVersion(context) > 7;
    }

    public static boolean isHoneycombOrAbove(final Context context) {
        return getSdkVersion(context) >= 11;
    }

    /** Puts the drawables (resource ids, 0 for none) left of, above, right of and below the text. */
    public static void setCompoundDrawablesRes(android.widget.TextView view, int left, int top, int right, int bottom) {
        view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    /** Whether the screen is laid out right to left (the locale's script). */
    public static boolean isLayoutRtl(android.content.Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
    }

    public static void setMonitorGranted(final boolean monitorGranted) {
        CommonPhoneUtils.sMonitorGranted = monitorGranted;
    }

    public static boolean isMonitorGranted() {
        return CommonPhoneUtils.sMonitorGranted;
    }

    public static boolean isSubscribedToSecondary() {
        return CommonPhoneUtils.sSubscribedToSecondary;
    }

    public static void setSubscribedToSecondary(final boolean subscribedToSecondary) {
        CommonPhoneUtils.sSubscribedToSecondary = subscribedToSecondary;
    }

    /**
     * Shows the feedback screen when the network is not DISCONNECTED and the "uninstall_feedback"
     * preference is true, which is its default. Otherwise it goes straight to the system uninstall
     * dialog.
     */
    public static void uninstallWithFeedback(final Context context) {
        final NetworkInfo.State state = getNetworkState(context);
        final SharedPreferences preference = context.getSharedPreferences("rate_the_app", Context.MODE_PRIVATE);
        if (!NetworkInfo.State.DISCONNECTED.equals(state) && preference.getBoolean("uninstall_feedback", true)) {
            context.startActivity(QuaveVexIntents.FEEDBACK_ON_UNINSTALL.getIntentObj(context).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        else {
            uninstallApp(context);
        }
    }

    /**
     * NEW_TASK lets a context that is not an Activity start the dialog.
     */
    public static void uninstallApp(final Context context) {
        final Uri packageURI = Uri.parse("package:" + context.getPackageName());
        final Intent uninstallIntent = new Intent("android.intent.action.DELETE", packageURI);
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(uninstallIntent);
    }

    /**
     * Registers one static SCREEN_ON receiver, which rebroadcasts the monitoring service intent.
     * Calls made while it is registered start the service if asked, but add no receiver.
     * Unregistering must use the same context that registered it.
     */
    public static void registerScreenReceiver(final Context context, final boolean bStartService) {
        if (getSdkVersion(context) < 8) {
            return;
        }
        if (bStartService) {
            context.startService(QuaveVexIntents.MONITORING_SERVICE.getIntentObj(context));
        }
        if (CommonPhoneUtils.sScreenReceiver == null) {
            Logger.debug("CommonPhoneUtils", "register receiver");
            CommonPhoneUtils.sScreenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    context.sendBroadcast(QuaveVexIntents.MONITORING_SERVICE.getIntentObj(context));
                }
            };
            final IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction("android.intent.action.SCREEN_ON");
            context.registerReceiver(CommonPhoneUtils.sScreenReceiver, screenStateFilter);
        }
    }

    /**
     * While device admin is enabled this does nothing at all, not even stopping the service.
     * Unregistering through a different context than the one used to register throws
     * IllegalArgumentException.
     */
    public static void unregisterScreenReceiver(final Context context, final boolean bStopService) {
        if (DeviceAdminManager.getInstance(context).isEnabled()) {
            Logger.debug("CommonPhoneUtils", "can't deregister device admin is enabled");
            return;
        }
        if (bStopService) {
            context.stopService(QuaveVexIntents.MONITORING_SERVICE.getIntentObj(context));
        }
        if (CommonPhoneUtils.sScreenReceiver != null) {
            Logger.debug("CommonPhoneUtils", "de register receiver");
            context.unregisterReceiver(CommonPhoneUtils.sScreenReceiver);
            CommonPhoneUtils.sScreenReceiver = null;
        }
    }

    /**
     * No active network is reported as DISCONNECTED.
     */
    public static NetworkInfo.State getNetworkState(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager)context.getSystemService("connectivity");
        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        final NetworkInfo.State status = (networkInfo == null) ? NetworkInfo.State.DISCONNECTED : networkInfo.getState();
        if (Logger.isLoggable("CommonPhoneUtils", Log.INFO)) {
            Logger.info("CommonPhoneUtils", "Network State - " + status);
        }
        return status;
    }

    public static boolean isNetworkAvailable(final Context aContext) {
        final ConnectivityManager lConnMgr = (ConnectivityManager)aContext.getSystemService("connectivity");
        final NetworkInfo lNetworkInfo = lConnMgr.getActiveNetworkInfo();
        return lNetworkInfo != null && lNetworkInfo.isAvailable();
    }

    /**
     * Field 1 of each buddy record is used as the destination.
     */
    public static void sendMessageToBuddies(final Context context, final String message) {
        final SettingsStore aStore = SettingsStore.getInstance(context);
        final Vector blist = aStore.getBuddies();
        for (int iNum = blist.size(), index = 0; index < iNum; ++index) {
            final StorageRecord record = (StorageRecord)blist.elementAt(index);
            BuddyNotifier.sendMessage(message, record.getField(1), context, false, false);
        }
    }

    /**
     * Sends the settings-changed broadcast only when UPA_ENABLED is on and the listener version is
     * 0. For -1 or any other value nothing is sent. The data URI is urlBase followed by ver.
     */
    public static void notifySettingsChanged(final Context context, final String urlBase, final String ver) {
        final boolean isOverRideEnabled = ConfigManager.getInstance(context).getBoolConfig(ConfigManager.Configuration.UPA_ENABLED);
        if (!isOverRideEnabled) {
            return;
        }
        final int upaVer = getUninstallListenerVersion(context);
        if (upaVer == -1) {
            return;
        }
        if (upaVer == 0) {
            final Intent intent = QuaveVexIntents.getIntent(QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString()).getIntentObj(context);
            intent.setData(Uri.parse(urlBase + ver));
            context.sendBroadcast(intent);
        }
    }

    /**
     * Same gate as the other overload. The data URI ends in "list" and the extras are attached.
     */
    public static void notifySettingsChanged(final Context context, final String urlBase, final Bundle extras) {
        final boolean isOverRideEnabled = ConfigManager.getInstance(context).getBoolConfig(ConfigManager.Configuration.UPA_ENABLED);
        if (!isOverRideEnabled) {
            return;
        }
        final int upaVer = getUninstallListenerVersion(context);
        if (upaVer == -1) {
            return;
        }
        if (upaVer == 0) {
            final Intent intent = QuaveVexIntents.getIntent(QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString()).getIntentObj(context);
            intent.setData(Uri.parse(urlBase + "list"));
            intent.putExtras(extras);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns -1 when the uninstall listener package is not installed. Callers broadcast only when
     * the result is 0.
     */
    public static int getUninstallListenerVersion(final Context context) {
        final String pkgName = "com.quavevex.uninstall_listener";
        final String ver = getPackageVersionName(context, pkgName);
        final String[] verStrings = ver.split("\\.");
        if (verStrings.length == 3) {
            try {
                return Integer.parseInt(verStrings[1]);
            }
            catch (Exception e) {
                Logger.error("CommonPhoneUtils", "Error in parsing UPA version name", e);
            }
        }
        if (!isUninstallListenerInstalled(context)) {
            return -1;
        }
        return 0;
    }

    public static boolean isUninstallListenerInstalled(final Context context) {
        return isPackageInstalled(context.getApplicationContext(), "com.quavevex.uninstall_listener");
    }

    /**
     * Registers one static BATTERY_CHANGED receiver. That broadcast is sticky, so it is delivered
     * right after registering and batteryLevel is set almost at once.
     */
    public static void registerBatteryReceiver(final Context context) {
        if (CommonPhoneUtils.batteryReceiver == null) {
            CommonPhoneUtils.batteryLevel = 0;
            CommonPhoneUtils.batteryReceiver = new BroadcastReceiver() {
                private boolean wasCharging = false;

                @Override
                public void onReceive(final Context context, final Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    try {
                        // The raw "level" extra is used without dividing by "scale", so the
                        // threshold of 50 below assumes a scale of 100.
                        final int level = intent.getIntExtra("level", 0);
                        final int charging = intent.getIntExtra("status", -1);
                        if (level != CommonPhoneUtils.batteryLevel) {
                            CommonPhoneUtils.batteryLevel = level;
                            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                                final int temperature = intent.getIntExtra("temperature", 0);
                                // Temperature arrives in tenths of a degree, and integer division
                                // drops the fraction, so 315 logs as 31.
                                Logger.debug("CommonPhoneUtils", "Battery level = " + CommonPhoneUtils.batteryLevel + ", temperature = " + temperature / 10 + " deg Celsius, charging = " + charging);
                            }
                            final SettingsStore aStore = SettingsStore.getInstance(context);
                            // The first-trigger flag is set again once the level reaches 50, and
                            // also whenever the status reports FULL (5).
                            if (!aStore.isFirstTrigger() && CommonPhoneUtils.batteryLevel >= 50) {
                                Logger.debug("CommonPhoneUtils", "Resetting the First trigger to true as battery level reached 50");
                                aStore.setFirstTrigger(true);
                            }
                        }
                        final boolean isFull = charging == 5;
                        if (isFull) {
                            final SettingsStore aStore = SettingsStore.getInstance(context);
                            aStore.setFirstTrigger(true);
                        }
                        if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                            // Status 2 is BATTERY_STATUS_CHARGING; this state is tracked only for
                            // logging.
                            final boolean isCharging = charging == 2;
                            if (this.wasCharging != isCharging) {
                                this.wasCharging = isCharging;
                                Logger.debug("CommonPhoneUtils", isCharging ? "Battery is charging." : "Battery is not charging.");
                            }
                        }
                    }
                    catch (Exception e) {
                        Logger.debug("CommonPhoneUtils", "Got exception while unregisterReceiver(BATTERY_CHANGED).");
                    }
                }
            };
            final IntentFilter lfilter = new IntentFilter();
            lfilter.addAction("android.intent.action.BATTERY_CHANGED");
            context.registerReceiver(CommonPhoneUtils.batteryReceiver, lfilter);
        }
    }

    /**
     * Returns 0 until the first broadcast arrives. With no receiver it logs an error and still
     * returns the last value.
     */
    public static int getBatteryLevel() {
        if (CommonPhoneUtils.batteryReceiver == null) {
            Logger.error("CommonPhoneUtils", "register for battery monitor");
        }
        return CommonPhoneUtils.batteryLevel;
    }

    public static boolean isAmazonDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("amazon");
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static NetworkInfo getActiveNetworkInfo(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager)context.getSystemService("connectivity");
        return manager.getActiveNetworkInfo();
    }

    /**
     * Type 0 is ConnectivityManager.TYPE_MOBILE.
     */
    public static boolean isMobileDataConnected(final Context context) {
        boolean isGPRS = false;
        final NetworkInfo gprs = getActiveNetworkInfo(context);
        if (gprs != null && gprs.isConnected() && gprs.getType() == 0) {
            isGPRS = true;
        }
        return isGPRS;
    }

    public static String getAffIdSkuPair(final Context context) {
        String affIdSKUPair = null;
        final SettingsStore store = SettingsStore.getInstance(context);
        final boolean isTabDevice = store.isTabletDevice();
        ConfigManager.Configuration configKey;
        if (isTabDevice) {
            configKey = ConfigManager.Configuration.AFFID_SKU_PAIR_TAB;
        }
        else {
            configKey = ConfigManager.Configuration.AFFID_SKU_PAIR;
        }
        affIdSKUPair = ConfigManager.getInstance(context).getStringConfig(configKey);
        return affIdSKUPair;
    }

    /** Whether this app's process is in the foreground (importance FOREGROUND). */
    public static boolean isAppInForeground(final Context context) {
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (android.app.ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.processName.equals(context.getPackageName())) {
                    return p.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * The affiliate id is the first comma-separated field: "1234,abc" gives "1234" and ",abc"
     * gives "". Tablets and phones read different configs.
     */
    public static String getAffId(final Context context) {
        String affId = "";
        final SettingsStore store = SettingsStore.getInstance(context);
        final boolean isTabDevice = store.isTabletDevice();
        ConfigManager.Configuration configKey;
        if (isTabDevice) {
            configKey = ConfigManager.Configuration.AFFID_SKU_PAIR_TAB;
        }
        else {
            configKey = ConfigManager.Configuration.AFFID_SKU_PAIR;
        }
        final String affIdSkuPair = ConfigManager.getInstance(context).getStringConfig(configKey);
        if (!TextUtils.isEmpty(affIdSkuPair)) {
            final String[] affIdSkuPairList = affIdSkuPair.split(",");
            if (affIdSkuPairList.length > 0) {
                affId = affIdSkuPairList[0];
            }
        }
        if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
            Logger.debug("CommonPhoneUtils", " lAffId: " + affId);
        }
        return affId;
    }

    /**
     * False whenever LEGAL_REQUIREMENT_FLAG is off.
     */
    public static boolean isLegalRequirementCountry(final Context context) {
        final ConfigManager aManagerObj = ConfigManager.getInstance(context);
        final boolean isLegalReq = aManagerObj.getBoolConfig(ConfigManager.Configuration.LEGAL_REQUIREMENT_FLAG);
        if (!isLegalReq) {
            return false;
        }
        if (CommonPhoneUtils.legalRequirementMccs == null) {
            CommonPhoneUtils.legalRequirementMccs = new HashSet<String>();
        }
        final String requestStatusMCC = getMCC(context);
        return CommonPhoneUtils.legalRequirementMccs.contains(requestStatusMCC);
    }

    /**
     * Flex builds open post-registration; other builds open the purchase redirect.
     */
    public static Intent getPurchaseIntent(final Context context) {
        final ConfigManager aManagerObj = ConfigManager.getInstance(context);
        final boolean isFlexBuild = aManagerObj.isFlexBuild();
        if (isFlexBuild) {
            return QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(context);
        }
        return QuaveVexIntents.PURCHASE_REDIRECT_ACTIVITY.getIntentObj(context);
    }

    public static String getInstallerPackageName(final Context context, final String pkg) {
        String installerPackageName = context.getPackageManager().getInstallerPackageName(pkg);
        if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
            Logger.debug("CommonPhoneUtils", "installerPackageName = " + installerPackageName);
        }
        return installerPackageName;
    }

    /**
     * A null installer, as for a sideloaded install, gives false.
     */
    public static boolean isInstalledFromPlayStore(final Context context) {
        final String installerPackageName = getInstallerPackageName(context, context.getPackageName());
        return (installerPackageName != null) ? installerPackageName.equals("com.android.vending") : false;
    }

    /**
     * Any installer package name containing "com.amazon" counts, ignoring case.
     */
    public static boolean isInstalledFromAmazon(final Context context) {
        final String installerPackageName = getInstallerPackageName(context, context.getPackageName());
        return !TextUtils.isEmpty(installerPackageName) && installerPackageName.toLowerCase().contains("com.amazon");
    }

    /**
     * True only when the recorded installer package is itself installed.
     */
    public static boolean isInstallerAvailable(final Context context) {
        boolean isInstalled = false;
        final String installerPackageName = getInstallerPackageName(context, context.getPackageName());
        if (!TextUtils.isEmpty(installerPackageName)) {
            try {
                context.getPackageManager().getPackageInfo(installerPackageName, PackageManager.GET_ACTIVITIES);
                isInstalled = true;
                return isInstalled;
            }
            catch (PackageManager.NameNotFoundException e) {
                Logger.error("CommonPhoneUtils", "Amazon appstore not found");
            }
            catch (Exception e2) {
                Logger.error("CommonPhoneUtils", "Amazon appstore get info failed.");
            }
        }
        return false;
    }

    public static boolean isConnected(final Activity activity) {
        boolean isConnected = false;
        final ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService("connectivity");
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            final NetworkInfo.State state = networkInfo.getState();
            if (state != null && state == NetworkInfo.State.CONNECTED) {
                isConnected = true;
            }
        }
        return isConnected;
    }

    /**
     * Reads the subscriber number from the header enrichment URL, which is tried only over mobile
     * data. Returns null when not on mobile data or when the URL resource is blank. Otherwise it
     * returns "" when the fetch, the JSON parse or validation fails, and the formatted
     * international number when all pass.
     */
    public static String fetchMSISDN(final Context context) {
        String lFetchMSISDN = null;
        final boolean isGPRS = isMobileDataConnected(context);
        if (true == isGPRS) {
            String lMsisdn = "";
            final String lHeaderEnrichURL = context.getResources().getString(R.string.header_enrichment_url);
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "fetchMSISDN : lHeaderEnrichURL = " + lHeaderEnrichURL);
            }
            if (!TextUtils.isEmpty(lHeaderEnrichURL)) {
                final NetworkUtils nu = new NetworkUtils(context, null);
                try {
                    final String lResult = nu.fetch(lHeaderEnrichURL);
                    if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                        Logger.debug("CommonPhoneUtils", " result :" + lResult);
                    }
                    final JSONObject lObj = new JSONObject(lResult);
                    final String lRawMsisdn = lObj.optString("msisdn", "");
                    if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                        Logger.debug("CommonPhoneUtils", " lMsisdn :" + lRawMsisdn);
                    }
                    // An empty msisdn field passes through as "", the same result as a failure.
                    if (!TextUtils.isEmpty(lRawMsisdn)) {
                        final String msisdn = formatMsisdn(context, lRawMsisdn);
                        // A number that formats but fails isValidInternationalNumber is dropped,
                        // leaving "".
                        if (isValidInternationalNumber(msisdn)) {
                            lMsisdn = msisdn;
                        }
                    }
                    else {
                        lMsisdn = lRawMsisdn;
                    }
                }
                catch (Exception e) {
                    if (Logger.isLoggable("CommonPhoneUtils", Log.ERROR)) {
                        Logger.error("CommonPhoneUtils", e.getMessage(), e);
                    }
                }
                finally {
                    // The finally block assigns lMsisdn even after an exception, so once the URL
                    // is present the result is never null.
                    lFetchMSISDN = lMsisdn;
                }
            }
            else {
                Logger.debug("CommonPhoneUtils", "fetchMSISDN: header enrichment url is null or blank ");
            }
        }
        else {
            Logger.debug("CommonPhoneUtils", "fetchMSISDN: header enrichment only works in when gprs is enabled ");
        }
        if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
            Logger.debug("CommonPhoneUtils", "fetchMSISDN exit " + lFetchMSISDN);
        }
        return lFetchMSISDN;
    }

    /**
     * "2" marks the value as not yet computed. The first call stores "1" or "0" from Snapshot, and
     * later calls leave it alone.
     */
    public static void fetchFFCValueAndStore(final Context context) {
        if (context == null) {
            return;
        }
        final String storedValue = SettingsStore.getInstance(context).getString("ffc", "2");
        if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
            Logger.debug("CommonPhoneUtils", "fetchFFCValueAndStore::storeValue = " + storedValue);
        }
        if (storedValue.equals("2")) {
            final boolean isShouldFFC = Snapshot.getInstance().shouldFFC(context);
            final String ffcValue = isShouldFFC ? "1" : "0";
            if (Logger.isLoggable("CommonPhoneUtils", Log.DEBUG)) {
                Logger.debug("CommonPhoneUtils", "FFC = " + ffcValue);
            }
            SettingsStore.getInstance(context).putString("ffc", ffcValue);
        }
    }

    /**
     * Callers append the package name to this prefix.
     */
    public static String getMarketUrl() {
        String preferredMarketUrl;
        if (!isAmazonDevice()) {
            preferredMarketUrl = "market://details?id=";
        }
        else {
            preferredMarketUrl = "amzn://apps/android?p=";
        }
        return preferredMarketUrl;
    }

    /**
     * Returns the stored device id. A new one is fetched and stored when none is stored, when the
     * stored one is shorter than two characters, or when it equals "020000000000". Synchronized so
     * that concurrent first calls do not each fetch and store.
     */
    public static synchronized String getDeviceId(final Context context) {
        String baseDeviceId = SettingsStore.getSecureInstance(context).getStoredImei();
        Logger.debug("CommonPhoneUtils", "getDeviceId from StoredIMEI - " + baseDeviceId);
        if (baseDeviceId == null || baseDeviceId.length() < 2 || "020000000000".equals(baseDeviceId)) {
            baseDeviceId = DeviceHelper.getDeviceId(context);
            SettingsStore.getSecureInstance(context).setStoredImei(baseDeviceId);
        }
        return baseDeviceId;
    }

    /**
     * Tests FLAG_SYSTEM on this app's own ApplicationInfo.
     */
    public static boolean isSystemApp(final Context aContext) {
        return (aContext.getApplicationInfo().flags & 0x1) != 0x0;
    }

    /**
     * Unlike getDeviceId, the fallback id here is not stored.
     */
    public static synchronized String getDeviceIdForEncKey(final Context context) {
        String baseDeviceId = SettingsStore.getSecureInstance(context).getStoredDeviceIdForEncKey();
        Logger.debug("CommonPhoneUtils", "getDeviceIdForEncKey from StoredPTDeviceIdForEncKey - " + baseDeviceId);
        if (baseDeviceId == null || baseDeviceId.length() < 2) {
            baseDeviceId = DeviceHelper.getDeviceId(context);
        }
        return baseDeviceId;
    }

    /**
     * Rewrites an MSISDN into national form with one leading zero, but only on the network whose
     * MCC and MNC are both in the SMS MO allow lists. Anywhere else the input comes back
     * unchanged. Example for MCC 450, whose calling code is 82: "+821012345678" becomes
     * "821012345678", loses the "82", and ends as "01012345678".
     */
    public static String processMSISDNForSMSMO(String lMsisdn, final Context context) {
        Logger.debug("CommonPhoneUtils", "Entering processMSISDNForSMSMO");
        if (!TextUtils.isEmpty(lMsisdn) && CommonPhoneUtils.sSMSMOAllowedMCCList.contains(getMCC(context)) && CommonPhoneUtils.sSMSMOAllowedMNCList.contains(getMNC(context))) {
            if (lMsisdn.startsWith("+")) {
                // replace removes every plus sign in the string, not only a leading one.
                lMsisdn = lMsisdn.replace("+", "");
            }
            // Strips leading zeros. The lookahead keeps one zero when the whole string is zeros,
            // so "000" becomes "0" and never empty.
            lMsisdn = lMsisdn.replaceFirst("^0+(?!$)", "");
            // getCountryCode returns "+65" when the MCC has no entry, and it always carries a
            // plus, which is removed before the prefix test.
            String lCountryCode = getCountryCode(context);
            lCountryCode = lCountryCode.replace("+", "");
            if (lMsisdn.startsWith(lCountryCode)) {
                // The country code is used as a regex but holds only digits, so it matches
                // literally. startsWith was checked first, so the first match is the leading one.
                lMsisdn = lMsisdn.replaceFirst(lCountryCode, "");
            }
            lMsisdn = "0" + lMsisdn;
        }
        Logger.debug("CommonPhoneUtils", "Exiting processMSISDNForSMSMO. msisdn - " + lMsisdn);
        return lMsisdn;
    }

    /**
     * Normalises a raw MSISDN to "+<calling code><number>". Input shorter than 9 or longer than 19
     * characters gives "", and so does an empty MCC. Example: network MCC 525 maps to "65" and the
     * SIM operator is "52501". "091234567" loses its zero, starts with neither code, and becomes
     * "+6591234567".
     */
    public static String formatMsisdn(final Context context, final String msisdn) {
        if (msisdn != null && msisdn.length() >= 9 && msisdn.length() <= 19) {
            final String mcc = getMCC(context);
            if (TextUtils.isEmpty(mcc)) {
                return "";
            }
            final String networkCountryCode = getCountryCodeForMCC(mcc);
            final String operator = getSimMCCMNC(context);
            String mccOperator = "";
            if (!TextUtils.isEmpty(operator)) {
                // The first three characters of the SIM operator are its MCC.
                mccOperator = operator.substring(0, 3);
            }
            final String simCountryCode = getCountryCodeForMCC(mccOperator);
            String phoneNumber = "";
            if (!msisdn.startsWith("+")) {
                // Leading zeros are dropped only when there is no plus. "+0..." keeps its zero
                // once the plus is removed.
                phoneNumber = msisdn.replaceAll("^0*", "");
            }
            else {
                phoneNumber = msisdn.replace("+", "");
            }
            // With no SIM, or an unknown MCC, the code is "". startsWith("") is true, so nothing
            // is prefixed and the number is returned as given with a plus.
            if (!phoneNumber.startsWith(networkCountryCode) && !phoneNumber.startsWith(simCountryCode)) {
                phoneNumber = simCountryCode + phoneNumber;
            }
            return "+" + phoneNumber;
        }
        return "";
    }

    /**
     * Allowed when the blacklist is empty. Not allowed when the MCC or MNC cannot be read.
     * Otherwise not allowed when MCC+MNC occurs anywhere in the list text.
     */
    public static boolean isSMSMOAllowed(final Context context) {
        boolean isAllowed = true;
        final String blackListedMCCMNC = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.SMSMO_BLACKLISTED_MCC_MNC_LIST);
        if (TextUtils.isEmpty(blackListedMCCMNC)) {
            return isAllowed;
        }
        final String csimMCC = getMCC(context);
        final String csimMNC = getMNC(context);
        if (TextUtils.isEmpty(csimMCC) || TextUtils.isEmpty(csimMNC)) {
            return false;
        }
        final String currentMCCMNC = csimMCC.concat(csimMNC);
        isAllowed = !blackListedMCCMNC.contains(currentMCCMNC);
        return isAllowed;
    }

    /**
     * 0xC0 masks the layout direction bits of screenLayout, and 0x80 is the RTL value. Before API
     * 17 there are no direction bits, so false is returned.
     */
    public static boolean isRtlLayout(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        final int layoutType = context.getResources().getConfiguration().screenLayout;
        return (layoutType & 0xC0) == 0x80;
    }

    /**
     * On API 17+ the first and third drawables are placed at start and end, so they swap sides in
     * RTL. Older versions place them at left and right.
     */
    public static void setCompoundDrawables(final TextView textView, final Drawable start, final Drawable top, final Drawable right, final Drawable bottom) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, right, bottom);
        }
        else {
            textView.setCompoundDrawablesWithIntrinsicBounds(start, top, right, bottom);
        }
    }

    public static void setCompoundDrawables(final TextView textView, final int start, final int top, final int right, final int bottom) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, right, bottom);
        }
        else {
            textView.setCompoundDrawablesWithIntrinsicBounds(start, top, right, bottom);
        }
    }

    /**
     * An img src must be an integer drawable resource id. Any other source renders no image. 63 is
     * FROM_HTML_MODE_COMPACT.
     */
    public static void setHtmlText(final Context context, final TextView textView, final String htmlbodyString2) {
        final Html.ImageGetter imagegetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(final String source) {
                Drawable drawable = null;
                try {
                    drawable = context.getResources().getDrawable(Integer.parseInt(source));
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                catch (Resources.NotFoundException nfe) {
                    Logger.debug("CommonPhoneUtils", "Unable to find resource.");
                }
                catch (NumberFormatException nfe2) {
                    Logger.debug("CommonPhoneUtils", "Invalid resource ID");
                }
                return drawable;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(htmlbodyString2, Html.FROM_HTML_MODE_COMPACT, imagegetter, null));
        }
        else {
            textView.setText(Html.fromHtml(htmlbodyString2, imagegetter, null));
        }
    }

    /**
     * Picks the banner URL: an expired license first, then the renewal window, then the upgrade
     * page. Remaining days round up: 1.5 days left gives 2, and an expiry at or before now counts
     * as 1 day.
     */
    public static String getBannerClickUrl(final Context context) {
        String url = null;
        final LicenseManager license = new LicenseManager(context);
        final ConfigManager configMgr = ConfigManager.getInstance(context);
        final String lUpgradeUrl = configMgr.getStringConfig(ConfigManager.Configuration.UPTRADE_PAGE_URL);
        long lRemainingDay = 0L;
        // License state 2 is treated as expired.
        final boolean isExpired = 2 == license.getLicenseType();
        long lDayInMillis = 86400000L;
        final long expiryDate = license.getExpiryTime();
        long timeDifference = expiryDate - System.currentTimeMillis();
        if (0L < timeDifference) {
            // Adding one day minus 1 ms before dividing rounds up. Exactly 86,400,000 ms stays 1
            // day, and one more millisecond makes 2.
            timeDifference += lDayInMillis - 1L;
            lRemainingDay = timeDifference / lDayInMillis;
        }
        else {
            lRemainingDay = 1L;
        }
        final int renewalDateBeforeExpiry = configMgr.getIntConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
        final boolean isOdtInProgress = lRemainingDay <= renewalDateBeforeExpiry;
        if (isExpired) {
            url = configMgr.getStringConfig(ConfigManager.Configuration.EXPIRED_BANNER_CLICK_URL);
        }
        else if (isOdtInProgress) {
            url = configMgr.getStringConfig(ConfigManager.Configuration.ABOUT_TO_EXPIRE_BANNER_CLICK_URL);
        }
        else {
            url = lUpgradeUrl;
        }
        return url;
    }

    /**
     * Uses the same remaining-day rounding as getBannerClickUrl. True when the days left do not
     * exceed ODT_RENEWAL_BANNER_CHECK_DAY.
     */
    public static boolean isRenewalPeriod(final Context context) {
        final LicenseManager license = new LicenseManager(context);
        final ConfigManager configMgr = ConfigManager.getInstance(context);
        final long expiryDate = license.getExpiryTime();
        final long timeDifference = expiryDate - System.currentTimeMillis();
        long lRemainingDay = 0L;
        final long lDayInMillis = 86400000L;
        if (0L < timeDifference) {
            lRemainingDay = (timeDifference + lDayInMillis - 1L) / lDayInMillis;
        }
        else {
            lRemainingDay = 1L;
        }
        final int renewalDateBeforeExpiry = configMgr.getIntConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
        return lRemainingDay <= renewalDateBeforeExpiry;
    }

    /**
     * When lEnable is true, disables status bar expand, home and recent through the hidden
     * StatusBarManager.disable. When it is false, every flag stays 0, and disable(0) lifts all
     * restrictions. Reflection failures, including missing hidden fields, are only logged.
     */
    public static void freezeStatusBar(final Context aContext, final boolean lEnable) {
        Logger.debug("CommonPhoneUtils", "freezeStatusBar called for LG device with flag: " + lEnable);
        try {
            final Class<?> viewClass = Class.forName("android.view.View");
            int disableRecent = 0;
            int disableExpand = 0;
            int disableHome = 0;
            int time = 0;
            if (true == lEnable) {
                disableRecent = viewClass.getField("STATUS_BAR_DISABLE_RECENT").getInt(null);
                disableExpand = viewClass.getField("STATUS_BAR_DISABLE_EXPAND").getInt(null);
                disableHome = viewClass.getField("STATUS_BAR_DISABLE_HOME").getInt(null);
            }
            synchronized (CommonPhoneUtils.statusBarLock) {
                // The service is fetched once from the application context and cached;
                // statusBarLock keeps two first calls from both fetching it.
                if (CommonPhoneUtils.statusBarService == null) {
                    CommonPhoneUtils.statusBarService = aContext.getApplicationContext().getSystemService("statusbar");
                }
            }
            final Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            final Method disable = statusBarManager.getMethod("disable", Integer.TYPE);
            disable.setAccessible(true);
            final int disableFlags = 0 | disableRecent | disableExpand | disableHome | time;
            // Calls on the cached service are serialized on that object.
            synchronized (CommonPhoneUtils.statusBarService) {
                disable.invoke(CommonPhoneUtils.statusBarService, disableFlags);
            }
            Logger.debug("CommonPhoneUtils", " freezeStatusBar ****** statusBarFreeze : statuc expand " + (lEnable ? "disable" : "enable"));
        }
        catch (Exception e) {
            Logger.debug("CommonPhoneUtils", "freezeStatusBar exit with exception: " + e.getMessage());
        }
        Logger.debug("CommonPhoneUtils", "freezeStatusBar exit");
    }

    /**
     * From API 17 the airplane mode setting is read from Settings.Global.
     */
    public static boolean isAirplaneModeOn(final Context lContext) {
        int airplane_mode = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            airplane_mode = Settings.System.getInt(lContext.getContentResolver(), "airplane_mode_on", 0);
        }
        else {
            airplane_mode = Settings.Global.getInt(lContext.getContentResolver(), "airplane_mode_on", 0);
        }
        return airplane_mode != 0;
    }

    /**
     * getCurrentIMSIStateOnBoot returns only SAFE_SAME, NO_SIM, OFFLINE, UNKNOWN and
     * SIM_PIN_REQUIRED.
     */
    public enum SimState
    {
        SAFE_SAME, 
        SAFE_DIF, 
        UNSAFE_SAME, 
        UNSAFE_DIF, 
        NO_SIM, 
        OFFLINE, 
        UNKNOWN, 
        SIM_PIN_REQUIRED;
    }

    // Members of the anti-theft part

    private static volatile boolean sAppUninstalling = false;

    /** 4 for a phone (telephony), 3 for a device without it. */
    public static int getDeviceTier(final Context context) {
        return hasTelephonyHardware(context) ? 4 : 3;
    }

    public static boolean isSmsCapable(final Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isSmsCapable();
    }

    public static boolean isSimReady(final Context context) {
        return getSimState(context) == TelephonyManager.SIM_STATE_READY;
    }

    public static String getDeviceLanguage(final Context context) {
        return Locale.getDefault().getLanguage();
    }

    /** The app speaks the device's language (English). */
    public static boolean isDeviceLanguageSupported(final Context context) {
        return "en".equals(getDeviceLanguage(context));
    }

    public static boolean isAppUninstalling() {
        return sAppUninstalling;
    }

    public static void setAppUninstalling(final boolean uninstalling) {
        sAppUninstalling = uninstalling;
    }

    public static void setDeviceUnlocked(final Context context, final boolean unlocked) {
        if (unlocked) {
            DataStorage.getInstance(context).setLockFlags(false, false);
        }
    }

    public static boolean isAlreadyLocked(final Context context) {
        return DataStorage.getInstance(context).isDeviceLocked();
    }

    public static void setLockScreenActive(final Context context, final boolean active) {
        DataStorage.getInstance(context).putBoolean("lock_screen_active", active);
    }

    public static void setLockScreenShowing(final Context context, final boolean showing) {
        DataStorage.getInstance(context).putBoolean("lock_screen_showing", showing);
    }

    public static boolean canSendSms(final Context context) {
        return isSmsCapable(context);
    }

    /** An SMS to this device's own number. */
    public static void sendSms(final Context context, final String body) {
        BuddyNotifier.sendSms(body, getPhoneNumber(context), context, true);
    }

    /** The screen that offers a subscription after registration. */
    public static Intent getPostRegistrationIntent(final Context context) {
        return QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(context);
    }

    /** The screen reads right to left in the current language. */
    public static boolean isRtl(final Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
    }

    private static boolean sAdminRemovalAllowed;
    private static boolean sUninstallPending;

    /** Emergency calls can be made from the lock screen: the device is a phone. */
    public static boolean isEmergencyCallSupported(final Context context) {
        return hasTelephonyHardware(context);
    }

    /** The build's SMS are sent by the core 3.0 SMS component, not by this app. */
    public static boolean isCore30SmsComponent(final Context context) {
        return ConfigManager.getInstance(context).getStoredBoolean("core30_sms_component");
    }

    /** The device admin may be turned off without a lock (the owner asked for it). */
    public static void setAdminRemovalAllowed(final boolean allowed) {
        sAdminRemovalAllowed = allowed;
    }

    public static void setUninstallPending(final boolean pending) {
        sUninstallPending = pending;
    }

    /** The sticky notification's foreground service may not start here (the user blocked the app's notifications). */
    public static boolean isStickyServiceBlocked(final Context context) {
        return !androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** An upgrade (uptrade) can be offered: the build supports it and sells upgrades. */
    public static boolean canShowUptrade(final Context context) {
        final ConfigManager config = ConfigManager.getInstance(context);
        return config.getBoolConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED) && !config.isMssb();
    }

    /** The upgrade page the command server gave (clu's url). */
    public static String getUpgradeUrl(final Context context) {
        return DataStorage.getInstance(context).getUpdateUrl();
    }

    /** This app's package, with its version after ":" when asked. */
    public static String getCallingPackageName(final Context context, final boolean withVersion) {
        return withVersion ? context.getPackageName() + ":" + getProductVersion(context) : context.getPackageName();
    }

    public static boolean isAmazonAppStoreInstalled(final Context context) {
        return isPackageInstalled(context, "com.amazon.venezia");
    }

    /** The build may send users to the Amazon Appstore to rate it. */
    public static boolean isAmazonAppStoreSupported(final Context context) {
        return ConfigManager.getInstance(context).getStoredBoolean("amazon_app_store_supported");
    }

    /** The export check of the start-up is turned off for this build. */
    public static boolean isExportCheckDisabled(final Context context) {
        return ConfigManager.getInstance(context).getStoredBoolean("export_check_disabled");
    }

    public static boolean hasGps(final Context context) {
        return context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS);
    }

    /** A secure lock screen (PIN, pattern, password) is set. */
    public static boolean isLockScreenSet(final Context context) {
        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardSecure();
    }

    /** A device without a phone (a Wi-Fi only tablet): no SMS can reach it. */
    public static boolean isWifiOnly(final Context context) {
        return !hasTelephonyHardware(context);
    }

    /** The device has GPS (the lock settings' GPS prompt). */
    public static boolean isFeatureSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS);
    }

    /** The user's e-mail, when none is stored yet, from the device's first e-mail account. */
    public static void initDeviceUserInfo(Context context) {
        DataStorage storage = DataStorage.getInstance(context);
        if (TextUtils.isEmpty(storage.getUserEmail())) {
            storage.setUserEmail(AccountUtils.getAccountEmail(context));
        }
    }

    /** The phone can be locked while it loads (the lock service runs from the start on every version). */
    public static boolean isLockOnLoadSupported() {
        return true;
    }

    private static volatile boolean sMonitorEnabled = true;

    /** The uninstall watch shows its screen again (true) or leaves a refused uninstall alone (false). */
    public static void setMonitorEnabled(boolean enabled) {
        sMonitorEnabled = enabled;
    }

    public static boolean isUninstallScreenSuppressed() {
        return !sMonitorEnabled;
    }

    /** The system server's lines (ActivityManager, PackageManager) are in the system buffer from Android 4.0. */
    public static boolean needsSystemLogBuffer(Context context) {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** The events buffer holds binary event tags only, none of the lines the watch reads. */
    public static boolean needsEventsLogBuffer(Context context) {
        return false;
    }
}
