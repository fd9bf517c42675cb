/*
 * Menu entry whose only behaviour here is filling its report as a user-started header menu action
 * labelled Activity Report.
 */
package com.zenrivio.app;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;

public class ActivityReportMenu extends MenuFragment{
    @Override
    protected boolean onPrepareReport(Report item) {
        item.putField("event", "application_header_context_menu");
        item.putField("feature", "General");
        item.putField("category", "Application");
        item.putField("action", "Header - Context Menu");
        item.putField("interactive", "true");
        item.putField("userInitiated", "true");
        item.putField("label", "Activity Report");
        return true;
    }
}
