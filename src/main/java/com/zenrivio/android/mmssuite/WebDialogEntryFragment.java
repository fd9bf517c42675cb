/*
 * Provides the entry tile for the feature: it sets the tile's icon, title and summary from
 * resources and routes a tap according to feature and registration state. If the feature is
 * enabled, a tap shows a help dialog through the DLG_HELP id, and building that dialog also sends
 * a screen report when reporting is enabled. If the feature is off but the user is registered, the
 * disabled action starts. Otherwise phone activation starts, with extras naming the action to
 * resume afterwards.
 */
package com.zenrivio.android.mmssuite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat.AlertDialogBuilder;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.sa.resources.R;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Represents the fragment of Feature
 */
public class WebDialogEntryFragment extends FeatureFragment {
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = context.getString(R.string.feature_sa);
        mAttrIcon = R.drawable.bg_screen_grain;
        mAttrTitle = context.getText(R.string.mms_sa_main_title);
        
        // The disabled icon uses the same drawable as the enabled icon.
        mAttrDisabledIcon = R.drawable.bg_screen_grain;
        mAttrSummary = context.getText(R.string.mms_sa_main_summary);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		hideRightIconForever();
		return view;
	}

	/**
	 * showDialog in takeAction passes this id and onCreateDialog matches it. Any other id gets
	 * null.
	 */
	private static final int DLG_HELP = 1;

	private Dialog buildWebSecurityDialog() {
        
        Context context = null;

        /**
         * Generate Activity Report for this Screen -
         */
        
        if ( getActivity() != null ){
            
            context = getActivity().getApplicationContext();
        }
        
        // The report is sent only while the fragment is attached. reportWebSecurityScreen calls
        // getActivity() again, so this check keeps it from running while detached.
        if ( context != null )
        {
        	reportWebSecurityScreen(context);
        }
        
        
		final AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
		// The dialog is set as non-cancelable. Its close button's listener is what dismisses it.
		builder.setCancelable(false);
		builder.setButton(R.string.btn_close, 1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setTitle(R.string.mms_sa_main_title);
		builder.setMessage(R.string.mms_sa_dialog_help);
		
		return builder.create();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DLG_HELP) {
			return buildWebSecurityDialog();
		}
		return null;
	}
	
	@Override
	public boolean takeAction() {
		if (isFeatureEnable()) {

			showDialog(DLG_HELP);

		} else if (PreferenceReader.getBoolean(getActivity(), "user_registered")) {
			startActivity(mAttrDisabledAction);
		} else {
			Bundle extras = new Bundle();
			// The extra names the action to open once activation finishes. It is stored in
			// mAttrExtras before startActivity so it is already in place when activation starts.
			extras.putString("action_after_activation", "mcafee.vzw.intent.action.main.sa");
			mAttrExtras = extras;
			startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
		}

		// Every branch reports the tap as handled.
		return true;
	}

	/**
	 * reportWebSecurityScreen() 
	 * -
	 * Report screen 
	 */
	private void reportWebSecurityScreen(Context context){
		 
		Context current = getActivity().getApplicationContext();
		ReportSession session = new ReportSessionImpl(current);
		// A report is built and sent only when the session is enabled. All of its fields are fixed
		// strings.
		if (session.isEnabled()) {
			Report report;
			report = ReportFactory.createReport("screen");
			report.putField("screen",  "Web Security - Web Security");
			report.putField("feature", "Security");
			report.putField("userInitiated", "true");
			session.send(report);

			Logger.log("REPORT", "reportScreenWebSecDialogReport");
	    
		}
	}
	 
}
