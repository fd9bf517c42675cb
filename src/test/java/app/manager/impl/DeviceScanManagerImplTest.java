package app.manager.impl;

import android.content.Context;

import app.manager.ScanEngine;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.mcs.engine.ScanFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanManagerImplTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ScanFixture.reset();
        ctx = RuntimeEnvironment.getApplication();
        ScanFixture.startEngine(ctx);
    }

    private List<InfectedObj> scan(List<ContentEnumerator> enumerators) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final List<InfectedObj> found = new ArrayList<InfectedObj>();
        List<ObjectScanner> scanners = Collections.<ObjectScanner>singletonList(new McsObjectScanner(ctx));
        DeviceScanManagerImpl.getInstance(ctx).startScan(new ScanEngine.ScanRequest(null, scanners, enumerators),
                new ScanEngine.ScanListener() {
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
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return found;
    }

    @Test
    public void onDemandScanFindsTheAppAndFileMatchingASignature() throws Exception {
        ScanFixture.install(ctx, "com.example.bad", ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX));
        ScanFixture.install(ctx, "com.example.good", ScanFixture.apk(ctx, "good", ScanFixture.GOOD_DEX));
        File dir = new File(ctx.getFilesDir(), "downloads");
        dir.mkdirs();
        ScanFixture.apk(ctx, "copy", ScanFixture.BAD_DEX).renameTo(new File(dir, "copy.apk"));
        ScanFixture.update(ScanFixture.datFile(ctx, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());

        List<InfectedObj> found = scan(Arrays.<ContentEnumerator>asList(new ApplicationEnumerator(ctx, false),
                new FileEnumerator(ctx, dir.getPath())));

        List<String> ids = new ArrayList<String>();
        for (InfectedObj o : found) {
            ids.add(o.getScanObj().getScanObjectUri());
            assertEquals("Android/Stealer", o.getThreats()[0].getName());
            assertTrue(o.getThreats()[0].getElementName().endsWith("/classes.dex"));
        }
        Collections.sort(ids);
        assertEquals(Arrays.asList("app://com.example.bad", "file://" + new File(dir, "copy.apk").getPath()), ids);
    }
}
