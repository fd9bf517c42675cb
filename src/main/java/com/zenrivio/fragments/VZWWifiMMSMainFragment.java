/*
 * Shows the Wi-Fi protection screen and keeps its status card in step with the current Wi-Fi link
 * and the protection setting. Refreshes come from the connectivity broadcast receiver, network and
 * storage callbacks, resume, and the superclass's open, unsecured and secure layout hooks, and all
 * lead to updateWifiStatus or one of the show*Layout methods. On Android O and later, if location
 * setup is not yet done, it builds a GoogleApiClient, a high-accuracy LocationRequest and a
 * settings request in that order, then checks the device's location settings. Results from the
 * permission guide and the settings resolution dialog come back through onActivityResult.
 */
package com.zenrivio.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.mmssuite.SAComponent;
import com.zenrivio.android.mmssuite.SAMMSMainFragment;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.dialog.BulletSupportPrimaryDialog;
import com.zenrivio.dialog.ConfirmationListener;
import com.zenrivio.dialog.PrimaryDialog;
import com.zenrivio.dialog.PrimaryDialogItem;
import com.zenrivio.fragment.toolkit.PopBackStackListener;
import com.zenrivio.network.NetworkListener;
import com.zenrivio.wifi.LocationPermissions;
import com.ixsarix.managers.LocationSetupManager;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

/**
 * Acts as its own click listener for the location status text, its own result callback for the
 * location settings check, and its own location listener for fused location updates.
 */
public class VZWWifiMMSMainFragment extends SAMMSMainFragment implements View.OnClickListener, ResultCallback<LocationSettingsResult>, LocationListener, PopBackStackListener, NetworkListener {

    /**
     * Status card views, bound in bindViews and switched by the show*Layout methods; each of those
     * methods sets visibility on the views it uses, so the last one called decides what is shown.
     */
    private TextView statusText;
    private TextView ssidText;
    private TextView recommendationsText;
    private TextView offSummaryText;
    private ImageView statusImage;
    private LinearLayout recommendationsContainer;

    /**
     * Stays null unless setupLocationServices ran its setup branch; onStop checks for null before
     * disconnecting it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Built by createSaSettingsDialog, and must exist before hideWifiLayout wraps it into
     * locationSettingsRequest.
     */
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    /**
     * Created lazily on the first setup call and then kept, so later calls reuse the same
     * instance.
     */
    private LocationSetupManager featureManager = null;
    /**
     * Bound in onCreateView rather than bindViews, and the only view that uses this fragment as
     * its click listener.
     */
    private TextView locationStatusText;

    private ImageView infoIcon;
    private LinearLayout infoLayout;

    private TextView bannerTitle;
    private TextView bannerSubTitle;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        Logger.debug("VZWWifiMMSMainFragment", "onInitializeAttributes");
        // Feature and name both take the same string resource.
        mAttrFeature = context.getString(R.string.feature_wifi_protection);
        mAttrName = context.getString(R.string.feature_wifi_protection);
        mAttrLayout = R.layout.wifi_mms_main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.pageTitle)).setText(getString(R.string.wifi_security_title));
        ((TextView) view.findViewById(R.id.pageSummary)).setText(getString(R.string.vzw_wifi_avoid_msg));
        // Views must be bound before updateWifiStatus, because every layout method writes to these
        // fields.
        bindViews(view);
        updateWifiStatus();
        setActivityTitle(getString(R.string.wifi_security_title));
        // The receiver stays registered until onDestroy unregisters it in createReminderDialog.
        registerConnectivityReceiver();
        // Location setup runs only on O and later; on older releases googleApiClient stays null.
        if (SAComponent.isOreoOrLater()) {
            setupLocationServices(getActivity().getApplicationContext());
        }
        View backStackGap = view.findViewById(R.id.blocked_network_divider);
        // The divider shows only before O, while bindViews shows the info icon only on O and
        // later, so only one of the two is visible.
        backStackGap.setVisibility(isAndroidOreoOrLater() ? View.GONE : View.VISIBLE);
    }

    private boolean isAndroidOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void registerConnectivityReceiver() {
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Unregisters the connectivity receiver; the IllegalArgumentException that Android throws for
     * a receiver that is not registered is caught and printed, so a second call does not crash.
     */
    protected void createReminderDialog() {
        try {
            getActivity().unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        createReminderDialog();
    }

    private void setActivityTitle(String title) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    private void bindViews(View view) {
        statusText = view.findViewById(R.id.wifi_security_status);
        ssidText = view.findViewById(R.id.wifi_ssid);
        recommendationsText = view.findViewById(R.id.wifi_recommendations);
        offSummaryText = view.findViewById(R.id.wifi_off_summary);
        statusImage = view.findViewById(R.id.wifi_security_image);
        recommendationsContainer = view.findViewById(R.id.wifi_recommendations_container);
        infoIcon = view.findViewById(R.id.img_info);
        infoLayout = view.findViewById(R.id.ll_info);
        // The click listener goes on infoLayout, but the whole block depends on infoIcon being
        // present in the layout.
        if (infoIcon != null) {
            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Logger.debug("VZWWifiMMSMainFragment", "Info icon clicked");
                    showBlockedNetworkDialog();
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                infoIcon.setVisibility(View.VISIBLE);
            } else {
                infoIcon.setVisibility(View.GONE);
            }
        }

        if (recommendationsContainer != null) {
            recommendationsContainer.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showOpenWifiHelpDialog();
                }
            });
        }

        bannerTitle = view.findViewById(R.id.banner_title);
        bannerSubTitle = view.findViewById(R.id.banner_sub_title);
        // Unlike the views above, the banner views have no null check, so the layout must contain
        // both ids.
        bannerTitle.setText(getActivity().getResources().getString(R.string.title_wifi_security_overview));
        bannerSubTitle.setText(getActivity().getResources().getString(R.string.sub_title_wifi_security_overview));
    }

    /**
     * Checks in a fixed order: no Wi-Fi link gives the no-connection card, and a link with
     * protection off gives the security-off card. Only a connected and protected state reaches
     * refreshWifiStatus in the superclass.
     */
    private void updateWifiStatus() {
        final boolean isConnected = isWifiConnected();
        final boolean isProtectionActive = isWifiProtectionActive(getContext());
        if (!isConnected) {
            showNoConnectionLayout();
        } else if (!isProtectionActive) {
            showSecurityOffLayout();
        } else {
            refreshWifiStatus();
        }

    }

    private String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Strips the quotes Android puts around UTF-8 SSIDs, so a reported value of "Home" with
        // its quotes becomes Home.
        String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "").trim();
        return ssid;
    }

    /**
     * Hides the recommendations box and the off summary, and shows the SSID with the ok icon.
     */
    private void showSecureLayout() {
        statusText.setText(getResources().getString(R.string.wifi_secure));
        statusImage.setImageResource(R.drawable.ic_ok);
        Logger.debug("VZWWifiMMSMainFragment", "wifi_recommendations_container 5-- GONE");
        recommendationsContainer.setVisibility(View.GONE);
        ssidText.setVisibility(View.VISIBLE);
        ssidText.setText(getCurrentSsid());
        offSummaryText.setVisibility(View.GONE);
    }

    /**
     * The only layout that also forces recommendationsText visible before setting the open-network
     * advice.
     */
    private void showOpenLayout() {
        Logger.debug("VZWWifiMMSMainFragment", "wifi_recommendations_container -- visible");
        recommendationsContainer.setVisibility(View.VISIBLE);
        recommendationsText.setVisibility(View.VISIBLE);
        statusImage.setImageResource(R.drawable.ic_open);
        offSummaryText.setVisibility(View.GONE);
        recommendationsText.setText(getResources().getString(R.string.wifi_recommendation_for_open_wifi));
        ssidText.setVisibility(View.VISIBLE);
        ssidText.setText(getCurrentSsid());

        statusText.setText(getResources().getString(R.string.wifi_open));
    }

    private void showUnsecuredLayout() {
        statusText.setText(getResources().getString(R.string.wifi_unsecure));
        statusImage.setImageResource(R.drawable.ic_scansummaryorange);
        Logger.debug("VZWWifiMMSMainFragment", "wifi_recommendations_container 2-- visible->");
        recommendationsContainer.setVisibility(View.VISIBLE);
        recommendationsText.setText(getResources().getString(R.string.wifi_recommendation_for_unsecured_wifi));
        ssidText.setVisibility(View.VISIBLE);
        ssidText.setText(getCurrentSsid());
        offSummaryText.setVisibility(View.GONE);
    }

    /**
     * Hides the SSID, recommendations and off summary, since there is no network to describe.
     */
    private void showNoConnectionLayout() {
        statusText.setText(getResources().getString(R.string.wifi_no_connection));
        statusImage.setImageResource(R.drawable.ic_no_wifi);
        Logger.debug("VZWWifiMMSMainFragment", "wifi_recommendations_container 3-- GONE");
        recommendationsContainer.setVisibility(View.GONE);
        ssidText.setVisibility(View.GONE);
        offSummaryText.setVisibility(View.GONE);
    }

    /**
     * The only layout that shows offSummaryText.
     */
    private void showSecurityOffLayout() {
        statusText.setText(getResources().getString(R.string.wifi_security_off));
        statusImage.setImageResource(R.drawable.ic_block);
        Logger.debug("VZWWifiMMSMainFragment", "wifi_recommendations_container 4-- GONE");
        recommendationsContainer.setVisibility(View.GONE);
        ssidText.setVisibility(View.GONE);
        offSummaryText.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedState) {
        // The superclass inflates the view, and it must contain location_status or the next line
        // throws.
        final View view = super.onCreateView(inflater, root, savedState);
        locationStatusText = view.findViewById(R.id.location_status);
        locationStatusText.setOnClickListener(this);
        return view;
    }

    @Override
    protected void showReminderIfNeeded() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Computed before the flag is set; the dialog with id 2 opens only when state was not
        // restored, wifiProtectionEnabled is set and protection is not active.
        final boolean isProtectionActive = isWifiProtectionActive(activity);
        reminderEnabled = true;
        if (isReminderEnabled() && !savedStateRestored && wifiProtectionEnabled && !isProtectionActive) {
            this.showDialog(2);
        }
    }

    private String[] getLocationPermissions() {
        return LocationPermissions.getPermissions();
    }

    @Override
    public void onClick(View v) {

        Bundle b = new Bundle();
        b.putString("title", getString(R.string.permission_tutorial_title_scan_sms_file));
        b.putString("description", getString(R.string.location_permission_pop_up_msg));
        b.putStringArray("permissions", getLocationPermissions());
        b.putString("summary", "");
        // The request code is passed both in the extras, under a key read from a string resource,
        // and to startActivityForResult, so onActivityResult can match it.
        b.putInt(getString(R.string.location_request_code),
                10014);

        Intent i = new Intent(
                "mcafee.vzw.intent.action.permission_guide");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtras(b);
        startActivityForResult(i,
                10014);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // If the guide screen returns OK, the system permission prompt for the location
            // permissions follows.
            case 10014:
                if (resultCode == Activity.RESULT_OK) {
                    ActivityCompat.requestPermissions(getActivity(),
                            getLocationPermissions(), 1);

                }
                break;
            // Code 1 is the request code passed to startResolutionForResult in onResult, so this
            // case handles the location settings dialog; on OK, updates are requested again. Other
            // result codes are ignored.
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        Logger.info("VZWWifiMMSMainFragment", "location User agreed to make required location settings changes.");
                        requestLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        Logger.info("VZWWifiMMSMainFragment", "location User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the state each time the fragment resumes, so the card matches the current link
        // and setting.
        updateWifiStatus();
    }

    private boolean isWifiConnected() {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // WifiInfo reports a network id of -1 when not associated, so Wi-Fi that is on but not
            // joined to any network counts as not connected.
            return wifiInfo.getNetworkId() != -1;
        }
        return false;
    }

    private void showBlockedNetworkDialog() {
        String dialogText =
                getString(R.string.blocked_network_feature_not_available_dialog);
        PrimaryDialogItem item = new PrimaryDialogItem
                (getString(R.string.wifi_security_title), dialogText,
                        getString(R.string.got_it), 0, getContext().getResources
                        ().getColor(R.color.text_emphatic_on_dark));
        // The listener does nothing on the positive button, so the dialog only informs, and
        // setCancelable(false) leaves that button as the only way to close it.
        PrimaryDialog feature_not_implemented = PrimaryDialog.newInstance(item, new ConfirmationListener() {
            @Override public void onPositiveButtonClick() {
            }
        });
        feature_not_implemented.show(getChildFragmentManager(),
                "Show blocking wi-fi isn't available");
        feature_not_implemented.setCancelable(false);
    }

    private void showOpenWifiHelpDialog() {
        String dialogText =
                getString(R.string.unsafe_wifi_help_info);
        // Same as the blocked network dialog, plus a string array that the bullet dialog shows as
        // list items.
        PrimaryDialogItem item = new PrimaryDialogItem
                (getString(R.string.wifi_security_title), dialogText,
                        getString(R.string.got_it), 0, getContext().getResources
                        ().getColor(R.color.text_emphatic_on_dark), R.array.unsafe_wifi_help_info_items);
        BulletSupportPrimaryDialog feature_not_implemented = BulletSupportPrimaryDialog.newInstance(item, new ConfirmationListener() {
            @Override public void onPositiveButtonClick() {
            }
        });
        feature_not_implemented.show(getChildFragmentManager(),
                "Show help dialog on open wifi");
        feature_not_implemented.setCancelable(false);
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The log level check guards the string building, and the null check on the action
            // comes after this block.
            if (Logger.isLoggable("VZWWifiMMSMainFragment", 3)) {
                Logger.debug("VZWWifiMMSMainFragment", "Intent recieved [" + intent.getAction().toString() + "]");
            }
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Only the two connectivity actions from QuaveVexIntents trigger a refresh; the
            // no-connectivity extra is logged but not used, because updateWifiStatus reads the
            // state itself.
            if (action.equals(QuaveVexIntents.VZW_CONNECTIVITY_CHANGE.toString())
                    || action.equals(QuaveVexIntents.CONNECTIVITY_CHANGE.toString())) {
                final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (Logger.isLoggable("VZWWifiMMSMainFragment", 3)) {
                    Logger.debug("VZWWifiMMSMainFragment", "Connectivity is [" + noConnectivity + "]");
                }
                updateWifiStatus();
            }
        }

    };

    @Override public void onNetworkChanged(Intent intent) {
        updateWifiStatus();
    }

    @Override
    public void onStorageChanged(ConfigFile configFile, String key) {
        // Only these three config keys can change the protection or connection card; a change to
        // any other key is ignored.
        if (key.equals("protection")
                || key.equals("WiFiprotection")
                || key.equals("accesibility_enabled")) {
            // The refresh is posted through TaskRunner instead of running inside the storage
            // callback.
            TaskRunner.post(new Runnable() {
                public void run() {
                    updateWifiStatus();
                }
            });
        }
    }

    @Override public void onPopBackStack() {
        if (getActivity() != null) {
            setActivityTitle(getString(R.string.wifi_security_title));
        }
    }

    /**
     * Runs the location setup steps in order, since each step needs the one before it: the client,
     * the request, the settings request, then the check. After LocationSetupManager reports setup
     * done, none of them run.
     */
    private void setupLocationServices(Context context) {

        if (featureManager == null) {
            featureManager = new LocationSetupManager(context);
        }
        if (!featureManager.isLocationSetupDone()) {
            createWifiSettingsDialog();
            createSaSettingsDialog();
            hideWifiLayout();
            checkLocationSettings();
        }
    }


    @Override
    public void onLocationChanged(Location location) {

    }

    private void requestLocationUpdates() {

        // Returns early only when both fine and coarse location are denied, so either one is
        // enough to request updates.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Updates use the client and request built during setup, with this fragment as the
        // listener; the status returned by the callback is not read.
        PendingResult<Status> pendingResult = LocationServices.FusedLocationApi
                .requestLocationUpdates(googleApiClient, locationRequest, this);
        pendingResult.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
            }
        });
    }


    protected synchronized void createWifiSettingsDialog() {
        Logger.debug("VZWWifiMMSMainFragment", "Building GoogleApiClient");
        // connect() starts connecting without waiting; the settings check and the update request
        // both go through this client.
        googleApiClient = new GoogleApiClient.Builder(getActivity()).
                addApi(LocationServices.API).
                build();
        googleApiClient.connect();

    }

    protected void createSaSettingsDialog() {
        Logger.debug("VZWWifiMMSMainFragment", "createLocationRequest");
        locationRequest = LocationRequest.create();
        // Asks for an update every 10 seconds, but accepts them as often as every 5 seconds from
        // other requesters, with high accuracy.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void hideWifiLayout() {
        Logger.debug("VZWWifiMMSMainFragment", "buildLocationSettingsRequest");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        // setAlwaysShow asks the settings check to offer the resolution dialog even when location
        // is only partly enabled.
        builder.setAlwaysShow(true);
        locationSettingsRequest = builder.build();
    }

    protected void checkLocationSettings() {
        Logger.debug("VZWWifiMMSMainFragment", "checkLocationSettings");
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequest);
        // The result comes back in this fragment's onResult.
        result.setResultCallback(this);
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        // If settings are satisfied, updates are requested at once. If they can be resolved, the
        // system dialog is started with request code 1, and onActivityResult handles its answer.
        // If they cannot be changed here, only a log line follows; other status codes do nothing.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Logger.debug("VZWWifiMMSMainFragment", "All location settings are satisfied.");
                requestLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Logger.debug("VZWWifiMMSMainFragment", "Location settings are not satisfied. Show the user a dialog to"
                        + "upgrade location settings ");
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(getActivity(), 1);
                } catch (IntentSender.SendIntentException e) {
                    Logger.debug("VZWWifiMMSMainFragment", "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Logger.debug("VZWWifiMMSMainFragment", "Location settings are inadequate, and cannot be fixed here. Dialog "
                        + "not created.");
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The client exists only when location setup ran, hence the null check.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    protected boolean maybeShowAccessibilityGuide(Activity activity) {
        // Always returns false, so this screen never shows the accessibility guide.
        return false;
    }

    @Override
    protected void showOpenWifiLayout() {
        super.showOpenWifiLayout();
        Logger.debug("VZWWifiMMSMainFragment", "@@showOpenWifiLayout");
        // Each superclass layout hook posts its view update through TaskRunner rather than
        // applying it inline; the same pattern follows for the unsecured and secure hooks.
        TaskRunner.post(new Runnable() {
            public void run() {
                showOpenLayout();
            }
        });
    }

    @Override
    protected void showUnsecuredWifiLayout() {
        super.showUnsecuredWifiLayout();
        Logger.debug("VZWWifiMMSMainFragment", "@@showUnsecuredWifiLayout->");
        TaskRunner.post(new Runnable() {
            public void run() {
                showUnsecuredLayout();
            }
        });
    }

    @Override
    protected void showSecureWifiLayout() {
        super.showSecureWifiLayout();
        Logger.debug("VZWWifiMMSMainFragment", "@@showSecureWifiLayout");
        TaskRunner.post(new Runnable() {
            public void run() {
                showSecureLayout();
            }
        });
    }

}
