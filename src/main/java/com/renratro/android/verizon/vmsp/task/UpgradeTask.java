package com.renratro.android.verizon.vmsp.task;

import android.content.Context;
import android.os.AsyncTask;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.rest.RestClient;
import com.renratro.android.verizon.vmsp.activity.TaskResultListener;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the account server to upgrade the account to the premium plan. Only the server's "upgraded"
 * answer makes the plan premium (RESULT_SUCCESS); any other answer is RESULT_FAILED, no answer
 * RESULT_ERROR. The listener hears the result on the main thread.
 */
public class UpgradeTask extends AsyncTask<Void, Void, Integer>
{
    private final Context context;
    private final TaskResultListener listener;

    public UpgradeTask(Context context, TaskResultListener listener)
    {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        VerizonAppPrefs prefs = (VerizonAppPrefs) AppSettings.getInstance(context);
        try
        {
            JSONObject answer = RestClient.getInstance(context).post("/core/api/v1/account/upgrade",
                    new JSONObject().put("accountId", prefs.getAccountIdentifier()).put("plan", "premium"));
            if (!answer.optBoolean("upgraded", false))
            {
                return TaskResult.RESULT_FAILED;
            }
            prefs.setSubscription(prefs.getFeatureCode(), "premium");
            return TaskResult.RESULT_SUCCESS;
        }
        catch (ApiException | JSONException e)
        {
            return TaskResult.RESULT_ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        listener.onTaskResult(result);
    }
}
