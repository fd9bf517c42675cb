/*
 * A main-page status entry for the privacy feature. It shows a risk level and an HTML summary
 * built from the apps-to-review count, the initial-scan state and the auto-scan setting. onResume
 * registers listeners on AppPrivacyManager, CloudScanManager (ids 1 and 2) and PrivacyScanMgr, and
 * onPause removes the same instances. Most events call updateFragment, which reads the count and
 * busy flag on a background executor, stores them on the TaskRunner thread and then calls
 * refreshFragment. onAPStatusChanged redraws from the stored values without reading them again.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.AppPrivacy.cloudscan.CloudScanResult;
import com.zenrivio.AppPrivacy.cloudscan.PrivacyScanMgr;
import com.zenrivio.AppPrivacy.cloudscan.listener.CloudScanListener;
import com.zenrivio.AppPrivacy.manager.CloudScanManager;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.riskrating.RiskLevel;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.List;

public class APMainEntryFragment extends StatusFeatureFragment implements AppPrivacyManager.AppPrivacyListener {

	public final static String TAG = "APMainEntryFragment";

	/**
	 * Read back from the manager on each refresh: 0 shows the never-scanned line, 2 and 3 let the
	 * summary show, and 3 replaces it with the canceled text.
	 */
	private int mInitScanState = 0;
	/**
	 * Starts below the valid range. Until the first count is stored, refreshFragment logs an
	 * out-of-bound error and the status can never be Safe, because Safe needs exactly 0.
	 */
	private int mAppsToReview = -100;
	private boolean mAutoScan = false;
	private boolean mScanning = false;
	
	/**
	 * Held in fields so that onPause unregisters the very instances that onResume registered.
	 */
	private APFullScanListener mAPFullScanListener = new APFullScanListener();
	private APOasListener mAPOasListener = new APOasListener();

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		mAttrFeature = context.getString(R.string.feature_privacy_mainpage);
		mAttrIcon = R.drawable.ic_protection_watermark;
		mAttrTitle = context.getText(R.string.privacy_string);
		mAttrFragmentClass = "com.zenrivio.ap.fragments.APMainFragment";
	}

	/**
	 * After the base click handling, an event is sent only when reporting is enabled. Its label
	 * comes from the current status: Safe is Green, Risk is Red and Reminding is Orange. Info gets
	 * no label.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		Activity act = getActivity();
		Context act_context = null;
		if (act  != null) {
		    act_context = act.getApplicationContext();
		}
		
		if (act_context != null) {
		    ReportSession session = new ReportSessionImpl(act_context);
            if (session.isEnabled()) {
                Report BuilderApPrivacyMenuClick = ReportFactory.createReport("event");
                BuilderApPrivacyMenuClick.putField("event", "application_menu_privacy");
                BuilderApPrivacyMenuClick.putField("category", "Application");
                BuilderApPrivacyMenuClick.putField("action", "Menu - Privacy");
                BuilderApPrivacyMenuClick.putField("feature", "General");
                BuilderApPrivacyMenuClick.putField("screen", "Application - Main Screen");
                BuilderApPrivacyMenuClick.putField("interactive", "true");
                BuilderApPrivacyMenuClick.putField("userInitiated", "true");
                RiskLevel status = getStatus();
                if (status == RiskLevel.Safe) {
                    BuilderApPrivacyMenuClick.putField("Event.Label.1", "Green");
                } else if (status == RiskLevel.Risk) {
                    BuilderApPrivacyMenuClick.putField("Event.Label.1", "Red");
                } else if (status == RiskLevel.Reminding) {
                    BuilderApPrivacyMenuClick.putField("Event.Label.1", "Orange");
                }

                session.send(BuilderApPrivacyMenuClick);
            }
		}
		
		
	}
	
	/**
	 * There are three paths: an enabled feature goes to the base action; a registered but inactive
	 * user gets mAttrDisabledAction; an unregistered user gets the activation screen. It returns
	 * true in every case.
	 */
	@Override
	public boolean takeAction() {
	    
	    if (isFeatureEnable()) {
	        super.takeAction();
	    } else {
	    	Activity activity = getActivity();
	    	boolean isRegistered = PreferenceReader.getBoolean(activity, "user_registered");
	        if (isRegistered) {
	        	// registered but deactivated
	        	startActivity(mAttrDisabledAction);
			} else {
				// not active, and not registered, invoke activation screen
	            Bundle extra = new Bundle();
	            // The extras are stored in mAttrExtras before startActivity is called for the
	            // activation action.
	            extra.putInt("trigger_id", 3);
	            extra.putString("action_after_activation", 
	            		"mcafee.intent.action.main.privacy");
	            mAttrExtras = extra;
	            
	            startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
	        }
	    }
	    
	    return true;
	}

	@Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        
        AppPrivacyManager.getInstance(activity).unregisterListener(this);
        
        // Both scan ids share one listener, so each id must be unregistered separately.
        CloudScanManager.getInstance(activity).unregisterListener(1, mAPFullScanListener);
        CloudScanManager.getInstance(activity).unregisterListener(2, mAPFullScanListener);
        
        PrivacyScanMgr.unregisterOasListener(activity, mAPOasListener);
    }

	@Override
	public void onResume() {
	    super.onResume();
        FragmentActivity act = getActivity();

        AppPrivacyManager.getInstance(act).registerListener(this);
        
        CloudScanManager.getInstance(act).registerListener(1, mAPFullScanListener);
        CloudScanManager.getInstance(act).registerListener(2, mAPFullScanListener);
        PrivacyScanMgr.registerOasListener(act, mAPOasListener);

	    // Refreshes on each return to the foreground so the entry matches any scan or setting
	    // change made while paused.
	    updateFragment();
	}

	private void updateFragment() {

	    // The counts are read off the UI thread. They are then stored and drawn on the
	    // thread that TaskRunner posts to.
	    BackgroundExecutor.execute(new Runnable() {
	        @Override
	        public void run() {
	            // The fragment may have been detached by the time the background task runs; in
	            // that case nothing is read or drawn.
	            FragmentActivity activity = getActivity();
	            if (activity == null) {
	                return;
	            }

	            final int apps = AppPrivacyManager.getInstance(activity).getAppsToReviewCount();
	            final boolean scanning = AppPrivacyManager.getInstance(activity).isBusy();

	            TaskRunner.post(new Runnable() {
	                @Override
	                public void run() {
	                    // The fields are written only here, on the posted thread; refreshFragment
	                    // runs on every post, whether or not the values changed.
	                    if ((apps != mAppsToReview) || (scanning != mScanning)) {
	                        mAppsToReview = apps;
	                        mScanning = scanning;
	                    }
	                    refreshFragment();
	                }
	            });
	        }
	    }, 1);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Selection changes the tail of the summary (blank or the auto-scan line), so it is
		// rebuilt.
		updateFragment();
	}
	
	private boolean isAPEnable(Activity act) {
	    return AppPrivacyManager.isAvailable(act);
	}

	/**
	 * One reused instance handed to runOnUiThread by onAPStatusChanged.
	 */
	private final Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
		    refreshFragment();
		}
	};

	/**
	 * Does nothing once detached. Example: init state 2, 3 apps, auto-scan on, not scanning.
	 * scan_in_progress is empty, the summary is the plural text for 3 in the reminder color, and
	 * the status is Reminding because the count is above 0.
	 */
	private void refreshFragment() {
	    String summary = null;
		Activity activity = getActivity();
		if (activity != null) {
			
			
			boolean apAPEnable = isAPEnable(activity);
		    if (apAPEnable) {
			    mAutoScan = AppPrivacyManager.getInstance(activity).isAutoScanEnabled();
			    mInitScanState = AppPrivacyManager.getInstance(activity).getInitialScanState();
			    int rcolor = R.color.text_reminder;
	
	            Logger.debug(TAG, "refreshFragment() AppsToReview:" + mAppsToReview
	                    + " AutoScan:" + mAutoScan
	                    + " InitScan:" + mInitScanState
	                    + " Scanning:" + mScanning);
	
	            String scan_in_progress = "";
	            // A never-run initial scan takes precedence over the scanning line.
	            if (mInitScanState == 0){
	                String never_perform = activity.getString(R.string.ap_module_message_never);
	                scan_in_progress = String.format("<font>%s</font><br>", never_perform) ;
	            } else if (mScanning) {
	                scan_in_progress = activity.getString(R.string.ap_scan_reminder_in_main);
	                scan_in_progress = String.format("<font>%s</font><br>", scan_in_progress) ;
                }
	            
	            if (mAppsToReview <= 0) {
	                if (0 == mAppsToReview) {
	                    summary = activity.getString(R.string.ap_module_message_none);
	                    rcolor = R.color.text_safe;
	                }else{
	                    // Negative counts only reach here before a real count is stored; the
	                    // summary stays null.
	                    IllegalArgumentException exp = new IllegalArgumentException("risky app reveiw count out of bound: " + mAppsToReview);
	                    Logger.error(TAG, exp.getMessage());
	                }
	            } else {
	                int count = mAppsToReview;
	                summary = activity.getResources().getQuantityString(R.plurals.ap_module_message_post,
							count, count);
	            }
	            // initial scan canceled
	            if (mInitScanState == 3){
					summary = activity.getString(R.string.ap_scan_canceled);
					rcolor = R.color.text_normal;
				}
	            int text_color = activity.getResources().getColor(rcolor);
	            // Masking with 0xFFFFFF drops the alpha byte to form #RRGGBB, so 0xFF4CAF50
	            // becomes #4CAF50.
	            summary = String.format("<font color=\"#%06X\">%s</font><br>", text_color & 0xFFFFFF, summary);
	            // the summary is only shown once the initial scan is completed or canceled
	            if (mInitScanState != 2 &&
	            		mInitScanState != 3) {
	                summary = "";
	            }

	            int on_off_state = R.string.state_on;
                int on_off_color = R.color.text_safe;
                
                if (mAutoScan==false) {
                    on_off_state = R.string.state_off;
                    on_off_color = R.color.text_reminder;
                }
                
                int on_off_text_color = activity.getResources().getColor(on_off_color);
                String auto_scan = activity.getString(R.string.ap_module_autoscan_status);
                String on_off = activity.getString(on_off_state);
                on_off = String.format("<font>%s</font><font color=\"#%06X\"> %s</font>", auto_scan, on_off_text_color & 0xFFFFFF, on_off);
	
			/* To modify protection status on privacy scan item in main page
			 *  1. Safe - No-risk app + Auto-scan on + full scan completed
			 *  2. Info - No-risk app + Auto-scan on, full scan not completed
			 *  3. Reminding - Auto-scan off or risky apps to review
			 */
	            RiskLevel state = RiskLevel.Info;
	            // With 0 apps and auto-scan on, init state 2 gives Safe and any other state gives
	            // Info. Auto-scan off, or a positive count, gives Reminding.
	            if (mAppsToReview == 0 && mAutoScan == true
	                    && mInitScanState == 2) {
	                state = RiskLevel.Safe;
	            } else if (mAppsToReview <= 0 && mAutoScan == true) {
	                state = RiskLevel.Info;
	            } else {
	                state = RiskLevel.Reminding;
	            }
	            setStatus(state);
	
	            // show autoscan as shown as in main page
	            if (isSelected()) {
	                // When selected, the auto-scan line is swapped for a non-breaking space.
	                setSummary(Html.fromHtml(scan_in_progress + summary + "<font>&nbsp;</font>"));
	            }else{
	                setSummary(Html.fromHtml(scan_in_progress + summary + on_off));
	            }
			} else if(isFeatureEnable()){
				setSummary(null);
				setStatus(RiskLevel.Info);
			}
		}
	}

	@Override
	protected void onEnabledChanged(boolean enabled) {
		super.onEnabledChanged(enabled);
		// The count and busy flag are read again so the summary follows the new enabled state.
		updateFragment();
	}

	@Override
	public void onAPStatusChanged(int statusMask) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Redraws on the UI thread from the stored fields; it does not read the count or busy flag
		// again.
		activity.runOnUiThread(mRefreshRunnable);
	}

	@Override
	public void onAppPrivacyRemoved(List<String> packages) {
		// Kept or removed apps change the review count, so it is read again.
		updateFragment();
	}

	@Override
	public void onAppPrivacyKept(List<String> packages) {
		updateFragment();
	}
	
	/**
	 * Scan start and finish change the busy flag and possibly the count; per-app reputation
	 * results are ignored.
	 */
	private class APFullScanListener implements CloudScanListener {
        @Override
        public void onStart() {
            updateFragment();
        }

        @Override
        public void onFinish(int errorCode, CloudScanResult report) {
            updateFragment();
        }

        @Override
        public void onReputationReceived(AppReputation result, int current, int total) {

        }
	}

	/**
	 * The same refresh on start and finish for the real-time scan listener.
	 */
	private class APOasListener implements PrivacyScanMgr.PrivacyRealtimeScanListener {
	    @Override
	    public void onStart() {
	        updateFragment();
	    }

        @Override
        public void onReputationReceived(PrivacyReputation result) {
            
        }

        @Override
        public void onFinish(int errorCode) {
            updateFragment();
        }
        
    }
}
