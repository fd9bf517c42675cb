package com.zenrivio.vsm.sdk;

import android.content.Context;

import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.config.ConfigStore;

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

    private final CountDownLatch done = new CountDownLatch(1);
    private final McsUpdateMgr.UpdateStatusListener listener = new McsUpdateMgr.UpdateStatusListener() {
        public void onStarted(McsUpdateMgr.UpdateTask ut) { }
        public void onFinished(McsUpdateMgr.UpdateTask ut, McsUpdate.Result res) {
            done.countDown();
        }
        public void onStatusChanged(McsUpdate.Status status) { }
        public void onCanceled(McsUpdateMgr.UpdateTask ut) { }
    };

    /** The served signature files: a newer one of each module. */
    private static File newerFiles(Context ctx) throws Exception {
        ScanFixture.reset();
        ScanFixture.startEngine(ctx);
        File dir = new File(ctx.getCacheDir(), "defs");
        dir.mkdirs();
        for (String[] m : new String[][]{{"uv", "MCSDAT 2 300\n"}, {"ml", "MCSDAT 3 12\n"}}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, m[0]))) {
                out.write(m[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return dir;
    }

    @Test
    public void legacyDefinitionUpdateFetchesEachModuleFromTheServer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = newerFiles(ctx);
        McsUpdateMgr mgr = (McsUpdateMgr) VirusScanMgr.getInstance(ctx).getVsmMgr("sdk:McsUpdateMgr");
        try (LocalHttpServer server = new LocalHttpServer(dir, null)) {
            mgr.startMcsUpdate(new McsUpdateMgr.McsUpdateRequest(2, server.url("$(MOD)"), null, null), listener);
            assertTrue(done.await(60, TimeUnit.SECONDS));
        }
        assertEquals("300.12", mgr.getVersion());
    }

    /** An update that installs newer files keeps its check and update times where the update screens read them. */
    @Test
    public void anUpdateKeepsTheTimesTheUpdateScreensShow() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = newerFiles(ctx);
        McsUpdateMgr mgr = (McsUpdateMgr) VirusScanMgr.getInstance(ctx).getVsmMgr("sdk:McsUpdateMgr");
        long before = System.currentTimeMillis();
        try (LocalHttpServer server = new LocalHttpServer(dir, null)) {
            mgr.update(new UpdateUtils.UpdateRequest("UpdateManual", 2, server.url("$(MOD)"), null, null, 0, null), listener);
            assertTrue(done.await(60, TimeUnit.SECONDS));
        }
        assertTrue(ConfigStore.getInstance(ctx).getLong("UPDATE", "LastUpdateDate", 0) >= before);
        assertTrue(ConfigStore.getInstance(ctx).getLong("UPDATE", "LastCheckDate", 0) >= before);
    }
}
