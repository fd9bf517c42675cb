package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.command.CommandManager;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.commands.WSCommandFactory;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.stub.CommandServerStub;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.identity.testing.Online;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The key entry checks the key's length before sending it, sends it as TUP, and shows the
 * server's refusal; no licence comes of it.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionKeyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CommandServerStub server = new CommandServerStub();

    @Before
    public void setUp() throws Exception {
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        CommandManager.registerFactory(new WSCommandFactory(app, null));
        Online.set(app);
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL,
                "http://127.0.0.1:" + server.start(0) + "/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String lastDialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aShortKeyIsNotSentAndARefusedKeyIsShownAsInvalid() throws Exception {
        SubscriptionKeyActivity screen = Robolectric.buildActivity(SubscriptionKeyActivity.class,
                QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY.getIntentObj(app)).setup().get();
        EditText key = screen.findViewById(R.id.EditTextSubKey);

        key.setText("ABC-123");
        screen.findViewById(R.id.ButtonOk).performClick();
        assertEquals(app.getString(R.string.ws_sub_key_error_too_long), lastDialogMessage());
        assertTrue(server.getReceived().isEmpty());

        key.setText("ABCD-1234-EFGH\n");
        screen.findViewById(R.id.ButtonOk).performClick();
        for (int i = 0; i < 200 && !app.getString(R.string.ws_sub_key_error_invalid).equals(lastDialogMessage()); i++) {
            Thread.sleep(25);
        }
        assertEquals(app.getString(R.string.ws_sub_key_error_invalid), lastDialogMessage());
        assertEquals("tup -sk ABCD~1234~EFGH", server.getReceived().get(0).trim());
        assertFalse(DataStorage.getInstance(app).isLicensed());
    }
}
