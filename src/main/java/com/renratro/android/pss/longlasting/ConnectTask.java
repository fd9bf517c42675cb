package com.renratro.android.pss.longlasting;

/**
 * The service's connect step, run on its single-thread executor: connects the message bus when
 * there is none, otherwise checks the channel and reconnects when the check fails.
 */
class ConnectTask implements Runnable
{
    private final LongLastingService service;

    ConnectTask(LongLastingService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        service.checkHealth();
    }
}
