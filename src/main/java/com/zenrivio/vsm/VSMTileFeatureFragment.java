/*
 * Describes the security-scan tile: its feature URI, title and icon from resources, the security
 * category and a fixed target intent action. During attribute initialization it stores extras
 * naming the same action as the one to run after activation. The tip icon is the pro badge only
 * for a non-paid user when the feature is premium.
 */
package com.zenrivio.vsm;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.vsm.resources.R;

public class VSMTileFeatureFragment extends TileFeatureFragment {

    @Override
    public String getFeatureUri(Context context) {
        return context.getString(R.string.feature_vsm_mainpage);
    }

    @Override
    public CharSequence getTileTitle(Context context) {
        return context.getString(R.string.securityscan_string);
        
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.ic_virus_scan;
    }
    
    @Override
    public FeatureCategory getFeatureCategory() {        
        return FeatureCategory.FEATURE_CATEGORY_SECURITY;
    }   
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        Bundle extras = new Bundle();
        extras.putString("action_after_activation", "mcafee.intent.action.main.av");
        mAttrExtras = extras;        
    }
    @Override
    public int getTileTipIcon(Context context) {
    	// Paid users get no badge even for premium features, and non-premium features get none
    	// either.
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
