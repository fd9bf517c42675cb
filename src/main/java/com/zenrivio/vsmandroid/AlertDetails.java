/*
 * Shows the details of one detected threat (an installed app, a file, or an SMS/MMS message) and
 * offers the actions that fit it: remove, disable or quarantine, keep, and trust or restore.
 * onCreate resolves the threat and an optional alert listener from RuntimeRepository stubs carried
 * in the intent. onResume registers with the ThreatManager feature (onStop unregisters), finishes
 * if the threat has gone, and otherwise rebuilds every view through setupViews. Threat-change
 * events re-prepare the alert through ThreatActionManager and rebuild the screen, or close it.
 * Actions run through ThreatManager.performAction, whose callbacks return to the UI thread to
 * finish or show a failure toast, and analytics events are sent only when the report session is
 * enabled.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.utils.RuntimeRepository;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.MessageToast;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.AppFileActions;
import com.zenrivio.vsm.FileTrustManager;
import com.zenrivio.vsm.config.ConfigFlags;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.core.utils.PackageInfoHelper;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsm.sdk.ThreatManager.ThreatEventListener;
import com.zenrivio.vsm.storage.PrefsReader;
import com.zenrivio.vsm.utils.MessageUtils;
import com.zenrivio.vsm.utils.ThreatUtils;
import com.zenrivio.vsmandroid.alert.IgnoreCallback;
import com.zenrivio.vsmandroid.alert.ThreatActionManager;
import com.zenrivio.vsmandroid.alert.ThreatNotice;
import com.zenrivio.vsmandroid.alert.ThreatNotice.ThreatAlertCallback;
import com.zenrivio.vsmandroid.alert.ThreatNotice.ThreatAlertListener;
import com.zenrivio.vsmandroid.base.AbsScanActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Receives ThreatManager events only between onResume and onStop, and keeps the shown threat
 * across configuration changes through ThreatState.
 */
public class AlertDetails extends AbsScanActivity implements ActionBarListener2, ActivityPlugin, ThreatEventListener {
    private static final String TAG = "AlertDetails";

	/**
	 * Intent extra keys. Their values are RuntimeRepository.Stub parcelables, not the objects
	 * themselves; readThreatFromIntent resolves them and releaseThreatFromIntent gives them back.
	 */
	private final static String PARAM_THREAT = "alert_threat";
	private final static String PARAM_THREAT_LISTENER = "alert_threat_listener";
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog for the trust confirmation.
	 */
	private final static int DIALOG_CONFIRM_TRUST = 0;
	
	/**
	 * The threat on screen. It comes from the intent or from ThreatState, refreshThreat swaps it
	 * for a newer copy, and a null value makes onCreate and onResume finish at once.
	 */
	private Threat threat;
	
	private boolean ignoreRequested;
	
	private boolean faqVisible;
	
	private int dialogCount;
	
	/**
	 * Application context set in onCreate; used for SDK, quarantine and report lookups so that
	 * those calls do not receive the activity itself.
	 */
	private Context context;
	
	/**
	 * Listener resolved from the intent. It gets onAlertClosed when the screen is finally
	 * destroyed, and refreshThreat replaces it together with the threat.
	 */
	private ThreatAlertListener threatListener;
	
	/**
	 * A null activity or threat does nothing. Otherwise the threat is handed to
	 * ThreatActionManager with an IgnoreCallback whose flag is false; the hide variant below
	 * differs only in passing true.
	 */
	public static void ignoreThreatWithUi(Activity activity, Threat threat) {
		if(activity == null || threat == null) {
			return;
		}
		
		ThreatActionManager manager = ThreatActionManager.getInstance(activity.getApplicationContext());
	    manager.prepareAlert(threat, new IgnoreCallback(activity, false));		
	}

	public static void ignoreAndHideThreatWithUi(Activity activity, Threat threat) {
		if(activity == null || threat == null) {
			return;
		}
				
		ThreatActionManager manager = ThreatActionManager.getInstance(activity.getApplicationContext());
	    manager.prepareAlert(threat, new IgnoreCallback(activity, true));
	}

	/**
	 * Same preparation as the UI variants but with no callback, so nothing is shown; ctx is passed
	 * to ThreatActionManager as given rather than reduced to its application context.
	 */
	public static void ignoreThreatSilently(Context ctx, Threat threat) {
		if(ctx == null || threat == null) {
			return;
		}
						
		ThreatActionManager manager = ThreatActionManager.getInstance(ctx);
		manager.prepareAlert(threat, null);		
	}
	
	@Override
	public void onThreatRemoved(Threat threat) {
		// Acts only in ignore-file mode and only for the threat on screen, matched by equals. The
		// screen finishes when the manager still holds the key and isThreatGone reports false.
		if(isIgnoreFileMode() && this.threat != null && this.threat.equals(threat)) {			
			ThreatManager thrMgr = (ThreatManager)SdkManager.getInstance(context).getFeature("sdk:ThreatMgr");
			if (thrMgr.hasThreat(this.threat.getKey())) {
				boolean gone = thrMgr.isThreatGone(this.threat);
				if (!gone) {
					finish();
				}
			}
		}
	}
	
	/**
	 * Events for other threats are ignored. While the threat is still present, its current copy is
	 * fetched by key and prepared again as an alert, and the views are rebuilt with the result;
	 * when the manager is missing or the threat is gone, the screen finishes.
	 */
	private void refreshThreat(Threat threat) {
		if(!threat.equals(this.threat)) {
			return;
		}
			
		ThreatManager thrMgr = (ThreatManager)SdkManager.getInstance(context).getFeature("sdk:ThreatMgr");
		if (thrMgr != null && !thrMgr.isThreatGone(this.threat)) {
			Threat updatedThreat = thrMgr.getThreat(this.threat.getKey());
			
			ThreatActionManager manager = ThreatActionManager.getInstance(this);
			manager.prepareAlert(updatedThreat, new ThreatAlertCallback() {
				@Override
				public void onAlertReady(final ThreatNotice threat, final ThreatAlertListener any) {
			        TaskRunner.post(new Runnable() {
			            @Override
			            public void run() {     
			            	if(threat != null) {
			            		// A null field here means the screen no longer has a threat to
			            		// show, so instead of rebuilding, the closure goes straight to the
			            		// new listener.
			            		if(AlertDetails.this.threat != null) {
				            		AlertDetails.this.threat = threat.getThreat();
					    			AlertDetails.this.threatListener = any;
				            		// The fields now hold the objects from the callback, so the
				            		// intent's repository stubs are released before the views are
				            		// rebuilt from the new threat.
				            		releaseThreatFromIntent();
				            		setupViews();
			            		}
			            		else {
			            			if(any != null) {
			            				any.onAlertClosed(threat.getThreat());
			            			}
			            		}
			            	}		            	
			            }
			        });				
				}					
			});											
		}
		else {
		    // finish is wrapped in runOnUiThread so it runs on the main thread, whichever thread
		    // delivered the change event.
		    runOnUiThread(new Runnable() {
		    	@Override
		    	public void run() {
		    		finish();
		    	}
		    });
		}
	}
	
	@Override
	public void onThreatChanged(final Threat threat){
		// Refresh comes first, then the finish check; both filter by equals, so a change to
		// another threat has no effect here.
		refreshThreat(threat);
		finishIfThreatGone(threat);
	}

	/**
	 * Covers the normal mode only; ignore-file mode is handled in onThreatRemoved. The screen
	 * finishes when the manager no longer knows the key or reports the threat as gone.
	 */
	private void finishIfThreatGone(final Threat threat) {
		ThreatManager thrMgr = (ThreatManager)SdkManager.getInstance(context).getFeature("sdk:ThreatMgr");
		if (threat != null && threat.equals(AlertDetails.this.threat) && !isIgnoreFileMode()) {
			if(!thrMgr.hasThreat(AlertDetails.this.threat.getKey()) || thrMgr.isThreatGone(AlertDetails.this.threat)) {
				finish();
			}
		}
	}

	@Override
	public void onThreatReplaced(Threat oldthreat, Threat newthreat) {
		
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Logger.isLoggable("AlertDetails", Log.DEBUG)) {
			Logger.debug("AlertDetails", "CREATE: " + this);	
		}
		
        context = getApplicationContext();
		
		// Resolved before canCreate, so the threat and listener fields are set even when creation
		// stops early, and onDestroy can still notify the listener.
		readThreatFromIntent();
			
		// An early return here leaves the layout unset; onResume still runs its own null and
		// presence checks before any view is touched.
		if (!canCreate(savedInstanceState)) {
			Logger.info("AlertDetails", "Return from canCreate.");
			return;
		}
		
		if (this.threat == null) {
			finish();
			return;
		}

		setContentView(R.layout.threat_detatils);
		
		Customization cust = Customization.getInstance(context);
        // With the sub-title feature enabled, the title becomes the current title, " :: ", then
        // the alert-details string, for example "Scan :: Details".
        if (cust.isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SHOW_SUB_TITLE)) {
			String subTitle = getString(R.string.vsm_str_alert_details);
			setTitle(getTitle()+" :: "+subTitle);
        }
        
        if (context != null) {
        	reportScreenView(context);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registration happens on every resume and is paired with unregisterListener in onStop, so
		// events are received only while the screen is visible.
		ThreatManager thrMgr = (ThreatManager)SdkManager.getInstance(context).getFeature("sdk:ThreatMgr");
		thrMgr.registerListener(this);
				
		if (this.threat == null) {
			finish();
			return;
		}
		
        boolean gone = thrMgr.isThreatGone(this.threat);
        boolean noAppFile = false;

        // An app threat whose package is no longer installed counts as gone too, since
        // QuarantineManager.isAppInstalled returns false for it.
        if (ContentType.APP.getTypeString().equals(threat.getContentType())) {
            noAppFile = !QuarantineManager.isAppInstalled(this, this.threat);
        }

        if (gone || noAppFile) {
            // The threat is gone, close this screen.
            Logger.debug(TAG, "threat not exist, now finish");
            finish();
            return;
        }
			
		// Views are rebuilt on each resume, so they reflect the threat's current state after
		// returning from another screen.
		setupViews();
	}

    /**
     * Read from the intent extra on every call, defaulting to false. This mode changes the ignore
     * button's text and action, and moves finish handling from finishIfThreatGone to
     * onThreatRemoved.
     */
    private boolean isIgnoreFileMode() {
    	return getIntent().getBooleanExtra("is_show_ignore_file", false);
    }

	@Override
	protected void onStop() {
		
		super.onStop();

		ThreatManager thrMgr = (ThreatManager)SdkManager.getInstance(context).getFeature("sdk:ThreatMgr");
		thrMgr.unregisterListener(this);	
	}
	
	@Override
	protected void onDestroy() {		
		if(Logger.isLoggable("AlertDetails", Log.DEBUG)) {
			Logger.debug("AlertDetails", "DESTROY: " + this);	
		}
		
		super.onDestroy();		
		
		boolean isConfigurationChanging = isChangingConfigurations();
		if(Logger.isLoggable("AlertDetails", Log.DEBUG)) {
			Logger.debug("AlertDetails", "isConfigurationChanging: " + isConfigurationChanging);	
		}
				
		// A configuration change recreates the activity with the same threat through ThreatState,
		// so the stubs are released and the listener told of the close only on a real destroy.
		if(!isConfigurationChanging) {
			releaseThreatFromIntent();		
	    	Threat threatChanged = threat;
	    	
	    	ThreatAlertListener listener = threatListener;
	    	if(listener != null) {
	    		listener.onAlertClosed(threatChanged);
	    	}
		}
	}
	
	  @Override
	   protected AbsScanActivity.BaseState restoreConfigurationState() {
		  Logger.debug("AlertDetails","loadConfigurationChangegState ");
			// The base class returns the saved state; a null result means nothing was saved, and
			// then the threat read from the intent is kept.
			ThreatState thcState = (ThreatState) super.restoreConfigurationState();
			if (thcState!= null) {
			   threat = thcState.threat;
			}
			return thcState;
	   }

	    @Override  
	    protected AbsScanActivity.BaseState saveConfigurationState() {
 			Logger.debug("AlertDetails","createSavedInstance ");
	    	// Stores the live Threat object itself rather than its stub, for
	    	// restoreConfigurationState to read back.
	    	ThreatState thcState = new ThreatState();
	    	thcState.threat = threat;
	    	return thcState;
	    }

	    /**
	     * Carries only the threat; the listener is read from the intent extras again when the
	     * activity is recreated.
	     */
	    private class ThreatState extends BaseState {
	    	public Threat threat;
	    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The message is formatted with the threat's display name, so this.threat must be non-null
		// when showDialog is called; the keep button sets its listener only when that holds.
		case DIALOG_CONFIRM_TRUST:
			return createConfirmDialog(getString(R.string.vsm_str_trust_application_warning, this.threat.getDisplayName()), new DialogInterface.OnClickListener() {
		        public void onClick(final DialogInterface dialog, final int id)
		        {
		       		ThreatManager thrMgr = (ThreatManager)SdkManager.getInstance(getApplicationContext()).getFeature("sdk:ThreatMgr");
		       		if(threat != null) {
		       			final String name = threat.getDisplayName();
		       			// The name is captured before the asynchronous Trust action so that the
		       			// failure toast can use it. On success the result is set to
		       			// RESULT_CANCELED and the screen closes.
		       			thrMgr.performAction(ActionType.Trust.getTypeString(), 
		       					threat, 
		       					AlertDetails.this, 
		       					new ThreatActionCallback(getApplicationContext(), threat) {								
		       						@Override
		       						public void onActionDone(final String action, final boolean success) {
		       							super.onActionDone(action, success);
		       							
		       							// The action callback may arrive on any thread, so the
		       							// result handling touches the activity only inside
		       							// runOnUiThread.
		       							runOnUiThread(new Runnable(){
		       								@Override
		       								public void run() {
		       									if(success) {
		       										setResult(RESULT_CANCELED);
		       										finish();
		       									}
		       									else {
		       				            			Resources r = getResources();
		       				            			CharSequence failed = r.getString(R.string.vsm_str_keep_infected_fail, name);
		       				            			MessageToast toast = MessageToast.makeText(AlertDetails.this, failed, Toast.LENGTH_SHORT);
		       				            			toast.show();	
		       									}
		       								}
		       							});			    	                		

		       						}

		       					}
		       					);
		       		}
		        }
		    });				
		}
		// Any id other than DIALOG_CONFIRM_TRUST yields no dialog.
		return null;
	}
	
	/**
	 * Yes runs the given action and No just dismisses; the dialog is cancelable, so back also
	 * closes it without running the action.
	 */
	private Dialog createConfirmDialog(final String message, final DialogInterface.OnClickListener action) {
		AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(this);
		
		builder.setTitle(R.string.app_name);
		builder.setMessage(message);
	    builder.setPositiveButton(R.string.vsm_str_yes, 
	    		0, 
	    		action);
	    builder.setNegativeButton(R.string.vsm_str_no, 
	    		1, 
	    		new DialogInterface.OnClickListener() {
	    	public void onClick(final DialogInterface dialog, final int id)
	    	{
	    		dialog.dismiss();
	    	}
	    });

		Dialog dialog = builder.create();
		dialog.setCancelable(true);
		return dialog;
	}		
	
	/**
	 * Builds the whole screen from the current threat; a null threat leaves the views as they are.
	 */
	private void setupViews() {
		if (this.threat == null) {
			return;
		}
		
		boolean needToRemove = false;
		// From KitKat on, SMS and MMS threats get a manual-removal flow: the remove button opens
		// the messaging app with a guide instead of deleting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			needToRemove = ContentType.SMS.getTypeString().equals(threat.getContentType())
					|| ContentType.MMS.getTypeString().equals(threat.getContentType());
		}
		
		// Threats that ThreatUtils does not consider removable hide the action group and show the
		// ignore layout instead.
		boolean hideActions = !ThreatUtils.isRemovable(context, threat);

		setupIgnoreButton(hideActions);
		setupRemoveButton(needToRemove, hideActions);
		setupKeepButton();
		setupQuarantineButton();
		setupFaqButton();
		setupThreatInfo();
		setupTitle();
		setupReminder();
	}

    /**
     * Nothing is sent when reporting is disabled or the threat is null. APP threats add app name,
     * version and package plus a label; FILE, SMS and MMS threats return before anything is sent;
     * any other content type is sent without app fields or a label.
     */
    private void reportDisableOne(Context context, Threat threat) {
        ReportSession session = new ReportSessionImpl(context);
        if (!session.isEnabled()) {
            return;
        }
        if(threat==null) return;
        Report report = ReportFactory.createReport("event");
        report.putField("event", 
                "secrutiy_scan_disable_one");
        report.putField("category", 
                "Security Scan");

        report.putField("action", 
                "Disable One");

        report.putField("feature", 
                "Security");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("desired", "true");
        

        String objecttype = null;
        if (threat.getContentType().equals(
                ContentType.APP.getTypeString())) {
            objecttype = getString(R.string.system_preinstall_app);
            String packgename = threat.getObjectId();
            String appname = PackageInfoHelper.getAppName(context, packgename);
            String version = PackageInfoHelper.getAppVersion(context, packgename);
            report.putField("Product_ThirdPartyApp_AppName", appname);
            report.putField("Product_ThirdPartyApp_AppVersion", version);
            report.putField("Product_ThirdPartyApp_AppPackage", packgename);
        } else if (threat.getContentType().equals(
                ContentType.FILE.getTypeString())) {
            return ;
        } else if (threat.getContentType().equals(
                    ContentType.SMS.getTypeString())
                    || threat.getContentType().equals(
                            ContentType.MMS.getTypeString())) {
                return ;
        } 
        report.putField("Product_Detection_MalwareName", threat.getName());
        report.putField("Product_Detection_MalwareType", threat.getType().toString());
        if (objecttype!= null) {
            report.putField("label", objecttype);
        }
        session.send(report);
        Logger.debug("REPORT","reportEventDisableOne");
        
    }

	/**
	 * The ignore layout is made visible only for non-removable threats. In ignore-file mode the
	 * button is relabelled as an undo of the trust.
	 */
	private void setupIgnoreButton(final boolean hideActions) {
		if (hideActions) {
			View layout = findViewById(R.id.ignore_layout);
			layout.setVisibility(View.VISIBLE);
		}
		
		Button btnIgnore = findViewById(R.id.btn_ignore);	
		if(isIgnoreFileMode()) {
			btnIgnore.setText(R.string.vsm_str_guide_restore_trust_item_undo);
		}

		btnIgnore.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(final View v) {
				if(threat == null) {
					return;
				}
				
				if(threat != null) {
					// Only FILE threats react to the click: ignore-file mode shows the restore
					// guide and removes the key from FileTrustManager, while normal mode shows the
					// trusted guide and adds the key.
					if (threat.getContentType().equals(ContentType.FILE.getTypeString()) ) {
						if (isIgnoreFileMode()) {
							if (context != null)
								untrustThreatFile(context, threat);
							HandleReadOnlyThreatUtils.showGuideDialog(context, threat, HandleReadOnlyThreatUtils.GuideDialogContentSet.FILE_RESTORE_FROM_TRUSTED_ITEMS);
							untrustThreat();
						}
						else {
							if (context != null)
								trustThreatFile(context, threat);
							HandleReadOnlyThreatUtils.showGuideDialog(context, threat, HandleReadOnlyThreatUtils.GuideDialogContentSet.FILE_TRUSTED);
							trustThreat();
						}

					}
				}
			}
		});
	}

	/**
	 * The keep button stays only for APP threats typed PUP_ADWARE, PUP_SPYWARE or Suspicious;
	 * every other case, including a null threat, hides it and makes it unclickable.
	 */
	private void setupKeepButton() {
		Button btnKeep = findViewById(R.id.btn_keep);
		boolean show = true;
		if(threat != null) {
			 if(threat.getContentType().equals(ContentType.APP.getTypeString()) 
					 && 
					 (threat.getType() == Threat.Type.PUP_ADWARE ||
					 threat.getType() == Threat.Type.PUP_SPYWARE ||
					 threat.getType() == Threat.Type.Suspicious)) {
				 btnKeep.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(final View v) {
						// showDialog does not block, so the report and trustThreat run as soon as
						// the button is clicked, before the user answers; the dialog's Yes then
						// performs the Trust action.
						showDialog(DIALOG_CONFIRM_TRUST);
						if (context != null) {
							//report keep pup
							reportKeepPup(context, threat);
						}
						trustThreat();
					}
				});			 
			 } 
			 else {
				 show = false;
			 }
		}
		else {
			 show = false;			
		}
		
		if(!show) {
			btnKeep.setClickable(false);
			btnKeep.setSelected(false);
			btnKeep.setVisibility(View.GONE);
		}
	}

	/**
	 * The button is shown only when isQuarantineAllowed holds. Without quarantine support it is
	 * relabelled as disable, and its click disables the app directly instead of quarantining it.
	 */
	private void setupQuarantineButton() {
		Button btnQuarantine = findViewById(R.id.btn_quarantine);
		
		boolean existing = isQuarantineAllowed();
		boolean isQuarantine = QuarantineManager.isQuarantineSupported(context);
		if (!isQuarantine) {
			btnQuarantine.setText(R.string.vsm_str_button_disable);
		}

		if (existing) {
			btnQuarantine.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(final View v) {
					if(threat == null) {
						return;
					}
					reportDisableOne(getApplicationContext(), threat);
					// The disable path returns without finishing the screen; the threat-change
					// events decide later whether it closes.
					if (!QuarantineManager.isQuarantineSupported(context)) {
						QuarantineManager.disableApp(context, threat.getObjectId());
						return;
					}
					
					ThreatManager thrMgr = (ThreatManager)SdkManager.getInstance(getApplicationContext()).getFeature("sdk:ThreatMgr");		
					final String name = threat.getDisplayName();
					thrMgr.performAction(ActionType.Quarantine.getTypeString(), 
							threat, 
	       					AlertDetails.this, 
	       					new ThreatActionCallback(getApplicationContext(), threat) {								
	       						@Override
	       						public void onActionDone(final String action, final boolean success) {
	       							super.onActionDone(action, success);
	       							
	       							// On success the quarantine hook runs and the screen closes;
	       							// on failure a toast names the threat and the failure hook
	       							// runs.
	       							runOnUiThread(new Runnable(){
	       								@Override
	       								public void run() {
	       									if(success) {
	       										AppFileActions.onQuarantineSucceeded(context, name);
	       										finish();
	       									}
	       									else {
	       				            			Resources r = getResources();
	       				            			CharSequence failed = r.getString(R.string.vsm_str_quarantine_fail, name);
	       				            			MessageToast toast = MessageToast.makeText(AlertDetails.this, failed, Toast.LENGTH_SHORT);
	       				            			toast.show();	
	       				            			AppFileActions.onQuarantineFailed(context, name);
	       									}
	       								}
	       							});	
	       						}
	       					});				
				}
			});	
		}
		
		if (!existing) {
			btnQuarantine.setClickable(false);
			btnQuarantine.setSelected(false);
			btnQuarantine.setVisibility(View.GONE);
		}
	}

	/**
	 * The layout may not contain this button, in which case nothing is set. Visibility follows
	 * faqVisible.
	 */
	private void setupFaqButton() {
		Button btnFaq = findViewById(R.id.btn_faq);
		if(btnFaq != null) {
			if(faqVisible) {
				btnFaq.setVisibility(View.VISIBLE);
			}
			else {
				btnFaq.setVisibility(View.GONE);
			}
			
	        btnFaq.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        // The FAQ page address comes from preferences under vsm_faq_page_url, falling
			        // back to the built-in default when that key is absent.
			        String url = PrefsReader.getString(AlertDetails.this.context, 
			        		"vsm_faq_page_url", 
			        		"http://home.vendor.example/mobile/campaign.aspx?cid=181579");		
					
					WebView web = new WebView(AlertDetails.this.context);
					web.loadUrl(url);
				}
			});		        
		}		
	}
	
	/**
	 * True only for an APP threat when quarantine is enabled in ConfigFlags and QuarantineManager
	 * reports the app as non-removable; a null threat gives false.
	 */
	private boolean isQuarantineAllowed() {
		boolean isQuarantine = QuarantineManager.isNonRemovableApp(context, threat);
		
		if (threat != null) {
			return (threat.getContentType().equals(ContentType.APP.getTypeString()) 
					&& ConfigFlags.isQuarantineEnabled(context)
					&& isQuarantine);
		}
		return false;
	}
	
	/**
	 * Three labelling cases: manual removal for messages, a hidden action group for non-removable
	 * threats, and otherwise disable or remove depending on whether the app is non-removable.
	 */
	private void setupRemoveButton(final boolean needToRemove, final boolean hideActions) {
		boolean isQuarantine = QuarantineManager.isNonRemovableApp(context, this.threat);
		boolean isReadOnly = !QuarantineManager.isAppInstalled(context, this.threat);
		Button btnRemove = findViewById(R.id.btn_remove);

		if (needToRemove) {
			btnRemove.setText(R.string.threat_details_manually_remove);
		}
		else if (hideActions) {
			View actionsGroup = findViewById(R.id.actions_group_layout);
			if (actionsGroup != null) {
				actionsGroup.setVisibility(View.GONE);
			}
		}
		else {
			// A non-removable app that quarantine can handle hides this button, because the
			// quarantine button takes its place.
			if (isQuarantine) {
				boolean existing = isQuarantineAllowed();
				if (existing) {
					btnRemove.setVisibility(View.GONE);
				}
			}
			if (isQuarantine) {
				btnRemove.setText(R.string.vsm_str_button_disable);
			}
			else {
				btnRemove.setText(R.string.vsm_str_button_remove);
			}
		}
		
		// A non-removable app that is no longer installed leaves the button disabled with no click
		// listener; every other case gets the listener below.
		if (isQuarantine && isReadOnly) {
			btnRemove.setEnabled(false);
		}
		else {
			btnRemove.setEnabled(true);
			
			btnRemove.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(final View v) {
					if(threat == null) {
						return;
					}
					
					// Non-removable apps are disabled through QuarantineManager rather than
					// deleted, and the screen stays open.
					if (isQuarantine) {
						reportDisableOne(getApplicationContext(), threat);
						QuarantineManager.disableApp(context, threat.getObjectId());
						return;
					}					
					
					ThreatManager thrMgr = (ThreatManager)SdkManager.getInstance(getApplicationContext()).getFeature("sdk:ThreatMgr");			
					if(threat != null) {
						final String name = threat.getDisplayName();
						if (context != null) {
							reportRemoveOne(context, threat);
				            // needToRemove is true only for SMS/MMS on KitKat and above; this path
				            // launches the messaging app with a guide and returns without
				            // deleting.
				            if (needToRemove) {
				                HandleReadOnlyThreatUtils.launchSmsAppThenGuide(context, threat, HandleReadOnlyThreatUtils.GuideDialogContentSet.MSG_MANUAL_REMOVE);
				                return;
				            }
						}

						// The key is removed from FileTrustManager before the Delete action, so a
						// trusted mark does not outlive the threat.
						untrustThreat();
						thrMgr.performAction(ActionType.Delete.getTypeString(), 
								threat,
		       					AlertDetails.this, 
		       					new ThreatActionCallback(getApplicationContext(), threat) {								
		       						@Override
		       						public void onActionDone(final String action, final boolean success) {
		       							super.onActionDone(action, success);
		       							runOnUiThread(new Runnable(){
		       								@Override
		       								public void run() {
		       									if(success) {

		       										ThreatManager thrMgr = (ThreatManager)SdkManager.getInstance(getApplicationContext()).getFeature("sdk:ThreatMgr");
		       										// When this deletion leaves no threats at all, the
		       										// share flow "vsm_share" is triggered before the
		       										// screen closes.
		       										if (thrMgr != null && thrMgr.getThreatCount() == 0) {
		       											ShareManager.getInstance(context).triggerShare("vsm_share");
		       										}
		       										
		       										finish();
		       									}
		       									else {
		       				            			Resources r = getResources();
		       				            			CharSequence failed = r.getString(R.string.vsm_str_fail_to_remove_threat, name);
		       				            			MessageToast toast = MessageToast.makeText(AlertDetails.this, failed, Toast.LENGTH_SHORT);
		       				            			toast.show();		       										
		       									}
		       								}
		       							});	
		       						}
		       					});	
					}	
				}
			});	
		}
	}
		
	/**
	 * Dispatches on content type to the matching info section; nothing is shown when the manager
	 * is missing or the threat is already gone.
	 */
	private void setupThreatInfo() {
		ThreatManager thrMgr = (ThreatManager)SdkManager.getInstance(getApplicationContext()).getFeature("sdk:ThreatMgr");			
		if (thrMgr == null) {
			return;
		}
		
		if (!thrMgr.isThreatGone(threat)) {
			if(threat.getContentType().equals(ContentType.APP.getTypeString())) {
				showAppInfo();			
			}
			else if(threat.getContentType().equals(ContentType.FILE.getTypeString())) {
			    showFileInfo();
	        }
			else if (threat.getContentType().equals(ContentType.MMS.getTypeString())
                    ||
                     threat.getContentType().equals(ContentType.SMS.getTypeString())) {
                    showMessageInfo();                
            }
		}
	}
	
	/**
	 * Hides the message section, then fills the app section. The section becomes visible only if
	 * the package name or the detection name was written.
	 */
	private void showAppInfo() {
        View msgLayout = findViewById(R.id.message_info_layout);
        if (msgLayout != null) {
            msgLayout.setVisibility(View.GONE);
        }

		View appLayout = findViewById(R.id.app_info_layout);
		if (appLayout == null) {
			return;
		}		

		if (threat == null) {
			return;
		}
		
		if (!ContentType.APP.getTypeString().equals(threat.getContentType())) {
			appLayout.setVisibility(View.GONE);
			return;
		}
		
		boolean result = false;
		
        String pkgname = threat.getObjectId();
        boolean isQuarantine = QuarantineManager.isNonRemovableApp(context, threat);

        TextView view = findViewById(R.id.app_type);
        if (isQuarantine) {
        	view.setVisibility(View.VISIBLE);
        	view.setText(Html.fromHtml(getString(R.string.detection_info_about_app_non_removable_app)));
        }

		/* show package name */
		view = findViewById(R.id.pkg_name);
		if(view != null) {
			if (!TextUtils.isEmpty(pkgname)) {
				view.setText(Html.fromHtml(getString(R.string.pkg_name_title, pkgname)));
				view.setVisibility(View.VISIBLE);
				result = true;
			}
			else {
				view.setVisibility(View.GONE);
			}
		}
		
		String threatname = null;
		// The detection name joins name and variant with a dot: name "X" and variant "B" give
		// "X.B", and an empty variant gives just "X".
		if (!TextUtils.isEmpty(threat.getVariant())) {
			threatname = threat.getName()+"."+threat.getVariant();
		}
		else threatname = threat.getName();

		view = findViewById(R.id.detection_name);
		if(view != null) {
			if (!TextUtils.isEmpty(threatname)) {
				view.setText(Html.fromHtml(getString(R.string.detection_name_title, threatname)));
				view.setVisibility(View.VISIBLE);
				result = true;
			}
			else {
				view.setVisibility(View.GONE);
			}
		}		

		if (result) {
			appLayout.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Hides the message and app sections. The file section shows when any row is filled, and the
     * path row fills whenever its view exists.
     */
    private void showFileInfo() {
        View msgLayout = findViewById(R.id.message_info_layout);
        if (msgLayout != null) {
            msgLayout.setVisibility(View.GONE);
        }

        View appLayout = findViewById(R.id.app_info_layout);
        if (appLayout != null) {
            appLayout.setVisibility(View.GONE);
        }

        View fileLayout = findViewById(R.id.file_info_layout);
        if (fileLayout == null) {
            return;
        }

        if (threat == null) {
            return;
        }

        if (!ContentType.FILE.getTypeString().equals(threat.getContentType())) {
            fileLayout.setVisibility(View.GONE);
            return;
        }

        boolean result = false;
        boolean removeable = ThreatUtils.isRemovable(context, threat);
        if (!removeable) {
            TextView view = findViewById(R.id.file_type);
            if (view != null) {
                view.setText(Html.fromHtml(getString(R.string.detection_info_about_file_type, getString(R.string.detection_info_about_file_non_removable_file))));
                view.setVisibility(View.VISIBLE);
                result = true;
            }
        }

        TextView view = findViewById(R.id.file_path);
        if (view != null) {
            view.setText(Html.fromHtml(getString(R.string.detection_info_about_file_pathname, threat.getDisplayName())));
            view.setVisibility(View.VISIBLE);
            result = true;
        }

        // A timestamp of zero or less hides the date row; otherwise it is formatted as "d MMM
        // yyyy" in the default locale.
        long modifyTime = ThreatUtils.getTimestamp(context, threat);
        view = findViewById(R.id.file_creation);
        if(view != null) {
            if (modifyTime > 0) {
                Date date = new Date(modifyTime);
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                view.setText(Html.fromHtml(getString(R.string.detection_info_about_file_creation, sdf.format(date))));
                view.setVisibility(View.VISIBLE);
                result = true;
            }
            else {
                view.setVisibility(View.GONE);
            }
        }

        if (result) {
            fileLayout.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Hides the app section and fills the message section with sender, time and content.
	 */
	private void showMessageInfo() {
        View appLayout = findViewById(R.id.app_info_layout);
        if (appLayout != null) {
            appLayout.setVisibility(View.GONE);
        }

		View msgLayout = findViewById(R.id.message_info_layout);
		if (msgLayout == null) {
			return;
		}
		
		TextView view = findViewById(R.id.message_info_title);
        view.setText(R.string.detection_info_about_message);
		
		String number = MessageUtils.getSender(context, threat);
		// An empty sender falls back to the "me" string, so the sender row is normally filled; a
		// positive timestamp is then appended in parentheses as "d MMM yyyy HH:mm:ss".
		if (TextUtils.isEmpty(number)) {
			number = getString(R.string.vsm_str_guide_msg_sender_me);
		}
		
		long modifyTime = ThreatUtils.getTimestamp(context, threat);
		if (modifyTime > 0) {
			Date date = new Date(modifyTime);
			SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.getDefault());
			number = number + " (" + sdf.format(date) + ")";
		}
		
        boolean result = false;
        view = findViewById(R.id.message_sender);
        if(view != null) {
            if (!TextUtils.isEmpty(number)) {
                view.setText(Html.fromHtml(getString(R.string.detection_info_about_message_from, number)));
                view.setVisibility(View.VISIBLE);
                result = true;
            }
            else {
                view.setVisibility(View.GONE);
            }
        }

        // The message content is the threat's display name; the row stays as it was when that name
        // is empty or the view is missing.
        String msg = threat.getDisplayName();
        view = findViewById(R.id.message_content);
        if (!TextUtils.isEmpty(msg) && (view != null)) {
            view.setText(Html.fromHtml(getString(R.string.detection_info_about_message_content, msg)));
            view.setVisibility(View.VISIBLE);
            result = true;
        }

		if (result) {
			msgLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks the reminder text by content type and removability, then shows the matching
	 * description; other content types leave the reminder text unchanged.
	 */
	private void setupReminder() {
		ThreatManager thrMgr = (ThreatManager)SdkManager.getInstance(getApplicationContext()).getFeature("sdk:ThreatMgr");			
		if(thrMgr == null || thrMgr.isThreatGone(threat)) {
			return;
		}
		
		TextView view = findViewById(R.id.remind);
		if(threat.getContentType().equals(ContentType.APP.getTypeString())) {
		    boolean isQuarantine = QuarantineManager.isNonRemovableApp(context, threat);
		    if (isQuarantine) {
		        view.setText(R.string.threat_details_reminder_sys_app);
		    }
		    else {
		        view.setText(R.string.threat_details_reminder_app);
		    }
			showAppDescription();
		}
		else if(threat.getContentType().equals(ContentType.FILE.getTypeString())) {
		    boolean removeable = ThreatUtils.isRemovable(context, threat);
		    if (removeable) {
		        view.setText(R.string.threat_details_reminder_file);
		    }
		    else {
		        view.setText(R.string.threat_details_reminder_non_removable_file);
		    }
			showFileDescription();
		}
        else if(threat.getContentType().equals(ContentType.MMS.getTypeString()) || 
                threat.getContentType().equals(ContentType.SMS.getTypeString())) {
            view.setText(R.string.threat_details_reminder_message);
            showMessageDescription();
        }

	}
	
	/**
	 * The app description string takes one argument, the risk-type name looked up by ThreatUtils
	 * from the threat type.
	 */
	private void showAppDescription() {
		LinearLayout layout = findViewById(R.id.threat_desc_layout);
		layout.setVisibility(View.VISIBLE);

		TextView view = findViewById(R.id.vsm_details_issues_prefix);
		String riskname = getString(ThreatUtils.getTypeStringRes(threat.getType(), R.string.vsm_infection_type_suspicious));
		view.setText(String.format(getString(R.string.threat_details_app_desc), 
				riskname));
		view.setVisibility(View.VISIBLE);
		
		showIssuesDescription();
	}

	private void showFileDescription() {
		LinearLayout layout = findViewById(R.id.threat_desc_layout);
		layout.setVisibility(View.VISIBLE);
		
		TextView view = findViewById(R.id.vsm_details_issues_prefix);
		// The file description string takes the threat name first, then the risk-type name.
		String riskname = getString(ThreatUtils.getTypeStringRes(threat.getType(), R.string.vsm_infection_type_suspicious));		
		view.setText(String.format(getString(R.string.threat_details_file_desc), 
				this.threat.getName(),
				riskname));
		view.setVisibility(View.VISIBLE);
		
		showIssuesDescription();
	}
	
	private void showMessageDescription() {
		LinearLayout layout = findViewById(R.id.threat_desc_layout);
		layout.setVisibility(View.VISIBLE);
		
		TextView view = findViewById(R.id.vsm_details_issues_prefix);
		// The message description string uses the same argument order as the file description:
		// threat name, then risk-type name.
		String riskname = getString(ThreatUtils.getTypeStringRes(threat.getType(), R.string.vsm_infection_type_suspicious));		
		view.setText(String.format(getString(R.string.threat_details_message_desc), 
				this.threat.getName(),
				riskname));
		view.setVisibility(View.VISIBLE);
		
		showIssuesDescription();
	}
	
	/**
	 * Sets the icon, name, sub-line and risk rating for the title area; ratings follow the scale
	 * used by setRiskLevel and applyRiskLevelView.
	 */
	private void setupTitle() {
		ImageView imageIcon = findViewById(R.id.title_icon); 
		Drawable icon = ThreatUtils.getIcon(getApplicationContext(), threat);
		if(icon != null) {
			imageIcon.setImageDrawable(icon);
		}

		String name = threat.getDisplayName();
		TextView titleName = findViewById(R.id.title_name); 
		if (titleName != null) {
		    titleName.setText(name);
		}
		
		TextView titleDesc = findViewById(R.id.title_desc); 
		int rating = 3;
		boolean safetyvalid = false;
		if(threat.getContentType().equals(ContentType.APP.getTypeString())) {
			String vstr = null;
			if (titleDesc != null) {
				PackageInfo pInfo = null;
				try {
					// For an uninstalled package getPackageInfo throws; the error is logged and
					// the version line is hidden.
					pInfo = getPackageManager().getPackageInfo(threat.getObjectId(), 0);
					if (pInfo != null) {
						vstr = pInfo.versionName;
					}
				} catch( Exception e) {
				    if (Logger.isLoggable(TAG, Log.ERROR)) {
				        Logger.error(TAG, e.getMessage(), e);
				    }
				}

				if(vstr != null) {
					String strAbout = getString(R.string.config_about);
					vstr = strAbout+" "+vstr;
					titleDesc.setText(vstr); 
					titleDesc.setVisibility(View.VISIBLE);
				}
				else {
					titleDesc.setVisibility(View.GONE);
				}
			}

			// Only a reputation rating of 3 or 4 is taken from the metadata. With any other value
			// or none, PUP and Suspicious apps get 3 and other apps get 4; for example "1" on
			// PUP_ADWARE gives 3, and "4" gives 4 for any type. A non-numeric value throws
			// NumberFormatException out of this method.
			String strRating = threat.getMeta("ThreatMeta.MCRepRating");
			if(strRating != null) {
				int valInt = Integer.parseInt(strRating);
				if(valInt == 4 || valInt == 3) {
					safetyvalid = true;
					rating = valInt;
				}
			}

			if(!safetyvalid && 
					(threat.getType() == Threat.Type.PUP_ADWARE ||
					 threat.getType() == Threat.Type.PUP_SPYWARE ||
					 threat.getType() == Threat.Type.Suspicious)) {
				rating = 3;
			}
			else if(!safetyvalid) {
				rating = 4;
			}

			setRiskLevel(rating);

			LinearLayout riskLayout = findViewById(R.id.risk_level_view);
			riskLayout.setVisibility(View.VISIBLE);
			TextView desc = findViewById(R.id.risk_level_desc);
			ImageView icon1 = findViewById(R.id.risk_level_image);
			applyRiskLevelView(rating, desc, icon1);  
		}
		else if(threat.getContentType().equals(ContentType.SMS.getTypeString()) || 
		        threat.getContentType().equals(ContentType.MMS.getTypeString())) {
            rating = ThreatUtils.getRiskLevel(threat);
            setRiskLevel(rating);

            LinearLayout riskLayout = findViewById(R.id.risk_level_view);
            riskLayout.setVisibility(View.VISIBLE);
            TextView desc = findViewById(R.id.risk_level_desc);
            ImageView icon1 = findViewById(R.id.risk_level_image);
            applyRiskLevelView(rating, desc, icon1);                    
            
            // Message threats replace the display-name title with the message title string and
            // show the threat name below it.
            String tittle = getString(R.string.message_info_title);
            if (tittle != null) {
                titleName.setText(tittle);
                String threatname = ThreatUtils.getThreatName(threat);
                titleDesc.setText(Html.fromHtml(getString(R.string.detection_info_threat_name, threatname)));
            }
        }
        else if(threat.getContentType().equals(ContentType.FILE.getTypeString())) {
            rating = ThreatUtils.getRiskLevel(threat);
            setRiskLevel(rating);
            
            // The title keeps only the part after the last slash: "dir/a.apk" gives idx 4 and
            // "a.apk"; a name without a slash gives idx 0 and stays whole; a trailing slash gives
            // an empty part, so the full name is kept.
            int idx = name.lastIndexOf("/")+1;
            String tempname = "";
            try {
            tempname = name.substring(idx);
            } catch (IndexOutOfBoundsException e) {}
            
            if(!TextUtils.isEmpty(tempname)) 
                titleName.setText(tempname);

            LinearLayout riskLayout = findViewById(R.id.risk_level_view);
            riskLayout.setVisibility(View.VISIBLE);
            TextView desc = findViewById(R.id.risk_level_desc);
            ImageView icon1 = findViewById(R.id.risk_level_image);
            applyRiskLevelView(rating, desc, icon1);
            
            if (titleDesc != null && threat != null) {
                String threatname = ThreatUtils.getThreatName(threat);
                titleDesc.setText(Html.fromHtml(getString(R.string.detection_info_threat_name, threatname)));
            }
        }
		else {
			// Other content types show the threat name, use 3 for Suspicious and 4 otherwise, and
			// hide the risk-level view.
			if (titleDesc != null) {
                titleDesc.setText(ThreatUtils.getThreatName(threat));
            }
			if(threat.getType() != Threat.Type.Suspicious)
				rating = 4;
			setRiskLevel(rating);
			LinearLayout riskLayout = findViewById(R.id.risk_level_view);
			riskLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the rating to a RiskLevel: 0 is Info, 2 and 3 are Reminding, 4 is Risk, and any other
	 * value, including 1, is Safe.
	 */
	private void setRiskLevel(int level) {
		RiskLevel rl = null;
		switch(level) {
		case 0:
			rl = RiskLevel.Info;
			break;
		case 2:
		case 3:
			rl = RiskLevel.Reminding;
			break;
		case 4:
			rl = RiskLevel.Risk;
			break;
		default:
			rl = RiskLevel.Safe;
			break;
		}

		// The level and the caption views are looked up but not applied.
		RelativeLayout capLayout = findViewById(R.id.app_caption);
		findViewById(R.id.notch);
	}
	
	/**
	 * Uses the same mapping as setRiskLevel to choose text color, icon level and caption; for
	 * example 3 gives orange, the Reminding ordinal and the medium caption. setImageLevel picks
	 * the drawable level by RiskLevel ordinal, so the icon depends on that enum's order.
	 */
	private void applyRiskLevelView(int level, TextView desc, ImageView image) {
		int color;
		String strDesc = "";

		switch(level) {
		case 0:
			color = getResources().getColor(R.color.text_grey);
			image.setVisibility(View.VISIBLE);			
			image.setImageLevel(RiskLevel.Info.ordinal());
			desc.setVisibility(View.VISIBLE);
			strDesc = getString(R.string.app_risk_rating_unknown);
			break;
		case 2:
		case 3:
			color = getResources().getColor(R.color.text_orange);
			image.setVisibility(View.VISIBLE);
			image.setImageLevel(RiskLevel.Reminding.ordinal());
			desc.setVisibility(View.VISIBLE);
			strDesc = getString(R.string.app_risk_rating_medium);
			break;
		case 4:	
			color = getResources().getColor(R.color.black);
			image.setVisibility(View.VISIBLE);			
			image.setImageLevel(RiskLevel.Risk.ordinal());
			desc.setVisibility(View.VISIBLE);
			strDesc = getString(R.string.app_risk_rating_high);
			break;
		default:
			color = getResources().getColor(R.color.text_green);
			image.setVisibility(View.VISIBLE);			
			image.setImageLevel(RiskLevel.Safe.ordinal());
			desc.setVisibility(View.VISIBLE);
			strDesc = getString(R.string.app_risk_rating_safe);
			break;
		}
		
		desc.setText(strDesc);
		desc.setTextColor(color);
	}
	
	/**
	 * Fills the shared issues text under each description when the view exists.
	 */
	private void showIssuesDescription() {
		TextView view = findViewById(R.id.vsm_details_issues);
		if(view != null) {
			view.setText(this.getString(R.string.vsm_str_alert_details_issues_desc));
			view.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Sends the screen-view event for this screen under the Security feature.
	 */
	private void reportScreenView(Context context) {
        ReportFactory.reportScreen(context, "Security Scan - Threat Details", 
                "Security", null,
                Boolean.TRUE, null);
        Logger.debug("REPORT","VSM reportScreenThreatDetails");
	}

	/**
	 * Unlike reportDisableOne, this sends for every content type: APP threats add app fields and
	 * the application label, FILE threats the file label, and messages the message label.
	 */
	private void reportRemoveOne(Context ctx, Threat threat) {
		    ReportSession session = new ReportSessionImpl(ctx);
		    if (!session.isEnabled()) {
		        return;
		    }
		    if(threat==null) return;
		    Report report = ReportFactory.createReport("event");
		    report.putField("event",
		            "security_scan_remove_one");
		    report.putField("category",
		            "Security Scan");
		    report.putField("action",
		            "Remove One");

		    report.putField("feature",
		            "Security");
		    report.putField("interactive", "true");
		    report.putField("userInitiated", "true");
		    report.putField("desired", "true");


		String objectName = null;		
		//installed app
		if (threat.getContentType().equals(ContentType.APP.getTypeString())) {
			objectName = getString(R.string.application);
			String pkg = threat.getObjectId();
            String appname = PackageInfoHelper.getAppName(ctx, pkg);
            String version = PackageInfoHelper.getAppVersion(ctx, pkg);
            report.putField("Product_ThirdPartyApp_AppName", appname);
            report.putField("Product_ThirdPartyApp_AppVersion", version);
            report.putField("Product_ThirdPartyApp_AppPackage", pkg);
			
		} else if (threat.getContentType().equals(ContentType.FILE.getTypeString())) {
			objectName = getString(R.string.file);
		}   else if (threat.getContentType().equals(ContentType.SMS.getTypeString())
                || threat.getContentType().equals(ContentType.MMS.getTypeString())) {
            objectName = getString(R.string.obj_type_message);
        }

		report.putField("Product_Detection_MalwareName", threat.getName());
        report.putField("Product_Detection_MalwareType", threat.getType().toString());
        if (objectName != null) {
            report.putField("label", objectName);
        }
		    session.send(report);
		    Logger.debug("REPORT","reportEventRemoveOne");
	}
    
	/**
	 * Differs from the other event reports in sending no desired field and no label; only APP
	 * threats add app name, version and package.
	 */
	private void reportKeepPup(Context ctx, Threat threat) {
	    ReportSession session = new ReportSessionImpl(ctx);
	    if (!session.isEnabled()) {
	        return;
	    }
        if(threat==null) return;
	    Report report = ReportFactory.createReport("event");
	    report.putField("event",
	            "security_scan_keep_pup");
	    report.putField("category",
	            "Security Scan");
	    report.putField("action",
	            "Keep PUP");
	    report.putField("feature",
	            "Security");
	    report.putField("interactive", "true");
	    report.putField("userInitiated", "true");

        //installed app
        if (threat.getContentType().equals(ContentType.APP.getTypeString())) {
            String pkgname = threat.getObjectId();
            String appname = PackageInfoHelper.getAppName(ctx, pkgname);
            String version = PackageInfoHelper.getAppVersion(ctx, pkgname);
            report.putField("Product_ThirdPartyApp_AppName", appname);
            report.putField("Product_ThirdPartyApp_AppVersion", version);
            report.putField("Product_ThirdPartyApp_AppPackage", pkgname);
            
        }

        report.putField("Product_Detection_MalwareName", threat.getName());
        report.putField("Product_Detection_MalwareType", threat.getType().toString());
	    session.send(report);
	    Logger.debug("REPORT","reportEventKeepPUP");
	}

	/**
	 * Removes the threat's key from FileTrustManager; a null threat or a missing manager is a
	 * no-op.
	 */
	private void untrustThreat() {
		if(threat == null) {
			return;
		}
		FileTrustManager trustMgr = FileTrustManager.getInstance(context);
		if (trustMgr == null) {
			return;
		}
		trustMgr.untrust(threat.getKey());		
	}
		
	/**
	 * Adds the threat's key to FileTrustManager, with the same null handling as untrustThreat.
	 */
	private void trustThreat() {
		if(threat == null) {
			return;
		}
		FileTrustManager trustMgr = FileTrustManager.getInstance(context);
		if (trustMgr == null) {
			return;
		}
		trustMgr.trust(threat.getKey());		
	}

	/**
	 * Absent extras leave the fields unchanged, so a threat restored from ThreatState survives. A
	 * stub that resolves to another type throws ClassCastException at the cast.
	 */
	private void readThreatFromIntent() {
		Intent intent = this.getIntent();
		Parcelable threatStub = intent.getParcelableExtra(PARAM_THREAT);
		Parcelable listenerStub = intent.getParcelableExtra(PARAM_THREAT_LISTENER);
		if(threatStub != null) {
			threat = (Threat) RuntimeRepository.getInstance().get((RuntimeRepository.Stub)threatStub);
		}
		
		if(listenerStub != null) {
			threatListener = (ThreatAlertListener) RuntimeRepository.getInstance().get((RuntimeRepository.Stub)listenerStub);
		}
	}
	
	/**
	 * Reads the same extras again and releases each stub present; called after a refresh swaps the
	 * threat and on a final destroy.
	 */
	private void releaseThreatFromIntent() {
		Intent intent = this.getIntent();
		Parcelable threatStub = intent.getParcelableExtra(PARAM_THREAT);
		Parcelable listenerStub = intent.getParcelableExtra(PARAM_THREAT_LISTENER);
		if(threatStub != null) {
			RuntimeRepository.getInstance().release((RuntimeRepository.Stub)threatStub);
		}
		
		if(listenerStub != null) {
			RuntimeRepository.getInstance().release((RuntimeRepository.Stub)listenerStub);
		}
	}

	// Intentionally empty: no extra file handling when trusting a file.
	private void trustThreatFile(Context ctx, Threat threat) {
	}

	// Intentionally empty: no extra file handling when restoring a trusted file.
	private void untrustThreatFile(Context ctx, Threat threat) {		
	}

	/**
	 * Returns null rather than an empty list, so callers of this ActivityPlugin method must handle
	 * null.
	 */
	@Override
	public List<String> getRelatedPackages() {
		return null;
	}
}
