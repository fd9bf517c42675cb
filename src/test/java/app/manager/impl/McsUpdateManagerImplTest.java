package app.manager.impl;

import android.content.Context;

import app.manager.UpdateManager;

import com.zenrivio.dsf.deltaappscan.DeltaAppScan;
import com.zenrivio.dsf.deltaappscan.ScannedAppInfo;
import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.mcs.engine.McsScanEngine;
import com.zenrivio.mcs.engine.ScanFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import servers.LocalHttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class McsUpdateManagerImplTest {

    private static void write(File f, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static UpdateManager.UpdateTask2 update(UpdateManager mgr, String uv, String ml) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        UpdateManager.UpdateTask2 task = mgr.startUpdate(
                new UpdateManager.UpdateRequest(2, null, uv, ml, "peg", null, null, false, 0),
                new UpdateManager.UpdateCallback() {
                    public void onUpdateStarted(UpdateManager.UpdateTask2 task) { }
                    public void onUpdateProgress(McsUpdate.Status status) { }
                    public void onUpdateFinished(UpdateManager.UpdateTask2 task, McsUpdate.Result result) {
                        done.countDown();
                    }
                    public void onUpdateCancelled(UpdateManager.UpdateTask2 task) { }
                });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return task;
    }

    /** A new scan engine, and the folder that the local update server serves. */
    private static File startEngineAndServerDir(Context ctx) throws Exception {
        ScanFixture.reset();
        ScanFixture.startEngine(ctx);
        File dir = new File(ctx.getCacheDir(), "server");
        dir.mkdirs();
        return dir;
    }

    @Test
    public void updateFromServerInstallsNewerSignaturesAndClearsDeltaRecords() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = startEngineAndServerDir(ctx);
        write(new File(dir, "uv.dat"), "MCSDAT 2 100\nmd5:0123456789abcdef0123456789abcdef\tAndroid/X\t-\t1\n");
        write(new File(dir, "ml.dat"), "MCSDAT 3 7\npkg:com.example.spy\tAndroid/Spy\t-\t12\n");
        ScannedAppInfo record = new ScannedAppInfo("com.example.app", 10, 20, McsScanEngine.getInstance().getUnifiedVersion());
        DeltaAppScan.getInstance(ctx).queueScannedApp(record);
        DeltaAppScan.getInstance(ctx).saveScannedApp();

        try (LocalHttpServer server = new LocalHttpServer(dir, null)) {
            UpdateManager mgr = McsUpdateManagerImpl.getInstance(ctx);
            UpdateManager.UpdateTask2 first = update(mgr, server.url("uv.dat"), server.url("ml.dat"));
            assertEquals(UpdateManager.UpdateState2.Succeeded, first.getState());
            assertTrue(first.isUpdated());
            assertEquals("100.7", mgr.getDATVersion());
            // the records are cleared just after the observers hear of the update
            for (int i = 0; i < 3000 && DeltaAppScan.getInstance(ctx).getScannedAppInfo(record); i++) {
                Thread.sleep(20);
            }
            assertFalse(DeltaAppScan.getInstance(ctx).getScannedAppInfo(record));

            write(new File(dir, "uv-old.dat"), "MCSDAT 2 99\n");
            UpdateManager.UpdateTask2 older = update(mgr, server.url("uv-old.dat"), null);
            assertFalse(older.isUpdated());
            assertEquals("100.7", mgr.getDATVersion());
        }
    }

    @Test
    public void observersOfTheManagerHearThatTheUpdateStarted() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = startEngineAndServerDir(ctx);
        write(new File(dir, "uv.dat"), "MCSDAT 2 100\n");
        final StringBuffer heard = new StringBuffer();
        UpdateManager mgr = McsUpdateManagerImpl.getInstance(ctx);
        mgr.addUpdateCallback(new UpdateManager.UpdateCallback() {
            public void onUpdateStarted(UpdateManager.UpdateTask2 task) { heard.append("started "); }
            public void onUpdateProgress(McsUpdate.Status status) { }
            public void onUpdateFinished(UpdateManager.UpdateTask2 task, McsUpdate.Result result) { }
            public void onUpdateCancelled(UpdateManager.UpdateTask2 task) { heard.append("cancelled "); }
        });
        try (LocalHttpServer server = new LocalHttpServer(dir, null)) {
            update(mgr, server.url("uv.dat"), null);
        }
        assertTrue(heard.toString(), heard.indexOf("started") >= 0 && heard.indexOf("cancelled") < 0);
    }
}
