/*
 * Menu entry that opens a privacy policy page in an external viewer. onPrepareOptionsMenu reads
 * the URL from SettingsStore, or a built-in default when that is null or empty, and shows the item
 * only when ENABLE_PRIVACY_LINK_MENU_OPTION is on. takeAction then opens whatever URL that step
 * stored.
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
import com.zenrivio.wsstorage.SettingsStore;

import java.util.List;

public class PrivacyMenu extends MenuFragment {
    private String url;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Activity activity = getActivity();
        // Without an activity there is no context for settings or config, so the menu is left
        // untouched and super is skipped too.
        if (activity == null) {
            return;
        }
        super.onPrepareOptionsMenu(menu);

    	MenuItem item = menu.findItem(menuId);
    	if (item != null) {
    	    url = SettingsStore.getInstance(getActivity()).getPrivacyUrl();
    	    if (url == null || url.isEmpty()) {
    	        url = "https://www.vendor.example/us/about/legal/privacy.aspx";
            }
            ConfigManager cfg = ConfigManager.getInstance(activity.getApplicationContext());
    		item.setVisible(url != null && !url.isEmpty()
    		        && cfg.getBoolConfig(ConfigManager.Configuration.ENABLE_PRIVACY_LINK_MENU_OPTION));
    	}
    }

	@Override
	public boolean takeAction() {
		Activity activity = getActivity();
        // url is set only in onPrepareOptionsMenu, so until that has run, takeAction does nothing
        // and returns false.
        if (activity != null && url != null && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            // Launches only when some activity resolves ACTION_VIEW for the URL; a launch that
            // still fails is logged and reported as false.
            if (apps.size() > 0) {
    			try {
    				startActivity(intent);
    				return true;
    			} catch (ActivityNotFoundException e) {
    				Logger.warn("PrivacyMenu", e.toString());
    			}
    		}
        }
		return false;
	}

}
