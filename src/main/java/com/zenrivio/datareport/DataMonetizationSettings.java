/*
 * Supplies data monetization settings on top of a preference store, overriding two string keys and
 * one boolean key with values derived from ConfigManager, and offers static readers for the
 * datam.cfg config file. Whether the gaid string is returned depends on
 * getBoolean("gaid_allowed"), which compares the origin country with the configured list of
 * allowed countries.
 */
package com.zenrivio.datareport;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.ContextPrefStorage;
import com.zenrivio.wsstorage.ConfigManager;

public class DataMonetizationSettings extends ContextPrefStorage
{
	public enum SwitchConfig 
	{
		DISABLED,
		ENABLED
	};
	
	public enum MainscreenConfig 
	{
		DISABLED,
		ENABLED
	};
	
	public enum NotificationConfig 
	{
		DISABLED,
		IMPORTANT,
		CRITICAL
	};
	
	public enum WidgetConfig 
	{
		DISABLED,
		GREEN,
		ORANGE
	};
	
	/**
	 * Each DISABLED constant is the ordinal of its enum's first value, so all four are 0.
	 */
	public static final int SWITCH_DISABLED  	    = SwitchConfig.DISABLED.ordinal();
	public static final int MAINSCREEN_DISABLED     = MainscreenConfig.DISABLED.ordinal();
	public static final int NOTIFICATION_DISABLED   = NotificationConfig.DISABLED.ordinal();
	public static final int WIDGET_DISABLED 		= WidgetConfig.DISABLED.ordinal();
	public static final Boolean DEFAULT_GAID_ALLOWED = false;
	
	public static String readString(Context context, String key, String defVal)
	{
		// Builds a new ConfigStorage on each call and casts its datam.cfg storage to ConfigFile.
		return ((ConfigFile) new ConfigStorage(context).getStorage("datam.cfg")).getString(key, defVal);
    }
	
	public static int readInt(Context context, String key, int defVal)
	{
		return ((ConfigFile) new ConfigStorage(context).getStorage("datam.cfg")).getInt(key, defVal);
    }
	
	@Override
	public String getString(String key, String defVal) {
        
        switch (key) {
            case "gaid":
                // When the gaid is not allowed, the caller's default is returned instead of the
                // stored value.
                if (!getBoolean("gaid_allowed", DEFAULT_GAID_ALLOWED)) {
                    return defVal;
                }
                break;
            case "origin_country":
                // The origin country always comes from ConfigManager, never from this store.
                return ConfigManager.getInstance(getContext())
                .getStringConfig(ConfigManager.Configuration.ORIGIN_COUNTRY);
        }

		return super.getString(key, defVal);
	}
    
    @Override   
    public boolean getBoolean(String key, boolean defVal) {
        
        switch (key) {
            case "gaid_allowed":
                ConfigManager configManager = ConfigManager.getInstance(getContext());
                
                String originCountry = configManager
                        .getStringConfig(ConfigManager.Configuration.ORIGIN_COUNTRY);
                
                // Without a known origin country the gaid is never allowed.
                if (TextUtils.isEmpty(originCountry)) {
                    return false;
                }
                else {
                    String includeCountiresString = configManager
                            .getStringConfig(ConfigManager.Configuration.IS_GAID_ALLOWED);
                    
                    // Case-insensitive substring match: an origin of "gb" against the list "US,GB"
                    // gives true.
                    return includeCountiresString.toLowerCase()
                                    .contains(originCountry.toLowerCase());
                    
                }
        }
        
        return super.getBoolean(key, defVal);
    }
	
	protected DataMonetizationSettings() {
		super((Context)null, (String)null);
	}
}
