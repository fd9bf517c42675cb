package com.zenrivio.vsm.config;

import android.content.Context;

/**
 * Base class for environment-specific customization. Subclasses supply the
 * custom overrides.
 */
public abstract class Customization {

	/**
	 * Shared instance returned by getInstance. A subclass instance assigned here before the first
	 * getInstance call is returned instead of the default.
	 */
	protected static Customization instance;

	/**
	 * Returns the instance of the class. If an instance of this class is not
	 * found a default instance is created.
	 * 
	 * @param context
	 * @return The Customization
	 */
	public static synchronized Customization getInstance(Context context) {
		if (instance == null) {
			instance = new DefaultCustomization(context);
		}
		return instance;
	}

	/**
	 * The context is not kept here. Any setup a subclass needs goes in initialize.
	 */
	protected Customization(Context context) {
		// Do Nothing
	}

	/**
	 * Performs platform-specific initialization of the customization.
	 * 
	 * @param context
	 */
	public abstract void initialize(Context context);

	/**
	 * Get the customized string based on the key
	 * 
	 * @param key
	 *            The Key
	 * @return The String
	 */
	public abstract String getString(CustomizedString key);

	/**
	 * Allows for enabling and disabling of custom features.
	 * 
	 * @param key
	 *            The Key
	 * @return true for an enabled feature. false for a disabled feature.
	 */
	public abstract boolean isFeatureEnabled(CustomizedFeature key);

	/**
	 * Each key carries a fallback value that getDefault returns to subclasses.
	 */
	public enum CustomizedString {
		URL_HELP(""),
		URL_UPGRADE(""),
		URL_CHECK_UPGRADE("http://www.vendor.example"),
		AUTHORITY_STATUS("com.zenrivio.mss.statusprovider"),
		ACTION_PRVOIDER_CHANGED("com.zenrivio.mss.provider.changed"),
		ACTION_STOP_SCAN("mcafee.mss.intent.action.stopscan");

		private final String mDefault;

		private CustomizedString(String defaultValue) {
			mDefault = defaultValue;
		}

		protected String getDefault() {
			return mDefault;
		}
	}

	/**
	 * Each feature pairs a single-bit id with a default on/off state. Every id in this list is a
	 * distinct power of two, so a new entry should take an unused bit.
	 */
	public enum CustomizedFeature {
		FEATURE_CHECK_EULA(0x00000001, false),
		FEATURE_SHOW_DLG_FIRST_UPDATE_PROMPT(0x00000002, false),
		FEATURE_SHOW_MENU_EULA_ON_ABOUT(0x00000004, false), /* Eula menu in the about tab */
		FEATURE_SHOW_MENU_HELP_ON_MAIN(0x00000008, false), /* Help in the main overflow menu */
		FEATURE_SHOW_TRAY_ICON_ALWAYS(0x00000010, false), /* Always show the tray icon */
		FEATURE_SHOW_BTN_OAS_STATUS_ON_MAIN(0x00000020, false), /* OAS status button in the main page */
		FEATURE_SHOW_BTN_BACK_ON_SCANUPDATE(0x00000040, false), /* Back button in the scan/update page */
		FEATURE_SHOW_IMG_CO_BRANDING(0x00000080, false), /* Co-branding image in the scan/update page */
		FEATURE_SUPPORT_CONTENT_PROVIDER(0x00000200, false), /* Status provider / Content Provider */
		FEATURE_SUPPORT_SCHEDULE_UPGRADE(0x00000400, false),
		FEATURE_SUPPORT_CHECK_UPGRADE(0x00000800, false),
		FEATURE_SHOW_SUB_TITLE(0x00001000, false), // Add this for show title in sub page
		FEATURE_SUPPORT_MESSAGE_SCAN(0x00002000, true),
		FEATURE_SILENTLY_UPDATE_IN_FIRST_RUN(0x00004000, false), /* For EULA and first update. */
		FEATURE_EXIT_IN_REBOOT_IF_EULA_NOT_ACCEPT(0x00008000, false), /*
																		 * For
																		 * quiting
																		 * when
																		 * eula
																		 * not
																		 * accpet
																		 * when
																		 * reboot
																		 */
		FEATURE_SUPPORT_CLOUD_SCAN(0x00010000, false),
		FEATURE_SUPPORT_MULTIPLE_DETECTED(0x00020000, false),
		FEATURE_DELETE_PACKAGE_AUTOMATICALLY(0x00040000, true),
		FEATURE_DELETE_PUP_PACKAGE_AUTOMATICALLY(0x00080000, false), /*
																		 * If this property set to true,
																		 * it means whenever user chooses to
																		 * uninstall PUP, it will delete the pup
																		 * package automatically, instead of
																		 * popuping a dialog allowing user to choose
																		 */
		FEATURE_SUPPORT_QUARANTINE(0x00200000, false); /*
														 * Determine whether
														 * Quarantine feature is
														 * supported
														 */

		private final int mId;
		private final boolean mDefault;

		private CustomizedFeature(int Id, boolean defaultValue) {
			mId = Id;
			mDefault = defaultValue;
		}

		protected int getId() {
			return mId;
		}

		protected boolean getDefault() {
			return mDefault;
		}
	}
}
