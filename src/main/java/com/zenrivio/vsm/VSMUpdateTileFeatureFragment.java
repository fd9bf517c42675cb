/*
 * Describes the virus-update tile, which targets the same feature URI and intent action as the
 * scan tile but has its own title and icon. On click it builds the common feature bundle for
 * SCAN_INFO with an extra flag and stores it as the attribute extras before the base click handler
 * runs, then tracks a Scan Info screen view. The tip icon follows the same paid and premium rules
 * as the scan tile.
 */
package com.zenrivio.vsm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.vsm.resources.R;

public class VSMUpdateTileFeatureFragment extends TileFeatureFragment {

    @Override
    public String getFeatureUri(Context context) {
        return context.getString(R.string.feature_vsm_mainpage);
    }

    @Override
    public CharSequence getTileTitle(Context context) {
        return context.getString(R.string.virus_update_string);
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.bg_screen_grain;
    }
    
    @Override
    public void onClick(View v) {
        Context appContext = getActivity();
        Bundle extras = getFeatureCommonBundle("SCAN_INFO", "mcafee.intent.action.main.av");
        extras.putBoolean("true", true);
        // Assigned before super.onClick, so the base handler already sees this bundle in
        // mAttrExtras.
        mAttrExtras = extras;
        super.onClick(v);
        Analytics analytics = new Analytics();
        //report screen
        analytics.trackScreen(appContext, "Scan Info");
    }
    
    @Override
    public FeatureCategory getFeatureCategory() {        
        return FeatureCategory.FEATURE_CATEGORY_SECURITY;
    }   
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);             
    }

    @Override
    public int getTileTipIcon(Context context) {
    	if(isPaidUser(context)){
    		return 0;
    	}else if (isFeaturePremium()){
    		return R.drawable.ic_pro;
    	}
    	return 0;
    }
    
    @Override
    public String getTargetIntent(Context context) {
        return "mcafee.intent.action.main.av";
    }
    
    @Override
    public boolean showEmptyView(){
        return false;
    }
	
}
