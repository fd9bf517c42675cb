/*
 * Runs one-time branding setup as a task. execute checks the stored initialized flag and, if it is
 * unset, moves to a background thread that applies referrer-file settings through initBranding and
 * then shows branding text. notifyFinished is reached on both paths, and the override cancels the
 * corrupt-settings notification before the base task completes.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.dynamicbranding.GPReferrerHandler;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.CommonPhoneUtils;

public class DynamicBrandingInitializeTaskFragment extends TaskFragment {

	@Override
	public void execute() {
		boolean init = DataStorage.getInstance(getActivity()).isBrandingInitialized();
		if (!init) {
			// Setup reads storage, so it runs off the UI thread; notifyFinished is called even
			// when the activity is gone, so the task does not stay unfinished.
			BackgroundExecutor.execute(new Runnable() {

				@Override
                public void run() {
					Activity activity = getActivity();
					if (activity != null) {
						initBranding(activity.getApplicationContext());
						showBrandingText(activity);
					}
					notifyFinished();
                }
				
			});
		} else {
			this.notifyFinished();
		}
	}
	
	/**
	 * Static, so it can be called with any context; it repeats the initialized check, so a call
	 * after setup is done changes nothing.
	 */
	public static void initBranding(Context context) {
		DataStorage sp = DataStorage.getInstance(context);
		ConfigManager cm = ConfigManager.getInstance(context);
		boolean init = sp.isBrandingInitialized();
		if (!init) {
			Logger.debug("DynamicBrandingTaskFragment", "reading Analytics file");
			ConfigStorage cs = new ConfigStorage(context);
            ConfigFile referrer = (ConfigFile) cs.getStorage("branding.referrer");
            // Install ID and EULA come from the referrer file only when it has campaign_name, and
            // a missing iid stores an empty string. The EULA counts as accepted only for the exact
            // strings "true" or "1", so "TRUE" or "yes" leave it unset, and only an accepted EULA
            // triggers the campaign report.
            if (referrer.contains("campaign_name")) {
            	sp.setInstallId(referrer.getString("iid", ""));
            	String eula = referrer.getString("eula", null);
            	if (eula != null
            		&& (eula.equals(Boolean.TRUE.toString()) || eula
            				.equals("1"))) {
            		sp.setEulaAccepted(true);
            		GPReferrerHandler.reportCampaignIfNeeded(context);
            	}
            }			                   
            
        	try {
        		// Each force flag is copied as the string "true" or "false" only when present in
        		// the referrer; a UseConfigSpecificMethod from setConfig is logged and skipped,
        		// and the tablet settings below still run.
        		if (referrer.contains("force_tablet")) {
					cm.setConfig(ConfigManager.Configuration.FORCE_TABLET,
							String.valueOf(referrer.getBoolean("force_tablet", false)));
        		}
        		if (referrer.contains("force_phone")) {
					cm.setConfig(ConfigManager.Configuration.FORCE_PHONE,
							String.valueOf(referrer.getBoolean("force_phone", false)));
				}
			} catch (UseConfigSpecificMethod e) {
				Logger.debug("DynamicBrandingTaskFragment", "setConfig", e);
			}
        	
			if (CommonPhoneUtils.isTablet(context)) {
				sp.enableTabletSettings();
			} else {
				sp.disableTabletSettings();
			}
		}
	}
	
	/**
	 * Called on the background thread: the view and string are looked up there, and only the view
	 * change is posted to the UI thread. Nothing happens unless the build flag from ConfigManager
	 * is set; the compound drawables are cleared before the text is shown.
	 */
	private void showBrandingText(Activity activity) {
            ConfigManager cm = ConfigManager.getInstance(activity
                    .getApplicationContext());
            if (cm.isIntelBuildEnabled()) {
                final TextView brandingView = (TextView) activity
                        .findViewById(R.id.branding);
                final String brandingText = activity
                        .getString(R.string.ws_branding_intel);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        brandingView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                0, 0);
                        brandingView.setText(brandingText);
                        brandingView.setVisibility(View.VISIBLE);
                    }
                });
            }
        
    }
	
	@Override
	public void notifyFinished(){
		Activity activity = getActivity();
		if (activity != null) {
			NotificationCenter ntfCenter = NotificationCenter.getInstance(activity);
			ntfCenter.cancel(activity.getResources().getInteger(R.integer.ws_ntf_corrupt_settings_id));
		}
		super.notifyFinished();
	}
}
