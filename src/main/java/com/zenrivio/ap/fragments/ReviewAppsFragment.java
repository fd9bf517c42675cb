/*
 * Shows a screen with a tappable title and a summary, plus a rescan menu item. Tapping the title
 * opens the start tutorial dialog. The menu item is hidden while a scan is being prepared or
 * running; selecting it sends a report event and starts the scan activity. It only acts once the
 * tabs child fragment, captured when it is inflated, reports that its current tab is not loading.
 * List changes refresh the view backgrounds.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.fragments.ListChangeObservable.OnListChangeObserver;
import com.zenrivio.ap.managers.APScanUtil.ScanStage;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.ViewBackgrounds;

public class ReviewAppsFragment extends SubPaneFragment implements OnClickListener, OnListChangeObserver {

    /**
     * Stays null until a child fragment with id tabs_fragment is inflated; while it is null,
     * onOptionsItemSelected treats the tabs as still loading and ignores the rescan item.
     */
    private AppFragmentTabs mTabs;
    protected static final int MENU_ID_RESCAN = 1;
    /**
     * Evaluates to 1000, the position value passed to menu.add for the rescan item.
     */
    protected static final int MENU_ORDER_RESCAN = MENU_ID_RESCAN*1000;
    protected static final int MENU_ID_MAX_USAGE   = 1;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // These are assigned after the base initialization, so they overwrite any values the base
        // class set for these fields.
        mAttrFeature = context.getString(R.string.feature_aa);
        mAttrLayout = R.layout.ap_review_apps;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Without this call the fragment gets no onCreateOptionsMenu or onPrepareOptionsMenu
        // callbacks, and the rescan item never appears.
        setHasOptionsMenu(true);

        TextView textView = view.findViewById(R.id.title);
        textView.setOnClickListener(this);
        // Two spaces are appended to the tutorial title text.
        textView.setText(getString(R.string.ap_tutorial_privacy_issue_title) + "  ");


        textView = view.findViewById(R.id.summary);
        textView.setText(R.string.ap_app_list_review_summary);
        // The base class is called only after both text views have been set up.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onFragmentInfalted(FragmentRef fragmentRef) {
        super.onFragmentInfalted(fragmentRef);

        // Only the first matching child is kept; once mTabs is set, later inflations are ignored.
        if (mTabs == null) {
            if (fragmentRef.getFragment() != null
                    && fragmentRef.getFragmentId() == R.id.tabs_fragment)
            {
                mTabs = (AppFragmentTabs)fragmentRef.getFragment();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title) {
            showDialog(TutorialDialogFactory.TUTORIAL_DIALOG_START);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // The dialog id is not checked; every request builds the start tutorial dialog.
        dialog = TutorialDialogFactory.create(getActivity()).createTutorialDialog(TutorialDialogFactory.TUTORIAL_DIALOG_START);

        return dialog;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(0, MENU_ID_RESCAN, MENU_ORDER_RESCAN, R.string.ap_menu_scan);
        item.setIcon(R.drawable.ap_ic_menu_rescan);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean itemVisible = true;
        if (mTabs != null) {
            mTabs.isCurTabLoading();
        }

        // The stage is read fresh each time the menu is prepared. For example, Scanning, Prepared
        // or Preparing give false, and any other stage gives true.
        ScanStage stage = AppPrivacyManager.getInstance(getActivity()).getScanStageMonitor().getProgress().getStage();
        itemVisible = (stage != ScanStage.Scanning);
        itemVisible &= (stage != ScanStage.Prepared);
        itemVisible &= (stage != ScanStage.Preparing);

        // The rescan item is hidden while a scan is being prepared or running.
        final int size = menu.size();
        MenuItem menuItem = null;
        // Walks every menu item but changes only the visibility of the rescan item; other ids fall
        // through untouched.
        for (int idx = 0; idx < size; idx++) {
            menuItem = menu.getItem(idx);

            switch (menuItem.getItemId()) {
            case MENU_ID_RESCAN:
                menuItem.setVisible(itemVisible);
                break;
            default:
                break;
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Defaults to true, so with no tabs fragment yet the rescan branch is skipped and the base
        // class handles the item.
        boolean isAppFragmentTabsLoading = true;

        Activity activity = getActivity();

        if (mTabs != null) {
            isAppFragmentTabsLoading = mTabs.isCurTabLoading();
        }

        if (!isAppFragmentTabsLoading && activity != null) {

            boolean triggerRescan = false;
            switch (item.getItemId()) {
            case MENU_ID_RESCAN:
                triggerRescan = true;
                break;
            default:
                break;
            }

            if (triggerRescan) {
                // The report is sent before the scan activity starts, so a failure to open the
                // activity still leaves the event recorded.
                reportEventDataExposureScan(activity.getApplicationContext());
                startActivity(IntentFactory.createIntent(activity,
                        "mcafee.intent.action.aa.scan"));
                // Returning true consumes the selection, so the base class never sees the rescan
                // item.
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void reportEventDataExposureScan(Context context) {
        // A report is built and sent only when the session is enabled; otherwise the method does
        // nothing.
        ReportSession session = new ReportSessionImpl(context);
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "privacy_data_exposure_scan");
            report.putField("category", "Data Exposure");
            report.putField("action", "Scan Apps");
            report.putField("feature", "Privacy");
            report.putField("screen", "Privacy - Data Exposure - All");
            session.send(report);
            Logger.debug("REPORT", "reportEventDataExposureScan");
        }
    }

    @Override
    public void onListChange(int type) {
        // The isAdded guard keeps getActivity from being used after the fragment has left its
        // activity.
        if( isAdded())
            ViewBackgrounds.refresh(getActivity());
    }
}
