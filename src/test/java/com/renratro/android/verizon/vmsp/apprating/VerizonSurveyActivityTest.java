package com.renratro.android.verizon.vmsp.apprating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renratro.android.alarm.activity.AlarmFinishedActivity;
import com.renratro.android.common.activity.ThankYouActivity;
import com.renratro.android.common.util.SurveyEventSender;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyEventTypes;
import com.renratro.android.verizon.vms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerizonSurveyActivityTest
{
    /**
     * The survey loaded at start waits for a stopped alarm: closing the alarm screen shows it, its
     * feedback leads to the thank-you page, and a taken survey is not due again.
     */
    @Test
    public void stoppedAlarmShowsTheSurveyAndFeedbackThanks()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent alarmIntent = new Intent(app, AlarmFinishedActivity.class)
                .putExtra("com.renratro.android.extracommand.source", "sms");
        AlarmFinishedActivity alarm = Robolectric.buildActivity(AlarmFinishedActivity.class, alarmIntent).setup().get();
        assertFalse(new SurveyEventSender(app, SurveyEventTypes.LOCK_SUCCESS, null, "lock").send());

        alarm.findViewById(R.id.alarm_stop_close_button).performClick();
        Intent surveyIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(VerizonSurveyActivity.class.getName(), surveyIntent.getComponent().getClassName());
        VerizonSurveyActivity survey = Robolectric.buildActivity(VerizonSurveyActivity.class, surveyIntent).setup().get();
        assertEquals("Enjoying the app? Rate it in the store.",
                ((TextView) survey.findViewById(R.id.dialog_desc)).getText().toString());

        survey.handleSendFeedback(null);
        assertEquals(ThankYouActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new SurveyEventSender(app, SurveyEventTypes.ALARM_SUCCESS, null, "soundalert").send());
    }
}
