/*
 * Gathers device, network, app and locale facts from Android APIs and returns each as a string,
 * with most methods catching exceptions and returning "Not Found" instead of throwing. The device
 * id is read from shared preferences (file CommonSharedPrefs, key DeviceIDSharedPrefs) when
 * present, otherwise taken from TelephonyManager when READ_PHONE_STATE is granted or from
 * Settings.Secure.ANDROID_ID, and then stored there; getMID hashes that id into a name-based UUID.
 * The other telephony methods also check READ_PHONE_STATE first and return "Not Found" without it.
 * A few methods return an empty string on failure instead.
 */
package com.elmetor.analytics.enrichment.datasets.common.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.elmetor.analytics.framework.utility.Utility;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtility {

    /**
     * Hashes the id's UTF-8 bytes with UUID.nameUUIDFromBytes, a version 3 MD5-based UUID, so the
     * same id always gives the same UUID string. When getDeviceId fails it returns "Not Found",
     * which is non-empty, so that text is hashed like any other id.
     */
    public static String getMID(Context context) {
        String mid = null;
        try {
            // Kept as the result when the hardware id is null or empty, or when encoding fails and
            // uuid stays null.
            mid = "{00000000-0000-0000-0000-0000000000000}";

            String hdid = getHardwareId(context);
            if (hdid != null && hdid.length() != 0) {
                UUID uuid = null;
                try {
                    uuid = UUID.nameUUIDFromBytes(hdid.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    
                }

                if (uuid != null) {
                    mid = uuid.toString();
                }
            }
        } catch (Exception ex) {
            return "Not Found";
        }
        return mid;
    }

    /**
     * Get the hardware id, which is the device id.
     *
     * @return Phone IMEI or Android ID
     */
    public static String getHardwareId(final Context context) {
        return getDeviceId(context);
    }

    public static String getDeviceId(final Context context) {

        try {

            String idSharedPrefs = Utility.getStringDataFromSharedPref(context, "CommonSharedPrefs", "DeviceIDSharedPrefs");


            // A stored id wins, so after the first call the permission check and lookups below are
            // skipped and the same id is returned even if the permission later changes.
            if (!TextUtils.isEmpty(idSharedPrefs)) {
                return idSharedPrefs;
            }

            String deviceId = null;

            // 0 is PackageManager.PERMISSION_GRANTED; without the permission the telephony id is
            // skipped and ANDROID_ID is used.
            if (
                    ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0) {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // getDeviceId can throw SecurityException even with the permission granted,
                    // since newer Android releases restrict device identifiers, so that case falls
                    // back like a missing id.
                    try {
                        deviceId = tm.getDeviceId();
                    } catch (SecurityException e) {
                        deviceId = null;
                    }
                }
            }

            // Falls back to ANDROID_ID when the telephony id is null or empty.
            if (TextUtils.isEmpty(deviceId))
                deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);


            // Whatever was chosen is stored, so later calls return it through the
            // shared-preferences branch above.
            Utility.saveStringDataFromSharedPref(context, "CommonSharedPrefs", "DeviceIDSharedPrefs", deviceId);

            return deviceId;
        } catch (Exception ex) {
            return "Not Found";
        }
    }
    /**
     * Maps the phone type to "1" for CDMA and "0" for every other type, including GSM, SIP and
     * none; a missing permission, a null TelephonyManager or an exception gives "Not Found".
     */
    public static String getPhoneType(Context context) {
        try {
            if (
                    ContextCompat
                            .checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager == null)
                {
                    return "Not Found";
                }
                int type = telephonyManager.getPhoneType();
                if (type == TelephonyManager.PHONE_TYPE_CDMA)
                    return "1";
                else
                    return "0";
            }

        } catch (Exception ex) {}

        return "Not Found";
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;   //os version
    }

    /**
     * getNetworkOperator gives the registered network's MCC followed by its MNC, five or six
     * digits, or an empty string when not registered; a null result leaves the initial empty
     * string.
     */
    public static String getMccMnc(Context context) {
        try {
            if (
                    ContextCompat
                            .checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0) {

                String countryCodeMobileNetworkCode = "" ;
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager == null){
                    return "Not Found";
                }
                if(telephonyManager.getNetworkOperator() != null){
                   countryCodeMobileNetworkCode = telephonyManager.getNetworkOperator();
                }
                return countryCodeMobileNetworkCode;
            }
        } catch (Exception ex) {
            // ignore exception
        }
        return "Not Found";
    }

    /**
     * Unlike the other telephony getters, a null TelephonyManager or operator name gives an empty
     * string here; "Not Found" is kept for a missing permission or an exception.
     */
    public static String getOperatorName(Context context) {
        try {
            if (
                    ContextCompat
                            .checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);

                if (telephonyManager == null || telephonyManager.getNetworkOperatorName() == null){
                    return "";
                }

                return telephonyManager.getNetworkOperatorName();
            }
        } catch (Exception ex) {
            // ignore exception
        }
        return "Not Found";
    }
    


    /**
     * Only NameNotFoundException is caught; a null versionName is returned as null.
     */
    public static String getApplicationVersion(Context context) {
        String version = null;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {

            return "Not Found";
        }
        return version;
    }
    
    /**
     * The country comes from the resources' configuration locale and can be an empty string when
     * that locale has no country.
     */
    public static String getCountry(Context context) {
        try {
            return context.getResources().getConfiguration().locale.getCountry();
        } catch (Exception ex) {

            return "Not Found";
        }
    }


    /**
     * Avoids repeating the maker when the model already starts with it: manufacturer "abc" and
     * model "abc pro" give "Abc Pro", while "abc" and "pro" give "Abc pro", since only the first
     * branch capitalizes the model. The prefix check is case-sensitive.
     */
    public static String getModelIdentifier() {

        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return (capitalize(model));
            } else {
                return (capitalize(manufacturer) + " " + model);
            }
        } catch (Exception ex) {

            return "Not Found";
        }
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and leaves other characters as
     * they are; capitalizeNext stays true past leading digits or symbols, so "9tab z" becomes
     * "9Tab Z". Null and empty input are returned unchanged.
     */
    private static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }


    public static String deviceModel() {
        try {
            return Build.MODEL;
        } catch (Exception ex) {

            return "Not Found";
        }

    }

    /**
     * Same value as getDeviceOSVersion, inside a try block.
     */
    public static String osVersion() {
        try {
            return Build.VERSION.RELEASE;
        } catch (Exception ex) {

            return "Not Found";
        }

    }

    public static String deviceManufacturer() {

        try {
            return Build.MANUFACTURER;
        } catch (Exception ex) {

            return "Not Found";
        }
    }


    /**
     * Reads the SIM provider's name, which can differ from getOperatorName's registered-network
     * name, for example when roaming; a null TelephonyManager gives "Not Found".
     */
    public static String operatorName(final Context context) {

        try {
            if (
                    ContextCompat
                            .checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    return tm.getSimOperatorName();
                }
            }

        } catch (Exception ex) {
            // ignore exception
        }
        return "Not Found";
    }

    /**
     * Reports the SIM's MCC and MNC, whereas getMccMnc reports the network currently registered.
     */
    public static String operatorMCCMNC(final Context context) {
        try {
            if (
                    ContextCompat
                            .checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    return tm.getSimOperator();
                }
            }
        } catch (Exception ex) {
            // ignore exception
        }
        return "Not Found";
    }

    /**
     * Builds a tag from the default locale: language "en" with country "US" gives "en-US", and a
     * locale with no country gives just "en". An exception leaves the empty string.
     */
    public static String getDeviceLocale() {
        String deviceLocale = "";
        try {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            deviceLocale = country.length() > 0 ? language + "-" + country : language;

        } catch (Exception ex) {
           
        }

        return deviceLocale;
    }


    public static String getPackageId(Context context) {
        try{
            return context.getPackageName();
        } catch (Exception ex) {
            return "Not Found";
        }

    }

    /**
     * Height comes first and both follow the current rotation: a portrait display 1080 wide and
     * 2400 high gives "2400x1080". A null WindowManager or Display gives "Not Found", while an
     * exception leaves the empty string.
     */
    public static String getResolution(Context context) {
        String resolution = "";
        try{

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            if(wm == null)
                return "Not Found";

            Display display = wm.getDefaultDisplay();
            if (display == null)
                return "Not Found";

            display.getMetrics( displayMetrics );
            resolution = displayMetrics.heightPixels + "x" + displayMetrics.widthPixels;
        } catch (Exception ex){

        }
        return resolution;
    }


    /**
     * Looks up this app's ApplicationInfo by its own package name and returns its label; an
     * unknown package or any other exception yields an empty string.
     */
    public static String applicationLabel(Context context){
        String applicationLabel = "";
        try {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo( getPackageId(context), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                ai = null;
            }
            final CharSequence applicationName = ai != null ? pm.getApplicationLabel(ai) : "";
            applicationLabel = applicationName.toString();

        }catch (Exception ex){
        }

        return applicationLabel;
    }

    /**
     * Returns the http.agent system property, the runtime's default HTTP user agent;
     * System.getProperty returns null when the property is unset.
     */
    public static String getUserAgent(){

        try {
           return System.getProperty("http.agent");
        } catch ( Exception ex){
            return "Not Found";
        }


    }

}
