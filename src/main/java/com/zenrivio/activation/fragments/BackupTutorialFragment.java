/*
 * Sets up the tutorial entry tied to the backup and restore features, including its icons, titles
 * and styled local help page. When the "user_registered" preference is not true, a tap starts
 * phone activation with trigger id 2 and the backup action to follow. License changes likewise
 * keep the entry clickable and enabled for unregistered users. Both view creation and license
 * changes refresh the activate-now reminder.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.help.HelpTextLoader;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.unifiedregistration.resources.R;
import com.ixsarix.utils.QuaveVexIntents;

public class BackupTutorialFragment extends TutorialFragment {

	private Context appContext = null;
	public BackupTutorialFragment() {
		super();		
	}
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// Three feature keys joined by '|'.
		mAttrFeature = "ws.view.secure|ws.view.restore|ws.view.backup";
		mAttrDisabledIcon = R.drawable.bg_screen_grain;
		mAttrIcon = R.drawable.bg_screen_grain;
		mAttrTitle = context.getText(R.string.ws_menu_manage_data_with_wipe);
		mAttrSummary = context.getText(R.string.ws_menu_manage_data_with_wipe_sub);

		appContext = context.getApplicationContext();
	}

	@Override
	protected CharSequence getDialogTitle() {
		return getText(R.string.ws_welcome_popup_manage_data_header);
	}
	
	@Override
	protected String getLocalHelpPath() {
		HelpTextLoader loader = new HelpTextLoader(appContext);
		return loader.prepareHelpFile("help_tutorial_backup.xml", "tutorial-group-backup", 
				"body{color:#FF52565A; background-color:#FFFFFF;} " + 
				"a{word-break:break-all;} " +
				"a:link{color: #FF00AEEF;} " +
				"a:visited{color: #bdbdbd;}");
	}

	@Override
    public boolean takeAction() {
		if (PreferenceReader.getBoolean(getActivity(), "user_registered") == true) {
		    return super.takeAction();
		} else {
		    // mAttrExtras is replaced before the activation action is started. It names trigger 2
		    // and the backup action to run after activation.
		    Bundle extras = new Bundle();
            extras.putInt("trigger_id", 2);
            extras.putString("action_after_activation",
                    "mcafee.intent.action.main.backup");
            mAttrExtras = extras;
            return startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }
    }
    
    @Override
    public void onLicenseChanged() {
        if (PreferenceReader.getBoolean(getActivity(), "user_registered") == true) {
            super.onLicenseChanged();
        } else {
            // Unregistered users bypass the base license handling, so the entry stays tappable and
            // leads to activation rather than following the license state.
            setClickable(true);
            setEnabled(true);
            updatePremium();
        }
        setActivateNowReminder();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActivateNowReminder();
    }
}
