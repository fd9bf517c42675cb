/*
 * Sets up the tutorial entry for the "csf" feature and chooses its text by platform version. Below
 * KITKAT it uses the strings that mention texts; from KITKAT on it uses the no-texts variants. The
 * title, summary, dialog title and help CSS all branch on the same version check, so they stay
 * consistent with each other.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.os.Build;

import com.zenrivio.help.HelpTextLoader;
import com.zenrivio.unifiedregistration.resources.R;

public class CSFTutorialFragment extends TutorialFragment {

	private Context appContext = null;
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = "csf";
		mAttrDisabledIcon = R.drawable.ic_block_calls_disabled;
		mAttrIcon = R.drawable.ic_block_calls;

		// KITKAT is API 19: an API 18 device gets ws_menu_csf, and an API 19 or newer device gets
		// ws_menu_csf_no_texts.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mAttrTitle = context.getText(R.string.ws_menu_csf);
            mAttrSummary = context.getText(R.string.ws_menu_csf_sub);
        } else {
            mAttrTitle = context.getText(R.string.ws_menu_csf_no_texts);
            mAttrSummary = context.getText(R.string.ws_menu_csf_sub_no_texts);
        }
		
		appContext = context.getApplicationContext();
	}

	@Override
	protected CharSequence getDialogTitle() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return getText(R.string.ws_welcome_csf_1);
        } else {
            return getText(R.string.ws_welcome_csf_with_no_sms_1);
        }
	}
	
	@Override
	protected String getLocalHelpPath() {
		StringBuffer css = new StringBuffer();
		// Exactly one class is hidden. API 19 and newer hide the low-version section, and older
		// devices hide the high-version section.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			css.append(" .tutorial-feature-csf-low-version{display:none;}");
		} else {
			css.append(" .tutorial-feature-csf-high-version{display:none;}");
		}
		
		HelpTextLoader loader = new HelpTextLoader(appContext);
		return loader.prepareHelpFile("help_tutorial_csf.xml", "tutorial-group-csf", 
				"body{color:#FF52565A; background-color:#FFFFFF;} " +
				"a{word-break:break-all;} " + 
				"a:link{color: #FF00AEEF;} " + 
				"a:visited{color: #bdbdbd;}" +
				css.toString());
	}
	
}
