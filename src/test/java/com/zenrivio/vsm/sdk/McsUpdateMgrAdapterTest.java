/*
 * Tests a legacy definition update for two modules, "uv" and "ml", each a file holding one header
 * line. The files are served from a local HTTP server. The request URL uses "$(MOD)" in place of
 * the module name. A latch released in onFinished waits up to 20 s, and the resulting version
 * joins the last numbers of the two headers: 300 and 12 give "300.12".
 */
package com.zenrivio.vsm.sdk;

import android.content.Context;

import com.zenrivio.mcs.McsUpdate;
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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class McsUpdateMgrAdapterTest {

    @Test
    public void legacyDefinitionUpdateFetchesEachModuleFromTheServer() throws Exception {
        ScanFixture.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        ScanFixture.startEngine(ctx);
        File dir = new File(ctx.getCacheDir(), "defs");
        dir.mkdirs();
        // Each pair is a file name and its content, written as UTF-8 into the served directory.
        for (String[] m : new String[][]{{"uv", "MCSDAT 2 300\n"}, {"ml", "MCSDAT 3 12\n"}}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, m[0]))) {
                out.write(m[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        final CountDownLatch done = new CountDownLatch(1);
        // The update manager is looked up by name through VirusScanMgr.
        McsUpdateMgr mgr = (McsUpdateMgr) VirusScanMgr.getInstance(ctx).getVsmMgr("sdk:McsUpdateMgr");
        try (LocalHttpServer server = new LocalHttpServer(dir, null)) {
            // The server URL keeps "$(MOD)" unexpanded, and the version check below needs both
            // module files fetched.
            mgr.startMcsUpdate(new McsUpdateMgr.McsUpdateRequest(2, server.url("$(MOD)"), null, null),
                    new McsUpdateMgr.UpdateStatusListener() {
                        public void onStarted(McsUpdateMgr.UpdateTask ut) { }
                        // The latch is released on any result, so a failed update shows up through
                        // the version check rather than the wait.
                        public void onFinished(McsUpdateMgr.UpdateTask ut, McsUpdate.Result res) {
                            done.countDown();
                        }
                        public void onStatusChanged(McsUpdate.Status status) { }
                        public void onCanceled(McsUpdateMgr.UpdateTask ut) { }
                    });
            // await returns false when the 20 s pass, which fails the test instead of letting it
            // hang.
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
        assertEquals("300.12", mgr.getVersion());
    }
}
