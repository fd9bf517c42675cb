/*
 * Runs each FIDO agent operation as one blocking round trip. Each public method fills an
 * AppSdkPlusJson with a method name and its inputs, and dispatchRequest adds the current
 * extensions and session keys, serializes it into an intent extra, picks the target component and
 * sends it through UafIntentCommClient. The calling thread then waits on a semaphore until a
 * ClientResponseHandler callback stores a FidoOut (or null on error) and releases a permit. The
 * stored result becomes either a thrown exception or a JSONObject, and the calling method reads
 * its fields from that. pendingHandler and fidoOut are shared between the waiting thread and the
 * callbacks, and are written under the instance lock.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FidoAgentApi extends IAppSDKPlus {
    public static final String AUTHMODE_SILENT = "silent";
    public static final String OPTION_KEY_AUTHMODE = "authMode";
    public static final String OPTION_KEY_SUBID = "simSubscriptionId";
    private static final String TAG = FidoAgentApi.class.getSimpleName();
    /**
     * When null, each dispatch resolves the default target from resources instead.
     */
    private ComponentName agentComponent;
    /**
     * Every request object is built from this same config, and setSendDiscoveryInfo changes it in
     * place.
     */
    private AppSdkPlusConfig config;
    /**
     * Set by a callback before it releases a permit, and read by dispatchRequest after acquire
     * returns. Null means the agent reported an error.
     */
    private FidoOut fidoOut;
    /**
     * A private copy made by setExtensions; when it is null, requests carry null extensions.
     */
    private IExtensionList extensionList;
    /**
     * Starts with no permits, so acquire in dispatchRequest blocks until onResponse or onError
     * releases one.
     * Fairness hands permits to waiting threads in arrival order.
     */
    private final Semaphore responseSignal = new Semaphore(0, true);
    /**
     * Handler of the request being waited on; callbacks from any other handler are ignored.
     */
    private ClientResponseHandler pendingHandler;
    /**
     * Kept as the caller's list, with no copy made, and attached to every later request. It is
     * null until setSessionKeys is called.
     */
    private List<String> sessionKeys;

    /**
     * onResponse and onError release the semaphore once for the pending handler. onRemoveRequest
     * does nothing, so it never wakes the waiting caller.
     */
    private class ClientResponseHandler implements ICommunicationClientResponse {
        private ClientResponseHandler() {
        }

        /**
         * The response is cast to FidoOut, so any other type raises ClassCastException here. A
         * callback from a handler that is no longer pending is dropped. Clearing pendingHandler
         * turns a repeat callback from the same handler into a no-op, so each request releases at
         * most one permit.
         */
        public void onResponse(String parentId, Object response) {
            Logger.i(FidoAgentApi.getTag(), "FidoAgentSDK Response Received");
            synchronized (FidoAgentApi.this) {
                if (FidoAgentApi.this.pendingHandler != this) {
                    return;
                }
                FidoAgentApi.this.pendingHandler = null;
                FidoAgentApi.this.fidoOut = (FidoOut) response;
                FidoAgentApi.this.responseSignal.release();
            }
            Logger.i(FidoAgentApi.getTag(), "FidoAgentSDK Response Notified");
        }

        /**
         * Storing null makes dispatchRequest throw its "FidoAgent reported an error" exception.
         */
        public void onError(String message) {
            Logger.i(FidoAgentApi.getTag(), "FidoAgentSDK Error Received: " + message);
            synchronized (FidoAgentApi.this) {
                if (FidoAgentApi.this.pendingHandler != this) {
                    return;
                }
                FidoAgentApi.this.pendingHandler = null;
                FidoAgentApi.this.fidoOut = null;
                FidoAgentApi.this.responseSignal.release();
            }
        }

        public void onRemoveRequest() {
        }
    }

    /**
     * Logs both server URLs and the target package when a component is given. Otherwise the
     * default target is looked up later, on each dispatch.
     */
    public FidoAgentApi(AppSdkPlusConfig config, ComponentName agentComponent) {
        this.config = config;
        this.sessionKeys = null;
        this.agentComponent = agentComponent;
        if (agentComponent != null) {
            Logger.i(TAG, "AppSDK Created (regUrl:'" + config.regServerURL + "' authUrl:'" + config.authServerURL + "', agentPackageName:'" + agentComponent.getPackageName() + "')");
            return;
        }
        Logger.i(TAG, "AppSDK Created (null componentName - using default)");
    }

    /**
     * Copies each top-level key using getString. A null object gives an empty map, and a value
     * getString can't provide raises JSONException for the caller to wrap.
     */
    @NonNull
    private HashMap<String, String> jsonToMap(JSONObject jsonObj) throws JSONException {
        HashMap<String, String> sdkData = new HashMap();
        if (jsonObj == null) {
            return sdkData;
        }
        Iterator<String> iter = jsonObj.keys();
        while (iter.hasNext()) {
            String k = (String) iter.next();
            sdkData.put(k, jsonObj.getString(k));
        }
        return sdkData;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Returns the parsed response JSON, or null when the agent sent no response body. Every
     * failure becomes a thrown AppSDKException, or the agent's own exception rethrown.
     */
    private JSONObject dispatchRequest(Activity activity, AppSdkPlusJson appSdkPlusJson) {
        int didTimeout = 0;
        Intent intent = new Intent();
        ICommunicationClient uafIntentCommClient = new UafIntentCommClient(activity);
        List list;
        // Any RuntimeException while building the intent is wrapped as a FAILURE, before any
        // handler is registered.
        try {
            IExtensionList iExtensionList = this.extensionList;
            if (iExtensionList == null) {
                list = null;
            } else {
                list = iExtensionList.getExtensions();
            }
            // Extensions and session keys are read at send time, so changing them later affects
            // only later requests.
            appSdkPlusJson.extensions = list;
            appSdkPlusJson.sessionKeys = this.sessionKeys;
            intent.putExtra(FidoAgentApiMessage.EXTRA_SDK_PARAMS, appSdkPlusJson.serialize());
            UafAppSdkIntent.instance().init(activity.getApplicationContext());
            ComponentName componentName = this.agentComponent;
            if (componentName == null) {
                componentName = getDefaultFidoAgentTarget(activity);
            }
            // The chosen component travels as an intent extra and is not set as the intent's
            // target.
            intent.putExtra("ExplicitComponentName", componentName);
        } catch (RuntimeException e) {
            throw new AppSDKException(ResultType.FAILURE, "error processing request", e);
        }
        // A new handler is made for each request. It is registered, and leftover permits are
        // drained, under the lock before sending. This way a permit released late for an earlier
        // request (for example, one whose wait was interrupted) can't end this wait early.
        ClientResponseHandler handler = new ClientResponseHandler();
        synchronized (this) {
            this.pendingHandler = handler;
            this.responseSignal.drainPermits();
        }
        try {
            // If sending fails, pendingHandler still points at this handler; the next dispatch
            // overwrites it.
            uafIntentCommClient.sendRequest("MFAC:NNL", null, intent, handler);
        } catch (Exception e) {
            throw new AppSDKException(ResultType.FAILURE, "error sending request to FidoAgent", e);
        }
        try {
            try {
                // Blocks with no time limit until a callback releases a permit. Only an interrupt
                // ends the wait any other way.
                this.responseSignal.acquire();
            } catch (InterruptedException e) {
                Logger.w(TAG, "Error during UAF processing. interrupted", e);
                didTimeout = 1;
            }
            Logger.i(TAG, "Complete waiting for response");
            // The checks run in a fixed order: interrupt, agent error (null fidoOut), a remote
            // exception, an empty body, then the ResultType inside the body. For example, a body
            // of {"ResultType":"SUCCESS"} is returned as a JSONObject, while any other known
            // ResultType is thrown as an AppSDKException.
            if (didTimeout != 0) {
                throw new AppSDKException(ResultType.FAILURE, "interrupted waiting for FidoAgent response");
            } else if (this.fidoOut == null) {
                throw new AppSDKException(ResultType.FAILURE, "FidoAgent reported an error");
            } else if (this.fidoOut.fidoException != null) {
                // Resets the exception's stack trace to this point in the calling thread before it
                // is rethrown.
                this.fidoOut.fidoException.fillInStackTrace();
                throw this.fidoOut.fidoException;
            } else if (this.fidoOut.fidoResponse == null) {
                // A null return makes getDeviceId, getVersionInfo and receiveRegistrationList
                // throw. register, authenticate and transact return empty data instead.
                return null;
            } else {
                JSONObject response = new JSONObject(this.fidoOut.fidoResponse);
                AppSDKException parseException = FidoAgentApiMessage.parseResultException(response);
                if (parseException == null) {
                    return response;
                }
                throw parseException;
            }
        } catch (JSONException e) {
            throw new AppSDKException(ResultType.FAILURE, "exception processing json response", e);
        }
    }

    /**
     * Both the package name and the class name come from string resources, so the default target
     * can be changed without code changes.
     */
    public static ComponentName getDefaultFidoAgentTarget(Context ctx) {
        return new ComponentName(ctx.getString(R.string.nnl_appsdk_fidoclient_package), ctx.getString(R.string.nnl_appsdk_fidoclient_component));
    }

    /**
     * A null component is replaced by the default target. Only its package name is passed to
     * AppSignatureCheck.isAuthorizedApp.
     */
    public static boolean isOfficialFidoAgentPackage(Context ctx, ComponentName componentName) {
        if (componentName == null) {
            componentName = getDefaultFidoAgentTarget(ctx);
        }
        return AppSignatureCheck.isAuthorizedApp(ctx, componentName.getPackageName());
    }

    public AuthenticationData authenticate(Activity activity, SessionData sessionParameters) {
        return authenticate(activity, sessionParameters, null);
    }

    public void checkAuthPossible(Activity activity, SessionData sessionParams) {
        checkAuthPossible(activity, sessionParams, null);
    }

    public void checkRegPossible(Activity activity, SessionData sessionParams, HashMap<String, String> options) {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "checkRegPossible";
        appSdkPlusJson.extras = options;
        appSdkPlusJson.sessionData = sessionParams;
        dispatchRequest(activity, appSdkPlusJson);
    }

    public void checkTransPossible(Activity activity, SessionData sessionParams, String transaction_details) {
        checkTransPossible(activity, sessionParams, transaction_details, null);
    }

    /**
     * Rejects a null or empty appIDUrl before anything is sent.
     */
    public void clearLocalRegistrations(Activity activity, String appIDUrl) throws AppSDKException {
        if (appIDUrl == null || appIDUrl.isEmpty()) {
            throw new AppSDKException(ResultType.FAILURE, "clearLocalRegistrations against FidoAgent requires target appIDUrl");
        }
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "clearLocalRegistrations";
        appSdkPlusJson.appIDUrl = appIDUrl;
        dispatchRequest(activity, appSdkPlusJson);
    }

    public void deregister(Activity activity, SessionData sessionParams, JSONObject regAuthenticatorInfo) {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "deregister";
        appSdkPlusJson.jsonRegAuthrInfo = regAuthenticatorInfo;
        appSdkPlusJson.sessionData = sessionParams;
        dispatchRequest(activity, appSdkPlusJson);
    }

    /**
     * A missing deviceId key raises JSONException, which is wrapped as a FAILURE.
     */
    public String getDeviceId(Activity activity) {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "getDeviceId";
        JSONObject response = dispatchRequest(activity, appSdkPlusJson);
        if (response == null) {
            throw new AppSDKException(ResultType.FAILURE, "Error during getDeviceId (null)");
        }
        try {
            return response.getString(FidoAgentApiMessage.DEVICE_ID);
        } catch (JSONException e) {
            throw new AppSDKException(ResultType.FAILURE, "Error during getDeviceId", e);
        }
    }

    /**
     * The versionInfo value is read as a string and handed to VersionInfoHelper. Parse errors from
     * either step, JSONException or IllegalArgumentException, become FAILURE.
     */
    public VersionInfo getVersionInfo(Activity activity) {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "getVersionInfo";
        JSONObject response = dispatchRequest(activity, appSdkPlusJson);
        if (response == null) {
            throw new AppSDKException(ResultType.FAILURE, "Error during getVersionInfo (null)");
        }
        try {
            return VersionInfoHelper.deserializeVersionInfo(response.getString(FidoAgentApiMessage.VERSION_INFO));
        } catch (JSONException | IllegalArgumentException e) {
            throw new AppSDKException(ResultType.FAILURE, "Error during getVersionInfo", e);
        }
    }

    public void invalidate(Activity activity) throws AppSDKException {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "invalidate";
        dispatchRequest(activity, appSdkPlusJson);
    }

    public void manageRegistrations(Activity activity, SessionData sessionParams) {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "manageRegistrations";
        appSdkPlusJson.sessionData = sessionParams;
        dispatchRequest(activity, appSdkPlusJson);
    }

    /**
     * Fails if the response has no infoList array.
     */
    public JSONArray receiveRegistrationList(Activity activity, SessionData sessionParams) {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "receiveRegistrationList";
        appSdkPlusJson.sessionData = sessionParams;
        JSONObject response = dispatchRequest(activity, appSdkPlusJson);
        if (response == null) {
            throw new AppSDKException(ResultType.FAILURE, "Error during receiveRegistrationList (null)");
        }
        try {
            return response.getJSONArray(FidoAgentApiMessage.INFO_LIST);
        } catch (JSONException e) {
            throw new AppSDKException(ResultType.FAILURE, "Error during receiveRegistrationList", e);
        }
    }

    /**
     * sessionData is read with getString and parsed again as an object. If the key is missing or
     * JSON null, the returned SessionData is left empty. An empty response also gives empty
     * SessionData and no exception.
     */
    public SessionData register(Activity activity, SessionData sessionParameters, HashMap<String, String> options) {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "register";
        appSdkPlusJson.extras = options;
        appSdkPlusJson.sessionData = sessionParameters;
        JSONObject response = dispatchRequest(activity, appSdkPlusJson);
        SessionData resultSessionData = new SessionData();
        if (response != null) {
            try {
                if (!response.isNull(FidoAgentApiMessage.SESSION_DATA)) {
                    resultSessionData.putAll(jsonToMap(new JSONObject(response.getString(FidoAgentApiMessage.SESSION_DATA))));
                }
            } catch (JSONException e) {
                throw new AppSDKException(ResultType.FAILURE, "error processing register response", e);
            }
        }
        return resultSessionData;
    }

    /**
     * Copies every entry into a new ExtensionList, so later changes to the caller's list don't
     * change what is sent. Because addExtension removes an entry with the same id before adding,
     * duplicate ids in the input keep only the last one. Passing null clears the extensions.
     */
    public void setExtensions(IExtensionList extensionList) {
        if (extensionList == null) {
            this.extensionList = null;
            return;
        }
        ExtensionList clonedlist = new ExtensionList();
        for (IExtension anExt : extensionList.getExtensions()) {
            clonedlist.addExtension(anExt.getId(), anExt.getData(), anExt.isFailIfUnknown());
        }
        this.extensionList = clonedlist;
    }

    /**
     * Changes the config object this instance holds, which every later request object is built
     * from.
     */
    public void setSendDiscoveryInfo(boolean send) {
        this.config.sendDiscoveryInfo = send;
    }

    public void setSessionKeys(List<String> keys) {
        this.sessionKeys = keys;
    }

    public AuthenticationData transact(Activity activity, SessionData sessionParams, String transaction_details) {
        return transact(activity, sessionParams, transaction_details, null);
    }

    /**
     * sessionData must be a nested JSON object; if it is missing, JSONException is raised and
     * wrapped. profileData is set only when that key is present, so otherwise it is left as
     * AuthenticationData created it. A null response gives empty sessionData.
     */
    public AuthenticationData authenticate(Activity activity, SessionData sessionParameters, HashMap<String, String> options) {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "authenticate";
        appSdkPlusJson.extras = options;
        appSdkPlusJson.sessionData = sessionParameters;
        JSONObject response = dispatchRequest(activity, appSdkPlusJson);
        try {
            AuthenticationData ad = new AuthenticationData();
            ad.sessionData = new SessionData();
            if (response != null) {
                ad.sessionData.putAll(jsonToMap(response.getJSONObject(FidoAgentApiMessage.SESSION_DATA)));
                if (response.has(FidoAgentApiMessage.PROFILE_DATA)) {
                    ad.profileData = new HashMap();
                    ad.profileData.putAll(jsonToMap(response.getJSONObject(FidoAgentApiMessage.PROFILE_DATA)));
                }
            }
            return ad;
        } catch (JSONException e) {
            throw new AppSDKException(ResultType.FAILURE, "error processing authenticate response", e);
        }
    }

    public void checkAuthPossible(Activity activity, SessionData sessionParams, HashMap<String, String> options) {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "checkAuthPossible";
        appSdkPlusJson.extras = options;
        appSdkPlusJson.sessionData = sessionParams;
        dispatchRequest(activity, appSdkPlusJson);
    }

    public void checkTransPossible(Activity activity, SessionData sessionParams, String transaction_details, HashMap<String, String> options) {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "checkTransPossible";
        appSdkPlusJson.extras = options;
        appSdkPlusJson.transactionID = transaction_details;
        appSdkPlusJson.sessionData = sessionParams;
        dispatchRequest(activity, appSdkPlusJson);
    }

    /**
     * Parses the response the same way as authenticate. The transaction details are sent in the
     * transactionID field.
     */
    public AuthenticationData transact(Activity activity, SessionData sessionParameters, String transaction_details, HashMap<String, String> options) {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "transact";
        appSdkPlusJson.extras = options;
        appSdkPlusJson.transactionID = transaction_details;
        appSdkPlusJson.sessionData = sessionParameters;
        JSONObject response = dispatchRequest(activity, appSdkPlusJson);
        try {
            AuthenticationData ad = new AuthenticationData();
            ad.sessionData = new SessionData();
            if (response != null) {
                ad.sessionData.putAll(jsonToMap(response.getJSONObject(FidoAgentApiMessage.SESSION_DATA)));
                if (response.has(FidoAgentApiMessage.PROFILE_DATA)) {
                    ad.profileData = new HashMap();
                    ad.profileData.putAll(jsonToMap(response.getJSONObject(FidoAgentApiMessage.PROFILE_DATA)));
                }
            }
            return ad;
        } catch (JSONException e) {
            throw new AppSDKException(ResultType.FAILURE, "error processing transact response", e);
        }
    }

    /**
     * Sends only the target appIDUrl, with no session data or options.
     */
    public void checkAuthPossible(Activity activity, String toAppIDUrl) {
        AppSdkPlusJson appSdkPlusJson = new AppSdkPlusJson(this.config);
        appSdkPlusJson.method = "checkAuthPossible";
        appSdkPlusJson.appIDUrl = toAppIDUrl;
        dispatchRequest(activity, appSdkPlusJson);
    }
}
