/*
 * Supplies the Wi-Fi protection tile: its title, feature URI, icon, tip badge, category and where
 * a tap leads. The target action depends on isSafeWifiEnabled, which needs both the WiFiprotection
 * config flag and granted location permissions; enabled users go to the main screen, others to
 * settings. The tile declares location permissions, and once they are granted it broadcasts that
 * fact and replays its own click.
 */
package com.zenrivio.wifi.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.wifi.LocationPermissions;
import com.zenrivio.android.storage.SettingsStorage;
import com.zenrivio.wifi.config.WifiConfigProvider;
import com.zenrivio.wifisecurity.resources.R;

public class WiFiSecurityTileFragment extends TileFeatureFragment
{

	@Override
	protected void onInitializeAttributes(Context ctx) {
        super.onInitializeAttributes(ctx);
    }

	@Override
	public String getFeatureUri(Context context) {
		return context.getString(R.string.feature_wp);
	}
	

	@Override
	public CharSequence getTileTitle(Context context) {
		return context.getString(R.string.mms_wifi_main_title);
	}
	
	

    @Override
    public void onClick(View view) {
        // The extras are set before super.onClick so the base tile handling sees them.
        mAttrExtras = getFeatureCommonBundle(
        		"SAFE_WEB",
        		"mcafee.vzw.intent.action.main.sa");

        super.onClick(view);
    }
    
    @Override
    public int getTileIcon(Context context)
    {
    	// Premium features show the normal icon only to paid users.
    	if(!isFeaturePremium() || isPaidUser(context))
    	{
    		return R.drawable.ic_safe_wifi;
    	}
    	return R.drawable.bg_screen_grain;
    }
	
    @Override
    public String getTargetIntent(Context context) 
    {
    	if(isSafeWifiEnabled())
    		return "mcafee.intent.action.main.wp";
    	else
    		return "mcafee.intent.action.settings.wp";
    }

    @Override
    public FeatureCategory getFeatureCategory()
    {
    	return FeatureCategory.FEATURE_CATEGORY_SECURITY;
    }

    @Override
    public boolean takeAction()
    {
        // When no fragment class is set, the tile falls back to the intent action chosen by
        // getTargetIntent.
        if(mAttrFragmentClass == null)
        {
        	mAttrIntent = getTargetIntent(getContext());
        }

        Analytics analy = new Analytics();
        analy.reportFeature(getActivity(), "Safe Wi-Fi");
        return super.takeAction();
    }
    
	@Override
	public int getTileTipIcon(Context context) 
	{
		// Zero means no tip icon; only unpaid users of a premium feature get the badge.
		int defIcon = 0;
		if(!isPaidUser(context))
		{
			if(isFeaturePremium())
        	{
        		defIcon = R.drawable.ic_pro;
        	}
		}
		
		return defIcon;
	}
	
	@Override
	public String[] getPermissions() {
		return LocationPermissions.getPermissions();
	}

	@Override
	public void onPermissionsGranted() {
		// After the broadcast, the original click is repeated so the grant continues the tap that
		// asked for it.
		getContext().sendBroadcast(new Intent("com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED"));
		onClick(getView());
	}
	
	public boolean isSafeWifiEnabled() {
		boolean enabled = false;
		
		Context context = getContext();
		// A detached fragment has no context, and both it and a missing config count as disabled.
		if(context != null){
			SettingsStorage config = WifiConfigProvider.getInstance(context);
			if(config != null){
				boolean enabledByConfig = config.getBoolean("WiFiprotection", false);
				enabled = enabledByConfig && !LocationPermissions.isPermissionMissing(context);
			}
		}
		
		return enabled;
	}

	@Override
	public boolean showEmptyView() {
		return false;
	}
}
