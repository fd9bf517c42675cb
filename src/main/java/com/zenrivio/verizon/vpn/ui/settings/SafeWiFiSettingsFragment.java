/*
 * Runs the safe Wi-Fi settings screen. It sets the settings layout and the activity title, logs
 * analytics when the view is built, and opens a details dialog when the section title is tapped.
 * On each resume it reads the VPN state from VpnManager and may show a connection prompt. A local
 * "VPN_SDK_LOGOUT" receiver is registered in onStart and unregistered in onDestroy, and a logout
 * broadcast finishes the screen. Activity results are passed on to the child fragment in the
 * trusted networks section.
 */
package com.zenrivio.verizon.vpn.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.android.vpn.result.data.VPNState;
import com.zenrivio.dialog.ConfirmationListener;
import com.zenrivio.fragment.toolkit.PopBackStackListener;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.verizon.vpn.R;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.vpn.dialogManager.SafeWifiSettingDetailsDialog;
import com.zenrivio.verizon.vpn.ui.prompt.ConnectionPrompt;

public class SafeWiFiSettingsFragment extends SubPaneFragment implements View.OnClickListener, PopBackStackListener {

    private static final String TAG = SafeWiFiSettingsFragment.class.getSimpleName();
    /**
     * The receiver is held in a field so that register and unregister get the same instance.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( Logger.isLoggable(TAG, Log.DEBUG) ) Logger.debug(TAG,"vpn logout broadcast received: onReceive()");
            finish();
        }
    };

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Replaces the layout resource that the base class holds, after its attributes have been
        // initialized.
        mAttrLayout = R.layout.settings_menu_screen;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setScreenTitle ignores its argument, so the value of mAttrName has no effect here.
        setScreenTitle(mAttrName);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = view.findViewById(R.id.safeWifiSettingTitle);
        title.setOnClickListener(this);
        AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.VPN_SETTINGS_FEATURE_SELECTED, null, null, getString(R.string.safe_wifi_feature_screen_label));
        AnalyticsEvents.trackScreen(getActivity().getApplicationContext(), getString(R.string.safe_wifi_settings_screen), getString(R.string.safe_wifi_settings_screen_trigger));
    }

    /**
     * The passed title is always replaced by the safe Wi-Fi settings header string, so onCreate
     * and onPopBackStack both set the same activity title.
     */
    public void setScreenTitle(String title)
    {
        title = getString(R.string.safe_wifi_settings_header);
        getActivity().setTitle(title);
    }

    @Override
    public void onPopBackStack() {
        setScreenTitle(getString(R.string.safe_wifi));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gives the result to whatever fragment sits in the trusted networks container; nothing
        // happens when that container holds no fragment.
        Fragment f = getChildFragmentManager().findFragmentById(R.id.addTrustedNetworksSection);
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is unregistered only in onDestroy, so unregistering here first keeps
        // repeated onStart calls from leaving two registrations, which would deliver each logout
        // twice.
        unregisterLogoutReceiver();
        registerLogoutReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            VpnManager vpnCustomManager = VpnManager.getInstance(getActivity());
            VPNState currentState = vpnCustomManager.getVpnState();
            ConnectionPrompt connectionPrompt = new ConnectionPrompt(getActivity());
            // A prompt is built on every resume, but it is shown only for unknown, error or
            // disconnecting states, or for idle or connected when the VPN is not enabled. For
            // example, CONNECTED with the VPN enabled shows nothing, and any state not listed
            // falls to default and shows nothing.
            switch (currentState) {
            case UNKNOWN:
            case ERROR:
            case DISCONNECTING:
                connectionPrompt.show();
                break;
            case IDLE:
            case CONNECTED:
                // When the VPN is enabled, an idle or connected state needs no prompt, so this
                // branch is left empty.
                if (vpnCustomManager.isVpnEnabled()) {
                } else {
                    connectionPrompt.show();
                }
                break;
            default:
                break;
            }
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "Current state " + currentState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because onStop does not unregister, the logout receiver stays active while the screen is
        // stopped and can still finish it.
        unregisterLogoutReceiver();
    }

    private void registerLogoutReceiver() {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(logoutReceiver, new IntentFilter("VPN_SDK_LOGOUT"));
        if( Logger.isLoggable(TAG, Log.DEBUG) ) Logger.debug(TAG,"register local broadcast receiver");
    }

    private void unregisterLogoutReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(logoutReceiver);
        if( Logger.isLoggable(TAG, Log.DEBUG) ) Logger.debug(TAG,"unregister local broadcast receiver");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.safeWifiSettingTitle) {
            showDetailsDialog();
        }
    }

    private void showDetailsDialog() {
        // The listener only writes a debug log, so the dialog takes no action when its button is
        // pressed.
        SafeWifiSettingDetailsDialog detailsDialog = SafeWifiSettingDetailsDialog.newInstance(new ConfirmationListener() {
            @Override
            public void onPositiveButtonClick() {
                if( Logger.isLoggable(TAG, Log.DEBUG) ) Logger.debug(TAG,"SafeWifiSettingsDetails dialog cancelled");
            }
        });

        if (getActivity() != null) {
            // The dialog is shown through the activity's platform fragment manager, and only while
            // the fragment is attached.
            detailsDialog.show(getActivity().getFragmentManager(), TAG);
        }
    }

}
