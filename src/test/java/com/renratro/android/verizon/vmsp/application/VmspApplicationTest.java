/*
 * Robolectric test that the application object started for the test is this program's application
 * class. It also checks that startup loaded the device configuration id and set the API gateway
 * address.
 */
package com.renratro.android.verizon.vmsp.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.rest.Gateway;
import com.renratro.android.util.rest.GatewayProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VmspApplicationTest
{
    /** The legacy manifest's Application starts: configuration loaded, server pointed at this machine. */
    @Test
    public void startsWithItsConfiguration()
    {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class named in the manifest, so this checks the
        // manifest wiring.
        assertTrue(app instanceof VmspApplication);
        assertEquals("vmsp-default", ServiceFactory.getInstance().get(AppConfiguration.class).getDeviceConfigId());
        // The API gateway must point at the local address the test setup expects.
        assertEquals("http://localhost:18080", GatewayProvider.getInstance(app).getUrl(Gateway.API));
    }
}
