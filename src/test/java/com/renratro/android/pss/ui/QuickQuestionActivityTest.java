package com.renratro.android.pss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.renratro.android.psscore.communication.DefaultDramelinUriCreator;
import com.renratro.android.pss.R;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.uri.ConfigurationUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QuickQuestionActivityTest
{
    /** A screenshot offers a quick question; the question and the picture go to the support data service. */
    @Test
    public void questionAboutAScreenshotIsSent() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File screenshot = new File(app.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(screenshot))
        {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (AccountServer server = AccountServer.start())
        {
            ServiceFactory.getInstance().register(ConfigurationUris.class,
                    DefaultDramelinUriCreator.create(server.getUrl() + "/%s", server.getUrl() + "/%s", server.getUrl()));
            QuickQuestionActivity.show(screenshot.getPath(), app);
            Intent offer = shadowOf(app).getNextStartedActivity();
            QuickQuestionActivity question = Robolectric.buildActivity(QuickQuestionActivity.class, offer).setup().get();
            ((EditText) question.findViewById(R.id.question_text)).setText("Why is this app slow?");
            // touching the box (to move the cursor) keeps what was typed
            question.findViewById(R.id.question_text).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertTrue(question.findViewById(R.id.send).isEnabled());
            question.findViewById(R.id.send).performClick();
            for (int i = 0; i < 1200 && !question.isFinishing(); i++)
            {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            AccountServer.Request sent = server.getRequests().get(0);
            assertEquals("/batch/api/v1/devices/quickquestion/batch", sent.path);
            assertTrue(sent.body, sent.body.contains("Why is this app slow?") && sent.body.contains("\"image\":\"iVBOR"));
        }
    }
}
