package com.renratro.android.locate.service;

/**
 * Runs one locate of the service off the main thread, then stops the service.
 */
class LocateTask implements Runnable
{
    private final LocationService service;

    LocateTask(LocationService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        try
        {
            service.performLocate();
        }
        catch (Exception e)
        {
            LocationService.logger.error("Locate failed", e);
        }
        finally
        {
            service.stopSelf();
        }
    }
}
