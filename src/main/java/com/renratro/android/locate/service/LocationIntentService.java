package com.renratro.android.locate.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.renratro.android.locate.helper.LocationHelper;
import com.renratro.android.servicecommon.exception.OperationException;
import com.renratro.android.util.location.LocationData;

import java.util.List;

public abstract class LocationIntentService extends Service {

    private LocationHelper locationHelper;

    protected void reportLocation(boolean sync, List<LocationData> locations) throws OperationException {
        getLocationHelper().sendLocations(sync, locations);
    }

    /**
     * The helper is created lazily once per service instance. It is built from the application
     * context rather than the service itself.
     */
    protected LocationHelper getLocationHelper() {
        if (locationHelper == null) {
            Context ctx = getApplicationContext();
            locationHelper = new LocationHelper(ctx);
        }
        return locationHelper;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
