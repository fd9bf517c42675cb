/*
 * Builds log and exception report JSON. event_data always holds the package name, the app short
 * name from resources, a severity, the method name, the log type, the error id and the message.
 * Exceptions also get a critical severity and priority "1". The stack trace and component are
 * added only when non-empty. The short overload passes "" for both, so they are left out.
 */
package com.alvavo.csp.reportevent;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.csp.mms.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggingEvent {
    private static final String TAG = "LoggingEvent";

    public static final String CSP_REPORT_EVENT = "event";
    public static final String CSP_REPORT_EVENT_APPID = "ApplicationID";
    public static final String CSP_REPORT_EVENT_APPNAME = "ApplicationName";
    public static final String CSP_REPORT_EVENT_DOMAIN = "AppDomainName";
    public static final String CSP_REPORT_EVENT_TIMESTAMP = "timestamp";
    public static final String CSP_REPORT_EVENT_DATA = "event_data";
    public static final String CSP_REPORT_EVENT_TYPE = "EventType";
    public static final String CSP_REPORT_EVENT_METHODNAME = "MethodName";
    public static final String CSP_REPORT_EVENT_MESSAGE = "Message";
    public static final String CSP_REPORT_EVENT_SEVERITY = "Severity";
    public static final String CSP_REPORT_EVENT_ERRORID = "ErrorId";
    public static final String CSP_REPORT_EVENT_STACK_TRACE = "StackTrace";
    public static final String CSP_REPORT_EVENT_ADDITIONALINFO = "AdditionalInfo";
    public static final String CSP_REPORT_EVENT_COMPONENT = "Component";
    public static final String CSP_REPORT_EVENT_PRIORITY = "Priority";
    public static final String CSP_REPORT_EVENT_LOGTYPE = "LogType";
    public static final String CSP_EXCEPTION_EVENT = "Exception";
    public static final String CSP_LOG_EVENT = "Log";

    public static final String CSP_SEVERITY_INFO_NORMAL = "Information";
    public static final String CSP_SEVERITY_INFO_CRITICAL = "Critical Error";

    /**
     * Forwards with an empty component and an empty stack trace. The full overload skips both, so
     * neither key appears in the output.
     */
    public String toJSONString(Context context, String appId, String methodName, String message, String eventType, String logType, String errorId) {
        return toJSONString(context, appId, methodName, "", message, eventType, logType, errorId, "");
    }

    public String toJSONString(Context context, String appId, String methodName, String component, String message, String eventType, String logType, String errorId, String stackTrace) {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject jsonEventDataObject = new JSONObject();
            jsonEventDataObject.put(CSP_REPORT_EVENT_DOMAIN, context.getPackageName());
            jsonEventDataObject.put(CSP_REPORT_EVENT_APPNAME, context.getString(R.string.app_short_name));
            // The match against "Exception" is case-sensitive. logType must not be null, because
            // equals is called on it and only JSONException is caught.
            if (logType.equals(CSP_EXCEPTION_EVENT)) {
                jsonEventDataObject.put(CSP_REPORT_EVENT_SEVERITY, CSP_SEVERITY_INFO_CRITICAL);
                // Priority is written only for exception events. Log events carry no Priority key.
                jsonEventDataObject.put(CSP_REPORT_EVENT_PRIORITY, "1");
            } else {
                jsonEventDataObject.put(CSP_REPORT_EVENT_SEVERITY, CSP_SEVERITY_INFO_NORMAL);
            }
            jsonEventDataObject.put(CSP_REPORT_EVENT_METHODNAME, methodName);
            jsonEventDataObject.put(CSP_REPORT_EVENT_LOGTYPE, logType);
            jsonEventDataObject.put(CSP_REPORT_EVENT_ERRORID, errorId);
            jsonEventDataObject.put(CSP_REPORT_EVENT_MESSAGE, message);
            // TextUtils.isEmpty treats null and "" the same way, so either value omits the key.
            if (!TextUtils.isEmpty(stackTrace)) {
                jsonEventDataObject.put(CSP_REPORT_EVENT_STACK_TRACE, stackTrace);
            }
            if (!TextUtils.isEmpty(component)) {
                jsonEventDataObject.put(CSP_REPORT_EVENT_COMPONENT, component);
            }

            JSONObject jsonObjectContent = new JSONObject();
            jsonObjectContent.put(CSP_REPORT_EVENT_APPID, appId);
            // The caller supplies eventType separately from logType. The two are not checked
            // against each other.
            jsonObjectContent.put(CSP_REPORT_EVENT_TYPE, eventType);
            jsonObjectContent.put(CSP_REPORT_EVENT_TIMESTAMP, String.valueOf(System.currentTimeMillis() / 1000L));
            jsonObjectContent.put(CSP_REPORT_EVENT_DATA, jsonEventDataObject);

            jsonObject.put(CSP_REPORT_EVENT, jsonObjectContent);

        } catch (JSONException e) {
            Logger.error(TAG, "JSON Exception: " + e);
        }
        return jsonObject.toString();
    }
}
