/*
 * Checks that the cloud app scanner turns reputation ratings from a local server into threats and
 * caches them. Three packages are installed: records rate the bad apk 4 by its SHA-256 hex and the
 * adware package 3 by name, and the clean one has no record. A rating of 4 must give Malware with
 * McRepRating "4", and 3 must give Suspicious. A second scan must make no new lookups, while
 * setForceUpdateAll(true) repeats every lookup.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.cloudscan.mc20.CloudScanClient;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.mcs.McsScanBase;
import com.zenrivio.mcs.engine.ScanFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import servers.LocalHttpServer;
import servers.ReputationRecords;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CloudAppScannerTest {

    /**
     * Maps each found object's ID to its first threat; the test expects the IDs to be package
     * names, and a repeated ID keeps the last one.
     */
    private static Map<String, Threat> byPackage(List<InfectedObj> found) {
        Map<String, Threat> m = new HashMap<String, Threat>();
        for (InfectedObj o : found) {
            m.put(o.getID(), o.getThreats()[0]);
        }
        return m;
    }

    @Test
    public void cloudRatingsBecomeThreatsAndAreCachedUntilForced() throws Exception {
        // Clears fixture state left over from earlier tests before the engine starts.
        ScanFixture.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        ScanFixture.startEngine(ctx);
        File bad = ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX);
        ScanFixture.install(ctx, "com.example.bad", bad);
        ScanFixture.install(ctx, "com.example.adware", ScanFixture.apk(ctx, "adware", ScanFixture.GOOD_DEX));
        ScanFixture.install(ctx, "com.example.good", ScanFixture.apk(ctx, "good", "clean".getBytes()));
        ReputationRecords records = new ReputationRecords();
        // The bad app is rated by file hash and the adware by package name, so both kinds of key
        // are exercised.
        records.put(McsScanBase.hex(McsScanBase.digest("SHA-256", Files.readAllBytes(bad.toPath()))), 4, -1, null);
        records.put("com.example.adware", 3, -1, null);

        // try-with-resources closes the server even when an assert fails.
        try (LocalHttpServer server = new LocalHttpServer(null, records)) {
            CloudScanClient.ServerConfig config = new CloudScanClient.ServerConfig();
            config.url = server.url("aa");
            CloudScanClient.getInstance(ctx).getSession().setServerConfig(config);
            // Started after the server config is set, so the session points at the local URL.
            CloudScanManager.getInstance(ctx).start();

            Map<String, Threat> found = byPackage(ScanFixture.scan(ctx, new CloudAppScanner(ctx),
                    new ApplicationEnumerator(ctx, false)));
            assertEquals(2, found.size());
            assertEquals(Threat.Type.Malware, found.get("com.example.bad").getType());
            assertEquals("4", found.get("com.example.bad").getMeta("ThreatMeta.McRepRating"));
            assertEquals(Threat.Type.Suspicious, found.get("com.example.adware").getType());
            // Lookups made by the first scan, the baseline for the two scans below.
            int asked = records.getLookups();

            ScanFixture.scan(ctx, new CloudAppScanner(ctx), new ApplicationEnumerator(ctx, false));
            // A new scanner instance makes no further lookups, so the cached ratings outlive the
            // scanner.
            assertEquals(asked, records.getLookups());

            CloudAppScanner forced = new CloudAppScanner(ctx);
            forced.setForceUpdateAll(true);
            ScanFixture.scan(ctx, forced, new ApplicationEnumerator(ctx, false));
            // The forced scan repeats exactly the same number of lookups, doubling the count.
            assertEquals(2 * asked, records.getLookups());
        }
    }
}
