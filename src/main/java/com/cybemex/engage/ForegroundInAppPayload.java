/*
 * Builds a foreground in-app message payload from JSON and turns it back into JSON. fromJson lets
 * the shared parent parser fill the base fields, then reads content either from an "inAppContent"
 * string, parsed as is, or from a "content" string that it normalizes first. In that second path a
 * "buttons" array becomes button1/button2, and a lone default button is made when none is present.
 * Content for which hasEngageContent is true is then forced to the system overlay style. toJson
 * writes the content under "content", so a payload read back from its own JSON takes the
 * normalizing path.
 */
package com.cybemex.engage;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

class ForegroundInAppPayload extends BasePayload2 {
    int displayCount;
    InAppContent inAppContent;

    public static ForegroundInAppPayload fromJson(JSONObject jsonObject) {
        ForegroundInAppPayload payload = (ForegroundInAppPayload) BasePayload2.fromJson(jsonObject, ForegroundInAppPayload.class);
        try {
            // Absent counts become 0.
            payload.displayCount = jsonObject.optInt("displayCount", 0);
            JSONObject contentJson;
            if (jsonObject.has("inAppContent")) {
                contentJson = new JSONObject(jsonObject.getString("inAppContent"));
                payload.inAppContent = InAppContent.fromJson(contentJson);
            } else {
                contentJson = new JSONObject(jsonObject.getString("content"));
                try {
                    if (contentJson.has("buttons")) {
                        JSONArray buttonsJson = contentJson.getJSONArray("buttons");
                        // An empty array makes getJSONObject(0) throw; the catch below then leaves
                        // "buttons" in place, because the remove comes after.
                        contentJson.put("button1", buttonsJson.getJSONObject(0));

                        if (buttonsJson.length() > 1) {
                            // Only the first two entries are kept, and the rest are dropped when
                            // "buttons" is removed.
                            contentJson.put("button2", buttonsJson.getJSONObject(1));
                        }

                        contentJson.remove("buttons");
                    } else if (!contentJson.has("button1")) {
                        if (contentJson.has("body")) {
                            // The body is copied through toString, so the labels put on the button
                            // never change the body object itself.
                            JSONObject btn1 = new JSONObject(contentJson.getJSONObject("body").toString());
                            JSONObject data1 = new JSONObject();
                            btn1.put("label", "Open");
                            data1.put("label", "Tap");
                            btn1.put("data", data1);

                            contentJson.put("button1", btn1);
                        } else {
                            // With neither buttons nor a body, the single button is a "Close" that
                            // dismisses the message.
                            JSONObject btn1 = new JSONObject();
                            JSONObject data1 = new JSONObject();
                            btn1.put("label", "Close");
                            btn1.put("action", EngageNotificationActionType.DISMISS);
                            btn1.put("dismiss", true);
                            data1.put("type", "default");
                            btn1.put("data", data1);

                            contentJson.put("button1", btn1);
                        }
                    }
                } catch (Exception e) {
                    Log.e("ENGAGE-InAppPayload", "Error setting system overlay buttons", e);
                }

                payload.inAppContent = InAppContent.parse(contentJson, payload.hasEngageContent());
                if (payload.hasEngageContent()) {
                    payload.inAppContent.type = Constants.Engage.InAppStyle.SYSTEM_OVERLAY;
                }
            }

        } catch (Exception e) {
            // On failure the payload is still returned, holding whatever was set before the
            // exception, so inAppContent can be null.
            Log.e("ENGAGE-InAppPayload", "Error parsing foreground payload", e);
        }
        return payload;
    }

    @Override
    final JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("displayCount", displayCount);
            // A null inAppContent throws here; the catch logs it and the JSON is returned without
            // "content".
            json.put("content", inAppContent.toJson());
        } catch (Exception e) {
            Log.e("ENGAGE-InAppPayload", "Error populating foreground payload", e);
        }

        return json;
    }

    @Override
    public final BasePayload getContent() {
        return inAppContent;
    }
}
