/*
 * Supplies the navigation drawer's item listener, which maps each menu id to an activity launch,
 * then closes the drawer and reports the selection as handled. Settings is tracked as a screen
 * view before it opens. Help and manage-subscription open URLs read from ConfigManager: help in
 * the in-app web view, and manage-subscription through a generic ACTION_VIEW intent. The
 * protect-more item acts only when hasProtectMore is true. In that case it sends an analytics
 * event, marks the slider as shown, launched and visible in settings, and starts the slider
 * activity.
 */
package com.zenrivio.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.alvavo.cdc.ui.CDCSliderActivity;
import com.zenrivio.analytics.Analytics;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.navigation.NavigationMenu;
import com.zenrivio.navigation.NavigationMenuFragment;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class VZWNavigationMenuFragment extends NavigationMenuFragment {

    @Override
    public NavigationMenu.OnItemSelectedListener createMenuListener() {
        return new NavigationMenu.OnItemSelectedListener() {
            @Override
            public boolean onItemSelected(MenuItem menuItem) {
                // An id that matches no branch still reaches the drawer close and returns true.
                if (menuItem.getItemId() == R.id.nav_settings) {
                    new Analytics().trackScreen(getActivity(), "Settings");
                    startActivity(IntentFactory.getIntent(getContext(), "mcafee.intent.action.settings"));
                } else if (menuItem.getItemId() == R.id.nav_help_contact) {
                    openHelpPage();
                } else if (menuItem.getItemId() == R.id.nav_device_info) {
                    startActivity(QuaveVexIntents.SHOW_DEVICEINFO_ACTIVITY.getIntentObj(getContext()));
                } else if (menuItem.getItemId() == R.id.nav_about_us) {
                    startActivity(QuaveVexIntents.SHOW_ABOUT_US.getIntentObj(getContext()));
                } else if (menuItem.getItemId() == R.id.nav_manage_sub) {
                    String url = ConfigManager.getInstance(getActivity()).getStringConfig(ConfigManager.Configuration.VZW_MANAGE_SUBSCRIPTION_URL);
                    // Uri.parse gets whatever string the config holds for this key.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else if (menuItem.getItemId() == R.id.nav_protect_more) {
                    if (hasProtectMore()) {
                        sendProtectMoreAnalytics();
                        Intent VZWOneClickCdcSliderIntent = new Intent(getActivity(), CDCSliderActivity.class);
                        // setFlags replaces any existing flags with SINGLE_TOP, and addFlags then
                        // adds NEW_TASK on top of it.
                        VZWOneClickCdcSliderIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        VZWOneClickCdcSliderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        VerizonSettings.getInstance(getActivity()).setCdcSliderShown(true);
                        VerizonSettings.getInstance(getActivity()).setCdcSliderLaunched(true);
                        VerizonSettings.getInstance(getActivity()).setCdcSliderVisible(true);
                        startActivity(VZWOneClickCdcSliderIntent);
                    }
                }
                drawer.closeDrawer();
                return true;
            }
        };
    }

    private void sendProtectMoreAnalytics() {
        AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.PROTECT_MORE_DEVICES_CLICKED,
                getString(R.string.protect_more_hamburger_menu_trigger),
                null, getString(R.string.application_dashboard_report));
    }

    @Override
    protected boolean hasProtectMore() {
        return VerizonSettings.getInstance(getActivity()).isProtectMoreEnabled();
    }

    /**
     * Opens the configured help URL in the in-app web view, passing the URL and the help title as
     * extras named url and title.
     */
    private void openHelpPage() {
        String url = ConfigManager.getInstance(getActivity()).getStringConfig(ConfigManager.Configuration.HELP_URL);
        Intent intent = QuaveVexIntents.IN_APP_WEB_VIEW.getIntentObj(getActivity().getApplicationContext());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("title", getString(R.string.menu_help));
        startActivity(intent);
    }
}
