/*
 * Provides the entry tile for Wi-Fi protection: it colours the tile's background by the current
 * Wi-Fi risk and routes taps by feature and setup state. onInitializeAttributes obtains the config
 * and the WifiHelper singleton. onStart registers this fragment with both as a listener and onStop
 * unregisters it, so config, network, risk and status callbacks arrive only between those two
 * calls. Each callback posts refreshStatus through TaskRunner, which shows or hides the summary
 * pane by registration and picks a safe, orange or red background. A tap while protection is off
 * but the feature is enabled opens a setup popup.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.app.AlertDialogCompat.AlertDialogBuilder;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.sa.resources.R;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.network.WifiConnection;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wifi.config.WifiConfig;
import com.zenrivio.wifi.config.WifiConfigProvider;

/**
 * Represents the fragment of Feature
 */
public class WiFiDialogEntryFragment extends FeatureFragment implements ConfigFile.Listener, WifiHelper.Listener {
	private WifiConfig wifiSettings = null;
	private WifiHelper wifiScanner;
	private View summaryPane;
	private View entryView;
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = context.getString(R.string.feature_wifi_protection);
		mAttrIcon = R.drawable.bg_screen_grain;
		mAttrTitle = context.getText(R.string.mms_wifi_main_title);
		mAttrDisabledIcon = R.drawable.bg_screen_grain;

		{
			mAttrFragmentClass = WiFiSecurityMainFragment.class.getName();
			mAttrLayout = R.layout.sa_wifi_dialog_entry_layout;
		}
		wifiSettings = WifiConfigProvider.getConfig(context);
		// The helper is fetched only once per instance, so re-initialising keeps the existing one.
		if (wifiScanner == null)

			wifiScanner = WifiHelper.getInstance(context);
	}

	public void onStart() {
		super.onStart();
		if (wifiScanner != null)
			wifiScanner.addListener(this);
		wifiSettings.addListener(this);
	}
	public void onResume() {
		super.onResume();
		refreshStatus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		{
			// The pane is made visible here, and refreshStatus later hides it for unregistered
			// users.
			summaryPane = view.findViewById(R.id.summaryPane);
			summaryPane.setVisibility(View.VISIBLE);
			if (view != null)
			{
				entryView= view.findViewById(R.id.entry);
			}

			hideRightIconForever();
		}

		return view;
	}

	public void onStop() {
		wifiSettings.removeListener(this);
		if (wifiScanner != null)
			wifiScanner.removeListener(this);
		super.onStop();
	}

	/**
	 * showDialog in takeAction passes this id and onCreateDialog matches it.
	 */
	private static final int DLG_NOT_ENABLED = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DLG_NOT_ENABLED) {
			return buildPopupDialog();
		}
		return null;
	}

	@Override
	public boolean takeAction() {
		// The branches are checked in order. If protection is off and the feature is enabled, the
		// popup opens. If the feature is disabled, the disabled action runs whatever the flag
		// says. If the feature is enabled and protection is on, the default action runs.
		if (!wifiSettings.getBoolean("WiFiprotection", false)
				&& isFeatureEnable()) {

				showDialog(DLG_NOT_ENABLED);
				return true;
		} else if (!isFeatureEnable()) {
			startActivity(mAttrDisabledAction);
			return true;
		} else {
			return super.takeAction();
		}

	}

    /* DIALOG */

    private Dialog buildPopupDialog() {
    	// When the fragment is detached, onCreateDialog gets null.
    	final Activity activity = getActivity();
    	if(activity == null)
    		return null;
        final AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.wifi_popup_auto_preference, null);
        builder.setCancelable(false);

        builder.setButton(R.string.btn_done, 1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The flag is read fresh at click time, so a change made inside the popup
                        // counts. If protection is still off, the dialog just closes.
                        boolean isScanreminder = WifiConfigProvider.getConfig(activity).getBoolean("WiFiprotection", false);
                        dialog.dismiss();
                        if (isScanreminder){
                        	// Calls the parent's takeAction directly, bypassing this class's
                        	// override so the popup does not open again.
                        	WiFiDialogEntryFragment.super.takeAction();
                        }
                    }
                });

        builder.setView(textEntryView);
        builder.setTitle(R.string.wifi_popup_settings_title);
        return builder.create();
    }
    
    /**
     * Low risk and the not-yet-set-up state share this plain background.
     */
    private void showSafeBackground()
    {
    	TaskRunner.post(new Runnable() {
			
			@Override
			public void run() {
				entryView.setBackgroundResource(R.drawable.bg_entry_last);	
			}
		});
    	
    }
    private void showLowRiskState()
    {
    	showSafeBackground();
    }
    private void showMediumRiskState()
    {
    	TaskRunner.post(new Runnable() {
			
			@Override
			public void run() {
				Context context = WiFiDialogEntryFragment.this.getContext();
				if(context==null)
					return;
				entryView.setBackgroundResource(R.drawable.sa_wifi_dialog_bg);				
				// The background set just above is cast to GradientDrawable and its fill is
				// recoloured orange. The cast holds only if that drawable resource is a shape.
				GradientDrawable drawable=(GradientDrawable)entryView.getBackground();
				drawable.setColor(ContextCompat.getColor(context, R.color.wifi_top_color_orange));
			}
		});    	
    }
    private void showHighRiskState()
    {
    	TaskRunner.post(new Runnable() {
			
			@Override
			public void run() {
				Context context = WiFiDialogEntryFragment.this.getContext();
				if(context==null)
					return;
				entryView.setBackgroundResource(R.drawable.sa_wifi_dialog_bg);
				GradientDrawable drawable=(GradientDrawable)entryView.getBackground();
				drawable.setColor(ContextCompat.getColor(context, R.color.wifi_top_color_red));
			}
		});    	
    }
	private void refreshStatus() {

		final Context context = getContext();
		// Nothing happens while detached or not resumed. Callbacks that arrive between onStart and
		// onResume are dropped, and onResume refreshes afterwards.
		if (context == null || !this.isResumed())
			return;

		boolean bRegistered = PreferenceReader.getBoolean(getActivity(), "user_registered");
		if (!bRegistered) {
			summaryPane.setVisibility(View.GONE);
		} else {
			summaryPane.setVisibility(View.VISIBLE);
		}
		LicenseManager licenseManager = ((LicenseManager) new LicenseManager(
				context));
		
		// The tile counts as not set up when the feature is licensed but the protection flag is
		// off; in that case the safe background is shown whatever the risk. An unlicensed feature
		// falls through to the risk check.
		boolean bWifiUnSetup = licenseManager
				.isFeatureEnabled(context
						.getString(R.string.feature_wifi_protection))
						&& !wifiSettings.getBoolean(
								"WiFiprotection", false);	
		
		if (bWifiUnSetup){
			showSafeBackground();
		} else {
			WifiRisk.RiskLevel generalRisk = wifiScanner.getRiskLevel();
			switch (generalRisk) {
				// default is grouped with Low, so any other level gets the safe background.
				default:
				case Low:
					showLowRiskState();
					break;
				case Medium:
					showMediumRiskState();
					break;
				case High:
					showHighRiskState();
					break;
			}
		}
	}

	@Override
	public void onStorageChanged(ConfigFile config, String key) {
		
		// Only these two keys trigger a refresh; the key spelling must match what is stored.
		if (key.equals("WiFiprotection") || key.equals("accesibility_enabled"))
		{
			TaskRunner.post(new Runnable() {
				
				@Override
				public void run() {
					refreshStatus();	
				}
			});
		}
		
	}

	@Override
	public void onNetworkChanged(AccessPoint state) {
		// Every listener callback defers refreshStatus through TaskRunner.post rather than calling
		// it inline.
		TaskRunner.post(new Runnable() {
			
			@Override
			public void run() {
				refreshStatus();
			}
		});
	}
	@Override
	public void onRiskChanged(WifiConnection info, WifiRisk risk,
			Object data) {
		TaskRunner.post(new Runnable() {
			
			@Override
			public void run() {
				refreshStatus();

			}
		});
	}

	@Override
	public void onStatusChanged() {
		TaskRunner.post(new Runnable() {
			
			@Override
			public void run() {
				refreshStatus();
			}
		});
	
	}
}
