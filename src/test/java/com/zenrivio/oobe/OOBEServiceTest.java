/*
 * Runs the bound OOBE service inside Robolectric against a local backend stub whose address is
 * written into the login URL config before binding. Each test calls initiateRegistration through
 * the AIDL proxy with a parameter Bundle and checks the returned result code. It also checks how
 * many HTTP requests reached the stub. One test changes the binder calling uid to stand for
 * another app; the other switches on forced registration. The @After method stops the stub and
 * resets the binder shadow, so a changed calling uid does not reach the next test.
 */
package com.zenrivio.oobe;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.license.LicenseManager;
import com.zenrivio.oobe.aidl.IOobeService;
import com.zenrivio.oobe.storage.OobeStorage;
import com.zenrivio.stub.backend.BackendStubServer;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class OOBEServiceTest {
    /**
     * A fresh stub per test instance, so getRequests() only counts what the current test caused.
     */
    private final BackendStubServer backend = new BackendStubServer();
    private IOobeService api;
    private OOBEService service;

    @Before
    public void bind() throws Exception {
        service = Robolectric.buildService(OOBEService.class).create().get();
        // Port 0 lets start pick the port; the returned port goes into SERVER_LOGIN_URL so the
        // service's backend calls land on this stub.
        int port = backend.start(0);
        ConfigManager.getInstance(service).setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL,
                "http://127.0.0.1:" + port + "/backend");
        // onBind returns the service's binder, and asInterface wraps it so the test calls the
        // service the way a client app would.
        api = IOobeService.OobeServiceStub.asInterface(service.onBind(new Intent("com.zenrivio.oobe.aidl.VerizonOOBEService")));
    }

    @After
    public void stop() {
        backend.stop();
        // Restores the calling uid that the first test changes with setCallingUid.
        ShadowBinder.reset();
    }

    @Test
    public void anotherAppIsCheckedAndTheLicenceStaysRefused() throws Exception {
        Bundle params = new Bundle();
        params.putString("KEY", "any");
        params.putBoolean("EULA_ACCEPTED", true);
        params.putBoolean("IS_SILENT", true);

        // another app, signed alike, with a key that is not the policy's
        OobeStorage.getInstance(service).edit().putString("caller_key", "policy-key").commit();
        // One above the test process's own uid, so the service sees a caller that is not this app.
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        assertEquals(BackgroundRegistrationError.ResultCode.UNKNOWN.getResultcode(),
                api.initiateRegistration(params).getResultCode());
        // The foreign caller is answered UNKNOWN without a single backend request.
        assertEquals(0, backend.getRequests().size());

        // Back to the app's own uid, the same parameters now reach the backend once and end in
        // ERROR_FATAL, with licence type 0 left stored.
        ShadowBinder.reset();
        assertEquals(BackgroundRegistrationError.ResultCode.ERROR_FATAL.getResultcode(),
                api.initiateRegistration(params).getResultCode());
        assertEquals(1, backend.getRequests().size());
        assertEquals(0, new LicenseManager(service).getLicenseType());
    }

    @Test
    public void forcedRegistrationKeepsTheAccountAndWithoutTheEulaASilentCallerIsRefused() throws Exception {
        Bundle params = new Bundle();
        // Silent request with no EULA_ACCEPTED flag at all.
        params.putBoolean("IS_SILENT", true);
        assertEquals(BackgroundRegistrationError.ResultCode.ERROR_MMS_EULA_NOT_ACCEPTED.getResultcode(),
                api.initiateRegistration(params).getResultCode());

        ConfigManager.getInstance(service).setConfig(ConfigManager.Configuration.FORCE_REGISTRATION, "true");
        params.putBoolean("EULA_ACCEPTED", true);
        params.putString("EMAIL", "user@example.com");
        params.putString("PIN", "1234");
        params.putString("PASSWORD", "secret");
        // registered, then the licence is refused
        assertEquals(BackgroundRegistrationError.ResultCode.ERROR_FATAL.getResultcode(),
                api.initiateRegistration(params).getResultCode());
        // the backend keeps the account: a second registration is answered as already registered
        assertEquals(BackgroundRegistrationError.ResultCode.SUCCESS.getResultcode(),
                api.initiateRegistration(params).getResultCode());
        // Three requests reached the stub across the three calls of this test.
        assertEquals(3, backend.getRequests().size());
    }
}
