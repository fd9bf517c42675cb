/*
 * Wraps another IAppSDKPlus and forwards each overridden call to it, writing Android debug log
 * lines with the arguments before the call and, for calls that return a value or report
 * completion, the outcome after. Most forwarding methods catch AppSDKException, log it at error
 * level with its result type, message and additional data, and rethrow the same object, so callers
 * see what the wrapped SDK did. Private helpers turn maps, lists, extension lists, session data,
 * authentication data and version info into bracketed strings for those log lines, and each
 * returns null for null input. All log lines share one tag that is built from the wrapped object's
 * class name at construction.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends IAppSDKPlus so it can stand in wherever the real SDK is expected, while every overridden
 * call still reaches the wrapped instance.
 */
public class IAppSDKPlusDbgWrapper extends IAppSDKPlus
{
    /**
     * Built once in the constructor as "Dbg." plus the wrapped class's simple name, so wrapping a
     * class named Foo logs under the tag "Dbg.Foo".
     */
    private final String logTag;
    /**
     * Target of every forwarded call; it is assigned only in the constructor, after the null
     * check, so the forwarding methods never see it null.
     */
    private IAppSDKPlus wrappedSdk;

    public IAppSDKPlusDbgWrapper(IAppSDKPlus sdkImpl)
    {
        // The check has to come before the tag is built, because building it dereferences sdkImpl
        // and would otherwise fail with a NullPointerException instead of this message.
        if (sdkImpl == null)
        {
            throw new IllegalArgumentException("sdkImpl cannot be null");
        }

        this.wrappedSdk = sdkImpl;
        this.logTag = "Dbg." + wrappedSdk.getClass().getSimpleName();

        // This must follow the logTag assignment, since logDebug reads that field.
        logDebug("constructed (debug wrapped) SDK instance: " + sdkImpl.toString());
    }

    // --------------------------------
    // IAppSDKPlus methods to be wrapped
    // --------------------------------

    @Override
    public AuthenticationData authenticate(android.app.Activity parentActivity, SessionData sessionData, HashMap<String, String> extras)
    {
        // A null sessionData or extras reaches the log as the text "null", because the helpers
        // return null and string concatenation prints it that way.
        logDebug("authenticate() w/ sessionData: " + sessionDataToString(sessionData)
                        + ", extras:" + mapToString(extras));
        try
        {
            // Only AppSDKException is caught below; any other exception from the wrapped call
            // reaches the caller with no error log line.
            AuthenticationData returnVal = wrappedSdk.authenticate(parentActivity, sessionData, extras);
            logDebug("authenticate result: " + authDataToString(returnVal));
            return returnVal;
        }
        catch (AppSDKException e)
        {
            logError("authenticate() threw : " + exceptionToString(e), e);
            // Rethrowing the caught object, not a new one, keeps the original type, message and
            // stack trace for the caller.
            throw e;
        }
    }

    /**
     * Overload that checks by application ID alone; the next overload checks by session data and
     * extras.
     */
    @Override
    public void checkAuthPossible(android.app.Activity parentActivity, String appId)
    {
        logDebug("checkAuthPossible() w/ appID: '" + appId + "'");
        try
        {
            wrappedSdk.checkAuthPossible(parentActivity, appId);
            logDebug("checkAuthPossible() complete (no exception");
        }
        catch (AppSDKException e)
        {
            logError("checkAuthPossible() threw : " + exceptionToString(e), e);
            throw e;
        }
    }

    @Override
    public void checkAuthPossible(android.app.Activity parentActivity, SessionData sessionData, HashMap<String, String> extras)
    {
        logDebug("checkAuthPossible() w/ sessionData: " + sessionDataToString(sessionData)
                + ", extras:" + mapToString(extras));
        try
        {
            wrappedSdk.checkAuthPossible(parentActivity, sessionData, extras);
            logDebug("checkAuthPossible() complete (no exception)");
        }
        catch (AppSDKException e)
        {
            logError("checkAuthPossible() threw : " + exceptionToString(e), e);
            throw e;
        }
    }

    @Override
    public void checkRegPossible(android.app.Activity parentActivity, SessionData sessionData, HashMap<String, String> extras)
    {
        logDebug("checkRegPossible() w/ sessionData: " + sessionDataToString(sessionData)
                        + ", extras:" + mapToString(extras));
        try
        {
                wrappedSdk.checkRegPossible(parentActivity, sessionData, extras);
                logDebug("checkRegPossible() complete (no exception)");
        }
        catch(AppSDKException e)
        {
            logError("checkRegPossible() threw : " + exceptionToString(e), e);
            throw e;
        }
    }

    @Override
    public void checkTransPossible(android.app.Activity parentActivity, SessionData sessionData, String transText, HashMap<String,String> extras)
    {
        logDebug("checkTransPossible() w/ sessionData: " + sessionDataToString(sessionData)
                + ",transactionID:'" + transText + "', extras:" + mapToString(extras));
        try
        {
            wrappedSdk.checkTransPossible(parentActivity, sessionData,transText,extras);
            logDebug("checkTransPossible() complete (no exception)");
        }
        catch(AppSDKException e)
        {
            logError("checkTransPossible() threw : " + exceptionToString(e), e);
            throw e;
        }
    }

    /**
     * Logs only on entry and on failure; a successful clear writes no completion line.
     */
    @Override
    public void clearLocalRegistrations(Activity activity, String appIdUrl)
    {
        logDebug("clearLocalRegistrations(appIDUrl:'" + appIdUrl + "')");
        try
        {
            wrappedSdk.clearLocalRegistrations(activity, appIdUrl);
        }
        catch (AppSDKException e)
        {
            logError("clearLocalRegistration() threw : " + exceptionToString(e), e);
            throw e;
        }
    }

    /**
     * The JSON object is concatenated directly, so it is logged through JSONObject.toString, or as
     * "null".
     */
    @Override
    public void deregister(android.app.Activity parentActivity, SessionData sessionData, JSONObject jsonRegAuthrInfo)
    {
        logDebug("deregister() w/ sessionData: " + sessionDataToString(sessionData)
                + ", jsonRegAuthrInfo: " + jsonRegAuthrInfo);
        try
        {
            wrappedSdk.deregister(parentActivity, sessionData, jsonRegAuthrInfo);
        }
        catch (AppSDKException e)
        {
            logError("deregister() threw : " + exceptionToString(e), e);
            throw e;
        }
    }

    @Override
    public String getDeviceId(android.app.Activity parentActivity)
    {
        logDebug("getDeviceId()");
        try
        {
            String returnVal = wrappedSdk.getDeviceId(parentActivity);
            logDebug("getDeviceId() returned: '" + returnVal+ "'");
            return returnVal;
        }
        catch (AppSDKException e)
        {
            logError("getDeviceId() threw : " + exceptionToString(e), e);
            throw e;
        }
    }

    @Override
    public VersionInfo getVersionInfo(Activity parentActivity) throws AppSDKException
    {
        logDebug("getVersionInfo()");
        try
        {
            VersionInfo returnVal = wrappedSdk.getVersionInfo(parentActivity);
            logDebug("getVersionInfo() result:" + versionInfoToString(returnVal));
            return returnVal;
        }
        catch (AppSDKException e)
        {
            logError("getVersionInfo() threw : " + exceptionToString(e), e);
            throw e;
        }
    }

    /**
     * Like clearLocalRegistrations, success is silent and only the entry and any AppSDKException
     * are logged.
     */
    @Override
    public void invalidate(Activity activity) throws AppSDKException
    {
        logDebug("invalidate()");
        try
        {
            wrappedSdk.invalidate(activity);
        }
        catch (AppSDKException e)
        {
            logError("invalidate() threw : " + exceptionToString(e), e);
            throw e;
        }
    }

    /**
     * No try/catch here, so a failure from the wrapped call is never logged by this class.
     */
    @Override
    public void manageRegistrations(android.app.Activity parentActivity, SessionData sessionData)
    {
        logDebug("manageRegistrations() w/ sessionData: " + sessionDataToString(sessionData));
        wrappedSdk.manageRegistrations(parentActivity, sessionData);
    }

    @Override
    public JSONArray receiveRegistrationList(android.app.Activity parentActivity, SessionData sessionData)
    {
        logDebug("receiveRegistrationList() w/ sessionData: " + sessionDataToString(sessionData));
        try
        {
            JSONArray returnVal = wrappedSdk.receiveRegistrationList(parentActivity, sessionData);
            // The array is logged through JSONArray.toString, or as "null" when the wrapped SDK
            // returns null.
            logDebug("receiveRegistrationList() returned: " + returnVal);
            return returnVal;
        }
        catch (AppSDKException e)
        {
            logError("receiveRegistrationList() threw : " + exceptionToString(e), e);
            throw e;
        }
    }

    @Override
    public SessionData register(Activity parentActivity, SessionData sessionData, HashMap<String, String> extras)
    {
        logDebug("register() w/ sessionData: " + sessionDataToString(sessionData)
                        + ", extras:" + mapToString(extras));
        try
        {
            SessionData returnVal = wrappedSdk.register(parentActivity, sessionData, extras);
            // The returned SessionData is logged with the same map format used for the input, so
            // the input and output lines can be compared directly.
            logDebug("register() result: " + sessionDataToString(returnVal));
            return returnVal;
        }
        catch (AppSDKException e)
        {
            logError("register() threw : " + exceptionToString(e), e);
            throw e;
        }
    }

    /**
     * Like the other setters below, this forwards without a try/catch and logs only the argument.
     */
    @Override
    public void setExtensions(IExtensionList extensions)
    {
        logDebug("setExtensions() w/ " + extensionListToString(extensions));
        wrappedSdk.setExtensions(extensions);
    }

    @Override
    public void setSendDiscoveryInfo(boolean sendDiscoveryInfo)
    {
        logDebug ("setSendDiscoverInfo(" + sendDiscoveryInfo + ")");
        wrappedSdk.setSendDiscoveryInfo(sendDiscoveryInfo);
    }

    @Override
    public void setSessionKeys(List<String> noResponseKeyList)
    {
        logDebug ("setSessionKeys() w/ " + listToString(noResponseKeyList));
        wrappedSdk.setSessionKeys(noResponseKeyList);
    }

    /**
     * The transaction text is logged unquoted here, unlike in checkTransPossible, which wraps it
     * in single quotes.
     */
    @Override
    public AuthenticationData transact(android.app.Activity parentActivity, SessionData sessionData, String transactionText, HashMap<String, String> extras)
    {
        logDebug("transact() w/ sessionData: " + sessionDataToString(sessionData)
                + ", transactionID:" + transactionText + ", extras:" + mapToString(extras));
        try
        {
            AuthenticationData returnVal = wrappedSdk.transact(parentActivity, sessionData, transactionText, extras);
            logDebug("transact result: " + authDataToString(returnVal));
            return returnVal;
        }
        catch (AppSDKException e)
        {
            logError("transact() threw : " + exceptionToString(e), e);
            throw e;
        }

    }

    // -----------------------------------------------
    // private/helper methods to serialize various types
    // -----------------------------------------------

    private String authDataToString(AuthenticationData authenticationData)
    {
        // Returns null rather than a placeholder so the calling log line prints "null" for a
        // missing result.
        if (authenticationData == null)
        {
            return null;
        }

        // Reads the sessionData and profileData fields directly and formats both with the map
        // helpers.
        return "{sessionData:" + sessionDataToString(authenticationData.sessionData)
                + ", profileData:" + mapToString(authenticationData.profileData)
                + "}";
    }

    private String exceptionToString(AppSDKException e)
    {
        if (e == null)
        {
            return null;
        }

        // Example: a result type R, the message "m" and additional data "x" give "{resultType:R
        // message:'m' addnlData:'x'}".
        return "{resultType:" + e.getResultType()
                + " message:'" + e.getMessage()
                + "' addnlData:'" + e.getAdditionalData() + "'}";
    }

    private String extensionListToString(IExtensionList extensionList)
    {
        if (extensionList == null)
        {
            return null;
        }

        // The builder starts as "[", so a length above one means an element has already been
        // written and the next one needs a leading comma.
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        for (IExtension extn : extensionList.getExtensions())
        {
            // Every extension writes at least "{", so after the first one this test always adds a
            // separator; an empty extension list gives "[]".
            if (sb.length() > 1)
            {
                sb.append(",");
            }

            sb.append("{");
            sb.append("id:'");
            sb.append(extn.getId());
            sb.append("' ");

            sb.append("data:'");
            sb.append(extn.getData());
            sb.append("' ");

            sb.append("failIfUnknown:");
            // Example entry: {id:'e1' data:'d' failIfUnknown:true}; each entry ends with "}" and
            // is joined to the next by a comma.
            sb.append(extn.isFailIfUnknown());
            sb.append("}");
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Accepts any element type and formats each element through toString.
     */
    private String listToString(List<?> extraKeys)
    {
        if (extraKeys == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("[");

        for (Object key : extraKeys)
        {
            if (sb.length() > 1)
            {
                sb.append(",");
            }

            // A null element is written as <null> instead of being dereferenced.
            if (key == null)
            {
                sb.append("<null>");
            }
            else
            {
                sb.append(key.toString());
            }

        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Example: the entries a=1 and b=2 give "[{'a' : '1'},{'b' : '2'}]"; entries appear in the
     * map's entrySet order, which for a HashMap is not insertion order.
     */
    private String mapToString(Map<String,String> extras)
    {
        if (extras == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (Map.Entry<String, String> entry : extras.entrySet())
        {
            if (sb.length() > 1)
            {
                sb.append(",");
            }

            sb.append("{'");
            sb.append(entry.getKey());
            sb.append("' : '");
            // A null key or value is appended as "null" by StringBuilder, inside the quotes.
            sb.append(entry.getValue());
            sb.append("'}");
        }

        sb.append("]");
        return sb.toString();
    }

    private String sessionDataToString(SessionData sessionData)
    {
        if (sessionData == null)
        {
            return null;
        }

        // Session data is logged only through the map returned by getMap, in the same format as
        // extras.
        return mapToString(sessionData.getMap());
    }

    private String versionInfoToString(VersionInfo versionInfo)
    {
        if (versionInfo == null)
        {
            return null;
        }

        // Each version name and code are joined with "/", for example "name/3"; the vendor entry
        // has a name only, and the features list goes through listToString.
        return "{impl:" + versionInfo.sdkImplementation
                + ", clientSdkVersion:" + versionInfo.clientSdkVersionName
                    + "/" + versionInfo.clientSdkVersionCode
                + ", fidoAgentVersion:" + versionInfo.fidoAgentVersionName
                    + "/" + versionInfo.fidoAgentVersionCode
                + ", nnlSdkVersion:" + versionInfo.vendorSdkVersionName
                + " features: " + listToString(versionInfo.features)
                + "}";
    }

    // -----------------------------------------------
    // Log wrapper methods
    // -----------------------------------------------

    private void logDebug(String message)
    {
        // Every debug line in this class goes through here, so all of them share the one tag fixed
        // at construction.
        Log.d(logTag, message);
    }

    private void logError(String message, Throwable t)
    {
        // Passing the throwable makes Log.e write its stack trace after the message.
        Log.e(logTag, message, t);
    }

    /**
     *
     * @param config AppSdkPlusConfig instance to be serialized
     * @return string representation for the AppSdkPlusConfig instance
     */
    public static String getAppSdkPlusConfigString(AppSdkPlusConfig config)
    {
        if (config == null)
        {
            return null;
        }

        // The fields are concatenated as they are, so a null URL appears as 'null' inside the
        // quotes.
        return "{authServerURL:'" + config.authServerURL
                + "' regServerURL:'" + config.regServerURL
                + "' remote:" + config.remote
                + " sendDiscoveryInfo:'" + config.sendDiscoveryInfo
                + "' serverAdapter:" + config.serverAdapter
                + "}";
    }


}
