/*
 * A settings row with a checkbox for protecting unknown Wi-Fi networks. When the view is created,
 * the checkbox shows the protect-unknown-Wi-Fi flag stored in VpnStorage. Each tap on the row
 * flips the checkbox, writes the new value to both the auto-connect flag and the protect flag, and
 * records an analytics event. It then shows a VpnDialog and clears the pending auto-connect flag.
 * Turning the option on also shows an app rating prompt while an activity is attached.
 */
package com.zenrivio.verizon.vpn.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.verizon.rating.AppRatingPrompt;
import com.zenrivio.verizon.vpn.R;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.verizon.vpn.ui.VpnDialog;

public class ProtectUnknownWifiToggleFragment extends Fragment implements View.OnClickListener {

    private CheckBox toggleSwitch;
    private TextView headerText;
    private TextView summaryText;
    private RelativeLayout settingsSection;
    private  VpnStorage storage;
    private VpnDialog statusHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view field and the storage field are assigned here, before onViewCreated and
        // onClick use them.
        View view = inflater.inflate(R.layout.settings_toggle_button, container, false);
        storage = VpnStorage.getInstance(getContext());
        statusHelper = new VpnDialog();
        settingsSection = view.findViewById(R.id.settingsItemSection);
        headerText = view.findViewById(R.id.settings_item_header);
        summaryText = view.findViewById(R.id.settings_item_summary);
        toggleSwitch = view.findViewById(R.id.protectToggleSwitch);
        // The listener sits on the whole row, not on the checkbox, so onClick reads the checkbox
        // and flips it itself.
        settingsSection.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerText.setText(R.string.protect_unknown_wifi_header);
        summaryText.setText(R.string.protect_unknown_wifi_summary);
        //set the toggle switch to initial state
        toggleSwitch.setChecked(isToggleOn());
    }

    @Override
    public void onClick(View v) {
        // The branch follows the state before the tap: a checked box means the user is turning the
        // option off, so the "off" label is sent to analytics.
        if (  toggleSwitch.isChecked() ) {
            AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.VPN_SETTINGS_WIFI_AUTO_CONNECTION_TOGGLE_SELECTED, null, getString(R.string.safe_wifi_vpn_auto_connection_label_off), getString(R.string.safe_wifi_settings_screen_label));
            toggleSwitch.setChecked(false);
            // The auto-connect and protect flags are always written with the same value, so both
            // change together on every tap.
            VpnStorage.getInstance(getContext()).setAutoConnectEnabled(false);
            storage.setProtectUnknownWifiEnabled(false);
        } else {
            AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.VPN_SETTINGS_WIFI_AUTO_CONNECTION_TOGGLE_SELECTED, null, getString(R.string.safe_wifi_vpn_auto_connection_label_on), getString(R.string.safe_wifi_settings_screen_label));
            toggleSwitch.setChecked(true);
            VpnStorage.getInstance(getContext()).setAutoConnectEnabled(true);
            storage.setProtectUnknownWifiEnabled(true);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Logger.debug("ProtectUnknownWifiToggleFragment", "AppReviewRating call");
                new AppRatingPrompt(activity).show();
            }
        }
        // Runs after either branch, once storage holds the new value, with an empty message.
        statusHelper.show(getContext(),"");
        storage.setAutoConnectPending(false);
    }

    /**
     * Reads the stored flag through a fresh getInstance call rather than the storage field.
     */
    private boolean isToggleOn() {
        return VpnStorage.getInstance(getContext()).isProtectUnknownWifiEnabled();
    }
}
