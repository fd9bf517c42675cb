/*
 * Shows the third-party apps carried by the launching intent and opens the store page for the one
 * the user taps. onCreate reads an InstallReminderAppList extra, stores its app list in a static
 * field, and gives the same list object to the adapter. onItemClick uses the tapped position as an
 * index into that static list, so the adapter's rows must keep the same order. Tapping a row or
 * Done finishes the screen.
 */
package com.ixsarix.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.appReminder.InstallReminderAppList;
import com.ixsarix.appReminder.ThirdPartyApp;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.List;

public class AppsReminderActivity extends IxsaRixActivity implements AdapterView.OnItemClickListener {


    /**
     * Because the field is static, all instances share it and each onCreate replaces it; position
     * lookups assume it matches the list the visible adapter is showing.
     */
    private static List<ThirdPartyApp> thirdPartyApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_reminder_view);
        setTitle(getString(R.string.ws_acenter_warning_app_install_main));
        Intent intent = getIntent();
        // The extra is required; if it is missing, appList is null and the next line throws.
        InstallReminderAppList appList = intent.getParcelableExtra("com.ixsarix.apps_list");
        thirdPartyApps = appList.getThirdPartyAppList();
        AppListAdapter adapter = new AppListAdapter(getApplicationContext(), this, appList);
        ListView listView = findViewById(R.id.apps_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        Button doneButton = findViewById(R.id.action_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void openPlayStore(int position) {
        ThirdPartyApp app = thirdPartyApps.get(position);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Logger.isLoggable("AppsReminderActivity", Log.DEBUG)) {
            Logger.debug("AppsReminderActivity", "ListItemSelected, index: " + position
                    + " , opening playstore for: " + app.getPackageName());
        }
        // The store URI is the market URL prefix followed by the app's package name.
        intent.setData(Uri.parse(CommonPhoneUtils.getMarketUrl() + app.getPackageName()));
        // The intent is started only if some activity can handle it, so a device with no handler
        // for the URI starts nothing.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        if (list.size() > 0)
            startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openPlayStore(position);
        // The screen finishes whether or not a store activity was started.
        this.finish();
    }
}
