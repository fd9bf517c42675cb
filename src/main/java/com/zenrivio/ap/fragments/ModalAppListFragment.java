/*
 * Base list fragment that rebuilds an app list adapter on a background worker and shows a loading
 * panel meanwhile. updateUI queues startLoad, updateAdapter and endLoad to run one after another
 * on the worker. startLoad and endLoad post their view changes back to the UI thread. Two flags
 * merge refresh requests that arrive during a load into a single follow-up reload. Tapping a row
 * opens the app's details, in a side pane or in a new activity, and then sends an analytics event.
 * Subclasses supply the adapter through createAppAdapter.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.debug.Tracer;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.ListFragmentEx;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

import java.util.HashSet;
import java.util.Set;

public abstract class ModalAppListFragment extends ListFragmentEx implements
		ListChangeObservable {
	private static final String TAG = "ModalAppListFragment";

	/**
	 * Back-stack name used when the details fragment is pushed into the side pane.
	 */
	public static final String STACKNAME_MD_ENTRY_AP_APP_DETAILS = "md_entry_ap_app_details";

	protected View mLoadingPanel;
	protected View mListEmptyPanel;
	protected ListView mListPanel;
	protected AppListAdapter mListAdapter;

	/**
	 * True from the moment updateUI starts a load until endLoad clears it. It is volatile because
	 * endLoad may clear it from the worker thread when the activity is gone.
	 */
	private volatile boolean mIsUpdating = false;
	/**
	 * Set when updateUI is called during a load, so endLoad reloads instead of finishing; several
	 * calls during one load collapse into one reload.
	 */
	private boolean mHasPendingUpdateRequest = false;
	protected com.zenrivio.ap.fragments.ListChangeObservable.OnListChangeObserver mListChangeListener;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mListPanel = view.findViewById(android.R.id.list);
		mListPanel.setDrawSelectorOnTop(true);
		mListPanel.setSelector(android.R.color.transparent);
		mLoadingPanel = view.findViewById(R.id.loading_container);

		mListEmptyPanel = view.findViewById(R.id.list_empty_panel);
		// With this empty view the list shows the empty panel whenever its adapter is null or
		// empty, including while onLoadStart has detached the adapter.
		mListPanel.setEmptyView(mListEmptyPanel);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Tracer.debug(TAG, "onResume");
		// Every resume reloads the list.
		updateUI();
	}

	/**
	 * Runs on the UI thread via startLoad. It detaches the adapter and disables the list so the
	 * view never shows the adapter being rebuilt on the worker.
	 */
	protected void onLoadStart() {
		Tracer.debug(TAG, "onLoadStart ++++++++");
		mLoadingPanel.setVisibility(View.VISIBLE);
		mListPanel.setEnabled(false);
		setListAdapter(null);
		Tracer.debug(TAG, "onLoadStart --------");
	}

	/**
	 * Returns early if detached; otherwise it fades out the loading panel, attaches the rebuilt
	 * adapter, reports its count to the observer and, on API 11 or higher, refreshes the options
	 * menu.
	 */
	protected void onLoadEnd() {
		Tracer.debug(TAG, "onLoadEnd ++++++++");
		Activity context = getActivity();
		if (context == null) {
			return;
		}

		Animation an = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_out);
		mLoadingPanel.startAnimation(an);
		mLoadingPanel.setVisibility(View.GONE);
		setListAdapter(mListAdapter);
		mListPanel.setEnabled(true);

		notifyListChangeListener();

		int version = Build.VERSION.SDK_INT;
		if (version >= 11) {
			context.invalidateOptionsMenu();
		}
		Tracer.debug(TAG, "onLoadEnd --------");
	}

	/**
	 * Returns false for a null fragment name or for any exception, including a host activity that
	 * is not a FragmentHost. executePendingTransactions commits the transaction before returning.
	 */
	public boolean startFragment(Activity activity, String fragmentName,
			int containerViewId, String fragmentTag, String stackName, Bundle args) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.debug(TAG, "startFragment : " + fragmentName + " :" + containerViewId
					+ " :" + fragmentTag);
		}
		boolean result = true;

		if (fragmentName != null) {
			try {
				FragmentManagerEx fragmentManager = ((FragmentHost) activity)
						.getFragmentManagerEx();
				startFragment(fragmentManager, fragmentName, containerViewId,
						fragmentTag, args, stackName);
				fragmentManager.executePendingTransactions();
			} catch (Exception ex) {
				if (Tracer.isLoggable(TAG, Log.DEBUG)) {
					Tracer.debug(TAG, "startFragment(" + fragmentName + ")", ex);
				}
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A null item or an empty package name leaves nothing to show, so neither navigation nor a
		// report happens.
		AppData item = (AppData) l.getAdapter().getItem(position);
		if (item == null || TextUtils.isEmpty(item.pkgName)) {
			return;
		}

		Activity activity = getActivity();
		if (activity != null) {
			// The presence of a side pane in the activity layout picks the two-pane path; both
			// paths pass the item under the same "App_Data" key.
			if (activity.findViewById(R.id.subPane) != null) {
				int subPaneResId = R.id.subPane;

				Bundle args = new Bundle();
				args.putSerializable("App_Data", item);

				startFragment(activity,
						"com.zenrivio.ap.fragments.AppDetailsFragment",
						subPaneResId, null, STACKNAME_MD_ENTRY_AP_APP_DETAILS,
						args);
			} else {
				Intent intent = IntentFactory.createIntent(activity,
						"mcafee.intent.action.ap.appdetails");
				intent.putExtra("App_Data", item);
				startActivity(intent);
			}
		}
		// do the report now
		reprotEventDetailsSelected(activity, item);
	}

	/**
	 * Called on the worker thread; the activity is checked again inside the posted runnable
	 * because the fragment may detach before it runs.
	 */
	protected void startLoad() {

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
				onLoadStart();
			}
		});
	}

	/**
	 * A call made while a load runs only marks a pending request. Otherwise the three steps run in
	 * order on one worker task, so the adapter is never swapped mid-load.
	 */
	protected void updateUI() {
		Tracer.debug(TAG, "updateUI()");
		/*
		 * may return null, if the owner activity is detached
		 */
		if (getActivity() == null) {
			return;
		}
		if (mIsUpdating) {
			Tracer.debug(TAG, "mIsUpdating is true, just return now");
			mHasPendingUpdateRequest = true;
			return;
		}
		mIsUpdating = true;
		mHasPendingUpdateRequest = false;
		BackgroundWorker.submit(new Runnable() {
			@Override
			public void run() {
				startLoad();
				updateAdapter();
				endLoad();
			}
		}, 1);
	}

	/**
	 * Builds a fresh adapter through createAppAdapter and initializes it off the UI thread.
	 * Checked package names are carried over from the previous adapter.
	 */
	private synchronized void updateAdapter() {
		Activity activity = getActivity();

		/*
		 * may return null, if the owner activity is detached
		 */
		if (activity == null) {
			return;
		}

		// On the first load there is no previous adapter, so checked stays null and nothing is
		// restored; an empty saved set is skipped too.
		Set<String> checked = null;
		if (mListAdapter != null) {
			checked = new HashSet<String>();
			mListAdapter.saveCheckedArray(checked);
		}

		Tracer.debug(TAG, "updateAdapter()  createAppAdapter");
		AppListAdapter adapter = createAppAdapter(activity);
		mListAdapter = adapter;

		Tracer.debug(TAG, "updateAdapter()  adapter.init ++");
		mListAdapter.init();
		Tracer.debug(TAG, "updateAdapter()  adapter.init --");

		if (checked != null && checked.size() > 0) {
			mListAdapter.restoreCheckedArray(checked);
		}
	}

	/**
	 * When the activity is gone the flag is cleared at once, so a later updateUI is not blocked
	 * forever.
	 */
	protected void endLoad() {
		Activity activity = getActivity();
		if (activity == null) {
			mIsUpdating = false;
			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Cleared before the pending check so the updateUI call below can start a new load
				// instead of only marking another request.
				mIsUpdating = false;
				if (getActivity() == null) {
					return;
				}
				if (mHasPendingUpdateRequest) {
					Tracer.debug(TAG,
							"exist unhandled updating request, updateUI() now");
					updateUI();
				} else {
					Tracer.debug(TAG, "no unhandled updating request, loadEnd now");
					onLoadEnd();
				}
			}
		});

	}

	protected abstract void riskyAppItemClicked(String pkgName, boolean checked,
			int position);

	protected abstract AppListAdapter createAppAdapter(Activity activity);

	/**
	 * Asks the privacy manager to check the locale on the worker thread, skipping it if the
	 * fragment has detached.
	 */
	protected void checkLocale() {
		BackgroundWorker.submit(new Runnable() {

			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				AppPrivacyManager.getInstance(activity)
						.checkLocale();

			}
		}, 1);
	}

	/**
	 * Reports the adapter's row count; it relies on mListAdapter being set, which onLoadEnd
	 * guarantees when it calls this.
	 */
	protected void notifyListChangeListener() {
		if (mListChangeListener != null) {
			mListChangeListener.onListChange(mListAdapter.getCount());
		}
	}

	@Override
	public void setOnListChangeObserver(final OnListChangeObserver observer) {
		mListChangeListener = observer;
	}

	/**
	 * Sends nothing when reporting is disabled. If the package is no longer installed,
	 * getPackageInfo throws and the event is dropped.
	 */
	private void reprotEventDetailsSelected(Activity activity, AppData item) {
		if (activity == null || item == null) {
			return;
		}

		ReportSession rSession = new ReportSessionImpl(
				activity.getApplicationContext());
		if (!rSession.isEnabled()) {
			return;
		}

		try {
			PackageInfo pkgInfo = activity.getPackageManager().getPackageInfo(
					item.pkgName, 0);
			// Event
			Report report = ReportFactory.createReport("event");

			report.putField("event", "privacy_data_exposure_details");
			report.putField("feature", "Privacy");
			report.putField("category", "Data Exposure");
			report.putField("action", "Details Selected");

			report.putField("screen", "Privacy - Data Exposure - Alerts");

			// label is the app's rating
			String label = null;
			// Ratings 0 to 4 map to labels; for example 4 gives "High", while any other value
			// leaves the label field out.
			if (item.appRating == 1) {
				label = "Good";
			} else if (item.appRating == 4) {
				// high risk
				label = "High";
			} else if (item.appRating == 3) {
				// medium risk
				label = "Medium";
			} else if (item.appRating == 2) {
				// low risk
				label = "Low";
			} else if (item.appRating == 0) {
				label = "Not Rated";
			}
			if (label != null) {
				report.putField("label", label);
			}
			report.putField("interactive", "true");

			report.putField("userInitiated", "true");

			// add parameter for data exposure status. values it can take Yes or
			// No
			if (item.isNotable) {
				report.putField("Event.Label.1", "Yes");
			} else {
				report.putField("Event.Label.1", "No");
			}

			// add paramter for App Name
			report.putField("Product_ThirdPartyApp_AppName", item.appName);

			// add parameter for App Version
			report.putField("Product_ThirdPartyApp_AppVersion",
					pkgInfo.versionName);

			// package name
			report.putField("Product_ThirdPartyApp_AppPackage", item.pkgName);

			// send the report
			rSession.send(report);

			Tracer.debug("REPORT", "reprotEventDetailsSelected");
		} catch (PackageManager.NameNotFoundException e) {
			Tracer.debug(TAG, "reprotEventDetailsSelected()", e);
		} catch (Exception e) {
			Tracer.debug(TAG, "reprotEventDetailsSelected() failed", e);
		}
	}
}
