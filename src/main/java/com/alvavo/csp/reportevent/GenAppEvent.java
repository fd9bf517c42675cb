/*
 * Builds the JSON string for a "genappevent" report. It gathers the account id, product key,
 * package id, affiliate id and culture. In event_data these appear both as separate keys and
 * inside one '&'-joined applicationinfo string, next to the caller type and an event flag. All of
 * this is wrapped with the application id, the event type and a timestamp in seconds under the
 * "event" key.
 */
package com.alvavo.csp.reportevent;

import android.content.Context;

import com.alvavo.csp.CSPUtility;
import com.alvavo.cdc.CdcInitState;
import com.zenrivio.android.logging.Logger;
import com.ixsarix.utils.CommonPhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GenAppEvent {
    private static final String TAG = "GenAppEvent";

    public static final String CSP_REPORT_EVENT = "event";
    public static final String CSP_REPORT_EVENT_APPID = "ApplicationID";
    public static final String CSP_REPORT_EVENT_CULTURE_KEY = "culture";
    public static final String CSP_REPORT_EVENT_ACCTID_KEY = "acctid";
    public static final String CSP_REPORT_EVENT_PRODUCT_KEY = "productkey";
    public static final String CSP_REPORT_EVENT_PKGID_KEY = "pkgid";
    public static final String CSP_REPORT_EVENT_AFFID_KEY = "affid";
    /**
     * Same text as the top-level pkgid key. In the applicationinfo string the account, product and
     * affiliate keys use different spellings (acctId, prodKey, affID) from their top-level forms
     * (acctid, productkey, affid).
     */
    public static final String CSP_REPORT_EVENT_APPINFO_PKGID_KEY = "pkgid";
    public static final String CSP_REPORT_EVENT_APPINFO_AFFID_KEY = "affID";
    public static final String CSP_REPORT_EVENT_TIMESTAMP = "timestamp";
    public static final String CSP_REPORT_EVENT_CALLERTYPE_KEY = "callertype";
    public static final String CSP_REPORT_EVENT_CALLERTYPE_VALUE = "mms";
    public static final String CSP_REPORT_EVENT_EVENT_VALUE = "1";
    public static final String CSP_REPORT_EVENT_DATA = "event_data";
    public static final String CSP_REPORT_EVENT_TYPE = "EventType";
    public static final String CSP_REPORT_EVENT_METHODNAME = "MethodName";
    public static final String CSP_REPORT_EVENT_SEVERITY = "EventSeverity";
    public static final String CSP_REPORT_EVENT_APPINFO_CULTURE_KEY = "culture";
    public static final String CSP_REPORT_EVENT_APPINFO_ACCTID_KEY = "acctId";
    public static final String CSP_REPORT_EVENT_APPLICATION_INFO = "applicationinfo";
    public static final String CSP_REPORT_EVENT_APPINFO_PRODUCT_KEY = "prodKey";
    public static final String CSP_REPORT_EVENT_OPENCDCDRAWER = "opendevicedrawer";
    public static final String CSP_REPORT_EVENT_CLOSECDCDRAWER = "closedevicedrawer";
    public static final String CSP_REPORT_EVENT_SHOWCDCDRAWER = "showdevicedrawer";

    /**
     * The account id and product key come from CdcInitState, the package id and culture from
     * CSPUtility, and the affiliate id from CommonPhoneUtils. These values are read before the try
     * block.
     */
    public String toJSONString(Context context, String appId, String eventDetails) {
        JSONObject jsonObject = new JSONObject();
        String acctid = CdcInitState.getInstance(context).getAccountId();
        String productKey = CdcInitState.getInstance(context).getProductKey();
        String pkgId = CSPUtility.getPackageId(context);
        String affId = CommonPhoneUtils.getAffId(context);
        String culture = CSPUtility.getCulture();

        try {
            JSONObject jsonEventDataObject = new JSONObject();
            jsonEventDataObject.put(CSP_REPORT_EVENT_CALLERTYPE_KEY, CSP_REPORT_EVENT_CALLERTYPE_VALUE);
            // The caller's event name becomes a key whose value is "1". For example,
            // "opendevicedrawer" yields "opendevicedrawer":"1". If that name equals a key written
            // later, such as "culture", the later put replaces it.
            jsonEventDataObject.put(eventDetails, CSP_REPORT_EVENT_EVENT_VALUE);

            // With acctid "A", productKey "P", pkgId "K", culture "en-US" and affId "F", this
            // gives "acctId=A&prodKey=P&pkgid=K&culture=en-US&affID=F". Values are not
            // URL-encoded, and a null value is concatenated as "null".
            jsonEventDataObject.put(CSP_REPORT_EVENT_APPLICATION_INFO, CSP_REPORT_EVENT_APPINFO_ACCTID_KEY + "=" + acctid + "&" +
                                                                       CSP_REPORT_EVENT_APPINFO_PRODUCT_KEY + "=" + productKey + "&" +
                                                                       CSP_REPORT_EVENT_APPINFO_PKGID_KEY + "=" + pkgId + "&" +
                                                                       CSP_REPORT_EVENT_APPINFO_CULTURE_KEY + "=" + culture + "&" +
                                                                       CSP_REPORT_EVENT_APPINFO_AFFID_KEY + "=" + affId);

            // org.json drops a key whose value is null. So a missing value is left out here,
            // although it appears as "null" inside applicationinfo.
            jsonEventDataObject.put(CSP_REPORT_EVENT_ACCTID_KEY, acctid);
            jsonEventDataObject.put(CSP_REPORT_EVENT_PRODUCT_KEY, productKey);
            jsonEventDataObject.put(CSP_REPORT_EVENT_PKGID_KEY, pkgId);
            jsonEventDataObject.put(CSP_REPORT_EVENT_AFFID_KEY, affId);
            jsonEventDataObject.put(CSP_REPORT_EVENT_CULTURE_KEY, culture);

            JSONObject jsonObjectContent = new JSONObject();
            jsonObjectContent.put(CSP_REPORT_EVENT_APPID, appId);
            jsonObjectContent.put(CSP_REPORT_EVENT_TYPE,
                    CSPReportEventTask.EventType.genappevent.name());
            jsonObjectContent.put(CSP_REPORT_EVENT_TIMESTAMP,
                    String.valueOf(System.currentTimeMillis() / 1000L));
            jsonObjectContent.put(CSP_REPORT_EVENT_DATA, jsonEventDataObject);
            jsonObject.put(CSP_REPORT_EVENT, jsonObjectContent);

            Logger.info(TAG, "genapp json: " + jsonObject.toString());

        } catch (JSONException e) {
            Logger.error(TAG, "JSON Exception: " + e);
        }
        return jsonObject.toString();
    }
}
