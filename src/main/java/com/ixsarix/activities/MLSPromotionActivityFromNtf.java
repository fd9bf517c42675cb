/*
 * Promotion screen opened from a notification: it records promo stage 2, goes full screen without
 * a title bar, and finishes when the threat service reports any threats.
 */
package com.ixsarix.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.SettingsStore;

public class MLSPromotionActivityFromNtf extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SettingsStore.getInstance(this).setPromoStage(2);
        // Window features must be requested before content is added, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState); 
		int threatCount = getThreatCount();
		if (threatCount > 0)
		{
			finish();
		}
		setContentView(R.layout.activity_mlspromo_from_ntf);   

    }
    public int getThreatCount(){
		ThreatManager manager=getThreatManager();
		// Returns -1 when the threat service is unavailable; that value does not trigger finish in
		// onCreate.
		return manager==null?-1:manager.getThreatCount();
	}
	
	public ThreatManager getThreatManager(){
		return (ThreatManager)SdkManager.getInstance(this).getService("sdk:ThreatMgr");
	}
}
