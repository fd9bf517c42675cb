/*
 * Sets up the tutorial entry for the web security features, choosing its summary, dialog title and
 * help page from whether the EWiFiProtection and ESiteAdvisor flags are enabled.
 * onInitializeAttributes fills the inherited attribute fields and stores the application context.
 * getDialogTitle and getLocalHelpPath read that context later, so onInitializeAttributes must run
 * before either of them. All three lookups split on the same two flags in the same order: both on,
 * ESiteAdvisor off, or Wi-Fi protection off.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpTextLoader;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.MSSComponentConfig;

/**
* This is TutorialFragment for SiteAdvisor feature
*/
public class SATutorialFragment extends TutorialFragment {
	/**
	 * Application context saved by onInitializeAttributes; it stays null until that call.
	 */
	private Context appContext = null;

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		mAttrFeature = "sa|wp";
		mAttrDisabledIcon = R.drawable.ic_websecurity_disabled;
		mAttrIcon = R.drawable.ic_websecurity;
		mAttrTitle = context.getText(R.string.ws_menu_site_advisor);
		// The summary is worked out once here and stored, so later flag changes don't update it;
		// the title and help path read the flags again on every call.
		mAttrSummary = getSummaryText(context);

		appContext = context.getApplicationContext();
	}

	@Override
	protected CharSequence getDialogTitle() {
		boolean isWiFiEnabled = MSSComponentConfig.EWiFiProtection.isEnabled(appContext);
		boolean isSiteAdvisorEnabled = MSSComponentConfig.ESiteAdvisor.isEnabled(appContext);
		// Both features on gives the SiteAdvisor welcome title. SiteAdvisor being off, including
		// both off, switches to the wp title to match the summary and help content.
		if (isWiFiEnabled && isSiteAdvisorEnabled) {
			return appContext.getText(R.string.ws_welcome_sa_1);
		} else if (!isSiteAdvisorEnabled) {
			return appContext.getText(R.string.ws_welcome_wp_1);
		} else if (!isWiFiEnabled) {
			return appContext.getText(R.string.ws_welcome_sa_1);
		} else {
			return "";
		}
	}

	@Override
	protected String getLocalHelpPath() {
		boolean isWiFiEnabled = MSSComponentConfig.EWiFiProtection.isEnabled(appContext);
		boolean isSiteAdvisorEnabled = MSSComponentConfig.ESiteAdvisor.isEnabled(appContext);
		HelpTextLoader help = new HelpTextLoader(appContext);
		// Each branch loads the same help file and group and differs only in the CSS, which hides
		// two of the three blocks: both flags on leaves the .tutorial-websecurity-sa-wp block,
		// ESiteAdvisor off leaves the wp block, and Wi-Fi off leaves the sa block.
		if (isWiFiEnabled && isSiteAdvisorEnabled) {
			return help.prepareHelpFile("help_tutorial_websecurity.xml", "tutorial-group-websecurity",
					"body{color:#FF52565A; background-color:#FFFFFF;} " +
							"a{word-break:break-all;} " +
							"a:link{color: #FF00AEEF;} " +
							"a:visited{color: #bdbdbd;} " +
							".tutorial-websecurity-sa{display: none;} " +
							".tutorial-websecurity-wp{display: none;}");
		} else if (!isSiteAdvisorEnabled) {
			return help.prepareHelpFile("help_tutorial_websecurity.xml", "tutorial-group-websecurity",
					"body{color:#FF52565A; background-color:#FFFFFF;} " +
							"a{word-break:break-all;} " +
							"a:link{color: #FF00AEEF;} " +
							"a:visited{color: #bdbdbd;} " +
							".tutorial-websecurity-sa-wp{display: none;} " +
							".tutorial-websecurity-sa{display: none;}");
		} else if (!isWiFiEnabled) {
			return help.prepareHelpFile("help_tutorial_websecurity.xml", "tutorial-group-websecurity",
					"body{color:#FF52565A; background-color:#FFFFFF;} " +
							"a{word-break:break-all;} " +
							"a:link{color: #FF00AEEF;} " +
							"a:visited{color: #bdbdbd;} " +
							".tutorial-websecurity-sa-wp{display: none;} " +
							".tutorial-websecurity-wp{display: none;}");
		} else {
			return null;
		}
	}

	/**
	 * Reads both flags through the passed context because appContext is not yet set when
	 * onInitializeAttributes calls this.
	 */
	private CharSequence getSummaryText(Context context) {
		boolean isWiFiEnabled = MSSComponentConfig.EWiFiProtection.isEnabled(context.getApplicationContext());
		boolean isSiteAdvisorEnabled = MSSComponentConfig.ESiteAdvisor.isEnabled(context.getApplicationContext());
		if (isWiFiEnabled && isSiteAdvisorEnabled) {
			return context.getText(R.string.ws_menu_site_advisor_wifi_protection_sub);
		} else if (!isSiteAdvisorEnabled) {
			return context.getText(R.string.ws_menu_wifi_protection_sub);
		} else if (!isWiFiEnabled) {
			return context.getText(R.string.ws_menu_site_advisor_sub);
		} else {
			return "";
		}
	}
};
