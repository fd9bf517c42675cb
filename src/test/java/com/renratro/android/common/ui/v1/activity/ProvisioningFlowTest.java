package com.renratro.android.common.ui.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.ui.v1.UiResources;
import com.renratro.android.stub.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningFlowTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStarted() throws InterruptedException
    {
        Intent next = null;
        for (int i = 0; i < 1200 && next == null; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    private void awaitFinish(Activity activity) throws InterruptedException
    {
        for (int i = 0; i < 1200 && !activity.isFinishing(); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private ChoosePinActivity choosePin(String email, String pin) throws InterruptedException
    {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(UiResources.id.button_newuser).performClick();
        ChoosePinActivity choosePin = Robolectric.buildActivity(ChoosePinActivity.class,
                nextStarted().putExtra("usesEmail", true)).setup().get();
        ((EditText) choosePin.findViewById(UiResources.id.ai_email_value)).setText(email);
        ((EditText) choosePin.findViewById(UiResources.id.ai_password_value)).setText(pin);
        ((EditText) choosePin.findViewById(UiResources.id.ai_password_confirm_value)).setText(pin);
        choosePin.findViewById(UiResources.id.ai_button_next).performClick();
        return choosePin;
    }

    /**
     * A new user: welcome, PIN, the flow the server names (a valid paid user), the security
     * question, the terms; the registration sends them all and provisions the device (result 2000).
     */
    @Test
    public void newUserIsRegisteredThroughTheFlow() throws Exception
    {
        try (AccountServer server = AccountServer.start())
        {
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                    .putString("persistent_server_url", server.getUrl()).commit();
            server.answer("/core/api/v1/flow", "{\"name\":\"" + ApplicationFlowActivity.paidUserFlow + "\"}");
            server.answer("/core/api/v1/account/register", "{\"accountId\":\"acc-1\"}");

            ChoosePinActivity choosePin = choosePin("user@example.com", "1234");
            Intent flowIntent = nextStarted();
            ApplicationFlowActivity flow = Robolectric.buildActivity(ApplicationFlowActivity.class, flowIntent).setup().get();
            awaitFinish(flow);
            shadowOf(choosePin).receiveResult(flowIntent, shadowOf(flow).getResultCode(), shadowOf(flow).getResultIntent());

            SecurityQuestionActivity question = Robolectric.buildActivity(SecurityQuestionActivity.class, nextStarted()).setup().get();
            // a year question answered in words is refused on the screen
            question.questionSpinner.setSelection(1);
            question.answerEditText.setText("about 1990");
            question.findViewById(UiResources.id.security_question_ok).performClick();
            assertNull(shadowOf(app).getNextStartedActivity());
            question.questionSpinner.setSelection(2);
            question.answerEditText.setText("Rover");
            question.findViewById(UiResources.id.security_question_ok).performClick();

            TermsConditionsActivity terms = Robolectric.buildActivity(TermsConditionsActivity.class, nextStarted()).setup().get();
            terms.findViewById(UiResources.id.termcondition_cb).performClick();
            terms.findViewById(UiResources.id.tc_button_accept).performClick();
            awaitFinish(terms);

            assertEquals(2000, shadowOf(terms).getResultCode());
            assertTrue(AppSettings.getInstance(app).isProvisioned());
            String registration = server.getRequests().get(server.getRequests().size() - 1).body;
            assertTrue(registration, registration.contains("\"email\":\"user@example.com\"")
                    && registration.contains("\"pin\":\"1234\"") && registration.contains("\"security-answer\":\"Rover\""));
        }
    }

    /** A flow naming an already used phone number ends with its provisioning error (40002) on the error screen. */
    @Test
    public void refusedFlowOpensTheProvisioningError() throws Exception
    {
        try (AccountServer server = AccountServer.start())
        {
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                    .putString("persistent_server_url", server.getUrl()).commit();
            server.answer("/core/api/v1/flow", "{\"name\":\"" + ApplicationFlowActivity.mdnAlreadyUsedFlow + "\"}");

            ChoosePinActivity choosePin = choosePin("user@example.com", "1234");
            Intent flowIntent = nextStarted();
            ApplicationFlowActivity flow = Robolectric.buildActivity(ApplicationFlowActivity.class, flowIntent).setup().get();
            awaitFinish(flow);
            shadowOf(choosePin).receiveResult(flowIntent, shadowOf(flow).getResultCode(), shadowOf(flow).getResultIntent());

            Intent error = nextStarted();
            assertEquals(ProvisionErrorActivity.class.getName(), error.getComponent().getClassName());
            assertEquals(40002, error.getIntExtra("com.renratro.android.common.ui.v1.prov.error", 0));
        }
    }
}
