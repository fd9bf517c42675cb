/*
 * Shows an antivirus summary screen: the threat count, the last scan date and the auto-scan state,
 * each as a colored HTML string. updateAutoScanStatus and updateThreatStatus compute these strings
 * and flags into fields, and only updateView copies those fields into the views and decides which
 * rows are visible. While resumed, the fragment listens to the threat manager, the config store
 * and two config flags. Threat add/remove events and config changes recompute the fields and then
 * run refreshRunnable on the UI thread. Taps on rows open the threat screen, the auto-scan
 * settings popup or a help dialog.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.utils.ScanStateHelper;
import com.zenrivio.vsm.config.ConfigFlags;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsm.sdk.ThreatManager.ThreatEventListener;
import com.zenrivio.vsm.storage.PrefsReader;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DateFormatUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VsmSummary extends EntryFragment implements View.OnClickListener, ConfigStore.ConfigListener, ThreatEventListener {

	/**
	 * Identifier shared by showDialog, onCreateDialog and removeDialog for the auto-scan settings
	 * popup.
	 */
	private static final int DIALOG_VSM_SEETINGS_ID = 1;

	private Activity activity = null;
	private boolean profileEnabled = false;
	private ThreatManager threatManager = null;
	
	/**
	 * Null hides the last-scan line in updateView; loadLastScan sets it.
	 */
	protected String lastScanHtml = null;
	/**
	 * String ids indexed by the stored LastScanType value: 0 quick, 1 full, 2 custom.
	 */
	protected int[] scanTypeAbbrs = { R.string.vsm_ods_quick_scan_abbr, R.string.vsm_ods_full_scan_abbr, R.string.vsm_ods_custom_scan_abbr };
	
	protected Uri threatUri = null;
	protected Uri settingsUri = null;
	
	protected ImageView threatStatusIcon = null;
	protected ImageView scanSettingIcon = null;
	protected TextView pageSummary = null;
	protected TextView pageTitle = null;
	protected TextView threatStatusText = null;
	protected TextView lastScanText = null;
	protected TextView scanSettingText = null;
	
	protected TableRow threatTableRow = null;
	protected TableRow settingTableRow = null;
	protected TableRow scanTimeTableRow = null;
	protected TableRow safeDialTableRow = null;
    
	/**
	 * Copied from ScanStateHelper in updateAutoScanStatus; updateView switches on the values -1 to
	 * 3 to pick which rows show.
	 */
	protected int scanState = 0;
	protected int statusIconRes = 0;
	
	protected String threatHtml = null;
	protected String autoScanHtml = null;
	
	protected boolean threatsFound = false;  // Whether threats are detected by VSM.
	protected boolean autoScanReminder = false;  // Whether a reminder for auto scan is needed.
	/**
	 * Keeps its previous value when there is no threat manager, because updateThreatStatus only
	 * reassigns it from the manager.
	 */
	protected int threatCount = 0;

	protected final Handler handler = BackgroundExecutor.getHandler();
	/**
	 * Listener callbacks post this through runOnUiThread. It recomputes only the threat text
	 * before redrawing, so callers that also need the scan or auto-scan fields call
	 * updateAutoScanStatus first.
	 */
	protected final Runnable refreshRunnable = new Runnable(){
	    public void run(){
	          FragmentActivity activity = getActivity();
	          // The fragment can be detached by the time this runs, so a null activity skips the
	          // refresh.
	          if(activity != null) {

	              // Refresh threat status.
	              updateThreatStatus(activity);
	              
	            //Refresh summary page UI
	        	  updateView();
			}
	    }
	};
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		mAttrName = "vsm";
		mAttrLayout = R.layout.summary_fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = getActivity();
		// Every use of threatManager checks for null, so a missing service only leaves threatCount
		// unchanged.
		threatManager = (ThreatManager) SdkManager.getInstance(activity.getApplicationContext()).getService("sdk:ThreatMgr");
	}

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		pageSummary = v.findViewById(R.id.pageSummary);
		pageTitle = v.findViewById(R.id.pageTitle);
		threatStatusIcon = v.findViewById(R.id.threat_status_icon);
		threatStatusText = v.findViewById(R.id.threat_status_text);
		lastScanText = v.findViewById(R.id.last_scan_text);
		scanSettingIcon = v.findViewById(R.id.scan_setting_icon);
		scanSettingText = v.findViewById(R.id.scan_setting_text);
		threatTableRow = v.findViewById(R.id.threat_table_row);
		scanTimeTableRow = v.findViewById(R.id.scantime_table_row);
		settingTableRow = v.findViewById(R.id.setting_table_row);
		safeDialTableRow = v.findViewById(R.id.safedial_table_row);
		
		// Check whether VSM profile needs to be displayed.
		Context appContext = getActivity().getApplicationContext();
		// Profile mode adds the scan-type abbreviation and the cancelled or full-scan-required
		// notices to the last-scan line.
		profileEnabled = PrefsReader.getBoolean(appContext, "enable_vsm_profile", false);
		
		// On first creation this runs before onActivityCreated, so threatManager may still be null
		// here; onResume repeats the computation.
		updateAutoScanStatus(getActivity());
		pageTitle.setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onResume() {
		Logger.debug("VsmSummary", "onResume.");
		super.onResume();
		
		if (threatManager != null) {
			// Listeners are added here and removed in onPause, so updates arrive only while the
			// fragment is resumed.
			threatManager.registerListener(this);
		}
        // Both flags feed the same observer; passing this fragment as owner ties delivery to its
        // lifecycle, and onPause removes the observer again.
        ConfigFlags.getAutoScanFlag().observe(this, configObserver);
        ConfigFlags.getSettingsFlag().observe(this, configObserver);
		ConfigStore.getInstance(activity).registerListener(this);
		
		// Recomputes before updateView, since changes made while the fragment was paused produced
		// no callback.
		updateAutoScanStatus(activity);
		
		updateView();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (threatManager != null) {
			threatManager.unregisterListener(this);
		}
		
		ConfigStore.getInstance(activity).unregisterListener(this);
		ConfigFlags.getSettingsFlag().removeObserver(configObserver);
		ConfigFlags.getAutoScanFlag().removeObserver(configObserver);
	}
	
	/**
	 * Builds lastScanHtml from the stored LastScanDate. With no date and scanning disabled, the
	 * field is left as it was. With no date and scanning enabled, it becomes null, or in profile
	 * mode a risk-colored notice: cancelled when scanState is 2, otherwise full scan required.
	 * With a date, it becomes the label plus the formatted date, and in profile mode also the
	 * scan-type abbreviation.
	 */
	protected void loadLastScan(Activity activity) {
		String lastDate = ConfigStore.getInstance(activity).getValue("SCAN", "LastScanDate");
		if (TextUtils.isEmpty(lastDate)) {
			if (ScanStateHelper.getInstance(activity).isEnabled()) {
				if (!profileEnabled) {
					lastScanHtml = null;
				}
				else {
					if (scanState == 2) {
						// Masking with 0xFFFFFF drops the alpha byte so %06X prints exactly six
						// hex digits; for example 0xFF00AA33 becomes 00AA33.
						lastScanHtml = String.format("<b><font color=\"#%06X\">%s</font><b>",
								activity.getResources().getColor(R.color.text_risk) & 0xFFFFFF,
								activity.getString(R.string.vsm_str_scan_status_canceled));
					}
					else {
						lastScanHtml = String.format("<b><font color=\"#%06X\">%s</font><b>",
								activity.getResources().getColor(R.color.text_risk) & 0xFFFFFF,
								activity.getString(R.string.vsm_str_scan_status_fullscan_require));
					}
				}
			}
		}
		else {
			String scanTypeStr = ConfigStore.getInstance(activity).getValue("SCAN", "LastScanType");
			// A missing type falls back to 1, which selects the full-scan abbreviation in profile
			// mode.
			if (scanTypeStr == null) {
				Logger.debug("VsmSummary", "last scan type is empty.");
				scanTypeStr = "1";
			}

			String scanDate = lastDate;
			// The stored date is first read as a numeric timestamp and then as yyyy-MM-dd; if both
			// fail, scanDate keeps the raw stored string.
			try {
				long timestamp = Long.valueOf(lastDate);
				scanDate = DateFormatUtils.formatDate(activity, timestamp);
			} catch (Exception e) {
				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				try {
					Date da = sdf.parse(lastDate);
					scanDate = DateFormatUtils.formatDate(activity, da.getTime());
				} catch (ParseException e1) {
					Logger.error("VsmSummary", "could not convert date. display as it is");
				}
			}

			if (profileEnabled) {
				// The stored type indexes scanTypeAbbrs directly, so type 2 appends the
				// custom-scan abbreviation in parentheses after the date.
				lastScanHtml = String.format("%s<b><font color=\"#%06X\">%s (%s)</font></b>",
						activity.getString(R.string.vsm_str_last_scan_date),
						activity.getResources().getColor(R.color.text_normal) & 0xFFFFFF,
						scanDate,
						activity.getString(scanTypeAbbrs[Integer.parseInt(scanTypeStr)]));
			}
			else {
				lastScanHtml = String.format("%s<b><font color=\"#%06X\">%s</font></b>",
						activity.getString(R.string.vsm_str_last_scan_date),
						activity.getResources().getColor(R.color.text_normal) & 0xFFFFFF,
						scanDate);
			}
		}
	}

	/**
	 * Refreshes the cached display fields in a fixed order. Scan state comes first because
	 * loadLastScan reads it, then the threat text, the last-scan text and the auto-scan line. It
	 * only writes fields; callers run updateView or refreshRunnable afterwards to show them.
	 */
	protected void updateAutoScanStatus(Activity activity) {
		// Update scan state.
		scanState = ScanStateHelper.getInstance(activity).getScanState();
		
		// Update threat status info.
		updateThreatStatus(activity);
		
		// Update last scan info.
		loadLastScan(activity);
		
		// Update auto scan settings.
		boolean invisibleScanMode = ConfigStore.getInstance(activity).isInvisibleScanMode();
		// The safe icon is the default; only the off and limited branches replace it.
		statusIconRes = R.drawable.ic_safe;
		// State 0 shows "on" in the safe color and turns the reminder off. State 2 shows "off",
		// and any other value, such as 1, falls to default and shows "limited". Both of those set
		// the reminder icon and enable the reminder unless invisible scan mode is active.
		switch (getAutoScanState()) {
			case 2:
				autoScanReminder = !invisibleScanMode;
				statusIconRes = R.drawable.ic_reminder;
				autoScanHtml = String.format("<font>%s</font><font color=\"#%06X\">%s</font> ",
						activity.getString(R.string.vsm_auto_scan_status),
						activity.getResources().getColor(R.color.text_reminder) & 0xFFFFFF,
						activity.getString(R.string.state_off));
				break;
			default:
				autoScanReminder = !invisibleScanMode;
				statusIconRes = R.drawable.ic_reminder;
				autoScanHtml = String.format("<font>%s</font><font color=\"#%06X\">%s</font> ",
						activity.getString(R.string.vsm_auto_scan_status),
						activity.getResources().getColor(R.color.text_reminder) & 0xFFFFFF,
						activity.getString(R.string.vsm_state_limited));
				break;
			case 0:
				autoScanReminder = false;
				autoScanHtml = String.format("<font>%s</font><font color=\"#%06X\">%s</font> ",
						activity.getString(R.string.vsm_auto_scan_status),
						activity.getResources().getColor(R.color.text_safe) & 0xFFFFFF,
						activity.getString(R.string.state_on));
				break;
		}
	}

	/**
	 * Read fresh from ConfigStore on each call, so the status line and the settings dialog title
	 * use the current value.
	 */
	protected int getAutoScanState() {
		return ConfigStore.getInstance(activity).getAutoScanState();
	}

	/**
	 * Turns threatCount into threatHtml and threatsFound. A count of 0 gives the no-threats text
	 * in the safe color and 1 gives the single-threat text. Any other count gives the plural text
	 * with the number inserted, so 3 inserts "3"; that text and the single-threat text use the
	 * risk color.
	 */
	protected void updateThreatStatus(Activity activity) {
		String threatMsg = "";
		int threatColor = R.color.text_safe;
		if (threatManager != null) {
			threatCount = threatManager.getThreatCount();
		}

		switch (threatCount) {
		case 0:
			threatsFound = false;
			threatMsg = activity.getString(R.string.vsm_str_no_threats_found);
			break;
		case 1: 
			threatColor = R.color.text_risk;
			threatsFound = true;
			threatMsg = activity.getString(R.string.vsm_str_1_threat_found);
			break;
		default:
			threatColor = R.color.text_risk;
			threatsFound = true;
			threatMsg = activity.getString(R.string.vsm_str_threats_found, Integer.toString(threatCount));
			break;
		}
		threatHtml = String.format("<font color=\"#%06X\">%s</font> ",
				activity.getResources().getColor(threatColor) & 0xFFFFFF,
				threatMsg);
	}
	
	/**
	 * Copies cached fields into the views without recomputing them, so stale fields show stale
	 * text. It needs the views bound in onCreateView.
	 */
	protected void updateView() {
	    //dismiss auto scan settings dialog in invisible scan mode
	    if(ConfigStore.getInstance(activity).isInvisibleScanMode()) {
	        removeDialog(DIALOG_VSM_SEETINGS_ID);
	    }
		
		safeDialTableRow.setVisibility(View.GONE);
		ImageView defaultIcon = threatStatusIcon;
		pageSummary.setText(R.string.vsm_module_summary_new);
		if (threatCount > 0) {
			defaultIcon.setImageResource(R.drawable.ic_risk);
		}
		else {
			defaultIcon.setImageResource(R.drawable.ic_safe);
		}

		threatStatusText.setText(Html.fromHtml(threatHtml));
		// Only a row with threats gets an arrow and a click listener; clearing the listener
		// otherwise stops taps from opening the threat screen.
		if (threatsFound) {
			CommonPhoneUtils.setCompoundDrawablesRes(threatStatusText, 0, 0, R.drawable.ic_right_arrow, 0);
			threatTableRow.setOnClickListener(this);
		}
		else {
			CommonPhoneUtils.setCompoundDrawablesRes(threatStatusText, 0, 0, 0, 0);
			threatTableRow.setOnClickListener(null);
		}

		if (lastScanHtml == null) {
			lastScanText.setVisibility(View.GONE);
		}
		else {
			lastScanText.setText(Html.fromHtml(lastScanHtml));
			lastScanText.setVisibility(View.VISIBLE);
		}
		
		
		scanSettingIcon.setImageResource(statusIconRes);
		scanSettingIcon.setVisibility(View.GONE);
		scanSettingText.setText(Html.fromHtml(autoScanHtml));
		// Allow user to click on Auto scan to invoke preference 
		if(autoScanReminder) {
			Resources res = getResources();
			Drawable arrowRight = res.getDrawable(R.drawable.ic_right_arrow);
			CommonPhoneUtils.setCompoundDrawables(scanSettingText, null, null, arrowRight, null);
			settingTableRow.setOnClickListener(this);
		}
		else {
		    CommonPhoneUtils.setCompoundDrawables(scanSettingText, null, null, null, null);
		    settingTableRow.setOnClickListener(null);
		}

		if ((lastScanHtml == null) && (!profileEnabled)) { // No last scan info to display.
			// Returning here leaves the threat row visibility as the layout or an earlier call set
			// it.
			scanTimeTableRow.setVisibility(View.GONE);
			return;
		}
		
		if (ScanStateHelper.getInstance(activity).isEnabled()) {
			threatStatusIcon.setVisibility(View.VISIBLE);
			// States -1, 0 and 1 show the threat row only when threats exist and hide the scan
			// time. State 2 shows both rows, and state 3 shows both but hides the status icon.
			// Other values leave both rows as they were.
			switch (scanState) {
				case 1:
					if (threatCount > 0) {
						threatTableRow.setVisibility(View.VISIBLE);
					}
					else {
						threatTableRow.setVisibility(View.GONE);
					}
					
					scanTimeTableRow.setVisibility(View.GONE);
					break;
				case 2:
					threatTableRow.setVisibility(View.VISIBLE);
					scanTimeTableRow.setVisibility(View.VISIBLE);
					break;
				case 3:
					threatTableRow.setVisibility(View.VISIBLE);
					threatStatusIcon.setVisibility(View.GONE);
					scanTimeTableRow.setVisibility(View.VISIBLE);
					break;
				case -1:
				case 0:
					if (threatCount <= 0) {
						threatTableRow.setVisibility(View.GONE);
					}
					else {
						threatTableRow.setVisibility(View.VISIBLE);
					}
					
					scanTimeTableRow.setVisibility(View.GONE);
					break;
			}
		}
		else {
			// With scanning disabled, the threat row shows without its icon, and the scan time
			// shows only if lastScanHtml has text.
			threatTableRow.setVisibility(View.VISIBLE);
			threatStatusIcon.setVisibility(View.GONE);
			if (TextUtils.isEmpty(lastScanHtml)) {
				scanTimeTableRow.setVisibility(View.GONE);
			}
			else {
				scanTimeTableRow.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Views are told apart by id; only the rows and the title that were given this fragment as
		// listener reach here.
		if (id == R.id.setting_table_row) {
			// The popup is not offered in invisible scan mode, matching updateView, which removes
			// it in that mode.
			if (!ConfigStore.getInstance(getActivity()).isInvisibleScanMode()) {
				showDialog(DIALOG_VSM_SEETINGS_ID);
			}
		}
		else if (id == R.id.threat_table_row) {
			startActivity(IntentFactory.createIntent(activity, "mcafee.intent.action.InfectionAlert"));
		}
		else if (id == R.id.pageTitle) {
			showHelpDialog();
		}
	}

	/**
	 * Builds a new help dialog on each tap; it cannot be cancelled, so only its button closes it.
	 */
	private void showHelpDialog() {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(R.layout.scan_info_contextual_help, null);
        Dialog alertDialog = new AlertDialogCompat.AlertDialogBuilder(getContext())
                .setIcon(0)
                .setView(mView)
                .setTitle(getResources().getString(R.string.blank_string))
                .setCancelable(false).setButton(R.string.got_it, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

	/**
	 * Builds the auto-scan settings popup for DIALOG_VSM_SEETINGS_ID and hands any other id to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case DIALOG_VSM_SEETINGS_ID: {
				final FragmentActivity activity = getActivity();
				int autoScanState = getAutoScanState();
				AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(activity);
				View content = LayoutInflater.from(activity).inflate(R.layout.vsm_popup_auto_preference, null);

				int titleText = R.string.state_on;
				// The title word follows the state: 0 on, 1 limited, 2 off, and any other value
				// keeps "on". The word is lowercased before it goes into the title format.
				switch (autoScanState) {
					case 0:
						titleText = R.string.state_on;
						break;
					case 1:
						titleText = R.string.vsm_state_limited;
						break;
					case 2:
						titleText = R.string.state_off;
						break;
				}
				builder.setTitle(getString(R.string.vsm_popup_settings_title, getString(titleText).toLowerCase(Locale.getDefault())));
				
				TextView details = content.findViewById(R.id.details);
				String link = getString(R.string.vsm_popup_settings_msg_link);
				String text = getString(R.string.vsm_popup_settings_msg, link);
				// The SPANNABLE buffer lets getText be cast to Spannable below, and
				// LinkMovementMethod routes taps to the ClickableSpan.
				details.setText(text, TextView.BufferType.SPANNABLE);
				details.setMovementMethod(LinkMovementMethod.getInstance());
				
				//add clickable link to Auto scan page in settings
				int start = text.indexOf(link);
				// The span covers the first occurrence of the link text inside the formatted
				// message; a start of 20 and an 8-character link give an end of 28.
				int end = start + link.length();
				ClickableSpan clickSpan = new ClickableSpan() {
		           
		            @Override
		            public void onClick(View view) {
		                // The popup is removed before the settings screen opens so it is not left
		                // behind.
		                removeDialog(DIALOG_VSM_SEETINGS_ID);
		                Intent intent = IntentFactory.createIntent(getActivity(), "mcafee.intent.action.settings.vsm");
		                startActivity(intent);
		            }
		            
		        };
		        ((Spannable) details.getText()).setSpan(clickSpan, start, end , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				builder.setView(content);
				builder.setButton(R.string.btn_done, 1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				final Dialog dialog = builder.create();
				// Removing the dialog on dismiss lets a later showDialog build it again with the
				// current auto-scan state.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						removeDialog(DIALOG_VSM_SEETINGS_ID);
					}
				});
				// The back key and outside taps do not close it; the Done button and the link do.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				return dialog;
			}
		}
		
		return super.onCreateDialog(dialogId);
	}
	
	//ThreatManager.ThreatEventListener methods
	@Override
	public void onThreatDetected(Threat threat) {
		// The activity field is set in onActivityCreated; events that arrive before that are
		// dropped.
		if (activity != null) {
			activity.runOnUiThread(refreshRunnable);
		}
	}

	@Override
	public void onThreatRemoved(Threat threat) {
		if (activity != null) {
			activity.runOnUiThread(refreshRunnable);
		}
	}

	@Override
	public void onThreatChanged(Threat oldThreat, Threat newThreat) {
	}
	//End of ThreatManager.ThreatEventListener methods
	
	public List<String> getIgnoreList() {
		return null;
	}
	
	/**
	 * Shared by the auto-scan and settings flags. It recomputes all fields before redrawing,
	 * because refreshRunnable alone updates only the threat text.
	 */
	protected final Observer<Boolean> configObserver = 
	        new Observer<Boolean>(){

	            @Override
	            public void onChanged(Boolean t) {
	      
	                Activity activity = getActivity();
	                if (activity != null) {                    
	                    updateAutoScanStatus(activity);
	                    activity.runOnUiThread(refreshRunnable);
	                }
	            }
	    };

	@Override
	public void onSettingChanged(String key, String value) {
		Activity activity = getActivity();
		if (activity == null)
			return;

		// Only these four keys change what the summary shows; any other key is ignored.
		if (key.equals("OasSwitch") || key.equals("OssSwitch") || key.equals("OsuSwitch") || "SettingsReadonly".equals(key)) {
			updateAutoScanStatus(activity);
			activity.runOnUiThread(refreshRunnable);
		}
	}
}
