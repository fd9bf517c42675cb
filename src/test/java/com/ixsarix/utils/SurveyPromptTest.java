package com.ixsarix.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;

import com.zenrivio.activity.MainActivity;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.app.SurveyActivity;
import com.zenrivio.framework.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.DataStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurveyPromptTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
        AppFramework.getInstance(app).waitUntilInitialized();
        ConfigManager.getInstance(app).setConfig("nps_survey_json", "{\"survey_hash\":\"H7Q2\",\"days\":30}");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void activatedDaysAgo(int days) {
        app.getSharedPreferences("verizon.settings", Context.MODE_PRIVATE).edit()
                .putLong("activation_time", System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS).commit();
    }

    /** Opens the security screen, which asks for the survey, and returns the prompt it led to (or null). */
    private Intent openSecurityScreen() {
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (SurveyActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void securityScreenOffersTheSurveyOnceItsDaysHavePassedUntilTurnedAwayFiveTimes() {
        activatedDaysAgo(10);
        assertNull(openSecurityScreen());

        activatedDaysAgo(40);
        Intent prompt = openSecurityScreen();
        assertEquals("H7Q2", prompt.getStringExtra("survey_hash"));
        // The prompt is pending: the screen opened again asks nothing more.
        assertNull(openSecurityScreen());

        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, prompt).setup().get();
        survey.findViewById(R.id.reject_survey_centerBtn).performClick();
        assertTrue(survey.isFinishing());
        SurveyHelper helper = new SurveyHelper(app);
        assertEquals(1, helper.getRetryCount());
        assertFalse(helper.isSurveyPending());
        // The prompt time counts as the last survey: the next offer waits its days again.
        assertNull(openSecurityScreen());

        for (int i = 1; i < 5; i++) {
            DataStorage.getInstance(app).setLastSurveyTime(System.currentTimeMillis() - 31 * DateUtils.DAY_IN_MILLIS);
            prompt = openSecurityScreen();
            survey = Robolectric.buildActivity(SurveyActivity.class, prompt).setup().get();
            survey.findViewById(R.id.reject_survey_centerBtn).performClick();
        }
        DataStorage.getInstance(app).setLastSurveyTime(System.currentTimeMillis() - 31 * DateUtils.DAY_IN_MILLIS);
        assertNull(openSecurityScreen());
    }

    @Test
    public void surveyAskedFromANotificationSkipsThePromptAndAcceptingStartsTheCountAgain() {
        activatedDaysAgo(1);
        SurveyHelper helper = new SurveyHelper(app);
        helper.dismissPrompt();
        app.sendBroadcast(QuaveVexIntents.SURVEY_LAUNCH.getIntentObj(app).putExtra("survey_to_launch_frm_ntf", true));
        shadowOf(Looper.getMainLooper()).idle();
        Intent direct = shadowOf(app).getNextStartedActivity();
        assertTrue(direct.getBooleanExtra("trigger messaging", false));

        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, direct).setup().get();
        assertNull(survey.findViewById(R.id.survey_guide));
        assertEquals(0, helper.getRetryCount());

        // Accepting on the prompt also starts the count again; offline it says so instead.
        helper.dismissPrompt();
        survey = Robolectric.buildActivity(SurveyActivity.class, new Intent(app, SurveyActivity.class)).setup().get();
        survey.findViewById(R.id.accept_survey_centerBtn).performClick();
        assertEquals(0, helper.getRetryCount());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        survey.findViewById(R.id.accept_survey_centerBtn).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void surveyAskedFromANotificationWhileOfflineClosesItsScreen() {
        activatedDaysAgo(1);
        app.sendBroadcast(QuaveVexIntents.SURVEY_LAUNCH.getIntentObj(app).putExtra("survey_to_launch_frm_ntf", true));
        shadowOf(Looper.getMainLooper()).idle();
        Intent direct = shadowOf(app).getNextStartedActivity();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, direct).setup().get();
        assertTrue(survey.isFinishing());
    }
}
