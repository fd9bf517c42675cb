package com.zenrivio.app;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;

/**
 * Reports the same header context menu event as AboutMenu, labelled Activity Report.
 */
public class ActivityReportMenu extends MenuFragment{
    @Override
    protected boolean onPrepareReport(Report item) {
        item.put("event", "application_header_context_menu");
        item.put("feature", "General");
        item.put("category", "Application");
        item.put("action", "Header - Context Menu");
        item.put("interactive", "true");
        item.put("userInitiated", "true");
        item.put("label", "Activity Report");
        return true;
    }
}
