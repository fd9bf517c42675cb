package com.renratro.android.util.location;

import android.location.Location;

/**
 * One location fix as the locate service keeps and reports it.
 */
public class LocationData
{
    public String provider;
    public double latitude;
    public double longitude;
    public float accuracy;
    public double altitude;
    public long timestamp;
    public int currentBattery;
    public long timeToFix;
    /** 'r' for a fix asked for by a text message, 'b' for the others. */
    public char locationType;

    /** The distance to the other fix, in metres. */
    public float distanceTo(LocationData other)
    {
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
        return results[0];
    }

    /** The same fix again: same provider, place, accuracy and time. */
    public boolean isSameAs(LocationData other)
    {
        return other != null && latitude == other.latitude && longitude == other.longitude
                && accuracy == other.accuracy && timestamp == other.timestamp
                && (provider == null ? other.provider == null : provider.equals(other.provider));
    }

    @Override
    public String toString()
    {
        return provider + " " + latitude + "," + longitude + " +-" + accuracy + "m at " + timestamp;
    }
}
