package com.alvavo.csp;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.alvavo.cdc.CdcInitState;
import com.alvavo.csp.services.CSPEventReceiver;
import com.alvavo.csp.services.CSPScheduledWorker;
import com.ixsarix.utils.QuaveVexJob;
import com.zenrivio.csp.common.handler.TokenHandler;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.csp.internal.base.environment.EnvironmentConfig;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import servers.CspServiceRecords;
import servers.LocalHttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CSPGetAppInfoTaskTest {
    private Context ctx;
    private CspServiceRecords records;
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(ctx).waitUntilInitialized();
        records = new CspServiceRecords("http://127.0.0.1/sd");
        server = new LocalHttpServer(null, records);
        EnvironmentConfig.setServiceDiscoveryUrl(ctx, server.url("csp"), true);
        ConfigManager.getInstance(ctx).setConfig(ConfigManager.Configuration.CSP_APPLICATION_ID, "app-1");
        ConfigManager.getInstance(ctx).setConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED, "0-1234,5678");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(records.received.toString(), done.getAsBoolean());
    }

    private boolean received(String call) {
        for (String r : records.received) {
            if (r.startsWith("csp/core/" + call + " ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void getAppInfoAfterTheEulaStoresTheClientIdAndUrlsAndEnrols() throws Exception {
        CSPUtility.invokeGetAppInfo(ctx);
        new CSPEventReceiverProbe().send(ctx);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(records.received.isEmpty());
        assertEquals("", CdcInitState.getInstance(ctx).getCspClientId());

        RegistrationStorage.getInstance(ctx).setEulaAccepted(true);
        CSPUtility.invokeGetAppInfo(ctx);
        await(() -> received("setEnrollmentData") && received("reportEvent"));
        CdcInitState state = CdcInitState.getInstance(ctx);
        await(() -> records.clientId("app-1") != null && records.clientId("app-1").equals(state.getCspClientId()));
        assertEquals("http://127.0.0.1/sd", state.getServiceDiscoveryUrls());
        assertTrue(records.enrollment("app-1").contains("\"package_id\":\"1234\""));

        new CSPEventReceiverProbe().send(ctx);
        await(() -> received("processEvent"));
    }

    @Test
    public void anEmptyAnswerClearsTheClientIdReportsAndUsesOneRetry() throws Exception {
        RegistrationStorage.getInstance(ctx).setEulaAccepted(true);
        CdcInitState state = CdcInitState.getInstance(ctx);
        state.setCspClientId("old");
        // A quote in the application id makes the request body unreadable to the service, which answers nothing.
        ConfigManager.getInstance(ctx).setConfig(ConfigManager.Configuration.CSP_APPLICATION_ID, "a\"b");
        CSPUtility.invokeGetAppInfo(ctx);
        await(() -> received("reportEvent") && state.getRetryCount() == 2);
        assertEquals("", state.getCspClientId());
        boolean reported1009 = false;
        for (String r : records.received) {
            reported1009 |= r.startsWith("csp/core/reportEvent ") && r.contains("1009");
        }
        assertTrue(reported1009);

        // The retry worker that the failure scheduled enrols once the service can read the request.
        ConfigManager.getInstance(ctx).setConfig(ConfigManager.Configuration.CSP_APPLICATION_ID, "app-2");
        Data input = new Data.Builder().putInt("JOB_ID", QuaveVexJob.CSP_GETAPPINFO.getId()).build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(), null, null, null, null);
        new CSPScheduledWorker(ctx, params).doWork();
        await(() -> records.clientId("app-2") != null && records.clientId("app-2").equals(state.getCspClientId()));
    }

    @Test
    public void getTokenAnswersTheTokenTheServiceKeepsForTheCaller() throws Exception {
        final List<String> tokens = new ArrayList<>();
        TokenHandler handler = result -> tokens.add(result != null && result.getStatus().isSuccess() ? result.getToken() : null);
        CSPUtility.getToken(ctx, "{\"caller\":\"chat\"}", handler);
        CSPUtility.getToken(ctx, "{\"caller\":\"chat\"}", handler);
        CSPUtility.getToken(ctx, "{\"caller\":\"other\"}", handler);
        await(() -> tokens.size() == 3);
        assertNotNull(tokens.get(0));
        assertEquals(tokens.get(0), tokens.get(1));
        assertNotEquals(tokens.get(0), tokens.get(2));
    }

    /** A boot broadcast to the system event receiver. */
    private static class CSPEventReceiverProbe {
        void send(Context ctx) {
            new CSPEventReceiver().onReceive(ctx, new Intent("android.intent.action.BOOT_COMPLETED"));
        }
    }
}
