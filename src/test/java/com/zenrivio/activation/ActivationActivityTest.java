package com.zenrivio.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.stub.backend.BackendStubServer;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    private final BackendStubServer backend = new BackendStubServer();

    @After
    public void stop() {
        backend.stop();
    }

    private static void type(ActivationActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void typedAccountIsRegisteredAndARefusedLicenceGoesOnToTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        int port = backend.start(0);
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL,
                "http://127.0.0.1:" + port + "/backend");

        Intent intent = QuaveVexIntents.ACTIVATE_PHONE.getIntentObj(app);
        assertEquals(ActivationActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // a new account types its PIN twice: a mismatch is refused before anything is sent
        type(activity, R.id.activation_email, "user@example.com");
        type(activity, R.id.activation_pin1, "123456");
        type(activity, R.id.activation_pin2, "654321");
        activity.findViewById(R.id.activation_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.activation_error_pin_mismatch), ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.getRequests().size());

        type(activity, R.id.activation_pin2, "123456");
        activity.findViewById(R.id.activation_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the PIN confirmation popup, then the registration
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.ButtonRegister).performClick();
        assertFalse(popup.isShowing());
        for (int i = 0; i < 1200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        // the wait dialog ("Checking your account…") ends with the result
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(backend.getRequests().toString(), backend.getRequests().get(0).contains("user@example.com"));
        RegistrationStorage storage = RegistrationStorage.getInstance(app);
        assertTrue(storage.isSetupComplete());
        assertFalse(storage.isActivated());
        // the screens and components that read the registered-user mark see it
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("user_registered", false));
        // the PIN checks of the other screens accept the PIN the account was made with
        assertEquals(com.zenrivio.utils.PINUtils.PIN_CHECK.CORRECT_PIN, com.zenrivio.utils.PINUtils.verifyPin("123456"));
        assertEquals(QuaveVexIntents.SHOW_MAIN_MENU.toString(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aKnownAccountRegistersWithoutThePopupAndANetworkErrorReturnsToItsCredentials() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        // nothing listens there
        int port = backend.start(0);
        backend.stop();
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL,
                "http://127.0.0.1:" + port + "/backend");
        RegistrationStorage.getInstance(app).saveCredentials("known@example.com", "5678");

        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class,
                QuaveVexIntents.ACTIVATE_PHONE.getIntentObj(app)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("known@example.com", ((android.widget.TextView) activity.findViewById(R.id.activation_hint)).getText().toString());
        assertFalse(activity.findViewById(R.id.activation_pin2).isShown());

        type(activity, R.id.activation_email, "known@example.com");
        type(activity, R.id.activation_pin1, "5678");
        activity.findViewById(R.id.activation_register).performClick();
        for (int i = 0; i < 1200 && ActivationManager.getInstance(app).getState() != 4; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // the account was checked with the backend
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.ixsarix.activities.WaitDialog);
        assertEquals(4, ActivationManager.getInstance(app).getState());
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.activation_register).isShown());
        assertFalse(RegistrationStorage.getInstance(app).isSetupComplete());
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("user_registered", false));
    }
}
