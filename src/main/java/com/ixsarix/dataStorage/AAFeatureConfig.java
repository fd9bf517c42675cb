/*
 * Maps each app-alert feature to its own bit in the long masks that ConfigManager holds. Enabled
 * and displayed queries test that bit, but only after the EAppAlert component check passes.
 * Premium is decided from the free mask alone.
 */
package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;

public enum AAFeatureConfig implements FeatureConfig {
	/**
	 * Bits 33 to 36 need the long literal 1l, because an int 1<<33 would wrap to 1<<1 and clash
	 * with a lower feature's bit.
	 */
	EPrivacy_Info(1l<<33),
	ELock_Apps(1l<<34),
	EAPP_MODES(1l<<35),
	EMainMenu_Protection(1l<<36),
	EEnabled(0l);
	
	private long lEnumVal;
	
	private AAFeatureConfig(long val) {
		lEnumVal = val;
	}
	
	/**
	 * True only when every bit of lEnumVal is set in val, so a mask that covers part of a
	 * multi-bit value still counts as off.
	 */
	private boolean isFeatureEnabled(long val) {
		return ((val & lEnumVal) == lEnumVal);
	}

	@Override
	public boolean isEnabled(Context context) {
		if (MSSComponentConfig.EAppAlert.isEnabled(context)) {
    		return isFeatureEnabled(ConfigManager.getInstance(context).getCurrentMssEnum());
    	}
		return false;
	}

	@Override
	public boolean isDisplayed(Context context) {
		if (MSSComponentConfig.EAppAlert.isDisplayed(context)) {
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
