/*
 * Defines a feature entry that opens the store page for com.zenrivio.mmi. The entry shows only
 * when the com.android.vending package is present, the app was not installed from Amazon, and the
 * remote MMC_PAGE flag is on. For license types 0 and 1, the remaining license days must also be
 * within DISPLAY_MMI_TIME_IN_DAYS.
 */
package com.zenrivio.mmc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.List;

public class MMCMainEntryFragment extends StatusFeatureFragment {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = "mmc";
        mAttrTitle = context.getText(R.string.mmc_module_name);
        mAttrSummary = context.getText(R.string.mmc_module_summary);
        mAttrLayout = R.layout.feature_plain_fragment;
        mAttrIntent = "com.zenrivio.mmc.mmcMainView";

    }

    @Override
    protected boolean isFeatureVisible() {
    	
    	if(this.isPackageInstalled(getActivity(), "com.android.vending") && 
 				!CommonPhoneUtils.isInstalledFromAmazon(getActivity()))
    	{
    	
	    	//before showing the feature check if the remote config is enabled or disabled
			ConfigManager cm = ConfigManager.getInstance(getActivity().getApplicationContext());
			// getBoolConfig returns a boxed Boolean, and it must be non-null to be unboxed on the
			// next line.
			Boolean mmcConfig = cm.getBoolConfig(ConfigManager.Configuration.MMC_PAGE);
			if(!mmcConfig.booleanValue())
				return mmcConfig;
			// else check for days left
			// license types 0 and 1 only show the entry when the remaining days are within the configured limit
			FeatureConfig features = new LicenseManager(getActivity());
			int license = features.getLicenseType();
			if(license == 0 || license == 1)
			{
				int days = cm.getIntConfig(ConfigManager.Configuration.DISPLAY_MMI_TIME_IN_DAYS);
				// For example, with a limit of 7 days, 7 remaining days shows the entry and 8
				// hides it.
				if(getRemainingDays(features) <= days)
					return true;
				return false;
			}
			return true;	// any other license type always shows the entry
    	}
    	
		
    	return false;
    	
    }
    
    /**
     * Partial days round up, so anything from 1 ms to 24 h left gives 1, and 24 h plus 1 ms gives
     * 2. An expiry at or before now also gives 1, so an expired license falls within any limit of
     * 1 day or more.
     */
    private long getRemainingDays(FeatureConfig features) {
    	
    	long remainingDays = 0;
    	long expiryTime = features.getExpiryTime();
    	long currentTime = System.currentTimeMillis();
    	long milliseconds = expiryTime - currentTime;
    	// The int product 86,400,000 stays below the int limit before it is widened to long.
    	long DAY_IN_MLLI = 24*60*60*1000;
    	if(0 < milliseconds) {
    		remainingDays = (milliseconds+DAY_IN_MLLI-1)/(DAY_IN_MLLI);
    	}else {
    		remainingDays = 1;
    	}
    	return remainingDays;
    }
    

    @Override
    public boolean takeAction() {
    	Activity activity = getActivity();
    	FeatureConfig features = new LicenseManager(getActivity());
    	isPackageInstalled(activity.getApplicationContext(), "com.zenrivio.mmi");
    	features.getLicenseType();
		
    	// open play store
    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenrivio.mmi")));
    	
    	return true;
    }
    
    /**
     * Scans every installed application and matches on its processName. Any exception from the
     * package manager leaves the result false.
     */
    private boolean isPackageInstalled(Context ctxt, String packageName)
    {
    	boolean bInstalled = false;
    	try{
	    		PackageManager pm = ctxt.getPackageManager(); 
				List<ApplicationInfo> l = pm.getInstalledApplications(0);
				for(int i=0;i<l.size();i++)			 
				{
					if((l.get(i).processName).equals(packageName))
					{
						bInstalled = true;
						break;
					}
				}
	    	}catch(Exception e)
	    	{
	    		
	    	}
    	return bInstalled;
    }

}
