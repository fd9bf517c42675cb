/*
 * A context-menu entry that, when chosen, opens the screen named by its action and describes
 * itself for reporting as the Settings item of the application header menu.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.ContextMenuFragment;
import com.zenrivio.report.Report;

/**
 * Settings menu implementation.
 */
public class SettingsMenu extends ContextMenuFragment {

    @Override
    public boolean takeAction() {
        checkReportEvent();

        // With no action set, nothing is launched and false is returned; REORDER_TO_FRONT brings
        // an existing instance of the target activity forward instead of stacking a new one.
        if (action != null) {
            try {
                Activity activity = getActivity();
                Intent i = IntentFactory.createIntent(activity, action);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(i);
                return true;
            } catch (Exception e) {
                if (Logger.isLoggable("SettingsMenu", Log.DEBUG)) {
                    Logger.debug("SettingsMenu", "onMenuItemSelected", e);
                }
            }
        }

        return false;
    }

    @Override
    protected boolean onPrepareReport(Report report) {
        // These fields fill the report as a user-initiated header context-menu event labelled
        // Settings; returning true accepts the report.
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "Settings");

        return true;
    }

}
