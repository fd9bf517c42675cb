/*
 * Gives each WS feature a bit from 0 to 26 in ConfigManager's long masks, below the bits used by
 * the VSM, CSF and app-alert enums. Enabled and displayed require the EWS component check, the
 * feature's bit in the current or display mask, and every attached FeatureRestriction to be
 * satisfied in that order. Premium also defers to the component, and toLong exposes the raw bit.
 */
package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.utils.FeatureRestriction;
import com.zenrivio.utils.SdkVersionRestriction;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.utils.RestrictionFactory;

public enum WSFeatureConfig implements FeatureConfig {
	ELock_Device(1l<<0),
	EMugshot(		1l<<1, RestrictionFactory.mugshot()),
	ELock_Sim(1l<<2),
	ETrack_SIM(1l<<3),
	ETrack_BuddyNotification(1l<<4),
	ETrack_Location(1l<<5),
	EWipe_PIM(1l<<6),
	EWipe_Email(1l<<7),
	EBackup_Contacts(1l<<8),
	EBackup_Calendar(1l<<9),
	EBackup_Sms(	1l<<10),
	EBackup_CallLogs(1l<<11),
	EFound_Device(1l<<12),
	EBackup_Videos(1l<<13),
	ERestore_Contacts(1l<<14),
	ERestore_Calendar(1l<<15),
	ERestore_Sms(	1l<<16,SdkVersionRestriction.create(19, true)),
	ERestore_CallLogs(1l<<17),
	ERestore_Photos(1l<<18),
	ERestore_Videos(1l<<19),
	ESystem_PlainTextCommands(1l<<20),
	EMainMenu_SecurePhone(1l<<21),
	EMainMenu_Tracking(	1l<<22),
	EMainMenu_BackupData(	1l<<23),
	EMainMenu_UploadMedia(	1l<<24),
	EMainMenu_Restore(	1l<<25),
	EOnDeviceTransation(1l<<26),
	EEnabled(0l);

	private long lEnumVal;
	/**
	 * Stays null for features built with the one-argument constructor, and supports() treats that
	 * the same as having no restrictions.
	 */
	private FeatureRestriction[] restrictions=null;

	private WSFeatureConfig(long val) {
		lEnumVal = val;
	}
	
	private WSFeatureConfig(long val, FeatureRestriction... restrictions) {
		lEnumVal = val;
		this.restrictions = restrictions;
	}

	public boolean isFeatureEnabled(long val) {
		return ((val & lEnumVal) == lEnumVal);
	}

	@Override
	public boolean isEnabled(Context context) {
		if (MSSComponentConfig.EWS.isEnabled(context)) {
    		return isFeatureEnabled(ConfigManager.getInstance(context).getCurrentMssEnum()) && supports(context);
    	}
		return false;
	}

	/**
	 * Uses the mask ConfigManager holds for the given appId instead of the current one, and
	 * applies only the component check and the bit test.
	 */
	public boolean isEnabled(Context context, int appId) {
		if (MSSComponentConfig.EWS.isEnabled(context, appId)) {
    		return isFeatureEnabled(ConfigManager.getInstance(context).getApplicationEnum(appId));
    	}
		return false;
	}

	@Override
	public boolean isDisplayed(Context context) {
		if (MSSComponentConfig.EWS.isDisplayed(context)) {
    		return isFeatureEnabled(ConfigManager.getInstance(context).getMssDisplayEnum())
    				&& supports(context);
    	}
		return false;
	}

	@Override
	public boolean isPremium(Context context) {
		// If the EWS component itself is premium, every feature is premium. Otherwise a feature is
		// free only when all of its bits appear in the free mask.
		if (!MSSComponentConfig.EWS.isPremium(context)) {
    		// check if the feature is not part of free
    		long freefeatures = ConfigManager.getInstance(context)
    				.getMssFreeEnum();
    		if(((freefeatures & lEnumVal) == lEnumVal)){
    			return false;
    		}else{
    			return true;
    		}
    	}
		return true;
	}
	
	/**
	 * Stops at the first restriction that is not satisfied. Both a null array and an empty varargs
	 * array yield true.
	 */
	private boolean supports(Context context){
		if (restrictions != null) {
			for (FeatureRestriction r : restrictions) {
				if (!r.isSatisfied(context)) {
					return false;
				}
			}
		}
	    return true;
	}

	public long toLong(){
		return lEnumVal;
	}
}
