/*
 * Tutorial entry for the security scan feature. It sets fixed icons and texts, uses the scan title
 * for the dialog, and builds the help page from the security-scan group of its help XML with the
 * shared link and body styling; no sections are hidden.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpTextLoader;
import com.zenrivio.unifiedregistration.resources.R;

/**
* This is class to define tutorial fragment for vsm scan
*/
public class VSMTutorialFragment extends TutorialFragment {

	private Context appContext = null;
	
	public VSMTutorialFragment() {
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		mAttrDisabledIcon = R.drawable.vsm_mss_scan_disabled;
		mAttrIcon = R.drawable.vsm_mss_scan;
		mAttrTitle = context.getText(R.string.securityscan_string);
		mAttrSummary = context.getText(R.string.ws_menu_vsm_scan_sub);
		
		// getLocalHelpPath builds its HelpTextLoader from this field, so it depends on
		// onInitializeAttributes having run.
		appContext = context.getApplicationContext();
	}

	@Override
	protected CharSequence getDialogTitle() {
		// Read from the fragment's own resources rather than the cached context.
		return getText(R.string.securityscan_string);
	}

	@Override
	protected String getLocalHelpPath() {
		HelpTextLoader help = new HelpTextLoader(appContext);
		return help.prepareHelpFile("help_tutorial_securityscan.xml", "tutorial-group-securityscan", 
				"body{color:#FF52565A; background-color:#FFFFFF;} " +
				"a{word-break:break-all;} " +
				"a:link{color: #FF00AEEF;} " +
				"a:visited{color: #bdbdbd;}");
	}

};
