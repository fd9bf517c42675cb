package com.renratro.android.servicecommon.ama.service;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.servicecommon.ama.exception.AmaFlowException;
import com.renratro.android.servicecommon.ama.model.AmaFlow;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.rest.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Properties;

/**
 * The account server's client flow: the client properties it exchanges and the application
 * flows it downloads.
 */
public class AmaFlowService
{
    private final AppSettings settings;
    private final Properties config;
    private final int reportingFlags;

    public AmaFlowService(AppSettings settings, Properties config, int reportingFlags)
    {
        this.settings = settings;
        this.config = config;
        this.reportingFlags = reportingFlags;
    }

    /**
     * Asks the account server which flow of the named set applies to the user the settings hold
     * (identifier, PIN, phone number); a flow the server refuses carries its error.
     */
    public AmaFlow downloadFlow(String flowSetName) throws AmaFlowException
    {
        try
        {
            JSONObject answer = RestClient.getInstance(settings.getContext()).post("/core/api/v1/flow", new JSONObject()
                    .put("flows", flowSetName)
                    .put("client", getClientName())
                    .put("email", settings.getEmail())
                    .put("accountId", settings.getAccountIdentifier())
                    .put("pin", settings.getPin())
                    .put("mdn", settings.getMdn()));
            String errorMessage = answer.optString("errorMessage", "");
            AmaFlowException error = errorMessage.length() == 0 ? null
                    : new AmaFlowException(errorMessage, answer.optInt("errorCode", 0));
            return new AmaFlow(answer.optString("name", ""), error);
        }
        catch (ApiException | JSONException e)
        {
            throw new AmaFlowException(e.getMessage(), 0);
        }
    }

    /** The client name the account server knows this program by (from the configuration). */
    public String getClientName()
    {
        return config == null ? null : config.getProperty("client_name");
    }
    /**
     * Sends the client properties (and the extra parameters) to the account server and keeps the
     * properties it answers with. An answer's operation other than 0 fails with that operation
     * (the caller retries, restarts, resets...); an unreachable server fails with operation -1.
     */
    public void sendClientProperties(boolean partial, java.util.Map<String, String> properties, android.content.Context context,
            java.util.HashMap<String, String> extraParams) throws com.renratro.android.servicecommon.ama.exception.AmaException
    {
        try
        {
            JSONObject request = new JSONObject()
                    .put("client", getClientName())
                    .put("accountId", settings.getAccountIdentifier())
                    .put("partial", partial)
                    .put("properties", new JSONObject(properties));
            if (extraParams != null)
            {
                request.put("params", new JSONObject(extraParams));
            }
            JSONObject answer = RestClient.getInstance(context).post("/core/api/v1/properties", request);
            int operation = answer.optInt("operation", 0);
            if (operation != 0)
            {
                throw new com.renratro.android.servicecommon.ama.exception.AmaException("Client properties refused", answer.optInt("code", 0),
                        answer.optString("message", null), operation, null);
            }
            JSONObject received = answer.optJSONObject("properties");
            if (received != null)
            {
                for (java.util.Iterator<String> keys = received.keys(); keys.hasNext(); )
                {
                    String key = keys.next();
                    settings.setString(key, received.optString(key));
                }
            }
        }
        catch (ApiException e)
        {
            throw new com.renratro.android.servicecommon.ama.exception.AmaException("Failed to send client properties", 0, e.getMessage(), -1, e);
        }
        catch (JSONException e)
        {
            throw new com.renratro.android.servicecommon.ama.exception.AmaException("Failed to send client properties", 0, e.getMessage(), 0, e);
        }
    }
}
