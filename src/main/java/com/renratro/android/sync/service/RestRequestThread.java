package com.renratro.android.sync.service;

import android.content.Context;

import com.renratro.android.common.rest.model.CompleteRequest;
import com.renratro.android.util.rest.RestClient;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Sends one request to the account server off the main thread.
 */
class RestRequestThread extends Thread
{
    private static final Logger logger = LoggerFactory.getLogger(RestRequestThread.class);
    private final Context context;
    private final CompleteRequest request;

    RestRequestThread(Context context, CompleteRequest request)
    {
        this.context = context.getApplicationContext();
        this.request = request;
    }

    @Override
    public void run()
    {
        try
        {
            RestClient.getInstance(context).send(request);
        }
        catch (Exception e)
        {
            logger.error("request " + request.getPath() + " failed", e);
        }
    }
}
