/*
 * Adds a one-click download entry to the options menu, placed 300 after the settings item and
 * using its order as its id. Each time the menu is prepared, the item is looked up by that id and
 * its visibility is recomputed on the UI thread from registration, config flags, license expiry
 * and license type. When uptrade conditions hold, takeAction launches the uptrade flow and reports
 * the event; otherwise it falls back to the base action.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.PermissionRequester;

public class OneClickDownloadMenuFragment extends MenuFragment
{
    protected MenuItem menuItem = null;
    
    @Override
    protected void onInitializeAttributes(Context context)
    {
        super.onInitializeAttributes(context);
        menuTitle = context.getText(R.string.one_click_menu_text);
        // Example: if menu_settings were 100, the order and the id would both be 400, and
        // onPrepareOptionsMenu finds the item by that same number.
        menuOrder = context.getResources().getInteger(R.integer.menu_settings) + 300;
        menuId = menuOrder;
        menuIcon = R.drawable.ws_one_click;
        
        Bundle extras = new Bundle();
        extras.putInt("mcafee.intent.action.ixsarix.oneclickdownload_extra_trigger", 2);
        mAttrExtras = extras;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // findItem gives null if the menu lacks this id, and updateMenuVisibility then does
        // nothing.
        menuItem = menu.findItem(menuId);
        updateMenuVisibility();

    }
    
    @Override
    public boolean takeAction()
    {
        LicenseManager licenseManager = new LicenseManager(getActivity());
        // Uptrade is taken when it is supported and the license type is 2, or whenever uptrade in
        // an active subscription is enabled, whatever the license type; these same conditions make
        // the item visible.
        if ((ConfigManager.getInstance(getActivity()).getBoolConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED) && licenseManager.getLicenseType() == 2)
            || ConfigManager.getInstance(getActivity()).getBoolConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)) {
            PermissionRequester.launchUptrade(getActivity());
            // After the uptrade launch this returns true without calling super.takeAction.
            checkReportEvent();
            return true;
        }
        
        return super.takeAction();
    }
    
    @Override
    protected boolean onPrepareReport(Report report)
    {
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "One click download");
        return true;
    }
    
    protected void updateMenuVisibility()
    {
        if (menuItem != null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LicenseManager licenseManager = new LicenseManager(getActivity());
                        // result is the milliseconds left on the license; it is zero or negative
                        // once the expiry time has passed, so an expiry 5000 ms ahead gives 5000.
                        long expiredTime = licenseManager.getExpiryTime(); 
                        long nowTime = System.currentTimeMillis();
                        long result = expiredTime - nowTime;
                        boolean isRegistered = PreferenceReader.getBoolean(activity, "user_registered");
                        boolean enableOneClickDownload = ConfigManager.getInstance(activity).getBoolConfig(ConfigManager.Configuration.ONECLICK_DOWNLOAD_ENABLED);

                        boolean upgradeConditionOne = ConfigManager.getInstance(activity).getBoolConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED);
                        boolean upgradeInActiveUser = ConfigManager.getInstance(activity).getBoolConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION);
                        
                        if (Logger.isLoggable("OneClickDownloadMenuFragment", Log.DEBUG)) {
                            Logger.debug("OneClickDownloadMenuFragment", "the config is + " + enableOneClickDownload);
                            Logger.debug("OneClickDownloadMenuFragment", "the expired time from now is + " + result);
                        }

                       // Because && binds tighter than ||, the item shows only for registered
                       // users and then when one-click is enabled with time left, uptrade is
                       // supported with license type 2, or active-subscription uptrade is enabled.
                       // Example: registered, one-click enabled, expired 1000 ms ago, with no
                       // uptrade flags, gives a result of -1000 and the item is hidden.
                       menuItem.setVisible(isRegistered &&
                               (enableOneClickDownload && result > 0 ||
                                      (upgradeConditionOne && licenseManager.getLicenseType() == 2)|| upgradeInActiveUser
                               ));
                    }
                });
            }
        }
        
    }

}
