/*
 * On a background thread, collects the question text, the activity's techPro value, the stored
 * supporter id and the Base64 screenshot into a map, and posts it to the "quickquestion" endpoint
 * through DataSender. On the main thread, the result either finishes the activity or shows a
 * toast. techPro and imageBytes are read from the activity while the background work runs, so they
 * must be set before the task executes.
 */
package com.renratro.android.pss.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import com.renratro.android.app.prefs.AppPreferences;
import com.renratro.android.psscore.communication.DataSender;

import java.util.HashMap;
import java.util.Map;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Sends the quick question (its text, the screenshot, to whom: the supporter or the tech pros) to
 * the support data service; the screen closes once it went out, and stays for another try if not.
 */
class SendTask extends AsyncTask<Void, Void, Boolean>
{
    private static final Logger logger = LoggerFactory.getLogger(SendTask.class);
    private final Context context;
    private final QuickQuestionActivity activity;
    private final String question;

    SendTask(Context context, QuickQuestionActivity activity, String question)
    {
        this.context = context.getApplicationContext();
        this.activity = activity;
        this.question = question;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("question", question);
        data.put("techPro", activity.techPro);
        data.put("supporterId", AppPreferences.getInstance(context).getSupporterId());
        // With no screenshot the key is still sent, as an empty string. NO_WRAP keeps the Base64
        // text on a single line without inserted line breaks.
        data.put("image", activity.imageBytes == null ? "" : Base64.encodeToString(activity.imageBytes, Base64.NO_WRAP));
        try
        {
            new DataSender().sendData("quickquestion", data);
            return true;
        }
        catch (Exception e)
        {
            logger.error("Failed to send the quick question", e);
            // The failure is logged and reported as false, so the UI thread can decide what to
            // show.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent)
    {
        // doInBackground only ever returns true or false, so the unboxing here never meets null.
        if (sent)
        {
            activity.finish();
        }
        else
        {
            // The activity is left open, so the user can press Send again with the same question.
            Toast.makeText(context, com.renratro.android.pss.R.string.quick_question_not_sent, Toast.LENGTH_SHORT).show();
        }
    }
}
