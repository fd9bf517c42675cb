/*
 * Base fragment for app lists shown in an expandable list, which rebuilds its adapter on a
 * background thread and reports clicks and list size. updateUI starts a background task that shows
 * the loading panel on the UI thread, builds a fresh adapter through the subclass's
 * createAppAdapter while carrying over checked items, then finishes on the UI thread, and calls
 * made during an update fold into one follow-up run. Child clicks are flattened to a list position
 * and opened either in a sub pane as a fragment or as a separate activity, with a details event
 * report. When loading ends, the registered observer receives the item count.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.ExpandableListFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

import java.util.HashSet;
import java.util.Set;

public abstract class ExpandableAppListFragment extends ExpandableListFragment implements ListChangeObservable {
	private static final String TAG = "ExpandableAppListFragment";
	protected ExpandableListView mListPanel;
	protected ExpandableAppListAdapter mListAdapter;
	protected View mLoadingPanel;
	protected View mListEmptyPanel;
	protected TextView mLoadingText;
	protected OnListChangeObserver mListChangeListener; // The listener from tab
	public static final String STACKNAME_MD_ENTRY_AP_APP_DETAILS = "md_entry_ap_app_details";
	/**
	 * Set when an update task is started and cleared in endLoad, and written from both the
	 * background task and the UI thread.
	 */
	private volatile boolean mIsUpdating = false;
	/**
	 * Records that updateUI was called while an update was running. endLoad then starts one more
	 * update instead of ending the load, so several calls collapse into a single rerun.
	 */
	private boolean mHasPendingUpdateRequest = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The panels are bound before updateUI runs, because the load steps use mLoadingPanel and
		// mListPanel.
		mListPanel = view.findViewById(android.R.id.list);
		mListPanel.setDrawSelectorOnTop(true);
		mLoadingPanel = view.findViewById(R.id.loading_container);
		mListEmptyPanel = view.findViewById(R.id.list_empty_panel);
		mListPanel.setEmptyView(mListEmptyPanel);
		mListPanel.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		mLoadingText = view.findViewById(R.id.loading_tip);
		mListPanel.setOnChildClickListener(this);
		updateUI();
		super.onViewCreated(view, savedInstanceState);
	}

	protected abstract ExpandableAppListAdapter createAppAdapter(Activity activity);

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume");
	}

	/**
	 * The adapter is detached and the list disabled until onLoadEnd attaches the rebuilt adapter.
	 */
	protected void onLoadStart() {
		Logger.debug("ModalAppListFragment", "onLoadStart ++++++++");
		mLoadingPanel.setVisibility(View.VISIBLE);
		mListPanel.setEnabled(false);
		setListAdapter(null);
		Logger.debug("ModalAppListFragment", "onLoadStart --------");
	}

	/**
	 * Runs on the UI thread from endLoad and does nothing once the fragment has lost its activity.
	 * The options menu is invalidated on API 11 and later so menu items can reflect the new list.
	 */
	protected void onLoadEnd() {
		Logger.debug("ModalAppListFragment", "onLoadEnd ++++++++");
		Activity activity = getActivity();
		if(activity == null)
			return;
		mLoadingPanel.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
		mLoadingPanel.setVisibility(View.GONE);
		setListAdapter(mListAdapter);
		mListPanel.setEnabled(true);

		notifyListChangeListener();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			activity.invalidateOptionsMenu();
		}
		Logger.debug("ModalAppListFragment", "onLoadEnd --------");
	}

	
	/**
	 * @see ListChangeObservable#setOnListChangeObserver(OnListChangeObserver)
	 */
	@Override
	public void setOnListChangeObserver(OnListChangeObserver ob){
		mListChangeListener = ob;
	}

	/**
	 * Returns true only when the transaction was started and executed without an exception. The
	 * activity must be a FragmentHost, any failure, including a failed cast, returns false, and a
	 * null class name also returns false.
	 */
	public boolean startFragment(Activity activity, String fragmentClassName, int containerViewId,
			String title, String backStackName, Bundle extras) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "startFragment : " + fragmentClassName + " :" + containerViewId + " :" + title);
		}
		if (fragmentClassName != null) {
			try {
				FragmentManagerEx manager = ((FragmentHost) activity).getFragmentManagerEx();
				startFragment(manager, fragmentClassName, containerViewId, title, extras, backStackName);
				manager.executePendingTransactions();
			} catch (Exception ex) {
				if (Logger.isLoggable(TAG, Log.DEBUG))
					Logger.debug(TAG, "startFragment(" + fragmentClassName + ")", ex);
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position is the flattened index from onChildClick, passed to the adapter's getItem.
		// Entries without a package name are ignored.
		super.onListItemClick(l, v, position, id);
		ExpandableAppListAdapter adapter = mListAdapter;
		Activity activity = getActivity();
		AppData appData = (AppData) adapter.getItem(position);
		if (appData == null || TextUtils.isEmpty(appData.pkgName)) {
			return;
		}
		if(activity !=null){
			// A sub pane in the activity's layout opens the details as a fragment there. Without
			// one, a details activity is started with the app data as an extra.
			if (activity.findViewById(R.id.subPane) != null) {
				// two-pane layout: show the details in the sub pane
				int containerId = R.id.subPane;
				Bundle extras = new Bundle();
				extras.putSerializable("App_Data", appData);
				this.startFragment(activity, "com.zenrivio.ap.fragments.AppDetailsFragment", containerId, null,
						STACKNAME_MD_ENTRY_AP_APP_DETAILS, extras);

			} else {
				Intent intent = IntentFactory.createIntent(activity, "mcafee.intent.action.ap.appdetails");
				intent.putExtra("App_Data", appData);
				startActivity(intent);
			}
		}
		
		//Report
		reprotEventDetailsSelected(activity, appData);
	}
	
	/**
	 * Reads the installed version name. An unknown package throws NameNotFoundException and no
	 * report is sent. appRating values 0 to 4 map to a label, and any other value leaves the label
	 * field out.
	 */
	private void reprotEventDetailsSelected(Activity activity, AppData appData){
		if (activity != null && appData != null) {
			ReportSession reportSession = new ReportSessionImpl(activity.getApplicationContext());
			
			if (reportSession.isEnabled()) {
				try {
					PackageManager pm = activity.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(appData.pkgName, 0);
					String version = pi.versionName;
					
					Report report = ReportFactory.createReport("event");
					String ratingLevel = null;
					
					report.putField("event", "privacy_data_exposure_details");
				    report.putField("feature", "Privacy");
				    report.putField("category", "Data Exposure");
				    report.putField("action", "Details Selected");
				    report.putField("screen", "Privacy - Data Exposure - All");
				    if(appData.appRating == 1){
				    	ratingLevel = "Good";
				    }else if(appData.appRating == 4){
				    	ratingLevel = "High";
				    }else if(appData.appRating == 3){
				    	ratingLevel = "Medium";
				    }else if(appData.appRating == 2){
				    	ratingLevel = "Low";
				    }else if(appData.appRating == 0){
				    	ratingLevel = "Not Rated";
				    } 
				   
				    if(ratingLevel != null){
				    	report.putField("label", ratingLevel);
				    }
				    
				    report.putField("interactive", "true");
				    report.putField("userInitiated", "true");
				    
				    if(appData.isNotable){
				    	report.putField("Event.Label.1", "Yes");
				    }else{
				    	report.putField("Event.Label.1", "No");
				    }
				    
				    report.putField("Product_ThirdPartyApp_AppName", appData.appName);
				    report.putField("Product_ThirdPartyApp_AppVersion", version);
					report.putField("Product_ThirdPartyApp_AppPackage", appData.pkgName);
					
					reportSession.send(report);
					Logger.debug("REPORT", "reprotEventDetailsSelected");
				} catch (PackageManager.NameNotFoundException e) {
					Logger.debug(TAG, "reprotEventDetailsSelected()", e);
				} catch (Exception e) {
					Logger.debug(TAG, "reprotEventDetailsSelected() failed", e);
				}
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Group 1, child 1 after a 4-child group gives position 5. Returning true marks the click
		// as handled.
		int pos = mListAdapter.getPosition(groupPosition, childPosition);
		this.onListItemClick(parent, v, pos, id);
		return true;
	}

	protected void startLoad() {
		// Called from the background task. The UI work is posted to the UI thread, and the
		// activity is checked again there since the fragment can detach in between.
		Activity activity = getActivity();
		if(activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity a = getActivity();
				if(a == null)
					return;
				getExpandableListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
				onLoadStart();
			}
		});
	}

	protected void updateUI() {
        Logger.debug(TAG, "updateUI()");
		if(getActivity() == null) {
			return;
		}
		// Only one update runs at a time, and a call made during an update just sets the pending
		// flag.
		if(mIsUpdating){
			Logger.debug(TAG, "mIsUpdating is true, just return now");
			mHasPendingUpdateRequest = true;
			return;
		}
		mIsUpdating = true;
		mHasPendingUpdateRequest = false;
		// The task runs startLoad, updateAdapter and endLoad in that order on the background
		// executor.
		Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				startLoad();
				updateAdapter();
                endLoad();
			}
		};
		BackgroundExecutor.execute(updateTask, 1);
	}

	/**
	 * synchronized so two adapter builds on this fragment never overlap. Checked items from the
	 * old adapter are saved before it is replaced and restored into the new one only if any were
	 * saved.
	 */
	private synchronized void updateAdapter() {
		Activity activity = getActivity();
		if(activity == null) {
			return;
		}
		
		Set<String> preCheckedSet = null;
		if( mListAdapter != null){
			preCheckedSet  = new HashSet<String>();
			mListAdapter.saveCheckedArray(preCheckedSet);
		}

		Logger.debug(TAG, "updateAdapter()  createAppAdapter");
		mListAdapter = createAppAdapter(activity);
		
		Logger.debug(TAG, "updateAdapter()  adapter.init ++");
		mListAdapter.init();
		Logger.debug(TAG, "updateAdapter()  adapter.init --");
		
		if (preCheckedSet != null && preCheckedSet.size() > 0)
			mListAdapter.restoreCheckedArray(preCheckedSet);
	}

	protected void endLoad() {
		// If the activity is gone, only the busy flag is cleared. Otherwise the flag is cleared on
		// the UI thread, and a pending request starts a fresh update in place of onLoadEnd, so the
		// loading panel stays up until the newest data is in.
		Activity activity = getActivity();
		if(activity == null) {
			mIsUpdating = false;
			return;
        }
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mIsUpdating = false;
				Activity activity = getActivity();
				if(activity == null) {
					return;
				}
				if(mHasPendingUpdateRequest){
					// need to update
					Logger.debug(TAG, "exist unhandled updating request, updateUI() now");
					updateUI();
				}else{
					Logger.debug(TAG, "no unhandled updating request, loadEnd now");
					onLoadEnd();
				}
			}
		});
	}

	protected void checkLocale() {
		// The manager's locale check runs on the background executor and is skipped if the
		// fragment has no activity by then.
		Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if(activity == null) {
					return;
				}
				AppPrivacyManager mgr = AppPrivacyManager.getInstance(activity);
				mgr.checkLocale();
			}
		};
		BackgroundExecutor.execute(updateTask, 1);
	}
	
	protected void notifyListChangeListener(){
		// Sends the adapter's item count, and does nothing when no observer was set.
		if(mListChangeListener!= null){
			mListChangeListener.onListChange(mListAdapter.getCount());
		}
	}
}
