/*
 * The three tile counts come from different sources. The threats count is the stored all-threats
 * total, falling back to the threat manager's count when that total is 0. The breaches count is a
 * resolved-breach preference. The networks count is the number of network log entries from the
 * last 24 hours. Network log broadcasts and threat events both reach the views through one
 * main-looper handler. License changes re-enable or disable the breach and network tiles together
 * with their click listeners. A top-app listener, added when the view is bound and removed in
 * onDestroy, can start a full device scan before the initial scan has happened.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.identity.utils.storage.IdentityPreferences;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.monitor.MonitorRegistry;
import com.zenrivio.verizon.view.LinearSquareLayout;
import com.zenrivio.verizon.vpn.storageManager.db.NetworkLogStorage;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.quavevex.suite.scan.FullDeviceScanTask;

import java.util.Locale;

/**
 * Dashboard tiles for threats found, breaches addressed and networks protected. Each count is
 * capped at 99 and a plus marker shows beyond that. License changes are observed from onStart to
 * onStop, and network log and threat changes from onResume to onPause.
 */
public class InsightsFragment extends BaseFragment implements LicenseListener {
    private static final String TAG = InsightsFragment.class.getSimpleName();
    private TextView threatsCountView;
    private TextView networkCountView;
    private TextView breachesCountView;
    private TextView insightsTitle;
    private TextView breachesTextView;
    private TextView networksPlusView;
    private TextView breachesPlusView;
    private LinearSquareLayout breachesCountLayout;
    private LinearSquareLayout networkCountLayout;
    private RelativeLayout breachesContainer;
    private RelativeLayout networkContainer;
    private ThreatManager threatManager;
    private TextView networksTextView;
    private NetworkLogStorage vpnStorage;
    private LicenseManager licenseManager;

    /**
     * The handler runs on the main looper, so counts passed in from receivers or listeners update
     * the views on the UI thread. It acts only on what == 1.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message message)
        {
            if (message.what == 1) {
                // Get the Bundle
                Bundle bundle = message.getData();

                // Bundle.getInt returns 0 if the key is missing.
                updateNetworkCount(bundle.getInt("insight_network_protected_count"));
            }
        }
    };

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.fragment_insights;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Storage and the license manager are set up here, and onStart relies on licenseManager,
        // which is safe because onViewCreated runs before onStart.
        vpnStorage = NetworkLogStorage.getInstance(getContext());
        licenseManager = new LicenseManager(getContext());
        bindViews(view);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        licenseManager.addListener(this);
        // Applying the current license state straight away makes the tiles correct without waiting
        // for a change callback.
        onLicenseChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts are refreshed before listening again, so changes made while paused still show.
        updateThreatAndBreachCounts();
        registerNetworkReceiver();
        // threatManager is null when the SDK lookup found nothing, and then threat events are
        // simply not observed.
        if (threatManager != null) {
            threatManager.registerListener(threatListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterNetworkReceiver();
        if (threatManager != null) {
            threatManager.unregisterListener(threatListener);
        }
    }

    /** A threat recorded while the tiles show (an on-access scan's find) is counted at once. */
    private final ThreatManager.ThreatEventListener threatListener = new ThreatManager.ThreatEventListener() {
        @Override
        public void onThreatAdded(com.zenrivio.dsf.scan.core.Threat threat) {
            // A refresh may already be queued when onPause unregisters the listener, so isResumed
            // skips it after pausing.
            messageHandler.post(() -> {
                if (isResumed()) {
                    updateThreatAndBreachCounts();
                }
            });
        }
    };

    @Override
    public void onStop()
    {
        super.onStop();
        licenseManager.removeListener(this);
    }

    @Override
    public void onDestroy() {
        // The listener is added in bindViews on each view creation but removed only here, and the
        // field is cleared afterwards.
        MonitorRegistry.getInstance(getActivity()).removeTopAppListener(topAppListener);
        topAppListener = null;
        super.onDestroy();
    }

    @Override
    public void onLicenseChanged() {
        final Activity activity = getActivity();
        // The runnable touches views, so it is skipped when the activity is finishing or the
        // fragment is detached.
        if (activity != null && !activity.isFinishing() && isAdded()) {
            activity.runOnUiThread(updateStatusRunnable);
        }
        Logger.debug(TAG, "license changed, update the view");
    }

    private void bindViews(View view) {
        insightsTitle  = view.findViewById(R.id.insights_title);
        threatsCountView = view.findViewById(R.id.threats_found_count);
        breachesTextView = view.findViewById(R.id.breaches_addressed_text);
        breachesCountView = view.findViewById(R.id.breaches_addressed_count);
        breachesPlusView = view.findViewById(R.id.ba_plus);
        breachesCountLayout = view.findViewById(R.id.breaches_addressed_count_layout);
        breachesContainer = view.findViewById(R.id.breaches_addressed_container);
        networksTextView = view.findViewById(R.id.networks_protected_text);
        networkCountView = view.findViewById(R.id.network_protected_count);
        networksPlusView = view.findViewById(R.id.np_plus);
        networkCountLayout = view.findViewById(R.id.network_protected_count_layout);
        networkContainer = view.findViewById(R.id.network_protected_container);
        final View threatsFoundContainer = view.findViewById(R.id.threats_found_container);

        // The threats tile is always clickable, unlike the network and breach tiles, whose
        // listeners follow the component config.
        threatsFoundContainer.setOnClickListener(reportClickListener);
        setNetworkProtectionEnabled(MSSComponentConfig.ESAFE_WIFI.isEnabled(getActivity()));
        setIdentityEnabled(MSSComponentConfig.EIDTP.isEnabled(getActivity()));

        threatManager = (ThreatManager) SdkManager.getInstance(getActivity())
                .getSdk("sdk:ThreatMgr");

        MonitorRegistry.getInstance(getActivity()).addTopAppListener(topAppListener, 1);
    }

    private void setNetworkProtectionEnabled(boolean enabled) {
        networksTextView.setEnabled(enabled);
        networkCountView.setEnabled(enabled);
        networksPlusView.setEnabled(enabled);
        networkCountLayout.setEnabled(enabled);
        networkContainer.setOnClickListener(enabled ? safeWifiClickListener : null);
        networkContainer.setClickable(enabled);
        // Focusable stays true in both states; only the click listener and clickability follow the
        // enabled flag.
        networkContainer.setFocusable(true);
    }

    private void setIdentityEnabled(boolean enabled) {
        breachesTextView.setEnabled(enabled);
        breachesCountView.setEnabled(enabled);
        breachesPlusView.setEnabled(enabled);
        breachesCountLayout.setEnabled(enabled);
        breachesContainer.setOnClickListener(enabled ? breachHistoryClickListener : null);
        breachesContainer.setClickable(enabled);
        breachesContainer.setFocusable(true);
    }

    MonitorRegistry.TopAppListener topAppListener = new MonitorRegistry.TopAppListener() {

        @Override
        public boolean onTopAppChanged(MonitorRegistry.TopAppInfo topApp) {
            final Context context = getActivity();

            // A scan starts only if the initial scan is neither completed nor triggered and a
            // non-empty foreground package other than this app or the package installer appears.
            // Each such change starts a new FullDeviceScanTask until settings report the scan
            // triggered or completed.
            if (!SettingsStore.getInstance(getActivity()).isInitialScanCompleted() && !SettingsStore.getInstance(getActivity()).isInitialScanTriggered() && topApp != null && !TextUtils.isEmpty(topApp.packageName) &&
                    !topApp.packageName.equals(context.getPackageName()) && !topApp.packageName.equalsIgnoreCase("com.google.android.packageinstaller")) {

                FullDeviceScanTask fullDevScanTask = new FullDeviceScanTask(getActivity());
                fullDevScanTask.start();
            }
            // It always returns false, whatever it did.
            return false;
        }
    };


    private  View.OnClickListener breachHistoryClickListener= new View.OnClickListener() {
        public void onClick(View v) {
            if (MSSComponentConfig.EIDTP.isEnabled(getActivity())) {
                // Only a stored identity status of 2 opens breach history; any other value
                // broadcasts the unenrolled-banner request instead.
                boolean idtpActive = IdentityStorage.getInstance(getContext()).getIdtpStatus() == 2;

                if (idtpActive) {
                    Intent intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ACTIVITY.getIntentObj(getContext());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    broadcastIdentityBanner();
                }
            }
        }
    };

    private void updateThreatAndBreachCounts() {
        long threatsFoundCount;
        threatsFoundCount = SettingsStore.getInstance(getActivity()).getAllThreatsFound();
        // When the stored total is 0 but the threat manager reports, say, 5 threats, 5 is shown
        // and saved under "AllThreatsFound". Later reads then use the stored value.
        if(0 == threatsFoundCount) {
            if ( threatManager != null && threatManager.getThreatCount() > 0) {
                threatsFoundCount = threatManager.getThreatCount();

                SettingsStore.getInstance(getActivity()).setLong("AllThreatsFound", threatManager.getThreatCount());
            }
        }

        // The plus marker is decided before capping. For example, 150 shows "99" with the marker,
        // and 7 shows "07" without it. The content description uses the capped number.
        getView().findViewById(R.id.tr_plus).setVisibility(threatsFoundCount > 99 ? View.VISIBLE : View.GONE);
        threatsFoundCount = Math.min(threatsFoundCount, 99);

        threatsCountView.setText(String.format(Locale.ENGLISH,  "%02d", threatsFoundCount));
        threatsCountView.setContentDescription(threatsFoundCount + "");

        // Defaults to 0 when the preference was never written.
        int breachesResolved = IdentityPreferences.getInt(getContext(), "dws_resolved_breach_count", 0);

        getView().findViewById(R.id.ba_plus).setVisibility(breachesResolved > 99 ? View.VISIBLE : View.GONE);
        breachesResolved = Math.min(breachesResolved, 99);

        breachesCountView.setText(String.format(Locale.ENGLISH,  "%02d", breachesResolved));
        breachesCountView.setContentDescription(breachesResolved + "");



        // 24*60*60*1000 is 86,400,000 ms, which fits in int arithmetic before being widened and
        // subtracted from the current time.
        long startTime = System.currentTimeMillis() - (24*60*60*1000);
        int logsCount = vpnStorage.getLogCountSince(startTime);
        updateNetworkCount(logsCount);


    }

    /**
     * getView can be null when a queued handler message arrives after the view is destroyed, so
     * the update is skipped then.
     */
    private void updateNetworkCount(int logsCount) {
        if(getView() != null) {
            getView().findViewById(R.id.np_plus).setVisibility(logsCount > 99 ? View.VISIBLE : View.GONE);
            logsCount = Math.min(logsCount, 99);

            networkCountView.setText(String.format(Locale.ENGLISH, "%02d", logsCount));
            networkCountView.setContentDescription(logsCount + "");
        }
    }

    private  View.OnClickListener reportClickListener= new View.OnClickListener() {
        public void onClick(View v) {
            openActivityReport(true);
        }
    };

    private View.OnClickListener safeWifiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The config is checked again at click time because it may have changed since the
            // listener was attached.
            if (MSSComponentConfig.ESAFE_WIFI.isEnabled(getActivity())) {
                final Intent intent = QuaveVexIntents.SAFE_WIFI_NETWORK_ACTIVITY.getIntentObj(getActivity());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                AnalyticsEvents.trackEvent(getContext().getApplicationContext(), VZGAEvent.VPN_ACTIVITY_ACTION_SELECTED,
                        getString(R.string.dashboard_click),
                        getString(com.zenrivio.verizon.vpn.R.string.safe_wifi_vpn_activity_label),
                        getString(com.zenrivio.verizon.vpn.R.string.safe_wifi_vpn_screen_label));
            }
        }
    };

    private void registerNetworkReceiver() {
        // LocalBroadcastManager delivers only broadcasts sent within this process on the
        // "NETWORK_LOG_CHANGED" action.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(networkLogReceiver,
                new IntentFilter("NETWORK_LOG_CHANGED"));
    }

    private void unregisterNetworkReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(networkLogReceiver);
    }

    /**
     * One runnable instance is reused for every license change and applies both tile states from
     * the current config.
     */
    private final Runnable updateStatusRunnable = new Runnable() {
        public void run() {
            setNetworkProtectionEnabled(MSSComponentConfig.ESAFE_WIFI.isEnabled(getActivity()));
            setIdentityEnabled(MSSComponentConfig.EIDTP.isEnabled(getActivity()));
        }
    };

    private void broadcastIdentityBanner()
    {
        if (Logger.isLoggable(TAG, 3)) {
            Logger.debug(TAG, "Broadcast show identity banner");
        }
        Intent intent=new Intent("BREACHES_ADDRESSED_IDENTITY_UNENROLLED");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public View getBreachesCountView() {
        return breachesCountView;
    }

    public View getThreatsCountView() {
        return threatsCountView;
    }

    public View getNetworksTextView() {
        return networksTextView;
    }

    public View getInsightsTitle() {
        return insightsTitle;
    }

    private void sendActivityReportAnalytics() {
        AnalyticsEvents.trackEvent(getActivity().getApplicationContext(),
                VZGAEvent.ACTIVITY_REPORT_FEATURE_SELECTED,
                getString(R.string.dashboard_click),
                null,
                getString(R.string.application_dashboard_report));
    }
    /**
     * The intent is limited to this app's own package, opens in a new task and carries isHistory;
     * the only caller passes true.
     */
    private void openActivityReport(boolean isHistory) {
        Intent intent = new Intent("mcafee.intent.action.actr");
        intent.setPackage(getContext().getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key_launch_history", isHistory);
        startActivity(intent);

        sendActivityReportAnalytics();

        Analytics mAnalytics = new Analytics();
        mAnalytics.trackScreen(getActivity(), "Activity Report");
    }

    private BroadcastReceiver networkLogReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The count is read when the broadcast arrives and handed over as message 1 in a
            // bundle, and handleMessage applies it to the view.
            Message msg = messageHandler.obtainMessage(1);
            Bundle bundle = new Bundle();
            long startTime = System.currentTimeMillis() - (24*60*60*1000);
            bundle.putInt("insight_network_protected_count", vpnStorage.getLogCountSince(startTime));
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    };
}
