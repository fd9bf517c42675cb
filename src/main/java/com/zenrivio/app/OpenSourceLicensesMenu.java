/*
 * Opens the open source licenses page in a browser. Its URL comes from a template in stored
 * configuration, with the package name and the full product version filled in. The menu item's
 * visibility follows a configuration flag. Selecting it records a usage event described by
 * onPrepareReport.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Locale;

/**
 * This class implements Open Source Licenses menu handler.
 */
public class OpenSourceLicensesMenu extends MenuFragment {
    /**
     * Tag for logs
     */
    private static final String TAG = "OpenSourceLicensesMenu";

    @Override
    public boolean takeAction() {
        checkReportEvent();
        Activity context = getActivity();
        if (context != null) {
            String url = getOslUrl(context);
            // The arguments fill the template's two placeholders in order; the 1 and 2 in %1s and
            // %2s are minimum widths, not argument positions. For example, package x.y and version
            // 1.2 give pkgname=x.y&version=1.2. Locale.US keeps the formatting independent of the
            // device language.
            String formattedUrl = String.format(Locale.US, url,
                    context.getPackageName(),
                    ProductConfig.getString(context, "product_fullVersion"));
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(formattedUrl));
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.warn(TAG, "takeAction()", e);
            }
        }
        // Returns true even when no app could open the URL; that failure is only logged.
        return true;
    }

    /**
     * Reads osl_url from the global.misc storage, and a missing key yields the built-in template.
     * Any exception, such as a failed cast or a storage error, falls back to the same template.
     */
    private static final String getOslUrl(Context context) {
        try {
            ConfigStorage config = new ConfigStorage(context);
            ConfigFile cfgFile = (ConfigFile) config.getStorage("global.misc");
            return cfgFile.getString("osl_url", "https://www.helpsite.example/mobile/licenselist/license.aspx?pkgname=%1s&version=%2s");
        } catch (Exception e) {
            Logger.warn(TAG, "getOslUrl()", e);
        }
        return "https://www.helpsite.example/mobile/licenselist/license.aspx?pkgname=%1s&version=%2s";
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        FragmentActivity context = getActivity();
        // With no activity attached, configuration cannot be read, so the menu is left as it is.
        if (context == null) {
            return;
        }
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(menuId);
        if (menuItem != null) {
            ConfigManager config = ConfigManager.getInstance(context);
            menuItem.setVisible(config.getBoolConfig(ConfigManager.Configuration.ENABLE_OPEN_SOURCE_LICENSES_MENU_OPTION));
        }
    }

    @Override
    protected boolean onPrepareReport(Report report) {
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "Open Source");
        return true;
    }

}
