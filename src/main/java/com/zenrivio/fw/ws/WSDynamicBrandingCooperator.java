/*
 * Reacts to the callbacks of the dynamic branding flow and copies what the server sends into the
 * app's local state. Outgoing requests get the detected country code and the registration flag.
 * Primary content marks branding as received, saves the matching branding images into private
 * files, registers the location reminder, initializes DataStorage and, unless registration is
 * forced, starts analytics. Config responses feed server numbers, feedback settings, the SKU pair
 * and the MSS flag into ConfigManager and DataStorage, and provision responses copy account and
 * device fields into DataStorage. Secondary content loads plugins and copies the alarm sound, and
 * a finish without error reloads the plugins.
 */
package com.zenrivio.fw.ws;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.alvavo.csp.CSPUtility;
import com.zenrivio.analytics.Analytics;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.dynamicbranding.BrandingListener;
import com.zenrivio.state.CountryCodeProvider;
import com.zenrivio.state.PreferenceReader;
import com.zenrivio.plugin.PluginManager;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.DataStorageInitializer;
import com.ixsarix.managers.LocReminderMgr;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DensityUtils;
import com.ixsarix.utils.logging.DebugLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

public class WSDynamicBrandingCooperator implements BrandingListener{
    /**
     * Application context, kept so the listener does not hold on to a shorter-lived context.
     */
    private final Context appContext;

    public WSDynamicBrandingCooperator(Context context, AttributeSet attributes) {
        appContext = context.getApplicationContext();
    }

    /**
     * No extra headers are added to primary requests.
     */
    @Override
    public void addRequestHeaders(Map<String, String> map) {
    }

    @Override
    public void onBrandingFinished(String errorMsg) {
        // Plugins are reloaded only when branding finished with a null or empty error message.
        if(TextUtils.isEmpty(errorMsg)){
            PluginManager.getInstance(appContext).reload();
        }
    }

    @Override
    public void onReceivePrimaryContent(String brandingId) {

        DataStorage dataStorage = DataStorage.getInstance(appContext);
        dataStorage.setBrandingReceived(true);

        Tracer.i(TAG, "Calling getAppInfo after branding.");
        CSPUtility.invokeGetAppInfo(appContext);

        // Marks branding that arrived on an already activated device; on a device that is not yet
        // activated, the flag is left as it was.
        if(DataStorage.getInstance(appContext).isActivated()){
            DataStorage.getInstance(appContext).setBrandedAfterActivation(true);
        }
        // brandingId is used as the path of the directory that holds the downloaded branding
        // files.
        saveBrandingFiles(appContext, brandingId);
        ConfigManager configManager = ConfigManager.getInstance(appContext);
        if (configManager.isIntelBuild2(appContext)) {
            configManager.saveIntelVplData();
        }

        registerLocReminder();
        DataStorageInitializer.initialize(appContext);

        // Analytics starts on a background thread, and only when the FORCE_REGISTRATION config is
        // false.
        if (!ConfigManager.getInstance(appContext).getBoolConfig(ConfigManager.Configuration.FORCE_REGISTRATION)) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Analytics.initialize(appContext);
                }
            });
        }
    }

    @Override
    public void addRequestParameters(Map<String, Object> requestParams) {
        // The country code is sent and stored as ORIGIN_COUNTRY only when one was found, while the
        // registration flag is sent on every request.
        String ret = detectCountryCode();
        if (!TextUtils.isEmpty(ret)) {
            requestParams.put("isocountrycode", ret);
            ConfigManager.getInstance(appContext).setConfig
                    (ConfigManager.Configuration.ORIGIN_COUNTRY.name(), ret);
        }

        requestParams.put("is_registered", PreferenceReader.getBoolean(appContext, "user_registered"));
    }

    @Override
    public void onReceiveSecondaryContent(String brandingId) {
        // Plugins are loaded before the alarm sound is copied into private storage.
        PluginManager.getInstance(appContext).load();
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "onReceiveSecondaryContent :: Saving raw files");
        }
        copyAlarmSound();
    }

    @Override
    public void addSecondaryRequestHeaders(Map<String, String> map) {
    }

    @Override
    public void addSecondaryRequestParameters(Map<String, Object> map) {
    }

    @Override
    public void onSecondaryConfigReceived(JSONObject cfgExcludes, JSONObject cfgIncludes) {

    }

    @Override
    public void onConfigReceived(JSONObject cfgExcludes, JSONObject cfgIncludes) {
        String serverMsisdn = cfgExcludes.optString(ConfigManager.Configuration.SERVER_MSISDN.toString());
        // Example: "91,022,12345#555" gives two entries, ("91", "22", "12345") and ("", "",
        // "555"). An entry with two fields, or with four or more, is stored as three empty
        // strings. split drops trailing empty fields, so "91,022," counts as two fields.
        if (!TextUtils.isEmpty(serverMsisdn)) {
            // Entries are separated by '#', the fields of an entry by ','
            for (String entry : serverMsisdn.split("#")) {
                if (!TextUtils.isEmpty(entry)) {
                    String[] fields = entry.split(",");
                    String countryCode = "";
                    String areaCode;
                    // For a one-field entry, the whole entry is the number.
                    String number = entry;
                    if (fields.length == 1) {
                        areaCode = "";
                    } else if (fields.length == 3) {
                        countryCode = fields[0];
                        // Strip leading zeros, keeping at least one character
                        for (areaCode = fields[1]; areaCode.length() > 1 && areaCode.charAt(0) == '0';
                             areaCode = areaCode.substring(1)) {
                        }
                        number = fields[2];
                    } else {
                        number = "";
                        areaCode = "";
                    }
                    ConfigManager.getInstance(appContext).addServerMsisdn(countryCode, areaCode, number);
                }
            }
        }

        String feedbackConfig = cfgExcludes.optString(ConfigManager.Configuration.USER_FEEDBACK_CONFIG.toString());
        if (!TextUtils.isEmpty(feedbackConfig)) {
            RateTheApp.parseUserFeedbackConfig(appContext, feedbackConfig);
        }

        String affidSkuPair = cfgExcludes.optString(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED.toString());
        if (!TextUtils.isEmpty(affidSkuPair)) {
            ConfigManager.getInstance(appContext)
                    .setConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED, affidSkuPair);
            // Enrollment data is sent only for registered users, and only when a non-empty pair
            // arrived in this response.
            if (PreferenceReader.getBoolean(appContext, "user_registered")) {
                Tracer.i(TAG, "Calling setEnrollmentData.");
                CSPUtility.invokeSetEnrollmentData(appContext);
            }
        }

        if (PreferenceReader.getBoolean(appContext, "user_registered")) {
            // For registered users, CDC initialization runs on every config response while the
            // drawer config is enabled.
            boolean drawerEnabled = ConfigManager.getInstance(appContext)
                    .getBoolConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
            Tracer.i(TAG, "For CDCInitialize: Is the drawer enabled? " + drawerEnabled);
            if (drawerEnabled) {
                Tracer.i(TAG, "Calling CDCInitialize.");
                CSPUtility.invokeCDCInitialize(appContext);
            }
        }

        // Falls back to the app_name string resource when the config has no APP_NAME.
        String appName = cfgExcludes.optString("APP_NAME", appContext.getResources().getString(R.string.app_name));
        DataStorage.getInstance(appContext).setAppName(appName);
        // Recomputes the MSS flag from the stored enum configs, then refreshes the debug logger.
        updateMssEnabled(appContext);
        DebugLogger.getInstance(appContext).refresh();
    }

    @Override
    public void onProvisionReceived(JSONObject cfgExcludes, JSONObject cfgIncludes) {

        DataStorage dataStorage = DataStorage.getInstance(appContext);
        String strValue;
        try {

            // Only "true", in any letter case, sets the account flag; other values leave the
            // stored flag as it is.
            strValue = cfgExcludes.optString("HasWSAccount", "false");
            if (strValue.toLowerCase().equals("true")) {
                dataStorage.setHasWSAccount(true);
            }
            strValue = cfgExcludes.optString("ForceFreshInstall", "false");
            // A forced fresh install resets the account status to 0 and clears the account flag,
            // then returns, so none of the fields below are written.
            if (strValue.equalsIgnoreCase("true")) {
                dataStorage.setMfeAccountStatus(0);
                dataStorage.setHasWSAccount(false);
                return;
            }
            strValue = cfgExcludes.optString("ProvisioningId", "");
            dataStorage.setProvisioningId(strValue);

            strValue = cfgExcludes.optString("MFEAccountEmail", "");
            dataStorage.setMfeAccountEmail(strValue);

            // PhoneNumber
            strValue = cfgExcludes.optString("PhoneNumber", "");
            // The server phone number replaces the stored one only before activation.
            if (!dataStorage.isActivated()) {
                dataStorage.setPhoneNumber(strValue);
            }

            // ActivationKey
            strValue = cfgExcludes.optString("ActivationCode", "");
            dataStorage.setActivationCode(strValue);
            // A code of three or more characters sets the flag; a shorter code is still stored but
            // does not clear the flag.
            if (strValue.length() > 2) {
                dataStorage.setHasActivationCode(true);
            }

            // PhoneNumberPrefix
            strValue = cfgExcludes.optString("PhoneNumberPrefix", "");
            dataStorage.setPhoneNumberPrefix(strValue);

            // SubscriberId
            strValue = CommonPhoneUtils.getSubscriberId(appContext);
            dataStorage.setSubscriberId(strValue);

            // DeviceRegistered
            dataStorage.setDeviceRegistered(true);
            // DeviceFriendlyName
            strValue = cfgExcludes.optString("DeviceFriendlyName", "");
            dataStorage.setDeviceFriendlyName(strValue);
            // MFEAccount Id
            strValue = cfgExcludes.optString("MFEAccountEmail", "");
            dataStorage.setMfeAccountEmail(strValue);

            // Status starts from the stored value, and bits are only ever added: 0x1 for an MFE
            // account and 0x10 for a dummy email. Example: a stored 0 with both values true gives
            // 0x11 (17); with both false the stored value stays.
            int wsMFEAccountStatus = dataStorage.getMfeAccountStatus();
            // HasMFEAccount
            strValue = cfgExcludes.optString("HasMFEAccount", "false");
            if (strValue.toLowerCase().equals("true")) {
                wsMFEAccountStatus |= 1;
                dataStorage.setHasMfeAccount(true);
            }
            // IsMFEEmailDummy
            strValue = cfgExcludes.optString("IsMFEEmailDummy", "false");
            if (strValue.toLowerCase().equals("true")) {
                wsMFEAccountStatus |= 0x10;
                dataStorage.setMfeEmailDummy(true);
            }
            // ActiveEmail
            String strActiveEmail = cfgExcludes.optString("ActiveEmail", "");
            // An empty ActiveEmail keeps the stored address.
            if (!strActiveEmail.toLowerCase().equals("")){
                dataStorage.setActiveEmail(strActiveEmail);
            }
            // Update the WS MFE Account Status.
            dataStorage.setMfeAccountStatus(wsMFEAccountStatus);
        } catch (Exception e) {
            // An exception stops parsing where it happened. Fields written before it stay written,
            // and the account status is not updated.
            Tracer.d(TAG, "Exception in parsing provision file", e);
        }
    }

    static final String TAG = "WSDynamicBrandingCooperator";
    /**
     * Reads the free, trial and paid enums from config and enables MSS when bit 0 is set in any of
     * them. Example: free "4", trial "3", paid "0" gives enabled, because 3 has bit 0 set.
     */
    private static void updateMssEnabled(Context context){
        long freeEnum      =0 ;
        long trialEnum     =0 ;
        long paidEnum      =0 ;

        try
        {
            // A missing value or failed parse ends the block. Enums already parsed keep their
            // value and the rest stay 0, so if all three fail, MSS is disabled.
            freeEnum = Long.parseLong(ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.MSS_FREE_ENUM).getValue().trim());
            trialEnum = Long.parseLong(ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.MSS_TRIAL_ENUM).getValue().trim());
            paidEnum = Long.parseLong(ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.MSS_PAID_ENUM).getValue().trim());
        } catch (Exception e)
        {
            Tracer.e(TAG,"getCurrentApplicationEnum :: error in fetching enum", e);
        }

        //Check if MSS is enabled
        if (((freeEnum & 0x00000001) == 1) || ((trialEnum & 0x00000001) == 1) || ((paidEnum & 0x00000001) == 1))
        {
            DataStorage.getInstance(context).setMssEnabled(true);
        }
        else
        {
            DataStorage.getInstance(context).setMssEnabled(false);
        }

    }

    /**
     * Function to save some of the branding files.
     */
    private static void saveBrandingFiles(Context context, String brandingPath) {

        Tracer.d(TAG, "Branding file file saved");

        FileOutputStream outputStream = null;
        // legacy config manager storage
        ConfigFile configManager = (ConfigFile) new ConfigStorage(context)
                .getStorage("legacy.config_manager");

        // Images
        String bannerBlack = configManager.getString("BANNER_BLACK_BG_IMAGE",
                null);
        String bannerWhite = configManager.getString("BANNER_WHITE_BG_IMAGE",
                null);
        String splashBottomLeft = configManager.getString("SPLASH_BOTTOM_LEFT_IMAGE",
                null);
        String enterPinBottom = configManager.getString("ENTER_PIN_BOTTOM_IMAGE",
                null);

        // A missing directory or a failed listing leaves files null, and no images are saved.
        File file = new File(brandingPath);
        String[] files = null;

        if (file.exists()) {
            files = file.list();
        }

        if (files != null) {
            int len = files.length;
            // Each file name is matched by substring against the configured names. The first match
            // wins, in the order black banner, white banner, splash, enter-pin, and files that
            // match none are skipped.
            for (int iCount = 0; iCount < len; iCount++) {
                String fileName = files[iCount];
                // An unset (null or empty) name is skipped, since contains with an empty string
                // would match every file.
                if (!TextUtils.isEmpty(bannerBlack) && fileName.contains(bannerBlack)) {
                    // Each image goes to a fixed private file name, so when several files match
                    // the same name, the last one processed overwrites the others.
                    saveBrandingImage(context,
                            brandingPath + File.separator + fileName,
                            "banner_black_bg");
                } else if (!TextUtils.isEmpty(bannerWhite) && fileName.contains(bannerWhite)) {
                    saveBrandingImage(context,
                            brandingPath + File.separator + fileName,
                            "banner_white_bg");
                } else if (!TextUtils.isEmpty(splashBottomLeft) && fileName
                        .contains(splashBottomLeft)) {
                    saveBrandingImage(context,
                            brandingPath + File.separator + fileName,
                            "splash_bottom_left");
                } else if (!TextUtils.isEmpty(enterPinBottom) && fileName
                        .contains(enterPinBottom)) {
                    saveBrandingImage(context,
                            brandingPath + File.separator + fileName,
                            "enter_pin_bottom");
                }
            }
        }
        // Save WS Branding file
        try {
            // The marker file WS_BRANDING_FILE holds its own name as content and is written even
            // when no image was saved.
            String strfile = "WS_BRANDING_FILE";
            outputStream = context.openFileOutput("WS_BRANDING_FILE",
                    Context.MODE_PRIVATE);
            outputStream.write(strfile.getBytes());
        } catch (IOException e) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "Fail to save WS_BRANDING_FILE");
            }
            Tracer.d(TAG, "", e);
        } finally {
            // Close is attempted even after a failed write, and a failure to close is ignored.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // no-op
                }
            }
        }
        Tracer.d(TAG, "All branding files are saved !");

    }

    /**
     * Function use to save branding image according to Screen
     * density.
     */
    private static void saveBrandingImage(Context context, String fileName,
                                   String fileNamePrefix) {
        FileOutputStream fostream = null;
        try {
            Bitmap bmp = null;
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            options.inScreenDensity = DensityUtils
                    .getDensityDpi(metrics);
            options.inTargetDensity = DensityUtils
                    .getDensityDpi(metrics);
            // If decoding fails, bmp is null and compress throws; the catch below logs it, and no
            // file is written.
            bmp = BitmapFactory.decodeFile(fileName, options);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, byteStream);

            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG,
                        "At saving state, width = " + bmp.getWidth()
                                + " height = " + bmp.getHeight());
            }

            // fileNamePrefix is the whole private file name, and writing it replaces any earlier
            // file of that name.
            fostream = context.openFileOutput(fileNamePrefix,
                    Context.MODE_PRIVATE);
            fostream.write(byteStream.toByteArray());

        } catch (Exception e) {
            Tracer.d(TAG, "Fail to save branding files", e);
        } finally {
            if (fostream != null) {
                try {
                    fostream.close();
                } catch (IOException e) {
                    // no-op
                }
            }
        }
    }

    /**
     * Registers the location reminder from the configured specification, if any.
     */
    private void registerLocReminder() {
        String locReminderSpec = ConfigManager.getInstance(appContext)
                .getStringConfig(ConfigManager.Configuration.LOCATION_NOTIFICATION);

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "registerLocReminderOnUpgrade" + " location reminder :"
                    + locReminderSpec);
        }

        // A null or blank spec registers nothing; otherwise the reminder is set before it is
        // started.
        if (locReminderSpec == null || locReminderSpec.trim().equals("")) {
            return;
        }

        LocReminderMgr.setReminder(appContext, locReminderSpec);

        LocReminderMgr.startReminder(appContext);
    }

    private String detectCountryCode() {
        String ret = CountryCodeProvider.getCountryCode(appContext,
                "sim_op_conuntry");
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "sim ret = " + ret);
        }
        // fall back to the network country only when the SIM gives none and the device is not roaming
        TelephonyManager pTel = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Example: with an empty SIM country while roaming, the result stays empty, so
        // addRequestParameters sends no isocountrycode.
        if (TextUtils.isEmpty(ret) && !pTel.isNetworkRoaming()) {
            ret = CountryCodeProvider.getCountryCode(appContext,
                    "net_op_conuntry");
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "network ret = " + ret);
            }
        }
        return ret;
    }

    private void copyAlarmSound() {
        InputStream objInputStream = appContext.getResources().openRawResource(R.raw.alarm);
        if (objInputStream != null) {
            // The alarm raw resource is copied to raw_res/alarm.wav under the app files directory,
            // then the stream is closed; a failure to close is only logged.
            FileUtils.saveStream(appContext.getFilesDir().getPath() + File.separator + "raw_res",
                    "alarm.wav", objInputStream);
            try {
                objInputStream.close();
            } catch (IOException e) {
                if (Tracer.isLoggable(TAG, Log.ERROR)) {
                    Tracer.e(TAG, e.getMessage(), e);
                }
            }
        }
    }
}
