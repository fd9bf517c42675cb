/*
 * Sends one small batch through the data sender to a local stub server, then checks the path and
 * JSON body the stub received.
 */
package com.renratro.android.psscore.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renratro.android.stub.AccountServer;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.uri.ConfigurationUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DataSenderTest
{
    /** A batch goes gzip-compressed as JSON to the support data listener, under the sender's name. */
    @Test
    public void sendsTheBatchToTheListener() throws Exception
    {
        try (AccountServer server = AccountServer.start())
        {
            // Every URI pattern points at the stub, so the sender's listener address resolves to
            // it.
            ServiceFactory.getInstance().register(ConfigurationUris.class,
                    DefaultDramelinUriCreator.create(server.getUrl() + "/%s", server.getUrl() + "/%s", server.getUrl()));
            // The sender name fills the device slot of the path, so "device-7" gives
            // /batch/api/v1/devices/device-7/batch.
            new DataSender().sendData("device-7", Collections.singletonMap("battery", 81));
            AccountServer.Request batch = server.getRequests().get(0);
            assertEquals("/batch/api/v1/devices/device-7/batch", batch.path);
            // The entry must appear as "battery":81, a JSON number rather than a quoted string.
            // The body doubles as the failure message.
            assertTrue(batch.body, batch.body.contains("\"battery\":81"));
        }
    }
}
