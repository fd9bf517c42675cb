/*
 * Tutorial entry for the wearable feature. It uses the same drawable for the enabled and disabled
 * icons, the wearable title for the dialog, and the wearable group of its help XML with the shared
 * styling.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpTextLoader;
import com.zenrivio.unifiedregistration.resources.R;

/**
* This is class to define tutorial for wearable
*/
public class WearTutorialFragment extends TutorialFragment {

	private Context appContext = null;
	
	public WearTutorialFragment() {
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		mAttrDisabledIcon = R.drawable.bg_screen_grain;
		mAttrIcon = R.drawable.bg_screen_grain;
		mAttrTitle = context.getText(R.string.wear_main_title);
		mAttrSummary = context.getText(R.string.ws_menu_Wearable_sub);
		
		// getLocalHelpPath builds its HelpTextLoader from this field, so it relies on this
		// assignment.
		appContext = context.getApplicationContext();
	}

	@Override
	protected CharSequence getDialogTitle() {
		// Read from the fragment's own resources rather than the cached context.
		return getText(R.string.wear_main_title);
	}

	@Override
	protected String getLocalHelpPath() {
		HelpTextLoader help = new HelpTextLoader(appContext);
		return help.prepareHelpFile("help_tutorial_wearable.xml", "tutorial-group-wearable", 
				"body{color:#FF52565A; background-color:#FFFFFF;} " +
				"a{word-break:break-all;} " +
				"a:link{color: #FF00AEEF;} " +
				"a:visited{color: #bdbdbd;}");
	}

};
