/*
 * Maps each CSF feature to a bit in ConfigManager's shared long masks, using bits 29 to 32. It
 * answers enabled and displayed queries by testing that bit once the ECSF component check allows
 * it, and premium queries from the free mask.
 */
package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;

public enum CSFFeatureConfig implements FeatureConfig {
	EYes_List(1l<<29),
	ENo_List(1l<<30),
	EBlock_Texts(1l<<31),
	EBlocked_Log(1l<<32),
	/**
	 * EEnabled has mask 0, so (val & 0) == 0 holds for any val and isPremium is always false. Its
	 * isEnabled therefore reduces to the ECSF component check.
	 */
	EEnabled(0l);
	
	private long lEnumVal;
	
	private CSFFeatureConfig(long val) {
		lEnumVal = val;
	}
	
	private boolean isFeatureEnabled(long val) {
		return ((val & lEnumVal) == lEnumVal);
	}

	@Override
	public boolean isEnabled(Context context) {
		if (MSSComponentConfig.ECSF.isEnabled(context)) {
    		return isFeatureEnabled(ConfigManager.getInstance(context).getCurrentMssEnum());
    	}
		return false;
	}

	@Override
	public boolean isDisplayed(Context context) {
		if (MSSComponentConfig.ECSF.isDisplayed(context)) {
    		return isFeatureEnabled(ConfigManager.getInstance(context).getMssDisplayEnum());
    	}
		return false;		
	}

	@Override
	public boolean isPremium(Context context) {
		long freefeatures = ConfigManager.getInstance(context).getMssFreeEnum();
		return ((freefeatures & lEnumVal) != lEnumVal);
	}
}
