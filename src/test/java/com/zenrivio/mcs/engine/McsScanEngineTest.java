package com.zenrivio.mcs.engine;

import android.content.Context;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class McsScanEngineTest {

    @Test
    public void firstStartLoadsTheBundledSignatureFiles() throws Exception {
        ScanFixture.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        ScanFixture.startEngine(ctx);
        McsScanEngine engine = McsScanEngine.getInstance();
        for (int i = 0; i < 600 && !"1.1".equals(engine.getDATVersion()); i++) {
            Thread.sleep(100);
            engine.refreshMcsVersion();
        }
        assertEquals("1.1", engine.getDATVersion());

        File dir = new File(ctx.getFilesDir(), "docs");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "test.txt"))) {
            out.write("X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII));
        }
        List<InfectedObj> found = ScanFixture.scan(ctx, new McsObjectScanner(ctx), new FileEnumerator(ctx, dir.getPath()));
        assertEquals(1, found.size());
        assertEquals("EICAR-Test-File", found.get(0).getThreats()[0].getName());
    }
}
