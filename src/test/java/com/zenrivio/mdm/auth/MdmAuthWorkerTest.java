package com.zenrivio.mdm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MdmAuthWorkerTest {

    @Test
    public void theBlacklistRefreshReplacesTheStoredListAndLoginsAreCheckedAgainstIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A vendor blacklisted by an earlier list...
        context.getSharedPreferences("mdm_auth", Context.MODE_PRIVATE).edit()
                .putStringSet("vk_blacklist", new HashSet<>(Collections.singleton("acme"))).commit();
        MdmAuthServer server = new MdmAuthServer(context);
        String session = server.getSessionKey();
        String key = "acme:lic-1:" + MdmAuthServer.mac(session, "acme:lic-1");
        assertNull(server.verifyVendor(key));

        WorkerParameters params = new WorkerParameters(UUID.randomUUID(),
                new Data.Builder().putInt("JOB_ID", 40149).build(), Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new MdmAuthWorker(context, params).doWork());
        for (int i = 0; i < 2400 && context.getSharedPreferences("mdm_auth", Context.MODE_PRIVATE)
                .getStringSet("vk_blacklist", null).contains("acme"); i++) {
            Thread.sleep(25);
        }

        // ...is let in once the shipped list no longer names it, with a key bound to this session only.
        MdmPlainVendorKey plain = server.verifyVendor(key);
        assertNotNull(plain);
        assertEquals("lic-1", plain.mVendorLicense);
        assertNull(new MdmAuthServer(context).verifyVendor(key));
        assertNull(server.verifyVendor("acme:lic-2:" + MdmAuthServer.mac(session, "acme:lic-1")));
    }
}
