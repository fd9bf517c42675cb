package com.zenrivio.vsm.sdk;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.vsm.DefaultSdkBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {

    @Test
    public void screensHearOfThreatsAndDeleteThemThroughTheThreatManager() throws Exception {
        ScanFixture.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        SdkManager sdk = SdkManager.getInstance(ctx);
        sdk.initialize(new DefaultSdkBuilder(ctx, null));
        sdk.setEnabled(true);
        com.zenrivio.vsm.sdk.ThreatManager threats = (com.zenrivio.vsm.sdk.ThreatManager) sdk.getService("sdk:ThreatMgr");
        final List<String> heard = new ArrayList<String>();
        threats.registerListener(new com.zenrivio.vsm.sdk.ThreatManager.ThreatEventListener() {
            public List<String> getMonitoredTypes() {
                return null;
            }
            public void onThreatDetected(Threat threat) {
                heard.add("+" + threat.getKey());
            }
            public void onThreatChanged(Threat oldThreat, Threat newThreat) { }
            public void onThreatRemoved(Threat threat) {
                heard.add("-" + threat.getKey());
            }
        });

        File f = ScanFixture.apk(ctx, "infected", ScanFixture.BAD_DEX);
        String key = Threat.buildId(ContentType.FILE.getTypeString(), f.getPath());
        ThreatManager.getInstance().reportThreat(Threat.create(ContentType.FILE.getTypeString(), f.getPath(),
                Threat.Type.Trojan, "Android/X", null, f.getPath(), 100, f.getPath()));
        assertEquals(1, threats.getThreatCount());

        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] ok = new boolean[1];
        threats.performAction("delete", key, null, new com.zenrivio.vsm.sdk.ThreatManager.ActionCallback() {
            public void onActionFinished(String id, boolean success) {
                ok[0] = success;
                done.countDown();
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertTrue(ok[0]);
        assertFalse(f.exists());
        assertEquals(0, threats.getThreatCount());
        assertEquals(2, heard.size());
        assertEquals("-" + key, heard.get(1));
    }
}
