/*
 * Activity base that loads the detected threats from the SDK threat service on a background
 * handler, lists them with per-row keep, remove and manual-remove actions, and runs delete or
 * trust actions over the selection one threat at a time. Three lists hold the shared state:
 * threats, selectedThreats and ignoredThreats. The adapter reads them directly, so changes to them
 * are made on the UI thread. The actionInProgress flag blocks user input while a run is going and
 * drives ThreatActionRunner, which removeCallback calls again after each completed action.
 * ThreatManager listener callbacks keep the lists current after the load, and refreshList redraws
 * the banner, buttons and summary from them.
 */
package com.zenrivio.vsmandroid;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zenrivio.activity.MainActivity;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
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
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.vsm.FileTrustManager;
import com.zenrivio.vsm.utils.MessageUtils;
import com.zenrivio.vsm.utils.ThreatUtils;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsmandroid.base.AbsScanActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the report hooks and may override the summary and close behaviour. The
 * activity must be registered as a ThreatEventListener in onCreate and unregistered in onDestroy,
 * which this class does itself.
 */
public abstract class ThreatListView extends AbsScanActivity implements ThreatManager.ThreatEventListener{

	/**
	 * When non-null, loadThreats reads threats for these ids instead of the id list returned by
	 * threatManager.getPackages().
	 */
	protected List<String> packageNames;

	/**
	 * Application context, set in onCreate and null before it; several methods return early or
	 * skip reporting when it is null.
	 */
	protected Context appContext = null;

	
	protected int displayMode = 0;

	private Button removeButton;
	private View loadingContainer;
	private View infectionBanner;
	private ThreatManager threatManager;

	/**
	 * True while a batch delete or trust run is going. ActionClickListener sets it; runner reset,
	 * the back key, the home key and onDestroy clear it. While it is set, row clicks and button
	 * clicks are ignored. It is atomic because the action callback and the broadcast receiver read
	 * it as well as the UI thread.
	 */
	protected final AtomicBoolean actionInProgress = new AtomicBoolean(false);
	/**
	 * True from onCreate until the background load publishes its result; while it is set,
	 * refreshList shows only the loading container.
	 */
	protected boolean loading = false;
	/**
	 * Every listed threat in display order. The adapter reads this list directly, so each change
	 * is made on the UI thread and followed by notifyDataSetChanged.
	 */
	protected final List<Threat> threats = new ArrayList<Threat>();
	/**
	 * Threats the next batch action acts on. A concurrent queue because the background load fills
	 * it through addSelectedThreat while the UI thread may read it.
	 */
	protected final ConcurrentLinkedQueue<Threat> selectedThreats = 
														new ConcurrentLinkedQueue<Threat>();
	
	/**
	 * Threats that collectThreat set aside: quarantined apps, files that ThreatUtils does not
	 * report as trusted, and SMS/MMS on KitKat or later. They are left out of bulk selection, and
	 * when every threat is in this list the remove button is hidden.
	 */
	protected final List<Threat> ignoredThreats = new ArrayList<Threat>();

	/**
	 * Message text of SMS/MMS threats, keyed by object id, created lazily by cacheSmsBody. Each
	 * message threat is cached before it reaches the threats list, so the map exists by the time
	 * such a row is bound.
	 */
	protected ConcurrentHashMap<String, String> smsBodies = null;

	private ThreatAdapter adapter = null;
	private ListView listView = null;
	/**
	 * Set between onPause and onResume. While set, the listener callbacks still update the lists
	 * but skip the view updates, refreshList returns at once and error toasts are dropped.
	 */
	private boolean paused = false;

	/**
	 * Number of threats in the list when the load finished; once the list is empty the banner
	 * reports this count as removed. It is not changed by later removals.
	 */
	private int removedCount = 0;	
	/**
	 * One callback is shared by every step of a run; prepare rebinds it to the current threat
	 * before each performAction.
	 */
	private ThreatActionCallback removeCallback = new ThreatActionCallback() {
		@Override
		public void onActionComplete(String action, boolean ret) {
			super.onActionComplete(action, ret);
			// Only a successful delete is counted; failed deletes and trust actions are not.
			if (ret && action.equals(ActionType.Delete.getTypeString())) {
				FileTrustManager.getInstance(appContext).countDeleted();
			}
			
			// Zero means no toast. A failed delete gives the fail-to-remove message. A failed
			// trust gives the keep-fail message for Suspicious and the three PUP types, and the
			// invalid message for other types or when no current threat is known. Any other action
			// never shows a toast.
			int errmsg = 0;
			if (!ret) {
				if (action.equals(ActionType.Delete.getTypeString())) {
					errmsg = R.string.vsm_str_fail_to_remove_threat;
				} else if (action.equals(ActionType.Trust.getTypeString())) {
					if (actionRunner.currentThreat != null) {
						if (actionRunner.currentThreat.getType().equals(Threat.Type.Suspicious) || actionRunner
								.currentThreat.getType().equals(Threat.Type.PUP_ADWARE) || actionRunner
								.currentThreat.getType().equals(Threat.Type.PUP_SPYWARE) || actionRunner
								.currentThreat.getType().equals(Threat.Type.PUP)) {
							errmsg = R.string.vsm_str_keep_infected_fail;
						} else {
							errmsg = R.string.vsm_str_keep_infected_invalid;
						}
					} else {
						errmsg = R.string.vsm_str_keep_infected_invalid;
					}
				}
			}

			if (errmsg > 0) {
				// The message is formatted with the threat's name; no toast is shown when the
				// runner has no current threat.
				if(actionRunner.currentThreat != null){
				showErrorToast(appContext, 
						Threat.copyOf(actionRunner.currentThreat),
						errmsg);
				}
			}

			// While the run is still flagged, this re-enters the runner for the next threat.
			// Otherwise the run was stopped, and the current selection is marked trusted only
			// when it was a trust run.
			if (actionInProgress.get()){
				actionRunner.runAction(action);
			}else if (ActionType.Trust.getTypeString().equals(action)) {
				trustSelected();
			}
		}
	};
	
	/**
	 * Only the upper bound is checked: a position at or beyond the list size yields null. This
	 * lets a recycled row or listener whose position is stale after a removal do nothing instead
	 * of throwing.
	 */
	protected Threat getThreatAt(int position) {
		return position < threats.size() ? threats.get(position) : null;
	}

	/**
	 * Order matters here. The service is looked up before the views are built, the listener and
	 * the home-key receiver are registered before the load starts, and the load runs last so its
	 * results find the adapter in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appContext = getApplicationContext();
		// Set before the layout exists, so any refreshList before publishThreats only shows the
		// loading container.
		loading=true;
		if (appContext != null) {
			// threatManager stays null when there is no application context; every later use
			// checks for null first.
			threatManager = (ThreatManager) SdkManager.getInstance(appContext).getService("sdk:ThreatMgr");
		}
	
		setContentView(R.layout.vsm_threat_listview);
		
		ImageView info = findViewById(R.id.id_banner_help);
		if (info != null) {
			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// help dialog
					showDialog(1);
				}	
			});
		}
		
		listView = findViewById(R.id.id_threat_listview);
		adapter = new ThreatAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener());
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		Button buttonClose = findViewById(R.id.id_btn_close);
		// The ids are the cases in ActionClickListener.onClick: 0 closes the screen and 2 removes
		// every threat that is not ignored.
		buttonClose.setOnClickListener(new ActionClickListener(0));
		removeButton = findViewById(R.id.btn_remove);
		removeButton.setOnClickListener(new ActionClickListener(2));
		
		loadingContainer = findViewById(R.id.loading_container);
		loadingContainer.setVisibility(View.VISIBLE);
		
		infectionBanner = findViewById(R.id.id_infection_banner);
		infectionBanner.setVisibility(View.GONE);
		
		// Lets the home key stop a running batch; onDestroy unregisters it.
		registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		if(threatManager != null){
			threatManager.register(this);
		}

		if(Customization.getInstance(this).isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SHOW_SUB_TITLE)){
			setTitle(getTitle() + " :: " + getString(R.string.vsm_str_title_ods_summary));
		}
		
		loadThreats();
		if (appContext != null) {
			reportScreenView(appContext);
		}
		Logger.debug("ThreatListView", "onCreate finished");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key by initFromBundle.
		outState.putBoolean("summaryHidden", summaryHidden);
	}
	
	/**
	 * Runs on the service's thread. The SMS body is cached there, and the list changes are posted
	 * to the UI thread. The new threat is selected and then passed to collectThreat, which may
	 * also put it in ignoredThreats.
	 */
	@Override
	public void onThreatAdded(final Threat threat) {
		cacheSmsBody(threat);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				threats.add(threat);
				addSelectedThreat(threat);
				collectThreat(threat, ignoredThreats);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				// The lists are already updated, so the refreshList in onResume shows the current
				// state.
				if(paused)
					return;
				updateBannerText();
				updateButtons();
			}
			
		});
	}

	/**
	 * The threat leaves all three lists and the trust store. Once the list is empty,
	 * notifyShareIfEmpty may start the share flow.
	 */
	@Override
	public void onThreatRemoved(final Threat threat) {
		removeCachedSmsBody(threat);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				threats.remove(threat);
				selectedThreats.remove(threat);
				ignoredThreats.remove(threat);
				
				FileTrustManager.getInstance(appContext).remove(threat);
				
				notifyShareIfEmpty();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				if(paused)
					return;
				updateBannerText();
				updateButtons();
			}
			
		});
	}

	/**
	 * The cached body is dropped and read again, so the row shows the replacement's message text.
	 */
	@Override
	public void onThreatReplaced(final Threat oldThreat, final Threat newThreat) {
		removeCachedSmsBody(newThreat);
		cacheSmsBody(newThreat);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				threats.remove(oldThreat);
				// The replacement is appended at the end of the list, not put at the old threat's
				// position.
				threats.add(newThreat);
				// remove succeeds only when an element equal to newThreat is queued. It is then
				// re-added, so the queued entry becomes newThreat, placed at the tail of the
				// queue.
				if (selectedThreats.remove(newThreat)) {
					selectedThreats.add(newThreat);
				}
				
				ignoredThreats.remove(oldThreat);
				// The old threat's ignored state is dropped, and the new threat is classified
				// afresh.
				collectThreat(newThreat, ignoredThreats);
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				if(paused)
					return;
				updateBannerText();
				updateButtons();
			}
			
		});
	}
	
	/**
	 * paused is cleared before refreshList, otherwise refreshList would return without redrawing.
	 */
	protected void onResume() {
		paused = false;
		super.onResume();		
		if(threatManager != null){
			// getPackages runs on the background handler, off the UI thread.
			BackgroundExecutor.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    threatManager.getPackages();
                }
            });
		}
	    refreshList();
	}
	
	/**
	 * From here until onResume, view updates are skipped.
	 */
	protected void onPause() {
		paused = true;
		super.onPause();
	}
	
	/**
	 * Clearing the flag makes the runner reset at its next step, because the callback of an action
	 * still in flight calls runAction, which sees the flag cleared.
	 */
	protected void onDestroy() {
		if(Logger.isLoggable("ThreatListView", android.util.Log.DEBUG)){
			Logger.debug("ThreatListView", getClass().getName() + " onDestroy " + this);
		}
		actionInProgress.set(false);
		unregisterReceiver(homeKeyReceiver);
		
		if(threatManager!=null){
			threatManager.unregister(this);
		}
		super.onDestroy();
	}

	/**
	 * The back key stops a batch in the same way: the running action completes, and the next
	 * runAction resets the runner.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			actionInProgress.set(false);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void closeScreen() {
		finish();
	}
	
	/**
	 * Id 1 is the help dialog opened from the banner icon; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 1: // help dialog
			return createHelpDialog();
		}
		return null;
	}
	
	/**
	 * The background task gets the id list, gathers each id's threats, sorts them by recorded
	 * time, classifies them, caches SMS bodies and then publishes everything on the UI thread in
	 * one step.
	 */
	private void loadThreats() {
		BackgroundExecutor.getHandler().post(new Runnable() {
			@Override
			public void run() {
				List<String> packages = null;
				if(threatManager != null) {
					packages = threatManager.getPackages();
				}
				// getPackages is called even when packageNames is set; only the id list used
				// differs.
				if(packageNames == null)
					processThreatIds(packages);
				else
					processThreatIds(packageNames);
			}

			private void processThreatIds(List<String> threatids) {
				// A null id list means nothing to show. loading is cleared and the list refreshed
				// so the loading container goes away. refreshList posts its view work to the UI
				// thread itself.
				if(threatids == null) {
				    loading = false;
				    refreshList();
					return;
				}
				
				// Ids for which the service returns null are skipped.
				List<Threat> tmpThreats = new LinkedList<Threat>();
				for(String threatid : threatids) {
					List<Threat> lstThreats = null;
					if (threatManager != null) {
						lstThreats = threatManager.getThreats(threatid);
					}
					
					if(lstThreats == null)
						continue;
					
					tmpThreats.addAll(lstThreats);
				}
				
				// Ascending by the recorded-time meta value; a missing or unparsable value counts
				// as 0. Collections.sort is stable, so ties keep their gathering order. Example:
				// values "200", missing, "100" sort as missing (0), 100, 200.
				Collections.sort(tmpThreats, new Comparator<Object>() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return compareRecordedTime((Threat) lhs, (Threat) rhs);
					}

					public int compareRecordedTime(Threat lhs, Threat rhs) {
						long recordedTimeLHS = 0;
						long recordedTimeRHS = 0;
						try {
							recordedTimeLHS = Long.parseLong(lhs.getMeta("ThreatMeta.RecordedTime"));
						} catch (Exception e) {
						}
						
						try {
							recordedTimeRHS = Long.parseLong(rhs.getMeta("ThreatMeta.RecordedTime"));
						} catch (Exception e) {
						}
						if (recordedTimeLHS < recordedTimeRHS) {
							return -1;
						} else if (recordedTimeLHS > recordedTimeRHS) {
							return 1;
						}
						return 0;
					}
				});

				// Filled off the UI thread and merged into ignoredThreats only in publishThreats.
				final ArrayList<Threat> tmpIgnored = new ArrayList<Threat>();
				for(Threat threat : tmpThreats) {
					if(collectThreat(threat, tmpIgnored)){
						// threats that are not ignored start out selected
						addSelectedThreat(threat);
					}

					// Done here on the background thread, so binding a row can read the cached
					// text.
					cacheSmsBody(threat);
				}

				publishThreats(tmpThreats, tmpIgnored);
			}
			
			// All list changes happen in one UI-thread task. removedCount is taken after the
			// append, so it includes any threats the listener added earlier.
			private void publishThreats(final List<Threat> tmpThreats, final List<Threat> tmpIgnored) {
				runOnUiThread(new Runnable() {
					public void run() {
						threats.addAll(tmpThreats);
						removedCount = threats.size();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
						ignoredThreats.addAll(tmpIgnored);
						loading = false;
						
						refreshList();
					}
				});
			}	
		});
		// Runs right after the load task is posted, before the background work has filled
		// ignoredThreats; updateBannerText sets the button again once the load publishes.
		if (ignoredThreats.size() > 0) {
			removeButton.setVisibility(View.GONE);
		}else{
			removeButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The contains check keeps the queue free of duplicates; it is a linear scan.
	 */
	private void addSelectedThreat(Threat threat) {
		if(!selectedThreats.contains(threat)) {
			selectedThreats.add(threat);
		}
	}
	
	/**
	 * Steps through a snapshot of the selection, one threat per call. Each call starts one
	 * performAction, and removeCallback calls runAction again while the flag is set. This chain
	 * goes on until the snapshot is used up or the flag is cleared, and then reset runs. The lock
	 * serializes calls from the UI thread, the callback and the receiver.
	 */
	private class ThreatActionRunner {
		/**
		 * The action of the current run; the home-key receiver reads it to tell whether a trust
		 * run was going.
		 */
		private String pendingAction = null;
		private Threat currentThreat = null;
		private Object lock = new Object();
		/**
		 * Copy of the selection taken at the first step, so changes to selectedThreats during a
		 * run do not shift the iteration.
		 */
		private List<Threat> snapshot = null;
		/**
		 * Next snapshot position; 0 means the next call starts a new run.
		 */
		private int index = 0;
		
		public ThreatActionRunner() {
			super();
		}

		public void runAction(String action) {
			synchronized(lock) {
				currentThreat = nextThreat();
				// A run ends when no threat is left or the flag was cleared. reset clears the flag
				// too, which unblocks input.
				if(currentThreat == null ||!actionInProgress.get()) {
					reset();
					refreshList();
					return;
				}
				
				pendingAction = action;
				refreshList();
				
				// Only delete and trust go to the service. Any other action string starts nothing,
				// so no callback arrives to advance the run.
				if (action.equals(ActionType.Delete.getTypeString()) || 
						action.equals(ActionType.Trust.getTypeString())) {
					removeCallback.prepare(appContext, currentThreat);
					
					if (threatManager != null) {
						threatManager.performAction(pendingAction, 
							currentThreat, ThreatListView.this, removeCallback);
					}
				} 
			}
		}
		
		/**
		 * Returns the runner to its idle state, so the next runAction takes a new snapshot.
		 */
		private void reset() {
			pendingAction = null;
			currentThreat = null;
			snapshot = null;
			index = 0;
			actionInProgress.set(false);
		}
		
		/**
		 * Example: selection [A, B] gives A (index 1), then B (index 2), then null. Only that null
		 * makes runAction call reset.
		 */
		private Threat nextThreat() {
			Threat threat = null;
			if (index == 0) {
				snapshot = new LinkedList<Threat>(selectedThreats);
				if (snapshot.size() > 0) {
					threat = snapshot.get(index++);
				}
			} else if (index < snapshot.size()) {
				threat = snapshot.get(index++);
			}
			
			return threat;
		}
	}
	private final ThreatActionRunner actionRunner = new ThreatActionRunner();
	
	private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            final String action = intent.getAction();  
            if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {  
                // The reason extra separates the home key from other close-system-dialogs
                // broadcasts.
                String reason = intent.getStringExtra("reason");  
                if(reason != null) {  
                    // On the home key, the selection of a running trust run is trusted and the
                    // runner is stopped. With the flag cleared, runAction("") just resets it.
                    if("homekey".equalsIgnoreCase(reason)) {  
                        Logger.debug("TEST", "home key received!");
                        if (actionInProgress.get()
                                && ActionType.Trust.getTypeString().equals(actionRunner.pendingAction)) {
                            trustSelected();
                        }
                        actionInProgress.set(false);
                        actionRunner.runAction("");
                    }
                }  
            }  
        }  
    };
    
	/**
	 * Tapping a row opens the ignore UI for that threat through AlertDetails; taps during a run do
	 * nothing, and an IllegalStateException from the lookup or the dialog is swallowed.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if(Logger.isLoggable("ThreatListView", android.util.Log.DEBUG)){
				Logger.debug("ThreatListView", "onItemClick "  + adapterView + ", view " + view + ", " + position + ", " + id);
			}
			if (actionInProgress.get()) {
				return;
			}
			
			try {
				Threat threat = (Threat) adapterView.getItemAtPosition(position);
				AlertDetails.ignoreThreatWithUi(ThreatListView.this, threat);
			} catch (IllegalStateException e) {
				// ignore this exception
			}
		}	
	}
	
	/**
	 * The id selects the action: 0 closes, 1 toggles select-all, 2 removes every threat that is
	 * not ignored, 3 keeps the selection, 4 and 5 keep or remove the row's threat, 6 is manual
	 * removal, and any other id closes. Ids that set an action start the runner.
	 */
	private class ActionClickListener implements View.OnClickListener {
		private int id = 0;
		private Threat threat;
		private int position = 0;
		
		public ActionClickListener(int id) {
			this.id = id;
		}

		public ActionClickListener(int id, Threat threat, int pos) {
			this.id = id;
			this.threat = threat;
			this.position = pos;
		}

		@Override
		public void onClick(View v) {
			// The threat is the one the row was bound to, taken from the constructor.
			if(Logger.isLoggable("ThreatListView", android.util.Log.DEBUG)){
				Logger.debug("ThreatListView", "ButtonOnClickListener " + id);
			}
			if (actionInProgress.get()) {
				return;
			}
			
			String action = null;
			switch(id) {
			case 0: // close
				closeScreen();
				break;
			
			case 1: // select all
				// Selected plus ignored equal to the total means everything selectable is already
				// selected, so the selection is cleared. Example: 5 threats, 2 ignored and 3
				// selected gives 5 == 5, and the selection is cleared.
				if ((selectedThreats.size() + ignoredThreats.size()) == threats.size()) {
					selectedThreats.clear();					
				} else {
					selectedThreats.clear();
					for(Threat threat : threats) {
						if (!ignoredThreats.contains(threat)) {
							selectedThreats.add(threat);
						}
					}
				}
				refreshList();
				break;
			
			case 2: // remove all
				// The selection is rebuilt from every threat that is not ignored. It is reported,
				// and its trust marks are removed before the first delete starts.
				selectedThreats.clear();
				for(Threat threat : threats) {
					if (!ignoredThreats.contains(threat)) {
						selectedThreats.add(threat);
					}
				}
				action = ActionType.Delete.getTypeString();
				if(appContext!=null){
					reportRemoveMany(appContext);
				}
				untrustSelected();
				break;
			case 3: // keep all
				// Acts on the selection as it stands. The threats are marked trusted before the
				// run, and again by removeCallback or the home key when a trust run stops.
				action = ActionType.Trust.getTypeString();
				if(appContext!=null){
					reportKeepAll(appContext);
				}
				trustSelected();
				break;
			case 4: // keep one threat
				if (threat == null) {
					break;
				}
				// The single-row actions replace the whole selection, so the runner's snapshot
				// holds only this threat.
				selectedThreats.clear();
				selectedThreats.add(threat);
				action = ActionType.Trust.getTypeString();
				if(appContext!=null){
					reportKeepAll(appContext);
				}
				trustSelected();
				break;
			case 5: // remove one threat
				if (threat == null) {
					break;
				}
				selectedThreats.clear();
				selectedThreats.add(threat);
				action = ActionType.Delete.getTypeString();
				if(appContext!=null){
					reportRemoveMany(appContext);
				}
				untrustSelected();
				break;
			case 6: // manual removal
				// Manual removal bypasses the runner and never sets the flag.
				removeThreat(threat);
				break;
			default:
				closeScreen();
				return;
			}
			
			// The flag is set before the first runAction, because runAction resets at once when it
			// finds the flag cleared.
			if (action != null) {
				actionInProgress.set(true);
				actionRunner.runAction(action);
			}
		}
	}
	
	/**
	 * Reads threats directly; the item id is the position and there is a single view type. Rows
	 * are recycled through ViewHolder.
	 */
	private class ThreatAdapter extends BaseAdapter {
		public class ViewHolder {
			View ratingBar;
		    ImageView icon;
		    TextView objectText;
		    TextView virusText;
		    ImageView removableIcon;
		    TextView keepText;
		    TextView removeText;
		    TextView manualRemoveText;
		    /**
		     * Rewritten on every bind, so the removable icon's listener, attached once per
		     * inflated view, resolves the threat shown at click time.
		     */
		    int position;
		}
		
		public ThreatAdapter() {
			super();
		}

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getThreatAt(position);
        }

        @Override
        public int getCount() {
            return threats.size();
        }
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ThreatListView.this).inflate(R.layout.vsm_alert_item, null);
				holder = new ViewHolder();
				holder.position = position;
				holder.keepText = convertView.findViewById(R.id.tv_keep);
				holder.removeText = convertView.findViewById(R.id.tv_remove);
				holder.manualRemoveText = convertView.findViewById(R.id.tv_manual_remove);
				holder.ratingBar = convertView.findViewById(R.id.app_rating_bar);
				holder.icon = convertView.findViewById(R.id.listview_image_icon);
				holder.objectText = convertView.findViewById(R.id.id_alert_object);
				holder.virusText = convertView.findViewById(R.id.id_alert_virus);
				holder.removableIcon = convertView.findViewById(R.id.removable_state);
				holder.removableIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						Threat threat = getThreatAt(holder.position);
						if (threat == null)
							return;
						// File threats open the ignore UI and app threats show the guide dialog;
						// the check on the running flag applies only to these two. Other content
						// types show the guide even during a run.
						if(ContentType.FILE.getTypeString().equals(threat.getContentType())) {
							if (actionInProgress.get()) {
								return;
							}
							AlertDetails.ignoreThreatWithUi(ThreatListView.this, threat);
						} else if(ContentType.APP.getTypeString().equals(threat.getContentType())) {
							if(actionInProgress.get()){
								return;
							}
							
							HandleReadOnlyThreatUtils.showGuideDialog(ThreatListView.this, threat,
									HandleReadOnlyThreatUtils.GuideDialogContentSet.NO_PERMISSION);
						} else {
							HandleReadOnlyThreatUtils.showGuideDialog(ThreatListView.this, threat,
									HandleReadOnlyThreatUtils.GuideDialogContentSet.NO_PERMISSION);
						}
					}
				});
				// Bind the data efficiently with the holder.
				convertView.setTag(holder);
			} else {
				// Get holder back...much faster than inflate
				holder = (ViewHolder) convertView.getTag();
				holder.position = position;
			}
			final Threat threat = getThreatAt(position);
			if(threat != null) {
				bindThreatView(threat, holder.ratingBar, holder.icon, holder.objectText, holder.virusText, holder.keepText);
				// Manual remove is hidden by default; SMS rows show it in place of the remove
				// text.
				holder.manualRemoveText.setVisibility(View.GONE);
				
				// Both branches hide the removable icon. The remove text is shown unless the
				// threat is ignored and is not an SMS.
				if ((ignoredThreats.contains(threat)) && !isSmsThreat(threat)) {
					holder.removableIcon.setVisibility(View.GONE);
					holder.removeText.setVisibility(View.GONE);
				} else {
					holder.removableIcon.setVisibility(View.GONE);
					holder.removeText.setVisibility(View.VISIBLE);
				}
				if(isSmsThreat(threat)) {
					holder.removableIcon.setVisibility(View.GONE);
					holder.manualRemoveText.setVisibility(View.VISIBLE);
					holder.removeText.setVisibility(View.GONE);
				}
				// Listeners are created anew on every bind, so they hold the threat and position
				// this row now shows.
				holder.manualRemoveText.setOnClickListener(new ActionClickListener(6, threat, position));
				holder.keepText.setOnClickListener(new ActionClickListener(4, threat, position));
				holder.removeText.setOnClickListener(new ActionClickListener(5, threat, position));
				
			}
			return convertView;
		}
		
	    @Override
	    public int getItemViewType(int position) {
	        return 0;
	    }
	}

	/**
	 * Works out a rating (4 high, 3 medium) for the threat's content type, sets the object text,
	 * sets the keep text's visibility and label from rating and ignored state, and colours the
	 * rating bar.
	 */
	private void bindThreatView(Threat threat, final View ratingBar, ImageView iconView, TextView objectView, TextView detailsView, TextView keepText) {
		Resources res = getResources();
		Drawable drawable = ThreatUtils.getThreatIcon(appContext, threat);
		
		int iconId = R.drawable.ic_orangealert;
		
		int textColorId = R.color.text_view_title_color;
		String detectionTxt = null;
		String ar = null;
		final String KEY_MCREPRATING_APP = "ThreatMeta.MCRepRating";
		
		boolean isPUP = threat.getType() == Threat.Type.PUP_ADWARE ||
				threat.getType() == Threat.Type.PUP_SPYWARE ||
				threat.getType() == Threat.Type.Suspicious;
		boolean isMCRated = false;
		int rating;
		
		if (drawable != null) {
			iconView.setImageDrawable(drawable);
		}

		// An app's meta rating is used only when it is 4 or 3; other values fall back to 4.
		// Without such a rating, PUP adware, PUP spyware and Suspicious drop to 3. Examples: meta
		// "3" stays 3; meta "2" becomes 4, then 3 if the threat is one of those types.
		if (threat.getContentType().equals(ContentType.APP.getTypeString())) {
			ar = threat.getMeta(KEY_MCREPRATING_APP);
			rating = 4;
			if (ar != null) {
				rating = Integer.parseInt(ar);
				if (rating == 4 || rating == 3) {
					isMCRated = true;
				} else {
					rating = 4;
				}
			}
			if (!isMCRated && isPUP)
				rating = 3;
			int textId = rating == 4 ? R.string.app_risk_rating_high : R.string.app_risk_rating_medium;
			iconId = (rating == 4) ? R.drawable.ic_orangealert : R.drawable.ic_reminder;
			textColorId = (rating == 4) ? R.color.text_view_title_color : R.color.text_view_title_color;
			detectionTxt = threat.getName();
			objectView.setText(detectionTxt);
		} else if (threat.getContentType().equals(ContentType.SMS.getTypeString()) || threat.getContentType().equals(ContentType.MMS.getTypeString()) ){
			rating = ThreatUtils.getRiskLevel(threat);
			// The cached text is used first; when it is empty or missing, the body is read through
			// MessageUtils.
			String text = smsBodies.get(threat.getObjectId());
			objectView.setText(TextUtils.isEmpty(text) ? MessageUtils.getMessageBody(this, threat) : text);
			int textId = rating == 4 ? R.string.app_risk_rating_high : R.string.app_risk_rating_medium;				
			textColorId = rating == 4 ? R.color.text_view_title_color : R.color.text_view_title_color;
		} else if (threat.getContentType().equals(ContentType.FILE.getTypeString())) {
			rating = ThreatUtils.getRiskLevel(threat);
			detectionTxt = threat.getName();
			objectView.setText(detectionTxt);
			// File rows also show the infected object's name in the details view.
			detailsView.setText(threat.getInfectedObjName());
		} else {
			// Other content types: Suspicious gives 3, everything else 4.
			rating = (threat.getType() == Threat.Type.Suspicious) ? 3 : 4;
			detectionTxt = threat.getName();
			objectView.setText(detectionTxt);
		}

		if (keepText != null) {
		if(isSmsThreat(threat))
		{
			if(threat.getContentType().equals(ContentType.FILE.getTypeString()) && !ThreatUtils.isFileTrusted(appContext, threat) && ignoredThreats.contains(threat))
			{
				keepText.setVisibility(View.VISIBLE);
				keepText.setText(R.string.ignore_threat);
			}
			else if (threat.getContentType().equals(ContentType.APP.getTypeString()) && ignoredThreats.contains(threat))
			{
				keepText.setVisibility(View.VISIBLE);
				keepText.setText(R.string.ignore_threat);
			}
			else
			{
				keepText.setVisibility(View.GONE);
			}
		}
		else if (rating == 4)
		{
			if(threat.getContentType().equals(ContentType.FILE.getTypeString()) && !ThreatUtils.isFileTrusted(appContext, threat) && ignoredThreats.contains(threat))
			{
				keepText.setVisibility(View.VISIBLE);
				keepText.setText(R.string.ignore_threat);
			}
			else if (threat.getContentType().equals(ContentType.APP.getTypeString()) && ignoredThreats.contains(threat))
			{
				keepText.setVisibility(View.VISIBLE);
				keepText.setText(R.string.ignore_threat);
			}
			else
			{
				keepText.setVisibility(View.GONE);
			}
		}
		else
		{
			// At rating 3, PUP adware and PUP always show the ignore label. Other rating-3 files
			// show it only when ignored and not trusted. Ignored apps show it, and any other case
			// leaves the keep text visible with its current text.
			boolean copHuntingPUP = (threat.getType() == Threat.Type.PUP_ADWARE ||
					threat.getType() == Threat.Type.PUP);
			
			if(rating == 3 && copHuntingPUP )
			{
				keepText.setVisibility(View.VISIBLE);
				keepText.setText(R.string.ignore_threat);
			}
			else if(threat.getContentType().equals(ContentType.FILE.getTypeString()) && rating == 3)
			{
				if(!ThreatUtils.isFileTrusted(appContext, threat) && ignoredThreats.contains(threat))
				{
					keepText.setVisibility(View.VISIBLE);
					keepText.setText(R.string.ignore_threat);
				}
				else
				{
					keepText.setVisibility(View.GONE);
				}
			}
			else if (threat.getContentType().equals(ContentType.APP.getTypeString()) && ignoredThreats.contains(threat))
			{
				keepText.setVisibility(View.VISIBLE);
				keepText.setText(R.string.ignore_threat);
			}
			else
			{
				keepText.setVisibility(View.VISIBLE);
			}
		}
		}
		ratingBar.setBackgroundColor(res.getColor(textColorId));
	}
	
	/**
	 * Does nothing while paused. While loading, it shows only the loading container, on the
	 * calling thread. Otherwise it posts a full redraw to the UI thread; updateButtons runs after
	 * updateBannerText there.
	 */
	protected void refreshList() {
		if(paused)
			return;
		if(loading) {
			loadingContainer.setVisibility(View.VISIBLE);
			infectionBanner.setVisibility(View.GONE);
	        return;
	    }
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				loadingContainer.setVisibility(View.GONE);
				infectionBanner.setVisibility(View.VISIBLE);
				updateBannerText();
				updateButtons();
				updateSummaryView();
			}
		});
	}
	
	/**
	 * An empty list shows the removed count and the empty view; otherwise the title shows the
	 * detected count. The remove button's visibility is set here, and updateButtons, which runs
	 * next in refreshList, makes it visible again as scan-again when the list is empty.
	 */
	protected void updateBannerText() {
		
		TextView title = findViewById(R.id.id_banner_title);
		TextView summary = findViewById(R.id.id_banner_summary);

		int threatSize = threats.size();
		if (threatSize == 0) {
			CharSequence detectTitle = "";
			// Example: removedCount 1 gives the singular string, and 3 gives the formatted string
			// with "3". A load that found nothing formats 0.
			if (removedCount == 1) {
				detectTitle = appContext.getText(R.string.vsm_str_removed_one_threats);
			} else {
				detectTitle = appContext.getString(R.string.vsm_str_removed_threats, "" + removedCount);
			}
			title.setText(detectTitle);
			hideEmptyView(getString(R.string.vsm_str_threat_list_empty));
			// The layout must contain a view with android.R.id.empty, or the lookup above yields
			// null.
			TextView empty = findViewById(android.R.id.empty);
			getThreatListView().setEmptyView(empty);
		} else {
			if (threatSize == 1) {
				title.setText(getResources().getString(R.string.vsm_str_detected_one_threat));
				removeButton.setText(R.string.fix_text);
			} else {
				title.setText(getResources().getString(R.string.vsm_str_detected_threats, "" + threatSize));
				removeButton.setText(R.string.fix_text);
			}
		}
		// Example: 3 threats, all ignored, hides the button, because nothing remains for
		// remove-all to select.
		if(threatSize == ignoredThreats.size() || threatSize == 0){
			removeButton.setVisibility(View.GONE);
		}else{
			removeButton.setVisibility(View.VISIBLE);
		}

		summary.setVisibility(View.VISIBLE);
		// Names whichever of the storage and SMS read permissions is missing; with both granted,
		// the summary is cleared and hidden.
		if ((ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
			summary.setText(getString(R.string.vsm_str_not_granted_both_permission));
		} else if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			summary.setText(getString(R.string.vsm_str_not_granted_storage_permission));
		} else if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
			summary.setText(getString(R.string.vsm_str_not_granted_sms_permission));
		}else {
			summary.setText("");
			summary.setVisibility(View.GONE);
		}

	}
	
	/**
	 * One button has two roles. With no threats it becomes scan-again, with the secondary style
	 * and a restartScan listener. Otherwise it gets the primary style and the remove-all listener
	 * back, so each state change has to reset both.
	 */
	protected void updateButtons() {

		Button closeButton = findViewById(R.id.id_btn_close);
		
		if (threats.isEmpty()) {
			closeButton.setVisibility(View.VISIBLE);
			removeButton.setVisibility(View.VISIBLE);
			removeButton.setEnabled(true);
			removeButton.setText(R.string.scan_again);
			removeButton.setTextColor(getResources().getColor(R.color.black));
			removeButton.setBackgroundResource(R.drawable.vz_bg_button_secondary);
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					restartScan(v);
				}
			});
		} else {
			removeButton.setTextColor(getResources().getColor(R.color.white));
			removeButton.setBackgroundResource(R.drawable.vz_bg_button_primary);
			removeButton.setOnClickListener(new ActionClickListener(2));
			closeButton.setVisibility(View.GONE);
			removeButton.setOnClickListener(new ActionClickListener(2));
		}
	}
	
	/**
	 * A zero resource id or a paused screen shows nothing. The toast is posted to the UI thread
	 * because the action callback may arrive on another thread, and the string is formatted with
	 * the threat's name.
	 */
	private void showErrorToast(final Context ctx, final Threat threat, final int resId) {
		if (resId == 0 || paused) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MessageToast.makeText(ctx, ctx.getResources().getString(resId,
						threat.getName()), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The close button dismisses dialog id 1, the id onCreateDialog builds this dialog for.
	 */
	private Dialog createHelpDialog() {
		View content = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vsm_threat_list_dialog, null);
		AlertDialogCompat.Builder builder= new AlertDialogCompat.Builder(this);
		builder.setView(content);
		builder.setTitle(0);
		builder.setButton(appContext.getResources().getString(R.string.btn_close), 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dismissDialog(1);
					}
				});
		return builder.create();
	}

	protected void hideEmptyView(CharSequence text) {
		findViewById(android.R.id.empty).setVisibility(View.GONE);
	}

	protected ListView getThreatListView() {
		return (ListView) findViewById(R.id.id_threat_listview);
	}

	/**
	 * Manual removal. A quarantined threat is only taken out of quarantine. SMS/MMS on KitKat or
	 * later is handed to the messaging app with a guide. Anything else is deleted through the
	 * service with its own callback, which toasts on failure. The selection, the flag and the
	 * trust store are left alone.
	 */
	private void removeThreat(Threat threat)
	{
		if(appContext == null)
			return;
		
		if(threat == null)
			return;
		
		if(QuarantineManager.isQuarantined(appContext, threat)) {
			QuarantineManager.removeFromQuarantine(appContext, threat.getObjectId());
			return;
		}
		
		// On KitKat or later, message threats are not deleted by this call but passed to the
		// messaging app for the user to remove.
		boolean isSmsThreat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    			&& (ContentType.SMS.getTypeString().equals(threat.getContentType()) 
    					|| ContentType.MMS.getTypeString().equals(threat.getContentType()));

		ThreatManager threatManager = (ThreatManager) SdkManager
				.getInstance(appContext.getApplicationContext()).getService(
						"sdk:ThreatMgr");
		
		if(threat != null)
		{
			final String threatName;
	        final String action = ActionType.Delete.getTypeString();
	        
	        // The name is captured before the asynchronous action so the failure toast can use it.
	        threatName = threat.getName();
        
	        if (isSmsThreat) {
                HandleReadOnlyThreatUtils.launchSmsAppThenGuide( appContext, threat,  HandleReadOnlyThreatUtils.GuideDialogContentSet.MSG_MANUAL_REMOVE);
            } else {
            	threatManager.performAction(action, threat, appContext, new ThreatActionCallback(appContext.getApplicationContext(), threat) {
                    public void onActionComplete(String type, final boolean ret) {
                        super.onActionComplete(type, ret);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!ret) {
                                    MessageToast.makeText(appContext, appContext.getResources().getString(
                                            R.string.vsm_str_fail_to_remove_threat,
                                            threatName), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }   
                });
            }
		}
	}

	/**
	 * Subclasses change the screen name and interactive flag through getReportName and
	 * isInteractiveReport; the flag is sent as TRUE or null.
	 */
	private void reportScreenView(Context context) {
		ReportFactory.reportScreen(context, getReportName(),
				"Security", null, isInteractiveReport() ? Boolean.TRUE : null, null);
		Logger.debug("REPORT", "reportScreenThreatList");
	}

	/**
	 * Skipped when the report session is disabled. The trigger field is the selection size, which
	 * callers set before calling: remove-all with 3 threats that are not ignored sends "3", and a
	 * single-row remove sends "1".
	 */
	private void reportRemoveMany(Context context) {
		ReportSession rs = new ReportSessionImpl(context);
		if (!rs.isEnabled()) {
			return;
		}
		Report report = ReportFactory.createReport("event");
		report.putField("event", "security_scan_remove_many");
		report.putField("category", "Security Scan");
		report.putField("action", "Remove Many");
		report.putField("feature", "Security");
		report.putField("trigger", String.valueOf(selectedThreats.size()));
		report.putField("interactive", "true");
		report.putField("userInitiated", "true");
		report.putField("desired", "true");

		rs.send(report);
		Logger.debug("REPORT", "ThreatListView reportEventRemoveMany");
	}

	/**
	 * Same structure as reportRemoveMany with the keep event's values; it sends no desired field.
	 */
	private void reportKeepAll(Context context) {
		ReportSession rs = new ReportSessionImpl(context);
		if (!rs.isEnabled()) {
			return;
		}
		Report report = ReportFactory.createReport("event");
		report.putField("event", "security_scan_keep_all");
		report.putField("category", "Security Scan");
		report.putField("action", "Keep All Selected");
		report.putField("feature", "Security");
		report.putField("trigger", String.valueOf(selectedThreats.size()));
		report.putField("interactive", "true");
		report.putField("userInitiated", "true");

		rs.send(report);
		Logger.debug("REPORT", "ThreatListView reportEventKeepAll");
	}

	protected String getReportName() {
		return "Security Scan - Threat List";
	}

	protected boolean isInteractiveReport() {
		return true;
	}

	/**
	 * Removes the trust mark for each selected threat's object key, so the deletes that follow are
	 * not blocked by an earlier keep.
	 */
	private void untrustSelected() {
		if(selectedThreats == null)
			return;
		
		FileTrustManager fileTrustManager = FileTrustManager.getInstance(appContext);
		if(fileTrustManager == null)
			return;
		
		for (Threat threat : selectedThreats)
		{
			fileTrustManager.untrust(threat.getObjectKey()); 
			
		}
	}
	
	/**
	 * Marks each selected threat's object key as trusted. It is called when a keep run starts and
	 * again when a trust run stops.
	 */
	private void trustSelected() {
		if(selectedThreats == null)
			return;
		
		FileTrustManager fileTrustManager = FileTrustManager.getInstance(appContext);
		if(fileTrustManager == null)
			return;
		
		for (Threat threat : selectedThreats)
		{
			fileTrustManager.trust(threat.getObjectKey()); 
			
		}
	}

	/**
	 * Runs after each removal; only an empty list with the vsm_share feature enabled starts the
	 * share flow.
	 */
	private void notifyShareIfEmpty()
	{
			if(threats.size() == 0)
			{
				if(ShareManager.getInstance(appContext).isShareEnabled("vsm_share"))
				{
					ShareLauncher.launch(appContext);
				}
				else
				{
					Logger.debug("ThreatListView", "vsm threat is NOT trigger");
				}
			}
			else
			{
				Logger.debug("ThreatListView", "threat list is NOT empty");
			}
	}
	
	/**
	 * Returns true when the threat is not set aside: null, an app not quarantined, a trusted file,
	 * SMS/MMS below KitKat, or any other type. Otherwise it adds the threat to the given list and
	 * returns false. Example: an untrusted file is added and returns false, so at load it starts
	 * unselected.
	 */
	private boolean collectThreat(Threat threat, List<Threat> tmpIgnored) {	
		if (threat == null) {
			return true;
		}
		
		if (threat.getContentType().equals(ContentType.APP.getTypeString())) {
			if (QuarantineManager.isQuarantined(this, threat)) {
				tmpIgnored.add(threat);
			} else {
				return true;
			}
		} else if (threat.getContentType().equals(ContentType.FILE.getTypeString())) {
			if (!ThreatUtils.isFileTrusted(appContext, threat)) {
				tmpIgnored.add(threat);
			} else {
				return true;
			}
		} else if ((threat.getContentType().equals(ContentType.SMS.getTypeString())
				|| threat.getContentType().equals(ContentType.MMS.getTypeString())) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {	
			tmpIgnored.add(threat);
		} else {
			return true;
		}
		
		return false;
	}


	/**
	 * Runs on the listener's or the loader's thread, and a later call for the same object id
	 * overwrites the stored text.
	 */
	private void cacheSmsBody(Threat threat) {
		if(threat.getContentType().equals(ContentType.SMS.getTypeString()) ||
				threat.getContentType().equals(ContentType.MMS.getTypeString())) {
			if(smsBodies == null) {
				smsBodies = new ConcurrentHashMap<String, String>();
			}

			Context context = getApplicationContext();
	        String strBody = MessageUtils.getMessageBody(context, threat);	        
	        smsBodies.put(threat.getObjectId(), strBody);
		}
	}

	/**
	 * Only message threats have entries; a map never created means nothing to remove.
	 */
	private void removeCachedSmsBody(Threat threat) {
		if(threat.getContentType().equals(ContentType.SMS.getTypeString()) ||
				threat.getContentType().equals(ContentType.MMS.getTypeString())) {
			if(smsBodies != null) {
				smsBodies.remove(threat.getObjectId());
			}
		}
	}

	/**
	 * Matches SMS only; MMS threats are not covered, unlike cacheSmsBody and collectThreat.
	 */
	private boolean isSmsThreat(Threat threat) {
        return threat.getContentType().equals(ContentType.SMS.getTypeString());
	}

	/**
	 * The clickable flag blocks repeated taps. After 500 ms it opens MainActivity with
	 * IS_SCAN_NEEDED, using clear-top and single-top so an existing instance is reused, closes
	 * this screen and makes the button clickable again.
	 */
	private void restartScan(final View button) {
		if (!button.isClickable()) {
			return;
		}
		button.setClickable(false);

		// post the event in a delayed manner
		button.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.putExtra("IS_SCAN_NEEDED", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();

				button.setClickable(true);
			}
		}, 500L);
	}

	/**
	 * Always returns null here.
	 */
	public List<String> getPackageNames() {
		return null;
	}

	/** The scan a summary is for: its end status (4 canceled) and the objects it found infected. */
	protected int mScanStatus = 0;
	protected List<String> mInfecteduris = null;
	/** The summary part is hidden once the user has finished with it. */
	protected boolean summaryHidden = false;

	/** Whether this screen shows the scan summary part. */
	protected boolean isSummaryVisible() {
		return true;
	}

	/** Restores the summary's state; false when the screen is already closing. */
	protected boolean initFromBundle(Bundle state) {
		// A screen that is already finishing skips the restore, and the caller is told to stop
		// setting up.
		if (isFinishing()) {
			return false;
		}
		if (state != null) {
			// Without the key, the summary counts as not hidden.
			summaryHidden = state.getBoolean("summaryHidden", false);
		}
		return true;
	}

	/** Hides the summary part where the screen has none or the user finished with it. */
	protected void updateSummaryView() {
		View part = findViewById(R.id.id_ods_summary_part);
		// This only hides the part and never shows it again, so once summaryHidden is set it stays
		// hidden for this activity.
		if (part != null && (!isSummaryVisible() || summaryHidden)) {
			part.setVisibility(View.GONE);
		}
	}

	/** The user is done with the summary: it is hidden. */
	protected void finishSummary() {
		summaryHidden = true;
		updateSummaryView();
	}
}
