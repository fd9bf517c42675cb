package com.zenrivio.activities.identity.activities.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.ui.view.activities.errors.BreachCountErrorActivity;
import com.zenrivio.identity.testing.Started;
import com.zenrivio.identity.ui.data.NetworkResponse;
import com.zenrivio.identity.ui.viewmodel.VaultViewModel;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.sdk.dws.vault.VaultService;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The identity error screens' text, and their Retry with the identity server down (a failure) or up (a success). */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreenRetryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Online.set(app);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
    }

    /** Taps Retry and returns the screen started next, once the retry has failed. */
    private Intent retryAndGetNextScreen(Activity screen, Class<?> expected) throws InterruptedException {
        screen.findViewById(com.quavevex.suite.R.id.idtp_enroll_retry).performClick();
        Intent next = Started.nextStarted(app);
        assertEquals(expected.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertTrue(screen.isFinishing());
        return next;
    }

    private static void waitForLoadingToEnd(BaseErrorActivity screen) throws InterruptedException {
        for (int i = 0; i < 2400 && screen.getLoadingDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void anErrorCodeWithAPercentSignIsShownAsItIs() {
        Activity screen = Robolectric.buildActivity(RemoveEmailErrorActivity.class, new Intent()
                .putExtra("remove_email", "erin@example.org").putExtra("remove_email_error_code", "50% off"))
                .setup().get();
        assertTrue(((TextView) screen.findViewById(com.quavevex.suite.R.id.error_code)).getText().toString().endsWith("50% off"));
        screen = Robolectric.buildActivity(BreachCountErrorActivity.class, new Intent()
                .putExtra("breach_error_email", "erin@example.org").putExtra("breach_error_code", "50% off")).setup().get();
        assertTrue(((TextView) screen.findViewById(com.quavevex.suite.R.id.error_code)).getText().toString().endsWith("50% off"));
    }

    @Test
    public void aRetriedBreachCountThatFailsAgainShowsTheErrorScreenOnceAgain() throws Exception {
        BreachCountErrorActivity screen = Robolectric.buildActivity(BreachCountErrorActivity.class, new Intent()
                .putExtra("breach_error_email", "erin@example.org").putExtra("breach_error_code", "503")).setup().get();
        screen.findViewById(com.quavevex.suite.R.id.idtp_enroll_retry).performClick();
        Intent next = Started.nextStarted(app);
        assertEquals("com.zenrivio.identity.breach.count.error", next.getAction());
        assertEquals("erin@example.org", next.getStringExtra("breach_error_email"));
        assertTrue(screen.isFinishing());

        // Retried once more, the failure shows the error screen once, not once per retry.
        screen.findViewById(com.quavevex.suite.R.id.idtp_enroll_retry).performClick();
        assertEquals("com.zenrivio.identity.breach.count.error", Started.nextStarted(app).getAction());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRetriedAddRemovalOrCountThatFailsAgainShowsItsErrorScreenAgain() throws Exception {
        Intent next = retryAndGetNextScreen(Robolectric.buildActivity(AddEmailErrorActivity.class, new Intent()
                .putExtra("add_email_error_code", "503")).setup().get(), AddEmailErrorActivity.class);
        assertNotNull(next.getStringExtra("add_email_error_code"));

        next = retryAndGetNextScreen(Robolectric.buildActivity(RemoveEmailErrorActivity.class, new Intent()
                .putExtra("remove_email", "erin@example.org").putExtra("remove_email_assetId", "a1")
                .putExtra("remove_email_error_code", "503")).setup().get(), RemoveEmailErrorActivity.class);
        assertEquals("erin@example.org", next.getStringExtra("remove_email"));
        assertEquals("a1", next.getStringExtra("remove_email_assetId"));

        next = retryAndGetNextScreen(Robolectric.buildActivity(PaidBreachCountErrorActivity.class, new Intent()
                .putExtra("breach_error_email", "erin@example.org").putExtra("breach_error_code", "503")).setup().get(),
                PaidBreachCountErrorActivity.class);
        assertEquals("erin@example.org", next.getStringExtra("breach_error_email"));
    }

    @Test
    public void aRetriedEditThatFailsAgainShowsTheNewCodeAndOneThatSucceedsCloses() throws Exception {
        Intent next = retryAndGetNextScreen(Robolectric.buildActivity(EditEmailErrorActivity.class, new Intent()
                .putExtra("edit_email_address", "erin@example.org").putExtra("edit_email_asset_id", "a1")
                .putExtra("edit_email_error_code", "503")).setup().get(), EditEmailErrorActivity.class);
        assertEquals("a1", next.getStringExtra("edit_email_asset_id"));
        assertNotEquals("503", next.getStringExtra("edit_email_error_code"));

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
            waitForLoadingToEnd(again);
            assertTrue(again.isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRetriedAddOfAValidEmailAddsIt() throws Exception {
        IdentityStorage.getInstance(app).setCurrentMailAddress("erin@example.org");
        // The identity server is back: the retried add of the email reaches it and succeeds.
        DwsStubServer server = new DwsStubServer(18089);
        server.start();
        try {
            AddEmailErrorActivity screen = Robolectric.buildActivity(AddEmailErrorActivity.class, new Intent()
                    .putExtra("add_email_error_code", "503")).setup().get();
            screen.findViewById(com.quavevex.suite.R.id.idtp_enroll_retry).performClick();
            waitForLoadingToEnd(screen);
            assertTrue(screen.isFinishing());
            assertFalse(IdentityStorage.getInstance(app).getAssetPublicId().isEmpty());
        } finally {
            server.stop();
        }
    }
}
