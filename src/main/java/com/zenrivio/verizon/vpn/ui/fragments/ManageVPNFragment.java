/*
 * Drives the screen that starts and stops the VPN through VpnManager and mirrors its state: the
 * connect image, status texts, the current network name with a trusted mark, and the received and
 * sent byte counters. On each resume it reads the VPN state, checks it against the active network
 * type and the flags in VpnStorage, starts a 5-second traffic poll when connected, and registers
 * local failure receivers that onPause removes again. A tap on either image is routed by network
 * type, and on Wi-Fi the current VPNState decides between start and stop. Results come back
 * through the start, stop and state-listener callbacks, which update VpnStorage, SettingsStore,
 * analytics and the views.
 */
package com.zenrivio.verizon.vpn.ui.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.AnalyticsHelper;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.android.vpn.exception.GetPlanStatusException;
import com.zenrivio.android.vpn.exception.SDKException;
import com.zenrivio.android.vpn.exception.StartVPNException;
import com.zenrivio.android.vpn.exception.StopVPNException;
import com.zenrivio.android.vpn.result.callback.GetPlanStatusCallback;
import com.zenrivio.android.vpn.result.callback.StartVPNCallback;
import com.zenrivio.android.vpn.result.callback.StopVPNCallback;
import com.zenrivio.android.vpn.result.data.RemainingTraffic;
import com.zenrivio.android.vpn.result.data.ServerCredentials;
import com.zenrivio.android.vpn.result.data.VPNState;
import com.zenrivio.android.vpn.result.listener.VpnStateListener;
import com.zenrivio.dialog.ConfirmationListener;
import com.zenrivio.dialog.PrimaryAlertDialog;
import com.zenrivio.dialog.PrimaryDialogItem;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.verizon.rating.AppRatingPrompt;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.vpn.R;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.verizon.vpn.storageManager.helper.ScannedWiFi;
import com.zenrivio.verizon.vpn.ui.prompt.ConnectionPrompt;
import com.zenrivio.verizon.vpn.utils.LocationUtils;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wsstorage.SettingsStore;

import java.text.DecimalFormat;

public class ManageVPNFragment extends Fragment implements View.OnClickListener, StartVPNCallback, StopVPNCallback,
        VpnStateListener {

    // PollTask for calling GetPlanStatus
    private static Runnable trafficPollTask;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * initialises this class; the poll task reschedules itself here every 5000 ms.
     */
    private static Handler handler = new Handler();
    private static final String tag = ManageVPNFragment.class.getSimpleName();
    private VpnManager vpnManager;
    private Context context;
    private ImageView notConnectedImage, connectedImage;
    private ProgressDialog progressDialog;
    private VpnStorage vpnPreferences;
    private TextView connectionStatusText, changeStatusText, startText,
            stopText, networkNameTitle, networkConnectedText, incomingDataText, outgoingDataText, trustedText;
    /**
     * Set on each tap of a connect image; the next connected or disconnected view update moves
     * accessibility focus to the visible image and clears the flag, so automatic updates from
     * resume or the state listener move no focus.
     */
    private boolean connectRequested;
    private CoachmarkDialog coachmarkDialog;
    /**
     * Created in onAttach and again in onCreateView; the instance from onCreateView is the one
     * registered, and onDestroyView sets the field to null once it is unregistered so onDestroy
     * skips it.
     */
    private NetworkChangeReceiver networkReceiver;

    /**
     * Caches the context and the VpnManager and VpnStorage singletons for later callbacks; one
     * ProgressDialog is built per attach and reused by every start, stop, permission and dialog
     * flow.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        vpnManager = VpnManager.getInstance(context);
        vpnPreferences = VpnStorage.getInstance(context);
        networkReceiver = new NetworkChangeReceiver();
        progressDialog = new ProgressDialog(context, R.style.full_screen_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manage_vpn_screen, container, false);
        bindViews(view);
        // Registered on the context with the framework connectivity action, not on
        // LocalBroadcastManager, so the system delivers it, and onPause does not remove it.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkChangeReceiver();
		// Network changes only refresh the network label; they never start or stop the VPN. It is
		// unregistered in onDestroyView.
		context.registerReceiver(networkReceiver, filter);
        return view;
    }

    /**
     * Both images use this fragment as click listener, and onClick tells them apart by id.
     */
    private void bindViews(View view) {
        connectionStatusText = view.findViewById(R.id.vpn_connection_status_text);
        changeStatusText = view.findViewById(R.id.vpn_change_status_text);
        startText = view.findViewById(R.id.vpn_start_text);
        stopText = view.findViewById(R.id.vpn_stop_text);
        notConnectedImage = view.findViewById(R.id.vpn_not_connected_image);
        connectedImage = view.findViewById(R.id.vpn_connected_image);
        notConnectedImage.setOnClickListener(this);
        connectedImage.setOnClickListener(this);
        networkNameTitle = view.findViewById(R.id.network_name_title);
        trustedText = view.findViewById(R.id.trusted_text);
        networkConnectedText = view.findViewById(R.id.network_connected);
        incomingDataText = view.findViewById(R.id.incoming_data);
        outgoingDataText = view.findViewById(R.id.outgoing_data);
        // Non-cancelable and full screen with a transparent window, so while it shows it blocks
        // taps on the whole screen until a view update or dialog dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

    }

    /**
     * Draws the views from the current VPN state before onResume checks that state against the
     * network.
     */
    @Override
    public void onStart() {
        super.onStart();
        refreshUi();
        if(Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "onStart called");
        }
    }

    /**
     * Listener, receivers and polling set up here are undone in onPause, so SDK updates and
     * failure broadcasts only reach the views while the screen is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        vpnManager.addVpnStateListener(this);
        // One immediate traffic fetch refreshes the counters in any state; the repeating poll
        // started below runs only while CONNECTED.
        vpnManager.getPlanStatus(planStatusCallback);

        // The state is read once and the same value is used for the network check, even if the SDK
        // changes state while refreshUi runs.
        final VPNState vpnStatus = VpnManager.getInstance(context).getVpnState();
        refreshUi();
        // Runs after refreshUi, so a start or stop triggered by the network check can replace what
        // refreshUi just drew.
        updateNetworkState(vpnStatus);

        startTrafficPolling();

        registerReceivers();

        showCoachmarkIfNeeded();
    }
    /**
     * Update VPN state ie start or stop VPN SDK based on network.
     */
    private void updateNetworkState(final VPNState vpnStatus) {
        boolean protectUnknownWifi = VpnStorage.getInstance(context).isProtectUnknownWifiEnabled();
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "User has set protect unknown wifi on " + protectUnknownWifi);
            Logger.debug(tag, "Is VPN already started " + vpnManager.isVpnStarted());
            Logger.debug(tag, "did the subscription change " + vpnPreferences.isSubscriptionChanged());
            Logger.debug(tag, "was VPN connected previously " + vpnPreferences.wasVpnConnected());
        }
        // A null ConnectivityManager skips the whole check and leaves the views as refreshUi drew
        // them.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                if (Logger.isLoggable(tag, Log.DEBUG))
                    Logger.debug(tag, "VPN Status on Resume when network connected " + vpnStatus);
                // Only mobile data and Wi-Fi are handled; any other active network type matches no
                // case and changes nothing.
                switch (netInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        if (Logger.isLoggable(tag, Log.DEBUG))
                            Logger.debug(tag, "Network is mobile data" + vpnStatus);
                        // Mobile data always tears down the VPN: disconnect, clear the stored
                        // connected flag, show the disconnected view and stop polling; WifiHelper
                        // hears of the stop only when isProtectionEnabled is true.
                        vpnManager.disconnect();
                        vpnPreferences.setVpnConnected(false);
                        showDisconnectedState();
                        stopTrafficPolling();
                        if (isProtectionEnabled()) {
                            WifiHelper.getInstance(context).onVpnStopped();
                        }
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        // Polling is stopped when the SDK reports not started; a resume below can
                        // start it again through vpnStateChanged.
                        if (!vpnManager.isVpnStarted()) {
                            stopTrafficPolling();
                        }
                        // After a subscription change the VPN resumes when unknown Wi-Fi
                        // protection is on or it was connected before; this path does not check
                        // the trusted list.
                        if (vpnPreferences.isSubscriptionChanged()) {
                            if (protectUnknownWifi || vpnPreferences.wasVpnConnected()) {
                                resumeVpnState(vpnStatus);
                            }
                        } else {
                            // Without a subscription change there are three cases: idle and not
                            // started shows disconnected, started and previously connected
                            // resumes, and previously connected with unknown Wi-Fi protection
                            // resumes only off the trusted list. For example, wasVpnConnected
                            // true, protection on and the SSID trusted leaves the VPN alone.
                            if (vpnStatus == VPNState.IDLE && !vpnManager.isVpnStarted()) {
                                showDisconnectedState();
                            } else if (vpnManager.isVpnStarted() && vpnPreferences.wasVpnConnected()) {
                                resumeVpnState(vpnStatus);
                            } else if (vpnPreferences.wasVpnConnected() && protectUnknownWifi){
                                if (!isTrustedNetwork(context,LocationUtils.getWifiSsid(context))) {
                                    resumeVpnState(vpnStatus);
                                }
                            }
                        }
                        break;
                }
            } else {
                if (Logger.isLoggable(tag, Log.DEBUG))
                    Logger.debug(tag, "Network not available" + vpnStatus);
                // No connected network gets the same teardown as mobile data.
                vpnManager.disconnect();
                vpnPreferences.setVpnConnected(false);
                showDisconnectedState();
                stopTrafficPolling();
                if (isProtectionEnabled()) {
                    WifiHelper.getInstance(context).onVpnStopped();
                }
            }
        }
    }


    /**
     * Resume vpn state as before connection to new network was changed if user has set protect unknown wifi flag.
     */
    private void resumeVpnState(final VPNState vpnStatus) {
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "Resuming vpn state as before" + vpnStatus);
        }
        // IDLE or UNKNOWN starts only when the SDK has not started; ERROR calls stopVpn; PAUSED or
        // CONNECTING calls startVpn even if started; CONNECTED, DISCONNECTING and other states do
        // nothing.
        switch (vpnStatus) {
            case IDLE:
            case UNKNOWN:
                if (!vpnManager.isVpnStarted()) {
                    progressDialog.show();
                    startVpn();
                }
                break;
            case ERROR:
                stopVpn();
                break;
            case PAUSED:
            case CONNECTING:
                startVpn();
                break;
            default:
                //no-op
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        vpnManager.removeVpnStateListener(this);
        unregisterReceivers();
        // No getPlanStatus calls run while the screen is not in front; onResume starts the poll
        // again.
        stopTrafficPolling();
    }

    @Override
    public void onDestroyView() {
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
            // Cleared so that onDestroy, which tests the same field, does not unregister the
            // receiver a second time.
            networkReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The field is only non-null here when onDestroyView did not clear it; the receiver is
        // then unregistered through the activity.
        if (getActivity() != null && networkReceiver != null){
            getActivity().unregisterReceiver(networkReceiver);
        }
        super.onDestroy();
    }

    /**
     * Update UI components
     */
    private void refreshUi() {
        updateNetworkInfo();

        // The counters first show the last values the plan-status callback stored, so they are
        // filled before a fresh fetch returns.
        incomingDataText.setText(formatBytes(vpnPreferences.getBytesReceived()));
        outgoingDataText.setText(formatBytes(vpnPreferences.getBytesSent()));

        // The connection prompt is shown only in the IDLE or CONNECTED branch when the SDK has not
        // started.
        ConnectionPrompt connectionPrompt = new ConnectionPrompt(context);
        final VPNState vpnStatus = vpnManager.getVpnState();
        // IDLE and CONNECTED are treated alike, and the SDK's started flag decides; ERROR,
        // DISCONNECTING and UNKNOWN show disconnected; CONNECTING leaves the views as they are so
        // the progress dialog stays up.
        switch (vpnStatus) {
            case IDLE:
            case CONNECTED:
                if (!vpnManager.isVpnStarted()) {
                    showDisconnectedState();
                    connectionPrompt.show();
                } else {
                    if (isVpnConnected()) {
                        showConnectedState();
                    } else {
                        // Started in the SDK but not marked connected in VpnStorage: the VPN is
                        // disconnected so the SDK and storage agree.
                        vpnManager.disconnect();
                        showDisconnectedState();
                    }

                }
                break;
            case ERROR:
            case DISCONNECTING:
            case UNKNOWN:
                showDisconnectedState();
                break;
            case CONNECTING:
                break;
            default:
                //no-op
        }
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "Current state " + vpnStatus);
        }
    }

    /**
     * Reads the stored flag that the start, stop and network paths write, not the SDK's own state;
     * refreshUi compares it with isVpnStarted.
     */
    private boolean isVpnConnected() {
        VpnStorage vpnStorage = VpnStorage.getInstance(context.getApplicationContext());
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "VPN Connected Status" + vpnStorage.isVpnConnected());
        }
        return vpnStorage.isVpnConnected();
    }

    /**
     * Receives VPN_PURCHASE_PLAN_FAILURE, registered only between onResume and onPause. The guard
     * skips the views when the fragment is detached or its activity is finishing or destroyed,
     * since showErrorDialog needs the child fragment manager.
     */
    private BroadcastReceiver purchaseFailureReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && isAdded() && !getActivity().isDestroyed()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            showErrorDialog();
                        }
                    }
                });

            }
        }
    };

    /**
     * Same handling as purchaseFailureReceiver, for VPN_START_PLAN_FAILURE.
     */
    private BroadcastReceiver startFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && isAdded() && !getActivity().isDestroyed()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            showErrorDialog();
                        }
                    }
                });
            }
        }
    };


    /**
     * Handle click events
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Both images take the same path; handleConnectClick picks start or stop from the VPN
        // state, not from which image was tapped.
        if (id == R.id.vpn_not_connected_image || id == R.id.vpn_connected_image) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    // Mobile data shows a dialog and never starts the VPN; other network types
                    // match no case, so the tap does nothing.
                    switch (netInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            showCellularDialog();

                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            handleConnectClick(id);
                            break;
                    }
                } else {
                    showNoInternetDialog();
                }
            }
        }
    }

    /**
     * Handle Connect Click
     */
    private void handleConnectClick(int id) {
        // Announce disconnecting to talk back
        if (id != R.id.vpn_not_connected_image) {
            // A tap on any image other than the not-connected one is announced to TalkBack as a
            // disconnect.
            notConnectedImage.announceForAccessibility(getString(R.string.accessibility_disconnecting_from_vpn));
        }
        // Lets the next connected or disconnected view update move accessibility focus to the
        // image.
        connectRequested = true;

        if (vpnManager.hasVpnPermission()) {
            progressDialog.show();
            final VPNState vpnStatus = vpnManager.getVpnState();
            if (Logger.isLoggable(tag, Log.DEBUG)) {
                Logger.debug(tag, "handle Connect VPN Button Click" + vpnStatus);
            }
            // IDLE or UNKNOWN goes by the started flag, e.g. IDLE with isVpnStarted true calls
            // stopVpn; CONNECTED, ERROR and DISCONNECTING stop; CONNECTING and PAUSED start; other
            // states leave the progress dialog up.
            switch (vpnStatus) {
                case IDLE:
                case UNKNOWN:
                    if (!vpnManager.isVpnStarted()) {
                        startVpn();
                    } else {
                        stopVpn();
                    }
                    break;
                case CONNECTED:
                case ERROR:
                case DISCONNECTING:
                    stopVpn();
                    break;
                case CONNECTING:
                case PAUSED:
                    startVpn();
                    break;
                default:
                    //no-op
            }
        } else {
            // Without VPN permission the start goes through connectWithPermission, and the
            // progress dialog blocks taps while that request runs.
            progressDialog.show();
            // User has not given permission yet
            connectWithPermission();
        }
    }

    /*
    Show UI for disconnected state
     */
    private void showDisconnectedState() {
        // Skipped when the fragment is detached or its activity is finishing, so callbacks that
        // arrive after the screen closes do not touch the views.
        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Delayed by 3000 ms: the progress dialog and old views stay for 3 seconds,
                    // and whatever showConnectedState draws in that window is replaced when this
                    // runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // SettingsStore is written here as well, so the stored VPN-enabled
                            // flag follows what the screen shows.
                            SettingsStore.getInstance(context).setVpnEnabled(false);
                            progressDialog.dismiss();
                            connectionStatusText.setText(R.string.vpn_not_protected);
                            changeStatusText.setText(R.string.start_mobile_vpn);
                            startText.setVisibility(View.VISIBLE);
                            stopText.setVisibility(View.GONE);
                            notConnectedImage.setVisibility(View.VISIBLE);
                            connectedImage.setVisibility(View.GONE);
                            //Move focus to img for talkback
                            if (connectRequested) {
                                // After a user tap only, focus moves to the start image and
                                // TalkBack announces that the feature is off; the flag is then
                                // cleared so later automatic updates stay silent.
                                notConnectedImage.requestFocus();
                                notConnectedImage.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                notConnectedImage.announceForAccessibility(context.getString(R.string.safe_wifi_off));
                                connectRequested = false;
                            }
                        }
                    }, 3000);
                }
            });
        }
    }

    /*
        Show UI for connected state
     */
    private void showConnectedState() {
        // Same attachment guard as showDisconnectedState, but the views change at once with no
        // delay.
        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SettingsStore.getInstance(context).setVpnEnabled(true);
                    progressDialog.dismiss();
                    connectionStatusText.setText(R.string.vpn_protected);
                    changeStatusText.setText(R.string.stop_mobile_vpn);
                    startText.setVisibility(View.GONE);
                    stopText.setVisibility(View.VISIBLE);
                    notConnectedImage.setVisibility(View.GONE);
                    connectedImage.setVisibility(View.VISIBLE);
                    //Move focus to img for talkback
                    if (connectRequested) {
                        // Moves TalkBack focus only after a user tap, then clears the flag.
                        connectedImage.requestFocus();
                        connectedImage.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        connectRequested = false;
                    }
                    // Every connected view update, including those from resume and from the state
                    // listener, calls showIfNeeded on a new rating prompt.
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {

                        Logger.debug(tag, "AppReviewRating call");
                        AppRatingPrompt rateDialog = new AppRatingPrompt(activity);
                        rateDialog.showIfNeeded();
                    }
                    }
            });
        }
    }

    /** Starts the VPN SDK **/
    private void startVpn() {
        progressDialog.show();
        // Every start records this analytics event, including the automatic starts from
        // resumeVpnState, since all of them go through this method.
        String appLabel = getString(R.string.safe_wifi_vpn_manual_connection_selected_label);
        trackEvent(VZGAEvent.VPN_MANUAL_CONNECTION_SELECTED, null, appLabel, null, getString(R.string.safe_wifi_feature_screen_label));
        // The result comes back through success(ServerCredentials) or failure(StartVPNException)
        // on this fragment.
        vpnManager.startVpn(LocationUtils.getVpnLocation(context), this);
    }

    /** Stops the VPN SDK **/
    private void stopVpn() {
        progressDialog.show();
        String appLabel = getString(R.string.safe_wifi_vpn_manual_disconnection_selected_label);
        trackEvent(VZGAEvent.VPN_MANUAL_DISCONNECTION_SELECTED, null, appLabel, null, getString(R.string.safe_wifi_feature_screen_label));
        // The result comes back through complete() or failure(StopVPNException) on this fragment.
        vpnManager.stopVpn(this);
    }

    /**
     * Starts the VPN when the user has not granted the VPN permission yet
     **/
    private void connectWithPermission() {
        progressDialog.show();
        String appLabel = getString(R.string.safe_wifi_vpn_manual_connection_selected_label);
        trackEvent(VZGAEvent.VPN_MANUAL_CONNECTION_SELECTED, null, appLabel, null, getString(R.string.safe_wifi_feature_screen_label));
        // Passes this fragment as callback, so the outcome arrives through the same success and
        // failure methods as startVpn.
        vpnManager.startVpnWithPermission(LocationUtils.getVpnLocation(context), this);
    }

    /**
     * Show vpn server issue error dialog
     **/
    private void showErrorDialog() {
        // The OK button only logs; setCancelable(false) keeps back presses and outside taps from
        // closing it, and the progress dialog is dismissed so it does not cover the error.
        PrimaryAlertDialog primaryAlertDialog = PrimaryAlertDialog.newInstance(new PrimaryDialogItem(
                getString(R.string.safe_wifi_vpn_error),
                getString(R.string.ok_string), R.drawable.ic_alert, context.getResources().getColor(R.color.text_emphatic_on_dark)), new ConfirmationListener() {
            @Override
            public void onPositiveButtonClick() {
                if(Logger.isLoggable(tag, Log.DEBUG)) {
                    Logger.debug(tag, "Some issue on Safe-wifi, try again");
                }
            }
        });
        primaryAlertDialog.show(getChildFragmentManager(), "Some issue on Safe-wifi");
        primaryAlertDialog.setCancelable(false);
        progressDialog.dismiss();
    }

    /**
     * Show dialog on cellular network
     **/
    private void showCellularDialog() {
        String appName = context.getString(R.string.app_name);
        // Shown when the tap finds mobile data; the app name is put into the message and the close
        // button only logs.
        PrimaryAlertDialog primaryAlertDialog = PrimaryAlertDialog.newInstance(new PrimaryDialogItem(
                getString(R.string.on_cellular_lte, appName),
                getString(R.string.close), R.drawable.ic_alert, context.getResources().getColor(R.color.text_emphatic_on_dark)), new ConfirmationListener() {
            @Override
            public void onPositiveButtonClick() {
                if (Logger.isLoggable(tag, Log.DEBUG)) {
                    Logger.debug(tag, "On Verizon Network no VPN");
                }
            }
        });
        primaryAlertDialog.show(getChildFragmentManager(), "Show dialog");
        primaryAlertDialog.setCancelable(false);
        progressDialog.dismiss();
    }

    /**
     * Show dialog If no network is available
     */
    protected void showNoInternetDialog() {
        // Shown when the tap finds no connected network, with the same non-cancelable pattern and
        // progress dismissal as the other dialogs.
        PrimaryAlertDialog primaryAlertDialog = PrimaryAlertDialog.newInstance(new PrimaryDialogItem(
                getString(R.string.no_internet_connection),
                getString(R.string.ok_string), R.drawable.ic_alert, context.getResources().getColor(R.color.text_emphatic_on_dark)), new ConfirmationListener() {
            @Override
            public void onPositiveButtonClick() {
                if (Logger.isLoggable(tag, Log.DEBUG)) {
                    Logger.debug(tag, "No internet connection");
                }

            }
        });
        primaryAlertDialog.show(getChildFragmentManager(), "Show no internet dialog");
        primaryAlertDialog.setCancelable(false);
        progressDialog.dismiss();
    }

    /**
     * Get VPN start result
     *
     * @param serverCredentials Object of ServerCredentials
     */
    @Override
    public void success(final ServerCredentials serverCredentials) {
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "VPN started successfully");
        }
        String appLabel = context.getString(R.string.safe_wifi_vpn_success_label);
        trackEvent(VZGAEvent.VPN_STARTED_STATUS, null, appLabel, null, context.getString(R.string.safe_wifi_feature_screen_label));
        // onVpnStarted writes SettingsStore, tells WifiHelper and broadcasts VPN_START_SUCCESS
        // before the storage flags below change.
        onVpnStarted();

        // Marks the subscription change as handled and stores that the VPN is and was connected;
        // updateNetworkState and refreshUi read these flags on the next resume.
        vpnPreferences.setSubscriptionChanged(false);
        vpnPreferences.setWasVpnConnected(true);
        vpnPreferences.setVpnConnected(true);

        int vpnConnectedCount = vpnPreferences.getVpnConnectedCount();
        boolean subscriptionChangedNeverConnected = vpnPreferences.isSubscriptionChangedNeverConnected();

        // The count rises only when the never-connected flag is false; e.g. 3 with the flag false
        // becomes 4, with it true stays 3. The flag is then cleared, so the next success counts.
        if (!subscriptionChangedNeverConnected){
            ++vpnConnectedCount;
        }

        vpnPreferences.setSubscriptionChangedNeverConnected(false);
        vpnPreferences.setVpnConnectedCount(vpnConnectedCount);

        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "vpn connected for " + vpnConnectedCount);
            Logger.debug(tag, "Should we show rate us dialog " + vpnPreferences.shouldShowRateUsDialog());
        }

        // The connected view comes last, after the stored flags are already set.
        showConnectedState();
    }

    /**
     * Get VPN start error
     *
     * @param startVPNException Object of StartVPNException
     */
    @Override
    public void failure(final StartVPNException startVPNException) {
        if (Logger.isLoggable(tag, Log.ERROR)) {
            Logger.e(tag, "Failure starting VPN: " + (startVPNException != null ? startVPNException.getErrorMessage() : "Exception is null"));
        }
        // Analytics run only when an exception is given; the flag reset and error dialog below run
        // even for null.
        if (startVPNException != null) {
            String appLabel = context.getString(R.string.safe_wifi_vpn_failure_label);
            trackEvent(VZGAEvent.VPN_STARTED_STATUS, null, appLabel, startVPNException.getErrorMessage(), context.getString(R.string.safe_wifi_feature_screen_label));
            AnalyticsEvents.trackEvent(context, VZGAEvent.VPN_ERROR_EVENT, null, context.getString(R.string.analytics_safe_wifi_vpn_error, startVPNException.getErrorCode()), context.getString(R.string.safe_wifi_home_screen_label));
        }
        // With all three flags cleared, the next resume on Wi-Fi without a subscription change
        // takes no resume branch in updateNetworkState.
        vpnPreferences.setSubscriptionChanged(false);
        vpnPreferences.setWasVpnConnected(false);
        vpnPreferences.setVpnConnected(false);
        showDisconnectedState();

        // showDisconnectedState dismisses the progress dialog only after 3 seconds, so it is
        // dismissed here at once and the error dialog shown.
        if (getActivity() != null && isAdded() && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        showErrorDialog();
                    }
                }
            });
        }
    }

    /**
     * Get VPN stop result
     */
    @Override
    public void complete() {
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "VPN stopped successfully");
        }

        // Only update when the activity is still usable.
        if (getActivity() != null && isAdded() && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            String appLabel = getString(R.string.safe_wifi_vpn_success_label);
            trackEvent(VZGAEvent.VPN_STOPPED_STATUS, null, appLabel, null, getString(R.string.safe_wifi_feature_screen_label));
            // All of this runs only when the activity is usable, so a stop that completes after
            // the screen closed leaves the stored flags and SettingsStore as they were.
            onVpnStopped();
            vpnPreferences.setWasVpnConnected(false);
            vpnPreferences.setVpnConnected(false);
            showDisconnectedState();
        }
    }

    /**
     * Get VPN Stop error
     *
     * @param stopVPNException Object of StopVPNException
     */
    @Override
    public void failure(final StopVPNException stopVPNException) {
        if (Logger.isLoggable(tag, Log.ERROR)) {
            Logger.e(tag, "Failure stopping VPN");
        }
        if (stopVPNException != null) {
            String appLabel = context.getString(R.string.safe_wifi_vpn_failure_label);
            trackEvent(VZGAEvent.VPN_STOPPED_STATUS, null, appLabel, stopVPNException.getErrorMessage(), context.getString(R.string.safe_wifi_feature_screen_label));
            AnalyticsEvents.trackEvent(context, VZGAEvent.VPN_ERROR_EVENT, null, context.getString(R.string.analytics_safe_wifi_vpn_error, stopVPNException.getErrorCode()), context.getString(R.string.safe_wifi_home_screen_label));

        }

        // The stored flags are cleared and the disconnected view shown whether or not the
        // exception is null.
        vpnPreferences.setWasVpnConnected(false);
        vpnPreferences.setVpnConnected(false);

        showDisconnectedState();

        if (getActivity() != null && isAdded() && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        showErrorDialog();
                    }
                }
            });
        }
    }
    /**
     * Get VPN state result
     *
     * @param vpnState States returned by the VPN SDK
     */
    @Override
    public void vpnStateChanged(VPNState vpnState) {
        // IDLE picks the view by the started flag; ERROR and DISCONNECTING show disconnected and
        // stop polling; CONNECTING shows the progress dialog; CONNECTED shows connected and starts
        // polling. PAUSED and other states are ignored.
        switch (vpnState) {
            case IDLE:
                if (!vpnManager.isVpnStarted()) {
                    stopTrafficPolling();
                    showDisconnectedState();
                } else {
                    // IDLE while started shows the connected view but does not start polling; only
                    // the CONNECTED case does.
                    showConnectedState();
                }
                break;
            case ERROR:
                showDisconnectedState();
                stopTrafficPolling();
                break;
            case CONNECTING:
                // show progress bar
                progressDialog.show();
                break;
            case DISCONNECTING:
                showDisconnectedState();
                stopTrafficPolling();
                if (Logger.isLoggable(tag, Log.DEBUG)) {
                    Logger.debug(tag, "clear traffic stats callback as vpn is disconnected");
                }
                break;
            case CONNECTED:
                // hide progress bar
                showConnectedState();
                // startTrafficPolling reads the state again from VpnManager and schedules the task
                // only if it is still CONNECTED.
                startTrafficPolling();
                if (Logger.isLoggable(tag, Log.DEBUG)) {
                    Logger.debug(tag, "get traffic stats via getplan callback as VPN is connected");
                }
                break;

            default:
                //no-op
        }
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "Vpn State Listener in ManageFragment success" + vpnState);
        }
    }

    /**
     * Get VPN state Errors
     * Errors that can occur during VPN Connection
     *
     * @param sdkException Object of SDKException
     */
    @Override
    public void vpnError(SDKException sdkException) {
        if (Logger.isLoggable(tag, Log.ERROR)) {
            Logger.e(tag, "Vpn State Listener error" + sdkException.getErrorMessage() + " : " + sdkException.getErrorCode());
        }
        // Only logs and sends analytics; the views and stored flags are left to vpnStateChanged
        // and the start and stop callbacks.
        AnalyticsEvents.trackEvent(context, VZGAEvent.VPN_ERROR_EVENT, null, getString(R.string.analytics_safe_wifi_vpn_error), getString(R.string.safe_wifi_home_screen_label));
    }

    /**
     * Get VPN statistics
     * Shows and stores the received and sent bytes of the VPN connection
     */
    private GetPlanStatusCallback planStatusCallback = new GetPlanStatusCallback() {

        @Override
        public void success(final RemainingTraffic remainingTraffic) {
            // The views are written on the UI thread only while attached; the byte counts are also
            // saved to VpnStorage so refreshUi can show them before the next fetch.
            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        incomingDataText.setText(formatBytes(remainingTraffic.getTrafficStats().getBytesRx()));
                        vpnPreferences.setBytesReceived(remainingTraffic.getTrafficStats().getBytesRx());
                        outgoingDataText.setText(formatBytes(remainingTraffic.getTrafficStats().getBytesTx()));
                        vpnPreferences.setBytesSent(remainingTraffic.getTrafficStats().getBytesTx());
                    }
                });
            }
        }

        @Override
        public void failure(GetPlanStatusException getPlanStatusException) {
            if(Logger.isLoggable(tag, Log.DEBUG)){
                Logger.debug(tag, "get plan status callback failure" + (getPlanStatusException != null ? getPlanStatusException.getErrorMessage() : "Exception is null"));
            }
        }
    };

    /* String formatting for the data counter
     */
    public static String formatBytes(long bytes) {
        // Divides by 1024 per step and takes the largest unit whose value is strictly above 1,
        // with two decimals. E.g. 1536 gives 1.5 KB, so "1.50 KB"; exactly 1048576 gives 1.0 MB,
        // not above 1, so "1024.00 KB". Up to 1024 bytes, including 0, prints fractional KB, e.g.
        // 512 gives "0.50 KB"; a negative count matches no branch and returns null.
        String retBytes = null;
        double kb = bytes / (double) 1024;
        double mb = kb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        if (tb > 1) {
            retBytes = decimalFormat.format(tb) + " TB";
        } else if (gb > 1) {
            retBytes = decimalFormat.format(gb) + " GB";
        } else if (mb > 1) {
            retBytes = decimalFormat.format(mb) + " MB";
        } else if (kb > 1) {
            retBytes = decimalFormat.format(kb) + " KB";
        } else if (bytes >= 0) {
            retBytes = decimalFormat.format(kb) + " KB";
        }

        return retBytes;
    }

    /**
     * Parses every stored trusted-network JSON entry on each call and compares its SSID with the
     * given one by exact, case-sensitive equality; a null or empty SSID never matches, so the
     * result is false.
     */
    private boolean isTrustedNetwork(Context context, String ssid) {
        Iterable<String> scannedWifiJsonList = VpnStorage.getInstance(context).getTrustedNetworks();

        for (String savedWifi : scannedWifiJsonList) {
            ScannedWiFi scannedWiFi = ScannedWiFi.fromJson(savedWifi);
            String trustedSsid = scannedWiFi.getSsid();
            if (!TextUtils.isEmpty(ssid)) {
                if (ssid.equals(trustedSsid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateNetworkInfo() {
        // Without location permission the network name is blanked and the trusted mark hidden.
        if (LocationUtils.hasLocationPermission(context)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();

                if (netInfo != null && netInfo.isConnected()) {
                    switch (netInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            // Mobile networks show the carrier name and never the trusted mark.
                            networkConnectedText.setText(LocationUtils.getMobileNetworkName(context));
                            networkNameTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            trustedText.setVisibility(View.GONE);
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            networkConnectedText.setText(LocationUtils.getWifiSsid(context));
                            // A trusted Wi-Fi shows the icon and text and sends an analytics event
                            // with the SSID on every call, which includes each start, resume and
                            // connectivity broadcast.
                            if (isTrustedNetwork(context,LocationUtils.getWifiSsid(context))) {
                                networkNameTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_trusted_home), null);
                                trustedText.setVisibility(View.VISIBLE);
                                String appLabel = getString(R.string.safe_wifi_settings_screen_label);
                                AnalyticsEvents.trackEvent(context, VZGAEvent.VPN_SETTINGS_TRUST_NETWORK_ACTION_SELECTED, null, LocationUtils.getWifiSsid(context), appLabel);

                            } else {
                                networkNameTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                trustedText.setVisibility(View.GONE);
                            }
                            break;
                    }
                } else {
                    // No connected network hides the trusted mark but keeps the last network name
                    // text.
                    networkNameTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    trustedText.setVisibility(View.GONE);

                }
            }

        } else {
            networkConnectedText.setText("");
            networkNameTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            trustedText.setVisibility(View.GONE);
        }
    }


    /**
     * Posts updateNetworkInfo to the UI thread, and skips it when detached or finishing, since
     * that method writes the bound views.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateNetworkInfo();
                    }
                });
            }
        }
    }

    /**
     * Register local broadcast receivers
     */
    private void registerReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // The receivers only fire for intents sent with these exact action strings through
        // LocalBroadcastManager; unregisterReceivers removes both in onPause.
        broadcastManager.registerReceiver(purchaseFailureReceiver, new IntentFilter("VPN_PURCHASE_PLAN_FAILURE"));
        broadcastManager.registerReceiver(startFailureReceiver, new IntentFilter("VPN_START_PLAN_FAILURE"));
    }


    /**
     * Unregister local broadcast receivers
     */
    private void unregisterReceivers() {
        // Called only from onPause, after registerReceivers ran in onResume.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.unregisterReceiver(purchaseFailureReceiver);
        broadcastManager.unregisterReceiver(startFailureReceiver);
    }

    /**
     * Store the started state and notify other modules.
     */
    private void onVpnStarted() {
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "VPN start is successful");
        }
        SettingsStore.getInstance(context).setVpnEnabled(true);

        // WifiHelper hears of every start, while onVpnStopped and updateNetworkState tell it of
        // stops only when isProtectionEnabled is true.
        WifiHelper.getInstance(context).onVpnStarted();

        // Notify siblings
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("VPN_START_SUCCESS"));
    }

    /**
     * Get status of current protection.
     */
    private boolean isProtectionEnabled() {
        // True only when the license enables the "wp" feature and the stored web-protection switch
        // is on; it gates every WifiHelper stop notice in this fragment.
        return new LicenseManager(context).isFeatureEnabled("wp")
                && SettingsStore.getInstance(context).isWebProtectionOn();
    }

    /**
     * Store the stopped state and notify other modules.
     */
    private void onVpnStopped() {
        if (Logger.isLoggable(tag, Log.DEBUG)) {
            Logger.debug(tag, "VPN stop is successful");
        }

        // Called only from complete(); the network teardowns in updateNetworkState tell WifiHelper
        // themselves but send no VPN_STOP_SUCCESS broadcast.
        SettingsStore.getInstance(context).setVpnEnabled(false);

        if (isProtectionEnabled()) {
            WifiHelper.getInstance(context).onVpnStopped();
        }

        // Notify siblings
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("VPN_STOP_SUCCESS"));
    }

    private void startTrafficPolling() {
        // Removes any earlier task first, so repeated calls do not stack two polls on the shared
        // handler.
        stopTrafficPolling();

        final VPNState vpnStatus = VpnManager.getInstance(context).getVpnState();

        // Only CONNECTED schedules anything; in other states polling stays off until
        // vpnStateChanged reports CONNECTED.
        switch (vpnStatus) {
            case CONNECTED:
                // Fetches plan status as soon as it is posted, then reposts itself every 5000 ms
                // until stopTrafficPolling removes it.
                trafficPollTask = new Runnable() {
                    @Override
                    public void run() {
                        VpnManager.getInstance(context).getPlanStatus(planStatusCallback);
                        handler.postDelayed(this, 5000L);
                    }
                };
                handler.post(trafficPollTask);
                break;
        }
    }
    private void stopTrafficPolling() {
        // Does nothing if no task was ever created; otherwise drops the pending posts of the
        // current task.
        if (trafficPollTask != null) {
            handler.removeCallbacks(trafficPollTask);
        }
    }

    /**
     * Sends only when the report session is enabled; the label argument goes into Event.Label.1
     * and a fixed string resource into Event.Label.3, and callers here pass null as category.
     */
    private void trackEvent(VZGAEvent event, String category, String action, String label, String screenLabel) {
        ReportSession session = new ReportSessionImpl(context);
        if (session.isEnabled()) {
            Report report = AnalyticsHelper.createReport(event, context, category, action, screenLabel);
            report.putField("Event.Label.1", label);
            report.putField("Event.Label.3", context.getString(R.string.safe_wifi_vpn_virtual_country_label));
            session.send(report);
        }
    }

    public void showCoachmarkIfNeeded() {

        // Coachmark is shown only when the screen was opened from Safe WiFi
        String triggerFrom = getActivity().getIntent().getStringExtra("TRIGGER_FROM");
        // The extra is matched ignoring case; a missing extra skips the coachmark.
        if (triggerFrom != null && triggerFrom.equalsIgnoreCase("SafeWifi")) {
            VerizonSettings verizonSettings = VerizonSettings.getInstance(getContext());
            // A new dialog is built on each call, so the isShowing check only sees this fresh
            // instance.
            coachmarkDialog = new CoachmarkDialog(getContext());

            if (verizonSettings.shouldShowVpnCoachmark() && !coachmarkDialog.isShowing()) {
                // Posted after 500 ms on a new Handler bound to the calling thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.e(tag, "Showing coachmark dialog");
                        coachmarkDialog.show();
                    }
                },500);
            }
        }
    }


}
