/*
 * Sets up the performance tutorial entry and builds its local help page. The help page hides the
 * data section when the "dm" feature URI is not available.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpTextLoader;
import com.zenrivio.feature.FeatureUri;
import com.zenrivio.unifiedregistration.resources.R;

public class PerformanceTutorialFragment extends TutorialFragment {

	private Context appContext = null;
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		
		mAttrDisabledIcon = R.drawable.ic_battery_booster_disabled;
		mAttrIcon = R.drawable.ic_battery_booster;
		mAttrTitle = context.getText(R.string.tutorial_performance_title);
		mAttrSummary = context.getText(R.string.tutorial_performance_summary);

		appContext = context.getApplicationContext();
	}

	@Override
	protected CharSequence getDialogTitle() {
		return getText(R.string.tutorial_performance_title);
	}
	
	@Override
	protected String getLocalHelpPath() {
		// Availability is checked each time the help path is built, not once at initialization.
		boolean isSupport =
				(new FeatureUri(appContext, 
						"dm").isAvailable());
		StringBuffer css = new StringBuffer();
		if (!isSupport) {
			css.append(".tutorial-feature-optimizedevice-data {display: none;}");
		}

		HelpTextLoader loader = new HelpTextLoader(appContext);
		// css is concatenated directly; string concatenation uses its toString, so an empty buffer
		// adds nothing to the base styles.
		return loader.prepareHelpFile("help_tutorial_optimizedevice.xml", "tutorial-group-optimizedevice", 
				"body{color:#FF52565A; background-color:#FFFFFF;} " +
				"a{word-break:break-all;} " + 
				"a:link{color: #FF00AEEF;} " +
				"a:visited{color: #bdbdbd;}"
				+ css);
	}


}
