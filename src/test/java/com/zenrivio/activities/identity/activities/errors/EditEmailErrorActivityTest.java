package com.zenrivio.activities.identity.activities.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.ui.data.NetworkResponse;
import com.zenrivio.identity.ui.viewmodel.VaultViewModel;
import com.zenrivio.sdk.dws.vault.VaultService;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditEmailErrorActivityTest {

    @Test
    public void aRetryThatFailsAgainShowsTheNewCodeAndOneThatSucceedsCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Online.set(app);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        // The identity server is down: the retried edit fails again.
        EditEmailErrorActivity screen = Robolectric.buildActivity(EditEmailErrorActivity.class, new Intent()
                .putExtra("edit_email_address", "erin@example.org").putExtra("edit_email_asset_id", "a1")
                .putExtra("edit_email_error_code", "503")).setup().get();
        screen.findViewById(com.quavevex.suite.R.id.idtp_enroll_retry).performClick();
        Intent next = null;
        for (int i = 0; i < 2400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertNotNull(next);
        assertEquals(EditEmailErrorActivity.class.getName(),
                app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertEquals("a1", next.getStringExtra("edit_email_asset_id"));
        assertNotEquals("503", next.getStringExtra("edit_email_error_code"));
        assertTrue(screen.isFinishing());

        // Retried on a working server, the edit succeeds and the error screen closes.
        DwsStubServer server = new DwsStubServer(18089);
        server.start();
        try {
            List<NetworkResponse<VaultService.AssetResponse>> added = new ArrayList<>();
            new VaultViewModel(app).addAsset("erin@example.org").observeForever(added::add);
            for (int i = 0; i < 2400 && added.get(added.size() - 1).getData() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            EditEmailErrorActivity again = Robolectric.buildActivity(EditEmailErrorActivity.class, new Intent()
                    .putExtra("edit_email_address", "erin@example.net")
                    .putExtra("edit_email_asset_id", added.get(added.size() - 1).getData().getPublicId())).setup().get();
            again.findViewById(com.quavevex.suite.R.id.idtp_enroll_retry).performClick();
            for (int i = 0; i < 2400 && again.getLoadingDialog().isShowing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertTrue(again.isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }
}
