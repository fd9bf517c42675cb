package com.ixsarix.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixsarix.appReminder.InstallReminderAppList;
import com.ixsarix.appReminder.ThirdPartyApp;

import java.util.Locale;
import java.util.Map;

/**
 * The rows of the install reminder: one per app of the list, showing its name in the device's
 * language (else any name it has, else its package name).
 */
public class AppListAdapter extends BaseAdapter {

    private final Activity activity;
    private final InstallReminderAppList appList;

    public AppListAdapter(Context context, Activity activity, InstallReminderAppList appList) {
        this.activity = activity;
        this.appList = appList;
    }

    @Override
    public int getCount() {
        return appList.getThirdPartyAppList().size();
    }

    @Override
    public ThirdPartyApp getItem(int position) {
        return appList.getThirdPartyAppList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(nameOf(getItem(position)));
        return row;
    }

    private static String nameOf(ThirdPartyApp app) {
        Map<String, String> names = app.getAppName();
        if (names != null && !names.isEmpty()) {
            String name = names.get(Locale.getDefault().getLanguage());
            return name != null ? name : names.values().iterator().next();
        }
        return app.getPackageName();
    }
}
