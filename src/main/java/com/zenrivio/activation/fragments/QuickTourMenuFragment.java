/*
 * Quick tour entry in a menu. Selecting it logs a report event and launches the MLS quick tour
 * when that is configured, and otherwise the plain quick tour.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class QuickTourMenuFragment extends MenuFragment {
    @Override
    public boolean takeAction() {
        // The event is checked before any branching, so it is logged even when the tour cannot
        // start offline.
        checkReportEvent();
        Context context = getActivity().getApplicationContext();
        // Same flow as the banner's action, but the MLS intent is tagged with 2 and connectivity
        // is checked through isConnected. Offline it shows the timeout toast and starts nothing.
        if(ConfigManager.getInstance(context).isMlsQuickTourShown()){
            if(CommonPhoneUtils.isConnected(getActivity())){
                Intent intent = QuaveVexIntents.SHOW_MLS_QUICKTOUR.getIntentObj(context);
                intent.putExtra("INTENT_EXTRA_MLS_TOUR", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                MessageToast.makeText(getActivity(), getString(R.string.ws_activation_error_timeout),
                        Toast.LENGTH_SHORT).show();
            }
        } else{
            startActivity(QuaveVexIntents.SHOW_QUICKTOUR.getIntentObj(context));    
        }
        return true;
    }
    
    @Override
    protected boolean onPrepareReport(Report report) {
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");	
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "Quick Tour");
        return true;
    }
}
