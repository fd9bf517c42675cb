/*
 * Drives the connection manager service as a bound client would. The test resolves the bind action
 * to MdmConnMgrService, binds, reads the session key, and logs in with a vendor key signed under
 * it to get an IMdmCmd binder. It then reads back state seeded beforehand. Every binder call goes
 * through call(), which runs it on one background thread and blocks for the result, so an
 * exception thrown inside surfaces as an ExecutionException carrying the original as its cause.
 * Unbinding stops the shared dispatcher and makes the command binder refuse the old client.
 */
package com.zenrivio.mdm.connmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.zenrivio.engagement.AidlEventsDatabase;
import com.zenrivio.threathistorycontrol.room.ThreatHistorySummary;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MdmConnMgrServiceTest {

    // Binder calls come on a binder thread, never the main one (the database refuses the main thread).
    private final ExecutorService binderThread = Executors.newSingleThreadExecutor();

    /**
     * Future.get blocks until the task ends and rethrows any failure wrapped in
     * ExecutionException, which the catch blocks below unwrap.
     */
    private <T> T call(Callable<T> c) throws Exception {
        return binderThread.submit(c).get();
    }

    /** What the MDM app computes: the hex HMAC-SHA256 of "vendor:license" under the session key. */
    private static String mac(String sessionKey, String message) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(sessionKey.getBytes("US-ASCII"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // Each MAC byte becomes two lowercase hex digits through %02x, so the 32-byte HMAC-SHA256
        // yields a 64-character string.
        for (byte b : mac.doFinal(message.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void anMdmAppBindsLogsInWithItsSessionBoundKeyAndReadsTheAppsState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.zenrivio.mdm.connmgr.IMdmConnMgr").setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(bind, 0);
        // Resolving through the package manager checks that the manifest routes this action to the
        // service, not just that the class exists.
        assertEquals(MdmConnMgrService.class.getName(), info.serviceInfo.name);
        ServiceController<MdmConnMgrService> controller = Robolectric.buildService(MdmConnMgrService.class, bind).create();
        // onBind is called directly on the created service rather than through bindService, so the
        // test holds the returned binder without a connection callback.
        IMdmConnMgr connMgr = IMdmConnMgr.Stub.asInterface(controller.get().onBind(bind));

        final String session = call(connMgr::getSessionKey);
        // A key made for another session, or a tampered one, opens nothing.
        assertNull(call(() -> connMgr.login("acme:lic-9:" + mac("other", "acme:lic-9"))));
        IBinder cmdBinder = call(() -> connMgr.login("acme:lic-9:" + mac(session, "acme:lic-9")));
        assertNotNull(cmdBinder);
        IMdmCmd cmd = IMdmCmd.Stub.asInterface(cmdBinder);

        // Seeds one threat-history row, then a connected VPN flag and a captured number, so the
        // getters below have known values to report.
        call(() -> {
            AidlEventsDatabase.Companion.getInstance(context).threatHistoryDao()
                    .insertThreatHistory(new ThreatHistorySummary("virus", "ref-1", 1000L, 2000L));
            return null;
        });
        VpnStorage.getInstance(context).setVpnConnected(true);
        com.zenrivio.verizon.settings.VerizonSettings.getInstance(context).setMdn("5550100");
        call(() -> {
            // start must come before the getters; the next assertion checks that it started the
            // shared RemoteCmdDispatcher.
            cmd.start();
            return null;
        });
        assertTrue(RemoteCmdDispatcher.getInstance(context).isStarted());
        // The single inserted row comes back as one entry; the AV threat list and running flag
        // were never seeded, so they read empty and false.
        List<ThreatHistory> history = call(cmd::getThreatHistory);
        assertEquals(1, history.size());
        assertTrue(call(cmd::isVPNConnected));
        assertTrue(call(cmd::isMDNCaptured));
        assertTrue(call(cmd::getAllAVThreats).isEmpty());
        assertFalse(call(cmd::isRunning));
        // Wi-Fi alerts are refused while Wi-Fi security is off.
        try {
            call(cmd::getWiFiAlertsByDay);
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            // The command's IllegalStateException arrives as the cause of the ExecutionException
            // thrown by Future.get.
            assertTrue(e.getCause() instanceof IllegalStateException);
        }

        // Unbinding ends the session: the command binder refuses the old client.
        controller.get().onUnbind(bind);
        // onUnbind stops the dispatcher that start() turned on.
        assertFalse(RemoteCmdDispatcher.getInstance(context).isStarted());
        try {
            call(cmd::getThreatHistory);
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            // The exact refusal message is checked, so a failure for any other reason would not
            // pass.
            assertEquals("Unauthorized user.", e.getCause().getMessage());
        }
    }
}
