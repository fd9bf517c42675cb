/*
 * Polls service.running in a loop. Each pass sleeps five seconds and then checks running again, so
 * nothing is sent once the service stopped during the sleep. An INPROGRESS ack is sent only when
 * the progress string differs from the one last sent.
 */
package com.renratro.android.wipe.service;

/**
 * While the wipe runs, sends its progress ("category=deleted/total" lines) to the server whenever
 * it changed, every few seconds.
 */
class WipeWorker implements Runnable
{
    private static final long INTERVAL_MILLIS = 5000L;
    private final WipeService service;

    WipeWorker(WipeService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        // Starts as null, so the first progress string built differs from it and is sent.
        String sent = null;
        while (service.running)
        {
            try
            {
                Thread.sleep(INTERVAL_MILLIS);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the worker without a last ack.
                return;
            }
            if (!service.running)
            {
                return;
            }
            String progress = service.buildProgressString();
            if (!progress.equals(sent))
            {
                service.sendAck("INPROGRESS", progress, "");
                sent = progress;
            }
        }
    }
}
