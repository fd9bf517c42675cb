/*
 * Builds a help and contact menu in which each row is shown or hidden by configuration and opens
 * its own target when tapped. onCreate hides the action bar, finds each row with its divider, and
 * for each row either attaches the activity as click listener or hides the row and its divider.
 * onClick then sends each tap to an open method by view id. The open methods launch external
 * viewers, store pages or internal intents, and most catch launch failures so a tap with no
 * handler does nothing.
 */
package com.ixsarix.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MessageToast;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Locale;

public class HelpAndContactActivity extends BaseActivity implements View.OnClickListener, ActionBarListener, ActivityPlugin {

    /**
     * Written by both isPrivacyLinkEnabled and openPrivacyPolicy, each of which rereads the stored
     * value and applies the same fallback.
     */
    private String privacyUrl;
    private ActionBar actionBar;
    private FrameLayout quickTourLayout = null;
    private FrameLayout helpLayout = null;
    private FrameLayout rateAppLayout = null;
    private FrameLayout privacyLayout = null;
    private FrameLayout licenseLayout = null;
    private FrameLayout openLicenseLayout = null;
    private FrameLayout aboutUsLayout = null;
    private ImageView backImage = null;
    /**
     * Package-private, and read only by openLicenseAgreement.
     */
    String legalUrl = "https://www.vendor.example/consumer/en-us/legal.html";
    private View quickTourDivider;
    private View helpDivider;
    private View rateAppDivider;
    private View privacyDivider;
    private View licenseDivider;
    private View openLicenseDivider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar=getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_help_and_contact);
        quickTourLayout = findViewById(R.id.quick_tour_layout);
        helpLayout = findViewById(R.id.help_layout);
        rateAppLayout = findViewById(R.id.rate_app_layout);
        privacyLayout = findViewById(R.id.privacy_layout);
        licenseLayout = findViewById(R.id.license_layout);
        openLicenseLayout = findViewById(R.id.open_license_layout);
        backImage = findViewById(R.id.back_image);
        aboutUsLayout = findViewById(R.id.about_us_layout);
        
        quickTourDivider = findViewById(R.id.quick_tour_layout_divider);
        helpDivider = findViewById(R.id.help_layout_divider);
        rateAppDivider = findViewById(R.id.rate_app_layout_divider);
        privacyDivider = findViewById(R.id.privacy_layout_divider);
        licenseDivider = findViewById(R.id.license_layout_divider);
        openLicenseDivider = findViewById(R.id.open_license_layout_divider);
        
        // The rate row needs a recorded instance count above 0, a device flagged for one of the
        // two stores in the rate_the_app preferences, and an available installer.
        if (rateAppLayout != null) {
            boolean rateApp = false;
            int instances = 0;
            SharedPreferences settings = getSharedPreferences("rate_the_app", Context.MODE_PRIVATE);
            instances = settings.getInt("instance_count", 0);
            if(instances > 0 && (settings.getBoolean("google_play_device", false) || settings.getBoolean("amazon_device", false))) {
                rateApp = true;
            } else {
                rateApp = false;
            }
            if(rateApp && CommonPhoneUtils.isInstallerAvailable(this)) {
                rateAppLayout.setVisibility(View.VISIBLE);
                rateAppDivider.setVisibility(View.VISIBLE);
            } else {
                rateAppLayout.setVisibility(View.GONE);
                rateAppDivider.setVisibility(View.GONE);
            }
        }

        ConfigManager configManager = ConfigManager.getInstance(this);
        // Quick tour is hidden only when it is disabled and MLS is off, so MLS being on keeps the
        // row even when quick tour is disabled.
        if (configManager.isQuickTourDisabled() && !configManager.isMlsEnabled()) {
            quickTourLayout.setVisibility(View.GONE);
            quickTourDivider.setVisibility(View.GONE);
        } else {
            quickTourLayout.setOnClickListener(this);
        }
        if (configManager.isHelpOptionShown()) {
            helpLayout.setOnClickListener(this);
        } else {
            helpLayout.setVisibility(View.GONE);
            helpDivider.setVisibility(View.GONE);
        }

        // This check can only hide the rate row or attach its listener, so the row is visible only
        // if both this flag and the preference test above allow it.
        if (configManager.isRateTheAppShown()) {
            rateAppLayout.setOnClickListener(this);
        }
        else {
            rateAppLayout.setVisibility(View.GONE);
            rateAppDivider.setVisibility(View.GONE);
        }

        // Privacy, license and open-source rows follow the same pattern: when the flag is on, the
        // row gets a listener; when it is off, the row and its divider are hidden.
        if (isPrivacyLinkEnabled()) {
            privacyLayout.setOnClickListener(this);
        }else{
            privacyLayout.setVisibility(View.GONE);
            privacyDivider.setVisibility(View.GONE);
        }
        if (configManager.getBoolConfig(ConfigManager.Configuration.ENABLE_LICENSE_AGREE_MENU_OPTION)) {
            licenseLayout.setOnClickListener(this);
        }else{
            licenseLayout.setVisibility(View.GONE);
            licenseDivider.setVisibility(View.GONE);
        }
        if (configManager.getBoolConfig(ConfigManager.Configuration.ENABLE_OPEN_SOURCE_LICENSES_MENU_OPTION)) {
            openLicenseLayout.setOnClickListener(this);
        }else{
            openLicenseLayout.setVisibility(View.GONE);
            openLicenseDivider.setVisibility(View.GONE);
        }
        
        backImage.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
    }

    /**
     * Has a side effect: fills privacyUrl with the stored URL or the built-in fallback. Once a URL
     * is in place, the result is the privacy menu config flag.
     */
    private boolean isPrivacyLinkEnabled() {
        privacyUrl = SettingsStore.getInstance(this).getPrivacyUrl();
        if (privacyUrl == null || privacyUrl.isEmpty()) {
            privacyUrl = "https://www.vendor.example/us/about/legal/privacy.aspx";
        }
        if (privacyUrl != null && !privacyUrl.isEmpty()) {
            ConfigManager configObj = ConfigManager.getInstance(this);
            if (configObj.getBoolConfig(ConfigManager.Configuration.ENABLE_PRIVACY_LINK_MENU_OPTION)) {
                return( true);
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Taps are matched by view id, and an id not listed here is ignored.
        if (v.getId() == R.id.quick_tour_layout) {
            openQuickTour();
        }
        else if (v.getId() == R.id.help_layout) {
            openHelp();
        }
        else if (v.getId() == R.id.rate_app_layout) {
            rateApp();
        }
        else if (v.getId() == R.id.privacy_layout) {
            openPrivacyPolicy();
        }
        else if (v.getId() == R.id.license_layout) {
            openLicenseAgreement();
        }
        else if(v.getId()== R.id.open_license_layout){
        	openLicenses();
        }
        else if(v.getId() == R.id.back_image){
            finish();
        }
        else if(v.getId() == R.id.about_us_layout){
            openAboutUs();
        }
    }

    /**
     * With MLS enabled it opens the MLS quick tour intent, and otherwise the standard one.
     */
    private void openQuickTour() {
        ConfigManager mgr = ConfigManager.getInstance(this);
        Intent intent;
        if (mgr.isMlsEnabled()) {
            intent = QuaveVexIntents.SHOW_MLS_QUICKTOUR.getIntentObj(this);
        } else {
            intent = QuaveVexIntents.SHOW_QUICKTOUR.getIntentObj(this);
        }
        startActivity(intent);
    }

    /**
     * Fills the template's first placeholder with the package name and the second with
     * product_fullVersion, in that order. Locale.US keeps the formatting independent of device
     * locale. Any exception from parsing or launching is dropped, so the tap does nothing.
     */
    private void openLicenses() {
        String url =  String.format(Locale.US, HelpAndContactActivity.getOpenSourceLicenseUrl(this), 
                this.getPackageName(),
                ProductConfig.getValue(this, "product_fullVersion"));
        try
        {
            Intent serverIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(serverIntent);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Starts from the built-in template and replaces it with osl_url from the global.misc config
     * storage when present. Any exception while reading keeps the built-in value.
     */
    private static final String getOpenSourceLicenseUrl(Context context) {
        String url = "https://www.mobile-vendor.example/mobile/licenselist/license.aspx?pkgname=%1s&version=%2s";
        try {
            ConfigStorage storage = new ConfigStorage(context);
            ConfigFile file = (ConfigFile)storage.getStorage("global.misc");
            url = file.getString("osl_url", url);
        } catch (Exception e) {}
        return url;
    }
    /**
     * Opens the privacy URL only if some activity can resolve the view intent, so with no browser
     * the tap does nothing.
     */
    private void openPrivacyPolicy() {
        privacyUrl = SettingsStore.getInstance(this).getPrivacyUrl();
        if (privacyUrl == null || privacyUrl.isEmpty()) {
            privacyUrl = "https://www.vendor.example/us/about/legal/privacy.aspx";
        }
        if (privacyUrl != null && !privacyUrl.isEmpty()) {
            Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
            if(getPackageManager().queryIntentActivities(privacyIntent,0).size()>0){
                try {
                    startActivity(privacyIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    /**
     * Defaults to the Play Store scheme and message. Either store check switches both the URL
     * scheme and the toast text to the alternate store.
     */
    private void rateApp() {
        int resId = R.string.ws_user_feedback_rate_mms_msg_playstore;
        String baseurl = "market://details?id=";
        // Check if product is from Amazon Store
        if(CommonPhoneUtils.isInstalledFromAmazon(this) || RateTheApp.isAmazonDevice(this)) {
            baseurl = "amzn://apps/android?p=";
            resId = R.string.ws_user_feedback_rate_mms_msg_amazon;
        }
        try {
            String pkgname = this.getPackageName();
            Intent marketIntent;
            marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseurl + pkgname));
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The toast appears only if startActivity returned; a launch failure skips it and is
            // logged below.
            startActivity(marketIntent);
            if(resId != -1) MessageToast.makeText(this, resId, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            if(Logger.isLoggable("HelpAndContactActivity", Log.ERROR))
                Logger.error("HelpAndContactActivity", e.getMessage(), e);
        }
    }

    /**
     * A help URL equal to one of the three listed templates selects the help action, and any other
     * value selects the old help action. A null URL throws in equals and is logged by the catch
     * below.
     */
    private void openHelp() {
        try {
            //conditional in case using dedicated help
            String url = ConfigManager.getInstance(this).getHelpUrl();
            Intent intent;
            if (url.equals("http://www.mobile-vendor.example/mobile/mms/help/android/{0}/default.aspx")
                    || url.equals("http://www.nextqa.mobile-vendor.example/mobile/mms/help/android/{0}/default.aspx")
                    || url.equals("http://www.liveqa.mobile-vendor.example/mobile/mms/help/android/{0}/default.aspx")) {
                intent = IntentFactory.createIntent(this, "mcafee.intent.action.help");
            } else {
                intent = IntentFactory.createIntent(this, "mcafee.intent.action.oldhelp");
            }
            intent.putExtra("HELP_CONTEXT", "menuContext");
            // REORDER_TO_FRONT brings an already running help activity forward instead of starting
            // another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch (Exception e) {
            if(Logger.isLoggable("HelpAndContactActivity", Log.ERROR))
                Logger.error("HelpAndContactActivity", e.getMessage(), e);
        }
    }

    /**
     * Checks that the legal URL resolves before starting it; launch failures and any other
     * exception are logged.
     */
    private void openLicenseAgreement() {
        try {
            Intent legalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(legalUrl));
            if (getPackageManager().queryIntentActivities(legalIntent, 0).size() > 0) {
                try {
                    startActivity(legalIntent);
                } catch (ActivityNotFoundException e) {
                    if (Logger.isLoggable("HelpAndContactActivity", Log.ERROR))
                        Logger.error("HelpAndContactActivity", e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            if (Logger.isLoggable("HelpAndContactActivity", Log.ERROR))
                Logger.error("HelpAndContactActivity", e.getMessage(), e);
        }
    }
    private void openAboutUs(){
        startActivity(IntentFactory.createIntent(this, "com.ixsarix.activities.about_us"));
    }
}
