/*
 * Shows a popup that warns about a risky Wi-Fi network and promotes installing another app, and
 * reports screen and button events. updateThreatView reads the authentication type from the
 * intent, picks a threat style from the inherited riskType, and then wires the close and install
 * buttons. The close path records per-network close times through WifiUtils by bssid. If the popup
 * is closed again within three days, it offers a "never promote" choice that whitelists the
 * network and prunes old close-time entries in the background. Every path through either button
 * ends by finishing the activity.
 */
package com.zenrivio.wifi.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.sdk.wifi.impl.result.WifiAuthType;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.wifi.common.WifiConstants;
import com.zenrivio.wifi.util.WifiUtils;
import com.zenrivio.wifi.config.WifiConfigValues;
import com.zenrivio.wifisecurity.resources.R;

import java.util.Map;

public class MscPromotionWifiActivity extends WiFiPopUpBaseActivity {
	private static final String TAG = "MscPromotionWifiActivity";
	/**
	 * Stays -1 when the intent carries no "extra_info" bundle or no "authentication_type" key, and
	 * -1 never equals WEP's ordinal, so the open-network text is used.
	 */
	private int authType = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stops a tap outside the popup from closing it, so it can only be closed through its
		// close or install buttons.
		setFinishOnTouchOutside(false);
		
		// The trigger field is taken from riskType as it stands once super.onCreate has returned.
		reportScreen();
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Applied again when the running popup is handed a new intent.
        setFinishOnTouchOutside(false);
    }
	
	@Override
	protected void initContentView() {
		setContentView(R.layout.wifi_open_query_msc_dialog);
	}
	
	@Override
	protected void updateThreatView(Intent intent) {
		Bundle extraBdl = intent.getBundleExtra("extra_info");
        if (extraBdl != null) {
        	authType = extraBdl.getInt("authentication_type", -1);
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "mAuthType: " + authType);
		}
        
    	View threatView = findViewById(R.id.msc_state_part_view);

        // Any other risk type leaves the threat view unchanged, but the buttons are still set up.
        switch(riskType) {
	        case ARPSpoofing :
	    	case NeighborSpoofing :
	            showArpSpoofingView(threatView);
	            break;
	        case OpenWifi :    
	            showOpenWifiView(threatView);
	            break;
	        case SSLSplit :
	        case SSLStrip : 
	        case Karma : 
	        	showSslAttackView(threatView);
	        	break;
	        default : 
        }
        
        setupButtons();
    }
	
	@Override
	protected void showArpSpoofingView(View threatView) {
		applyThreatStyle(threatView, R.color.wifi_top_color_red,
  	        		R.drawable.ic_wifi_exclaimation, 
  	        		R.string.wifi_general_description_attack,
  	        		ssid, R.string.wifi_threat_type_attack);
	}
	
	@Override
	protected void showOpenWifiView(View threatView) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "setOpenWiFiRiskyLevel AuthType: " + authType);
		}
		// Compares the stored int with the enum ordinal, so it depends on the sender encoding the
		// type as WifiAuthType.ordinal().
		if (authType == WifiAuthType.WEP.ordinal()) {
			applyThreatStyle(threatView, R.color.wifi_top_color_orange,
	        		R.drawable.ic_wifi_exclaimation, 
	        		R.string.wifi_general_description_unsecured,
	        		ssid, R.string.wifi_threat_type_wep);
		} else {
			applyThreatStyle(threatView, R.color.wifi_top_color_orange,
	        		R.drawable.ic_wifi_exclaimation, 
	       		 R.string.wifi_general_description_unsecured,
					ssid, R.string.wifi_threat_type_open);
		}
	}
	
	@Override
	protected void showSslAttackView(View threatView) {
		applyThreatStyle(threatView, R.color.wifi_top_color_red,
	        		R.drawable.ic_wifi_exclaimation, 
	        		R.string.wifi_general_description_attack,
	        		ssid, R.string.wifi_threat_type_attack);
	}
	
	@Override
	protected void applyThreatStyle(View rootView,
			int colorId, int imageId, int titleId, String ssid, int threatId) {
		View upRoot = rootView.findViewById(R.id.msc_state_part_view_up);
		// Returns quietly when the layout has no upper part, so no colour, icon or text is set.
		if(upRoot == null) {
			return;
		}
		
		// Assumes the background is a LayerDrawable whose rectangle_up layer is a
		// GradientDrawable; any other background throws a ClassCastException here.
		LayerDrawable mShape = (LayerDrawable)upRoot.getBackground();
	    ((GradientDrawable) mShape.findDrawableByLayerId(R.id.rectangle_up))
		 		.setColor(ContextCompat.getColor(this, colorId));
	    
	    ImageView imageView = upRoot.findViewById(R.id.threat_icon);
	    imageView.setImageResource(imageId);
	    
	    TextView titleView = upRoot.findViewById(R.id.activity_title);
	    titleView.setText(titleId);
	    
	    TextView descView = upRoot.findViewById(R.id.activity_description);
	    // The title comes from titleId, while the description line shows the formatted SSID.
	    descView.setText(WifiUtils.formatSsid(ssid));
	}
	
	// True when the popup for this network was last closed less than three days ago
	private boolean requestLastLocation() {
		final int ONE_DAY = 1 * 24 * 3600;
		boolean shouldNeverShow = false;
		// Times are in whole seconds held in an int, matching what setLastPromoteTime stores.
		int currTime = (int) (System.currentTimeMillis()/1000);
		final int lastShowTime = WifiUtils.getLastPromoteTime(this.getApplicationContext(),bssid);
		// A stored value of 0 or less means no earlier close is on record, so the result stays
		// false.
		if(lastShowTime > 0) {
	        int elapse = currTime - lastShowTime;
	        // For example, a close stored 172,800 s (two days) ago gives true, and one 345,600 s
	        // (four days) ago gives false. A negative elapse, from a stored time ahead of the
	        // clock, also gives false.
	        if(elapse > 0 && elapse < (3 * ONE_DAY)) {
	        	shouldNeverShow = true;
	        }
		}
				
		if(Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "shouldShowNeverPromoteAgain ret = " + shouldNeverShow);
		}
		
        return shouldNeverShow;
	}
	
	private void showNeverPromoteDialog(final DialogInterface.OnClickListener clickListener) {
    	if(Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "showNeverPromoteAgain");
		}
        // The dialog never dismisses itself; the listener receives it and must call dismiss.
        final  Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = dialog.getWindow();
        if(window != null) {
        	window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Inflated with the application context and no parent, then used as the whole dialog
        // content.
        View root = View.inflate(this.getApplicationContext(),
				R.layout.choice_confirmation_dialog, null);
		TextView contentTextView = root.findViewById(R.id.confirmation_content);
		contentTextView.setText(this.getResources().getString(R.string.wifi_msc_never_promote_summary));
		Button yesButton = root.findViewById(R.id.wifi_yes);
		yesButton.setText(R.string.wifi_msc_never_promote_yes);
		Button noButton = root.findViewById(R.id.wifi_no);
		noButton.setText(R.string.wifi_msc_never_promote_no);
		root.findViewById(R.id.wifi_yes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Yes maps to BUTTON_POSITIVE and No to BUTTON_NEGATIVE, so the caller
						// tells the choices apart by the which argument.
						clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
		root.findViewById(R.id.wifi_no).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
		dialog.setContentView(root);
		dialog.show();
    }
	
	/**
	 * Removes every "CloseOpenWifiPromo:" entry whose stored time is more than 3 * 24 * 3600 = 259,200
	 * seconds in the past.
	 */
	private void cleanupExpiredPrefs(Context context) {
		ConfigStorage configStorage = new ConfigStorage(context);
		WifiConfigValues configs = (WifiConfigValues)configStorage.getStorage("com.zenrivio.wifi.cfg");
		Map<String, ?> valueMap =  configs.getAll();
		// An empty store ends the method at once.
		if(valueMap.isEmpty()) {
			return;
		}
		for(String key : valueMap.keySet()) {
			// Matches the marker anywhere in the key, not only as a prefix.
			if(key.contains("CloseOpenWifiPromo:")) {
				try {
					// A key that has no int value falls back to 0, so its elapse is the whole
					// epoch and the entry is removed.
					int lastTime = WifiConfigValues.getInt(context, key, 0);
					if(((int) (System.currentTimeMillis()/1000) - lastTime) > (3 * 24 * 3600)) {
						WifiConfigValues.remove(context, key);
						if(Logger.isLoggable(TAG, Log.DEBUG)) {
							Logger.debug(TAG, "clean up: " + key + lastTime);
						}
					}
				} catch(Exception e) {
					if(Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "clean up expired preference exception.");
					}
				}
				
			}
		}
	}
	
	@Override
    protected void setupButtons() {
		ImageView closeIcon = findViewById(R.id.close_msc_dialog);
        closeIcon.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if(Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "on click close");
				}
    			
    			reportEvent("promotion_safeconnect_wifipopup_dismiss", "Dismiss", "false");
    			
    			// Stores the skipped network's SSID with commit, which writes synchronously,
    			// before any dialog or finish.
    			WifiConfigValues.getInstance(getApplicationContext())
    				.edit()
    				.putString(WifiConstants.SKIPPED_NETWORK_KEY, WifiConstants.SKIPPED_NETWORK_PREFIX + ":" + ssid)
    				.commit();
    			
    			// Only a second close within three days of the last recorded close brings up the
    			// never-promote dialog.
    			if(requestLastLocation()) {
    				showNeverPromoteDialog(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							if(DialogInterface.BUTTON_POSITIVE == which) {
								// Yes whitelists the network through handleResult and then prunes
								// expired close-time entries off the main thread.
								handleResult(QueryResult.WHITELIST_IT);
								BackgroundExecutor.execute(new Runnable() {
									@Override
									public void run() {
										cleanupExpiredPrefs(getApplicationContext());
									}
								});
							} else if(DialogInterface.BUTTON_NEGATIVE == which) {
								// No records the current time, so another close within three days
								// brings the dialog back.
								WifiUtils.setLastPromoteTime(getApplicationContext(), bssid, (int) (System.currentTimeMillis()/1000));
							}
							// Both choices close the dialog and the popup.
							dialog.dismiss();
							finish();
						}
					});
    			} else {
    				// A first close, or a close more than three days after the last one, only
    				// restarts the three-day window and closes the popup.
    				WifiUtils.setLastPromoteTime(getApplicationContext(), bssid, (int) (System.currentTimeMillis()/1000));
    				finish();
    			}
    		}
    	});
        
        Button changeButton = findViewById(R.id.msc_button_install);
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportEvent("promotion_safeconnect_wifipopup_go_to_install", "Go to Install", "true");
				
				try {
					// The link is read from the "msc_link" config value, with a built-in default
					// used when none is stored.
					String url = WifiConfigValues.getString(getApplicationContext(), 
							"msc_link", 
							"https://app.appsflyer.com/YOUR_APP_ID?pid=MMS_PROMO&c=wifipopup");
					Intent msc = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(msc);
				} catch(Exception e) {
					Logger.debug(TAG, "Exception when going to install the app");
				}
				// The popup closes whether or not the link could be opened.
				MscPromotionWifiActivity.this.finish();
			}
		});
    }
	
	/**
	 * Builds and sends one "event" report for a popup button. isDesiredFlow is passed as "true"
	 * for install and "false" for dismiss.
	 */
	private void reportEvent(String reportEvent, String action, String isDesiredFlow) {
		ReportSession reportSession = new ReportSessionImpl(this);
		// When reporting is disabled, the method returns before building the report, so nothing is
		// sent.
		if (!reportSession.isEnabled()) {
			return;
		}

		Report report = ReportFactory.createReport("event");
		report.putField("event", reportEvent);
		report.putField("feature", "Promotion");
		report.putField("screen", "WiFi Popup");
		report.putField("trigger", riskTypeToString(riskType));
		report.putField("category", "Promotion");
		report.putField("action", action);
		report.putField("interactive", "true");
		report.putField("userInitiated", "true");
		report.putField("desired", isDesiredFlow);
		

		reportSession.send(report);
		Logger.debug(TAG, "reportEvent");
	}

	private void reportScreen() {
		ReportSession reportSession = new ReportSessionImpl(this);
		if (!reportSession.isEnabled()) {
			return;
		}

		Report report = ReportFactory.createReport("screen");
		report.putField("feature", "Promotion");
		report.putField("screen", "WiFi Popup Promotion - SafeConnect");
		report.putField("trigger", riskTypeToString(riskType));

		reportSession.send(report);
		Logger.debug(TAG, "reportScreen");
	}
	
	/**
	 * Maps a risk type to the report trigger label, for example SSLSplit to "ssl_split". Null and
	 * any type not listed give "others".
	 */
	private String riskTypeToString(WifiRisk.RiskType rt) {
		String trigger = "others";
		if (rt == WifiRisk.RiskType.ARPSpoofing || rt == WifiRisk.RiskType.NeighborSpoofing) {
			trigger = "arp_spoofing";
		} else if (rt == WifiRisk.RiskType.OpenWifi) {
			trigger = "open_wifi";
		} else if (rt == WifiRisk.RiskType.SSLStrip) {
			trigger = "ssl_strip";
		} else if (rt == WifiRisk.RiskType.SSLSplit) {
			trigger = "ssl_split";
		} else if (rt == WifiRisk.RiskType.Karma) {
			trigger = "karma";
		}
		return trigger;
	}
}
