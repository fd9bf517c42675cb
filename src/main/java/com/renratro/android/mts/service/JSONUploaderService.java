/*
 * Turns start-command actions into queued JSON events and remediation work. onStartCommand maps
 * each known action string to a numeric code, wraps the intent extras in a Message and posts it to
 * ActionHandler. ActionHandler runs on its own HandlerThread, so the handlers below run one at a
 * time and off the main thread. Handlers build event JSON through EventFactory or
 * ResourceUsageCollector and pass it to sendEvent, which adds it to the EventQueue opened in
 * onCreate. Some handlers also start workers, update the AppManager or notify MTS controllers.
 */
package com.renratro.android.mts.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renratro.android.mts.components.MtsComponents;
import com.renratro.android.mts.usage.ResourceUsageCollector;
import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.util.AppUsageUtils;
import com.renratro.android.security.event.EventFactory;
import com.renratro.android.security.event.EventQueue;

import java.io.IOException;

import org.json.JSONException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class JSONUploaderService extends Service {

    private final static Logger logger = LoggerFactory.getLogger(JSONUploaderService.class);
    /**
     * Stays null when EventQueue.getInstance threw in onCreate; sendEvent checks for that case and
     * drops the event with a log entry.
     */
    private EventQueue eventQueue;
    /**
     * Written by ResultReceiver from each result broadcast's action_id extra, and kept unchanged
     * when a broadcast arrives without extras.
     */
    protected String actionId;
    private ActionHandler handler;
    /**
     * Set once in the constructor through createSettings; the uninstall case in ActionHandler
     * removes packages from it.
     */
    final AppManager settings;

    public JSONUploaderService() {
        // createSettings is overridable and runs during construction, so an override sees subclass
        // fields that are not yet initialized.
        this.settings = createSettings();
    }

    public void onCreate() {
        super.onCreate();

        try {
            eventQueue = EventQueue.getInstance(this);
        } catch (IOException e) {
            logger.error("Failed to initialize event queue due to unexpected IO exception.  Stopping service.", e);

            // The handler thread below is still started after stopSelf, so messages keep being
            // handled while sendEvent drops their events.
            stopSelf();
        }

        HandlerThread thread = new HandlerThread(JSONUploaderService.class.getName());
        thread.start();
        handler = new ActionHandler(thread.getLooper());
    }

    public void onDestroy() {
        // Quitting the looper ends the handler thread, and messages still pending are discarded
        // rather than handled.
        handler.getLooper().quit();
    }

    public IBinder onBind(Intent intent) {

        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            // A null intent is replaced so getAction and getExtras can be called; it has no
            // action, so it ends up with code -1.
            intent = new Intent();
        }

        String action = intent.getAction();

        // Any unmatched action keeps -1, which no case in ActionHandler handles, so its message is
        // ignored. For example, health_scan_finished becomes 102 and is routed to
        // handleScanFinished.
        int type = -1;
        if ("scanHealthStart".equals(action)) {
            type = 101;
        } else if ("health_scan_finished".equals(action)) {
            type = 102;
        } else if ("applicationStop".equals(action)) {
            type = 103;
        } else if ("applicationUninstall".equals(action)) {
            type = 104;
        } else if ("appFailedToUninstall".equals(action)) {
            type = 105;
        } else if ("settingSnapshot".equals(action)) {
            type = 106;
        }

        Message actionMsg = new Message();
        // getExtras may be null; Message.getData then supplies an empty Bundle, so lookups in the
        // handler return null or the given default.
        actionMsg.setData(intent.getExtras());
        actionMsg.what = type;

        // Work is only posted here, and onStartCommand returns without waiting for the handler to
        // run it.
        handler.sendMessage(actionMsg);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Queue failures are logged and never thrown, so a failed add does not stop the rest of the
     * calling handler.
     */
    private void sendEvent(String eventType, String event) {
        if (eventQueue == null) {
            logger.error("Event queue unavailable, event not queued: " + eventType);
            return;
        }
        try {
            eventQueue.add(eventType, event);
        } catch (IOException e) {
            EventQueue.logAddFailure(logger, event, e);
        }
    }

    /**
     * Sends a resourceUsageSnapshot built from freshly collected usage. If collection fails with
     * a JSONException, it is logged and no event is queued.
     */
    public void handleHealthScanResults2(String actionId, boolean serverInitiatedCommand) {

        logger.debug("handleHealthScanResults() actionId: " + actionId);

        // Collect normalized scan data to build event, then add event to queue
        try {

            String contentForEvent = ResourceUsageCollector.collect(getApplicationContext()).toString();

            sendEvent("resourceUsageSnapshot", EventFactory.resourceUsageSnapshot(contentForEvent, actionId, serverInitiatedCommand));

        } catch (JSONException e) {
            logger.error("Failed to generate xml", e);
        }
    }

    public void handleScanFinished(String actionId, boolean scanTypeSingle) {

        // Multi-scan completions queue a resource usage snapshot first, so it enters the queue
        // before the scanFinished event. Any exception from collection only skips the snapshot.
        if (!scanTypeSingle) {
            try {
                sendEvent("resourceUsageSnapshot", ResourceUsageCollector.createSnapshotEvent(getApplicationContext(), actionId));
            } catch (Exception e) {
                logger.error("Failed to generate xml", e);
            }
        }

        sendEvent("scanFinished", EventFactory.scanFinished("healthScanType", actionId));

        // The scan controller is told only after both events have been handed to sendEvent.
        MtsComponents.getInstance(getApplicationContext()).getScanController().onScanFinished();
    }

    public void handleScanStarted(String actionId) {
        sendEvent("scanStarted", EventFactory.scanStarted("healthScanType", actionId));
    }

    public void startRemediationWorker(String packageName, String actionId) {
        new RemediationWorker(this, packageName, actionId).start();
    }

    public void startStopWorker(String packageName) {
        new StopWorker(this, packageName).start();
    }

    /**
     * Receives the outcome of an operation on the app described by config and reports it through
     * AppUsageUtils.
     */
    class ResultReceiver extends BroadcastReceiver {
        final AppInfo config;

        public ResultReceiver(AppInfo config) {
            this.config = config;
        }

        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (null != bundle) {
                actionId = bundle.getString("action_id");
            }

            // A code of 0 is reported as failed. A code of -1, the value of Activity.RESULT_OK, is
            // reported as a success unless config asks for a retry. Any other code reports
            // nothing.
            int code = getResultCode();
            if (code == 0) {
                AppUsageUtils.reportResult(getApplicationContext(), config.packageName, config.appName, config.hash, actionId,
                        "failed");
            } else if (code == -1) {
                if (config.needsRetry()) {
                    new RetryWorker(this).start();
                } else {
                    AppUsageUtils.reportSuccess(getApplicationContext(), config.packageName, config.appName, config.hash, actionId);
                }
            }
        }
    }

    protected AppManager createSettings() {
        return AppManager.getInstance();
    }

    private final class ActionHandler extends Handler {

        public ActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Missing extras give a null actionId and false for scanTypeSingle.
            String actionId = msg.getData().getString("action_id");
            boolean scanTypeSingle = msg.getData().getBoolean("mts_scan_type_single", false);
            String packageName = "";
            String eventJson = "";
            MtsComponents component = MtsComponents.getInstance(getApplicationContext());
            switch (msg.what) {
                case 101:
                    handleScanStarted(actionId);
                    break;
                case 102:
                    handleScanFinished(actionId, scanTypeSingle);
                    break;
                case 103:
                    packageName = msg.getData().getString("pkg");
                    // A missing deviceTriggeredStop extra counts as false, so in that case the
                    // remediation worker is started.
                    if (msg.getData().getBoolean("deviceTriggeredStop")) {
                        startStopWorker(packageName);
                    } else {
                        startRemediationWorker(packageName, actionId);
                    }
                    break;
                case 104:
                    packageName = msg.getData().getString("pkg");
                    String name = msg.getData().getString("name");
                    eventJson = EventFactory.remediationPerformed(packageName, msg.getData().getString("hash"), name, actionId);
                    sendEvent("remediationPerformed", eventJson);
                    // Only a successful uninstall removes the package from the settings and
                    // broadcasts ACTION_RESULTS_UPDATED. The failure case below only queues its
                    // event and notifies the controller.
                    settings.removeApp(packageName);
                    LocalBroadcastManager ba = LocalBroadcastManager.getInstance(getApplicationContext());
                    Intent intent = new Intent("ACTION_RESULTS_UPDATED");
                    ba.sendBroadcast(intent);
                    component.getRemediationController().onRemediationResult();
                    break;
                case 105:
                    packageName = msg.getData().getString("pkg");
                    String appName = msg.getData().getString("name");
                    eventJson = EventFactory.remediationFailed(packageName, msg.getData().getString("hash"), appName, actionId,
                            msg.getData().getString("failure_type"));
                    sendEvent("remediationFailed", eventJson);
                    component.getRemediationController().onRemediationResult();
                    break;
                case 106:
                    boolean serverInitiatedCommand = msg.getData().getBoolean("server_initiated_command");
                    handleHealthScanResults2(actionId, serverInitiatedCommand);
                    break;
            }
        }
    }
}
