/*
 * Checks that the chat screen opens without showing its error view once a user token is fetched.
 * The test clears the token cached in IdentityNetwork's static field by reflection and starts a
 * stub server. It then sets up the activity and reads the error view's visibility after giving
 * background work several seconds.
 */
package com.zenrivio.securityadvisor.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.securityadvisor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SecurityAdvisorChatActivityTest {

    /**
     * Runs 100 rounds, each sleeping 50 ms and then draining the main looper. That gives about 5 s
     * of real time for background work to post its results back.
     */
    private static int errorVisibility() throws InterruptedException {
        SecurityAdvisorChatActivity activity = Robolectric.buildActivity(SecurityAdvisorChatActivity.class).setup().get();
        View error = activity.findViewById(R.id.tvError);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return error.getVisibility();
    }

    @Test
    public void theChatOpensOnceTheUsersTokenIsFetched() throws Exception {
        // No token held from an earlier test: it must come from the token service.
        java.lang.reflect.Field token = com.zenrivio.identity.data.network.IdentityNetwork.class.getDeclaredField("token");
        token.setAccessible(true);
        // The field is static, so set takes null as its target. Setting it to null forces a fresh
        // fetch in this test.
        token.set(null, null);
        // The stub listens on the fixed port 18089. It is stopped in finally, so a failed
        // assertion does not leave the port bound for later tests.
        DwsStubServer server = new DwsStubServer(18089);
        server.start();
        try {
            assertEquals(View.GONE, errorVisibility());
        } finally {
            server.stop();
        }
    }
}
