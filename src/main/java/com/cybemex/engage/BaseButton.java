/*
 * Turns a button's JSON into a BaseButton, or into the subclass passed in, preferring a label in
 * the device language, and writes the fields back out with toJson.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

class BaseButton {

    String label;
    EngageNotificationActionType actionType;
    String launchUrl;
    String deeplink;
    JSONObject data;
    boolean dismiss;

    protected static BaseButton fromJson(JSONObject json, Class<? extends BaseButton> buttonClass) {

        // Only the language code is used, so on a French device the keys tried are "label_fr" and
        // then "label".
        final String locale = Locale.getDefault().getLanguage();

        try {
            // The subclass needs a public no-argument constructor; any failure here or below is
            // logged and the method returns null.
            BaseButton result = buttonClass.newInstance();

            String label;
            if (json.has(String.format("label_%s", locale))) {
                label = json.optString(String.format("label_%s", locale));
            } else if (json.has("label")) {
                label = json.optString("label");
            } else {
                label = null;
            }
            result.label = label;
            result.launchUrl = json.optString("launchUrl", null);
            result.deeplink = json.optString("deeplink", null);
            // A button dismisses unless the JSON says otherwise, and a missing action parses as
            // DISMISS.
            result.dismiss = json.optBoolean("dismiss", true);

            result.actionType = EngageNotificationActionType.parse(
                    json.optString("action", EngageNotificationActionType.DISMISS.toString()));
            result.data = json.optJSONObject("data");
            return result;

        } catch (Exception e) {
            Log.e("ENGAGE-BaseButton", "Error creating button from JSON", e);
            return null;
        }
    }

    protected JSONObject toJson() {

        JSONObject result = new JSONObject();
        try {
            // The label is written under the plain key, so a localized label that is read back
            // arrives as the default label.
            result.put("label", label);
            result.put("action", actionType.toString());
            result.put("launchUrl", launchUrl);
            result.put("deeplink", deeplink);
            result.put("dismiss", dismiss);
            result.put("data", data);
        } catch (Exception e) {
            Log.e("ENGAGE-BaseButton", "Error populating button from JSON", e);
        }
        return result;
    }
}
