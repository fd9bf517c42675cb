/*
 * Shows a dialog-styled screen that guides the user on one detected threat, which may be an app,
 * an SMS or MMS message, or a file. onCreate reads the threat and a GuideDialogContentSet from the
 * launching intent and closes at once if there is no threat holder. setupViews then picks the app,
 * message or file layout, and the content set decides the texts and which buttons appear. The ok
 * and cancel listeners turn that same content set and the threat's risk level into an action, such
 * as trust, restore, quarantine, disabling the app or opening the messaging app. They then close
 * the screen.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.AppFileActions;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.vsm.utils.MessageUtils;
import com.zenrivio.vsm.utils.ThreatUtils;
import com.zenrivio.vsm.core.utils.PackageInfoHelper;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsmandroid.HandleReadOnlyThreatUtils.GuideDialogContentSet;
import com.zenrivio.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GuideDialog extends BaseActivity implements ActionBarListener {

	private TextView nameView;
	private View alertItemView;
	private TextView riskView;
	private View splitLine3;
	private View splitLine2;
	private Threat threat = null;
	private Button cancelButton;
	private Button okButton;
	private TextView titleView;
	private TextView descriptionView;
	private GuideDialogContentSet guideContentSet;
	
	/**
	 * For an app threat at risk level 3, setupAppView labels this button as the disable button, so
	 * pressing it disables the app. For every threat the dialog then closes.
	 */
	private final View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int riskLevel = ThreatUtils.getRiskLevel(threat);
			if(ContentType.APP.getTypeString().equals(threat.getContentType())
					&& riskLevel == 3) {
				disableAppThreat();
			}
			finish();
		}

	};
	
	/**
	 * Branches on the content set loaded from the intent, so the meaning of ok matches the texts
	 * chosen in the setup methods. finish() runs after the switch whatever the action's outcome.
	 */
	private final View.OnClickListener okListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (guideContentSet) {
			case NO_PERMISSION:
				if (ContentType.APP.getTypeString().equals(threat.getContentType())) {
					// At risk level 3 ok is labelled keep, so the app is trusted. At any other
					// level ok is labelled disable.
					if (ThreatUtils.getRiskLevel(threat) == 3) {
						performThreatAction(threat,
								ActionType.Trust.getTypeString(),
								R.string.vsm_str_keep_infected_fail);
					} else {
						disableAppThreat();
					}
				} else {
					// Message threats cannot be handled here, so the messaging app is opened and
					// the guide is requested again with the MSG_MANUAL_REMOVE set.
					HandleReadOnlyThreatUtils.launchSmsAppThenGuide(
							GuideDialog.this, threat,
							GuideDialogContentSet.MSG_MANUAL_REMOVE);
				}

				break;
			case APP_RESTORE_FROM_QUARANTINED_ITEMS:
				if (QuarantineManager.isQuarantineSupported(GuideDialog.this)) {
					
					// The object id is used as the package name. After the restore, that single
					// package is queued for a fresh scan, and an empty id skips the scan.
					QuarantineManager.getInstance(GuideDialog.this).restoreApplication(threat.getObjectId());
					String appName=threat.getObjectId();
		               if (!TextUtils.isEmpty(appName)){
		                   ArrayList<String> appNames = new ArrayList<String>(1);
		                   appNames.add(appName);
		                   ScanLauncher.scanApps(GuideDialog.this, appNames, "OasScanApp");
		               }
				} else {
					QuarantineManager.handleWithoutQuarantine(getApplicationContext(),
							threat.getObjectId());
				}
				break;
			case FILE_TRUSTED:
				performThreatAction(threat, ActionType.Trust.getTypeString(),
						R.string.vsm_str_keep_infected_fail);
				break;
			case FILE_RESTORE_FROM_TRUSTED_ITEMS:
				// Passing -1 tells performThreatAction to show no toast if the restore fails.
				performThreatAction(threat,
						ActionType.Restore.getTypeString(), -1);
				break;
			default:
				break;
			}

			finish();
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this call has to come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.alert_readonly);
		// Without a threat holder in the intent there is nothing to show, so the screen closes
		// without building its views.
		if (loadThreatFromIntent(getIntent())) {
			setupViews();
		} else {
			finish();
		}
	}
	
	private void setupViews() {
		if (null == threat) {
			Logger.debug("GuideDialog", "Threat info NULL!!!");
			return;
		}
		
		titleView = findViewById(R.id.guide_alert_title);
		descriptionView = findViewById(R.id.guide_alert_desc);
		okButton = findViewById(R.id.alert_ok_btn);
		cancelButton = findViewById(R.id.alert_cancel_btn);
		nameView = findViewById(R.id.name);
		riskView =findViewById(R.id.threat_risk);
		alertItemView = findViewById(R.id.alert_item);
		splitLine2 = findViewById(R.id.split_line2);
		splitLine3 = findViewById(R.id.split_line3);
		
		// Content types other than app, SMS, MMS and file leave the inflated layout texts
		// unchanged and attach no listeners.
		if(ContentType.APP.getTypeString().equals(threat.getContentType())) {
			setupAppView();
		} else if(ContentType.SMS.getTypeString().equals(threat.getContentType())
				|| ContentType.MMS.getTypeString().equals(threat.getContentType())) {
			setupMessageView();
		} else if(ContentType.FILE.getTypeString().equals(threat.getContentType())){
			setupFileView();
		}
	}

	private void setupAppView() {
		
		int riskLevel = ThreatUtils.getRiskLevel(threat);
		
		switch (guideContentSet) {
		case NO_PERMISSION:
			titleView.setText(R.string.vsm_str_guide_disable_app_title);
			descriptionView.setText(R.string.vsm_str_guide_disable_app_desc);
			
			String riskLevelTextPAM = getRiskRating(this.threat);
			riskView.setText(riskLevelTextPAM);
			
			// Only this branch makes the cancel button visible. It swaps the labels so that cancel
			// disables and ok keeps, which matches the two listeners.
			if(riskLevel == 3) {
				cancelButton.setText(R.string.vsm_str_button_disable);
				okButton.setText(R.string.vsm_str_btn_keep);
				cancelButton.setVisibility(View.VISIBLE);
			} else {
				okButton.setText(R.string.vsm_str_button_disable);
			}
			break;
		case APP_RESTORE_FROM_QUARANTINED_ITEMS:
			titleView.setText(R.string.vsm_str_guide_watch_out);
			
			Resources res = this.getResources();
			String message = threat.getObjectName();

			// The object name is inserted as the format argument of the warning text.
			message = res.getString(R.string.vsm_str_guide_watch_out_desc,
					message);
			descriptionView.setText(message);

			okButton.setText(R.string.vsm_str_guide_restore_anyway);
			// The restore warning hides the threat row and its divider. The image and name are
			// still filled in below, but they stay hidden.
			alertItemView.setVisibility(View.GONE);
			splitLine2.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		loadThreatImage(this.threat);
		nameView.setText(threat.getObjectName());
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener);
	}

	private void setupFileView() {
	    switch (guideContentSet) {
        case FILE_TRUSTED:
            titleView.setText(R.string.vsm_str_guide_file_ignore_threat);
            descriptionView.setText(R.string.vsm_str_guide_file_ignore_threat_desc);
            String riskLevelText = getRiskRating(this.threat);
            riskView.setText(riskLevelText);
            okButton.setText(R.string.vsm_str_guide_file_ignore_threat_ok);
            cancelButton.setText(R.string.vsm_str_guide_file_ignore_threat_cancel);
            cancelButton.setVisibility(View.VISIBLE);
            // Both file cases show two buttons, so the panel is switched to a side-by-side layout.
            adjustButtonLayout();
            break;
        case FILE_RESTORE_FROM_TRUSTED_ITEMS:
            titleView.setText(R.string.vsm_str_guide_restore_trust_item);
            descriptionView.setText(R.string.vsm_str_guide_restore_trust_item_desc);
            riskLevelText = getRiskRating(this.threat);
            riskView.setText(riskLevelText);
            okButton.setText(R.string.vsm_str_guide_file_ignore_threat_ok);
            cancelButton.setText(R.string.vsm_str_guide_file_ignore_threat_cancel);
            cancelButton.setVisibility(View.VISIBLE);
            adjustButtonLayout();
            break;
        default:
            break;
        }
        // A file threat's row is filled in only while the layout has not hidden it.
        if (View.GONE != alertItemView.getVisibility()) {
            loadThreatImage(this.threat);
            String message = threat.getObjectName();
            // The name after the last slash is kept. For "/sdcard/a/b.apk" lastIndexOf gives 9, so
            // posStart is 10 and "b.apk" is shown. With no slash, lastIndexOf gives -1, posStart
            // is 0 and the whole string is kept.
            int posStart = message.lastIndexOf("/") + 1;    
            String fileName  = "";
            try {
                fileName = message.substring(posStart);
            } catch (IndexOutOfBoundsException ioobe){}
            nameView.setText(fileName);
        }
        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(cancelListener);
	}
	
	/**
	 * Sets a zero width with weight 1 on both buttons, so they split the horizontal row equally.
	 * The same LayoutParams instance, with the configured vertical margins, is shared by both
	 * buttons.
	 */
	private void adjustButtonLayout() {
	    LinearLayout buttonPanel = findViewById(R.id.button_panel);
	    buttonPanel.setOrientation(android.widget.LinearLayout.HORIZONTAL);
	    LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
	    int margin = getResources().getDimensionPixelSize(R.dimen.vsm_guide_dialog_button_margin);
	    params.setMargins(0, margin, 0, margin);
	    cancelButton.setLayoutParams(params);
	    okButton.setLayoutParams(params);
	}
	
	/**
	 * Gets the ThreatManager from SdkManager under "sdk:ThreatMgr" and starts the named action. A
	 * null threat does nothing. The callback moves to the UI thread. On success it sets
	 * RESULT_CANCELED and closes. On failure it shows messageResId formatted with the threat name,
	 * unless messageResId is -1.
	 */
	void performThreatAction(Threat threat, String strAction, final int messageResId) {
		if (Logger.isLoggable("GuideDialog", Log.DEBUG)) {
			Logger.debug("GuideDialog", "action :" + strAction);
		}
		ThreatManager mgr = (ThreatManager) SdkManager.getInstance(
				this.getApplicationContext()).getService("sdk:ThreatMgr");
		if (threat != null) {
			// The name is captured before the action starts so that the failure toast can format
			// it later.
			final String threatName = threat.getObjectName();
			mgr.performAction(strAction, threat, this,
					new ThreatActionCallback(getApplicationContext(), threat) {

						@Override
						public void onActionComplete(String action, final boolean success) {
							super.onActionComplete(action, success);
							runOnUiThread(new Runnable() {
								public void run() {
									if (success) {
										setResult(RESULT_CANCELED);
										finish();
									} else if (messageResId != -1) {
										Resources res = getResources();
										String message = res.getString(messageResId, threatName);
										MessageToast.makeText(GuideDialog.this, message, Toast.LENGTH_SHORT).show();
									}
								}
							});

						}
					});
		}
	}
	
	private void setupMessageView() {
		TextView message = findViewById(R.id.name);
        message.setText(threat.getObjectName());
        
        // This second setText replaces the first one, so the row ends up showing the sender from
        // MessageUtils.
        message.setText(MessageUtils.getSender(getApplicationContext(), threat));
        loadThreatImage(this.threat);
        
        // After a manual-removal hand-off the dialog shows the detection time in place of the risk
        // rating, and the object name in the body view.
        if (guideContentSet == GuideDialogContentSet.MSG_MANUAL_REMOVE) {
        	long timeStamp = ThreatUtils.getDetectedTime(getApplicationContext(), threat);
        	// A non-positive timestamp leaves the risk view as inflated.
        	if (timeStamp > 0) {
            	Date date = new Date(timeStamp);
            	// Formats as day, abbreviated month, four-digit year and 24-hour time in the
            	// device's default locale.
            	SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.getDefault());
            	riskView.setText(dateFormat.format(date));
        	}

        	String message2 = threat.getObjectName();
            TextView body =findViewById(R.id.threat_body);
            body.setText(message2);
            body.setVisibility(View.VISIBLE);

            titleView.setText(R.string.vsm_str_guide_title_msg);
	        descriptionView.setText(R.string.vsm_str_guide_desc_msg);
	        okButton.setText(R.string.vsm_str_guide_got_it);
        } else {
            String riskLevelText = getRiskRating(this.threat);
            riskView.setText(riskLevelText);
            titleView.setText(R.string.vsm_str_guide_no_permission_title_msg);
	        descriptionView.setText(R.string.vsm_str_guide_no_permission_desc_msg);
	        okButton.setText(R.string.vsm_str_guide_open_msg_app);
        }
        // Only ok is wired in the message view, so the cancel listener and its disabling branch
        // are never reached from here.
        okButton.setOnClickListener(okListener);
    }

	/**
	 * Sets the threat icon only when ThreatUtils returns one, so a null keeps the layout's default
	 * image. The malicious mark is always set.
	 */
	private void loadThreatImage(Threat threat) {
		ImageView image = findViewById(R.id.threat_image_icon);
		ImageView imageMark = findViewById(R.id.threat_image_mark);
		
		Drawable drawable  = ThreatUtils.getIcon(this, threat);
		if (drawable != null) {
	        image.setImageDrawable(drawable);
		}
		imageMark.setImageResource(R.drawable.vsm_malicious_mark);
	}
	
	/**
	 * Sends the "disable one" report first. The app is then quarantined when the device supports
	 * it, or handed to handleWithoutQuarantine otherwise.
	 */
	private void disableAppThreat() {
		reportDisableOne(this.getApplicationContext(), this.threat);
		if (QuarantineManager.isQuarantineSupported(this)) {
			quarantineThreat();
		} else {
			QuarantineManager.handleWithoutQuarantine(getApplicationContext(), threat.getObjectId());
		}
	}

	/**
	 * Runs the Quarantine action through the ThreatManager service. On the UI thread, success
	 * calls onQuarantineSuccess. Failure shows a toast with the threat name and then calls
	 * onQuarantineFailure.
	 */
	private void quarantineThreat() {
		ThreatManager mgr = (ThreatManager) SdkManager.getInstance(
				this.getApplicationContext()).getService("sdk:ThreatMgr");
		final String threatName = threat.getObjectName();
		// Inside the anonymous callback and Runnable, "this" refers to those objects, so the
		// activity is captured as guide.
		final GuideDialog guide = this;
		mgr.performAction(ActionType.Quarantine.getTypeString(), threat, this,
				new ThreatActionCallback(getApplicationContext(), threat) {

					@Override
					public void onActionComplete(String action, final boolean success) {
						super.onActionComplete(action, success);
						runOnUiThread(new Runnable() {
							public void run() {
								if (success) {
									AppFileActions.onQuarantineSuccess(guide, threatName);
								} else {
									Resources res = guide.getResources();
									String message = res.getString(R.string.vsm_str_quarantine_fail, threatName);
									MessageToast.makeText(guide, message,Toast.LENGTH_SHORT).show();
									AppFileActions.onQuarantineFailure(guide, threatName);
								}
							}
						});
					}
				});
	}

	/**
	 * Returns true only when the intent carries a threat holder. The content set is stored even
	 * when the holder is missing. A holder whose threat is null still returns true, and setupViews
	 * then stops early.
	 */
	private boolean loadThreatFromIntent(Intent intent) {
		if (intent != null) {
			this.guideContentSet = HandleReadOnlyThreatUtils.getContentSet(intent);
			ThreatHolder holder = HandleReadOnlyThreatUtils.getThreatHolderFromIntent(intent);
			if (holder != null) {
				this.threat = holder.getThreat();
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Risk level 4 maps to the high rating text, and every other level maps to medium.
	 */
	private String getRiskRating(Threat t) {
		String result = "";
		Resources resource= this.getResources();
		
		int riskLevel = ThreatUtils.getRiskLevel(t);
		if (riskLevel == 4){
			result = resource.getString(R.string.app_risk_rating_high);
		} else {
			result = resource.getString(R.string.app_risk_rating_medium);
		}
		return result;
	}
	
	/**
	 * Sends nothing when the report session is disabled or the threat is null. File, SMS and MMS
	 * threats also return before sending. App threats add their package name, app name, version
	 * and a label. Any other content type is sent without the label.
	 */
	private void reportDisableOne(Context applicationContext, Threat appThreat) {
		ReportSession reportSession = new ReportSessionImpl(applicationContext);
		if(!reportSession.isEnabled())
			return;
		if(null == appThreat)
			return;
		
        Report report = ReportFactory.createReport("event");
        report.putField("event", "secrutiy_scan_disable_one");
        report.putField("category", "Security Scan");
        report.putField("action", "Disable One");
        report.putField("feature", "Security");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("desired", "true");
        
        String appLabel = null;
        if(appThreat.getContentType().equals(ContentType.APP.getTypeString())) {
        	String appPackage = appThreat.getObjectId();
        	String appName = PackageInfoHelper.getAppName(applicationContext, appPackage);
        	String appVersion = PackageInfoHelper.getAppVersion(applicationContext, appPackage);
        	report.putField("Product_ThirdPartyApp_AppName", appName);
        	report.putField("Product_ThirdPartyApp_AppVersion", appVersion);
        	report.putField("Product_ThirdPartyApp_AppPackage", appPackage);
        	appLabel = "System preinstall App";
        } else if(appThreat.getContentType().equals(ContentType.FILE.getTypeString())) {
        	return;
        } else if(appThreat.getContentType().equals(ContentType.SMS.getTypeString())
        		|| appThreat.getContentType().equals(ContentType.MMS.getTypeString()) ) {
        	return;
        }
        
        report.putField("Product_Detection_MalwareName", appThreat.getMalwareName());
		// Calls toString on getThreatType(), so it must not be null here.
		report.putField("Product_Detection_MalwareType", appThreat.getThreatType().toString());
		
        if(appLabel != null) {
        	report.putField("label", appLabel);
        }
        
        reportSession.send(report);
        Logger.debug("REPORT", "reportEventDisableOne");
    }
	
}
