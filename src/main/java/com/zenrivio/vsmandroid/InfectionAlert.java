/*
 * Shows the threat list as an infection alert screen. onCreate sets the shared isCreated flag, can
 * add a subtitle, hides the scan summary part and reports a screen view. The banner switches to a
 * no-threats text when the inherited threats list is empty. The report name and a false summary
 * flag are also supplied.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.resources.R;

public class InfectionAlert extends ThreatListView implements ActivityPlugin{
    public static int infectionAlertCount=0;
    private static boolean isCreated = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Logger.isLoggable("InfectionAlert", Log.DEBUG)) {
            Logger.debug("InfectionAlert", "InfectionAlert.onCreate " + this);
        }
        // The flag is static, so it is shared by all instances and set on each creation.
        isCreated = true;
        if (Customization.getInstance(this).isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SHOW_SUB_TITLE)) {
            setTitle(getTitle() + " :: " + getString(R.string.vsm_str_infection_alert));
        }
        findViewById(R.id.id_ods_summary_part).setVisibility(View.GONE);
        // appContext is inherited, and the screen view is reported only when it has been set.
        if (appContext != null) {
            reportScreenView(appContext);
        }
    }
    
    @Override
    protected void updateBannerText() {
        super.updateBannerText();
        // This runs after the superclass sets the banner, so for an empty list the no-threats text
        // replaces whatever the superclass wrote.
        if (threats.size() == 0) {
            ((TextView) findViewById(R.id.id_banner_title)).setText(getResources().getString(R.string.vsm_str_no_threats_found));
        }
    }
    
    @Override
    protected String getReportName () {
        return "Security Scan - Infection Alert";
    }
    
    protected boolean isSummaryVisible () {
        return false;
    }
    
    /**
     * Report screen view
     */
    private void reportScreenView(Context context) {
        // Uses the same screen name that getReportName returns, with the feature set to
        // "Security".
        ReportFactory.reportScreen(context, "Security Scan - Infection Alert", "Security", null, Boolean.TRUE, null);
        Logger.debug("REPORT", "reportScreenInfectionAlert");
    }
   

    
}
