package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.command.CommandManager;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.commands.WSCommandFactory;
import com.ixsarix.stub.CommandServerStub;
import com.ixsarix.utils.QuaveVexIntents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The feedback screens send the reasons ticked and the text typed to the command server; the
 * uninstall one then opens the system uninstall.
 */
@RunWith(RobolectricTestRunner.class)
public class UserFeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CommandServerStub server = new CommandServerStub();

    @Before
    public void setUp() throws Exception {
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        CommandManager.registerFactory(new WSCommandFactory(app, null));
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL,
                "http://127.0.0.1:" + server.start(0) + "/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> waitFor(int lines) throws InterruptedException {
        for (int i = 0; i < 200 && server.getReceived().size() < lines; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return server.getReceived();
    }

    @Test
    public void feedbackWithTwoReasonsAndTextIsSentAndTheScreenCloses() throws Exception {
        Intent intent = QuaveVexIntents.USER_FEEDBACK.getIntentObj(app);
        UserFeedbackActivity screen = Robolectric.buildActivity(UserFeedbackActivity.class, intent).setup().get();

        screen.findViewById(R.id.ws_user_feedback_send_btn).performClick();
        assertFalse(screen.isFinishing());

        ((CheckBox) screen.findViewById(R.id.ws_user_feedback_reason1)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.ws_user_feedback_reason2)).setChecked(true);
        ((EditText) screen.findViewById(R.id.ws_user_feedback)).setText("Works");
        screen.findViewById(R.id.ws_user_feedback_send_btn).performClick();

        assertTrue(screen.isFinishing());
        String sent = waitFor(1).get(0);
        assertTrue(sent, sent.startsWith("fb "));
        assertTrue(sent, sent.contains("-o 3") && sent.contains("-t 0") && sent.contains("-m Works"));
    }

    @Test
    public void uninstallFeedbackIsSentThenTheSystemUninstallOpens() throws Exception {
        Intent intent = QuaveVexIntents.FEEDBACK_ON_UNINSTALL.getIntentObj(app);
        UnInstallFeedbackActivity screen = Robolectric.buildActivity(UnInstallFeedbackActivity.class, intent).setup().get();

        ((CheckBox) screen.findViewById(R.id.ws_user_feedback_reason8)).setChecked(true);
        screen.findViewById(R.id.ws_user_feedback_send_btn).performClick();

        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
        String sent = waitFor(1).get(0);
        assertTrue(sent, sent.startsWith("fb ") && sent.contains("-t 1") && sent.contains("-o 128"));
    }
}
