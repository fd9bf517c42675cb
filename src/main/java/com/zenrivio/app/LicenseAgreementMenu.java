/*
 * Shows a license agreement menu item only when its configuration flag is set. On selection it
 * opens the legal page in whatever app handles web links, and reports whether that launch
 * happened.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.List;

public class LicenseAgreementMenu extends MenuFragment {

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        
        Activity context = getActivity();
        // With no activity attached there is no context to read configuration from, so the menu is
        // left untouched.
        if (context == null) { return; }
        
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(menuId);
        if (menuItem != null) {
            ConfigManager config = ConfigManager.getInstance(context.getApplicationContext());
            menuItem.setVisible(config.getBoolConfig(ConfigManager.Configuration.ENABLE_LICENSE_AGREE_MENU_OPTION));
        }
        
    }

    @Override
    public boolean takeAction() {
    
        Activity context = getActivity();
        if (context != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://www.vendor.example/consumer/en-us/legal.html"));
            PackageManager packageManager = context.getPackageManager();
            // Querying for handlers first means the method returns false without trying to launch
            // when no app can open the page.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

            if (list.size() > 0) {
                try {
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Logger.warn("LicenseAgreementMenu", e.toString());
                }
            }
        }
        return false;
    }
}
