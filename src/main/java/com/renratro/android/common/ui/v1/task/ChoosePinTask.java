/*
 * Sends the account registration as one background job: the caller builds the task with an
 * activity and a progress dialog, sets the handler and the flow parameters, then executes it.
 * doInBackground reads the account values from AppSettings, adds both parameter arrays to the JSON
 * body, posts it, and turns the answer into 2000 or 2001, keeping any server error code in a
 * field. onPostExecute then reads that field and the result, sets the activity result, tells the
 * handler and finishes the activity.
 */
package com.renratro.android.common.ui.v1.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.servicecommon.ama.service.request.param.FlowParam;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.rest.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the account the user chose (identifier, PIN and the flow's values) with the account
 * server. Success provisions the device and ends the provisioning screens with result 2000; a
 * refusal ends the screen with 2001 and the server's error code (40001 when it gave none).
 * The handler hears 2000 or 2001 as well.
 */
public class ChoosePinTask extends AsyncTask<Void, Integer, Integer>
{
    private final Activity activity;
    private final ProgressDialog dialog;
    private Handler handler;
    private FlowParam[] params;
    private FlowParam[] extraParams;
    /**
     * This default stays when the request throws or the answer names no code, so every 2001 result
     * carries a code.
     */
    private int errorCode = 40001;

    public ChoosePinTask(Activity activity, ProgressDialog dialog)
    {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Writes the same field as setHandler, so whichever is called last wins.
     */
    public void setResultHandler(Handler handler)
    {
        setHandler(handler);
    }

    public void setParams(FlowParam[] params)
    {
        this.params = params;
    }

    public void setExtraParams(FlowParam[] extraParams)
    {
        this.extraParams = extraParams;
    }

    @Override
    protected Integer doInBackground(Void... ignored)
    {
        AppSettings settings = AppSettings.getInstance(activity);
        try
        {
            JSONObject request = new JSONObject()
                    .put("email", settings.getEmail())
                    .put("accountId", settings.getAccountIdentifier())
                    .put("pin", settings.getPin())
                    .put("mdn", settings.getMdn())
                    .put("deviceId", settings.getDeviceId());
            // Flow parameters go in after the fixed fields, and extraParams after params, so a
            // parameter with the same name replaces the earlier value in the JSON object.
            put(request, params);
            put(request, extraParams);
            // Progress is 50 before the network call and 100 once any answer arrives, even a
            // refusal; onProgressUpdate shows it on the dialog.
            publishProgress(50);
            JSONObject answer = RestClient.getInstance(activity).post("/core/api/v1/account/register", request);
            publishProgress(100);
            String accountId = answer.optString("accountId", "");
            // A missing or empty accountId counts as a refusal.
            if (accountId.length() == 0)
            {
                errorCode = answer.optInt("errorCode", 40001);
                return 2001;
            }
            settings.setAccountId(accountId);
            settings.setProvisioningState("complete");
            settings.setSetupComplete(true);
            return 2000;
        }
        catch (ApiException | JSONException e)
        {
            // Network and JSON failures also end as refusals, with errorCode left at 40001.
            return 2001;
        }
    }

    private static void put(JSONObject request, FlowParam[] values) throws JSONException
    {
        // A null array adds nothing.
        for (int i = 0; values != null && i < values.length; i++)
        {
            request.put(values[i].getName(), values[i].getValue());
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        dialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // The dialog is dismissed only while it is showing.
        if (dialog.isShowing())
        {
            dialog.dismiss();
        }
        Intent data = new Intent();
        // Only a refusal carries the error extra.
        if (result == 2001)
        {
            data.putExtra("com.renratro.android.common.ui.v1.prov.error", errorCode);
        }
        // The result is set before finish so that the calling screen receives this code.
        activity.setResult(result, data);
        if (handler != null)
        {
            handler.sendEmptyMessage(result);
        }
        activity.finish();
    }
}
