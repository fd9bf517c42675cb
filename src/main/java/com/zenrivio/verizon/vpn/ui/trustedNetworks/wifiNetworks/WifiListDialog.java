/*
 * Shows a dialog of nearby Wi-Fi networks that are not yet trusted, so the user can pick one. Each
 * resume registers a scan-results receiver and starts a scan. The receiver rebuilds the list from
 * the results, drops empty SSIDs and SSIDs already stored in VpnStorage, keeps one entry per SSID,
 * and hides the spinner. A picked network whose isSaved() is true goes straight to the target
 * fragment's selection listener; any other network first raises a confirmation dialog, and its
 * primary button makes the same call. An empty result dismisses the dialog and reports to the
 * target fragment's empty listener.
 */
package com.zenrivio.verizon.vpn.ui.trustedNetworks.wifiNetworks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.dialog.ConfirmationListener2;
import com.zenrivio.verizon.vpn.R;
import com.zenrivio.verizon.vpn.dialogManager.SafeWifiConfirmationDialog;
import com.zenrivio.verizon.vpn.dialogManager.SafeWifiConfirmationDialogData;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.verizon.vpn.storageManager.helper.ScannedWiFi;
import com.zenrivio.verizon.vpn.ui.trustedNetworks.listeners.TrustedNetworkEmptyListener;
import com.zenrivio.verizon.vpn.ui.trustedNetworks.listeners.TrustedNetworkSelectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class WifiListDialog extends DialogFragment implements View.OnClickListener,AdapterView.OnItemClickListener, ConfirmationListener2 {

    private static final String TAG = WifiListDialog.class.getSimpleName();
    private WifiManager wifiManager;
    private ProgressBar progressBar;
    private WifiListAdapter adapter;
    private ScanResultReceiver scanReceiver;
    private TrustedNetworkEmptyListener emptyListener;
    private TrustedNetworkSelectionListener selectionListener;
    /**
     * The network tapped last. It is saved in onSaveInstanceState so that onPrimaryButtonClick can
     * still report it after the dialog is recreated.
     */
    private ScannedWiFi selectedWifi;

    public static WifiListDialog newInstance() {
        return new WifiListDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The target fragment must implement both listener interfaces, or these casts throw
        // ClassCastException; with no target set, both fields stay null.
        emptyListener = (TrustedNetworkEmptyListener) getTargetFragment();
        selectionListener = (TrustedNetworkSelectionListener) getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setStyle must run before the builder is made, so that getTheme() returns MyDialogStyle.
        setStyle(STYLE_NORMAL, R.style.MyDialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.wifi_list_dialog, null);
        progressBar = dialogView.findViewById(R.id.wifiProgressBar);
        setupList(dialogView);
        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null if nothing has been tapped yet.
        outState.putParcelable("key_scanned_wifi", selectedWifi);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
            selectedWifi = savedInstanceState.getParcelable("key_scanned_wifi");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner shows on every start. onResume hides it again when the adapter already holds
        // entries, so it stays visible only while the list is empty.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter.getCount() != 0) {
            progressBar.setVisibility(View.GONE);
        }
        // A new receiver is registered on each resume, and onPause unregisters it.
        startWifiScan();
        //Size the dialog relative to the current screen size
        Window window = getDialog().getWindow();
        Point size = new Point();
        assert window != null;
        window.getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = size.y;
        // The dialog takes 99% of the screen width and 80% of the height, truncated. For example,
        // a 1080x1920 screen gives a 1069x1536 dialog.
        int cutPeripheralMargin = (int) (width * 0.99);
        int dialogHeight = (int) (height * 0.80);
        window.setLayout(cutPeripheralMargin, dialogHeight);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration done in startWifiScan, so scan broadcasts stop reaching this
        // dialog while it is paused.
        getActivity().unregisterReceiver(scanReceiver);
    }

    /**
     * sets up the wifi list with an empty adapter and the close button
     */
    private void setupList(View parent) {
        // The adapter starts empty and ScanResultReceiver fills it.
        ArrayList<ScannedWiFi> emptyList = new ArrayList<>();
        adapter = new WifiListAdapter(getActivity(), emptyList);
        ListView listView = parent.findViewById(R.id.wifiListView);
        listView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
        listView.setOnItemClickListener(this);
        View closeButton = parent.findViewById(R.id.addDialogCloseImage);
        closeButton.setContentDescription(getActivity().getResources().getString(R.string.close_text));
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // selectedWifi is assigned before the null check, so a null item also clears the earlier
        // selection.
        ScannedWiFi wiFi = adapter.getItem(position);
        selectedWifi = wiFi;
        if (selectedWifi != null) {
            if (selectedWifi.isSaved()) {
                /*secured networks are added directly, open networks need a confirmation first*/
                selectionListener.onWifiSelected(selectedWifi);
                dismiss();
            } else {
                SafeWifiConfirmationDialog safeWifiConfirmationDialog = SafeWifiConfirmationDialog.newInstance(new SafeWifiConfirmationDialogData(getString(R.string.popup_can_not_add_open_network),
                        getString(R.string.add), getString(R.string.wifi_no_trust)));
                // As the target, this dialog receives the answer in onPrimaryButtonClick or
                // onSecondaryButtonClick.
                safeWifiConfirmationDialog.setTargetFragment(this, 0);
                safeWifiConfirmationDialog.show(getFragmentManager(), TAG + "Open network warning dialog");
            }
        }
    }

    @Override
    public void dismiss() {
        // Calls made while detached, for example from a late scan broadcast or a confirmation
        // callback, are ignored.
        if (getActivity() != null) {
            super.dismiss();
        }
    }

    public void startWifiScan() {
        // The Handler is bound to the calling thread's looper, so the scan setup runs on a later
        // pass of that loop, after onResume returns.
        Handler wifiScanHandler = new Handler();
        wifiScanHandler.post(new Runnable() {
            @Override
            public void run() {
                wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                scanReceiver = new ScanResultReceiver();
                getActivity().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                // Results come back as a SCAN_RESULTS_AVAILABLE_ACTION broadcast, which the
                // receiver registered above handles.
                wifiManager.startScan();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addDialogCloseImage) {
            dismiss();
        }
    }

    @Override
    public void onPrimaryButtonClick() {
        // Reports the network saved in onItemClick, or the one restored from saved state.
        selectionListener.onWifiSelected(selectedWifi);
        dismiss();
    }

    @Override
    public void onSecondaryButtonClick() {
        // Closes without adding the open network.
        dismiss();
    }

    /**
     * Checks whether a SSID has WEP , WPA , WPA2 security policy
     *
     * @param capabilities returned from android wifi manager
     * @return true or false
     */
    private boolean isSecureCapability(String capabilities) {
        // Matching ignores case. For example, "[WPA2-PSK-CCMP][ESS]" contains "WPA" and counts as
        // secure, while "[ESS]" alone does not.
        return capabilities.toUpperCase().contains("WEP") || capabilities.toUpperCase().contains("WPA") || capabilities.toUpperCase().contains("WPA2");
    }

    /**
     * @return the saved networks keyed by SSID
     */
    private HashMap<String, ScannedWiFi> loadSavedNetworks() {
        HashMap<String, ScannedWiFi> map = new HashMap<>();
        Set<String> stringSet = VpnStorage.getInstance(getContext()).getTrustedNetworks();
        // Each stored string is parsed as JSON, and entries with the same SSID overwrite earlier
        // ones in the map.
        for (String s : stringSet) {
            ScannedWiFi scannedWiFi = ScannedWiFi.fromJson(s);
            map.put(scannedWiFi.getSsid(), scannedWiFi);
        }
        return map;
    }

    class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads from the WifiManager that startWifiScan assigned before it registered this
            // receiver.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            Logger.debug(TAG, "List Of Wifi: " + scanResults.toString());
            // Keying by SSID merges several access points that broadcast the same name; the last
            // result wins, secure flag included. Hashtable order is not defined, so the list order
            // is not fixed.
            Hashtable<String, ScannedWiFi> table = new Hashtable<>();
            adapter.clear();
            HashMap<String, ScannedWiFi> _sMap = loadSavedNetworks();
            for (ScanResult scanResult : scanResults) {
                String ssid = scanResult.SSID;
                // Hidden networks with empty SSIDs are skipped, and so are networks already in the
                // trusted store.
                if (!TextUtils.isEmpty(ssid) && !_sMap.containsKey(ssid)) {
                    String capabilities = scanResult.capabilities;
                    table.put(ssid, new ScannedWiFi(ssid, isSecureCapability(capabilities)));
                }
            }
            adapter.addAll(new ArrayList<>(table.values()));
            adapter.notifyDataSetChanged();
            Logger.debug(TAG, "List Of Wifi: " + table.toString());
            progressBar.setVisibility(View.GONE);
            // For example, when every nearby network is already trusted, the list is empty: the
            // dialog closes and the target fragment is told that the result was empty.
            if (adapter.getCount() == 0) {
                dismiss();
                emptyListener.onWifiListResult(true);
            }
        }
    }
}
