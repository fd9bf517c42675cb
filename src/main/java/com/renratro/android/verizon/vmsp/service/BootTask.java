package com.renratro.android.verizon.vmsp.service;

/**
 * The boot service's work on its own thread; the service stops when it is done.
 */
public class BootTask implements Runnable
{
    private final BootService service;

    public BootTask(BootService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        try
        {
            service.performBootTasks();
        }
        finally
        {
            service.stopSelf();
        }
    }
}
