/*
 * Lists quarantined applications with per-item checkboxes and lets the user restore or delete the
 * selected ones, or restore one by tapping it. Loading and each batch action run as ThreatTask
 * subclasses of AsyncTask. Every task raises activeLoadCount in beginLoading before running and
 * lowers it in endLoading afterward, all under lock, and the progress view stays up while the
 * count is above zero. Quarantine change notifications set reloadPending and start a reload only
 * when no task is active; otherwise endLoading starts it when the last task finishes. The adapter
 * owns the selection, and a DataSetObserver keeps the buttons, count text and Select All box in
 * step with it.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.app.MessageToast;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.dsf.threat.quarantine.QuarantinedApplication;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.utils.AppFileActions;
import com.zenrivio.utils.ChangeObserver;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.vsm.utils.ThreatUtils;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;

import java.util.ArrayList;
import java.util.List;

public class QuarantineListFragment extends SubPaneFragment implements
        OnClickListener, OnItemClickListener, ChangeObserver {
    /**
     * The {@link Button} to restore selected threats.
     */
    private Button restoreButton;

    /**
     * The {@link Button} to uninstall selected threats.
     */
    private Button uninstallButton;

    /**
     * The {@link CheckBox} that selects/deselects all threats.
     */
    private CheckBox selectAllCheckBox;

    /**
     * The {@link TextView} that displays the number of selected threats.
     */
    private TextView selectedText;
    
    /**
     * The {@link View} that contains the number of selected threats.
     */
    private View selectedLayout;

    /**
     * The {@link View} to be displayed then loading.
     */
    private View progressView;

    /**
     * The {@link ThreatAdapter} that serves threats.
     */
    ThreatAdapter adapter;

    /**
     * The {@link TextView} that displays result when there are no
     * threats.
     */
    private TextView emptyView;

    /**
     * The {@link ListView} that displays threats.
     */
    private ListView listView;
    /*
     * (non-Javadoc)
     * @see
     * com.zenrivio.fragment.toolkit.SubPaneFragment#onInitializeAttributes(android
     * .content.Context)
     */

    Context appContext = null;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.vsm_quarantined;
        mAttrFeature = context.getString(R.string.feature_vsm);
        // Kept as the application context for the restore, scan and dialog calls, some of which
        // run from background tasks that may finish after the activity is gone.
        appContext = context.getApplicationContext();
    }

    /**
     * The number of threads loading threats.
     */
    private int activeLoadCount = 0;

    /**
     * A flag to indicate whether a reload is requested when loading set we are
     * loading threats.
     */
    private boolean reloadPending = false;

    /**
     * The lock to lock on.
     */
    private final Object lock = new Object();

    /**
     * {@link OnCheckedChangeListener} for the "Select All" {@link CheckBox}.
     */
    private OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {
        /*
         * (non-Javadoc)
         * @see android.widget.CompoundButton.OnCheckedChangeListener#
         * onCheckedChanged(android.widget.CompoundButton, boolean)
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            // Reacts only to user changes, because updateSelectionUi detaches this listener while
            // it sets the box itself.
            if (isChecked) {
                selectAll();
            } else {
                deselectAll();
            }
        }
    };

     /**
     * Applies level style to risk-level {@link TextView}.
     * 
     * @param riskLevel The risk level of the threat.
     * @param riskLevelView The {@link TextView} to which the style will be
     *            applied.
     */
    private void applyRiskLevel(int riskLevel, final TextView riskLevelView) {
        int color = 0;
        String text = "";
        // Only level 4 gets the high-risk text and color; every other level, including the
        // fallback 3 used for unknown threat types, is shown as medium.
        if(riskLevel == 4) {
        	color = R.color.text_risk;
        	text = getString(R.string.app_risk_rating_high);
        }else {
        	color = R.color.text_reminder;
        	text = getString(R.string.app_risk_rating_medium);
        }
        riskLevelView.setText(text);
        if (color != 0) {
            riskLevelView.setTextColor(getResources().getColor(color));
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zenrivio.fragment.toolkit.SubPaneFragment#onViewCreated(android.view
     * .View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.pageTitle))
                .setText(R.string.vsm_str_quarantined_list_title);
        ((TextView) view.findViewById(R.id.pageSummary))
                .setText(R.string.vsm_str_quarantined_list_summary);

        progressView = view.findViewById(R.id.progress_view);

        adapter = new ThreatAdapter(getActivity());
        // Pairs with saveState in onSaveInstanceState; on first creation savedInstanceState is
        // null, so restoreState receives null.
        adapter.restoreState(savedInstanceState);
        // Keep the selection UI in step with the adapter's content
        adapter.registerDataSetObserver(new DataSetObserver(){
            @Override
            public void onChanged() {
                // The observer can fire after the fragment detaches, so the selection UI is
                // touched only while an activity is attached.
                if (getActivity()!=null) {
                    updateSelectionUi();
                }
            }
            
        });
        
        listView = view.findViewById(android.R.id.list);
        emptyView = view.findViewById(android.R.id.empty);

        // The empty view shows while the adapter has no items; beginLoading and endLoading swap
        // its text between blank and the empty-list message.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        restoreButton = view.findViewById(R.id.btn_restore);
        restoreButton.setOnClickListener(this);
        uninstallButton = view.findViewById(R.id.btn_uninstall);
        uninstallButton.setOnClickListener(this);

        selectAllCheckBox = view.findViewById(R.id.selected_checkbox);
        selectAllCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        selectedText = view.findViewById(R.id.selected_text);
        
        selectedLayout = view.findViewById(R.id.selected_layout);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zenrivio.fragment.toolkit.SubPaneFragment#onSaveInstanceState(android
     * .os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's state so onViewCreated can restore it after the fragment is
        // recreated.
        adapter.saveState(outState);
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.fragment.toolkit.SubPaneFragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        QuarantineManager.getInstance(getActivity()).addObserver(this);
        // Each start reloads the list, picking up changes made while the observer was removed in
        // onStop.
        reload();
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.fragment.toolkit.SubPaneFragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        QuarantineManager.getInstance(getActivity()).removeObserver(this);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
     * .AdapterView , android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        QuarantinedApplication item = (QuarantinedApplication) adapter.getItem(position);

        // Read-only accesses request to be intercepted
        if (QuarantineManager.isReadOnly(appContext)) {
            QuarantineManager.QuarantinedThreat threatsItemInfo = item.quarantinedThreat;
            // Arguments in order: app content type, package, type decoded from tType, name,
            // variant, path, 0, and the application label.
            Threat threat = Threat.create(ContentType.APP.getTypeString(),
                    threatsItemInfo.pkg, 
                    Threat.Type.getType(threatsItemInfo.tType),
                    threatsItemInfo.tName, 
                    threatsItemInfo.tVariant, 
                    threatsItemInfo.path, 
                    0, 
                    item.applicationLabel);
        
            HandleReadOnlyThreatUtils.showGuideDialog(appContext, 
                    threat, 
                    HandleReadOnlyThreatUtils.GuideDialogContentSet.APP_RESTORE_FROM_QUARANTINED_ITEMS);
        }
        else {
            // Restores just the tapped package, passing true, the flag that the legacy batch
            // restore passes only for its first item.
            QuarantineManager.restore(getActivity(), item.packageName, true);
        }
        
        
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (R.id.btn_restore == viewId) {
            restoreSelected();
        } else if (R.id.btn_uninstall == viewId) {
            deleteSelected();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.utils.ChangeObserver#onContentChanged()
     */
    @Override
    public void onContentChanged() {
        Activity activity = getActivity();
        if (activity != null) {
            synchronized (lock) {
                // Always set, so that if a task is running, endLoading sees the request when the
                // count reaches zero and reloads then.
                reloadPending = true;

                if (activeLoadCount == 0) {
                    // With no task running, the reload is posted to the UI thread, where the
                    // runnable checks both conditions again under lock, because a task may have
                    // started, or a reload already cleared the flag, before it executes.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                if (activeLoadCount == 0 && reloadPending) {
                                    reload();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Beings loading.
     * 
     * @param hideContent Whether to hide existing UI while executing background
     *            task.
     */
    private final void beginLoading(boolean hideContent) {
        synchronized (lock) {
            // Called from onPreExecute on the UI thread, so the count rises before any background
            // work and stays above zero until the matching endLoading.
            ++activeLoadCount;

            if (hideContent) {

                // Only reload passes true, so only a load clears a pending request; batch tasks
                // leave the flag set, and a change seen during them still triggers a reload when
                // they end.
                reloadPending = false;
            }

            emptyView.setText(R.string.empty);
            progressView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Ends loading.
     */
    final void endLoading() {
        synchronized (lock) {
            --activeLoadCount;

            // For example, when a reload and a delete overlap, the count goes 1, 2, then 1 and
            // finally 0, and only at 0 is a pending reload started and the progress view hidden.
            if (activeLoadCount == 0) {
                if (reloadPending) {
                    // reload executes its task at once, and AsyncTask runs onPreExecute on the
                    // calling thread, so beginLoading re-enters the already held monitor and sets
                    // the count back to 1.
                    reload();
                }

                // Checked again because a reload just started raises the count, keeping the
                // progress view visible and the empty text blank. If reload returned early on a
                // detached fragment, the count is still 0 and the loading UI is cleared.
                if (activeLoadCount == 0) {
                    emptyView.setText(R.string.vsm_str_quarantined_list_empty);
                    progressView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reloads threats.
     */
    private final void reload() {
        // A detached fragment starts no task, so the load count is left unchanged.
        if (isDetached()) {
            return;
        }

        new ThreatTask() {

            @Override
            protected void onPreExecute() {
                // Overrides the base so that this load passes true, clearing reloadPending as the
                // load starts.
                beginLoading(true);
            }

            protected List<QuarantinedApplication> loadThreats(Boolean... params) {
                return QuarantineManager.getInstance(getActivity())
                        .getQuarantinedList();
            }

            protected void onThreatsLoaded(List<QuarantinedApplication> threats) {
                // Replaces the adapter contents on the UI thread before endLoading balances the
                // count.
                adapter.setItems(threats);
                endLoading();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // The raw ThreatTask receives its parameters as Object[]; the cast holds because
                // execute is given an actual Boolean array.
                return loadThreats((Boolean[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onThreatsLoaded((List<QuarantinedApplication>) result);
            }

        }.execute(new Boolean[]{Boolean.TRUE});
    }

    /**
     * Makes UI reflect user selection of threats.
     */
    private final void updateSelectionUi() {
        final int totalCount = adapter.getCount();
        final int selectedCount = adapter.getSelectedCount();

        restoreButton.setEnabled(selectedCount != 0);
        uninstallButton.setEnabled(selectedCount != 0);

        selectedText.setText(getString(R.string.vsm_str_check_box_selected,
                selectedCount));

        // Update "Select All" with change listener muted
        selectAllCheckBox.setOnCheckedChangeListener(null);
        // The listener is detached around this call so setting the box does not run selectAll or
        // deselectAll; e.g., with 3 items and 2 selected the box is unchecked without clearing the
        // user's selection, and an empty list never shows it checked.
        selectAllCheckBox.setChecked(totalCount != 0 &&
                totalCount == selectedCount);
        selectAllCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        // INVISIBLE rather than GONE keeps the row's space in the layout when the list is empty.
        selectedLayout.setVisibility(totalCount == 0 ? View.INVISIBLE
                : View.VISIBLE);
    }

    /**
     * Restores selected threats.
     */
    private final void restoreSelected() {
        // Read-only accesses request to be intercepted
        if (QuarantineManager.isReadOnly(appContext)) {
            // In read-only mode the batch restores each item through restoreApplication and then
            // scans the restored packages; otherwise the static restore call is used.
            restoreSelectedItems();
        } else {
            restoreSelectedLegacy();   
        }
    }

    private void restoreSelectedItems() {
        // Filled on the UI thread from onProgressUpdate with the package names of successful
        // restores, and read only after every item has been processed.
        final ArrayList<String> restoreIDs = new ArrayList<String>();
		ThreatTask task = new ThreatTask() {

            protected Boolean restoreThreads(QuarantinedApplication... threats) {
                // Each item is restored on the background thread and its outcome published at
                // once, so its toast or report appears while later items are still being
                // processed.
                for (QuarantinedApplication threat : threats) {
                    // Progress carries the item and its result, so onProgressUpdate reads
                    // values[0] as the QuarantinedApplication and values[1] as the Boolean.
                    publishProgress(threat, isIgnoredThreat(threat));
                }

                return true;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return restoreThreads((QuarantinedApplication[]) params);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                Activity activity = getActivity();

                // values[1] is the Boolean restore result published alongside the item in
                // values[0].
                if (!(Boolean) values[1]) {
                    if (activity != null) {
                        MessageToast.makeText(
                                activity,
                                activity.getString(
                                        R.string.vsm_str_fail_to_restore_quarantined_threat,
                                        ((QuarantinedApplication) values[0])
                                                .applicationLabel),
                                Toast.LENGTH_SHORT).show();

                        AppFileActions.reportRestoreFailed(activity, ((QuarantinedApplication) values[0]).applicationLabel);
                    }
                } else {
                    // Only successful restores are recorded for the follow-up scan.
                    restoreIDs.add(((QuarantinedApplication) values[0]).packageName);
                    AppFileActions.reportRestoreSucceeded(activity, ((QuarantinedApplication) values[0]).applicationLabel);
                }
            }   

            @Override
            protected void onPostExecute(Object result) {
                onRestoreFinished((Boolean) result);
            }

            protected void onRestoreFinished(Boolean result) {
                // Runs ThreatTask.onPostExecute, whose endLoading balances the beginLoading from
                // onPreExecute.
                super.onPostExecute(result);
                if (restoreIDs.size() > 0) {
                        
                    // The scan of the restored packages runs on a background executor rather than
                    // the UI thread; a batch in which every restore failed starts no scan.
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ScanLauncher.scanApps(appContext, restoreIDs, "OasScanApp");
                            
                        }
                    });
                
                }
            }

        };

        // The array is sized to the selected count, and because it is a QuarantinedApplication
        // array it survives the cast in doInBackground.
        task.execute(adapter.getSelectedItems(new QuarantinedApplication[adapter
                .getSelectedCount()]));
    }

    private void restoreSelectedLegacy() {
        ThreatTask task = new ThreatTask() {

            protected Boolean restoreThreadsLegacy(QuarantinedApplication... threats) {
                int iIndex = 0;
                for (QuarantinedApplication threat : threats) {
                    // The last argument is true only for the first item; e.g., three selected
                    // items pass true, false, false.
                    publishProgress(threat, QuarantineManager.restore(appContext, 
                            threat.packageName, 
                            iIndex == 0));

                    iIndex++;
                }
                
                return true;
            }   
            
            @Override
            protected Object doInBackground(Object[] params) {
                // This task keeps ThreatTask's default onPreExecute and onPostExecute, so it
                // counts as an active load like the others.
                return restoreThreadsLegacy((QuarantinedApplication[]) params);
            }

        };

        task.execute(adapter.getSelectedItems(new QuarantinedApplication[adapter
                .getSelectedCount()]));
    }
    
    /**
     * Deletes selected threats.
     */
    private final void deleteSelected() {
        ThreatTask task = new ThreatTask() {

            protected Boolean deleteThreats(QuarantinedApplication... threats) {
                for (QuarantinedApplication threat : threats) {
                    // deleteThreat returns false when the threat service is missing, so in that
                    // case every item reports a removal failure.
                    publishProgress(threat, deleteThreat(threat));
                }

                return true;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return deleteThreats((QuarantinedApplication[]) params);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                Activity activity = getActivity();

                // Failures show a toast and report the removal failure; successes report the
                // removal. Both happen only while an activity is attached.
                if (!(Boolean) values[1]) {
                    if (activity != null) {
                        MessageToast.makeText(
                                activity,
                                activity.getString(
                                        R.string.vsm_str_fail_to_remove_quarantined_threat,
                                        ((QuarantinedApplication) values[0])
                                                .applicationLabel),
                                Toast.LENGTH_SHORT).show();
                        AppFileActions.onAppRemoveFailed(activity, ((QuarantinedApplication) values[0]).applicationLabel);
                    }
                } else {
                    if (activity != null) {
                        AppFileActions.onAppRemoved(activity, ((QuarantinedApplication) values[0]).applicationLabel);
                    }
                }
            }
        };

        task.execute(adapter.getSelectedItems(new QuarantinedApplication[adapter
                .getSelectedCount()]));
    }

    /**
     * Check-all.
     */
    final void selectAll() {
        // Selection state lives in the adapter; the buttons and count follow it through the
        // DataSetObserver registered in onViewCreated whenever the adapter notifies.
        adapter.selectAll();
    }

    /**
     * Uncheck-all.
     */
    final void deselectAll() {
        adapter.deselectAll();
    }

    /**
     * Restores a threat from quarantine.
     * 
     * @param threat The threat.
     * @return True if succeeded. Otherwise, false will be returned.
     */
    private final boolean isIgnoredThreat(QuarantinedApplication threat) {
        // Restores the application through the quarantine manager and returns its success flag;
        // restoreSelectedItems calls it from a background thread.
        return QuarantineManager.getInstance(getActivity())
                .restoreApplication(threat.packageName);

    }

    /**
     * Deletes a threat.
     * 
     * @param threat The threat to be deleted.
     * @return True if succeeded. Otherwise, false will be returned.
     */
    final boolean deleteThreat(QuarantinedApplication threat) {
        ThreatManager tMgr = (ThreatManager) SdkManager
                .getInstance(getActivity()).getService("sdk:ThreatMgr");

        if (null == tMgr) {
            return false;
        }

        // The target is the app content type string, then "://", then the package name, with
        // Delete as the action type.
        return tMgr.performAction(ActionType.Delete.getTypeString(),
                ContentType.APP.getTypeString() + "://" +
                        threat.packageName, getActivity());
    }

    /**
     * The {@code AsyncTask} base to load threats.
     */
    abstract class ThreatTask<Params, Progress, Result> extends
            AsyncTask<Params, Progress, Result> {

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            // Batch tasks pass false, so a reload requested while they run stays pending; reload
            // overrides this to pass true.
            beginLoading(false);
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Result result) {
            // A subclass overriding onPostExecute must still reach this, as onRestoreFinished does
            // through super, or activeLoadCount never returns to zero.
            endLoading();
        }

    }

    /**
     * The {@link SelectableListAdapter} that servers quarantined items.
     */
    class ThreatAdapter extends SelectableListAdapter<QuarantinedApplication> {

        /**
         * This class keeps the {@link View}s of an item as a whole.
         */
        private class ViewHolder {

            /**
             * The {@link ImageView} that displays icon of the threat item.
             */
            public ImageView iconView;

            /**
             * The {@link TextView} that displays title of the threat item.
             */
            public TextView titleView;

            /**
             * The {@link TextView} that displays risk level of the threat item.
             */
            public TextView riskLevelView;

            /**
             * The {@link CheckBox} that denotes whether the threat item is
             * selected.
             */
            public CheckBox checkBox;
        }

        /**
         * The {@link LayoutInflater}.
         */
        private final LayoutInflater inflater;

        /**
         * Constructs a {@code ThreatAdapter}.
         * 
         * @param context Used to retrieve {@link LayoutInflater}.
         */
        public ThreatAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            View view;

            ViewHolder holder;

            // Inflates and caches child views only for new rows; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.vsm_quarantined_item,
                        parent, false);

                holder = new ViewHolder();

                holder.iconView = view.findViewById(R.id.icon);
                holder.titleView = view.findViewById(R.id.title);
                holder.riskLevelView = (TextView) view
                        .findViewById(R.id.threat_risky_level);
                holder.checkBox = view.findViewById(R.id.checkbox);

                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            Drawable background = view.getBackground();

            int cnt = getCount();
            // The background level encodes the row's place: e.g., with 3 items the rows get 1, 0
            // and 2 (top, center, bottom), while a single item gets 3.
            if (position == 0) {
                background.setLevel((cnt > 1) ? 1 : 3);
            } else if (position < cnt - 1) {
                background.setLevel(0); // center
            } else {
                background.setLevel(2); // bottom
            }

            QuarantinedApplication entry = (QuarantinedApplication) getItem(position);
            holder.iconView.setImageDrawable(entry.applicationIcon);
            holder.titleView.setText(entry.applicationLabel);
            
            Threat.Type type = null;
            // Any exception while decoding the type code is swallowed, leaving type null.
            try {
                type = 
                    Threat.Type.getType(entry.quarantinedThreat.tType);
            }
            catch (Exception e) {}
            
            // A null type falls back to level 3, which applyRiskLevel shows as medium.
            int riskLevel = type == null ? 
                    3 : 
                        ThreatUtils.getRiskLevel(type);
            applyRiskLevel(riskLevel, holder.riskLevelView);
            // The old listener is removed first because a recycled row still holds the listener
            // for its previous position, and setChecked would otherwise toggle that position.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(isSelected(position));
            holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // Toggles the position captured in this binding; every bind installs a fresh
                    // listener.
                    toggleSelection(position);
                }
            });

            return view;
        }

        @Override
        public String getThreatPath(QuarantinedApplication item) {
            return item.packageName;
        }

        @Override
        public int compare(QuarantinedApplication item1, QuarantinedApplication item2) {
            // Compares labels with case-sensitive String order; a null label on the first item
            // throws a NullPointerException.
            return item1.applicationLabel.compareTo(item2.applicationLabel);
        }
    }
}
