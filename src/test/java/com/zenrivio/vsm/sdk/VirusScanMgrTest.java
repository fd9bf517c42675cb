package com.zenrivio.vsm.sdk;

import android.content.Context;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.mcs.engine.ScanFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VirusScanMgrTest {

    @Test
    public void legacyDeviceScanReportsTheInfectedAppAndTheCount() throws Exception {
        ScanFixture.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        ScanFixture.startEngine(ctx);
        ScanFixture.install(ctx, "com.example.bad", ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX));
        ScanFixture.install(ctx, "com.example.good", ScanFixture.apk(ctx, "good", ScanFixture.GOOD_DEX));
        ScanFixture.update(ScanFixture.datFile(ctx, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());

        final CountDownLatch done = new CountDownLatch(1);
        final List<String> detected = new ArrayList<String>();
        final int[] total = new int[1];
        DeviceScanMgr mgr = (DeviceScanMgr) VirusScanMgr.getInstance(ctx).getVsmMgr("sdk:DeviceScanMgr");
        mgr.startDeviceScan(new DeviceScanMgr.DeviceScanRequest(null,
                Collections.<ObjectScanner>singletonList(new McsObjectScanner(ctx)),
                Collections.<ContentEnumerator>singletonList(new ApplicationEnumerator(ctx, false))),
                new DeviceScanMgr.DeviceScanMgrObserver() {
                    public void onStart(DeviceScanMgr.DeviceScanTask task) { }
                    public void onFail(DeviceScanMgr.DeviceScanTask task) { }
                    public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj obj) {
                        detected.add(obj.getID());
                    }
                    public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj obj, int engineMask) { }
                    public void onFinish(DeviceScanMgr.DeviceScanTask task, int totalScannedObjs, List<InfectedObj> infected) {
                        total[0] = totalScannedObjs;
                        done.countDown();
                    }
                });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("com.example.bad"), detected);
        assertEquals(ctx.getPackageManager().getInstalledApplications(0).size(), total[0]);
    }
}
