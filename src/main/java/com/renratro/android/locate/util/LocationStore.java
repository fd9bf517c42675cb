/*
 * Keeps the fixes as one JSON array string under a single key in a private SharedPreferences file.
 * Every call reads or writes the whole list through Gson. The public methods are synchronized on
 * the instance, so read-modify-write steps do not interleave within one store object. Separate
 * instances share the file but not the lock.
 */
package com.renratro.android.locate.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.renratro.android.util.exception.LocationException;
import com.renratro.android.util.location.LocationData;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixes not yet sent to the server, kept across runs.
 */
public class LocationStore
{
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public LocationStore(Context context)
    {
        // The application context is used so the store holds no reference to the caller's activity
        // or service context.
        prefs = context.getApplicationContext().getSharedPreferences("location_store", Context.MODE_PRIVATE);
    }

    public synchronized List<LocationData> getLocations() throws LocationException
    {
        try
        {
            // A missing key reads as an empty array. A stored JSON null becomes an empty list, so
            // callers can always add to the result. Malformed JSON becomes a LocationException.
            List<LocationData> locations = gson.fromJson(prefs.getString("locations", "[]"),
                    new TypeToken<List<LocationData>>() { }.getType());
            return locations == null ? new ArrayList<LocationData>() : locations;
        }
        catch (JsonParseException e)
        {
            throw new LocationException("Stored locations unreadable", e);
        }
    }

    public synchronized boolean hasLocations() throws LocationException
    {
        return !getLocations().isEmpty();
    }

    public synchronized void add(LocationData location) throws LocationException
    {
        List<LocationData> locations = getLocations();
        locations.add(location);
        save(locations);
    }

    /** Adds the fix keeping at most max: the first one and the newest ones. */
    public synchronized void addLimited(LocationData location, int max) throws LocationException
    {
        List<LocationData> locations = getLocations();
        // Removes from index 1, so the oldest fix at index 0 stays. With max 3 and [a,b,c], b is
        // removed and the new fix d gives [a,c,d]. A max below 2 is treated as 2.
        while (locations.size() >= Math.max(max, 2))
        {
            locations.remove(1);
        }
        locations.add(location);
        save(locations);
    }

    public synchronized void clear() throws LocationException
    {
        prefs.edit().remove("locations").commit();
    }

    private void save(List<LocationData> locations)
    {
        // commit writes synchronously, so the list is saved by the time the method returns.
        prefs.edit().putString("locations", gson.toJson(locations)).commit();
    }
}
