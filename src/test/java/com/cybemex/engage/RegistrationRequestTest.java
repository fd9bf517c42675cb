package com.cybemex.engage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RegistrationRequestTest {

    @Test
    public void theBiometricsFlagSaysWhetherAFingerIsEnrolledNotWhetherTheSdkIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Engage.init(app, "key-1");
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        assertFalse(registration(app).getBoolean("biometricsEnabled"));

        fingerprints.setHasEnrolledFingerprints(true);
        assertTrue(registration(app).getBoolean("biometricsEnabled"));
    }

    private static JSONObject registration(Application app) throws Exception {
        return RegistrationImpl.createRegistrationRequest(app, UUID.randomUUID(), "token",
                EngageRegistrationEvent.NEW_REGISTRATION, EngageUserState.ANONYMOUS, null, null).toJson(app);
    }
}
