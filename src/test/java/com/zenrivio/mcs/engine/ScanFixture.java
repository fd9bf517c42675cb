package com.zenrivio.mcs.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.manager.IgnoreListImpl;
import app.manager.InitializationListener;
import app.manager.VirusScanManager;
import app.manager.impl.DeviceScanManagerImpl;
import app.manager.impl.McsUpdateManagerImpl;
import app.manager.impl.QuarantineManagerImpl;
import app.manager.impl.RealtimeScanManagerImpl;
import app.manager.impl.ThreatManagerImpl;
import app.manager.impl.TrustedAppManagerImpl;
import app.scan.db.trusted.TrustedAppDatabase;
import app.security.vsm.internal.storage.ignore.IgnoreStore;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.app.BaseApplication;
import com.zenrivio.cloudscan.mc20.CloudScanClient;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.CloudScanServiceFactory;
import com.zenrivio.cloudscan.mc20.ReputationStoreFactory;
import com.zenrivio.dsf.deltaappscan.DeltaAppScan;
import com.zenrivio.dsf.scan.impl.McsPendingScanMgr;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.PrefsReader;
import com.zenrivio.vsmandroid.ScanTimeHelper;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.mcs.McsScanBase;
import com.zenrivio.mcs.McsUpdate;

import app.manager.ScanEngine;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test input: installed apps with APKs made here, signature files, and a fresh engine. */
public final class ScanFixture {
    public static final byte[] BAD_DEX = "dex\n035 payload that steals your contacts".getBytes(StandardCharsets.UTF_8);
    public static final byte[] GOOD_DEX = "dex\n035 a harmless calculator".getBytes(StandardCharsets.UTF_8);

    private ScanFixture() {
    }

    /** Forgets the singletons that a previous test's application left behind. */
    public static void reset() throws Exception {
        // The app's own start (the framework's scan component) finishes before the test begins.
        if (RuntimeEnvironment.getApplication() instanceof BaseApplication) {
            AppFramework.getInstance(RuntimeEnvironment.getApplication()).waitUntilInitialized();
        }
        for (Object[] f : new Object[][]{{McsScanEngine.class, "instance"}, {McsScanEngine.class, "appContext"},
                {McsScanEngine.class, "envParams"}, {McsEngineUpdate.class, "instance"},
                {DeltaAppScan.class, "instance"}, {ThreatManager.class, "instance"},
                {QuarantineManager.class, "instance"}, {VirusScanManager.class, "instance"},
                {IgnoreListImpl.class, "instance"}, {DeviceScanManagerImpl.class, "instance"},
                {McsUpdateManagerImpl.class, "instance"}, {QuarantineManagerImpl.class, "sInstance"},
                {RealtimeScanManagerImpl.class, "sInstance"}, {ThreatManagerImpl.class, "sInstance"},
                {TrustedAppManagerImpl.class, "sInstance"}, {TrustedAppDatabase.class, "instance"},
                {IgnoreStore.class, "instance"}, {McsPendingScanMgr.class, "instance"},
                {VirusScanMgr.class, "instance"}, {SdkManager.class, "instance"}, {PrefsReader.class, "instance"}, {ScanTimeHelper.class, "instance"},
                {CloudScanClient.class, "instance"}, {CloudScanManager.class, "instance"},
                {CloudScanServiceFactory.class, "instance"}, {ReputationStoreFactory.class, "instance"}, {ConfigStore.class, "instance"}}) {
            java.lang.reflect.Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Starts the engine and the managers the way the VSM component does. */
    public static void startEngine(Context ctx) {
        McsScanEngine.initEnv(ctx, McsEnv.getScanEngineParams(ctx));
        McsEnv.setMCSettings(ctx, new McsEnv.MCSettings());
        VirusScanManager vsm = VirusScanManager.getInstance(ctx);
        vsm.initialize(new InitializationListener() {
            public void onInitializationBegin() { }
            public void onEvent(String classID, Object token) { }
            public void onInitializationEnd() { }
        });
        vsm.setEnabled(true);
    }

    public static File apk(Context ctx, String name, byte[] dex) throws IOException {
        File f = new File(ctx.getCacheDir(), name + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(name.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex);
        }
        return f;
    }

    public static void install(Context ctx, String pkg, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /** A signature file for the UV scanner, listing the SHA-256 of the given content. */
    public static File datFile(Context ctx, String version, byte[] content, String name) throws IOException {
        File f = new File(ctx.getCacheDir(), "uv-" + version + ".dat");
        String text = "MCSDAT 2 " + version + "\nsha256:" + McsScanBase.hex(McsScanBase.digest("SHA-256", content))
                + "\t" + name + "\t-\t6\n";
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** Updates the engine from a file and waits; the result of the update. */
    public static McsUpdate.Result update(String path) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final McsUpdate.Result[] out = new McsUpdate.Result[1];
        McsEngineUpdate.UpdateObserver obs = new McsEngineUpdate.UpdateObserver() {
            public void started() { }
            public void report(McsUpdate.Status status) { }
            public void finished(boolean ok, boolean cancelled, boolean updated, McsUpdate.Result result) {
                out[0] = result;
                done.countDown();
            }
            public void progress(int current, int total, int scannerId) { }
            public boolean cancel() { return false; }
        };
        // A request made while another update runs (the app's own, from its start) is dropped,
        // and that update's end would be heard as this one's: wait until it has ended.
        for (long end = System.currentTimeMillis() + 60000; McsEngineUpdate.getInstance().isUpdating()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        McsEngineUpdate.getInstance().addObserver(obs);
        McsEngineUpdate.getInstance().updateFromFile(path);
        done.await(60, TimeUnit.SECONDS);
        McsEngineUpdate.getInstance().removeObserver(obs);
        return out[0];
    }

    /** Runs an on-demand scan through the device scan manager; the infected objects it reports. */
    public static List<InfectedObj> scan(Context ctx, ObjectScanner scanner, ContentEnumerator... enumerators)
            throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final List<InfectedObj> found = new ArrayList<InfectedObj>();
        DeviceScanManagerImpl.getInstance(ctx).startScan(new ScanEngine.ScanRequest(null,
                Collections.singletonList(scanner), Arrays.asList(enumerators)), new ScanEngine.ScanListener() {
                    public void onScanStarted(ScanEngine.ScanTask2 task) { }
                    public void onScanCompleted(ScanEngine.ScanTask2 task, int code, List<InfectedObj> res) {
                        found.addAll(res);
                        done.countDown();
                    }
                    public void onScanStopped(ScanEngine.ScanTask2 task) { }
                    public void onObjectError(ScanEngine.ScanTask2 task, ScanObj obj, int err) { }
                    public void onObjectScanned(ScanEngine.ScanTask2 task, ScanObj obj) { }
                    public void onInfectedObject(ScanEngine.ScanTask2 task, InfectedObj infectObj) { }
                });
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("scan did not finish");
        }
        return found;
    }
}
