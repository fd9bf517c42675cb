/*
 * Handles uncaught thread exceptions by logging them through Tracer. When the debug setting
 * silent_restart is on, it also schedules a one-shot relaunch of the app and kills the process.
 */
package com.zenrivio.debug;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.app.AppState;
import com.zenrivio.app.BackgroundService;

public final class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    
    public ThreadExceptionHandler(Context context) {
        // Holds the application context so that the handler does not keep an activity alive.
        this.context = context.getApplicationContext();
    }
    
    private final void silentRestart2() {
        PendingIntent pe = null;
        AppState state = new AppState(context);
        // A nonzero AppState timestamp selects the launcher activity; a zero timestamp restarts
        // BackgroundService instead.
        if(0L != state.getTimestamp()) {
            pe = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_ONE_SHOT);
        } else {
            pe = PendingIntent.getService(context, 0, new Intent(context, BackgroundService.class), PendingIntent.FLAG_ONE_SHOT);
        }
        
        AlarmManager alarmManager;
        
        try {
            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, 500, pe);
        } catch (Exception e) {
            Tracer.w("ExceptionHandler", "silentRestart()", e);
        }
        // The process is killed even if scheduling the alarm failed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    public void uncaughtException(Thread thread, Throwable exc) {
        if(Tracer.isLoggable("ExceptionHandler", Tracer.ERROR)){
            Tracer.e("ExceptionHandler","uncaughtException(Thread: " + thread.getId() + ")", exc);
            try {
                // The one-second pause happens only when the error was loggable, giving the logger
                // time to write before the process may be killed.
                Thread.sleep(1000);
            }catch (InterruptedException e) {}
        }
        boolean silent = DebugSettings.getBoolean(context, "silent_restart", false);
        // Without silent restart the method simply returns, and the process is not killed here.
        if(silent)
            silentRestart2();
    }
}
