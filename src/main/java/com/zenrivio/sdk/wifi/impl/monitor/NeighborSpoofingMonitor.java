/*
 * Watches for neighbor spoofing by starting a check loop 5 seconds after start(), checking every
 * second for 90 rounds and then at the configured interval. beginMonitoring() needs the enable
 * flag, permission, Wi-Fi and isSupport() to pass, and it proceeds only from the Starting state. A
 * single task from the private executor calls doFindRisk() and sleeps on stateLock between rounds,
 * so stop() and a disable can wake it at once. The first risk found ends the run, and it is
 * reported only if it differs from the one stored when the run began.
 */
package com.zenrivio.sdk.wifi.impl.monitor;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.content.ScanObject;
import com.zenrivio.sdk.wifi.content.WifiNetwork;
import com.zenrivio.sdk.wifi.impl.result.WifiRiskImplNeighborSpoofing;
import com.zenrivio.sdk.wifi.settings.WifiConfigUtil;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  neighbor spoofing monitor
 *
 */
public class NeighborSpoofingMonitor extends NeighborSpoofingDetectBase implements Monitor {
    /**
     * Built on the first getInstance() call; the context passed in later calls is unused.
     */
    private static NeighborSpoofingMonitor instance;

    /**
     * Guarded by stateLock in every read and write; only a Starting monitor can begin a run, and
     * only a Running one keeps looping.
     */
    private MonitorState state = MonitorState.Idle;
    /**
     * The check task also waits on this object, which lets stop() and setMonitorEnabled(false)
     * interrupt the sleep through notifyAll.
     */
    private Object stateLock = new Object();

    private int fastCheckCount = 0;

    /**
     * Holds the shared handler while a delayed start is pending; stop() cancels the runnable and
     * clears it, all under handlerLock.
     */
    private Handler handler = null;
    private Object handlerLock = new Object();
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            beginMonitoring();
        }
    };
    /**
     * Starts false, so nothing is checked until setMonitorEnabled(true) is called.
     */
    private AtomicBoolean monitorEnabled = new AtomicBoolean(false);
    /**
     * Generation counter; only the task whose sequence equals this value may keep looping.
     */
    private int loopId = 0;
    private ThreadPoolExecutor executor = BackgroundWorker.newPrivateExecutor(1,"NeighborSpoofingMonitor");

    /**
     * This is read after super(context) has set mContext, once per instance, and it is treated as
     * seconds between rounds after the fast phase.
     */
    private final long interval = WifiConfigUtil.getInstance(mContext).getOasNeighborSpoofingInterval();

    private NeighborSpoofingMonitor(Context context){
        super(context);
    }

    public static synchronized NeighborSpoofingMonitor getInstance(@NonNull Context context){
        if(instance == null){
            instance = new NeighborSpoofingMonitor(context);
        }
        return instance;
    }

    /**
     * Removing the previous runnable before posting means repeated start() calls within 5 seconds
     * yield one run, delayed from the last call.
     */
    private void scheduleStart() {
        synchronized (handlerLock) {
            if (this.handler != null) {
                this.handler.removeCallbacks(scanRunnable);
            }
            handler = BackgroundWorker.getSharedHandler();

            handler.postDelayed(scanRunnable, 5 * 1000);
        }
    }

    /**
     * Any failed check below returns without touching the state, which stays Starting until a
     * later start() retries or stop() resets it.
     */
    private void beginMonitoring(){
        Tracer.d("NeighborSpoofingMonitor","start");

        if(!this.getMonitorEnabled()) {
            Tracer.d("NeighborSpoofingMonitor", "real time scan disabled");
            return;
        }

        if(!this.isPermissionGranted()) {
            Tracer.d("NeighborSpoofingMonitor", "permission denied");
            return;
        }

        if(!this.isWifiConnected()) {
            Tracer.d("NeighborSpoofingMonitor", "Wifi disconnected!");
            return;
        }

        // Monitoring also depends on isSupport() from the base class; when it is false no task is
        // ever submitted.
        if(!isSupport()) {
            Tracer.d("NeighborSpoofingMonitor", "not support ip command!");
            return;
        }

        synchronized (stateLock){
            // Drops the request when the monitor is already Running or was stopped to Idle during
            // the 5-second delay.
            if(state != MonitorState.Starting){
                if (Tracer.isLoggable("NeighborSpoofingMonitor", Log.DEBUG)) {
                    Tracer.d("NeighborSpoofingMonitor", "Current state is " + state + "! By pass request! ");
                }
                return;
            }

            state = MonitorState.Running;
            fastCheckCount = 30 * 3;   //fast check risk every second
        }

        loopingCheck();
    }

    public boolean getMonitorEnabled() {
        return monitorEnabled.get();
    }

    @Override
    public boolean isRunning(){
        synchronized (stateLock){
            return state == MonitorState.Running;
        }
    }

    @VisibleForTesting
    public void loopingCheck(){
        Tracer.d("NeighborSpoofingMonitor", "loopingCheckArpTable");

        if(this.isWifiConnected()) {
            // The counter wraps modulo 1000; after 999 the next sequence is 0.
            final int sequence = loopId = (loopId + 1) % 1000;

            executor.execute(new CheckTask(sequence) {
                @Override
                public void run() {
                    WifiRiskImplNeighborSpoofing risk = null;
                    WifiRiskImplNeighborSpoofing lastRisk;

                    // lastRisk is copied before the loop so a repeat of the stored risk is not
                    // reported a second time.
                    synchronized (SYNC_INFO) {
                        lastRisk = mRisk;
                    }

                    // The loop also ends quietly when Wi-Fi drops or a newer task takes over;
                    // those exits leave the state unchanged.
                    while (isRunning() && isWifiConnected() && loopId == sequence) {
                        if(!getMonitorEnabled()) {
                            Tracer.d("NeighborSpoofingMonitor", "Real time scan disabled!");

                            // Going Idle here means re-enabling alone does not restart checks;
                            // start() must be called.
                            synchronized (stateLock) {
                                state = MonitorState.Idle;
                            }
                            break;
                        }

                        risk = doFindRisk();

                        // A found risk always ends the run and sets Idle, whether or not it was
                        // new enough to notify.
                        if(risk != null){
                            Tracer.d("NeighborSpoofingMonitor", "Monitor found neighbor spoofing!");

                            if(!risk.equals(lastRisk)){
                                notifyThreat(new AccessPoint(risk.getSSID(), risk.getBSSID()), risk);
                            }
                            else{
                                Tracer.d("NeighborSpoofingMonitor", "Found duplicated neighbor spoofing risk!");
                            }

                            synchronized (stateLock) {
                                state = MonitorState.Idle;
                            }
                            break;
                        }

                        try {
                            // For example, a fresh run makes 90 one-second waits, then waits
                            // interval seconds per round; the wait gives up stateLock while
                            // sleeping.
                            synchronized (stateLock) {
                                if(fastCheckCount > 0){
                                    --fastCheckCount;
                                    mInterval = 1;
                                }
                                else {
                                    mInterval = interval;
                                }

                                stateLock.wait(mInterval * 1000L);
                            }
                        } catch (InterruptedException e) {
                            Tracer.d("NeighborSpoofingMonitor", "", e);
                            break;
                        }
                    }
                }
            });
        }
        else{
            this.stop();
        }
    }

    public void setMonitorEnabled(boolean enabled){
        monitorEnabled.set(enabled);

        // Only disabling notifies, so a sleeping task wakes and exits right away; enabling has no
        // effect on a running loop.
        if(!enabled){
            synchronized (stateLock) {
                stateLock.notifyAll();
            }
        }
    }

    @Override
    public void start() {
        Tracer.d("NeighborSpoofingMonitor", "delay start");

        // A Running or Starting monitor keeps its state, but the delayed start is rescheduled
        // anyway.
        synchronized (stateLock){
            if(state == MonitorState.Idle){
                state = MonitorState.Starting;
            }
        }
        scheduleStart();
    }

    @Override
    public void stop() {
        synchronized (handlerLock) {
            if (handler != null) {
                handler.removeCallbacks(scanRunnable);
            }
            handler = null;
        }

        synchronized (stateLock) {
            if(state == MonitorState.Starting || state == MonitorState.Running) {
                state = MonitorState.Idle;

                Tracer.d("NeighborSpoofingMonitor", "stop");
                clearCache();
                stateLock.notifyAll();
            }
        }
    }

    @Override
    public WifiRiskImplNeighborSpoofing getRisk(ScanObject ssidBssid){
        String bssid = null;
        String  ssid = null;

        // BSSID is compared ignoring case, while SSID must match exactly or once wrapped in double
        // quotes; other ScanObject types yield null.
        synchronized (SYNC_INFO){
            if(ssidBssid instanceof AccessPoint) {
                bssid = ((AccessPoint) ssidBssid).getBSSID();
                if (mRisk != null && bssid.equalsIgnoreCase(mRisk.getBSSID())) {
                    // The spoofing list and found time come from mRisk, but SSID and BSSID are the
                    // current mSsid and mBssid.
                    return new WifiRiskImplNeighborSpoofing(mContext, mRisk.getSpoofingList(), mSsid, mBssid, mRisk.getRiskFoundTime());
                }
            }
            else if(ssidBssid instanceof WifiNetwork) {
                ssid = ((WifiNetwork) ssidBssid).getSSID();
                if (mRisk != null &&
                        (ssid.equals(mRisk.getSSID())
                                ||
                        ("\"" + ssid + "\"").equals(mRisk.getSSID()))) {
                    return new WifiRiskImplNeighborSpoofing(mContext, mRisk.getSpoofingList(), mSsid, mBssid, mRisk.getRiskFoundTime());
                }
            }
        }

        return null;
    }

    /**
     * Holds the loopId value for its run; the anonymous subclass checks it against loopId each
     * round.
     */
    private abstract class CheckTask implements Runnable {
        protected int sequence = 0;
        public CheckTask(int sequence){
            this.sequence = sequence;
        }
    }
}
