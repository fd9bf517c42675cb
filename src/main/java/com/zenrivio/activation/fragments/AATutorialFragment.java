/*
 * Sets up the tutorial entry for the privacy feature and builds its local help page.
 * onInitializeAttributes sets the icons, title and summary and keeps the application context.
 * getLocalHelpPath then uses that context to query license features. It appends CSS that hides the
 * help sections for features the license does not enable.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.os.Build;

import com.zenrivio.help.HelpTextLoader;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.unifiedregistration.resources.R;

public class AATutorialFragment extends TutorialFragment {

	/**
	 * Null until onInitializeAttributes runs; getLocalHelpPath passes it to LicenseManager and
	 * HelpTextLoader.
	 */
	private Context appContext = null;
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrDisabledIcon = R.drawable.ic_appprivacy_disabled;
		mAttrIcon = R.drawable.ic_appprivacy;
		mAttrTitle = context.getText(R.string.privacy_string);
		mAttrSummary = context.getText(R.string.ws_menu_appalert_sub);

		appContext = context.getApplicationContext();
	}

	@Override
	protected CharSequence getDialogTitle() {
		return getText(R.string.privacy_string);
	}
	
	@Override
	protected String getLocalHelpPath() {
		// The profile section needs both a manufacturer string that differs from the one checked
		// and the "mm" license feature. Failing either hides it.
		boolean isSupportMM = !Build.MANUFACTURER.equals("Amazon")&&
				(new LicenseManager(appContext).isFeatureEnabled("mm"));
		boolean isSupportLP = 
				(new LicenseManager(appContext).isFeatureEnabled("la"));
		
		// Each unsupported feature adds one display:none rule. With both features off, both
		// sections are hidden, and with both on the buffer stays empty.
		StringBuffer css = new StringBuffer();
		if (!isSupportMM) {
			css.append(" .tutorial-privacy-setting-profile{display:none;}");
		}

		if (!isSupportLP) {
			css.append(" .tutorial-privacy-lock-unlock-apps{display:none;}");
		}

		HelpTextLoader loader = new HelpTextLoader(appContext);
		return loader.prepareHelpFile("help_tutorial_privacy.xml", "tutorial-group-privacy", 
				"body{color:#FF52565A; background-color:#FFFFFF;} " +
				"a{word-break:break-all;} " + 
				"a:link{color: #FF00AEEF;} " +
				"a:visited{color: #bdbdbd;}"
				+css.toString());
	}
}
