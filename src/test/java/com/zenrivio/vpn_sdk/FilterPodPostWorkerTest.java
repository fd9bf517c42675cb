/*
 * Tests FilterPodPostWorker against a local preference server that holds two provisions with their
 * keys. The post helper packs the enabled flag and the licence serialized as Gson JSON into the
 * worker input. It builds WorkerParameters carrying the given run attempt count, then runs doWork
 * synchronously. The server's stored ad-blocker value shows whether a post was accepted.
 */
package com.zenrivio.vpn_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.zenrivio.vpn_sdk.adtrackerblokersdk.cloudservice.tbcloudservice.ServiceFactory;
import com.zenrivio.vpn_sdk.adtrackerblokersdk.impl.FilterPodPostWorker;
import com.zenrivio.vpn_sdk.license.ATBLicense;
import com.zenrivio.vpn_sdk.stub.FilterPreferenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FilterPodPostWorkerTest {

    /**
     * The attempt argument becomes the run attempt count in WorkerParameters. The test expects a
     * retry at 1 and a failure at 2.
     */
    private static ListenableWorker.Result post(boolean enabled, ATBLicense license, int attempt) {
        Context context = RuntimeEnvironment.getApplication();
        Data input = new Data.Builder().putBoolean("isATBEnabled", enabled)
                .putString("ATBLicense", new Gson().toJson(license)).build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), attempt, Executors.newSingleThreadExecutor(), null, null, null, null);
        // Calls doWork directly, with no WorkManager scheduling, so the returned Result can be
        // compared at once.
        return new FilterPodPostWorker(context, params).doWork();
    }

    @Test
    public void signedPreferenceIsAcceptedAndABadSignatureRetriesThenFails() throws Exception {
        FilterPreferenceServer server = FilterPreferenceServer.start();
        server.addProvision("prov-7", "key-7");
        server.addProvision("prov-8", "key-8");
        // The static base URL must point at the local server before any post, because every worker
        // call is built through the service factory.
        ServiceFactory.baseUrl = server.url();

        assertEquals(ListenableWorker.Result.success(), post(true, new ATBLicense("prov-7", "key-7"), 0));
        // A matching key stores 1 for enabled and then 0 for disabled, and both posts succeed.
        assertEquals(Integer.valueOf(1), server.adBlocker("prov-7"));
        assertEquals(ListenableWorker.Result.success(), post(false, new ATBLicense("prov-7", "key-7"), 0));
        assertEquals(Integer.valueOf(0), server.adBlocker("prov-7"));

        // A wrong key: retried twice, then given up.
        assertEquals(ListenableWorker.Result.retry(), post(true, new ATBLicense("prov-8", "wrong"), 1));
        assertEquals(ListenableWorker.Result.failure(), post(true, new ATBLicense("prov-8", "wrong"), 2));
        // A null value shows the server never stored anything for the provision with the bad key.
        assertNull(server.adBlocker("prov-8"));
    }
}
