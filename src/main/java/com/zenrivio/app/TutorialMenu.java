/*
 * Adds a tutorial entry to a context menu when the configuration allows it, and when the entry is
 * chosen opens the tutorial screen for the fragment's tutorialContext.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.ContextMenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.wsstorage.ConfigManager;

public class TutorialMenu extends ContextMenuFragment {
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// When the tutorial option is off, the superclass never builds the menu, so no entry
		// appears.
		ConfigManager config = ConfigManager.getInstance(getActivity());
		boolean showTutorialIntent = config.isTutorialOptionShown();
        if (showTutorialIntent) {
        	super.onCreateOptionsMenu(menu, inflater);
        }
    }

	@Override
	public boolean takeAction() {
		// checkReportEvent is called before the null check, even when tutorialContext is null and
		// nothing opens.
		this.checkReportEvent();
		boolean success = false;
		if (null != tutorialContext) {
	        try {
	        	final Activity activity = getActivity();
	        	Intent intent = IntentFactory.createIntent(activity, "mcafee.intent.action.tutorial");
	        	intent.putExtra("TUTORIAL_CONTEXT", tutorialContext);
	        	// REORDER_TO_FRONT brings a running tutorial activity forward instead of stacking
	        	// another copy. Any exception is logged at debug level, and takeAction returns
	        	// false.
	        	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        	activity.startActivity(intent);
	        	success = true;
	        }
	        catch (Exception ex) {
	        	if (Logger.isLoggable("TutorialMenu", Log.DEBUG)) {
	        		Logger.d("TutorialMenu", "onMenuItemSelected", ex);
	        	}
            }
		}
		return success;
	}

	@Override
	protected boolean onPrepareReport(Report report) {
		report.putField("event","application_header_context_menu");
		report.putField("feature","General");
		report.putField("category","Application");
		report.putField("action","Header - Context Menu");
		report.putField("interactive","true");
		report.putField("userInitiated","true");
		report.putField("label","Tutorial");
		return true;
	}
}
