/*
 * Maps the two VSM features to bits 27 and 28 of ConfigManager's shared long masks. The EVSM
 * component check gates the enabled and displayed results, and the free mask alone decides
 * premium.
 */
package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;

public enum VSMFeatureConfig implements FeatureConfig {
	EScan_Now(1l<<27),
	ESafe_Dial(1l<<28),
	EEnabled(0l);
	
	private long lEnumVal;
	
	private VSMFeatureConfig(long val) {
		lEnumVal = val;
	}
	
	private boolean isFeatureEnabled(long val) {
		return ((val & lEnumVal) == lEnumVal);
	}

	@Override
	public boolean isEnabled(Context context) {
		if (MSSComponentConfig.EVSM.isEnabled(context)) {
    		return isFeatureEnabled(ConfigManager.getInstance(context).getCurrentMssEnum());
    	}
		return false;
	}

	@Override
	public boolean isDisplayed(Context context) {
		if (MSSComponentConfig.EVSM.isDisplayed(context)) {
    		return isFeatureEnabled(ConfigManager.getInstance(context).getMssDisplayEnum());
    	}
		return false;		
	}

	@Override
	public boolean isPremium(Context context) {
		long freefeatures = ConfigManager.getInstance(context).getMssFreeEnum();
		// A feature is premium unless all of its bits are in the free mask. With a free mask of
		// 1l<<27, EScan_Now is free and ESafe_Dial is premium.
		return ((freefeatures & lEnumVal) != lEnumVal);
	}
}
