package com.lanrinor.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lanrinor.pub.aidl.VpnConnectionStatus;
import com.lanrinor.sdk.listener.VpnStatusListener;
import com.lanrinor.sdk.model.AnalyticEvent;
import com.lanrinor.sdk.model.Connectable;
import com.lanrinor.sdk.model.DataUsageResponse;
import com.lanrinor.sdk.model.UserInfo;
import com.lanrinor.sdk.view.PolarCallback;
import com.lanrinor.sdk.view.VpnPermissionActivity;
import com.lanrinor.sdk.vpnservice.PolarVpnService;
import com.lanrinor.stub.AndroidKeyStoreProvider;
import com.lanrinor.stub.VpnApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnClientTest {

    static class Results implements PolarCallback {
        final List<Object> values = new CopyOnWriteArrayList<>();
        final List<Throwable> errors = new CopyOnWriteArrayList<>();

        @Override public void onSuccess(Object result) { values.add(result); }
        @Override public void onError(Throwable throwable) { errors.add(throwable); }
        @Override public void onDisconnected() { values.add("disconnected"); }
        @Override public void onConnectedFastest(Integer connectableId) { values.add("fastest " + connectableId); }
        @Override public void onAuthenticationFailed() { values.add("auth failed"); }
        @Override public void onVpnPermissionRequired() { values.add("permission"); }
        @Override public void onAnalyticsSent(AnalyticEvent analyticEvent) { values.add(analyticEvent); }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void signsInReadsTheAccountAndBringsTheTunnelUp() throws Exception {
        PolarVpnService.status.setValue(null);
        AndroidKeyStoreProvider.install();
        VpnApiServer server = VpnApiServer.start();
        server.addAccount("partner-token-7", false, 5_000_000_000L);
        server.addTraffic("partner-token-7", 1200, 3400);
        Application app = RuntimeEnvironment.getApplication();
        VpnClient client = new VpnClientBuilder(app).setHostname(server.url(), server.pins())
                .setPartnerName("partner").setConfigActivity(Activity.class).build();

        Results auth = new Results();
        client.authenticate("partner-token-7", auth);
        await(() -> !auth.values.isEmpty() || !auth.errors.isEmpty());
        assertEquals(List.of(true), auth.values);
        assertTrue(client.isAuthenticated());

        Results user = new Results();
        client.getUser(user);
        await(() -> !user.values.isEmpty());
        assertEquals(1, ((UserInfo) user.values.get(0)).getId());

        Results places = new Results();
        client.getCountryList(places);
        await(() -> !places.values.isEmpty());
        assertEquals(4, ((List<Connectable>) places.values.get(0)).size());

        Results usage = new Results();
        client.getDataUsage(usage);
        await(() -> !usage.values.isEmpty());
        assertEquals(3400, ((DataUsageResponse) usage.values.get(0)).getDevices().get(0).getDownBytesUsed());

        Results plan = new Results();
        client.requestPlanChange(plan);
        await(() -> !plan.values.isEmpty());
        assertEquals(1, server.planChangeRequests("partner-token-7"));

        List<VpnConnectionStatus> statuses = new CopyOnWriteArrayList<>();
        client.addVpnStatusListener(new VpnStatusListener() {
            @Override public void onStatusChanged(VpnConnectionStatus status, boolean store) { statuses.add(status); }
            @Override public void onStatusChanged(VpnConnectionStatus status) { statuses.add(status); }
        });
        Results connect = new Results();
        client.connectClosest(connect);
        await(() -> connect.values.contains("permission"));
        Intent consent = shadowOf(app).getNextStartedActivity();
        Activity permission = Robolectric.buildActivity(VpnPermissionActivity.class, consent).setup().get();
        Intent systemDialog = shadowOf(permission).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(permission).receiveResult(systemDialog, Activity.RESULT_OK, null);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent tunnel = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PolarVpnService.class, tunnel).create().startCommand(0, 1);
        await(() -> client.getCurrentConnectionStatus() == VpnConnectionStatus.CONNECTED);
        assertTrue(statuses.contains(VpnConnectionStatus.PRE_CONNECTING));
        // The connection's analytics event goes out (with the failed ones the SDK's database kept),
        // and the tunnel stays up.
        await(() -> server.analytics().stream().anyMatch(e -> "connect".equals(e.get("event_type").getAsString())));
        assertEquals(VpnConnectionStatus.CONNECTED, client.getCurrentConnectionStatus());
    }
}
