/*
 * Adds an options-menu entry that opens the available-subscriptions activity and passes a tracking
 * extra with this fragment's name. The entry sits 100 places after the settings menu position. Its
 * id equals that order, so onPrepareOptionsMenu can find it again to toggle its visibility. It
 * also fills in the report fields sent for the header context menu.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

public class SubscriptionInfoMenuFragment extends MenuFragment {

    @Override
    protected void onInitializeAttributes(final Context aContext) {
        super.onInitializeAttributes(aContext);

        menuTitle = aContext.getText(R.string.ws_payment_sub_info);
        menuIcon = R.drawable.ws_menu_info_details;

        menuOrder = aContext.getResources().getInteger(R.integer.menu_settings) + 100;

        // The id must match the value used in findItem below.
        menuId = menuOrder;

        mAttrIntent = QuaveVexIntents.SHOW_AVAILABLE_SUBSCRIPTIONS_ACTIVITY.toString();
        Bundle extras = new Bundle();
        extras.putString("ga_data_trail", "SubscriptionInfoMenuFragment");
        mAttrExtras = extras;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu aMenu) {
        super.onPrepareOptionsMenu(aMenu);

        MenuItem item = aMenu.findItem(menuId);
        if (item != null) {
            // Only shown to registered users outside MSSB mode
            boolean isRegistered = PreferenceReader.getBoolean(getActivity(), "user_registered");
            // The user_registered preference is read each time the menu is prepared, so the
            // entry's visibility follows the current state.
            item.setVisible((!ConfigManager.getInstance(getActivity()).isMssb()) && isRegistered);
        }
    }

    @Override
    protected boolean onPrepareReport(final Report aReport) {
        aReport.putField("event", "application_header_context_menu");
        aReport.putField("feature", "General");
        aReport.putField("category", "Application");
        aReport.putField("action", "Header - Context Menu");
        aReport.putField("interactive", "true");
        aReport.putField("userInitiated", "true");
        aReport.putField("label", "Subscription");

        // Returning true after filling the fields marks the report as ready to send.
        return true;
    }
}
