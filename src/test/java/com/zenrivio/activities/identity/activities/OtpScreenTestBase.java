package com.zenrivio.activities.identity.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** What the code screens' tests share: the identity stand-in, an onboarded device online, the next screen started. */
abstract class OtpScreenTestBase {
    protected DwsStubServer server;
    protected Application app;

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        server.start();
        app = RuntimeEnvironment.getApplication();
        Online.set(app);
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    protected Intent nextStarted() throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 2400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertNotNull(next);
        return next;
    }
}
