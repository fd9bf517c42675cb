/*
 * Hosts the details fragment for one app and listens for privacy reputation changes. It closes
 * itself when that app's package is among the packages removed from privacy reputations.
 */
package com.zenrivio.ap.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.AppPrivacy.callback.PrivacyReputationListener;
import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.resources.R;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.cloudscan.mc20.AppReputation;

import java.util.List;

public class AppDetailsActivity extends BaseActivity 
implements PrivacyReputationListener, ActionBarListener2, ActivityPlugin {

    private String mBlockedApp;
    public final static String START_ACTION = "mcafee.intent.action.ap.appdetails";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	if (getIntent() == null) {
    		return;
    	}
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_details);

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            // During initial setup, plug in the details fragment.
            AppDetailsFragment details = new AppDetailsFragment();
            AppData data = (AppData) getIntent().getSerializableExtra("App_Data");
            // Package name from the serialized AppData extra, or null when the extra is absent.
            mBlockedApp = data != null ? data.pkgName : null;
            // The fragment receives all of the intent's extras, including the AppData.
            details.setArguments(getIntent().getExtras());
            getFragmentManagerEx().beginTransaction().add(R.id.content_app_detail, details).commit();
        }

        AppPrivacyManager apMgr = AppPrivacyManager.getInstance((Context) this);

        if (apMgr != null) {
            // Registered here and unregistered in onDestroy.
            apMgr.registerListener((PrivacyReputationListener) this);
        }
        
        setTitle(getResources().getString(R.string.app_name));
    }

    @Override
    public void onPrivacyReputationChanged(List<AppReputation> melwares) {

    }

    @Override
    public void onPrivacyReputationRemoved(List<String> clearPackages) {
        // Closes the screen once the shown app's package appears in the removed list.
        if (clearPackages.contains(mBlockedApp)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        AppPrivacyManager.getInstance((Context) this).unregisterListener(this);
        super.onDestroy();
    }
}
