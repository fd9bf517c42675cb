package com.zenrivio.sm;

import android.content.Context;

import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.android.mmssuite.SAComponentHolder;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.vsm.config.ConfigStore;

public class StatusUtils {

	private static final String TAG =StatusUtils.class.getSimpleName();
	
	
	/**
	 * @param context
	 * @return  returns the Protection status of SA
	 */
	public static int getProtectionStatus(Context context) {
			// 2 means SA is not enabled. Otherwise an unset "protection" setting reads as off,
			// giving 0.
			if(!OverallStatusComponent.saEnabled) {
					return 2;
			}
			SAComponentHolder smsTextRep=SAStorageAgent.getSettingsStorage(context);
			return smsTextRep.getBoolean("protection", false) ?1:0;
	}
	
	/**
	 * @param context
	 * @return returns the privacy status of AA
	 */
	public static int getPrivacyStatus(Context context) {
		if(!OverallStatusComponent.aaEnabled) {
			return 2;
		}

		return AppPrivacyManager.getInstance(context).isProtectionEnabled() ?1:0;

	}

	/**
	 * @param context
	 * @param configReader
	 * @return returns the OAS status of VSM
	 */

	public static int getOasStatus(Context context, ConfigStore configReader) {
		// configReader is read only when VSM is enabled, so it may be null otherwise. An unset
		// OasSwitch counts as on, giving 1.
		if(!OverallStatusComponent.vsmEnabled) {
			return 2;
		}
		return configReader.getBoolean("SETTINGS", "OasSwitch", true) ?1:0;
	}

	/**
	 * Pairs each config key with an item number. isKnownSettingKey matches only the key string.
	 */
	public enum Keys {
		si("OssInterval", 301),
		sa("OssScanAction",308),
		sc("OssScanCompress",311),
		ui("OsuInterval",401),
		oas("OasSwitch",212);

		private final String mSettingKey;
		private final int mSettingItem;
		private Keys(String strSettingKey, int nSettingItem)
		{
			mSettingKey = strSettingKey;
			mSettingItem = nSettingItem;
		}
		public String getSettingKey()
		{
			return mSettingKey;
		}
		public int getSettingItem()
		{
			return mSettingItem;
		}
	}

	/**
	 * @param settingKey
	 * @return whether the key is one of the known setting keys
	 */
	public static boolean isKnownSettingKey(String settingKey)
	{
		// Matching is exact and case-sensitive. A null key never matches and returns false.
		for (Keys k: Keys.values())
		{
			if (k.getSettingKey().equals(settingKey))
				return true;
		}
		return false;
	}

}
