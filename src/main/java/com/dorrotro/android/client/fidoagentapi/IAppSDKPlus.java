/*
 * Declares the operations of the app-side FIDO API as abstract methods, with shared constants and
 * the ServerAdapter choices. The concrete overloads at the end each forward to the matching
 * abstract method with null options, so every implementation must accept a null options map.
 * FidoAgentApi fills these in by sending each call to an agent app.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IAppSDKPlus {
    public static final String EXTRA_KEY_OPTIONS = "options";
    public static final String GATEWAY_AUTH_FOLDER = "/nnlgateway/nnl/auth";
    public static final String GATEWAY_REG_FOLDER = "/nnlgateway/nnl/reg";

    public enum ServerAdapter {
        JSON,
        COOKIE,
        OIDC,
        OPENAM,
        PING
    }

    public abstract void checkAuthPossible(Activity activity, SessionData sessionData, HashMap<String, String> options);

    /**
     * FidoAgentApi sends this value as the request's appIDUrl, with no session data.
     */
    public abstract void checkAuthPossible(Activity activity, String fromAppIDUrl);

    public abstract void checkRegPossible(Activity activity, SessionData sessionData, HashMap<String, String> options);

    /**
     * transactionDetails carries the transaction details, and the options map may be null.
     */
    public abstract void checkTransPossible(Activity activity, SessionData sessionData, String transactionDetails, HashMap<String, String> options);

    /**
     * FidoAgentApi throws when appIDUrl is null or empty.
     */
    public abstract void clearLocalRegistrations(Activity activity, String appIDUrl);

    public abstract void deregister(Activity activity, SessionData sessionData, JSONObject regAuthenticatorInfo);

    public abstract String getDeviceId(Activity activity);

    /**
     * FidoAgentApi throws AppSDKException from methods without a throws clause, so it is
     * unchecked, and this clause only documents it.
     */
    public abstract VersionInfo getVersionInfo(Activity activity) throws AppSDKException;

    public abstract void invalidate(Activity activity) throws AppSDKException;

    public abstract void manageRegistrations(Activity activity, SessionData sessionData);

    public abstract JSONArray receiveRegistrationList(Activity activity, SessionData sessionData);

    public abstract SessionData register(Activity activity, SessionData sessionData, HashMap<String, String> options);

    public abstract void setExtensions(IExtensionList extensionList);

    public abstract void setSendDiscoveryInfo(boolean send);

    public abstract void setSessionKeys(List<String> keys);

    /**
     * transactionDetails carries the transaction details, and the options map may be null, as the
     * three-argument overload passes.
     */
    public abstract AuthenticationData transact(Activity activity, SessionData sessionData, String transactionDetails, HashMap<String, String> options);

    public abstract AuthenticationData authenticate(Activity activity, SessionData sessionData, HashMap<String, String> options);

    /**
     * Each overload below forwards with null options; a subclass that redeclares them, as
     * FidoAgentApi does, changes nothing about this.
     */
    public AuthenticationData authenticate(Activity activity, SessionData sessionParameters) {
        return authenticate(activity, sessionParameters, null);
    }

    public void checkAuthPossible(Activity activity, SessionData sessionParams) {
        checkAuthPossible(activity, sessionParams, null);
    }

    public void checkRegPossible(Activity activity, SessionData sessionParams) {
        checkRegPossible(activity, sessionParams, null);
    }

    public void checkTransPossible(Activity activity, SessionData sessionParams, String transaction_details) {
        checkTransPossible(activity, sessionParams, transaction_details, null);
    }

    public SessionData register(Activity activity, SessionData sessionParameters) {
        return register(activity, sessionParameters, null);
    }

    public AuthenticationData transact(Activity activity, SessionData sessionParams, String transaction_details) {
        return transact(activity, sessionParams, transaction_details, null);
    }
}
