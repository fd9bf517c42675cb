/*
 * Declares a menu entry that opens the device info activity, with a title, an icon and a GA trail
 * extra. The entry is placed just after the settings entry, and its report carries fixed
 * context-menu fields.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class DeviceInfoFragment extends MenuFragment {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        
        menuTitle = context.getText(R.string.menu_deviceinfo);
        menuIcon = R.drawable.ws_menu_info_details;
        // Example: if menu_settings is 500, both the order and the menu id are 600, so the entry
        // sorts after settings.
        menuOrder = context.getResources().getInteger(R.integer.menu_settings) + 100;
        menuId = menuOrder;
        mAttrIntent = QuaveVexIntents.SHOW_DEVICEINFO_ACTIVITY.toString();
        
        Bundle extras = new Bundle();
        extras.putString("ga_data_trail", "DeviceInfoFragment");
        mAttrExtras = extras;
    }

    @Override
    protected boolean onPrepareReport(Report report) {
        // Fills fixed report fields and returns true; the label matches the ga_data_trail extra.
        report.putField("event", "device_info_context_menu");
        report.putField("feature", "Security");
        report.putField("category", "Application");
        report.putField("action", "DeviceInfo - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "DeviceInfoFragment");
        
        return true;
    }
}
