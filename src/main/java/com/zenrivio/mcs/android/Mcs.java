/*
 * Android layer over McsBase that collects settings when it is built and later answers property
 * requests and schedules bounty uploads. The constructor takes the context handles, then copies
 * known string and numeric properties and known parameters into fields. generateProperty serves
 * keyed requests from the base by computing SIM, locale, network, CPU and build values and passing
 * each back through McsSetPropCB; keys it does not handle go to the base class. close checks for
 * pending bounties and, when the collected flags allow, gives BountyScheduler a new property set
 * built from those fields. Two static tables turn a locale into an MCC and an MCC into a calling
 * code.
 */
package com.zenrivio.mcs.android;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zenrivio.mcs.McsBase;
import com.zenrivio.mcs.McsException;
import com.zenrivio.mcs.McsParameter;
import com.zenrivio.mcs.McsProperty;
import com.zenrivio.mcs.scanner.CaveScanner;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Each field below keeps its initial value unless the constructor finds a matching property key or
 * parameter ID. Later methods read the fields without checking whether they were ever set.
 */
public class Mcs extends McsBase {
    /**
     * Filled from string property "4" in applyProperties. generateProperty answers its own key "4"
     * with getHardwareId and does not read this field. The field is only used as the operator code
     * for the two auth tokens when no override is set.
     */
    private String homeOperatorCode = "0000"; //Home operator code
    private String authAppKey = "0000"; //App key used to generate cave auth token
    private String authSharedKey = "0000"; //Shared key used to generate cave auth token
    private String databaseName = ""; //MCS database name
    private String bountyServerUrl = ""; //Bounty server URL
    private String bountyServerAppKey = "0000"; //App key used to generate cave auth token for bounty server
    private String bountyServerSharedKey = "0000"; //Shared key used to generate cave auth token for bounty server
    private String overrideOperatorCode = "0000"; //Operator code used instead of the home operator code for auth tokens
    private boolean operatorOverridden = false; //Whether an override operator code was set

    /**
     * Because the default is true, scheduleBountyUpload does nothing until parameter 34 sets this
     * to false.
     */
    private boolean deferBounty = true; //Bounty upload is not scheduled while set
    private boolean requireNetwork = true; //Bounty upload requires network
    private boolean requireCharging = false; //Bounty upload requires charging or not
    private boolean bountyPaused = false; //Bounty upload pausing flag
    private boolean autoUploadLogEnabled = false; //Log flag of automatic bounty upload

    /**
     * The value is cast from an Integer parameter (ID 36) and passed unchanged to
     * BountyScheduler.schedule. This class never checks it against the McsParameter enums.
     */
    private int requiredNetworkType = McsParameter.REQUIRED_NETWORK_TYPE.UNMETERED.getValue(); //Network type needs to be connected
    private int retryBackoffPolicy = McsParameter.RETRY_BACKOFF_POLICY.EXPONENTIAL.getValue(); //Bounty upload retry backoff policy
    /**
     * 10 * 1000 gives 10000 ms, so 10 seconds unless parameter 40 replaces it.
     */
    private int retryBackoffDelay = 10 * 1000; //Bounty upload retry delay in milliseconds

    /**
     * The three timeouts come from numeric properties 2001 to 2003 through getInt, which is
     * widened to long. They are only forwarded to the upload worker and are not used for any
     * network call in this class.
     */
    private long timeoutConnect = 0L; //Network connect timeout value
    private long timeoutReceive = 0L; //Network receive timeout value
    private long timeoutSend = 0L;  //Network send timeout value
    /**
     * scheduleBountyUpload tests this and the next field for exactly 1. The default 0, or any
     * other number, blocks scheduling.
     */
    private long caveBounty = 0L;  //Whether bounty upload should use resources provided by the Cave Bounty Program
    private long userApprovalToUpload = 0L;  //Whether explicit end-user approval is required in order to upload bounties

    /**
     * These three stay null when the constructor is given a null context.
     */
    private Context appContext;
    private PackageManager packageManager;
    private ContentResolver contentResolver;

    /* Acquires the application context, package manager and content resolver
    * from the given context, then applies the given properties and parameters.
    * */
    public Mcs(Context ctx, McsParameter[] parameters,
               McsProperty.Set properties) throws McsException {
        // The base class gets the same parameter array and property set before this class reads
        // them.
        super(parameters, properties);
        // With a null context the handles stay null. getSimOperator and both connectivity checks
        // catch the resulting exception, so they return "" or false.
        if (ctx != null) {
            // The application context is kept rather than the given one, so the object does not
            // hold on to a shorter-lived context such as an activity.
            this.appContext = ctx.getApplicationContext();
            this.packageManager = ctx.getPackageManager();
            this.contentResolver = ctx.getContentResolver();
        }
        // Properties and parameters write separate fields, so the order of these two calls does
        // not change the result. A parameter value of the wrong type makes a cast fail, and that
        // unchecked exception leaves the constructor.
        applyProperties(properties);
        applyParameters(parameters);
    }

    private String getDeviceId() {
        return "0000"; //Fixed placeholder value
    }

    /**
     * Returns a country calling code, found through the MCC. For example, SIM operator "310260"
     * while not roaming gives MCC "310", which maps to "1". While roaming, getSimMcc returns "",
     * so a locale such as fr_FR gives "208" and then "33". An unlisted locale falls back to "310",
     * and an MCC missing from the table gives "65".
     */
    private String getMccMnc() {
        String operatorCode = getSimMcc();
        // An empty MCC or "000" means no usable SIM value, which includes the roaming case.
        if (operatorCode == null || operatorCode.equals("") || operatorCode.equals("000")) {
            // The lookup is an exact match on Locale.toString. For example, "en_AU" does not match
            // the "en" key and falls through to "310".
            String loc = Locale.getDefault().toString();
            operatorCode = localeToMcc.get(loc);
            if (operatorCode == null) operatorCode = "310"; //default to "310" for US
        }
        String countryCode = mccToCountryCode.get(operatorCode);
        if(countryCode == null) countryCode ="65"; //default to "65" for Singapore
        return countryCode;
    }

    /**
     * Returns the first three characters of the operator string, only when it is longer than three
     * characters and the device is not roaming. For example, "310260" gives "310". Every other
     * case returns "".
     */
    private String getSimMcc() {
        String operator = getSimOperator();
        if (operator != null && operator.length() > 3 && !isRoaming())
            return operator.substring(0, 3);
        return "";
    }

    /**
     * Returns everything after the first three characters. For example, "310260" gives "260" and
     * "3102" gives "2". Unlike getSimMcc it does not check roaming, so it can return an MNC while
     * getSimMcc returns "".
     */
    private String getSimMnc() {
        String operator = getSimOperator();
        if (operator != null && operator.length() > 3)
            return operator.substring(3);
        return "";
    }

    /**
     * Tries three sources in order: the SIM operator, then on CDMA phones a system property, then
     * the network operator. Only the first two are checked with isValidOperator. The network
     * operator value is returned as it is, even when empty.
     */
    private String getSimOperator() {
        String operatorCode = "";
        try {
            TelephonyManager phoneStatusService = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String simOperator = phoneStatusService.getSimOperator();
            if (isValidOperator(simOperator)) {
                operatorCode = simOperator;
            } else {
                // The CDMA lookup runs only when the SIM value failed validation. On other phone
                // types operatorCode stays "" here.
                if (phoneStatusService.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    // CDMA get 'ro.cdma.home.operator.numeric' value.
                    try {
                        // The reflective call reaches a platform class with no public SDK access.
                        // Any failure is swallowed and leaves "", so the network operator fallback
                        // below runs.
                        Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                        Method get = systemProperties.getMethod("get", String.class);
                        // The receiver is null because get is a static method. The cast assumes it
                        // returns a String.
                        operatorCode = (String)get.invoke(null, "ro.cdma.home.operator.numeric");
                    } catch (Throwable e) {
                        // Failed get 'ro.cdma.home.operator.numeric'
                    }
                }
            }
            // This also runs when the CDMA property was read but is invalid, for example shorter
            // than four characters.
            if (!isValidOperator(operatorCode)) {
                operatorCode = phoneStatusService.getNetworkOperator();
            }
        } catch (Throwable e) {
            return operatorCode;
        }
        return operatorCode;
    }

    /**
     * Counts cpu0, cpu1 and so on under sysfs, then returns half of that count rounded up. For
     * example, 8 entries give 4, 3 give 2, and the fallback 1 gives 1. The int result is widened
     * to long for the property.
     */
    private long getCpuCoreCount() {
        int core = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Pattern.matches has to match the whole name, so "cpu10" counts while
                    // "cpufreq" and "cpuidle" do not.
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // listFiles returns null when the directory is missing or cannot be read. In that case
            // the count stays 1.
            if (files != null)
                core = files.length;
        } catch (Throwable e) { /* File open error or NULL exception. */ }
        // Integer division: (core + 1) / 2 rounds odd counts up.
        return (core + 1) / 2; /* Half of the cores, rounded up. */
    }

    private String getHardwareId() {
        return "0000"; //Fixed placeholder value
    }

    /**
     * The telephony lookup here is not inside a try. An exception, for example from a null
     * context, goes to getSimMcc and on to its caller.
     */
    private boolean isRoaming() {
        TelephonyManager telMan = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isRoaming = telMan.isNetworkRoaming();
        if (isRoaming) return true;
        return false;
    }

    /**
     * Before Android P this uses the active network's availability. From P on it is true if any
     * known network has NET_CAPABILITY_NOT_RESTRICTED. Every failure gives false.
     */
    private boolean isNetworkConnected() {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // getSystemService can return null, which counts as not connected.
            if (connectivityManager == null) return connected;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                @SuppressWarnings("deprecation")
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                connected = (netInfo != null && netInfo.isAvailable());
            } else {
                Network[] networks = connectivityManager.getAllNetworks();
                boolean networkConnected = false;
                // The loop does not stop at the first match. It only stops early when a lookup
                // throws, and it keeps any match found before that.
                for (Network network : networks) {
                    try {
                        // getNetworkCapabilities can return null for a network that has gone away.
                        // The method call that follows then throws, and the catch ends the scan.
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED))
                            networkConnected = true;
                    } catch (Throwable ignore) {
                        // Keep what was found so far
                        break;
                    }
                }
                connected = networkConnected;
            }
        } catch (Throwable ignore) {
        }
        return connected;
    }

    /**
     * Valid means longer than three characters with a first three characters other than "000". For
     * example, "310260" and "3102" pass, while "310", "000123" and null fail.
     */
    private static boolean isValidOperator(String operatorCode) {
        boolean isValid = false;
        if (operatorCode != null) {
            if (operatorCode.length() > 3) {
                String mcc = operatorCode.substring(0, 3);
                if (!mcc.equals("") && !mcc.equals("000")) isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Same two paths as isNetworkConnected, but the network must also be Wi-Fi. Before P that is
     * the active network's type. From P on, one network must have both the unrestricted capability
     * and the Wi-Fi transport.
     */
    private boolean isWifiConnected() {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return connected;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                @SuppressWarnings("deprecation")
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                connected = (netInfo != null && netInfo.isAvailable()
                        && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
            } else {
                Network[] networks = connectivityManager.getAllNetworks();
                boolean networkConnected = false;
                for (Network network : networks) {
                    try {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                                && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                            networkConnected = true;
                    } catch (Throwable ignore) {
                        // Keep what was found so far
                        break;
                    }
                }
                connected = networkConnected;
            }
        } catch (Throwable ignore) {
        }
        return connected;
    }

    /**
     * Schedules only when all five checks pass: deferral is off, the scheduler is available, both
     * numeric flags equal 1, and uploads are not paused. Otherwise it returns without doing
     * anything. The worker gets its settings as a new property set under string keys, so it can
     * rebuild its configuration from those values alone.
     */
    private void scheduleBountyUpload() throws McsException {
        if (!deferBounty && BountyScheduler.isAvailable(appContext)
                && caveBounty == 1 && userApprovalToUpload == 1 && !bountyPaused) {
            // A new set is built on every call, so the worker gets the field values as they are
            // when close runs.
            McsProperty.Set properties = new McsProperty.Set();
            properties.set("MCS_PARAM_DATABASE", new McsProperty(databaseName));
            // The boolean log flag is sent as 1L or 0L, because the property is numeric.
            properties.set("MCS_PARAM_ENABLE_LOG_OF_AUTO_UPLOAD",
                    new McsProperty(autoUploadLogEnabled ? 1L : 0L));
            properties.set("MCS_PROP_NETWORK_TIMEOUT_CONNECT", new McsProperty(timeoutConnect));
            properties.set("MCS_PROP_NETWORK_TIMEOUT_RECEIVE", new McsProperty(timeoutReceive));
            properties.set("MCS_PROP_NETWORK_TIMEOUT_SEND", new McsProperty(timeoutSend));
            properties.set("MCS_PROP_BOUNTY_SERVER_URL", new McsProperty(bountyServerUrl));
            properties.set("MCS_PROP_BOUNTY_SERVER_APP_KEY", new McsProperty(bountyServerAppKey));
            properties.set("MCS_PROP_BOUNTY_SERVER_SHARED_KEY", new McsProperty(bountyServerSharedKey));
            properties.set("MCS_PROP_CAN_USE_CAVE_BOUNTY", new McsProperty(caveBounty));
            properties.set("MCS_PROP_APPROVAL_OF_USERS_TO_UPLOAD", new McsProperty(userApprovalToUpload));
            // The network, charging and backoff settings go to the scheduler directly as job
            // constraints. Only the property set reaches BountyWorker.
            BountyScheduler.schedule(appContext, BountyWorker.class,
                    requiredNetworkType, requireNetwork, requireCharging, retryBackoffPolicy,
                    retryBackoffDelay, properties);
        }
    }

    /**
     * Dispatches on each parameter's ID. Unknown IDs are skipped, and when an ID repeats, the
     * later entry wins. The casts expect a String for ID 1, an Integer for IDs 36, 39 and 40, and
     * a Boolean for the rest. A null value for an Integer or Boolean ID throws when it is unboxed.
     */
    private void applyParameters(McsParameter[] parameters) {
        // A null or empty array keeps every default, including deferBounty set to true.
        if (parameters == null || parameters.length == 0) return;
        for (McsParameter param : parameters) {
            if (param.getID() == 1) { // database
                this.databaseName = (String) param.getValue();
            } else if (param.getID() == 36) { // required network type
                this.requiredNetworkType = (Integer) param.getValue();
            } else if (param.getID() == 39) { // retry backoff policy
                this.retryBackoffPolicy = (Integer) param.getValue();
            } else if (param.getID() == 40) { // retry backoff delay
                this.retryBackoffDelay = (Integer) param.getValue();
            } else if (param.getID() == 34) { // defer upload
                this.deferBounty = (Boolean) param.getValue();
            } else if (param.getID() == 37) { // upload requires network
                this.requireNetwork = (Boolean) param.getValue();
            } else if (param.getID() == 38) { // upload requires charging
                this.requireCharging = (Boolean) param.getValue();
            } else if (param.getID() == 33) { // bounty pause
                this.bountyPaused = (Boolean) param.getValue();
            } else if (param.getID() == 42) { // log of automatic upload
                this.autoUploadLogEnabled = (Boolean) param.getValue();
            }
        }
    }

    /**
     * Walks every key in the set and switches on it only when the property's type matches the
     * expected kind: 1 for strings, 0 for numbers. A known key with the other type, a null
     * property or an unknown key is skipped.
     */
    private void applyProperties(McsProperty.Set properties) {
        if (properties == null || properties.getSize() == 0) return;

        Iterator<String> it = properties.getIterator();
        while (it.hasNext()) {
            String key = it.next();
            McsProperty property;
            property = properties.get(key);
            // Type 1 entries are read with getString, so only the keys listed in this switch are
            // copied.
            if (property != null && property.getType() == 1) { // string property
                switch (key) {
                    case "4": {
                        this.homeOperatorCode = property.getString();
                        break;
                    }
                    case "501": {
                        this.authAppKey = property.getString();
                        break;
                    }
                    case "502": {
                        this.authSharedKey = property.getString();
                        break;
                    }
                    case "8500": {
                        this.bountyServerUrl = property.getString();
                        break;
                    }
                    case "8501": {
                        this.bountyServerAppKey = property.getString();
                        break;
                    }
                    case "8502": {
                        this.bountyServerSharedKey = property.getString();
                        break;
                    }
                    // Any string under key 403, even an empty one, sets the flag. From then on
                    // both auth tokens use overrideOperatorCode instead of homeOperatorCode.
                    case "403":
                        this.overrideOperatorCode = property.getString();
                        this.operatorOverridden = true;
                        break;
                }
            } else if (property != null && property.getType() == 0) { // numeric property
                switch (key) {
                    case "2001": {
                        this.timeoutConnect = property.getInt();
                        break;
                    }
                    case "2002": {
                        this.timeoutReceive = property.getInt();
                        break;
                    }
                    case "2003": {
                        this.timeoutSend = property.getInt();
                        break;
                    }
                    case "8504": {
                        this.caveBounty = property.getInt();
                        break;
                    }
                    case "8505": {
                        this.userApprovalToUpload = property.getInt();
                        break;
                    }
                }
            }
        }
    }

    /**
     * First asks for the package with GET_SIGNATURES. If that throws anything other than
     * NameNotFoundException, it asks again with flags 0. An unknown package name becomes
     * McsException code 6 on either attempt, and any other failure becomes code 2001000. For
     * example, a null package manager fails both attempts and ends in 2001000.
     */
    @SuppressLint("PackageManagerGetSignatures")
    PackageInfo loadPackageInfo(String packageName) throws McsException {
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException ex) {
            throw new McsException(0, 6, "Invalid Android package name is given");
        } catch (Throwable ignore) {
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException ex2) {
                throw new McsException(0, 6, "Invalid Android package name is given");
            } catch (Throwable ignore2) {
                throw new McsException(0, 2001000, "Runtime Exception is thrown");
            }
        }
        // The last check covers a manager call that returned null without throwing, by trying once
        // more with flags 0.
        try {
            if (packageInfo == null) {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            }
        } catch (Throwable ex3) {
            throw new McsException(0, 2001000, "Runtime Exception is thrown");
        }
        return packageInfo;
    }

    /**
     * Runs while holding the object's lock. Scheduling happens only when getNumBounty reports at
     * least one bounty, and always before super.close.
     */
    @Override
    public synchronized void close() throws McsException {
        try {
            int nBounty = getNumBounty();
            if (nBounty > 0) scheduleBountyUpload();
        } catch (McsException ignore) {
        }
        super.close();
    }

    /**
     * Returns null when the constructor was given a null context.
     */
    Context getContext() {
        return appContext;
    }

    /**
     * For each key it handles, it builds one McsProperty and returns the result of McsSetPropCB
     * for the given hContext. Build keys read Build fields by name through Utils. When that lookup
     * returns null, the case breaks and the key goes to super.generateProperty, just like an
     * unknown key.
     */
    @Override
    protected int generateProperty(String key, long hContext) {
        switch (key) {
            case "4": {
                // Key "4" is answered from getHardwareId here, even though applyProperties stores
                // string property "4" as homeOperatorCode.
                McsProperty prop = new McsProperty(getHardwareId());
                return McsSetPropCB(hContext, key, prop);
            }
            case "5": {
                McsProperty prop = new McsProperty(getDeviceId());
                return McsSetPropCB(hContext, key, prop);
            }
            case "6": {
                McsProperty prop = new McsProperty("VSM");
                return McsSetPropCB(hContext, key, prop);
            }
            case "2000": {
                // Network state is sent as a number: 1L when connected, 0L otherwise. The same
                // applies to key 2015.
                McsProperty prop = new McsProperty(isNetworkConnected() ? 1L : 0L);
                return McsSetPropCB(hContext, key, prop);
            }
            case "2015": {
                McsProperty prop = new McsProperty(isWifiConnected() ? 1L : 0L);
                return McsSetPropCB(hContext, key, prop);
            }
            case "1000": {
                // Empty while roaming or when no operator of at least four characters was found.
                McsProperty prop = new McsProperty(getSimMcc());
                return McsSetPropCB(hContext, key, prop);
            }
            case "1001": {
                McsProperty prop = new McsProperty(getSimMnc());
                return McsSetPropCB(hContext, key, prop);
            }
            case "1002": {
                // Key 1002 always gets an empty string.
                McsProperty prop = new McsProperty("");
                return McsSetPropCB(hContext, key, prop);
            }
            case "1003": {
                // The default locale's toString form, for example "en_US". The same form is used
                // for the table lookup in getMccMnc.
                McsProperty prop = new McsProperty(Locale.getDefault().toString());
                return McsSetPropCB(hContext, key, prop);
            }
            case "1004": {
                // This property is the calling code returned by getMccMnc, for example "1", and
                // not an MCC or MNC.
                String countryCode = getMccMnc();
                McsProperty prop = new McsProperty(countryCode);
                return McsSetPropCB(hContext, key, prop);
            }
            case "1005": {
                McsProperty prop = new McsProperty(getCpuCoreCount());
                return McsSetPropCB(hContext, key, prop);
            }
            case "503": {
                // The token is built from the auth key pair and the operator code. The override
                // code is used once property 403 has been seen.
                McsProperty prop = new McsProperty(CaveScanner.getAuthToken(authAppKey, authSharedKey, operatorOverridden ? overrideOperatorCode : homeOperatorCode));
                return McsSetPropCB(hContext, key, prop);
            }
            case "8503": {
                // Same operator code choice as key 503, but with the bounty server's key pair.
                McsProperty prop = new McsProperty(CaveScanner.getAuthToken(bountyServerAppKey, bountyServerSharedKey, operatorOverridden ? overrideOperatorCode : homeOperatorCode));
                return McsSetPropCB(hContext, key, prop);
            }
            case "PLATFORM_TYPE": {
                McsProperty prop = new McsProperty("android");
                return McsSetPropCB(hContext, key, prop);
            }
            case "BLD_VER_CODENAME": {
                // getStaticString reads the named static field by reflection. A null result means
                // the value is unavailable, and the key then goes to the base class.
                String value = Utils.getStaticString(Build.VERSION.class, "CODENAME");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_VER_INCREMENTAL": {
                String value = Utils.getStaticString(Build.VERSION.class, "INCREMENTAL");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_VER_RELEASE": {
                String value = Utils.getStaticString(Build.VERSION.class, "RELEASE");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_VER_SDK_INT": {
                // SDK_INT is read directly with no reflection, so this key is always answered
                // here.
                McsProperty prop = new McsProperty(Build.VERSION.SDK_INT);
                return McsSetPropCB(hContext, key, prop);
            }
            case "BLD_BOARD": {
                String value = Utils.getStaticString(Build.class, "BOARD");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_BOOTLOADER": {
                String value = Utils.getStaticString(Build.class, "BOOTLOADER");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_BRAND": {
                String value = Utils.getStaticString(Build.class, "BRAND");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_CPU_ABI": {
                String value = Utils.getStaticString(Build.class, "CPU_ABI");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_CPU_ABI2": {
                String value = Utils.getStaticString(Build.class, "CPU_ABI2");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_DEVICE": {
                String value = Utils.getStaticString(Build.class, "DEVICE");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_DISPLAY": {
                String value = Utils.getStaticString(Build.class, "DISPLAY");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_FINGERPRINT": {
                String value = Utils.getStaticString(Build.class, "FINGERPRINT");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_HARDWARE": {
                String value = Utils.getStaticString(Build.class, "HARDWARE");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_HOST": {
                String value = Utils.getStaticString(Build.class, "HOST");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_ID": {
                String value = Utils.getStaticString(Build.class, "ID");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_MANUFACTURER": {
                String value = Utils.getStaticString(Build.class, "MANUFACTURER");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_MODEL": {
                String value = Utils.getStaticString(Build.class, "MODEL");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_PRODUCT": {
                String value = Utils.getStaticString(Build.class, "PRODUCT");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_SERIAL": {
                String value = Utils.getStaticString(Build.class, "SERIAL");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_TAGS": {
                String value = Utils.getStaticString(Build.class, "TAGS");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_TIME": {
                // TIME is a long field, so it is read as a Long wrapper. null means it is
                // unavailable, and the key then goes to the base class.
                Long timeValue = Utils.getStaticLong(Build.class, "TIME");
                if (timeValue != null) {
                    McsProperty prop = new McsProperty(timeValue.longValue());
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_TYPE": {
                String value = Utils.getStaticString(Build.class, "TYPE");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_USER": {
                String value = Utils.getStaticString(Build.class, "USER");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            case "BLD_RADIO_VERSION": {
                // Unlike the field reads above, this calls the static method getRadioVersion by
                // name. A null result falls through to the base class.
                String value = Utils.invokeStaticString(Build.class, "getRadioVersion");
                if (value != null) {
                    McsProperty prop = new McsProperty(value);
                    return McsSetPropCB(hContext, key, prop);
                }
                break;
            }
            default:
                break;
        }
        // Reached by every key not handled above, and by build keys whose reflective lookup
        // returned null.
        return super.generateProperty(key, hContext);
    }

    PackageManager getPackageManager() {
        return packageManager;
    }

    ContentResolver getContentResolver() {
        return contentResolver;
    }

    /**
     * Keys are Locale.toString forms and must match exactly, so language-only keys such as "en" or
     * "de" match only locales with no country part. A repeated key overwrites with the same value.
     * The double-brace form builds an anonymous HashMap subclass and fills it once, when the class
     * is initialized.
     */
    private static HashMap<String, String> localeToMcc = new HashMap<String, String>() {{
        put("en_CA", "302"); //Canada
        put("fr_CA", "302"); //Canada
        put("zh_CN", "460"); //China
        put("zh", "460"); //China
        put("en", "310"); //United States
        put("fr_FR", "208"); //France
        put("fr", "208"); //France
        put("de", "262"); //Germany
        put("de_DE", "262"); //Germany
        put("it", "222"); //Italy
        put("it_IT", "222"); //Italy
        put("ja_JP", "441"); //Japan
        put("ja", "441"); //Japan
        put("ko_KR", "450"); //Korea
        put("ko", "450"); //Korea
        put("zh_MO", "455"); //Macao
        put("zh_CN", "460"); //China
        put("zh_TW", "466"); //Taiwan
        put("zh_TW", "466"); //Taiwan
        put("en_GB", "235"); //United Kingdom
        put("en_US", "310"); //United States
    }};

    /**
     * Maps a three-digit MCC to a calling code without a leading plus, for example "208" to "33".
     * Several MCCs can share one code, such as "310" through "316" for "1" and "404" and "405" for
     * "91". getMccMnc uses "65" for any MCC not listed here.
     */
    private static HashMap<String, String> mccToCountryCode = new HashMap<String, String>() {{
        put("289","995"); //Abkhazia
        put("412","93"); //Afghanistan
        put("276","355"); //Albania
        put("603","213"); //Algeria
        put("544","1684"); //American Samoa
        put("213","376"); //Andorra
        put("631","244"); //Angola
        put("365","1264"); //Anguilla
        put("344","1268"); //Antigua and Barbuda
        put("722","54"); //Argentina
        put("283","374"); //Armenia
        put("363","297"); //Aruba
        put("505","61"); //Australia
        put("232","43"); //Austria
        put("400","994"); //Azerbaijan
        put("364","1242"); //Bahamas
        put("426","973"); //Bahrain
        put("470","880"); //Bangladesh
        put("342","1246"); //Barbados
        put("257","375"); //Belarus
        put("206","32"); //Belgium
        put("702","501"); //Belize
        put("616","229"); //Benin
        put("350","1441"); //Bermuda
        put("402","975"); //Bhutan
        put("736","591"); //Bolivia
        put("218","387"); //Bosnia and Herzegovina
        put("652","267"); //Botswana
        put("724","55"); //Brazil
        put("348","1284"); //British Virgin Islands
        put("528","673"); //Brunei Darussalam
        put("284","359"); //Bulgaria
        put("613","226"); //Burkina Faso
        put("642","257"); //Burundi
        put("456","855"); //Cambodia
        put("624","237"); //Cameroon
        put("302","1"); //Canada
        put("625","238"); //Cape Verde
        put("346","1345"); //Cayman Islands
        put("623","236"); //Central African Republic
        put("622","235"); //Chad
        put("730","56"); //Chile
        put("460","86"); //China
        put("732","57"); //Colombia
        put("654","269"); //Comoros
        put("629","242"); //Congo
        put("548","682"); //Cook Islands
        put("712","506"); //Costa Rica
        put("612","225"); //Cote d'Ivoire
        put("219","385"); //Croatia
        put("368","53"); //Cuba
        put("280","357"); //Cyprus
        put("230","420"); //Czech Republic
        put("630","243"); //Democratic Republic of the Congo
        put("238","45"); //Denmark
        put("638","253"); //Djibouti
        put("366","1767"); //Dominica
        put("370","1809"); //Dominican Republic
        put("514","670"); //East Timor
        put("740","593"); //Ecuador
        put("602","20"); //Egypt
        put("706","503"); //El Salvador
        put("627","240"); //Equatorial Guinea
        put("657","291"); //Eritrea
        put("248","372"); //Estonia
        put("636","251"); //Ethiopia
        put("288","298"); //Faroe Islands
        put("542","679"); //Fiji
        put("244","358"); //Finland
        put("208","33"); //France
        put("742","594"); //French Guiana
        put("547","689"); //French Polynesia
        put("628","241"); //Gabon
        put("607","220"); //Gambia
        put("282","995"); //Georgia
        put("262","49"); //Germany
        put("620","233"); //Ghana
        put("266","350"); //Gibraltar
        put("202","30"); //Greece
        put("290","299"); //Greenland
        put("352","1473"); //Grenada
        put("340","590"); //Guadeloupe
        put("535","1671"); //Guam
        put("704","502"); //Guatemala
        put("611","224"); //Guinea
        put("632","245"); //Guinea-Bissau
        put("738","592"); //Guyana
        put("372","509"); //Haiti
        put("708","504"); //Honduras
        put("454","852"); //Hong Kong
        put("216","36"); //Hungary
        put("274","354"); //Iceland
        put("404","91"); //India
        put("405","91"); //India
        put("510","62"); //Indonesia
        put("432","98"); //Iran
        put("418","964"); //Iraq
        put("272","353"); //Ireland
        put("425","972"); //Israel
        put("222","39"); //Italy
        put("338","1876"); //Jamaica
        put("441","81"); //Japan
        put("440","81"); //Japan
        put("416","962"); //Jordan
        put("401","7"); //Kazakhstan
        put("639","254"); //Kenya
        put("545","686"); //Kiribati
        put("467","850"); //North Korea
        put("450","82"); //South Korea
        put("419","965"); //Kuwait
        put("437","996"); //Kyrgyzstan
        put("457","856"); //Laos
        put("247","371"); //Latvia
        put("415","961"); //Lebanon
        put("651","266"); //Lesotho
        put("618","231"); //Liberia
        put("606","218"); //Libyan Arab Jamahiriya
        put("295","423"); //Liechtenstein
        put("246","370"); //Lithuania
        put("270","352"); //Luxembourg
        put("455","853"); //Macao
        put("294","389"); //Macedonia
        put("646","261"); //Madagascar
        put("650","265"); //Malawi
        put("502","60"); //Malaysia
        put("472","960"); //Maldives
        put("610","223"); //Mali
        put("278","356"); //Malta
        put("551","692"); //Marshall Islands
        put("534","1670"); //Mariana Islands
        put("609","222"); //Mauritania
        put("617","230"); //Mauritius
        put("334","52"); //Mexico
        put("550","691"); //Micronesia
        put("259","373"); //Moldova
        put("212","377"); //Monaco
        put("428","976"); //Mongolia
        put("297","382"); //Montenegro
        put("354","1664"); //Montserrat
        put("604","212"); //Morocco
        put("643","258"); //Mozambique
        put("414","95"); //Myanmar
        put("649","264"); //Namibia
        put("536","674"); //Nauru
        put("429","977"); //Nepal
        put("204","31"); //Netherlands
        put("362","599"); //Netherlands Antilles
        put("546","687"); //New Caledonia
        put("530","64"); //New Zealand
        put("710","505"); //Nicaragua
        put("614","227"); //Niger
        put("621","234"); //Nigeria
        put("242","47"); //Norway
        put("422","968"); //Oman
        put("410","92"); //Pakistan
        put("552","680"); //Palau
        put("423","970"); //Palestinian Territory
        put("714","507"); //Panama
        put("537","675"); //Papua New Guinea
        put("744","595"); //Paraguay
        put("716","51"); //Peru
        put("515","63"); //Philippines
        put("260","48"); //Poland
        put("268","351"); //Portugal
        put("330","1787"); //Puerto Rico
        put("427","974"); //Qatar
        put("647","262"); //Reunion
        put("226","40"); //Romania
        put("250","7"); //Russian Federation
        put("635","250"); //Rwanda
        put("356","1869"); //Saint Kitts and Nevis
        put("358","1758"); //Saint Lucia
        put("308","508"); //Saint Pierre and Miquelon
        put("360","1784"); //Saint Vincent and the Grenadines
        put("549","685"); //Samoa
        put("292","378"); //San Marino
        put("626","239"); //Sao Tome and Principe
        put("420","966"); //Saudi Arabia
        put("608","221"); //Senegal
        put("220","381"); //Serbia
        put("633","248"); //Seychelles
        put("619","232"); //Sierra Leone
        put("525","65"); //Singapore
        put("231","421"); //Slovakia
        put("293","386"); //Slovenia
        put("540","677"); //Solomon Islands
        put("637","252"); //Somalia
        put("655","27"); //South Africa
        put("214","34"); //Spain
        put("413","94"); //Sri Lanka
        put("634","249"); //Sudan
        put("746","597"); //Suriname
        put("653","268"); //Swaziland
        put("240","46"); //Sweden
        put("228","41"); //Switzerland
        put("417","963"); //Syria
        put("466","886"); //Taiwan
        put("436","992"); //Tajikistan
        put("640","255"); //Tanzania
        put("520","66"); //Thailand
        put("615","228"); //Togo
        put("539","676"); //Tonga
        put("374","1868"); //Trinidad and Tobago
        put("605","216"); //Tunisia
        put("286","90"); //Turkey
        put("438","993"); //Turkmenistan
        put("376","1649"); //Turks and Caicos Islands
        put("641","256"); //Uganda
        put("255","380"); //Ukraine
        put("424","971"); //United Arab Emirates
        put("430","971"); //United Arab Emirates
        put("431","971"); //United Arab Emirates
        put("235","44"); //United Kingdom
        put("234","44"); //United Kingdom
        put("310","1"); //United States
        put("311","1"); //United States
        put("312","1"); //United States
        put("313","1"); //United States
        put("314","1"); //United States
        put("315","1"); //United States
        put("316","1"); //United States
        put("332","1340"); //U.S. Virgin Islands
        put("748","598"); //Uruguay
        put("434","998"); //Uzbekistan
        put("541","678"); //Vanuatu
        put("225","39"); //Vatican City State
        put("734","58"); //Venezuela
        put("452","84"); //Vietnam
        put("543","681"); //Wallis and Futuna
        put("421","967"); //Yemen
        put("645","260"); //Zambia
        put("648","263"); //Zimbabwe
    }};
}
