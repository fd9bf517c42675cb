/*
 * Runs at most one health scan at a time on a worker thread. Each start intent goes to
 * handleIntent. Under a static lock, handleIntent records the avoid-new-UI flag, the server-scan
 * flag and any action id, then returns if a scan is already running. Otherwise it claims the scan,
 * resets the shared progress and result store, and starts a ScanWorker on this service.
 * notifyScanFinished hands the action id to JSONUploaderService. openDefinitionStream opens the
 * definition file whose name is stored in settings.
 */
package com.renratro.android.verizon.vmsp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.mts.components.MtsComponents;
import com.renratro.android.mts.service.JSONUploaderService;

import java.io.IOException;
import java.io.InputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class HealthScanService extends Service {
    static Logger log = LoggerFactory.getLogger(HealthScanService.class);

    /**
     * Static, so all instances share it. It makes the check of scanning and the setting of
     * scanning one atomic step.
     */
    static final Object lock = new Object();

    /**
     * Keeps the last non-null action id, because intents without one leave it unchanged.
     */
    String actionId;
    boolean scanning = false;
    private boolean serverScan = false;
    boolean avoidNewUi = false;

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStartCommand is overridden without calling super, so on platforms that route start
        // commands there, handleIntent runs once per start and not twice.
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    private String getActionId(Intent intent) {
        if (intent.getExtras() == null)
            return null;

        return intent.getExtras().getString("action_id");
    }

    private void readAvoidNewUiFlag(Intent intent) {
        avoidNewUi = intent.getBooleanExtra("avoid_apk_scan_new_ui", false);
    }

	public boolean isServerScan(Intent intent) {
		if (intent.getExtras() == null)
			return false;
		return intent.getExtras().getBoolean("is_server_scan");
	}

    /**
     * Returns null when no file name is configured or the file cannot be opened. The caller owns
     * and must close a returned stream.
     */
    final InputStream openDefinitionStream() {
        AppSettings settings = AppSettings.getInstance(getApplicationContext());
        String definitionFileName = settings.getString("mts-filescan-defs-name", "");
        InputStream stream = null;

        if (TextUtils.isEmpty(definitionFileName)) {
            return stream;
        }

        try {
            stream = openFileInput(definitionFileName);
        } catch (IOException e) {
            log.warn("Error opening " + definitionFileName, e);
        }

        return stream;
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            synchronized (lock) {
                String actionId = getActionId(intent);

                // The flags are updated even when a scan is already running, before the early
                // return below.
                readAvoidNewUiFlag(intent);
				serverScan = isServerScan(intent);
                if (actionId != null) {
                    this.actionId = actionId;
                }

                // only one scan runs at a time
                if (scanning) {
                    return;
                }

                scanning = true;
            }
            // Done outside the lock. Only the caller that claimed scanning gets here, so only one
            // caller resets the shared state.
            MtsComponents.getInstance(getApplicationContext()).getScanProgress().update(0, null);
            MtsComponents.getInstance(getApplicationContext()).getResultStore().clear();
            new ScanWorker(this).start();
        }
    }
	
	void notifyScanFinished(String actionId){
		Intent i = new Intent(this, JSONUploaderService.class);
            i.putExtra("action_id", actionId);
            i.setAction("health_scan_finished");
            startService(i);
	}
}
