/*
 * Decides at startup whether to show an upgrade screen, and whether that screen offers a later
 * option or forces the upgrade. The fragment's tag picks the flow. The splash flow compares the
 * stored build version with the configured one and resets stored upgrade state when they differ.
 * In that reset state it posts device and app details to a configured server on a background
 * thread, stores the returned attempt count, force flag and download link, and then chooses the
 * screen. The main flow only reads a stored force-upgrade flag. All these decisions share state
 * through the DataStorage singleton.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.elmetor.analytics.api.Track;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.dynamicbranding.DynamicBranding;
import com.zenrivio.encryptionv1.AESEncryption;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.utils.VersionInfo;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task ends either through notifyFinished directly or through the upgrade activity's result
 * arriving in onActivityResult.
 */
public class ForceUpgradeInitializeFragment extends TaskFragment{
    private final static String TAG = ForceUpgradeInitializeFragment.class.getSimpleName();
    /**
     * JSON field names: the first eleven are written by buildRequestPayload, and the last three
     * are read by parseServerResponse.
     */
    private final String accessTokenKey="accesstoken",
                         hardwareIdKey="hardwareid",
                         buildPackageKey="buildpackage",
                         affiliateKey="affiliate",
                         platformKey="platform",
                         countryKey="country",
                         clientVersionKey="clientversion",
                         osVersionKey="osversion",
                         serviceProviderKey="serviceprovider",
                         clientLocaleKey="clientlocale",
                         buildSourceKey="buildsource",
                         notificationAttemptKey="notificationattempt",
                         forceUpgradeKey="forceupgrade",
                         downloadLinkKey="downloadlink";


    @Override
    public void runTask() {
        FragmentActivity activity = getActivity();
        // A tag that matches neither flow resource string runs neither branch.
        if(TextUtils.equals(getTag(),getString(R.string.ws_force_upgrade_splash_flow))) {

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Screen called from Splash flow");
            }

            if (null != activity) {
                // isUpdateAvailable also stores the new version, so the reset happens once per
                // version change; the next isInitialState then returns true and a fresh request is
                // sent.
                if (isUpdateAvailable()) {
                    resetUpgradeState();
                }
                // Outside the initial state, the values stored from an earlier server response
                // decide the screen with no network call.
                if (isInitialState()) {
                    sendUpgradeRequest();
                } else {
                    displayUpgradeScreen();
                }
            }else{
                // With no activity, storage and launching are impossible, so the task ends at
                // once.
                notifyFinished();
            }
        }else if(TextUtils.equals(getTag(),getString(R.string.ws_force_upgrade_main_flow))){
            // Reads isForceUpgradeRequired, a different stored value from the isForceUpgradeFlag
            // used in the splash flow, and makes no network call.
            DataStorage storage = DataStorage.getInstance(activity);
            boolean forceUpgradeFlag = storage.isForceUpgradeRequired();

            if (forceUpgradeFlag) {

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "Screen Called From main flow");
                }
                launchForceUpgradeActivity(true);
            } else {
                notifyFinished();
            }

        }
    }

    private void displayUpgradeScreen(){
        boolean alternateLaunch = false;
        final DataStorage dataStorageInstance = DataStorage.getInstance(getActivity());

        // Short-circuit evaluation means shouldShowWithLater, with its toggle and decrement, runs
        // only when attempts are above zero. Example: with attempts 2 and the alternate flag true,
        // the screen shows with later and attempts drop to 1. The next launch shows nothing, and
        // the one after shows it again, leaving 0.
        if (dataStorageInstance.getNotificationAttempt() > 0 && shouldShowWithLater()) {
            alternateLaunch = true;

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "displayForceupgradeWithLater");
            }
            launchForceUpgradeActivity(false);
        } else if (dataStorageInstance.getNotificationAttempt() ==0 && dataStorageInstance.isForceUpgradeFlag()){
            alternateLaunch = true;

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "displayForceupgradeWithoutLater");
            }
            launchForceUpgradeActivity(true);
        }

        // When an activity was launched, the task instead finishes from onActivityResult.
        if(!alternateLaunch) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Kill Fragment, alternate launch");
            }
            notifyFinished();
        }
    }

    /**
     * The boolean extra tells the screen whether to force the upgrade (true) or offer later
     * (false). The request code must match the one checked in onActivityResult.
     */
    private void launchForceUpgradeActivity(final boolean showForceUpgrade) {
        Intent intent = QuaveVexIntents.FORCE_UPGRADE_ACTIVITY.getIntentObj(getActivity());
        intent.putExtra("force_upgrade", showForceUpgrade);
        startActivityForResult(intent, 111111);
    }

    /**
     * Flips the stored alternate-launch flag on every call, so it returns true on every other
     * call. The attempt count is decremented only on calls that return true.
     */
    public boolean shouldShowWithLater() {
        boolean showWithLater = false;
        DataStorage dataStorage = DataStorage.getInstance(getActivity());
        int currentNotificationAttempt = dataStorage.getNotificationAttempt();

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "NotificationAttempt: " + currentNotificationAttempt);
            Logger.d(TAG, "Should show at Alternate Launch : " + dataStorage.shouldShowAtAlternateLaunch());
        }
        if (dataStorage.shouldShowAtAlternateLaunch()) {
            showWithLater = true;
            --currentNotificationAttempt;
            dataStorage.setNotificationAttempt(currentNotificationAttempt);
        }
        dataStorage.setShouldShowAtAlternateLaunch(!dataStorage.shouldShowAtAlternateLaunch());
        return showWithLater;
    }

    /**
     * Returns true when no version is stored, which covers a first run, or when
     * savedBuild.compareVersion(availBuild, 4) is positive. In either case it stores the
     * configured version. The VersionInfo objects stay null for an empty saved version, and the
     * isEmpty check short-circuits before they are used.
     */
    public boolean isUpdateAvailable(){
        boolean isUpdateAvailable=false;
        DataStorage storage = DataStorage.getInstance(getActivity());
        String savedVersion = storage.getStoredBuildVersion();
        String availableVersion = ProductConfig.getString(getActivity(), "product_fullVersion");
        VersionInfo savedBuild= null,availBuild= null;

        if (!TextUtils.isEmpty(savedVersion)) {
            savedBuild= new VersionInfo(savedVersion);
            availBuild= new VersionInfo(availableVersion);
        }

        if (TextUtils.isEmpty(savedVersion) || savedBuild.compareVersion(availBuild, 4) > 0) {
            isUpdateAvailable = true;
            storage.setStoredBuildVersion(availableVersion);
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Old Version: " + savedVersion);
            Logger.d(TAG, "Current Version: " + availableVersion);
            Logger.d(TAG, "Is Version Avaialable: " + isUpdateAvailable);
        }

        return isUpdateAvailable;
    }
    /**
     * Finishes the task once the force upgrade screen returns with an OK result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code does not finish the task here; the destroy callbacks do.
        if(requestCode==111111){

            if(resultCode== Activity.RESULT_OK){
                notifyFinished();
            }
        }
    }

    private void sendUpgradeRequest(){
        // The request runs off the calling thread, so parseServerResponse, displayUpgradeScreen
        // and notifyFinished are all called from the executor's thread.
        BackgroundExecutor.execute(new Runnable(){
            @Override
            public void run() {
                // The payload is built before the connection opens, including the one-time country
                // report and the encrypted token.
                JSONObject inputObject= buildRequestPayload(getActivity());
                String payload= inputObject.toString();
                String forceUpgradeUrl = ConfigManager.getInstance(getActivity()).getStringConfig(ConfigManager.Configuration.FORCE_UPGRADE_SERVER_URL);
                try {
                    URL url= new URL(forceUpgradeUrl);
                    HttpURLConnection httpurlConnection= (HttpURLConnection) url.openConnection();
                    httpurlConnection.setDoOutput(true);
                    // Connect and read each time out after 5 seconds. A timeout arrives as an
                    // IOException and ends the task below.
                    httpurlConnection.setConnectTimeout(5*1000);
                    httpurlConnection.setReadTimeout(5*1000);
                    httpurlConnection.setRequestMethod("POST");
                    httpurlConnection.setRequestProperty("Accept", "application/json");
                    httpurlConnection.setRequestProperty("Content-Type", "application/json");
                    httpurlConnection.connect();

                    OutputStream outStream= new BufferedOutputStream(httpurlConnection.getOutputStream());
                    outStream.write(payload.toString().getBytes("UTF-8"));
                    outStream.flush();

                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "Server Input Parameters: " + payload);
                        Logger.d(TAG, "Server URL: " + url);
                    }

                    // The body is read before the status code is checked.
                    String responseData=readResponse(httpurlConnection);
                    // Only a 200 status to a fragment still added parses and stores the response;
                    // any other status, or a detached fragment, ends the task with stored state unchanged.
                    if(httpurlConnection.getResponseCode()==200 && isAdded()){
                        parseServerResponse(responseData);
                        displayUpgradeScreen();
                    }else {
                        notifyFinished();
                    }
                    httpurlConnection.disconnect();

                } catch (MalformedURLException e) {
                   if(Logger.isLoggable(TAG,Log.ERROR)){
                       Logger.e(TAG,"MalformedURLException"+e.getLocalizedMessage());
                   }
                   notifyFinished();
                }catch (IOException e){
                    if(Logger.isLoggable(TAG,Log.ERROR)){
                        Logger.e(TAG,"IOException"+e.getLocalizedMessage());
                    }
                    notifyFinished();
                }catch (JSONException e){
                    if(Logger.isLoggable(TAG,Log.ERROR)){
                        Logger.e(TAG,"JSONException"+e.getLocalizedMessage());
                    }
                    notifyFinished();
                }
            }
        });
    }

    /**
     * All three keys must be present: getString throws JSONException for a missing key, and that
     * is rethrown before any setter runs, so partial responses store nothing. getString coerces
     * numbers and booleans to strings. Boolean.parseBoolean gives true only for "true", ignoring
     * case. Example: {"notificationattempt":"3","forceupgrade":"false",...} stores 3 and false.
     */
    public void parseServerResponse(String responceStringData) throws JSONException {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Server Responce Data: " + responceStringData);
        }

        DataStorage dataStorage=DataStorage.getInstance(getActivity());

        try {
            JSONObject responseObject= new JSONObject(responceStringData);
            String notificationAttempt = responseObject.getString(notificationAttemptKey);
            String forceUpgrade = responseObject.getString(forceUpgradeKey);
            String downloadLink = responseObject.getString(downloadLinkKey);

            dataStorage.setNotificationAttempt(Integer.parseInt(notificationAttempt));
            dataStorage.setDownloadLink(downloadLink);
            dataStorage.setForceUpgrade(Boolean.parseBoolean(forceUpgrade));
        }catch (JSONException e){
            throw e;
        }
    }

    /**
     * Collects identification, locale and build details into the request JSON; context supplies
     * the package name, config and phone details.
     */
    public JSONObject buildRequestPayload(Context context){
        String available_sku="", originCountryCode="";

        ConfigManager configMgr = ConfigManager.getInstance(context);
        available_sku = configMgr.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR);
        originCountryCode = configMgr.getStringConfig(ConfigManager.Configuration.ORIGIN_COUNTRY);
        // Joined below as language-country, for example "en" and "US" give "en-US".
        String language = Locale.getDefault().getLanguage(); // language code
        String countryCode = Locale.getDefault().getCountry();//alphabetic code
        String languageCountry= language+"-"+countryCode;

        // The affiliate is the first comma-separated entry of the AFFID_SKU_PAIR config, so
        // "A1,S9" gives "A1". An empty config yields "".
        String[] available_Sku_Arr= available_sku.split(",");
        String affiliateId = available_Sku_Arr.length > 0 ? available_Sku_Arr[0] : "";

        String clientVersion = ProductConfig.getString(context, "product_fullVersion");
        String osVersion = CommonPhoneUtils.getOsVersion();
        String serviceProvider = CommonPhoneUtils.getOperatorName(context);
        String buildPackage = context.getPackageName();
        // An empty origin-country config falls back to the device locale's country.
        if (TextUtils.isEmpty(originCountryCode)){
            originCountryCode = countryCode;
        }

        // Reports the device country as a user attribute only while DynamicBranding is not marked
        // done, then marks it done so later calls skip this.
        if (!DynamicBranding.isDone(getContext())) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "sending countrycode " + originCountryCode);
            }
            Track.userAttribute()
                    .dataSet("DefaultDataSet")
                    .add("Device_Country", countryCode)
                    .finish();
            DynamicBranding.markDone(getContext(),true);
        }
        // The token source is the device id, "@" and the current epoch milliseconds, so each
        // request gets a different value before encryption.
        String hardwareIdDecrypt=CommonPhoneUtils.getDeviceId(context);
        String random =hardwareIdDecrypt+ "@"+ System.currentTimeMillis();
        String inputAccessToken = encryptAccessToken(random);
        // buildSource is "Google Play" only for Play Store installs; any other install sends an
        // empty string.
        String buildSource= CommonPhoneUtils.isInstalledFromPlayStore(context) ? "Google Play" : "";

        JSONObject jsRequestPayload= new JSONObject();
        try{
            jsRequestPayload.put(accessTokenKey,inputAccessToken);
            jsRequestPayload.put(hardwareIdKey,hardwareIdDecrypt);
            jsRequestPayload.put(buildPackageKey,buildPackage);
            jsRequestPayload.put(affiliateKey,affiliateId);
            jsRequestPayload.put(platformKey,"ANDROID");
            jsRequestPayload.put(countryKey, TextUtils.isEmpty(originCountryCode)?countryCode:originCountryCode);
            jsRequestPayload.put(clientVersionKey,clientVersion);
            jsRequestPayload.put(osVersionKey,osVersion);
            jsRequestPayload.put(serviceProviderKey,serviceProvider);
            jsRequestPayload.put(clientLocaleKey,languageCountry);
            jsRequestPayload.put(buildSourceKey,buildSource);
        }catch (JSONException e) {
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
        return jsRequestPayload;
    }

    /**
     * Encrypts with AESEncryption using the ENC_BASE_KEY config value. On any exception it logs
     * and returns the input unchanged, so callers always get a string.
     */
    public String encryptAccessToken(final String accessToken) {
        try {
            String baseKey = ConfigManager.getInstance(getActivity()).getConfig(ConfigManager.Configuration.ENC_BASE_KEY).getValue();
            String data = AESEncryption.encrypt(accessToken,baseKey);
            return data;
        } catch (UseConfigSpecificMethod err) {
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.e(TAG, err.getMessage(), err);
            }
        } catch (Exception err) {
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.e(TAG, err.getMessage(), err);
            }
        }
        return accessToken;
    }

    /**
     * Appends "\r\n" after each line, so the result ends with a line break, which JSON parsing
     * treats as whitespace. On any exception, such as HttpURLConnection's getInputStream failing
     * for an error status, it logs and ends the task. It then returns whatever was collected,
     * possibly an empty string.
     */
    public String readResponse(HttpURLConnection urlConn) {
        StringBuffer stringBuffer= new StringBuffer();
        InputStream inputStream=null;
        try {
            inputStream=urlConn.getInputStream();
            BufferedReader bufferReader= new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line=bufferReader.readLine())!=null){
                stringBuffer.append((line +"\r\n"));
            }
            inputStream.close();
        }catch (Exception e){
            if(Logger.isLoggable(TAG, Log.ERROR)){
                Logger.e(TAG,"No Responce from server");
            }
            notifyFinished();
        }finally {
            if(inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * -1 is the marker isInitialState looks for; clearing the force and displayed flags completes
     * the reset for a new version.
     */
    public void resetUpgradeState(){
        DataStorage store = DataStorage.getInstance(getActivity());
        store.setNotificationAttempt(-1);
        store.setForceUpgrade(false);
        store.setUpgradeDisplayed(false);
    }

    /**
     * True only for the state left by resetUpgradeState, meaning no server response has been
     * stored since the last version change.
     */
    public boolean isInitialState(){
        DataStorage storage = DataStorage.getInstance(getActivity());
        return ((storage.getNotificationAttempt()==-1)&&!storage.isForceUpgradeFlag());
    }

    /**
     * Reports the task finished when the fragment is destroyed, so a pending request or upgrade
     * screen does not leave it open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        notifyFinished();
    }

    /**
     * Also reports completion when only the view is torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        notifyFinished();
    }
}
