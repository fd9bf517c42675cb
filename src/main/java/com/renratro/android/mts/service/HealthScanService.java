/*
 * Runs a health scan once per started service lifecycle. Every start command reads the action id,
 * avoid-apk flag, scan type and server flag from its extras under a static lock. Only the first
 * start sets scanStarted and goes on: it resets scan progress to 0, and for scan types other than
 * 1–3 runs ScanTask. It then clears the result store and starts ScanWorker with this service.
 * ScanTask checks foreground state in the background and creates a ScanNotification when it
 * decides so. onTaskRemoved dismisses that notification, and sendScanFinished hands the action id
 * to JSONUploaderService.
 */
package com.renratro.android.mts.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.mts.components.MtsComponents;
import com.renratro.android.mts.notification.ScanNotification;
import com.renratro.android.mts.util.AccountUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class HealthScanService extends Service {
    static Logger LOG = LoggerFactory.getLogger(HealthScanService.class);

    String actionId;
    private ActivityManager activityManager;
    private ScanNotification scanNotification;
    boolean scanStarted = false;
    private boolean serverScan = false;
    boolean avoidApkScan = false;
    int scanType = 0;

    /**
     * Static, so it is shared by every instance of the service.
     */
    static final Object lock = new Object();

    @Override
    public void onCreate() {
        activityManager = (ActivityManager) this.getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startScan(intent);
        // The service is not recreated with a null intent after being killed; startScan also
        // ignores null intents.
        return START_NOT_STICKY;
    }

    /**
     * Dismisses the scan progress notification when the task is removed.
     */    
    @Override
    public void onTaskRemoved(Intent rootIntent){
      super.onTaskRemoved(rootIntent);
      if(scanNotification != null) {
			scanNotification.dismiss();
      }
    }    

    /**
     * Returns null when no definitions file name is stored or the file cannot be opened. A
     * non-null stream is left for the caller to close.
     */
    final InputStream openDefinitions() {
        String defsName = AppSettings.getInstance(this.getApplicationContext()).getString(
                "mts-filescan-defs-name", "");
        FileInputStream is = null;
        if (!TextUtils.isEmpty(defsName)) {
            try {
                is = openFileInput(defsName);
            } catch (IOException e) {
                LOG.warn("Error opening " + defsName, e);
            }
        }
        return is;
    }

    private void startScan(Intent intent) {
        if (intent != null) {
            synchronized (lock) {
                
                // Extras are read on every start, even while a scan is already running, so a later
                // start still updates the flags and scan type. A null action id keeps the earlier
                // one.
                final String actionId = readActionId(intent);
                this.avoidApkScan = readAvoidApkScan(intent);
                this.scanType = readScanType(intent);
                this.serverScan = readServerScan(intent);
                
                if (actionId != null) {
                    this.actionId = actionId;
                }
                // Checking and setting the flag under the same lock lets only one start command
                // launch the workers.
                if (scanStarted) {
                    return;
                } else {
                    scanStarted = true;
                }
            }
            final Context ctx = getApplicationContext();
            
            MtsComponents.getInstance(ctx).getScanProgress().update(0, null);
            
            boolean isOldStyleScan = ((scanType == 1) || (scanType == 2)
                    || (scanType == 3));
            
            // Types 1, 2 and 3 skip ScanTask, so no scan notification is created for them.
            if (!isOldStyleScan) {
                new ScanTask().execute(ctx);
            }

            // The store is cleared before the worker starts, so results from an earlier scan are
            // not mixed in.
            MtsComponents.getInstance(ctx).getResultStore().clear();
            new ScanWorker(this).start();
        }
    }

    private final class ScanTask extends AsyncTask<Context,Integer,Boolean> {

        @Override
        protected Boolean doInBackground(Context... context) {
            return runChecks(context);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            onScanResult( result );
        }
        
        protected Boolean runChecks(Context... contexts) {
            
            return shouldScan( contexts[0] );
        }
        
        protected void onScanResult(Boolean scan) {
            
            // A false result from shouldScan means a server scan or the app not being in front. In
            // either case a notification is created and registered with AccountUtil.
            if (!scan) {
                scanNotification = new ScanNotification(getApplicationContext());
                AccountUtil.setScanNotification(getApplicationContext(), scanNotification);
            }
        }
        
        private boolean shouldScan(Context context){
            
            // The app must pass both foreground checks, and the scan must not be a server scan,
            // for this to return true.
            if (serverScan || !isAppInForeground(context) || !isForegroundApp(context)) {
                return false;
            }
            
            return true;
            
        }
        
        private boolean isForegroundApp(Context ctx){
            
            // Compares the package of the top activity in the most recent task with this app's
            // package.
            ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
            
            return ctx.getPackageName().equals(cn.getPackageName());
        }
        
        private boolean isAppInForeground(Context ctx) {

            List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null) {

                final String packageName = ctx.getPackageName();
                for (RunningAppProcessInfo appProcess : appProcesses) {
                    // A process counts only if it is foreground importance, has this app's package
                    // as its process name, and has no specific importance reason.
                    if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && appProcess.processName.equals(packageName)
                            && appProcess.importanceReasonCode == RunningAppProcessInfo.REASON_UNKNOWN) {
                        return true;
                    }
                }
            }
            return false;
        }
    }


    /**
     * Hands the action id and the single-scan flag to JSONUploaderService under the
     * "health_scan_finished" action.
     */
    final void sendScanFinished( String action, boolean isSingleScan ) {
        
        Intent intent = new Intent(this, JSONUploaderService.class);
        intent.putExtra("action_id", action);
        intent.putExtra("mts_scan_type_single", isSingleScan);
        intent.setAction("health_scan_finished");
        startService(intent);
    }
   

    private int readScanType(Intent intent) {
        // 0 is returned both when there are no extras and when the key is absent.
        return intent.getExtras() == null ? 0 : intent.getExtras().getInt("mts_scan_type");
    }
    
    private String readActionId(Intent intent) {
        return intent.getExtras() == null ? null : intent.getExtras().getString("action_id");
    }

    private boolean readAvoidApkScan(Intent intent) {
        // False when there are no extras or the flag is missing.
        return (intent.getExtras() != null && intent.getBooleanExtra("avoid_apk_scan_new_ui", false));
    }

    public boolean readServerScan(Intent intent) {
        return (intent.getExtras() != null && intent.getExtras().getBoolean("is_server_scan"));
    }
}
