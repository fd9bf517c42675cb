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
}
