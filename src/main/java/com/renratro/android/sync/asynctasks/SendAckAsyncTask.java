package com.renratro.android.sync.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renratro.android.sync.util.SyncConfig;
import com.renratro.android.util.rest.RestClient;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.json.JSONObject;

/**
 * Acknowledges a sync's end (success or cancel) to the sync server for the device; "pair" tells
 * the server that contacts and files both went over REST.
 */
public class SendAckAsyncTask extends AsyncTask<Object, Void, Boolean>
{
    private static final Logger logger = LoggerFactory.getLogger(SendAckAsyncTask.class);

    /** The sync's end acknowledged. */
    public enum AckType
    {
        SYNC_SUCCESS, SYNC_CANCEL
    }

    /** Told once the server took the ack. */
    public interface AckListener
    {
        void onAckSuccess();

        void onAckCancel();
    }

    private final Context context;
    private final AckType type;
    private final AckListener listener;
    private final String deviceId;
    private final boolean pair;

    public SendAckAsyncTask(Context context, AckType type, Class<?> service, AckListener listener, String deviceId, boolean pair)
    {
        this.context = context.getApplicationContext();
        this.type = type;
        this.listener = listener;
        this.deviceId = deviceId;
        this.pair = pair;
    }

    @Override
    protected Boolean doInBackground(Object... params)
    {
        try
        {
            RestClient.postJson(SyncConfig.getServerUrl(context) + "/ack",
                    new JSONObject().put("type", type.name()).put("deviceId", deviceId).put("pair", pair));
            return true;
        }
        catch (Exception e)
        {
            logger.warn("sync ack not sent: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent)
    {
        if (sent && listener != null)
        {
            if (type == AckType.SYNC_SUCCESS)
            {
                listener.onAckSuccess();
            }
            else
            {
                listener.onAckCancel();
            }
        }
    }
}
