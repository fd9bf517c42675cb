/*
 * Shows a fixed list of feature rows. Each row is hidden when its feature configuration says it is
 * not displayed. Otherwise its FeatureImage gets a tick or a cross, depending on whether the
 * feature is enabled. onCreate sets the title from DataStorage, inflates the layout, then calls
 * setFeatureState once per row with the row's layout id and the FeatureConfig that governs it.
 */
package com.ixsarix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;

public class LimitedFeaturesListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DataStorage ds = DataStorage.getInstance(getApplicationContext());
		setTitle(ds.getAppTitle());
		
		setContentView(R.layout.features_limited);
		
		setFeatureState(R.id.BackupLayout, WSFeatureConfig.EMainMenu_BackupData);
		setFeatureState(R.id.AALayout, MSSComponentConfig.EAppAlert);
		setFeatureState(R.id.VSMLayout, MSSComponentConfig.EVSM);
		setFeatureState(R.id.CSFLayout, MSSComponentConfig.ECSF);
		
		setFeatureState(R.id.RestoreLayout, WSFeatureConfig.EMainMenu_Restore);
		setFeatureState(R.id.UploadMediaLayout, WSFeatureConfig.EMainMenu_UploadMedia);
		setFeatureState(R.id.LocateLayout, WSFeatureConfig.ETrack_Location);
		setFeatureState(R.id.TrackLayout, WSFeatureConfig.ETrack_SIM);
		setFeatureState(R.id.LockLayout, WSFeatureConfig.ELock_Device);
		setFeatureState(R.id.WipeLayout, WSFeatureConfig.EMainMenu_SecurePhone);
		setFeatureState(R.id.SALayout, MSSComponentConfig.ESiteAdvisor);
		// SALayout is passed twice, and setFeatureState only ever sets GONE and never VISIBLE, so
		// the row stays hidden if either config is not displayed; when both are displayed, the
		// image reflects this second call.
		setFeatureState(R.id.SALayout, MSSComponentConfig.EWiFiProtection);
		setFeatureState(R.id.WearLayout, MSSComponentConfig.EWear);
	}
	
	public void setFeatureState(int layoutId, FeatureConfig config)
	{
		// When the config is displayed, the row must contain a child with id FeatureImage, since
		// the image calls below use the lookup result directly.
		View v = findViewById(layoutId);
		if (!config.isDisplayed(getApplicationContext()))
			v.setVisibility(View.GONE);
		else
		{
			ImageView img = v.findViewById(R.id.FeatureImage);
			
			if (config.isEnabled(getApplicationContext()))
				img.setImageResource(R.drawable.ws_feature_tick);
			else
				img.setImageResource(R.drawable.ws_feature_cross);
		}
		
	}

}
