/*
 * Adds a Help entry to the header context menu, but only when the configuration turns it on.
 * Selecting it opens a help screen for the fragment's current helpContext. takeAction compares the
 * configured online help URL with three fixed templates: a match opens the newer help screen, and
 * any other URL opens the older one. The chosen intent carries the context as an extra.
 * onPrepareReport fills in the analytics fields for this menu tap.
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

/**
 * This class implements a Help menu item which launches the online help.
 */
public class HelpMenu extends ContextMenuFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Display Help option only if it is turned on in the configuration
        if (ConfigManager.getInstance(getActivity()).isHelpOptionShown()) {
            // The superclass menu creation runs only when the configuration shows the Help option;
            // otherwise this override adds nothing to the menu.
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean takeAction() {
        checkReportEvent();

        // With no help context there is nothing to open, so the method skips straight to returning
        // false, meaning the selection was not handled.
        if (helpContext != null) {
            try {
                // Known online help URLs use the new help screen, any other URL the old one
                Activity activity = getActivity();
                String onlineHelpFileURL = ConfigManager.getInstance(activity).getMmsOnlineHelpFile();

                Intent intent;
                // Only an exact, case-sensitive match of one of these three templates, including
                // the literal {0} placeholder, picks the new help screen. A URL that differs even
                // by a trailing slash falls through to the old screen.
                if (onlineHelpFileURL.equals("http://www.helpsite.example/mobile/mms/help/android/{0}/default.aspx") ||
                        onlineHelpFileURL.equals("http://www.nextqa.helpsite.example/mobile/mms/help/android/{0}/default.aspx") ||
                        onlineHelpFileURL.equals("http://www.liveqa.helpsite.example/mobile/mms/help/android/{0}/default.aspx")) {
                    intent = IntentFactory.create(activity, "mcafee.intent.action.help");
                } else {
                    intent = IntentFactory.create(activity, "mcafee.intent.action.oldhelp");
                }

                intent.putExtra("HELP_CONTEXT", helpContext);
                // REORDER_TO_FRONT brings an already running help activity forward instead of
                // stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (Logger.isLoggable("HelpMenu", Log.DEBUG)) {
                    Logger.debug("HelpMenu", "onMenuItemSelected", ex);
                }
            }
        }
        return false;
    }

    @Override
    protected boolean onPrepareReport(Report report) {
        // Returning true after filling the fields tells the caller the report is prepared; the
        // values describe a user-initiated Help tap in the header context menu.
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "Help");
        return true;
    }
}
