/*
 * Shows network log entries from the last 24 hours in a reversed list, with counts of protected
 * and unprotected entries, and starts the connectivity services when the activity is created. Each
 * resume reloads the entries into the same ArrayList the adapter was built with, then refreshes
 * the adapter, the empty-state text and the counts. A clickable link in locationPermissionText
 * leads through explanatory dialogs and the runtime permission request; once the permission is
 * accepted it checks location settings. onStart runs that settings check too. A local logout
 * broadcast finishes the activity; its receiver is registered in onStart and unregistered in
 * onDestroy.
 */
package com.zenrivio.verizon.vpn.ui.networkProtected;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.dialog.ConfirmationListener;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.verizon.vpn.R;
import com.zenrivio.verizon.vpn.dialogManager.LocationPermissionNeededDialog;
import com.zenrivio.verizon.vpn.dialogManager.LocationPermissionNeededDialogData;
import com.zenrivio.verizon.vpn.services.ConnectivityListenerService;
import com.zenrivio.verizon.vpn.services.jobScheduler.ConnectivitySchedulerService;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.verizon.vpn.storageManager.db.NetworkLogStorage;
import com.zenrivio.verizon.vpn.storageManager.helper.NetworkLogEntry;
import com.zenrivio.verizon.vpn.utils.LocationUtils;
import com.zenrivio.verizon.vpn.utils.VZPermissionUtil;
import com.zenrivio.wifi.LocationPermissions;

import java.util.ArrayList;

public class NetworkProtectedActivity extends BaseActivity implements ActionBarListener2,ActivityPlugin {

    private RecyclerView logsList;
    private NetworkLogStorage logDao;
    private TextView protectedCountText, unprotectedCountText, protectedTitle, unprotectedTitle, noNetworkActivitiesText;
    private TextView locationPermissionText;
    private NetworkLogsAdapter adapter;
    /**
     * Same list instance that is handed to NetworkLogsAdapter; onResume clears and refills it
     * rather than replacing it, so the adapter keeps seeing the current data.
     */
    private ArrayList<NetworkLogEntry> logEntries;
    private String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION };
    private VpnStorage storageManager;
    private static final String logTag = NetworkProtectedActivity.class.getSimpleName();
    private boolean locationPermissionGranted;
    /**
     * Toggle used only when location is off and Play services are unavailable: it is set when the
     * settings screen is opened and cleared on the next check, so coming back from that screen
     * does not reopen it at once.
     */
    private boolean returningFromLocationSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_protected_activity);
        storageManager = VpnStorage.getInstance(this);
        initViews();
        setupLogsList();

        String packageName = getApplicationContext().getPackageName();
        // An exact package-name match, ignoring case, takes this branch. On O and later it starts
        // only the scheduler service. Below O it starts nothing.
        if(packageName!= null && packageName.equalsIgnoreCase("com.verizon.safewifi3")){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //start job scheduler
                startService(new Intent(getApplicationContext(),  ConnectivitySchedulerService.class));
            }
        } else {
            // On O and later both services start, with the listener started as a foreground
            // service. Below O only the listener starts, as a plain service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startService(new Intent(getApplicationContext(), ConnectivitySchedulerService.class));
                startForegroundService(new Intent(getApplicationContext(), ConnectivityListenerService.class));
            } else {
                startService(new Intent(getApplicationContext(), ConnectivityListenerService.class));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        unregisterLogoutReceiver();
        registerLogoutReceiver();
        // Runs on every start, so the user is prompted each time the activity returns while
        // location is off, except when coming straight back from the location settings screen.
        checkLocationSettings();
    }



    private void initViews() {
        logDao = NetworkLogStorage.getInstance(this);
        protectedCountText = findViewById(R.id.protectedCountText);
        unprotectedCountText = findViewById(R.id.unprotectedCountText);
        protectedTitle = findViewById(R.id.protectedTitle);
        unprotectedTitle = findViewById(R.id.unprotectedTitle);
        noNetworkActivitiesText = findViewById(R.id.noNetworkActivitiesText);
        locationPermissionText = findViewById(R.id.locationPermissionText);

        // Evaluated once, when the views are set up; the span's click handler below reads this
        // captured value rather than re-checking.
        final VZPermissionUtil.PermissionStatus permissionStatus = checkPermissionStatus(this, Manifest.permission.ACCESS_FINE_LOCATION);
        SpannableStringBuilder ss = new SpannableStringBuilder(getString(R.string.network_activity_allow_location_services));
        ClickableSpan allowLocationServicesClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // An accepted status goes straight to handleLocationPermission. Any other status
                // first shows the explanatory dialog, whose button then calls
                // handleLocationPermission.
                if (permissionStatus == VZPermissionUtil.PermissionStatus.PERMISSION_ACCEPTED) {
                    handleLocationPermission();
                }
                else
                    showLocationPermissionDialog();
            }
        };
        // The builder holds only the link string at this point, so the range is the whole builder:
        // for a 20-character string it runs from 20 - 20 = 0 to 20. The text appended next falls
        // outside the span and is not clickable.
        ss.setSpan(allowLocationServicesClickableSpan, ss.length() - getString(R.string.network_activity_allow_location_services).length(), ss.length(), 0);
        ss.append(getString(R.string.network_activity_location_text));
        locationPermissionText.setText(ss, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is what routes taps to the ClickableSpan; the transparent highlight
        // removes the colored flash on tap.
        locationPermissionText.setMovementMethod(LinkMovementMethod.getInstance());
        locationPermissionText.setHighlightColor(Color.TRANSPARENT);

        // setAccessibilityTraversalBefore exists from API 22. The order set is protected title,
        // protected count, unprotected title, unprotected count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            protectedTitle.setAccessibilityTraversalBefore(R.id.protectedCountText);
            protectedCountText.setAccessibilityTraversalBefore(R.id.unprotectedTitle);
            unprotectedTitle.setAccessibilityTraversalBefore(R.id.unprotectedCountText);
        }
    }

    private void setupLogsList() {
        logsList = findViewById(R.id.networkActivityLogsList);
        logsList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout draws adapter position 0 at the bottom, so onResume's scroll to position
        // 0 moves to that end of the list.
        layoutManager.setReverseLayout(true);
        logsList.setLayoutManager(layoutManager);
        logsList.setNestedScrollingEnabled(false);
        logsList.setLayoutManager(layoutManager);
        // 24*60*60*1000 = 86,400,000 ms, one day; this fits in an int, so the product does not
        // overflow before it is widened to long. The cutoff is now minus one day.
        long dayMillisecs = 24 * 60 * 60 * 1000;
        long timestamp = System.currentTimeMillis() - dayMillisecs;
        logEntries = logDao.getLogsSince(timestamp);
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.d(logTag, "Network Logs List size: " + logEntries.size());
        adapter = new NetworkLogsAdapter(this, logEntries);
        logsList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills in place instead of assigning a new list, because the adapter holds a reference
        // to logEntries.
        logEntries.clear();
        long dayMillisecs = 24 * 60 * 60 * 1000;
        long timestamp = System.currentTimeMillis() - dayMillisecs;
        logEntries.addAll(logDao.getLogsSince(timestamp));
        adapter.notifyDataSetChanged();
        logsList.smoothScrollToPosition(0);
        // An empty result hides the list and shows noNetworkActivitiesText instead.
        if (logEntries.size() > 0) {
            noNetworkActivitiesText.setVisibility(View.GONE);
            logsList.setVisibility(View.VISIBLE);
        }
        else{
            logsList.setVisibility(View.GONE);
            noNetworkActivitiesText.setVisibility(View.VISIBLE);
        }
        // Strictly above O, so from API 27. There the link is hidden once fine location is
        // accepted; on older versions it is always hidden.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            locationPermissionText.setVisibility(View.VISIBLE);
            if (VZPermissionUtil.getPermissionStatus(this, Manifest.permission.ACCESS_FINE_LOCATION) == VZPermissionUtil.PermissionStatus.PERMISSION_ACCEPTED){
                locationPermissionText.setVisibility(View.GONE);
            } else {
                locationPermissionText.setVisibility(View.VISIBLE);
            }
        } else {
            locationPermissionText.setVisibility(View.GONE);
        }
        // Counts are queried separately from the list, each with its own one-day cutoff computed
        // at call time.
        updateCounts();
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.d(logTag, "Network Logs on resume: " + logEntries.size());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLogoutReceiver();
    }

    private void updateCounts() {
        protectedCountText.setText(getProtectedCountString());
        // Each string is built from its own database count, using a fresh now-minus-one-day
        // cutoff.
        unprotectedCountText.setText(getUnprotectedCountString());
    }

    private String getProtectedCountString() {
        long dayMillisecs = 24 * 60 * 60 * 1000;
        long timestamp = System.currentTimeMillis() - dayMillisecs;
        return String.valueOf(logDao.getProtectedCount(timestamp));
    }

    private String getUnprotectedCountString() {
        long dayMillisecs = 24 * 60 * 60 * 1000;
        long timestamp = System.currentTimeMillis() - dayMillisecs;
        return String.valueOf(logDao.getUnprotectedCount(timestamp));
    }

    /**
     * Finishes this activity when the local logout broadcast arrives.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable(logTag, Log.DEBUG))
                Logger.d(logTag, "vpn logout broadcast received: onReceive()");
            finish();
        }
    };

    private void registerLogoutReceiver(){
        // register receiver to kill the activity
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, new IntentFilter("VPN_SDK_LOGOUT"));
    }

    private void unregisterLogoutReceiver() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(logoutReceiver);
    }

    private void handleLocationPermission() {
        // Status comes from checkPermissionStatus, which also uses the stored "requested before"
        // flag, not just the current grant state.
        VZPermissionUtil.PermissionStatus permissionStatus = checkPermissionStatus(this, Manifest.permission.ACCESS_FINE_LOCATION);
        switch (permissionStatus) {
            case PERMISSION_NEEDED:
                if (Logger.isLoggable(logTag, Log.DEBUG))
                    Logger.d(logTag, "permission needed");
                // The result returns to onRequestPermissionsResult under request code 10003.
                requestPermissions(LocationPermissions.getPermissions(), 10003);
                break;
            case NEVER_ASK_PERMISSION_AGAIN:
                if (Logger.isLoggable(logTag, Log.DEBUG))
                    Logger.d(logTag, "Never ask permission again");
                // When the system will no longer show the prompt, the dialog's button opens the
                // app details settings screen instead.
                showPermissionRationaleDialog();
                break;
            case PERMISSION_ACCEPTED:
                if (Logger.isLoggable(logTag, Log.DEBUG))
                    Logger.d(logTag, "permission accepted");
                locationPermissionGranted  = true;
                // With the permission in place, it moves straight on to making sure location
                // itself is switched on.
                checkLocationSettings();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is stored for every permission result, whatever the request code. From then on
        // checkPermissionStatus consults the rationale check instead of returning
        // PERMISSION_NEEDED at once.
        storageManager.setLocationPermissionRequested(true);
        // Only the first grant result is examined, and only for request code 10003.
        if (requestCode == 10003 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted  = true;
        }
    }

    @Override
    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        super.onCustomActivityResult(requestCode, resultCode, data);
        // Both the settings screen and the Play services resolution dialog report here. Either
        // outcome is only logged, with no further action.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.d(logTag, "User agreed to make required location settings changes.");
                    break;
                case Activity.RESULT_CANCELED:
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.d(logTag, "User choose not to make required location settings changes.");
                    break;
            }
        }
    }

    private VZPermissionUtil.PermissionStatus checkPermissionStatus(Activity activity, String permission) {
        VZPermissionUtil.PermissionStatus permissionStatus;
        // Trace: not granted and never requested returns PERMISSION_NEEDED immediately, without
        // logging. Not granted, requested before and no rationale gives
        // NEVER_ASK_PERMISSION_AGAIN. Not granted with a rationale gives PERMISSION_NEEDED.
        // Granted gives PERMISSION_ACCEPTED.
        if (!PermissionUtils.hasPermission(activity, permission)) {
            if (!storageManager.isLocationPermissionRequested()) {
                return VZPermissionUtil.PermissionStatus.PERMISSION_NEEDED;
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                permissionStatus = VZPermissionUtil.PermissionStatus.NEVER_ASK_PERMISSION_AGAIN;
            } else {
                permissionStatus = VZPermissionUtil.PermissionStatus.PERMISSION_NEEDED;
            }
        } else {
            permissionStatus = VZPermissionUtil.PermissionStatus.PERMISSION_ACCEPTED;
        }
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.d(logTag, "Permission: " + permission + ". Status: " + permissionStatus);
        return permissionStatus;
    }

    private void showPermissionRationaleDialog() {
        String headerTitle = getString(R.string.permission_required_title);
        String headerDescription = getString(R.string.permission_required_desc_text);
        String permissionTitle = getString(R.string.location_services_desc);
        String permissionDescription = getString(R.string.location_services_permission_settings_desc);
        String gotItButtonDesc = getString(R.string.got_it);

        // The positive button sends the user to the app details settings screen, where the
        // permission can be granted by hand.
        LocationPermissionNeededDialog.newInstance(new LocationPermissionNeededDialogData(headerTitle, headerDescription, permissionTitle, permissionDescription, gotItButtonDesc),
                new ConfirmationListener() {
                    @Override
                    public void onPositiveButtonClick() {
                        openAppSettings();
                    }
                }).show(getSupportFragmentManager(), "Protection details dialog show");
    }

    private void showLocationPermissionDialog() {
        String headerTitle = getString(R.string.permission_required_title);
        String headerDescription = getString(R.string.permission_required_desc_text);
        String permissionTitle = getString(R.string.location_services_desc);
        String permissionDescription = getString(R.string.location_services_provide_permission_desc);
        String gotItButtonDesc = getString(R.string.got_it);

        // Same dialog layout as the rationale dialog, but with a different description; its
        // positive button runs handleLocationPermission.
        LocationPermissionNeededDialog.newInstance(new LocationPermissionNeededDialogData(headerTitle, headerDescription, permissionTitle, permissionDescription, gotItButtonDesc),
                new ConfirmationListener() {
                    @Override
                    public void onPositiveButtonClick() {
                        handleLocationPermission();
                    }
                }).show(getSupportFragmentManager(), "Location details dialog show");
    }

    protected void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Request code 1 does not match REQUEST_CHECK_SETTINGS, so onCustomActivityResult does
        // nothing particular when this screen returns.
        startActivityForResult(intent, 1);
    }

    /**
     * Request code of the location settings screen and of the settings resolution dialog;
     * onCustomActivityResult matches it.
     */
    final private static int REQUEST_CHECK_SETTINGS = 10010;

    /**
     * Check and Request for Location service
     *
     */
    private void checkLocationSettings() {

        // Three paths when location is off. When Play services report SUCCESS (0), the in-app
        // resolution dialog is used. Otherwise the system location settings screen opens,
        // alternating with the toggle described on its field.
        if (LocationUtils.isLocationEnabled(this)) {
            Logger.d(logTag, "is Location Enabled" + LocationUtils.isLocationEnabled(this));
        } else if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
            requestLocationSettings(this);
        } else if (returningFromLocationSettings) {
            returningFromLocationSettings = false;
        } else {
            returningFromLocationSettings = true;
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
        }


    }

    /**
     * Builds a one-off Play services client and asks whether high-accuracy location settings are
     * met, with a 10,000 ms interval and a 5,000 ms fastest interval. setAlwaysShow asks the
     * resolution dialog to be shown for this request.
     */
    private void requestLocationSettings(final Context context) {
        final GoogleApiClient mGoogleApiClient;
        mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        // The check runs asynchronously. The callback disconnects the client as soon as a result
        // arrives, because the client serves no other purpose.
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                mGoogleApiClient.disconnect();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        if (Logger.isLoggable(logTag, Log.DEBUG))
                            Logger.d(logTag, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        if (Logger.isLoggable(logTag, Log.DEBUG))
                            Logger.d(logTag, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // The cast holds because the only caller passes this activity. The
                            // resolution result comes back to onCustomActivityResult under
                            // REQUEST_CHECK_SETTINGS.
                            status.startResolutionForResult((Activity) context, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            if (Logger.isLoggable(logTag, Log.ERROR))
                                Logger.e(logTag, "PendingIntent unable to execute request.");
                        }
                        break;
                    // Settings that cannot be changed from a dialog are only logged, and no dialog
                    // is shown.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        if (Logger.isLoggable(logTag, Log.DEBUG))
                            Logger.d(logTag, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });

    }


    @Override
    protected boolean requiresOnboarding() {
        return false;
    }

    @Override
    public boolean showBackButton() {
        return true;
    }
}
