package com.renratro.android.common.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.servicecommon.ama.service.AccountService;
import com.renratro.android.servicecommon.ama.service.AmaFlowService;
import com.renratro.android.servicecommon.ama.service.models.RegisterResponseModel;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.json.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device with the support data service.
 */
public class RegistrationClient
{
    private final AccountService accountService;
    private final AmaFlowService amaFlowService;

    public RegistrationClient(AccountService accountService, AmaFlowService amaFlowService)
    {
        this.accountService = accountService;
        this.amaFlowService = amaFlowService;
    }

    /**
     * Registers the user's device with the support data service; the server's answer (IsSuccess
     * false with its errors when it refused). caller: the screen that asked, null from a service.
     */
    public RegisterResponseModel register(Activity caller, Context context, String accountId, String email, String password,
            String hardwareId, String pushToken, String appId, String pssToken, String deviceToken) throws ApiException
    {
        JSONObject request;
        try
        {
            request = new JSONObject().put("accountId", accountId).put("email", email).put("password", password)
                    .put("hardwareId", hardwareId).put("pushToken", pushToken).put("appId", appId)
                    .put("pssToken", pssToken).put("deviceToken", deviceToken)
                    .put("clientName", amaFlowService.getClientName());
        }
        catch (JSONException e)
        {
            throw new ApiException("bad registration request", e);
        }
        return JsonUtil.GSON.fromJson(accountService.register(request).toString(), RegisterResponseModel.class);
    }

    /** Keeps the token and user id the server gave, with the session the registration was made in. */
    public void saveRegistration(Context context, RegisterResponseModel response, String sessionId)
    {
        AppSettings settings = AppSettings.getInstance(context);
        settings.setPssToken(response.BinaryToken);
        settings.setPssUserId(response.UserId);
        settings.setPssSessionId(sessionId);
    }

    /**
     * The intent that asks for the same registration again later: the registration action with
     * the same details, to the component the target names (a class), else to this app.
     */
    public Intent createFallbackIntent(Context context, String accountId, String email, String password, String hardwareId,
            String pushToken, Object target)
    {
        Intent intent = new Intent("com.renratro.android.common.ui.v1.application.pssRegister");
        if (target instanceof Class)
        {
            intent.setClass(context, (Class<?>) target);
        }
        else
        {
            intent.setPackage(context.getPackageName());
        }
        return intent.putExtra("accountId", accountId).putExtra("email", email).putExtra("password", password)
                .putExtra("hardwareId", hardwareId).putExtra("securitySessionId", pushToken);
    }
}
