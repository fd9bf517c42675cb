/*
 * Shows a promo banner that stays hidden and updates the stored promo state when an MLS_BANNER
 * event arrives. onCreate registers an observer; the first MLS_BANNER event runs startMlsBanner
 * and unregisters the observer, so this happens at most once per instance. startMlsBanner may send
 * a screen report, attaches a scan listener and calls refreshFragment. refreshFragment, a finished
 * quick scan and a tap on the banner can each reach openMlsActivationPage. That method writes
 * display state 5 for suppressed or dismissed users; otherwise it writes state 3, resets the
 * session count, raises the display count and sets a pending flag. Without a network it writes
 * nothing, and only a tap shows the no-internet dialog (id 1). onStop detaches the scan listener.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.ScanStatusHelper;
import com.zenrivio.vsm.core.scan.ScanTrigger;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.mls.MlsStateManager;
import com.ixsarix.mmsevent.Event;
import com.ixsarix.mmsevent.MmsEventHub;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.List;

public class MLSPromoBannerFragment extends BannerFragment {
    private final String logTag = MLSPromoBannerFragment.class.getSimpleName();
    /**
     * Set to true in onFinish; it is read only by the debug log in refreshFragment.
     */
    private boolean virusScanTriggered;
    /**
     * Stays null until startMlsBanner fetches it, so onStop skips removal if no MLS_BANNER event
     * has arrived.
     */
    private DeviceScanManager scanManager;
    private final Observer<Event> eventObserver = new Observer<Event>() {
        @Override
        public void onChanged(Event event) {
            handleEvent(event);
        }

        public void handleEvent(Event event) {
            // Other events are ignored. Unregistering inside the callback means later MLS_BANNER
            // events do not repeat the setup.
            if (event == Event.MLS_BANNER) {
                startMlsBanner();
                MmsEventHub.getInstance().getDispatcher().unregister(eventObserver);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The observer is also unregistered in onDestroy, which covers the case where MLS_BANNER
        // never arrived.
        MmsEventHub.getInstance().getDispatcher().register(eventObserver);
    }

    @Override
    public void onDestroy() {
        MmsEventHub.getInstance().getDispatcher().unregister(eventObserver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume hides a showing banner; nothing in this class makes it visible again.
        if (!isHidden()) {
            setHidden(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // A tap hides the banner, then passes showError true so that an offline device gets dialog
        // 1 instead of silently returning.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHidden(true);
                openMlsActivationPage(true);
            }
        });

        return contentView;
    }

    private void startMlsBanner() {
        FragmentActivity activity = getActivity();
        if (isActivityUnavailable(activity)) {
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, " : onStartMLSBannerFragment() : activity is null: ");
            }
            return;
        }

        int displayState = MlsStateManager.getInstance().getDisplayState(activity);
        // A screen report goes out only for display states 1, 2 and 4.
        if (displayState == 1 || displayState == 4 || displayState == 2) {
            reportScreenEvent();
        }
        // The service is looked up by name and cast; when it is unavailable, no scan listener is
        // attached.
        scanManager = (DeviceScanManager) SdkManager.getInstance(activity).getService("sdk:DeviceScanMgr");
        if (scanManager != null) {
            scanManager.addListener(scanListener);
        }
        refreshFragment();
    }

    private void reportScreenEvent() {
        //Add screen event
        ReportSession lMlsreportSession = new ReportSessionImpl(getContext());
        if (lMlsreportSession.isEnabled()) {
            Report mlsScreenReport = ReportFactory.createReport("screen");
            mlsScreenReport.putField("feature", "Promotion");
            mlsScreenReport.putField("screen", "Promotion - LiveSafe");
            mlsScreenReport.putField("userInitiated", "false");
            lMlsreportSession.send(mlsScreenReport);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final FragmentActivity hostActivity = getActivity();
        // The host activity is captured now and the layer cleanup is posted for later. The host
        // must be a BaseActivity, or the cast throws.
        TaskRunner.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (hostActivity != null) {
                            ((BaseActivity) hostActivity).removeLayerAllViews(5);
                        }
                    }
                }
        );

    }

    @Override
    public void onStart() {
        super.onStart();
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "onStart");
        }
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        // These are set after super runs, so they replace whatever the base initialization put in
        // the name, feature and layout fields.
        mAttrName = "mlspromo";
        mAttrFeature = "mlspromobanner";
        mAttrLayout = R.layout.mls_promo_banner;
    }

    private void refreshFragment() {
        FragmentActivity context = getActivity();
        if (isActivityUnavailable(context)) {
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, " : refreshFragment() : activity is null: ");
            }
            return;
        }

        MlsStateManager mlsStateManager = MlsStateManager.getInstance();
        ScanStatusHelper scanStatusHelper = ScanStatusHelper.getInstance(context);
        int mlsInitScanStatus = scanStatusHelper.getInitScanStatus();
        int threatCount = mlsStateManager.getThreatCount(context);
        int mlsState = mlsStateManager.getDisplayState(context);
        boolean shouldDisplayBanner = mlsStateManager.shouldDisplayBanner(context);
        // The page opens when the manager says to show the banner, or when there are no threats in
        // state 1. For example, threatCount 0 and state 1 open it even if shouldDisplayBanner is
        // false. Passing false means an offline device returns without a dialog.
        if (shouldDisplayBanner || (threatCount == 0 && mlsState == 1)) {
            openMlsActivationPage(false);
        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "RefreshFragment: MLS Display state: "
                    + mlsState + " threat count: " + threatCount + " initScanStatus: " + mlsInitScanStatus
                    + " isMlsPromoVirusScanTriggered: " + virusScanTriggered
                    + "ShouldDisplayBanner: " + shouldDisplayBanner);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // getActivity() must be non-null here, since it is used without a check.
        if (getActivity().isFinishing()) {
            return null;
        }

        super.onCreateDialog(id);

        String msg;
        // Only id 1 has a message; any other id leaves msg empty, and the method returns null
        // below.
        switch (id) {

            case 1:
                msg = getString(R.string.ws_error_no_internet);
                break;

            default:
                msg = "";
        }

        if (TextUtils.isEmpty(msg)) {
            return null;
        }

        Dialog ret = new AlertDialogCompat.AlertDialogBuilder(getActivity())
                .setTitle(SettingsStore.getInstance(getActivity()).getAppName())
                .setMessage(msg)
                .setButton(R.string.btn_close,
                        1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();

        // Back dismisses the dialog, but returning false leaves the key event unconsumed.
        ret.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        // Dialog 1 cannot be cancelled the default way, so the key listener above is what closes
        // it on back.
        if (id == 1) {
            ret.setCancelable(false);
        }

        return ret;
    }

    private void openMlsActivationPage(boolean showError) {
        FragmentActivity activity = getActivity();
        if (isActivityUnavailable(activity)) {
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, " : callMlsActivationWebPage() : activity is null: ");
            }
            return;
        }
        boolean isNetworkConnected = CommonPhoneUtils.isNetworkAvailable(activity);
        // Offline, nothing is stored; the error dialog appears only when the caller asked for it.
        if (!isNetworkConnected) {
            if (showError) {
                showDialog(1);
            }
            return;
        }

        SettingsStore storage = SettingsStore.getInstance(activity);
        MlsStateManager mlsStateManager = MlsStateManager.getInstance();
        boolean isUserActivated = mlsStateManager.isSuppressed(activity);
        boolean isUserDismissed = mlsStateManager.isDismissed(activity);
        // A suppressed or dismissed user gets state 5 with no display counted.
        if (isUserDismissed || isUserActivated) {
            storage.setMlsDisplayState(5);
            return;
        }
        // Each counted display writes state 3, resets the session count to 0 and adds one to the
        // display count. For example, a stored count of 2 becomes 3.
        storage.setMlsDisplayState(3);
        storage.setMlsSessionCount(0);

        int mlsPromoDisplayCount = storage.getMlsPromoDisplayCount();
        mlsPromoDisplayCount++;
        storage.setMlsPromoDisplayCount(mlsPromoDisplayCount);
        MlsPromoFlags.getInstance().setPromoPending(true);
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "callMLSActivationPage, MlsPromoDisplayedCount: " + mlsPromoDisplayCount);
        }
    }

    /**
     * Every entry point uses this check, so a finishing activity is treated the same as a detached
     * fragment.
     */
    private boolean isActivityUnavailable(Activity activity) {
        return activity == null || activity.isFinishing();
    }

    /**
     * Only onFinish has behavior; the other callbacks just return.
     */
    private DeviceScanManager.ScanListener scanListener = new DeviceScanManager.ScanListener() {
        @Override
        public void onScanStarted(DeviceScanManager.ScanTask arg0) {
            return;
        }

        @Override
        public void onScanStopped(DeviceScanManager.ScanTask arg0) {
            return;
        }

        @Override
        public void onFinish(DeviceScanManager.ScanTask task,
                             int reason, List<ScanResult> result) {
            MlsStateManager mlsStateManager = MlsStateManager.getInstance();
            FragmentActivity context = getActivity();
            if (isActivityUnavailable(context)) {
                if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.d(logTag, " : onFinish() : activity is null: ");
                }
                return;
            }

            virusScanTriggered = true;
            String trigger = "unknown";
            // A trigger that is not a ScanTrigger stays "unknown", which can never match the
            // quick-scan check below.
            if (task.getTrigger() instanceof ScanTrigger) {
                trigger = ((ScanTrigger) task.getTrigger()).name;
            }

            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, " : OnFinish : MLS Display state: "
                        + mlsStateManager.getDisplayState(context)
                        + " threat count: " + MlsStateManager.getInstance().getThreatCount(context)
                        + "Trigger: " + trigger);
            }

            boolean isEligibleForPromo = mlsStateManager.isBannerEligible(context);
            // Only a finished quick scan for an eligible user opens the page, with no error
            // dialog.
            if (isEligibleForPromo && trigger.equals("DeviceScanQuick")) {
                openMlsActivationPage(false);
            }
        }

        @Override
        public void onScanObject(DeviceScanManager.ScanTask arg0, ScanObj arg1) {
            return;
        }

        @Override
        public void onScanResult(DeviceScanManager.ScanTask arg0, ScanResult arg1) {
            return;
        }

        @Override
        public void onScanObjectResult(DeviceScanManager.ScanTask task, ScanObj so, int arg2) {
            return;
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        if (scanManager != null) {
            scanManager.removeListener(scanListener);
        }
    }
}
