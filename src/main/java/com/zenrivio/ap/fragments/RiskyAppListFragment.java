/*
 * Manages a list of risky apps with a select-all checkbox and Remove and Keep buttons. Remove
 * walks the checked rows and opens the platform uninstall screen for each non-system app that is
 * not skipped. When every row was checked, it also sends an "uninstall all" report. Keep can first
 * show a one-time alert, then gathers the checked packages on a background thread and asks
 * AppPrivacyManager to keep them. Refreshes from privacy-manager callbacks, cloud scan completion
 * and successful keeps all go through updateRiskyApps, which runs updateUI on the UI thread. The
 * mAllSelected field is shared by updateButtons, the select-all click and the report decisions.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.zenrivio.AppPrivacy.cloudscan.CloudScanResult;
import com.zenrivio.AppPrivacy.cloudscan.listener.CloudScanListener;
import com.zenrivio.AppPrivacy.manager.CloudScanManager;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppDeleteReporter;
import com.zenrivio.ap.data.AppIconLoader;
import com.zenrivio.ap.data.ShareAppTrigger;
import com.zenrivio.ap.fragments.AppListAdapter.OnSelectChangeListener;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.managers.AppPrivacyManager.AppPrivacyListener;
import com.zenrivio.ap.managers.AppPrivacySettings;
import com.zenrivio.ap.resources.R;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.MessageToast;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RiskyAppListFragment extends ModalAppListFragment
implements OnClickListener, OnSelectChangeListener, AppPrivacyListener
{
    private static final String TAG = "RiskyAppListFragment";
    private static final int DIALOG_ID_TRUST_ALERT    = 0;

    private CheckBox mBtnSelectAll;
    private Button mBtnRemove;
    private Button mBtnKeep;
    private View mTransparentview;
    private View mBtnPanel;
    private boolean mAllSelected = false;
    private AppDeleteReporter mDelReporter;
    /**
     * Created together with the fragment and registered with CloudScanManager only between
     * onResume and onPause.
     */
    private APFullScanListener mAPFullScanListener = new APFullScanListener();

    // UI render flag
    private static boolean sIsLoading = false;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.ap_risky_app_list_fragment;
    }

    @Override
    protected AppListAdapter createAppAdapter(Activity activity) {
        return new RiskyAppListAdapter(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mBtnPanel = view.findViewById(R.id.panel_button);
        // The transparent view is looked up inside the button panel. It is visible while nothing
        // is checked and hidden once something is.
        mTransparentview = mBtnPanel.findViewById(R.id.transparent_view);
        mBtnSelectAll = view.findViewById(R.id.chk_select_all);
        mBtnRemove = view.findViewById(R.id.btn_remove);
        mBtnKeep = view.findViewById(R.id.btn_keep);
        mBtnSelectAll.setOnClickListener(this);
        mBtnRemove.setOnClickListener(this);
        mBtnKeep.setOnClickListener(this);
        // The delete reporter is created at most once, on the first view creation.
        createDelActionReport(getActivity().getApplicationContext());
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getActivity is valid here because super.onAttach has already run. The listener is
        // removed again in both onDetach and onDestroy.
        AppPrivacyManager.getInstance(getActivity()).registerListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppPrivacyManager.getInstance(getActivity()).unregisterListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval = null;
        switch(id) {
        case DIALOG_ID_TRUST_ALERT:
            // Any other id returns null.
            retval = createTrustAlertDialog();
            break;
        }
        return retval;
    }

    private Dialog createTrustAlertDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            // Returns null when the fragment is detached, so there is no dialog to show.
            return null;
        }

        AlertDialogCompat.Builder builder = new AlertDialogCompat.Builder(activity);
        builder.setTitle(R.string.ap_alert_keep_notable_app_title);
        builder.setMessage(R.string.ap_alert_keep_notable_app);
        builder.setIcon(0);
        // Because the dialog is not cancelable, the close button is the only way out. Pressing it
        // always turns the alert off and then keeps the checked apps.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.btn_close, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final AppPrivacySettings settings = AppPrivacySettings.getInstance(activity);
                settings.setTrustAlertEnabled(false);
                keepApp();
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        AppPrivacyManager.getInstance(getActivity()).unregisterListener(this);
        super.onDestroy();
    }

    private void updateButtons() {
        // A null adapter counts as an empty list, which hides the whole panel.
        final int itemsNum = (mListAdapter == null) ? 0 : mListAdapter.getCount();
        if (itemsNum <= 0) {
            mBtnPanel.setVisibility(View.GONE);
            return;
        }

        mBtnPanel.setVisibility(View.VISIBLE);
        mBtnRemove.setEnabled(mListAdapter.haveItemChecked());
        mBtnKeep.setEnabled(mListAdapter.haveItemChecked());

        // Only a fully checked list sets the select-all state. mAllSelected therefore means "every
        // item checked", and the "all" reports below rely on it.
        if (mListAdapter.haveItemChecked()) {
            // Example: with 3 rows of which 2 are checked, haveItemChecked is true but
            // areAllItemsChecked returns false. The checkbox then shows unchecked while Remove and
            // Keep stay enabled.
            mAllSelected = areAllItemsChecked(itemsNum);
            mTransparentview.setVisibility(View.GONE);
            mBtnSelectAll.setChecked(mAllSelected);
        } else {
            mAllSelected = false;
            mTransparentview.setVisibility(View.VISIBLE);
            mBtnSelectAll.setChecked(false);
        }
    }

    private boolean areAllItemsChecked(int itemsNum) {
        // Returns at the first unchecked row, so the cost depends on how early an unchecked row
        // appears.
        for (int i = 0; i < itemsNum; ++i) {
            if (!mListAdapter.isItemChecked(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSelectChange() {
        updateButtons();
    }

    private void deselectAll() {
        // Sets every control directly instead of calling updateButtons, giving the same result as
        // updateButtons with nothing checked.
        mAllSelected = false;
        mListAdapter.setAllItemsUnChecked();
        mBtnSelectAll.setChecked(false);
        mBtnRemove.setEnabled(false);
        mBtnKeep.setEnabled(false);
        mTransparentview.setVisibility(View.VISIBLE);
    }

    private void selectAll() {
        // Mirror of deselectAll: checks all rows and enables both buttons without recounting the
        // adapter.
        mAllSelected = true;
        mListAdapter.setAllItemsChecked();
        mBtnSelectAll.setChecked(true);
        mBtnRemove.setEnabled(true);
        mBtnKeep.setEnabled(true);
        mTransparentview.setVisibility(View.GONE);
    }

    private void uninstallApp(String pkgName) {
        if (mDelReporter != null) {
            mDelReporter.onUninstallRequested(getActivity(), pkgName);
        }
        Logger.debug("shareap", "addUserClickedApp");
        AppPrivacyManager.getInstance(getActivity()).addUserClickedApp(pkgName);
        Uri packageUri = Uri.fromParts("package", pkgName, null);
        // Request code 1 is the value onActivityResult matches to pass the uninstall result to the
        // delete reporter. Each call opens its own delete screen.
        startActivityForResult(new Intent(Intent.ACTION_DELETE, packageUri), 1);
    }

    private void removeApp() {
        final int itemsNum = mListAdapter.getCount();
        boolean foundRemovableItem = false;
        boolean foundUnremovableItem = false;
        final Activity activity = getActivity();
        List<String> list = new ArrayList<String>();

        // Iterates from the last row to the first. Every checked row is unchecked as it is
        // handled, so after the loop nothing processed remains checked.
        for (int i = itemsNum - 1; i >= 0; --i) {
            if (!mListAdapter.isItemChecked(i)) {
                continue;
            }

            final AppData item = (AppData) mListAdapter.getItem(i);
            if (item != null) {
                // System apps are unchecked and flagged for the toast, but they are not added to
                // the reported list.
                if (item.isSystemApp) {
                    mListAdapter.setItemChecked((int) i, false);
                    foundUnremovableItem = true;
                } else {
                    // Apps for which shouldSkipUninstall is true are unchecked and still listed in
                    // the report, but no delete screen is opened for them.
                    if(AppIconLoader.shouldSkipUninstall(getActivity(), item.pkgName)){
                        mListAdapter.setItemChecked((int) i, false);
                        list.add(item.pkgName);
                    }else{
                        mListAdapter.setItemChecked((int) i, false);
                        uninstallApp(item.pkgName);
                        list.add(item.pkgName);
                    }
                }
                // This is set for every non-null checked row, system apps included. So the list is
                // redrawn whenever any checked row was processed.
                foundRemovableItem = true;
            }
        }

        // mAllSelected still holds the state from before the loop, because updateButtons, which
        // would recompute it, runs only afterwards. Example: 3 rows all checked, row 2 a system
        // app, rows 0 and 1 named a and b. The loop visits rows 2, 1 and 0, the list is [b, a],
        // and the report field is "b, a".
        if (mAllSelected) {
            reportEventUninstallAll(activity, list);
        }


        if (foundUnremovableItem) {
            MessageToast.makeText(getActivity(), R.string.ap_remove_system_app_tip, Toast.LENGTH_SHORT).show();
        }

        if (foundRemovableItem) {
            mListAdapter.notifyDataSetChanged();
            updateButtons();
        }
    }

    private void createDelActionReport(Context context) {
        if (mDelReporter == null) {
            mDelReporter = new AppDeleteReporter();
        }
    }

    private void reportEventTrustAll(Activity activity) {
        if (activity == null)
            return;

        Context context = activity.getApplicationContext();
        ReportSession session = new ReportSessionImpl(context);
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "privacy_data_exposure_trust_all");
            report.putField("feature", "Privacy");
            report.putField("category", "Data Exposure");
            report.putField("action", "Trust All");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("screen", "Privacy - Data Exposure - All");
            session.send(report);
            Logger.debug("REPORT", "reportEventTrustAll");
        }
    }


    private void reportEventUninstallAll(Activity activity, List<String> list) {
        if (activity == null)
            return;

        Context context = activity.getApplicationContext();
        ReportSession session = new ReportSessionImpl(context);
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "privacy_data_exposure_uninstall_all");
            report.putField("feature", "Privacy");
            report.putField("category", "Data Exposure");
            report.putField("Product_ThirdPartyApp_AppPackage", getPkgNameListAsString(list));
            report.putField("action", "Uninstall All");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("desired", "true");
            report.putField("screen", "Privacy - Data Exposure - All");
            session.send(report);
            Logger.debug("REPORT", "reportEventUninstallAll");
        }
    }


    /**
     * Joins the names with ", " between them and no trailing separator. For example, [x, y, z]
     * gives "x, y, z".
     */
    private static String getPkgNameListAsString(List<String> list) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = list.iterator();
        if (iterator.hasNext()) {
            sb.append(iterator.next());
        }
        while (iterator.hasNext()) {
            sb.append(", ").append(iterator.next());
        }
        return sb.toString();
    }

    private void keepApp() {
        // The whole keep step runs through BackgroundExecutor, so the adapter and mAllSelected are
        // read off the UI thread.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                startLoad();
                int itemsNum = mListAdapter.getCount();
                final Activity activity = getActivity();

                // The "trust all" report is decided by mAllSelected as it stands when the task
                // runs.
                if (mAllSelected) {
                    reportEventTrustAll(activity);
                }

                ArrayList<String> keepList = new ArrayList<String>();
                for (int i = itemsNum - 1; i >= 0; --i) {
                    if (mListAdapter.isItemChecked(i)) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "keepApp : " + i);
                        }

                        final AppData item = (AppData) mListAdapter
                        .getItem(i);
                        if (item != null) {
                            keepList.add(item.pkgName);
                        }
                    }
                }

                // On success, the list is refreshed through updateRiskyApps on the UI thread. On
                // failure, endLoad is called directly, so the loading started above is still
                // ended.
                if (AppPrivacyManager.getInstance(getActivity()).keepApps(keepList)) {
                    updateRiskyApps();
                } else {
                    endLoad();
                }
            }

        }, 1);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.chk_select_all) {
            // Because mAllSelected means "every item checked", clicking with a partial selection
            // checks the rest.
            if (mAllSelected) {
                deselectAll();
            } else {
                selectAll();
            }
        } else if (id == R.id.btn_remove) {
            removeApp();
        } else if (id == R.id.btn_keep) {
            final AppPrivacySettings settings = AppPrivacySettings.getInstance(getActivity());
            // The alert appears only while it is enabled. Confirming it disables it, so later Keep
            // taps go straight to keepApp.
            if(settings.isTrustAlertEnabled()){
                showDialog(DIALOG_ID_TRUST_ALERT);
            } else {
                keepApp();
            }
        }

    }

    private void updateRiskyApps() {
        final Activity activity = getActivity();
        if (activity != null) {
            // The activity is checked again inside the posted task because the fragment can detach
            // between posting and running.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    updateUI();
                }
            });
        }
    }

    @Override
    protected void onLoadStart() {
        Logger.debug(TAG, "onLoadStart ++++++++");
        super.onLoadStart();

        // The static flag is set before the panel is hidden; isLoading reports it to callers that
        // have no instance.
        setLoading(true);

        // The panel is hidden for the whole load. updateButtons in onLoadEnd shows it again only
        // if the adapter has rows.
        mBtnPanel.setVisibility(View.GONE);

        Logger.debug(TAG, "onLoadStart --------");
    }

    @Override
    protected void onLoadEnd() {
        Logger.debug(TAG, "onLoadEnd ++++++++");

        setLoading(false);

        super.onLoadEnd();

        updateButtons();

        // This is where the fragment registers itself with the adapter for selection changes,
        // after a load has finished.
        mListAdapter.registerOnSelectChangeListener(this);

        Logger.debug(TAG, "onLoadEnd --------");
    }

    private static void setLoading(boolean isLoading){
        sIsLoading = isLoading;
    }

    public static boolean isLoading() {
        return sIsLoading;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "requestCode : " + requestCode);
            Logger.debug(TAG, "resultCode : " + resultCode);
            Logger.debug(TAG, "data : " + data);
        }

        // Uninstall result
        if (requestCode == 1) {
            if (mDelReporter != null) {
                mDelReporter.onUninstallResult(getActivity().getApplicationContext());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void riskyAppItemClicked(String pkgName, boolean isRemoved,
            int removedType) {
    }

    @Override
    public void onAPStatusChanged(int status) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final AppPrivacyManager appPrivacyManager = AppPrivacyManager.getInstance(activity);
        if (appPrivacyManager.isBusy()) {
            return;
        }

        // Only a status with bit 0x20 set causes a refresh. For example, 0x21 refreshes and 0x01
        // does not.
        if ((status & 0x20) != 0) {
            updateRiskyApps();
        }
    }

    /**
     * When certain apps uninstalled, this callback will be invoked to refresh
     * the view.
     *
     * @param pkgList
     *            The packages that were uninstalled.
     */
    @Override
    public void onAppPrivacyRemoved(List<String> pkgList) {
        Logger.debug(TAG, "onAppPrivacyRemoved ");
        updateRiskyApps();
        Logger.debug("shareap", "onAppPrivacyRemoved");

        // Waits 1000 ms after the refresh before running the share trigger, and skips it if the
        // fragment has detached meanwhile.
        TaskRunner.postDelayed(new Runnable() {

            @Override
            public void run() {
                Logger.debug("shareap", "run check trigger");
                if (getActivity() != null) {
                    Logger.debug("shareap", "before handletrigger");
                    new ShareAppTrigger(getActivity()).handleTrigger();
                }

            }
        }, 1000L);

    }

    /**
     * When risky applications kept (will not show them any more), this callback
     * will be invoked to refresh the view.
     *
     * @param pkgList
     *            The packages that were kept
     */
    @Override
    public void onAppPrivacyKept(List<String> pkgList) {
        Logger.debug(TAG, "onAppPrivacyKept ");
        updateRiskyApps();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mDelReporter != null) {
            mDelReporter.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (mDelReporter != null) {
            mDelReporter.restoreState(savedInstanceState);
        }
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener registered in onResume with the same id, 1, so cloud scan results
        // arrive only while the fragment is resumed.
        CloudScanManager.getInstance(getActivity()).unregisterListener(1, mAPFullScanListener);
    }


    @Override
    public void onResume() {
        super.onResume();

        CloudScanManager.getInstance(getActivity()).registerListener(1, mAPFullScanListener);
        // The share trigger runs on every resume as well as after app removals.
        new ShareAppTrigger(getActivity()).handleTrigger();

    }

    /**
     * Of the three callbacks, only onFinish acts; it refreshes the list regardless of the command
     * id or result.
     */
    private class APFullScanListener implements CloudScanListener {

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish(int commandId, CloudScanResult result) {
            updateRiskyApps();
        }

        @Override
        public void onReputationReceived(AppReputation reputation,
                int percentage, int commandId) {
        }
    }

}
