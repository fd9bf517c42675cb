/*
 * Bound Android service that answers every bind with a new ShareBinder built around itself. Start
 * requests are accepted but do nothing, and onCreate and onDestroy only call the framework.
 */
package com.renratro.android.app.data.share;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

@SuppressLint( "Registered" )
public class ApplicationShareService extends Service
{
    final Logger log = LoggerFactory.getLogger( ApplicationShareService.class );

    public ApplicationShareService()
    {
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        // Each bind gets its own binder instance.
        return new ShareBinder( this );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onStart( Intent intent, int startId )
    {
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
