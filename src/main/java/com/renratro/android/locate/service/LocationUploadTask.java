/*
 * Wraps one fix in a single-element list and passes it to the service's reportLocation with sync
 * false, which marks it as a live fix and not the stored backlog.
 */
package com.renratro.android.locate.service;

import com.renratro.android.servicecommon.exception.OperationException;
import com.renratro.android.util.location.LocationData;

import java.util.Collections;

/**
 * Sends one fix to the server as it came.
 */
class LocationUploadTask implements Runnable
{
    private final LocationService service;
    private final LocationData location;

    LocationUploadTask(LocationService service, LocationData location)
    {
        this.service = service;
        this.location = location;
    }

    @Override
    public void run()
    {
        try
        {
            // A failed send is only logged: this task neither stores nor retries the fix.
            service.reportLocation(false, Collections.singletonList(location));
        }
        catch (OperationException e)
        {
            LocationService.logger.error("Failed to send the location", e);
        }
    }
}
