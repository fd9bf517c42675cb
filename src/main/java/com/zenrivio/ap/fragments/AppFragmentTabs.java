/*
 * Hosts a two-tab fragment that switches between a risky-app list and an all-app list, choosing
 * the opening tab from the risky app count and sending a screen report whenever the shown tab
 * becomes a different one. While resumed it listens to AppPrivacyManager, and status changes with
 * the value-2 bit set refresh the risky tab's header with the current count on the UI thread. When
 * a child list fragment is inflated, it is wired to the parent fragment as its list-change
 * observer if both sides support that. Tab ids index straight into mTabs, so the array order must
 * match the id constants.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.TabFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

import java.util.List;

public class AppFragmentTabs extends TabFragment implements
		TabHost.OnTabChangeListener, AppPrivacyManager.AppPrivacyListener{

	/**
	 * These ids double as indexes into mTabs, so they must match the order built in
	 * onCreateTabsArray.
	 */
	public static final int RISKY_APP_TAB_ID = 0;
	public static final int ALL_APP_TAB_ID = 1;

	private static final String RISKY_APP_TAB_TAG = "RiskyAppTab";
	private static final String ALL_APP_TAB_TAG = "AllAppTab";

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.ap_app_fragment_tabs;
	}

	@Override
	protected void onCreateTabsArray() {
		super.onCreateTabsArray();
		mTabs = new TabInfo[] {
				new TabInfo(RISKY_APP_TAB_ID, RISKY_APP_TAB_TAG,
						R.string.ap_tab_risky_app, R.id.tab_risky_app),
				new TabInfo(ALL_APP_TAB_ID, ALL_APP_TAB_TAG,
						R.string.ap_tab_all_app, R.id.tab_all_app)
		};
	}

	@Override
	protected void onInitCurrentTab(Context context) {
		super.onInitCurrentTab(context);
		// Defaults to the all-apps tab, and one or more risky apps switch the start tab to the
		// risky list: a count of 3 gives tab 0, a count of 0 gives tab 1. The screen report for
		// the chosen tab is sent here.
		int currentTab = ALL_APP_TAB_ID;

		AppPrivacyManager mgr = AppPrivacyManager.getInstance(context);
		int alertNumber = mgr.getRiskyAppCount();

		if(alertNumber > 0){
			currentTab = RISKY_APP_TAB_ID;
			reportScreenPrivacyAlertListReport(context);
		}else{
			reportScreenPrivacyAllListReport(context);
		}

		mCurrentTab = mTabs[currentTab].tag;
	}

	@Override
	public void onTabChanged(String tabId) {
		// The old tag is captured before super may update mCurrentTab, so a report goes out only
		// when the selection actually moves to another tab.
		String preTabId = mCurrentTab;
		super.onTabChanged(tabId);
		if(!preTabId.equals(mCurrentTab)){
			//report the tab changed
			if(RISKY_APP_TAB_TAG.equals(mCurrentTab)){
				reportScreenPrivacyAlertListReport(getContext());

			}else if(ALL_APP_TAB_TAG.equals(mCurrentTab)){
				reportScreenPrivacyAllListReport(getContext());
			}

		}
	}

	private void reportScreenPrivacyAllListReport(Context context){
		// The session is built from the application context, and nothing is sent while reporting
		// is disabled.
		ReportSession reportSession =  new ReportSessionImpl(this.getActivity().getApplicationContext());

		if (reportSession.isEnabled()) {
			Report report = ReportFactory.createReport("screen");

			report.putField("screen", "Privacy - Data Exposure - All");
			report.putField("feature", "Privacy");
			report.putField("userInitiated", "true");
			reportSession.send(report);

			Logger.debug("REPORT", "reportScreenPrivacyAllListReport");
		}
	}

	private void reportScreenPrivacyAlertListReport(Context context){
		ReportSession reportSession =  new ReportSessionImpl(this.getActivity().getApplicationContext());

		if (reportSession.isEnabled()) {
			Report report = ReportFactory.createReport("screen");
			report.putField("screen", "Privacy - Data Exposure - Alerts");
			report.putField("feature", "Privacy");
			report.putField("userInitiated", "true");
			reportSession.send(report);
			Logger.debug("REPORT", "reportScreenPrivacyAlertListReport");
		}
	}

	/**
	 * Any tag other than the all-apps tag maps to the risky tab id.
	 */
	public int getCurTabId() {
		if (mCurrentTab.equals(ALL_APP_TAB_TAG))
			return ALL_APP_TAB_ID;
		else
			return RISKY_APP_TAB_ID;
	}
	
	/**
	 * Loading state comes from static flags on the list fragment classes, and an unknown tag
	 * counts as not loading.
	 */
	public boolean isCurTabLoading() {
		boolean isLoading = false;
		
		if (mCurrentTab.equals(RISKY_APP_TAB_TAG))
			isLoading = RiskyAppListFragment.isLoading();
		else if (mCurrentTab.equals(ALL_APP_TAB_TAG))
			isLoading = AllAppListFragment.isLoading();

		return isLoading;
	}

	@Override
	protected void onFragmentInfalted(FragmentRef fragment) {
		super.onFragmentInfalted(fragment);
		
		// The new child is hooked to the parent only when the parent observes list changes and the
		// child is observable, so the child's load results reach the parent.
		FragmentRef controlFragment = getParentFragmentEx();
		if (controlFragment != null && controlFragment.get() instanceof
				ListChangeObservable.OnListChangeObserver && fragment != null
				&& fragment.get() instanceof ListChangeObservable) {
			((ListChangeObservable) fragment.get()).setOnListChangeObserver(
					(ListChangeObservable.OnListChangeObserver)controlFragment.get());
		}
	}

	public int getTabSize(){
		return mTabs.length;
	}

	@Override
	public void onPause(){
		super.onPause();
		// Paired with the registration in onResume, so callbacks arrive only between resume and
		// pause.
		AppPrivacyManager.getInstance(this.getActivity()).unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (AppPrivacyManager.isAvailable(this.getActivity()))
			AppPrivacyManager.getInstance(this.getActivity()).registerListener(this);
	}

	/**
	 * Update risky apps count in tab header
	 */
	private void updateTabTitle() {
		// the fragment may already be detached
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

        // Only the risky tab's header is rewritten. Its indicator is inflated against the tab
        // widget once if missing, and the title becomes the tab label plus the count, e.g. " (3)"
        // for three risky apps.
        for (TabInfo ti : mTabs) {
            if (ti.tabId == RISKY_APP_TAB_ID) {
                if(ti.indicatorView == null) {
                    LayoutInflater inflater = (LayoutInflater) activity.
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ti.indicatorView = inflater.inflate(R.layout.tab_indicator,
                            (ViewGroup) getView().findViewById(android.R.id.tabs), false);
                }
				ti.titleView = ti.indicatorView.findViewById(R.id.title);
                int num = AppPrivacyManager.getInstance(activity).getRiskyAppCount();
                ti.titleView.setText(activity.getString(ti.titleResId)+" (" + num + ")");
            }
        }
	}

	/**
	 * Removal and keep events need no change to the tabs.
	 */
	@Override
	public void onAppPrivacyRemoved(List<String> list) {}

	@Override
	public void onAppPrivacyKept(List<String> list) {}

	@Override
	public void onAPStatusChanged(int statusFlag) {
		// The title is refreshed only when the value-2 bit is set. The update is posted with
		// runOnUiThread so the view change runs on the UI thread whatever thread calls back.
		if((statusFlag & 2) != 0){
			final Activity activity = getActivity();
			if(activity != null){
				activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						updateTabTitle();
					}
					
				});

			}
		}
	}
}
