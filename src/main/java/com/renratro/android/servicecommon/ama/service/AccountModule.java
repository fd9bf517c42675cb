package com.renratro.android.servicecommon.ama.service;

/**
 * The account calls of the account server (provisioning, enrolment, password).
 */
public class AccountModule
{
    /**
     * Sets the account's password (the PIN). Without the old password (null) the new one must be
     * the account's PIN itself: that is how the lock screen checks the PIN typed to unlock.
     */
    public void changePassword(String oldPassword, String newPassword, boolean notifyServer)
            throws com.renratro.android.servicecommon.ama.exception.LoginException
    {
        com.renratro.android.app.settings.AppSettings settings = com.renratro.android.app.settings.AppSettings
                .getInstance(com.renratro.android.common.application.BaseApplication.getInstance());
        String pin = settings.getPin();
        String expected = oldPassword != null ? oldPassword : newPassword;
        if (pin == null || !pin.equals(expected))
        {
            throw new com.renratro.android.servicecommon.ama.exception.LoginException("Wrong password");
        }
        settings.setPin(newPassword);
    }

    /**
     * Provisions the device with the account server without asking the user (the tag that
     * ActionCounter.requiresSilentProvision kept, and the flow's values); the provisioning is then
     * complete. A refusal or an unreachable server is a LoginException.
     */
    public void silentProvision(boolean interactive,
            com.renratro.android.servicecommon.ama.service.request.param.FlowParam... params)
            throws com.renratro.android.servicecommon.ama.exception.LoginException
    {
        android.content.Context context = com.renratro.android.common.application.BaseApplication.getInstance();
        com.renratro.android.app.settings.AppSettings settings = com.renratro.android.app.settings.AppSettings.getInstance(context);
        try
        {
            org.json.JSONObject body = new org.json.JSONObject().put("deviceId", settings.getDeviceId())
                    .put("tag", settings.getString("provision_tag", null)).put("interactive", interactive);
            for (com.renratro.android.servicecommon.ama.service.request.param.FlowParam param : params)
            {
                body.put(param.getName(), param.getValue());
            }
            org.json.JSONObject answer = com.renratro.android.util.rest.RestClient.getInstance(context)
                    .post("/core/api/v1/provision/silent", body);
            if (!answer.optBoolean("provisioned", false))
            {
                throw new com.renratro.android.servicecommon.ama.exception.LoginException("Silent provisioning refused");
            }
            settings.setProvisioningState("complete");
        }
        catch (org.json.JSONException | com.renratro.android.util.exception.ApiException e)
        {
            throw new com.renratro.android.servicecommon.ama.exception.LoginException(e.getMessage());
        }
    }

    /**
     * Asks the account server (at the path) for an auto-provisioning auth token for this push
     * registration and phone number; true once asked (the token then comes by push).
     */
    public boolean requestAutoProvisionToken(android.content.Context context, String registrationId, String path)
            throws com.renratro.android.util.exception.ApiException, org.json.JSONException
    {
        com.renratro.android.util.rest.RestClient.getInstance(context).post(path, new org.json.JSONObject()
                .put("registrationId", registrationId)
                .put("mdn", com.renratro.android.app.settings.AppSettings.getInstance(context).getMdn()));
        return true;
    }

    /** Sends the push registration and the auth token to the path of the account server; its answer. */
    public org.json.JSONObject sendRequest(android.content.Context context, String registrationId, String authToken, String path)
            throws com.renratro.android.util.exception.ApiException, org.json.JSONException
    {
        return com.renratro.android.util.rest.RestClient.getInstance(context).post(path, new org.json.JSONObject()
                .put("registrationId", registrationId).put("authToken", authToken)
                .put("mdn", com.renratro.android.app.settings.AppSettings.getInstance(context).getMdn()));
    }

    /** Asks for an auto-provisioning auth token at the account server's auto-provisioning path. */
    public boolean requestAutoProvisionToken(android.content.Context context, String registrationId)
            throws com.renratro.android.util.exception.ApiException, org.json.JSONException
    {
        return requestAutoProvisionToken(context, registrationId, "/core/api/v1/account/provision/auto/token");
    }

    /** Provisions the device with the auth token; the server's answer (provisioningStatus, autoProvisioningStatus, endpointId). */
    public org.json.JSONObject autoProvision(android.content.Context context, String registrationId, String authToken)
            throws com.renratro.android.util.exception.ApiException, org.json.JSONException
    {
        return sendRequest(context, registrationId, authToken, "/core/api/v1/account/provision/auto/");
    }
}
