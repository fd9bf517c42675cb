/*
 * Sets up the tutorial entry tied to the lock, location and mugshot features.
 * onInitializeAttributes records two flags that later choose the summary text and the CSS that
 * hides help sections. lightweightMode is set when the config manager's isKindleFire reports true.
 * mugshotDisabled is set when the license lacks the mugshot feature. Taps and license changes from
 * users whose "user_registered" preference is not true lead to phone activation with trigger id 1
 * and the lock action to follow.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.help.HelpTextLoader;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

public class MDTutorialFragment extends TutorialFragment {

	/**
	 * Both flags start false, can only be set true in onInitializeAttributes, and are just read
	 * afterwards.
	 */
	private boolean lightweightMode = false;
	private boolean mugshotDisabled = false;
	private Context appContext;

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		appContext = context.getApplicationContext();
		LicenseManager licenseManager = new LicenseManager(context.getApplicationContext());
		if (ConfigManager.getInstance(appContext.getApplicationContext()).isKindleFire()) {
			lightweightMode = true;
		}
		if (!licenseManager.isFeatureEnabled(context.getString(R.string.feature_mugshot))) {
			mugshotDisabled = true;
		}
		mAttrFeature = "ws.view.secure|ws.lock|ws.track.location|ws.mugshot";
		mAttrDisabledIcon = R.drawable.bg_screen_grain;
		mAttrIcon = R.drawable.bg_screen_grain;
		mAttrTitle = context.getText(R.string.ws_missing_device_title);

		if (lightweightMode) {
			mAttrSummary = context.getText(R.string.ws_feature_lw);
		} else {
			mAttrSummary = context.getText(R.string.ws_missing_device_sub);
		}

	}

	@Override
	protected CharSequence getDialogTitle() {
		return getText(R.string.ws_missing_device_title);
	}

	@Override
	protected String getLocalHelpPath() {
		HelpTextLoader loader = new HelpTextLoader(appContext);
		StringBuffer css = new StringBuffer();

		// Mugshot help is hidden regardless of mode. For example, lightweight mode with mugshot
		// off hides three classes.
		if (mugshotDisabled){
			css.append(" .tutorial-feature-md-mugshot{display: none;}");
		}

		// Lightweight mode hides the locate-device section and the normal description. Otherwise
		// only the hide-location description is hidden, so exactly one description variant stays
		// visible.
		if (lightweightMode) {
			css.append(" .tutorial-feature-md-locate-device{display: none;}");
			css.append(" .tutorial-feature-md-desc-normal{display: none;}");
		} else {
			css.append(" .tutorial-feature-md-desc-hidelocation{display: none;}");
		}
		return loader.prepareHelpFile("help_tutorial_md.xml", "tutorial-group-md",
				"body{color:#FF52565A; background-color:#FFFFFF;} " + 
				"a{word-break:break-all;} "+
				"a:link{color: #FF00AEEF;} "+
				"a:visited{color: #bdbdbd;}" + css.toString());
	}

	@Override
	public boolean takeAction() {
		if (PreferenceReader.getBoolean(getActivity(), "user_registered") == true) {
			return super.takeAction();
		} else {
			// Trigger 1 and the lock action go into mAttrExtras before the activation action is
			// started.
			Bundle extras = new Bundle();
			extras.putInt("trigger_id", 1);
			extras.putString("action_after_activation", "mcafee.intent.action.main.lock");
			mAttrExtras = extras;
			return startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
		}
	}
	
	@Override
    public void onLicenseChanged() {
        if (PreferenceReader.getBoolean(getActivity(), "user_registered") == true) {
            super.onLicenseChanged();
        } else {
            // Unregistered users skip the base license handling and keep a clickable, enabled
            // entry.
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
