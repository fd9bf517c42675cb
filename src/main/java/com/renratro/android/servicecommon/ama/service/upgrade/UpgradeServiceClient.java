/*
 * Reports an upgrade by posting the session id, the account identifier, the previous and current
 * versions and the upgrade source. A device counts as registered only when AppSettings holds an
 * account identifier.
 */
package com.renratro.android.servicecommon.ama.service.upgrade;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.servicecommon.ama.service.models.UpgradeParameters;
import com.renratro.android.servicecommon.ama.service.models.UpgradeResult;
import com.renratro.android.util.rest.RestClient;

import org.json.JSONObject;

import java.util.UUID;

/**
 * The upgrade report to the account server: sent once per upgrade of a registered device.
 */
public class UpgradeServiceClient implements UpgradeClient
{
    /**
     * One random session id per instance, so every report from the same client carries the same id
     * and separate instances get different ones.
     */
    private final String sessionId = UUID.randomUUID().toString();

    /** Only a device registered with the account server has an upgrade to report. */
    @Override
    public boolean canUpgrade(Context context)
    {
        return AppSettings.getInstance(context).getAccountIdentifier() != null;
    }

    @Override
    public String getSessionId()
    {
        return sessionId;
    }

    @Override
    public UpgradeResult performUpgrade(Context context, UpgradeParameters parameters)
    {
        try
        {
            JSONObject body = new JSONObject().put("sessionId", sessionId)
                    .put("accountId", AppSettings.getInstance(context).getAccountIdentifier())
                    .put("versionBeforeUpgrade", parameters.VersionBeforeUpgrade)
                    .put("versionAfterUpgrade", AppSettings.getInstance(context).getAppVersion())
                    .put("source", parameters.UpgradeSourceAction);
            RestClient.getInstance(context).post("/core/api/v1/upgrade", body);
            // Any failure while building or posting the body, including a null parameters object,
            // yields a failed result with the exception's message instead of throwing.
            return new UpgradeResult(true);
        }
        catch (Exception e)
        {
            return new UpgradeResult(false, e.getMessage());
        }
    }
}
