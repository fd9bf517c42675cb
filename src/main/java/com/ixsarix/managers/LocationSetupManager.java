package com.ixsarix.managers;

import android.content.Context;
import android.location.LocationManager;

import com.zenrivio.wifi.LocationPermissions;

/**
 * Whether the device is set up for the location that Wi-Fi scanning needs: location permission
 * granted and the location service on.
 */
public class LocationSetupManager {
    private final Context context;

    public LocationSetupManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isLocationSetupDone() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return !LocationPermissions.isPermissionMissing(context)
                && manager != null && manager.isLocationEnabled();
    }
}
