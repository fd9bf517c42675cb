/*
 * Gets fixes from each enabled provider that matches the given criteria and passes each one to the
 * service's onLocationReceived as a LocationData. Each record also carries the battery level the
 * service holds and the time since the service's startTime, both read when the fix arrives. stop
 * removes every provider registration of this listener in one call.
 */
package com.renratro.android.locate.service;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.renratro.android.locate.gps.GpsLocator;
import com.renratro.android.util.location.LocationData;

/**
 * Listens to the enabled location providers that fit the locate's parameters and hands each fix
 * to the locate service.
 */
class GpsLocationListener implements GpsLocator, LocationListener
{
    private final LocationService service;
    private final LocationManager locationManager;

    GpsLocationListener(LocationService service, Context context)
    {
        this.service = service;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void start(Criteria parameters)
    {
        for (String provider : locationManager.getProviders(parameters, true))
        {
            // Zero minimum time and zero minimum distance ask for every update the provider sends.
            // The main looper runs the callbacks, so onLocationChanged runs on the main thread
            // whichever thread called start.
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
    }

    @Override
    public void stop()
    {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        LocationData data = new LocationData();
        data.provider = location.getProvider();
        data.latitude = location.getLatitude();
        data.longitude = location.getLongitude();
        data.accuracy = location.getAccuracy();
        data.altitude = location.getAltitude();
        data.timestamp = location.getTime();
        data.currentBattery = service.batteryLevel;
        // Time to fix is measured from the service's start, not from the fix's own time: a fix
        // handled at 10 500 ms on the clock with startTime 10 000 gives 500 ms.
        data.timeToFix = System.currentTimeMillis() - service.startTime;
        // Any exception from the service is logged and dropped here, so one bad fix does not throw
        // out of the location manager's callback.
        try
        {
            service.onLocationReceived(data);
        }
        catch (Exception e)
        {
            LocationService.logger.error("Failed to take the location", e);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
}
