package app.manager.impl;

import android.content.Context;

import app.manager.TrustedAppsStore;


import com.zenrivio.dsf.scan.core.InfectedObj;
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

    @Test
    public void onDemandScanFindsTheAppAndFileMatchingASignature() throws Exception {
        ScanFixture.install(ctx, "com.example.bad", ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX));
        ScanFixture.install(ctx, "com.example.good", ScanFixture.apk(ctx, "good", ScanFixture.GOOD_DEX));
        File dir = new File(ctx.getFilesDir(), "downloads");
        dir.mkdirs();
        ScanFixture.apk(ctx, "copy", ScanFixture.BAD_DEX).renameTo(new File(dir, "copy.apk"));
        ScanFixture.update(ScanFixture.datFile(ctx, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());

        List<InfectedObj> found = ScanFixture.scan(ctx, new McsObjectScanner(ctx),
                new ApplicationEnumerator(ctx, false), new FileEnumerator(ctx, dir.getPath()));

        List<String> ids = new ArrayList<String>();
        for (InfectedObj o : found) {
            ids.add(o.getScanObj().getScanObjectUri());
            assertEquals("Android/Stealer", o.getThreats()[0].getName());
            assertTrue(o.getThreats()[0].getElementName().endsWith("/classes.dex"));
        }
        Collections.sort(ids);
        assertEquals(Arrays.asList("app://com.example.bad", "file://" + new File(dir, "copy.apk").getPath()), ids);
    }

    @Test
    public void aTrustedAppIsLeftOutOfTheScanResult() throws Exception {
        ScanFixture.install(ctx, "com.example.bad", ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX));
        ScanFixture.update(ScanFixture.datFile(ctx, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());
        TrustedAppManagerImpl.getInstance(ctx).addTrustedApp(new TrustedAppsStore.TrustedApp("com.example.bad", ""));

        assertEquals(0, ScanFixture.scan(ctx, new McsObjectScanner(ctx), new ApplicationEnumerator(ctx, false)).size());
    }
}
