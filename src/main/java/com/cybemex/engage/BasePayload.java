/*
 * Fills a BasePayload, or the subclass passed in, from notification JSON and serializes it back
 * with toJson. Title, subtitle and text first try a key suffixed with the device language code,
 * such as "title_de", and then the plain key. They become null when neither key exists, while the
 * other strings fall back to empty strings.
 */
package com.cybemex.engage;

import android.util.Log;

import com.cybemex.engage.ForegroundPayload.NotificationContent.Expiration;

import java.util.Locale;

import org.json.JSONObject;

class BasePayload {

    String title;
    String subtitle;
    String text;
    String imageUrl;
    String sound;
    String templateId;
    String minimumApplicationVersion;
    String minimumSdkVersion;

    Expiration expiration;

    /**
     * Only this class reads or writes the video URL, and it travels through fromJson and toJson.
     */
    private String videoUrl;
    JSONObject data;
    boolean systemOverlay;

    static BasePayload fromJson(JSONObject json, Class<? extends BasePayload> notificationClass) {

        final String locale = Locale.getDefault().getLanguage();

        // If newInstance fails the method returns null; if a later step throws, the partly filled
        // instance is returned.
        BasePayload result = null;
        try {
            result = notificationClass.newInstance();
            String title;
            if (json.has(String.format("title_%s", locale))) {
                title = json.optString(String.format("title_%s", locale));
            } else if (json.has("title")) {
                title = json.optString("title");
            } else {
                title = null;
            }
            String subtitle;
            if (json.has(String.format("subtitle_%s", locale))) {
                subtitle = json.optString(String.format("subtitle_%s", locale));
            } else if (json.has("subtitle")) {
                subtitle = json.optString("subtitle");
            } else {
                subtitle = null;
            }

            String text;
            if (json.has(String.format("text_%s", locale))) {
                text = json.optString(String.format("text_%s", locale));
            } else if (json.has("text")) {
                text = json.optString("text");
            } else {
                text = null;
            }

            result.title = title;
            result.subtitle = subtitle;
            result.text = text;
            // optString turns a missing key into "", so these fields are not null once this line
            // runs, unlike title, subtitle and text.
            result.imageUrl = json.optString("imageUrl");
            result.videoUrl = json.optString("videoUrl");
            result.sound = json.optString("sound");
            result.templateId = json.optString("templateId");
            result.minimumApplicationVersion = json.optString("minimumApplicationVersion");
            result.minimumSdkVersion = json.optString("minimumSdkVersion");
            result.systemOverlay = json.optBoolean("systemOverlay", false);
            // Expiration and data stay null when their keys are absent, and data is also null when
            // its value is not a JSON object.
            result.expiration = json.has("expiration")
                    ? Expiration.fromJson(json.optJSONObject("expiration"))
                    : null;
            result.data = json.has("data")
                    ? json.optJSONObject("data")
                    : null;

        } catch (Exception e) {
            Log.e("ENGAGE-BasePayload", "Error parsing content from JSON", e);
        }
        return result;
    }

    /**
     * Localized strings go out under the plain keys, and fields that are null are left out of the
     * result.
     */
    JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("title", title);
            result.put("subtitle", subtitle);
            result.put("text", text);
            result.put("imageUrl", imageUrl);
            result.put("videoUrl", videoUrl);
            result.put("sound", sound);
            result.put("templateId", templateId);
            result.put("minimumApplicationVersion", minimumApplicationVersion);
            result.put("minimumSdkVersion", minimumSdkVersion);
            result.put("systemOverlay", systemOverlay);
            result.put("expiration", expiration != null ? expiration.toJson() : null);
            result.put("data", data);

        } catch (Exception e) {
            Log.e("ENGAGE-BasePayload", "Error populating JSON content", e);
        }
        return result;
    }
}
