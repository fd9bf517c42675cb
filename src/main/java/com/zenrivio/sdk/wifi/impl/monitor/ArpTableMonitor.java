/*
 * Runs a delayed, repeating ARP spoofing check on a background task and reports each newly found
 * risk once. start() marks the monitor Starting and posts a delayed runnable, and
 * beginMonitoring() then checks the enable flag, permission and Wi-Fi before moving to Running and
 * submitting a looping task. Between calls to doFindRisk() the task waits on stateLock, so stop()
 * and setMonitorEnabled(false) can wake it early with notifyAll. A found risk, a disable or a stop
 * returns the state to Idle, after which start() must be called again, and getRisk() answers
 * queries from the stored risk.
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
import com.zenrivio.sdk.wifi.impl.result.WifiRiskImplArpSpoofing;
import com.zenrivio.sdk.wifi.settings.WifiConfigUtil;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  ARP spoofing monitor
 *  Monitor will wait 30 seconds and then check for risk every second for 90 rounds
 *  Then it will change to check for risk at the configured interval
 */
public class ArpTableMonitor extends ArpDetectorBase implements Monitor {
    /**
     * Created lazily by getInstance(); later calls ignore their context argument.
     */
    private static ArpTableMonitor instance;

    /**
     * Moves from Idle to Starting in start(), from Starting to Running in beginMonitoring(), and
     * back to Idle on stop, disable or a found risk; it is always accessed under stateLock.
     */
    private MonitorState state = MonitorState.Idle;
    /**
     * Also the monitor the check task waits on, so notifyAll on it cuts a pending wait short.
     */
    private Object stateLock = new Object();

    private int fastCheckCount = 0;

    private Handler handler = null;
    private Object handlerLock = new Object();
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            beginMonitoring();
        }
    };
    /**
     * Defaults to false, so checks only run after setMonitorEnabled(true); it is read again at the
     * top of every loop round.
     */
    private AtomicBoolean monitorEnabled = new AtomicBoolean(false);
    /**
     * A task keeps looping only while this still equals its own sequence, so starting a newer task
     * retires older ones.
     */
    private int loopId = 0;
    private ThreadPoolExecutor executor = BackgroundWorker.newPrivateExecutor(1, "ArpTableMonitor");

    /**
     * Field initializers run after super(context), so mContext is already set; the value is read
     * once and used as seconds between slow rounds.
     */
    private final long interval = WifiConfigUtil.getInstance(mContext).getOasArpInterval();

    private ArpTableMonitor(Context context){
        super(context);
    }

    public static synchronized ArpTableMonitor getInstance(@NonNull Context context){
        if(instance == null){
            instance = new ArpTableMonitor(context);
        }
        return instance;
    }

    /**
     * Cancels any pending start first, so calling start() again within 30 seconds restarts the
     * delay instead of queuing a second run.
     */
    private void scheduleStart() {
        synchronized (handlerLock) {
            if (this.handler != null) {
                this.handler.removeCallbacks(scanRunnable);
            }
            handler = BackgroundWorker.getSharedHandler();

            handler.postDelayed(scanRunnable, 30 * 1000);
        }
    }

    /**
     * Each early return leaves the state as start() set it, so a later start() can try again.
     */
    private void beginMonitoring(){
        Tracer.d("ArpTableMonitor","start");

        if(!this.getMonitorEnabled()) {
            Tracer.d("ArpTableMonitor", "real time scan disabled");
            return;
        }

        if(!this.isPermissionGranted()) {
            Tracer.d("ArpTableMonitor", "permission denied");
            return;
        }

        if(!this.isWifiConnected()) {
            Tracer.d("ArpTableMonitor", "Wifi disconnected!");
            return;
        }

        synchronized (stateLock){
            // A monitor that is already Running, or one stopped back to Idle during the delay,
            // drops the request.
            if(state != MonitorState.Starting){
                if (Tracer.isLoggable("ArpTableMonitor", Log.DEBUG)) {
                    Tracer.d("ArpTableMonitor", "Current state is " + state + "! By pass request! ");
                }
                return;
            }

            state = MonitorState.Running;
            fastCheckCount = 30 * 3;   //fast check risk every second
        }

        loopingCheckArpTable();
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
    public void loopingCheckArpTable(){
        Tracer.d("ArpTableMonitor", "loopingCheckArpTable");

        // When Wi-Fi is down no task is submitted, and stop() returns the monitor to Idle.
        if(this.isWifiConnected()) {
            // Bumping loopId makes any older task leave its loop at its next check; for example,
            // 999 wraps to 0.
            final int sequence = loopId = (loopId + 1) % 1000;

            executor.execute(new CheckTask(sequence) {
                @Override
                public void run() {
                    WifiRiskImplArpSpoofing risk = null;
                    WifiRiskImplArpSpoofing lastRisk;

                    // The snapshot is taken once, so a risk equal to the one already stored is
                    // logged as a duplicate rather than reported again.
                    synchronized (SYNC_INFO) {
                        lastRisk = mRisk;
                    }

                    while (isRunning() && isWifiConnected() && loopId == sequence) {
                        if(!getMonitorEnabled()) {
                            Tracer.d("ArpTableMonitor", "Real time scan disabled!");

                            synchronized (stateLock) {
                                state = MonitorState.Idle;
                            }
                            break;
                        }

                        risk = doFindRisk();

                        // Both branches end the loop, so each run reports at most one risk.
                        if(risk != null){
                            Tracer.d("ArpTableMonitor", "Monitor found ARP spoofing!");
                            if(!risk.equals(lastRisk)){
                                notifyThreat(new AccessPoint(risk.getSSID(), risk.getBSSID()), risk);
                            }
                            else{
                                Tracer.d("ArpTableMonitor", "Found duplicated ARP spoofing risk!");
                            }
                            synchronized (stateLock) {
                                state = MonitorState.Idle;
                            }
                            break;
                        }
                        try {
                            // Rounds wait 1 second while fastCheckCount lasts, then the configured
                            // interval; wait releases stateLock, so stop() or
                            // setMonitorEnabled(false) can wake the task early.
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
                            Tracer.d("ArpTableMonitor", "", e);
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

        // Waking the waiting task lets it see the flag now rather than after its current wait.
        if(!enabled){
            synchronized (stateLock) {
                stateLock.notifyAll();
            }
        }
    }

    @Override
    public void start() {
        Tracer.d("ArpTableMonitor", "delay start");

        // Only an Idle monitor becomes Starting, yet the delayed start is always rescheduled;
        // beginMonitoring() then ignores it unless the state is Starting.
        synchronized (stateLock){
            if(state == MonitorState.Idle){
                state = MonitorState.Starting;
            }
        }
        scheduleStart();
    }

    @Override
    public void stop() {
        // A pending start is cancelled even when Idle, but the cache is cleared and the task woken
        // only from Starting or Running.
        synchronized (handlerLock) {
            if (handler != null) {
                handler.removeCallbacks(scanRunnable);
            }
            handler = null;
        }

        synchronized (stateLock) {
            if(state == MonitorState.Starting || state == MonitorState.Running) {
                state = MonitorState.Idle;

                Tracer.d("ArpTableMonitor", "stop");
                clearCache();
                stateLock.notifyAll();
            }
        }
    }

    @Override
    public WifiRiskImplArpSpoofing getRisk(ScanObject ssidBssid){
        String bssid = null;
        String  ssid = null;

        // An AccessPoint matches by BSSID ignoring case, and a WifiNetwork matches by SSID as is
        // or quoted, e.g. Home matches a stored "Home" with its quotes; any other input returns
        // null.
        synchronized (SYNC_INFO){
            if(ssidBssid instanceof AccessPoint) {
                bssid = ((AccessPoint) ssidBssid).getBSSID();
                if (mRisk != null && bssid.equalsIgnoreCase(mRisk.getBSSID())) {
                    // The copy keeps the MAC, gateway and found time from mRisk but takes SSID and
                    // BSSID from the current mSsid and mBssid.
                    return new WifiRiskImplArpSpoofing(mContext, mRisk.getArpSpoofingMac(), mRisk.getArpSpoofingGateway(), mSsid, mBssid, mRisk.getRiskFoundTime());
                }
            }
            else if(ssidBssid instanceof WifiNetwork) {
                ssid = ((WifiNetwork) ssidBssid).getSSID();
                if (mRisk != null &&
                        (ssid.equals(mRisk.getSSID())
                        ||
                        ("\"" + ssid + "\"").equals(mRisk.getSSID()))) {
                    return new WifiRiskImplArpSpoofing(mContext, mRisk.getArpSpoofingMac(), mRisk.getArpSpoofingGateway(), mSsid, mBssid, mRisk.getRiskFoundTime());
                }
            }
        }

        return null;
    }

    /**
     * Carries the sequence its run was created with, which is compared against loopId on every
     * round.
     */
    private abstract class CheckTask implements Runnable {
        protected int sequence = 0;
        public CheckTask(int sequence){
            this.sequence = sequence;
        }
    }
}
