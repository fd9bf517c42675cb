/*
 * Runs a batch scan: each object is checked in turn by every scanner, their results are gathered
 * into one WifiReputationImpl, and that reputation goes to the observer once all scanners have
 * finished or a minute has passed. Scanners report through callbacks, so run blocks on a latch per
 * object. cancel sets a flag that run checks, stops the scanners and tells the optional cancel
 * listener.
 */
package com.zenrivio.sdk.wifi.impl;

import android.content.Context;

import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.wifi.ScanObserver;
import com.zenrivio.sdk.wifi.ScanStrategy;
import com.zenrivio.sdk.wifi.WifiScanTask;
import com.zenrivio.sdk.wifi.content.ScanObject;
import com.zenrivio.sdk.wifi.impl.result.WifiReputationImpl;
import com.zenrivio.sdk.wifi.impl.scanner.KarmaScanner;
import com.zenrivio.sdk.wifi.impl.scanner.OpenWifiScanner;
import com.zenrivio.sdk.wifi.impl.scanner.SSLStripScanner;
import com.zenrivio.sdk.wifi.impl.scanner.Scanner;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.sdk.wifi.settings.WifiConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs each scanner on each object and hands each object's reputation to the observer.
 */
public class WifiScanTaskImpl implements WifiScanTask, Runnable {
    private static final String TAG = "WifiScanTaskImpl";

    public interface TaskCancelListener {
        void onTaskCanceled(WifiScanTaskImpl task);
    }

    private final List<Scanner> scanners;
    private final Collection<ScanObject> objects;
    private final ScanStrategy strategy;
    private final ScanObserver observer;
    /**
     * Volatile so that a cancel made on another thread is seen by the loop in run.
     */
    private volatile boolean canceled;
    private TaskCancelListener cancelListener;

    public WifiScanTaskImpl(Context context, Collection<ScanObject> objects, ScanStrategy strategy, ScanObserver observer) {
        this(context, defaultScanners(context), objects, strategy, observer);
    }

    public WifiScanTaskImpl(Context context, List<Scanner> scanners, Collection<ScanObject> objects,
            ScanStrategy strategy, ScanObserver observer) {
        this.scanners = scanners;
        // Copied, so later changes to the caller's collection do not change what this task scans.
        this.objects = new ArrayList<>(objects);
        this.strategy = strategy;
        this.observer = observer;
    }

    private static List<Scanner> defaultScanners(Context context) {
        List<Scanner> list = new ArrayList<>();
        // The open-network check is always added; the SSL strip and Karma checks join only while
        // enabled in WifiConfigUtil, which defaults both to on.
        list.add(new OpenWifiScanner(context));
        if (WifiConfigUtil.getInstance(context).isSSLStripDetectionEnabled()) {
            list.add(new SSLStripScanner(context));
        }
        if (WifiConfigUtil.getInstance(context).isKarmaDetectionEnabled()) {
            list.add(new KarmaScanner(context));
        }
        return list;
    }

    public void setOnTaskCancelListener(TaskCancelListener listener) {
        cancelListener = listener;
    }

    @Override
    public void run() {
        for (ScanObject object : objects) {
            if (canceled) {
                return;
            }
            WifiReputationImpl reputation = new WifiReputationImpl(object);
            // One count per scanner; with an empty scanner list the count is zero, await returns
            // at once and an empty reputation is reported.
            CountDownLatch done = new CountDownLatch(scanners.size());
            Scanner.ScanCB cb = new Scanner.ScanCB() {
                @Override
                public void scanning(Scanner scanner, ScanObject scanObject) {
                }

                @Override
                public void finished(Scanner scanner, ScanObject scanObject, WifiRisk risk) {
                    Tracer.d(TAG, scanner.getScannerName() + " finished: " + risk);
                    reputation.addRisk(risk);
                    done.countDown();
                }
            };
            for (Scanner scanner : scanners) {
                // The same scanners serve every object, so each object sets a fresh callback bound
                // to its own reputation and latch before the scan starts.
                scanner.setScanCB(cb);
                scanner.scan(object);
            }
            try {
                // Waits at most 60 seconds; on timeout the reputation is still reported with
                // whatever risks arrived by then. An interrupt ends the whole run without
                // reporting.
                done.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (!canceled && observer != null) {
                observer.onScanned(reputation);
            }
        }
    }

    @Override
    public void cancel() {
        // run checks this flag before each object and before reporting; setting it does not wake a
        // run that is waiting on the latch.
        canceled = true;
        for (Scanner scanner : scanners) {
            scanner.cancel();
        }
        if (cancelListener != null) {
            cancelListener.onTaskCanceled(this);
        }
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }
}
