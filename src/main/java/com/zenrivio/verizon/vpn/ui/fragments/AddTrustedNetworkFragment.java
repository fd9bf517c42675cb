/*
 * Shows the user's trusted Wi-Fi networks in a list, lets them add one chosen from a scan, and
 * lets them remove one by swiping and confirming. The networks live in an SSID-keyed map. That map
 * feeds both the list copy the adapter shows and the set of JSON strings written to VpnStorage
 * after each change. Adding goes through a gate: the add link checks the fine-location permission,
 * then explains or requests it, or sends the user to app settings once the system prompt is off
 * the table. It then makes sure device location is on before opening the Wi-Fi list dialog.
 * Results come back through dialog callbacks, the permission result (which defers the location
 * check to onResume), and onActivityResult (which posts to a main-thread handler to open the
 * list).
 */
package com.zenrivio.verizon.vpn.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.dialog.ConfirmationListener;
import com.zenrivio.dialog.ConfirmationListener2;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.verizon.vpn.R;
import com.zenrivio.verizon.vpn.dialogManager.EmptyWiFiListDialog;
import com.zenrivio.verizon.vpn.dialogManager.EmptyWiFiListDialogData;
import com.zenrivio.verizon.vpn.dialogManager.LocationPermissionNeededDialog;
import com.zenrivio.verizon.vpn.dialogManager.LocationPermissionNeededDialogData;
import com.zenrivio.verizon.vpn.dialogManager.SafeWifiConfirmationDialog;
import com.zenrivio.verizon.vpn.dialogManager.SafeWifiConfirmationDialogData;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.verizon.vpn.storageManager.helper.ScannedWiFi;
import com.zenrivio.verizon.vpn.ui.VpnDialog;
import com.zenrivio.verizon.vpn.ui.networkProtected.NetworkProtectedManager;
import com.zenrivio.verizon.vpn.ui.trustedNetworks.SwipeDeleteCallback;
import com.zenrivio.verizon.vpn.ui.trustedNetworks.TrustedNetworkAdapter;
import com.zenrivio.verizon.vpn.ui.trustedNetworks.listeners.TrustedNetworkEmptyListener;
import com.zenrivio.verizon.vpn.ui.trustedNetworks.listeners.TrustedNetworkSelectionListener;
import com.zenrivio.verizon.vpn.ui.trustedNetworks.listeners.WifiListResultListener;
import com.zenrivio.verizon.vpn.ui.trustedNetworks.wifiNetworks.WifiListDialog;
import com.zenrivio.verizon.vpn.utils.LocationUtils;
import com.zenrivio.verizon.vpn.utils.VZPermissionUtil;
import com.zenrivio.wifi.LocationPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The dialogs and the adapter reach this fragment through the listener interfaces it implements,
 * passed in through setTargetFragment or the adapter constructor.
 */
public class AddTrustedNetworkFragment extends Fragment implements View.OnClickListener, ConfirmationListener2,
        TrustedNetworkEmptyListener, WifiListResultListener, TrustedNetworkSelectionListener {

    private static final String TAG = AddTrustedNetworkFragment.class.getSimpleName();

    private VpnStorage storage;

    private RecyclerView recyclerView;
    private TrustedNetworkAdapter adapter;
    private FragmentManager fragmentManager;

    /**
     * Keyed by SSID, so adding a network whose SSID is already trusted replaces that entry instead
     * of duplicating it. This map, not the list, is what gets persisted.
     */
    private HashMap<String, ScannedWiFi> scannedWifiMap = new HashMap<>();
    /**
     * Flat copy of the map's values given to the adapter. refreshAdapter refills this same
     * instance, so the adapter never needs a new list. Its order follows the map's iteration
     * order, and selectedPosition indexes into it.
     */
    private ArrayList<ScannedWiFi> scannedWifiList = new ArrayList<>();

    /**
     * Created once per view. Add and remove both call dismiss on it, so a Wi-Fi notification
     * dialog it shows closes once the trusted set changes.
     */
    private VpnDialog wifiNotifier;
    /**
     * Set when the location permission is granted. onResume consumes it, so the location check
     * runs after the fragment is resumed rather than inside the permission callback.
     */
    private boolean locationCheckPending;
    private String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    /**
     * Adapter position captured by confirmDelete and read back in onPrimaryButtonClick, because
     * the confirmation callback carries no position of its own.
     */
    private int selectedPosition;

    /**
     * Main-looper handler where message 10011 opens the Wi-Fi list dialog. onActivityResult posts
     * to it instead of showing the dialog inline, and onDestroy clears pending messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10011) {
                showWifiListDialog();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trusted_network_list_view, container, false);

        // This pseudo-link has an additional content description in XML so we extract the view.
        TextView addTrustedNetwork = view.findViewById(R.id.addTrustedNetworksText);

        final TextView trustedNetworkSummary = view.findViewById(R.id.trustedNetworkSummary);
        trustedNetworkSummary.setText(R.string.trusted_networks_description);
        addTrustedNetwork.setOnClickListener(this);

        // Storage singleton used for the Wi-Fi scanned flag and the location-permission-asked
        // flag. The network list itself is read and written through a fresh getInstance call.
        storage = VpnStorage.getInstance(getContext());
        recyclerView = view.findViewById(R.id.trustedNetworksRecycleView);
        recyclerView.setHasFixedSize(true); // This will help improve RecyclerView performance

        // Shows the delete confirmation and the Wi-Fi list dialog, both targeting this fragment.
        // The permission dialogs use the child fragment manager instead.
        fragmentManager = getFragmentManager();

        wifiNotifier = new VpnDialog();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Reverse layout draws index 0 of scannedWifiList at the bottom, so the top row is the
        // last list entry.
        layoutManager.setReverseLayout(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter holds the same list instance that refreshAdapter clears and refills, and
        // gets this fragment as its listener.
        adapter = new TrustedNetworkAdapter(getContext(), scannedWifiList, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged(); // Important to "notify" the adapter that it is dirty!

        // Runs after the adapter exists so that refreshAdapter inside it can notify the adapter of
        // the loaded rows.
        loadTrustedNetworks();

        setupSwipeToDelete();

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the flag before checking means later resumes do not repeat the location check.
        if (locationCheckPending) {
            locationCheckPending = false;
            checkLocationEnabled();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops a queued show-list message so the handler does not try to show a dialog for a
        // destroyed fragment.
        handler.removeMessages(10011);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // With the permission already granted, requestLocationPermission sees PERMISSION_ACCEPTED
        // and goes straight to the location check. Otherwise the explanation dialog comes first,
        // and its button leads to requestLocationPermission.
        if (v.getId() == R.id.addTrustedNetworksText) {
            if (getPermissionStatus(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == VZPermissionUtil.PermissionStatus.PERMISSION_ACCEPTED) {
                requestLocationPermission();
            } else {
                showLocationPermissionDialog();
            }
        }
    }

    // Retrieve trusted networks stored locally.
    private void loadTrustedNetworks() {
        ScannedWiFi scannedWiFi;

        // Each stored string is one network's JSON. Entries with the same SSID collapse to
        // whichever is read last, because they share a map key.
        for (String scannedWiFiString : VpnStorage.getInstance(getContext()).getTrustedNetworks()) {

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Fetch Trusted Networks List, json = " + scannedWiFiString);
            }

            scannedWiFi = ScannedWiFi.fromJson(scannedWiFiString);
            scannedWifiMap.put(scannedWiFi.getSsid(), scannedWiFi);
        }

        refreshAdapter();
    }

    // Adds new trusted network.
    private void addTrustedNetwork(ScannedWiFi scannedWiFi) {

        // A null network is ignored entirely: nothing is announced, tracked, stored or dismissed.
        if (scannedWiFi != null) {

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Add Trusted Networks, ScannedWiFi.getSsid() = " + scannedWiFi.getSsid());
            }

            // Speak 'trusted network added' however we decorate that string.
            recyclerView.announceForAccessibility(getString(R.string.added_trusted_accessibility, scannedWiFi.getSsid()));

            // Uses getActivity() directly, so this only runs while the fragment is attached to an
            // activity.
            AnalyticsEvents.trackEvent(getActivity().getApplicationContext(),
                    VZGAEvent.VPN_SETTINGS_ADD_TRUST_NETWORK_ACTION_SELECTED, null, scannedWiFi.getSsid(),
                    getString(R.string.safe_wifi_settings_screen_label));

            // Add network to local map structure for the UI to use and...
            scannedWifiMap.put(scannedWiFi.getSsid(), scannedWiFi);

            // Refresh list UI to reflect newly added network and...
            refreshAdapter();

            // Store the new list to local storage.
            storeTrustedNetworks();

            // Dismiss any presently shown Wi-Fi network notification dialog.
            wifiNotifier.dismiss(getContext(), "");

            // Clears the storage's Wi-Fi scanned flag after each change to the trusted set;
            // removeTrustedNetwork does the same.
            storage.setWifiScanned(false);
        }
    }

    /**
     * Rebuilds the displayed list from the map in place. For example, with the map holding A and
     * B, adding C leaves a three-item list in the map's iteration order, which need not match
     * insertion order, and the whole data set is marked changed.
     */
    private void refreshAdapter() {
        scannedWifiList.clear();
        scannedWifiList.addAll(scannedWifiMap.values());
        if (adapter != null) {
            adapter.notifyDataSetChanged(); // Important to "notify" the adapter that it is dirty!
        }
    }

    // Every time a trusted network is added or removed, we store the trusted network list for future retrieval.
    private void storeTrustedNetworks() {

        // A new set is built from the whole map each time, so a removed network drops out of
        // storage as well as the screen.
        Set<String> trustedNetworks = new HashSet<>();

        for (String key : scannedWifiMap.keySet()) {

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Trusted Networks, storeTrustedNetworkList, scannedWiFi.key = " + key);
            }

            // Each value is written with toJson, the counterpart of the fromJson used in
            // loadTrustedNetworks.
            trustedNetworks.add(scannedWifiMap.get(key).toJson());
        }

        // Store the current trusted networks list.
        VpnStorage.getInstance(getContext()).setTrustedNetworks(trustedNetworks);
    }


    // Instantiate the swipe to delete instance.
    private void setupSwipeToDelete() {

        // Only a left swipe starts a delete. The row is not removed here but only after the user
        // confirms. A cancel refreshes the adapter so the swiped row is drawn again.
        SwipeDeleteCallback swipeDeleteCallback = new SwipeDeleteCallback(getContext()) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                if (swipeDir == ItemTouchHelper.LEFT) {
                    int position = viewHolder.getAdapterPosition();

                    // Query the user for their decision which handles the screen work.
                    confirmDelete(position);
                }
            }
        };

        // Associate the ItemTouchHelper class with the instance of SwipeDeleteCallback.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeDeleteCallback);

        // Attach the swipe handling to the list.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Logs once, when swipe handling is attached, not on each swipe.
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, " swiped to delete a network");
        }
    }

    // Initiate user prompting of intent to delete in this (calling) fragment context.
    private void confirmDelete(int position) {
        // Remembered for onPrimaryButtonClick. A second confirmDelete before the first is answered
        // overwrites it.
        selectedPosition = position;

        String title = getString(R.string.confirm_delete_trusted_network);
        String positiveButton = getString(R.string.wifi_remove_saved);
        String negativeButton = getString(R.string.wifi_no_trust);

        SafeWifiConfirmationDialogData dialogData = new SafeWifiConfirmationDialogData(title, positiveButton, negativeButton);
        SafeWifiConfirmationDialog dialog  = SafeWifiConfirmationDialog.newInstance(dialogData);

        // Targeting this fragment lets the dialog reach the ConfirmationListener2 methods,
        // onPrimaryButtonClick and onSecondaryButtonClick.
        dialog.setTargetFragment(this, 0); // Create callback invocation path to this fragment.
        dialog.show(fragmentManager, "confirmation dialog");
        // Not cancelable, so the user must press one of the two buttons before the list is touched
        // again.
        dialog.setCancelable(false);
    }

    @Override
    public void onSwipeDelete(int position) {
        confirmDelete(position);
    }

    // Deletes a network from Trusted Networks.
    private void removeTrustedNetwork(ScannedWiFi scannedWiFi) {

        // A null network is ignored, just as in addTrustedNetwork.
        if (scannedWiFi != null) {

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "TNW, deleteTrustedNetworks, scannedWiFi.getSsid() = " + scannedWiFi.getSsid());
            }

            AnalyticsEvents.trackEvent(getActivity().getApplicationContext(),
                    VZGAEvent.VPN_SETTINGS_REMOVE_TRUST_NETWORK_ACTION_SELECTED, null, scannedWiFi.getSsid(),
                    getString(R.string.safe_wifi_settings_screen_label));

            recyclerView.announceForAccessibility(getString(R.string.removed_trusted_accessibility, scannedWiFi.getSsid()));

            // Remove network from local map structure for the UI to use and...
            scannedWifiMap.remove(scannedWiFi.getSsid());

            // Refresh list UI to reflect newly removed network and...
            refreshAdapter();

            // Store the updated network list to local storage.
            storeTrustedNetworks();

            storage.setWifiScanned(false);

            // Dismiss any presently shown Wi-Fi network notification dialog.
            wifiNotifier.dismiss(getContext(), "");
        }
    }

    /**
     * Opened only after the permission is granted and location is on, either directly from
     * checkLocationEnabled or through the handler. The dialog can report back through the listener
     * methods this fragment implements.
     */
    private void showWifiListDialog() {
        WifiListDialog dialog = WifiListDialog.newInstance();
        dialog.setTargetFragment(this, 0); // Create callback invocation path to this fragment.
        dialog.show(fragmentManager, "scanned wifi dialog");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The asked flag is set for every request code and outcome. getPermissionStatus relies on
        // it to tell a first request from a permanent refusal.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Update persistent flag indicating the permission has been asked for.
        storage.setLocationPermissionAsked(true);

        // Check the requestCode to determine which permission this result is for.
        if (requestCode == 10003 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationCheckPending = true;
        }
    }

    // Show the permissions you need dialog (beginning step 1 of two.)
    private void showLocationPermissionDialog() {

        // Name/description for the permission.
        String title = getString(R.string.permission_required_title);
        String description = getString(R.string.permission_required_desc_text);
        String locationDescription = getString(R.string.location_services_desc);
        String locationProvideDescription = getString(R.string.location_services_provide_permission_desc);
        String button = getString(R.string.got_it);

        // This dialog's custom data object.
        LocationPermissionNeededDialogData dialogData = new LocationPermissionNeededDialogData(title, description, locationDescription, locationProvideDescription, button);

        // Pressing the button calls requestLocationPermission, which reads the status again before
        // acting.
        LocationPermissionNeededDialog
                .newInstance(dialogData, new ConfirmationListener() {

                    @Override
                    public void onPositiveButtonClick() {
                        // If permissions are needed the permission request is initiated after the user clicks "got it."
                        requestLocationPermission();
                    }
                })
                .show(getChildFragmentManager(), "Location details dialog show");
    }

    private void requestLocationPermission() {
        VZPermissionUtil.PermissionStatus status = getPermissionStatus(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

        // The user can deny the same permission multiple times; once "never ask again" applies,
        // the user has to be sent to the settings screen instead.
        switch (status) {
            case PERMISSION_NEEDED:

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "permission needed");
                }

                // Requests the permissions returned by LocationPermissions.getPermissions(). The
                // answer comes back to onRequestPermissionsResult with code 10003.
                requestPermissions(LocationPermissions.getPermissions(), 10003);
                break;
            case NEVER_ASK_PERMISSION_AGAIN:

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "Never ask permission again");
                }

                // The system prompt will not be shown again in this state, so the app's settings
                // screen is the only way left.
                showPermissionSettingsDialog();
                break;
            // Reached from onClick when the permission is already held, and from the dialog button
            // if it was granted in the meantime.
            case PERMISSION_ACCEPTED:
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "permission accepted");
                }

                checkLocationEnabled();
                break;
            default:
                break;
        }
    }

    // Following determining permission has been granted is to check if device Location is enabled.
    private void checkLocationEnabled() {

        // If location is on, go straight to the list. Otherwise use the Play services settings
        // dialog when available, or else the system location settings screen. Both routes return
        // to onActivityResult with request code 10010.
        if (LocationUtils.isLocationEnabled(getContext())) {
            Logger.debug(TAG, "is Location Enabled" + LocationUtils.isLocationEnabled(getContext()));
            showWifiListDialog();
        } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext().getApplicationContext()) == ConnectionResult.SUCCESS) {
            checkLocationSettings(getContext());
        } else {
            // If play services are not available, user is taken to default location settings.
            // This might happen in scenario where Google play services are not present, or
            // are not up-to-date.
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 10010);

        }

    }

    // Prompt user to enable Location Settings to satisfy request requirements.
    private void checkLocationSettings(Context context) {

        // A new client is built and connected for each check.
        GoogleApiClient.Builder gAPI = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API);

        GoogleApiClient googleApiClient = gAPI.build();
        googleApiClient.connect();

        // High accuracy with a 10000 ms interval and a 5000 ms fastest interval only describes
        // which settings Play services should check. No location updates are requested from it
        // here.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    // Only logs. This branch opens no list, unlike the RESOLUTION_REQUIRED path,
                    // which later goes through onActivityResult.
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "All location settings are satisfied.");
                        }

                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        // Location settings are not satisfied.
                        // But could be fixed by showing the user a dialog.
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "Location settings are not satisfied. " +
                                    "Show the user a dialog to upgrade location settings ");
                        }

                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // _ MUST _ be called from an activity
                            status.startResolutionForResult(getActivity(), 10010);

                        } catch (IntentSender.SendIntentException e) {
                            if (Logger.isLoggable(TAG, Log.ERROR)) {
                                Logger.error(TAG, "PendingIntent unable to execute request.");
                            }

                        }

                        break;
                    // Nothing further happens and the user stays on the screen without the list.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "Location settings are inadequate, and cannot be " +
                                    "fixed here. Dialog not created.");
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onActivityResult(): requestCode: " + requestCode
                    + ", resultCode: " + resultCode);
        }

        // The result code only decides what gets logged. What counts is whether location is now
        // on, which also covers a user who turned location on in settings and came back with
        // RESULT_CANCELED.
        if (requestCode == 10010) {
            switch (resultCode) {
                // All required changes were successfully made
                case Activity.RESULT_OK:
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "User agreed to make required location settings changes.");
                    }
                    break;
                // The user was asked to change settings, but chose not to
                case Activity.RESULT_CANCELED:
                    Logger.debug(TAG, "User choose not to make required location settings changes.");
                    break;
            }

            if (LocationUtils.isLocationEnabled(getActivity())) {
                // Posting defers showing the dialog to a later main-loop pass, after this callback
                // has returned.
                Message msg = handler.obtainMessage(10011);
                handler.sendMessage(msg);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "location settings changed show wifi list.");
                }
            }
        }
    }

    //Helper method for permission utility.
    private VZPermissionUtil.PermissionStatus getPermissionStatus(Activity activity, String androidPermissionName) {
        // Granted returns PERMISSION_ACCEPTED. Not granted and never asked returns
        // PERMISSION_NEEDED. If asked before, a rationale still being offered means a plain
        // denial, so the status is PERMISSION_NEEDED; no rationale means
        // NEVER_ASK_PERMISSION_AGAIN. For example, after one denial without "don't ask again", the
        // rationale is true and the app asks again.
        VZPermissionUtil.PermissionStatus permissionStatusRet;
        if (!PermissionUtils.hasPermission(activity, androidPermissionName)) {
            if (storage.isLocationPermissionAsked()) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, androidPermissionName)) {
                    permissionStatusRet = VZPermissionUtil.PermissionStatus.NEVER_ASK_PERMISSION_AGAIN;
                } else {
                    permissionStatusRet = VZPermissionUtil.PermissionStatus.PERMISSION_NEEDED;
                }
            } else {
                // Returns early for the never-asked case, which skips the debug log below.
                return VZPermissionUtil.PermissionStatus.PERMISSION_NEEDED;
            }
        } else {
            permissionStatusRet = VZPermissionUtil.PermissionStatus.PERMISSION_ACCEPTED;
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Permission: " + androidPermissionName
                    + ". Status: " + permissionStatusRet);
        }
        return permissionStatusRet;
    }

    // Next step is to send user to the settings screen.
    private void showPermissionSettingsDialog() {

        String title = getString(R.string.permission_required_title);
        String description = getString(R.string.permission_required_desc_text);
        String locationDescription = getString(R.string.location_services_desc);
        // Differs from the first dialog only in this description, which points to the settings
        // screen.
        String locationProvideDescription = getString(R.string.location_services_permission_settings_desc);
        String button = getString(R.string.got_it);

        LocationPermissionNeededDialogData settingsDialogData = new LocationPermissionNeededDialogData(title, description, locationDescription, locationProvideDescription, button);

        LocationPermissionNeededDialog
                .newInstance(settingsDialogData, new ConfirmationListener() {

                    @Override
                    public void onPositiveButtonClick() {
                        openAppSettings();
                    }
                })
                .show(getChildFragmentManager(), getString(R.string.protection_details_dialog));
    }

    /**
     * Builds a package: URI from this app's package name to open its details page in system
     * settings. onActivityResult reacts only to 10010, so coming back from here changes nothing
     * until the user taps add again.
     */
    protected void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 1);
    }

    /**
     * Marks the network trusted only when the selected SSID is the one the device is on now.
     * Trusting another nearby network just stores it.
     */
    private void onNetworkConnected(String ssid) {
        String currentSsid = LocationUtils.getCurrentSsid(getContext());
        if (ssid.equals(currentSsid)) {
            NetworkProtectedManager.getInstance(getContext()).markTrusted(ssid);
        }
    }

    /**
     * Marks it untrusted only when the removed SSID is the current network, mirroring
     * onNetworkConnected.
     */
    private void onNetworkDisconnected(String ssid) {
        String currentSsid = LocationUtils.getCurrentSsid(getContext());
        if (ssid.equals(currentSsid)) {
            NetworkProtectedManager.getInstance(getContext()).markUntrusted(ssid);
        }
    }

    private void showNoWifiDialog() {
        String title = getString(R.string.add_trusted_network);
        String description = getString(R.string.no_wifi_nearby);
        String closeText = getString(R.string.close_text);

        EmptyWiFiListDialogData emptyWiFiListDialogData = new EmptyWiFiListDialogData(title, description, closeText);
        // The button callback is empty, so closing this dialog has no effect on the fragment.
        EmptyWiFiListDialog.newInstance(emptyWiFiListDialogData, new ConfirmationListener() {
            @Override
            public void onPositiveButtonClick() {

            }
        }).show(getChildFragmentManager(), getString(R.string.no_wifi_dialog));
    }

    // Receives the result of the Wi-Fi list; shows a dialog when no networks were found.
    @Override
    public void onWifiListResult(boolean noNetworks) {
        // A false result, meaning networks were found, does nothing here.
        if (noNetworks) {
            showNoWifiDialog();
        }
    }

    @Override
    public void onWifiSelected(ScannedWiFi scannedWiFi) {
        // Stores the network first, then marks it trusted if it is the network in use.
        addTrustedNetwork(scannedWiFi);
        onNetworkConnected(scannedWiFi.getSsid());
    }

    // Called when the user confirms deleting the selected network.
    @Override
    public void onPrimaryButtonClick() {
        // selectedPosition indexes the list that refreshAdapter last built, so it is read here,
        // before removeTrustedNetwork refreshes and reorders that list.
        final ScannedWiFi scannedWiFi = scannedWifiMap.get(scannedWifiList.get(selectedPosition).getSsid());
        removeTrustedNetwork(scannedWiFi);
        onNetworkDisconnected(scannedWiFi.getSsid());
    }

    @Override
    public void onSecondaryButtonClick() {
        // A cancel rebuilds the list and notifies the adapter, which draws the swiped-away row
        // again.
        refreshAdapter();
    }

}
