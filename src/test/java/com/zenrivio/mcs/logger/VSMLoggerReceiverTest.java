/*
 * Checks that the debug-logging broadcasts turn the engine's file trace on and off. After the
 * start broadcast, a scan of one installed package writes its completion line to vsm_mcs.log in
 * the app's files directory. After the stop broadcast, a scan of a second package leaves that file
 * exactly as it was. The log helper reads the file as UTF-8 and returns an empty string when it
 * does not exist, so the before/after comparison also holds if nothing was ever written.
 */
package com.zenrivio.mcs.logger;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.mcs.engine.ScanFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VSMLoggerReceiverTest {

    private static String log(Context ctx) throws Exception {
        File f = new File(ctx.getFilesDir(), "vsm_mcs.log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void debugLoggingBroadcastsTurnTheEngineTraceOnAndOff() throws Exception {
        ScanFixture.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        ScanFixture.startEngine(ctx);
        ScanFixture.install(ctx, "com.example.good", ScanFixture.apk(ctx, "good", ScanFixture.GOOD_DEX));
        ScanFixture.install(ctx, "com.example.other", ScanFixture.apk(ctx, "other", ScanFixture.GOOD_DEX));

        ctx.sendBroadcast(new Intent("com.zenrivio.logger.start_debug_logging").setPackage(ctx.getPackageName()));
        // Idling the main looper delivers the broadcast to its receiver before the scan runs;
        // without it the trace switch would not yet be set when the scan logs.
        shadowOf(Looper.getMainLooper()).idle();
        ScanFixture.scan(ctx, new McsObjectScanner(ctx), new ApplicationEnumerator(ctx, "com.example.good"));
        assertTrue(log(ctx).contains("ApplicationTask done: clean"));

        ctx.sendBroadcast(new Intent("com.zenrivio.logger.stop_debug_logging").setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The contents are captured after the stop broadcast is processed, so any line the next
        // scan writes makes the equality below fail.
        String before = log(ctx);
        ScanFixture.scan(ctx, new McsObjectScanner(ctx), new ApplicationEnumerator(ctx, "com.example.other"));
        assertEquals(before, log(ctx));
    }
}
