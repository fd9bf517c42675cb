/*
 * Builds one scrollable list of security issues from three sources: detected threats, risky
 * installed apps and a risky current Wi-Fi connection. Each row can be acted on alone, or the
 * whole list can be processed in one batch. Threats load in the background through startLoading,
 * finishLoad and loadThreats, and threat events keep the list current afterwards; apps and Wi-Fi
 * rows are added by addInstalledApps and addWifiRiskItem. Every source writes into the shared
 * issueItems list, and updateList then posts that list to the adapter. A remove-all batch runs
 * through ActionQueue, and whichever callback ends the current item (threat result, activity
 * result, app-privacy callback or Wi-Fi record change) drops it from the queue and calls
 * processNext.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivio.AppPrivacy.cloudscan.CloudScanResult;
import com.zenrivio.AppPrivacy.cloudscan.listener.CloudScanListener;
import com.zenrivio.AppPrivacy.manager.CloudScanManager;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppDeleteReporter;
import com.zenrivio.ap.data.AppIconLoader;
import com.zenrivio.ap.fragments.TutorialDialogFactory;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.managers.AppPrivacySettings;
import com.zenrivio.app.AlertDialogCompat.AlertDialogBuilder;
import com.zenrivio.app.MessageToast;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.mms.resources.R;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.sdk.wifi.network.WifiConnection;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.AppDataItem;
import com.zenrivio.utils.IssuesOperations;
import com.zenrivio.vsm.FileTrustManager;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsm.utils.ThreatUtils;
import com.zenrivio.vsmandroid.HandleReadOnlyThreatUtils;
import com.zenrivio.vsmandroid.ShareLauncher;
import com.zenrivio.vsmandroid.ThreatActionCallback;
import com.zenrivio.widget.FrameLayout;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wifi.util.WifiActionRecord;
import com.zenrivio.wifi.data.WifiRiskItem;
import com.zenrivio.wifi.util.WifiUtils;
import com.zenrivio.wifi.ui.WifiActionRecorder;
import com.quavevex.suite.scan.ThreatInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The implemented listener interfaces are the entry points through which the app-privacy manager,
 * the Wi-Fi helper, the Wi-Fi action recorder and the adapter's row buttons reach this fragment;
 * they are registered in onCreateView and unregistered in onDestroyView.
 */
public class TaskStatusListFragment extends BaseFragment
    implements AppPrivacyManager.AppPrivacyListener, WifiHelper.Listener, WifiActionRecorder.Listener, IssuesAdapter.IssueActionListener {
  /**
   * Static, so it is shared by every instance, and it is recreated in onCreateView. Each add path
   * checks for an existing entry first: threats by infected object ID, apps by package name, and
   * Wi-Fi by row type.
   */
  public static List<AppDataItem> issueItems;
  /**
   * Set in loadThreats to the size of the list returned by getThreatTypes, which counts threat
   * types, not collected threats.
   */
  public static int itemCount = 0;
  private static final String logTag = TaskStatusListFragment.class.getCanonicalName();
  private RecyclerView recyclerView;
  private IssuesAdapter adapter;
  private ThreatManager threatManager;
  private FrameLayout contentLayout;
  private ArrayList<AppData> installedApps;
  private AppDeleteReporter appDataStore;
  private WifiHelper wifiScanManager;
  private WifiActionRecorder wifiUiManager;
  /**
   * True while a background load is in progress; threat events that arrive meanwhile only set
   * reloadRequested, so finishLoad can start a fresh load that picks them up.
   */
  private AtomicBoolean isLoading = new AtomicBoolean(false);
  private AtomicBoolean reloadRequested = new AtomicBoolean(false);
  /**
   * Set when a threat event arrives while a batch is running, and cleared when the batch queue
   * drains.
   */
  private AtomicBoolean threatHandlingPending = new AtomicBoolean(false);
  /**
   * These four counters are reset at the start of every loadThreats. They count non-removable
   * threats, removable threats, removable app threats, and removable app threats rated 4.
   */
  private AtomicInteger readOnlyCount = new AtomicInteger(0);
  private AtomicInteger pendingCount = new AtomicInteger(0);
  private AtomicInteger appCount = new AtomicInteger(0);
  private AtomicInteger notableAppCount = new AtomicInteger(0);
  private ActionQueue actionQueue = new ActionQueue();
  private Button removeAllButton;
  /**
   * The row whose action buttons are hidden after a successful action; it is null when the action
   * came from the batch queue.
   */
  private IssuesAdapter.IssueViewHolder selectedViewHolder = null;
  private SharedPreferences actionPrefs;
  private FrameLayout loadingLayout;
  private FrameLayout errorLayout;
  private FrameLayout footerLayout;
  private TutorialDialogFactory tutorialDialogFactory;
  /**
   * Set when a threat row's action is chosen, and read later by the trust dialog and by the keep
   * and restore helpers.
   */
  private Threat selectedThreat;
  private String selectedPackageName;
  /**
   * Copied from the tapped Wi-Fi row in onIssueAction so the dialogs and applyQueryResult can use
   * it without the row.
   */
  protected String wifiSsid;
  protected String wifiBssid;
  protected WifiRisk.RiskType riskType;
  /**
   * Set by the disconnect confirmation dialog to choose between blacklisting the network and
   * disconnecting only the current connection.
   */
  private boolean rememberChoice = false;
  /**
   * Registered and unregistered with the cloud scan manager under the same id, 1.
   */
  private TaskStatusListFragment.CloudScanCallback cloudScanListener = new
          TaskStatusListFragment.CloudScanCallback();
  private View.OnClickListener removeAllClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      if (v.getId() == R.id.btn_remove_all_issues)
      {
        // The flag is set before the batch starts so that the completion handlers
        // (clearAppSelection, onActivityResult, removeWifiItems, applyQueryResult) know to advance
        // the queue.
        adapter.removingAll = true;
        startBatchAction(ActionType.Delete.getTypeString());
      }
    }
  };
  private ThreatManager.ThreatEventListener threatListener = new ThreatManager.ThreatEventListener()
  {
    // Returns true only when no load is running and no batch is busy. Otherwise it records the
    // event so that it is caught up later: during a load, reloadRequested makes finishLoad reload
    // every threat instead of applying this single change.
    private boolean shouldHandle()
    {
      boolean loading = isLoading.get();
      boolean handle = false;
      if (loading) {
        reloadRequested.set(true);
      } else if (actionQueue.isBusy()) {
        threatHandlingPending.set(true);
      } else {
        handle = true;
      }
      Logger.debug(logTag, "should handle : " + handle);
      return handle;
    }

    @Override
    public void onThreatAdded(final Threat threat)
    {
      // Each event is posted through TaskRunner, so list changes run in the same queue as the
      // other posted list updates instead of on the listener's thread.
      TaskRunner.post(new Runnable()
      {
        public void run()
        {
          Logger.debug(logTag, "threat added");
          if (!shouldHandle()) {
            return;
          }
          addThreatItem(threat);
        }
      });
    }

    @Override
    public void onThreatRemoved(final Threat threat)
    {
      TaskRunner.post(new Runnable()
      {
        public void run()
        {
          Logger.debug(logTag, "threat removed");
          if (!shouldHandle()) {
            return;
          }
          removeThreatItem(threat);
        }
      });
    }

    @Override
    public void onThreatChanged(final Threat oldThreat, final Threat newThreat)
    {
      TaskRunner.post(new Runnable()
      {
        public void run()
        {
          Logger.debug(logTag, "threat changed");
          if (!shouldHandle()) {
            return;
          }
          // A changed threat is replaced by removing the old row, matched with equals, and adding
          // the new one, matched by infected object ID, so the row reflects the new threat's data.
          removeThreatItem(oldThreat);
          addThreatItem(newThreat);
        }
      });
    }

    // Adds the threat only if no existing ThreatInfo has the same infected object ID, compared
    // ignoring case. It refreshes the list either way.
    public void addThreatItem(Threat threat)
    {
      boolean matched = false;
      for (int i = 0; i < issueItems.size(); i++) {
        AppDataItem foundItem = issueItems.get(i);
        if ((foundItem instanceof ThreatInfo) && ((ThreatInfo)foundItem).threat.getInfectedObjID().equalsIgnoreCase(threat.getInfectedObjID().toString())) {
          matched = true;
          break;
        }
      }
      if (!matched) {
        ThreatInfo info = toThreatInfo(threat);
        issueItems.add(info);
      }
      updateList();
    }

    // Searches the adapter's current items, which are the rows on screen, for an equal threat,
    // then removes that same object from issueItems if it is present there. It refreshes even when
    // nothing matched.
    private void removeThreatItem(Threat threat)
    {
      Iterator<AppDataItem> iterator = adapter.getItems().iterator();
      AppDataItem foundItem = null;
      boolean matched = false;
      while (iterator.hasNext()) {
        AppDataItem item = iterator.next();
        if ((item instanceof ThreatInfo) && ((ThreatInfo)item).threat.equals(threat)) {
          foundItem = item;
          matched = true;
          break;
        }
      }
      if (matched && issueItems.contains(foundItem)) {
        issueItems.remove(foundItem);
      }
      updateList();
    }

    @Override
    public List<String> getMonitoredTypes()
    {
      return null;
    }
  };


  @Override
  protected void onInitializeAttributes(Context context)
  {
    super.onInitializeAttributes(context);
    // The layout resource is set here, before super.onCreateView runs in onCreateView.
    mAttrLayout = R.layout.taskstatuslistfragment;
    installedApps = new ArrayList();
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View root = super.onCreateView(inflater, container, savedInstanceState);
    recyclerView = root.findViewById(R.id.post_summary_task_list);
    removeAllButton = root.findViewById(R.id.btn_remove_all_issues);
    removeAllButton.setOnClickListener(removeAllClickListener);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
    // With no item animator, the frequent full refreshes from updateList redraw rows without
    // change animations.
    recyclerView.setItemAnimator(null);
    adapter = new IssuesAdapter(getActivity(), removeAllButton);
    adapter.setIssueActionListener(this);
    recyclerView.setAdapter(adapter);
    recyclerView.setVerticalScrollBarEnabled(false);
    recyclerView.setFocusable(false);
    recyclerView.smoothScrollToPosition(0);
    recyclerView.setNestedScrollingEnabled(true);
    // A fresh list is made each time the view is created, so rows from a previous view are not
    // carried over; it must exist before the listeners and refreshData below add to it.
    issueItems = new ArrayList();
    // Without the threat manager the activity is finished, but the rest of this method still runs
    // and registers the other listeners.
    threatManager = (ThreatManager)SdkManager.getInstance(getActivity()).getService("sdk:ThreatMgr");
    if (null != threatManager) {
      threatManager.registerListener(threatListener);
    } else {
      getActivity().finish();
    }
    // These helpers are kept across view recreation, so they are looked up only if not already
    // held, and the fragment is added as a listener each time.
    if (null == wifiScanManager) {
      wifiScanManager = WifiHelper.getInstance(getActivity().getApplicationContext());
    }
    wifiScanManager.addListener(this);
    if (null == wifiUiManager) {
      wifiUiManager = WifiActionRecorder.getInstance(getContext());
    }
    wifiUiManager.addListener(this);
    installedApps = new ArrayList();
    CloudScanManager.getInstance(getActivity()).registerListener(1, cloudScanListener);
      AppPrivacyManager aPM =  AppPrivacyManager.getInstance(getActivity());
      aPM.registerListener(this);
    // Threats load on a background executor, while risky apps and the Wi-Fi row are added right
    // away on this thread.
    refreshData();
    return root;
  }

  private void refreshData()
  {
    startLoading();
    addInstalledApps();
    addWifiRiskItem();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    TaskRunner.post(new Runnable()
    {
      public void run()
      {
        // Re-shows and refreshes the list on return only when there is already something in it.
        if (issueItems != null && issueItems.size() > 0) {
          showList();

          updateList();
        }
      }
    });
  }

  @Override
  public void onNetworkChanged(AccessPoint connection) {}

  /**
   * The callback's arguments are not used; addWifiRiskItem reads the current access point and risk
   * from the helper again.
   */
  @Override
  public void onRiskChanged(WifiConnection ntwrk, WifiRisk risk, Object obj)
  {
    TaskRunner.post(new Runnable()
    {
      public void run()
      {
        addWifiRiskItem();
      }
    });
  }

  /**
   * Keeps at most one Wi-Fi row. If there is no access point or no current risk, it returns
   * without refreshing the list.
   */
  private void addWifiRiskItem()
  {
    AccessPoint connection = WifiHelper.getInstance(getActivity()).getAccessPoint();
    WifiRisk risk = WifiHelper.getInstance(getActivity()).getCurrentRisk();
    if ((connection == null) || (risk == null)) {
      return;
    }
    WifiRiskItem riskItem = new WifiRiskItem();
    riskItem.setSsid(connection.getSSID());
    riskItem.setBssid(connection.getBSSID());
    riskItem.setRiskType(risk.getRiskType());
    riskItem.setRiskLevel(risk.getRiskLevel());
    boolean matched = false;
    for (int i = 0; i < issueItems.size(); i++) {
      if ((issueItems.get(i) instanceof WifiRiskItem))
      {
        matched = true;
        break;
      }
    }
    // A network the user already acted on, recorded by SSID and risk type through whitelist or
    // blacklist in applyQueryResult, is not listed again.
    if ((!matched) && (!WifiActionRecorder.getInstance(getActivity()).hasRecord(riskItem.getSsid(), riskItem.getRiskType()))) {
      issueItems.add(riskItem);
    }
    updateList();
  }

  @Override
  public void onStatusChanged()
  {
    // Action records changing, for example after applyQueryResult saves one, is what clears the
    // Wi-Fi row after a whitelist or blacklist.
    TaskRunner.post(new Runnable()
    {
      public void run()
      {
        removeWifiItems();
      }
    });
  }

  /**
   * When the current action is on a Wi-Fi item, only that item is dropped, and during remove-all
   * the queue advances. Otherwise every Wi-Fi row is removed. Called when a network scan finds no risk and whenever
   * Wi-Fi action records change.
   */
  private void removeWifiItems()
  {
    TaskRunner.post(new Runnable()
    {
      public void run()
      {
        // Only the Wi-Fi item being acted on is dropped here, so a batch in progress can move on
        // to its next pending item.
        if ((actionQueue.currentItem != null) && ((actionQueue.currentItem instanceof WifiRiskItem))) {
          if (issueItems.contains(actionQueue.currentItem)) {
            issueItems.remove(actionQueue.currentItem);
          }
          if (adapter.removingAll) {
            actionQueue.pendingItems.remove(actionQueue.currentItem);
            actionQueue.processNext();
          }
        } else {
          for (int i = 0; i < issueItems.size(); i++) {
            if ((issueItems.get(i) instanceof WifiRiskItem)) {
              issueItems.remove(i);
            }
          }
        }
        updateList();
      }
    });
  }

  /**
   * Hands the shared list to the adapter while holding the list's lock, which is the same lock
   * loadThreats takes. The adapter's issue count then decides whether the list is shown or the
   * remove-all button is hidden.
   */
  private void updateList()
  {
    TaskRunner.post(new Runnable()
    {
      public void run()
      {
        synchronized (issueItems)
        {
          adapter.setItems(issueItems);
          adapter.refresh();
          recyclerView.smoothScrollToPosition(0);
        }
        if (adapter.getIssueCount() > 0) {
          showList();
        } else {
          removeAllButton.setVisibility(View.GONE);
          onListEmpty();
        }

      }
    });
  }

  /**
   * Runs only when the privacy manager reports risky apps and fewer have been collected so far.
   * For example, with a count of 5 and 5 already held, nothing is fetched. getRiskyApps receives
   * installedApps, which is then iterated, and icons are loaded before the rows are added.
   */
  private void addInstalledApps()
  {
    int maxApps = AppPrivacyManager.getInstance(getContext()).getRiskyAppCount();
    if ((maxApps > 0) && (installedApps.size() < maxApps))
    {
      AppPrivacyManager.getInstance(getActivity()).getRiskyApps(installedApps);
      loadAppData();
      Iterator app = installedApps.iterator();
      while(app.hasNext())
      {
        AppData data = (AppData)app.next();
        boolean item = false;
        for (int i = 0; i < issueItems.size(); i++) {
          AppDataItem foundItem = issueItems.get(i);
          // Package names are compared ignoring case, so an app already in the list is not added
          // twice.
          if (((foundItem instanceof AppData)) && (((AppData)foundItem).pkgName.equalsIgnoreCase(
            data.pkgName.toString()))) {
            item = true;
          }
        }
        if (!item) {
          issueItems.add(data);
        }
      }
      updateList();
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  /**
   * Also called by ActionQueue with a null viewHolder for batch items. The uninstall report is
   * sent only for the UnInstall action.
   */
  @Override
  public void onIssueAction(AppDataItem item, IssuesAdapter.IssueViewHolder viewHolder, IssuesOperations action) {
    if ((item instanceof AppData))
    {
      selectedViewHolder = viewHolder;
      AppData itemO = (AppData)item;
      if (action == IssuesOperations.UnInstall) {
        reportUninstall(getActivity(), itemO);
      }
      // The current item is recorded so that later completion handlers, such as clearAppSelection
      // and onActivityResult, know which pending batch item to drop.
      actionQueue.currentItem = itemO;
      selectedPackageName = itemO.pkgName;
      Logger.debug("shareap", "addUserClickedApp");
      switch (action)
      {
        case Trust:
          if (AppPrivacySettings.getInstance(getActivity()).isTrustAlertEnabled()) {
            // Dialog 1 is shown only while the trust alert setting is on; confirming it turns the
            // setting off and trusts the package, and later trusts skip the dialog.
            showDialog(1);
          } else {
            trustAppPackage();
          }
          break;
        case UnInstall:
          // The package is recorded with the privacy manager before the system uninstall screen
          // opens.
          AppPrivacyManager.getInstance(getActivity())
                  .addUserClickedApp(itemO.pkgName);

          Uri packageURI = Uri.fromParts("package", itemO.pkgName, null);


          Intent uninstallIntent = new Intent("android.intent.action.DELETE", packageURI);
          // Request code 3 is handled in onActivityResult, which advances a running batch whatever
          // the user chose.
          startActivityForResult(uninstallIntent, 3);
      }
    }
    else if ((item instanceof ThreatInfo)) {
      // Threat actions do not set actionQueue.currentItem; the batch queue handles threats through
      // its own callback.
      selectedThreat = ((ThreatInfo)item).threat;
      selectedViewHolder = viewHolder;
      switch (action) {
        case Remove:
          removeThreat(selectedThreat);
          break;
        case Ignore:
          ignoreThreat(selectedThreat);
          break;
        case Keep:
          // The confirmation dialog (id 0) is shown; the file path is added to the trusted list
          // only when the user confirms.
          showDialog(0);
      }
    } else if ((item instanceof WifiRiskItem)) {
      WifiRiskItem riskItem = (WifiRiskItem)item;
      // The row's SSID, BSSID and risk type are copied into fields because the dialogs and
      // applyQueryResult run later without access to the row.
      actionQueue.currentItem = riskItem;
      wifiSsid = riskItem.getSsid();
      wifiBssid = riskItem.getBssid();
      riskType = riskItem.getRiskType();

      switch (action) {
        case Disconnect:
          // Disconnect starts with blackList false, so below API 26 it goes through the
          // remember-dialog path; ITrustWiFi passes true and whitelists right away.
          handleDisconnect(false);
          break;
        case ITrustWiFi:
          handleConnect(true);
      }
    }
  }

  /**
   * Acts only on file threats; other content types return without doing anything. When the
   * activity was opened in ignore-file mode the file is restored from the trusted list; otherwise
   * it is trusted. A guide dialog is shown in both cases.
   */
  private void ignoreThreat(Threat threat) {
    if (threat == null) {
      return;
    }
    if ((threat != null) && (threat.getContentType().equals(ContentType.FILE.getTypeString()))) {
      if (isIgnoreFileMode()) {
        HandleReadOnlyThreatUtils.showGuideDialog(getActivity(), threat, HandleReadOnlyThreatUtils.GuideDialogContentSet.FILE_RESTORE_FROM_TRUSTED_ITEMS);

        restoreSelectedThreat();
      } else {
        HandleReadOnlyThreatUtils.showGuideDialog(getActivity(), threat, HandleReadOnlyThreatUtils.GuideDialogContentSet.FILE_TRUSTED);

        keepSelectedThreat();
      }
      return;
    }
  }

  /**
   * Trusts the selected threat's key through the file trust manager, and silently does nothing if
   * there is no selection or no manager.
   */
  private void keepSelectedThreat() {
    if (selectedThreat == null) {
      return;
    }
    FileTrustManager manager = FileTrustManager.getInstance(getActivity());
    if (manager == null) {
      return;
    }
    manager.trust(selectedThreat.getKey());
  }

  /**
   * Removes the selected threat's key from the file trust manager's trusted set.
   */
  private void restoreSelectedThreat() {
    if (selectedThreat == null) {
      return;
    }
    FileTrustManager manager = FileTrustManager.getInstance(getActivity());
    if (manager == null) {
      return;
    }
    manager.untrust(selectedThreat.getKey());
  }

  /**
   * Dialog ids map as follows: 0 is the threat-trust confirmation and 1 is the app trust-alert
   * tutorial. Any other id returns null. The tutorial factory is created on first use.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (tutorialDialogFactory == null) {
      tutorialDialogFactory = TutorialDialogFactory.create(getActivity());
    }
    if (id == 0) {
      return createTrustThreatDialog();
    }
    if (id == 1) {
      return tutorialDialogFactory
        .createTustAlertDialog(
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              AppPrivacySettings.getInstance(getActivity())
                .setTrustAlertEnabled(false);
              trustAppPackage();
              dialog.dismiss();
            }
          });
    }
    return null;
  }

  /**
   * Wraps the single selected package in a list for keepApps. The fragment listens for
   * onAppPrivacyKept, which removes the matching row.
   */
  private void trustAppPackage()
  {
    List pkgs = new ArrayList();

    pkgs.add(selectedPackageName);
    AppPrivacyManager.getInstance(getActivity()).keepApps(pkgs);
  }

  /**
   * The message names the selected threat. On confirmation the threat manager is fetched again,
   * the key is trusted locally first, and then the Trust action runs. The threat name is captured
   * before the asynchronous call so the failure toast can still name it; success shows nothing.
   */
  private Dialog createTrustThreatDialog()
  {
       return createConfirmDialog(getString(R.string.vsm_str_trust_application_warning, new Object[] { selectedThreat.getName() }), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            ThreatManager threatMgr = (ThreatManager)SdkManager.getInstance(getActivity().getApplicationContext()).getService("sdk:ThreatMgr");

            if (selectedThreat != null) {
              final String threatName = selectedThreat.getName();
              keepSelectedThreat();
              threatMgr.handleThreat(ActionType.Trust.getTypeString(),selectedThreat,getActivity(),
                new ThreatActionCallback(getActivity().getApplicationContext(), selectedThreat)
                {
                  @Override
                  public void onActionFinished(String actionType, boolean bSuccess)
                  {
                    super.onActionFinished(actionType, bSuccess);
                    getActivity().runOnUiThread(new Runnable()
                    {
                      public void run()
                      {
                        if (!bSuccess) {
                          MessageToast.makeText(getActivity(), getActivity().getResources().getString(R.string.vsm_str_keep_infected_fail, new Object[] { threatName }), Toast.LENGTH_SHORT).show();
                        }


                      }

                    });
                  }

                });
            }
          }
        });
  }

  /**
   * The positive button runs the given listener and the negative button only dismisses. The dialog
   * can also be cancelled with back.
   */
  private Dialog createConfirmDialog(String titleMsg, DialogInterface.OnClickListener okListener)
  {
    AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
    builder.setTitle(R.string.app_name);
    builder.setMessage(titleMsg);
    builder.setPositiveButton(R.string.vsm_str_yes, 0, okListener);
    builder.setNegativeButton(R.string.vsm_str_no, 1, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();

      }
    });
    Dialog dialog = builder.create();
    dialog.setCancelable(true);
    return dialog;
  }

  /**
   * From API 26 the system Wi-Fi settings open with request code 101 and a toast names the
   * network, or a default name when the SSID is unknown. Below 26, a blacklist request is applied
   * directly; otherwise the remember-dialog flow decides.
   */
  protected void handleDisconnect(boolean blackList)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent intent = new Intent("android.settings.WIFI_SETTINGS");
      startActivityForResult(intent, 101);
      MessageToast.makeText(
        getActivity(),
        getString(
          R.string.wifi_tutorial_disconnect,
          new Object[] { this.wifiSsid == null ? getString(R.string.wifi_tutorial_disconnect_default) : this.wifiSsid }),
        1
      ).show();
    } else if (blackList) {
      applyQueryResult(QueryResult.BLACKLIST_IT);
    } else {
      DialogInterface.OnClickListener confirmationListener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {
            // The positive button blacklists the network, and the negative button disconnects only
            // the current connection.
            rememberChoice = (which == DialogInterface.BUTTON_POSITIVE);
            QueryResult queryResult = (rememberChoice) ? QueryResult.BLACKLIST_IT : QueryResult.DISCONNECT_CURRENT;
            applyQueryResult(queryResult);
            dialog.dismiss();
          }
        };
      showRememberDialogIfNeeded(blackList, "unchecked_disconnect_counter", confirmationListener);
    }
  }

  /**
   * A whitelist request is applied directly. Otherwise, in the remember-dialog flow, the positive
   * button whitelists and the negative button stays connected.
   */
  protected void handleConnect(boolean whiteList)
  {
    if (whiteList) {
      applyQueryResult(QueryResult.WHITELIST_IT);
    } else {
      DialogInterface.OnClickListener confirmationListener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {
          QueryResult queryResult = DialogInterface.BUTTON_POSITIVE == which ? QueryResult.WHITELIST_IT : QueryResult.REMAIN_CONNECTED;
          applyQueryResult(queryResult);
          dialog.dismiss();
        }
      };

      showRememberDialogIfNeeded(whiteList, "unchecked_connect_counter", confirmationListener);
    }
  }

  /**
   * The check for a recent action is made before the new time is recorded, so it sees the previous
   * tap. First tap: no stored time means the delta is 0, so it is not recent, and the default
   * result applies directly (DISCONNECT_CURRENT for the disconnect key when doAction is false). A
   * second tap on the same SSID within the window shows the confirmation dialog instead.
   */
  protected void showRememberDialogIfNeeded(boolean doAction, String key, DialogInterface.OnClickListener listener)
  {
    actionPrefs = getActivity().getSharedPreferences("action_storage", Context.MODE_PRIVATE);
    String actionKey = buildActionKey(wifiSsid, key);
    boolean hasRecent = isActionRecent(actionKey);
    if (Logger.isLoggable(logTag, Log.DEBUG)) {
      Logger.debug(logTag, "Show remember dialog: " + hasRecent);
    }
    recordActionTime(actionKey);
    if (hasRecent) {
      showConfirmationDialog(key, listener);
    } else {
      if ("unchecked_disconnect_counter".equals(key))
      {
        QueryResult queryResult = (doAction) ? QueryResult.BLACKLIST_IT : QueryResult.DISCONNECT_CURRENT;
        applyQueryResult(queryResult);
      }
      else if ("unchecked_connect_counter".equals(key))
      {
        QueryResult queryResult = (doAction) ? QueryResult.WHITELIST_IT : QueryResult.REMAIN_CONNECTED;
        applyQueryResult(queryResult);
      }
    }
  }

  /**
   * A title-less dialog with a transparent window, built from a custom layout. The disconnect key
   * changes the message and both button labels; the connect key changes only the message. Both
   * buttons forward to the same listener as BUTTON_POSITIVE or BUTTON_NEGATIVE, so the callers'
   * listeners work unchanged.
   */
  private void showConfirmationDialog(String key, final DialogInterface.OnClickListener listener) {
    final Dialog dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
    }
    View view = View.inflate(getActivity().getApplicationContext(), R.layout.choice_confirmation_dialog, null);

    if ("unchecked_disconnect_counter".equals(key)) {
      TextView textView = view.findViewById(R.id.confirmation_content);
      textView.setText(getResources().getString(R.string.open_wifi_connect_confirmation_block, new Object[] { wifiSsid }));
      ((Button)view.findViewById(R.id.wifi_yes)).setText(R.string.wifi_yes_block);
      ((Button)view.findViewById(R.id.wifi_no)).setText(R.string.wifi_no_block);
    } else if ("unchecked_connect_counter".equals(key)) {
      TextView textView = view.findViewById(R.id.confirmation_content);
      textView.setText(getResources().getString(R.string.open_wifi_connect_confirmation_trust, new Object[] { wifiSsid }));
    }

    view.findViewById(R.id.wifi_yes).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
      }
    });
    view.findViewById(R.id.wifi_no).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
      }
    });
    dialog.setContentView(view);
    dialog.show();
  }

  /**
   * Produces keys such as "TaskStatusListFragment:HomeNet:unchecked_connect_counter". A null SSID
   * becomes the text "null" through string concatenation.
   */
  private String buildActionKey(String category, String action) {
    return getClass().getSimpleName() + ":" + category + ":" + action;
  }

  private boolean isActionRecent(String actionKey) {
    long current = System.currentTimeMillis();
    // A missing key defaults to the current time, giving a delta of 0, which does not count as
    // recent.
    long lastActionTime = actionPrefs.getLong(actionKey, current);
    long deltaTime = current - lastActionTime;
    // An action counts as recent for three days.
    boolean notExpired = (0L < deltaTime) && (deltaTime < 259200000L);
    if (Logger.isLoggable(logTag, Log.DEBUG)) {
      String lastActionTimeString = DateFormat.getDateTimeInstance().format(new Date(lastActionTime));
      Logger.debug(logTag, "current action: " + actionKey + ", last action time: " + lastActionTimeString);
    }
    return notExpired;
  }

  /**
   * Runs on a background executor. It first drops stored Long entries older than the three-day
   * window so the preferences file does not grow, then writes the current time for this key.
   * apply() saves asynchronously.
   */
  private void recordActionTime(final String actionKey) {
    BackgroundExecutor.execute(new Runnable()
    {
      public void run() {
        long current = System.currentTimeMillis();
        final Map<String, ?> actionMap = actionPrefs.getAll();
        SharedPreferences.Editor editor = actionPrefs.edit();
        if (actionMap != null) {
          List<String> toDeletedKeys = new LinkedList();
          Set<String> allKeys = actionMap.keySet();
          for (String key : allKeys) {
            Object value = actionMap.get(key);
            if (value instanceof Long) {
              long timeDiff = current - (Long)value;
              if (timeDiff > 259200000L) {
                toDeletedKeys.add(key);
              }
            }
          }
          for (String key : toDeletedKeys) {
            editor.remove(key);
          }
        }
        editor.putLong(actionKey, current).apply();
      }
    });
  }

  /**
   * Whitelist and blacklist both save an action record with the current time, SSID, BSSID and risk
   * type; action 1 marks blacklist and 2 marks whitelist. Saving it triggers onSavedListChanged,
   * which removes the Wi-Fi row. REMAIN_CONNECTED, UNKNOWN and DISABLE_ALERT match no case here,
   * so nothing happens for them.
   */
  protected void applyQueryResult(QueryResult result)
  {
    if (Logger.isLoggable(logTag, Log.DEBUG)) {
      Logger.debug(logTag, "user selection is [" + result.toString() + "]");
    }
    switch (result) {
      case WHITELIST_IT:
      case BLACKLIST_IT:
      {
        WifiActionRecord record = new WifiActionRecord();
        record.timestamp = System.currentTimeMillis();
        record.action = ((result == QueryResult.BLACKLIST_IT) ? 1 :
          2);

        record.riskType = riskType;
        record.bssid = wifiBssid;
        record.ssid = wifiSsid;

        WifiActionRecorder.getInstance(getActivity()).save(record);
        // Only a blacklisted network goes on to be disconnected.
        if (result == QueryResult.WHITELIST_IT) {
          break;
        }
      }
      case DISCONNECT_CURRENT:
        // From API 26 nothing more happens here; the queue moves on when the Wi-Fi settings screen
        // returns with request code 101. Below 26 the network is disconnected, and during
        // remove-all the queue advances.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            WifiUtils.disconnect(getActivity().getApplicationContext());
            TaskRunner.post(new Runnable() {
              public void run() {
                if (adapter.removingAll) {
                  actionQueue.pendingItems.remove(actionQueue.currentItem);
                  actionQueue.processNext();
                }
                MessageToast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.open_wifi_disconnect_confirmation, new Object[] { wifiSsid }), Toast.LENGTH_LONG).show();
              }
            });
        }
    }
  }

  /**
   * Sends an uninstall event only when the report session is enabled. The app's version and label
   * come from the package manager. appRating values 0 to 4 each map to a label, and any other
   * value omits the label field. A lookup failure or any other exception is logged and no report
   * is sent.
   */
  private void reportUninstall(Activity activity, AppData itemO) {
    if ((activity == null) || (itemO == null)) {
      return;
    }
    ReportSession session = new ReportSessionImpl(activity.getApplicationContext());
    if (!session.isEnabled()) {
      return;
    }
    try {
      PackageManager pm = activity.getPackageManager();
      PackageInfo pInfo = pm.getPackageInfo(itemO.pkgName, 0);
      String appVersion = pInfo.versionName;
      String appName = pInfo.applicationInfo.loadLabel(pm).toString();

      Report report = ReportFactory.createReport("event");
      report.putField("event", "privacy_data_exposure_uninstall");
      report.putField("feature", "Privacy");
      report.putField("category", "Data Exposure");
      report.putField("action", "Uninstall Application");
      report.putField("screen", "Privacy - Data Exposure - Details");
      String rating = null;
      if (itemO.appRating == 1) {
        rating = "Good";
      } else if (itemO.appRating == 4) {
        rating = "High";
      } else if (itemO.appRating == 3) {
        rating = "Medium";
      } else if (itemO.appRating == 2) {
        rating = "Low";
      } else if (itemO.appRating == 0) {
        rating = "Not Rated";
      }

      if (rating != null) {
        report.putField("label", rating);
      }
      report.putField("interactive", "true");
      report.putField("userInitiated", "true");
      report.putField("desired", "true");

      // The notable flag is sent as "Yes" or "No" under the Event.Label.1 field.
      if (itemO.isNotable) {
        report.putField("Event.Label.1", "Yes");
      } else {
        report.putField("Event.Label.1", "No");
      }

      report.putField("Product_ThirdPartyApp_AppName", appName);
      report.putField("Product_ThirdPartyApp_AppVersion", appVersion);
      report.putField("Product_ThirdPartyApp_AppPackage", itemO.pkgName);

      session.send(report);
      Logger.debug("REPORT", "reportEventUninstall");
    } catch (PackageManager.NameNotFoundException ne) {
      Logger.debug(logTag, "reportEventUninstall()", ne);
    } catch (Exception ex) {
      Logger.debug(logTag, "reportEventUninstall() failed", ex);
    }
  }

  @Override
  public void onSavedListChanged()
  {
    if (Logger.isLoggable(logTag, Log.DEBUG)) {
      Logger.debug(logTag, "onChange");
    }
    // removeWifiItems posts again itself, so the actual removal runs two posted hops after the
    // record change.
    TaskRunner.post(new Runnable()
    {
      public void run()
      {
        removeWifiItems();
      }
    });
  }

  private void notifyCloudScanDone() {
    TaskRunner.post(new Runnable() {
      public void run() {
        if (getActivity() == null) {
          return;
        }
      }
    });
  }

  @Override
  public void onAppPrivacyKept(List<String> pkgs)
  {
    // Kept and removed apps are handled the same way, because either way the row no longer needs
    // action.
    removeAppsByPackage(pkgs);
  }

  @Override
  public void onAppPrivacyRemoved(List<String> pkgs)
  {
    removeAppsByPackage(pkgs);
  }

  /**
   * Only the first package in pkgs is compared, ignoring case, and only the first matching row is
   * removed; an empty list removes nothing. A match then runs clearAppSelection.
   */
  private void removeAppsByPackage(final List<String> pkgs) {
    TaskRunner.post(new Runnable()
    {
      public void run() {
        for (int i = 0; i < issueItems.size(); i++) {
          AppDataItem item = issueItems.get(i);
          if (((item instanceof AppData)) &&
                  (pkgs.size() > 0) &&
                  (((AppData)item).pkgName.equalsIgnoreCase(((String)pkgs.get(0)).toString()))) {
            issueItems.remove(i);
            clearAppSelection();
            break;
          }
        }
      }
    });
  }

  /**
   * Hides the trust and uninstall buttons on the tapped row, counts a success for the batch,
   * refreshes the list, and during remove-all drops the current item and moves on.
   */
  private void clearAppSelection()
  {
    if (selectedViewHolder != null) {
      selectedViewHolder.trustAction.setVisibility(View.GONE);
      selectedViewHolder.uninstallAction.setVisibility(View.GONE);
    }
    actionQueue.successCount.incrementAndGet();
    updateList();
    if (adapter.removingAll) {
      if (actionQueue.pendingItems.contains(actionQueue.currentItem)) {
        actionQueue.pendingItems.remove(actionQueue.currentItem);
      }
      actionQueue.processNext();
    }
  }

  @Override
  public void onAPStatusChanged(int status) {
    // A zero-delay post defers the work until after the status callback returns; the count is
    // re-checked there before addInstalledApps checks it again.
    TaskRunner.postDelayed(new Runnable() {
      public void run() {
        int maxApps = AppPrivacyManager.getInstance(getContext()).getRiskyAppCount();
        if ((maxApps > 0) && (installedApps.size() < maxApps))
          addInstalledApps();
      }
    }, 0L);
  }

  private void loadAppData()
  {
    if (installedApps == null) {
      return;
    }
    // Icons are loaded for every app in installedApps through the app's package manager.
    AppIconLoader.load(getActivity().getPackageManager(), installedApps);
  }

  /**
   * Returns early unless all four layouts are set. It then hides the loading, error and footer
   * layouts, sets the content layout to INVISIBLE and asks it to lay out again.
   */
  private void showList() {
    if (loadingLayout == null || contentLayout == null || errorLayout == null || footerLayout == null) {
      return;
    }
    this.loadingLayout.setVisibility(View.GONE);
    this.contentLayout.setVisibility(View.INVISIBLE);
    this.contentLayout.requestLayout();
    this.errorLayout.setVisibility(View.GONE);
    this.footerLayout.setVisibility(View.GONE);
  }

  private void onListEmpty() {
  }

  /**
   * Ignored while a batch is running. Otherwise the adapter's current items are queued with the
   * given action type.
   */
  private void startBatchAction(final String action) {
    TaskRunner.post(new Runnable()
    {
      public void run() {
        if (actionQueue.isBusy()) {
          return;
        }
        List targets = adapter.getItems();
        actionQueue.enqueueAll(targets, action);
      }
    });
  }

  private boolean isIgnoreFileMode()
  {
    // The activity's intent extra decides the mode, and it defaults to false when absent.
    return getActivity().getIntent().getBooleanExtra("is_show_ignore_file", false);
  }

  /**
   * A quarantined threat is only taken out of quarantine. From KitKat on, SMS and MMS threats get
   * a guide dialog for manual removal. Any other threat runs the Delete action. On success, all
   * action buttons of the tapped row are hidden, and if no threats remain and sharing is enabled
   * the share screen opens; on failure a toast names the threat.
   */
  private void removeThreat(Threat threat)
  {
    if (threat == null) {
      return;
    }
    if (QuarantineManager.isQuarantined(getActivity(), threat)) {
      QuarantineManager.removeFromQuarantine(getActivity(), threat.getInfectedObjID());
      return;
    }
    boolean smsOrMms = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && ((ContentType.SMS.getTypeString().equals(threat.getContentType())) || (ContentType.MMS.getTypeString().equals(threat.getContentType())));

    ThreatManager threatMgr = (ThreatManager)SdkManager.getInstance(getActivity().getApplicationContext()).getService("sdk:ThreatMgr");

    if (threat != null) {
      final String threatName = threat.getName();
      String actionType = ActionType.Delete.getTypeString();

      if ((getActivity() != null) && (smsOrMms)) {
        HandleReadOnlyThreatUtils.showGuideDialog(getActivity(), threat, HandleReadOnlyThreatUtils.GuideDialogContentSet.MSG_MANUAL_REMOVE);

        return;
      }
      threatMgr.handleThreat(actionType, threat, getActivity(),
        new ThreatActionCallback(getActivity().getApplicationContext(), threat)
        {
          @Override
          public void onActionFinished(String actionType, boolean bSuccess)
          {
            super.onActionFinished(actionType, bSuccess);
            TaskRunner.post(new Runnable()
            {
              public void run() {
                if (bSuccess) {
                  if (selectedViewHolder != null)
                  {
                    selectedViewHolder.ignoreAction.setVisibility(View.GONE);
                    selectedViewHolder.removeAction.setVisibility(View.GONE);
                    selectedViewHolder.trustAction.setVisibility(View.GONE);
                    selectedViewHolder.keepAction.setVisibility(View.GONE);
                    selectedViewHolder.disconnectAction.setVisibility(View.GONE);
                    selectedViewHolder.uninstallAction.setVisibility(View.GONE);

                  }
                  ThreatManager threatMgr = (ThreatManager)SdkManager.getInstance(getActivity()
                    .getApplicationContext()).getService("sdk:ThreatMgr");
                  if ((threatMgr != null) && (threatMgr.getThreatCount() == 0) && (ShareManager.getInstance(getActivity()).isShareEnabled("vsm_share")))
                  {
                      ShareLauncher.launch(getActivity());
                  }


                } else {
                  MessageToast.makeText(getActivity(), getActivity().getResources().getString(R.string.vsm_str_fail_to_remove_threat, new Object[] { threatName }), Toast.LENGTH_SHORT).show();
                }
              }
            });
          }
        });
    }
  }

  private void startLoading() {
    // A call made while a load is running only marks a reload, so at most one background load runs
    // at a time.
    if (!this.isLoading.get()) {
      this.isLoading.set(true);
      BackgroundExecutor.execute(new Runnable()
      {
        public void run() {
          finishLoad();
        }
      });
    }
    else {
      this.reloadRequested.set(true);
    }
  }

  /**
   * Reads threats on the background thread, then waits 1.5 s on the runner. If a reload was
   * requested in the meantime, both flags are cleared first so startLoading can begin again. For
   * example, an event arriving 0.5 s into a load sets reloadRequested, and a full reload starts
   * after the wait.
   */
  private void finishLoad()
  {
    loadThreats();
    TaskRunner.postDelayed(new Runnable()
    {
      public void run() {
        if (getActivity() == null) {
          return;
        }
        if (reloadRequested.get()) {
          reloadRequested.set(false);
          isLoading.set(false);
          startLoading();
        } else {
          updateAdapter();
          isLoading.set(false);
        }

      }

    }, 1500L);
  }

  /**
   * The adapter is set again and the list re-enabled only when there are issues to show.
   */
  private void updateAdapter()
  {
    if (adapter.getIssueCount() > 0) {
      recyclerView.setAdapter(adapter);
      recyclerView.setEnabled(true);
    }
  }

  /**
   * Resets the counters, collects every threat sorted newest first, and posts itemCount. Holding
   * the list's lock, it builds each ThreatInfo on the calling thread and counts it, then posts a
   * separate add-if-absent and refresh for each threat. Duplicates are matched by infected object
   * ID, as in addThreatItem.
   */
  public void loadThreats() {
    this.readOnlyCount.set(0);
    this.pendingCount.set(0);
    this.appCount.set(0);
    this.notableAppCount.set(0);

    if (this.threatManager == null) {
      return;
    }
    final List threats = this.threatManager.getThreatTypes();

    final Iterator iterator = collectThreats(threats).iterator();

    TaskRunner.postDelayed(new Runnable()
    {
      public void run() {
        TaskStatusListFragment.itemCount = 0;
        TaskStatusListFragment.itemCount = threats.size();
        if (threats.size() > 0)
          TaskStatusListFragment.this.showList();
      }
    }
    , 0L);

    synchronized (this.issueItems) {
      while (iterator.hasNext()) {
        final ThreatInfo info = toThreatInfo((Threat)iterator.next());

        if (info.ignored)
          this.readOnlyCount.incrementAndGet();
        // Only removable threats are flagged, so each app threat counted in appCount is removable,
        // and notableAppCount adds those whose rating came out as 4.
        if (info.flagged) {
          this.pendingCount.incrementAndGet();
          if (ThreatInfo.ThreatType.APP == info.threatType) {
            this.appCount.incrementAndGet();
            if (info.handled) {
              this.notableAppCount.incrementAndGet();
            }
          }
        }
        TaskRunner.postDelayed(
                new Runnable()
          {
            public void run() {
              boolean item = false;
              for (int i = 0; i < TaskStatusListFragment.issueItems.size(); i++) {
                AppDataItem foundItem = TaskStatusListFragment.issueItems.get(i);
                if (((foundItem instanceof ThreatInfo)) && (((ThreatInfo)foundItem).threat.getInfectedObjID().equalsIgnoreCase(info.threat.getInfectedObjID().toString())))
                {
                  item = true;
                  break;
                }
              }
              if (!item) {
                TaskStatusListFragment.issueItems.add(info);
              }
              updateList();
            }
          }
        , 0L);
      }
    }
  }

  /**
   * Returns null when given null. Otherwise it concatenates the threats of each type, skipping
   * types that return null.
   */
  private List<Threat> collectThreats(List<String> threatCollections)
  {
    if (threatCollections == null) {
      return null;
    }
    List threats = new LinkedList();
    for (String collection : threatCollections) {
      List collected = this.threatManager.getThreats(collection);
      if (collected == null) {
        continue;
      }
      threats.addAll(collected);
    }
    // Sorts newest first by the RecordedTime meta value. For example, 2000 sorts before 1000. A
    // missing or non-numeric time counts as 0, so that threat sorts last.
    Collections.sort(threats, new Comparator()
    {
      public int compare(Object lhs, Object rhs)
      {
        return compareRecorded((Threat)lhs, (Threat)rhs);
      }

      public int compareRecorded(Threat lhs, Threat rhs) {
        long val1 = 0L;
        try
        {
          val1 = Long.parseLong(lhs.getMeta("ThreatMeta.RecordedTime"));
        } catch (Exception e) {
        }
        long val2 = 0L;
        try
        {
          val2 = Long.parseLong(rhs.getMeta("ThreatMeta.RecordedTime"));
        } catch (Exception e) {
        }
        if (val1 < val2) {
          return 1;
        }
        if (val1 > val2) {
          return -1;
        }
        return 0;
      }
    });
    return threats;
  }

  /**
   * Starts every threat as flagged, not ignored and not handled. A threat that cannot be removed
   * becomes ignored and unflagged. A rating of 4 marks it handled, and since getAppRating returns
   * 4 for every non-app threat, a file threat, for example, is always marked handled.
   */
  public ThreatInfo toThreatInfo(Threat threat)
  {
    ThreatInfo info = new ThreatInfo();
    info.threat = threat;
    info.flagged = true;
    info.ignored = false;
    info.handled = false;

    if (!ThreatUtils.isRemovable(getActivity().getApplicationContext(), info.threat)) {
      info.ignored = true;
      info.flagged = false;
    }

    if (4 == getAppRating(info.threat)) {
      info.handled = true;
    }

    info.threatType = getThreatType(info.threat);

    return info;
  }

  /**
   * MMS maps to ATTACHMENT, and a content type matching none of the four listed ones stays
   * UNKNOWN.
   */
  private ThreatInfo.ThreatType getThreatType(Threat threat) {
    ThreatInfo.ThreatType type = ThreatInfo.ThreatType.UNKNOWN;
    if (ContentType.FILE.getTypeString().equals(threat.getContentType()))
      type = ThreatInfo.ThreatType.FILE;
    else if (ContentType.SMS.getTypeString().equals(threat.getContentType()))
      type = ThreatInfo.ThreatType.SMS;
    else if (ContentType.MMS.getTypeString().equals(threat.getContentType()))
      type = ThreatInfo.ThreatType.ATTACHMENT;
    else if (ContentType.APP.getTypeString().equals(threat.getContentType())) {
      type = ThreatInfo.ThreatType.APP;
    }

    return type;
  }

  /**
   * Non-app threats keep the starting value 4. For app threats, risk level 3 gives 3, and a
   * RecordedTime-style meta rating of 4 or 3 then overrides it; other meta values are ignored.
   * Example: an app at risk level 3 with meta rating "4" returns 4.
   */
  private int getAppRating(Threat threat)
  {
    int rating = 4;
    if (ContentType.APP.getTypeString().equals(threat.getContentType())) {
      if (ThreatUtils.getRiskLevel(threat) == 3) {
        rating = 3;
      }
      String metaData = threat.getMeta("ThreatMeta.MCRepRating");
      if (metaData != null) {
        int ratingValue = Integer.parseInt(metaData);
        if ((ratingValue == 4) || (ratingValue == 3)) {
          rating = ratingValue;
        }
      }
    }
    return rating;
  }

  @Override
  public void onDestroyView()
  {
    // Each listener registered in onCreateView is removed here, with the same cloud scan id 1, so
    // none of them call back into a destroyed view.
    if (null != threatManager) {
      threatManager.unregisterListener(threatListener);
    }
    wifiScanManager.removeListener(this);
    wifiUiManager.removeListener(this);
    CloudScanManager.getInstance(getActivity()).unregisterListener(1, cloudScanListener);
    AppPrivacyManager.getInstance(getActivity()).unregisterListener(this);
    super.onDestroyView();
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The report store saves into the outgoing state only when it has been set.
    if (appDataStore != null)
      appDataStore.saveState(outState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Code 3 comes back from the uninstall screen and 101 from the Wi-Fi settings screen. Neither
    // checks resultCode, so during remove-all the current item leaves the queue whether or not the
    // user went through with the action.
    if (requestCode == 3) {
      TaskRunner.post(new Runnable()
      {
        public void run() {
          if (adapter.removingAll) {
            if (actionQueue.pendingItems.contains(actionQueue.currentItem)) {
              actionQueue.pendingItems.remove(actionQueue.currentItem);
            }
            actionQueue.processNext();
          }
          updateList();
        }
      });
    }
    else if (requestCode == 101) {
      if (adapter.removingAll) {
        if (actionQueue.pendingItems.contains(actionQueue.currentItem)) {
          actionQueue.pendingItems.remove(actionQueue.currentItem);
        }
        actionQueue.processNext();
      }
      updateList();
    }
  }

  /**
   * The choices produced by the Wi-Fi dialogs and passed to applyQueryResult.
   */
  protected enum QueryResult
  {
    UNKNOWN, REMAIN_CONNECTED, DISCONNECT_CURRENT, BLACKLIST_IT, DISABLE_ALERT, WHITELIST_IT;

  }

  /**
   * Runs a remove-all batch one item at a time. pendingItems holds what is left, its head becomes
   * currentItem, isRunning stays true from enqueueAll until the list is empty, and the success and
   * failure counts feed the summary toast for threat actions.
   */
  private final class ActionQueue
  {
    private ArrayList<AppDataItem> pendingItems = new ArrayList();
    private AppDataItem currentItem;
    private String actionType;
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicInteger successCount = new AtomicInteger(0);
    private AtomicInteger failureCount = new AtomicInteger(0);
    /**
     * Shared by every threat in the batch. After a 200 ms delay it drops the current item and
     * counts the result, and on success it removes the row from the adapter. When nothing is left
     * it shows one summary toast for the action type, then calls processNext, which ends the batch
     * once the list is empty.
     */
    private ThreatActionCallback actionCallback = new ThreatActionCallback()
    {
      @Override
      public void onActionFinished(final String finishedAction, final boolean result)
      {
        super.onActionFinished(finishedAction, result);

        TaskRunner.postDelayed(
                new Runnable()
          {
            public void run()
            {
              final Activity activity = TaskStatusListFragment.this.getActivity();
              if (activity == null) {
                return;
              }
              pendingItems.remove(currentItem);
              if (result)
                successCount.incrementAndGet();
              else {
                failureCount.incrementAndGet();
              }
              if (pendingItems.isEmpty()) {
                String template = null;
                int success = successCount.get();
                int failure = failureCount.get();
                // Delete reports successes only, using the "none" string when there are zero. For
                // example, 3 successes fill the template with the plural form for 3.
                if (ActionType.Delete.getTypeString().equals(finishedAction)) {
                  if (success <= 0) {
                    template = activity.getString(R.string.threat_remove_statistic);

                    template = String.format(template, new Object[] { getResources().getString(R.string.threat_item_none) });
                  }
                  else
                  {
                    template = activity.getString(R.string.threat_remove_statistic);

                    template = String.format(template, new Object[] { getResources().getQuantityString(R.plurals.threat_item, success, new Object[] { Integer.valueOf(success) }) });
                  }

                }
                else if (ActionType.Trust.getTypeString().equals(finishedAction)) {
                  // Trust and Quarantine use an all-done template when nothing failed, and
                  // otherwise a two-part template of successes and failures, with "none" for zero
                  // successes.
                  if (failure <= 0) {
                    template = activity.getString(R.string.threat_trust_statistic_alldone);

                    template = String.format(template, new Object[] { getResources().getQuantityString(R.plurals.threat_item, success, new Object[] { Integer.valueOf(success) }) });
                  }
                  else if (success <= 0) {
                    template = activity.getString(R.string.threat_trust_statistic);

                    template = String.format(template, new Object[] { getResources().getString(R.string.threat_item_none), getResources().getQuantityString(R.plurals.threat_item, failure, new Object[] { Integer.valueOf(failure) }) });
                  }
                  else
                  {
                    template = activity.getString(R.string.threat_trust_statistic);

                    template = String.format(template, new Object[] { getResources().getQuantityString(R.plurals.threat_item, success, new Object[] { Integer.valueOf(success) }), getResources().getQuantityString(R.plurals.threat_item, failure, new Object[] { Integer.valueOf(failure) }) });
                  }

                }
                else if (ActionType.Quarantine.getTypeString().equals(finishedAction)) {
                  if (failure <= 0) {
                    template = activity.getString(R.string.threat_quar_statistic_alldone);

                    template = String.format(template, new Object[] { getResources().getQuantityString(R.plurals.threat_item, success, new Object[] { Integer.valueOf(success) }) });
                  }
                  else if (success <= 0) {
                    template = activity.getString(R.string.threat_quar_statistic);

                    template = String.format(template, new Object[] { getResources().getString(R.string.threat_item_none), getResources().getQuantityString(R.plurals.threat_item, failure, new Object[] { Integer.valueOf(failure) }) });
                  }
                  else
                  {
                    template = activity.getString(R.string.threat_quar_statistic);

                    template = String.format(template, new Object[] { getResources().getQuantityString(R.plurals.threat_item, success, new Object[] { Integer.valueOf(success) }), getResources().getQuantityString(R.plurals.threat_item, failure, new Object[] { Integer.valueOf(failure) }) });
                  }

                }

                if (template != null) {
                  MessageToast.makeText(activity, template, Toast.LENGTH_LONG).show();
                }
              }

              if (result) {
                adapter.removeItem(currentItem);
              }

              processNext();
            }
          }, 200L);
      }
    };

    public boolean isBusy() {
      return this.isRunning.get();
    }

    /**
     * Ignored while busy, for a null or empty list, or for any action other than Delete, Trust or
     * Quarantine. It resets the counters and copies the items into its own list, so later adapter
     * changes do not alter the queue.
     */
    public void enqueueAll(final List<AppDataItem> conflictItems, final String action) {
      if ((isBusy()) || (conflictItems == null) || (conflictItems.isEmpty())) {
        return;
      }

      if ((!ActionType.Delete.getTypeString().equals(action)) && (!ActionType.Trust.getTypeString().equals(action)) && (!ActionType.Quarantine.getTypeString().equals(action)))
        return;
      this.isRunning.set(true);

      this.currentItem = null;
      this.actionType = action;
      this.successCount.set(0);
      this.failureCount.set(0);
      this.pendingItems.clear();
      this.pendingItems.addAll(conflictItems);
      if (Logger.isLoggable(logTag, Log.DEBUG)) {
        Logger.debug(logTag, "before preHandleThreat : " + this.pendingItems.size());
      }


      if (Logger.isLoggable(logTag, Log.DEBUG)) {
        Logger.debug(logTag, "after preHandleThreat : " + this.pendingItems.size());
      }

      processNext();
    }

    /**
     * Posted, so each step runs after the current callback finishes. An empty queue refreshes the
     * list and clears both the running and pending-event flags.
     */
    private void processNext()
    {
      TaskRunner.post(new Runnable()
      {
        public void run() {
          if (pendingItems.isEmpty()) {
            updateList();
            isRunning.set(false);
            threatHandlingPending.getAndSet(false);
            return;
          }

          currentItem = ((AppDataItem)pendingItems.get(0));

          if ((currentItem instanceof ThreatInfo)) {
            currentItem = ((ThreatInfo)pendingItems.get(0));
            actionCallback.prepare(getActivity(), ((ThreatInfo)currentItem).threat);

            // SMS and non-removable threats are skipped without counting as a success or a
            // failure.
            if (((ThreatInfo)currentItem).threatType == ThreatInfo.ThreatType.SMS) {
              actionQueue.pendingItems.remove(actionQueue.currentItem);
              actionQueue.processNext();
            } else if (((ThreatInfo)currentItem).ignored)
            {
              actionQueue.pendingItems.remove(actionQueue.currentItem);
              actionQueue.processNext();
            } else if (threatManager != null) {
              // The shared callback was prepared with this threat just above, before the action is
              // started.
              threatManager.handleThreat(actionType,
                ((ThreatInfo)currentItem).threat, getActivity(), actionCallback);
            }
          } else if ((currentItem instanceof AppData)) {
            currentItem = ((AppData)pendingItems.get(0));
            // Apps and Wi-Fi rows go through the same path as a user tap, with no row holder.
            // Their queue advance then comes from onActivityResult, the app-privacy callbacks,
            // removeWifiItems or applyQueryResult, and not from actionCallback.
            TaskStatusListFragment.this.onIssueAction(currentItem, null, IssuesOperations.UnInstall);
          }
          else if ((currentItem instanceof WifiRiskItem)) {
            TaskStatusListFragment.this.onIssueAction(currentItem, null, IssuesOperations.Disconnect);
          }
        }
      });
    }
  }

  /**
   * Of the cloud scan callbacks, only onFinish does anything here.
   */
  private class CloudScanCallback
          implements CloudScanListener
  {
    @Override
    public void onStart()
    {
    }

    @Override
    public void onReputationReceived(AppReputation pkgReputation, int cosReputation, int cosReputationAdaptive)
    {
    }

    @Override
    public void onFinish(int errCode, CloudScanResult reputation)
    {
      notifyCloudScanDone();
    }
  }
}
