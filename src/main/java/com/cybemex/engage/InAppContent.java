/*
 * Holds an in-app notification's content and converts it to and from JSON. parse reads top-level
 * fields on top of BasePayload, picks the display type, clamps duration and delay, reads an
 * optional style, and builds buttons whose style takes the notification's font with text size
 * capped at 14. toJson writes the same keys back, with nested objects for buttons, body and style.
 * ContentStyle, NotificationStyle and ContentButton each read the "style" object of the JSON they
 * are given.
 */
package com.cybemex.engage;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class InAppContent extends BasePayload {
    /**
     * These keys are shared by parse and toJson, so changing one changes both the read and written
     * JSON.
     */
    public static String DISPLAY_COUNT_KEY = "displayCount";
    public static String MAX_DISPLAY_COUNT_KEY = "maxDisplayCount";

    // top level content
    Constants.Engage.InAppStyle type;
    /**
     * Capped at 60 by parse; negative values are kept.
     */
    int delay;
    /**
     * -1 when missing or zero in the JSON; positive values below 5 are raised to 5.
     */
    int duration;
    String channelId;
    String destination;

    // Content
    NotificationStyle style;
    String footer;
    boolean displayArrows;
    boolean displayOnStartup;
    /**
     * Integer.MAX_VALUE when the JSON has no such key.
     */
    int maxDisplayCount;

    ContentButton body;
    ContentButton button1;
    ContentButton button2;

    static InAppContent fromJson(JSONObject json) {
        // Foreground parsing, so the type comes from "inAppNotificationType".
        return parse(json, false);
    }

    /**
     * isBackground forces SYSTEM_OVERLAY and never reads "inAppNotificationType".
     */
    static InAppContent parse(JSONObject json, boolean isBackground) {
        String font = null;

        InAppContent content = (InAppContent) BasePayload.fromJson(json, InAppContent.class);

        // One try covers every step: if getString finds no type key, the style, image, clamping
        // and button steps are skipped, and the partly filled content is still returned.
        try {
            content.footer = json.optString("footer");
            content.destination = json.optString("destination");
            content.channelId = json.optString("channelId");
            content.delay = json.optInt("delay");
            // The -1 default marks an absent duration, the same value that a zero becomes below.
            content.duration = json.optInt("duration", -1);
            content.maxDisplayCount = json.optInt(MAX_DISPLAY_COUNT_KEY, Integer.MAX_VALUE);
            content.displayArrows = json.optBoolean("displayArrows", false);
            content.displayOnStartup = json.optBoolean("displayOnStartup", false);
            if (isBackground) {
                content.type = Constants.Engage.InAppStyle.SYSTEM_OVERLAY;
            } else {
                content.type = Constants.Engage.InAppStyle.fromString(json.getString("inAppNotificationType"));
            }

            content.style = NotificationStyle.fromJson(json);

            // On tablets a non-empty tabletImageUrl replaces imageUrl; an empty one keeps the
            // original.
            if (EngageUtil.isTablet()) {
                String tabletUrl = json.optString("tabletImageUrl");
                if (!TextUtils.isEmpty(tabletUrl)) {
                    String.format(Locale.US, "Setting tablet ImageUrl=%s", tabletUrl);
                    content.imageUrl = tabletUrl;
                }
            }

            // For example, 0 becomes -1, 3 becomes 5, 10 stays 10, and a negative value stays
            // unchanged.
            if (content.duration == 0) {
                content.duration = -1;
            } else if (content.duration > 0 && content.duration < 5) {
                content.duration = 5;
            }

            // For example, 90 becomes 60.
            if (content.delay > 60) {
                content.delay = 60;
            }

            if (content.style != null) {
                font = content.style.font;
            }

            if (json.has("button1")) {
                content.button1 = ContentButton.fromJson(json.getJSONObject("button1"));

                // The notification font overwrites the button's own font, and becomes null when
                // the notification has no style; a size of 18 becomes 14. A button without a style
                // object gets no override.
                if (content.button1.style != null) {
                    content.button1.style.font = font;
                    if (content.button1.style.textSize > 14) {
                        content.button1.style.textSize = 14;
                    }
                }
            }

            if (json.has("button2")) {
                content.button2 = ContentButton.fromJson(json.getJSONObject("button2"));

                if (content.button2.style != null) {
                    content.button2.style.font = font;
                    if (content.button2.style.textSize > 14) {
                        content.button2.style.textSize = 14;
                    }
                }
            }

            if (json.has("body")) {
                content.body = ContentButton.fromJson(json.getJSONObject("body"));
            }
        } catch (Exception e) {
            String.format(Locale.US, "Error parsing InAppContent JSON=%s", json);
            Log.e("ENGAGE-InAppContent", "Error parsing InAppContent from JSON", e);
        }

        return content;
    }

    @Override
    final JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            json.put("footer", footer);
            json.put("destination", destination);
            json.put("channelId", channelId);
            json.put("delay", delay);
            json.put("duration", duration);
            json.put(MAX_DISPLAY_COUNT_KEY, maxDisplayCount);
            json.put("displayArrows", displayArrows);
            json.put("displayOnStartup", displayOnStartup);
            json.put("inAppNotificationType", type != null ? type.toString() : null);

            if (button1 != null) {
                json.put("button1", button1.toJson());
            }

            if (button2 != null) {
                json.put("button2", button2.toJson());
            }

            if (body != null) {
                json.put("body", body.toJson());
            }

            if (style != null) {
                json.put("style", style.toJson());
            }
        } catch (JSONException e) {
            Log.e("ENGAGE-InAppContent", "Error populating InAppContent into JSON", e);
        }

        return json;
    }

    /**
     * Shared by buttons and the notification; NotificationStyle extends it with title, subtitle
     * and footer settings.
     */
    static class ContentStyle {
        String backgroundColor;
        String textColor;
        String font;
        int textSize;

        /**
         * Returns null when the JSON has no "style" key. The instantiator needs an accessible
         * no-argument constructor; if a later step throws, the instance is returned partly filled.
         */
        public static ContentStyle fromJson(JSONObject json, Class<? extends ContentStyle> instantiator) {
            ContentStyle style = null;

            try {
                if (json.has("style")) {
                    style = instantiator.newInstance();
                    style.backgroundColor = json.getJSONObject("style").optString("backgroundColor");
                    style.textColor = json.getJSONObject("style").optString("textColor");
                    style.font = json.getJSONObject("style").optString("font");
                    style.textSize = json.getJSONObject("style").optInt("textSize");
                }
            } catch (Exception e) {
                Log.e("ENGAGE-InAppContent", "Error parsing style from json", e);
            }

            return style;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("backgroundColor", backgroundColor);
                json.put("textColor", textColor);
                json.put("font", font);
                json.put("textSize", textSize);
            } catch (JSONException e) {
                Log.e("ENGAGE-InAppContent", "Error converting Style to JSON", e);
            }

            return json;
        }
    }

    static class NotificationStyle extends ContentStyle {
        String titleColor;
        String subtitleColor;
        String footerColor;
        int titleSize;
        int subtitleSize;
        int footerSize;
        boolean centerTitle;
        boolean centerSubtitle;
        boolean centerText;

        public static NotificationStyle fromJson(JSONObject json) {
            // The cast holds because NotificationStyle.class is the class instantiated.
            NotificationStyle style = (NotificationStyle) ContentStyle.fromJson(json, NotificationStyle.class);

            if (style != null) {
                try {
                    JSONObject styleJson = json.getJSONObject("style");
                    style.titleColor = styleJson.optString("titleColor");
                    style.subtitleColor = styleJson.optString("subtitleColor");
                    style.footerColor = styleJson.optString("footerColor");
                    style.titleSize = styleJson.optInt("titleSize");
                    style.subtitleSize = styleJson.optInt("subtitleSize");
                    style.footerSize = styleJson.optInt("footerSize");
                    // Only "centerText" is read, and it sets all three centering flags alike, even
                    // though toJson writes each flag separately.
                    style.centerTitle = style.centerSubtitle = style.centerText = styleJson.optBoolean("centerText", false);
                } catch (JSONException e) {
                    String.format(Locale.US, "Error parsing InAppContentStyle JSON=%s", json);
                    Log.e("ENGAGE-InAppContent", "Error parsing InAppContentStyle", e);
                }
            }

            return style;
        }

        @Override
        public final JSONObject toJson() {
            JSONObject json = super.toJson();

            try {
                json.put("titleColor", titleColor);
                json.put("subtitleColor", subtitleColor);
                json.put("footerColor", footerColor);
                json.put("titleSize", titleSize);
                json.put("subtitleSize", subtitleSize);
                json.put("footerSize", footerSize);
                json.put("centerTitle", centerTitle);
                json.put("centerSubtitle", centerSubtitle);
                json.put("centerText", centerText);
            } catch (Exception e) {
                Log.e("ENGAGE-InAppContent", "Error converting InAppContentStyle to JSON", e);
            }

            return json;
        }
    }

    static class ContentButton extends BaseButton {
        ContentStyle style;

        public static ContentButton fromJson(JSONObject json) {
            // The cast requires BaseButton.fromJson to build an instance of the class passed in.
            ContentButton button = (ContentButton) BaseButton.fromJson(json, ContentButton.class);

            try {
                // style stays null when the button JSON has no "style" key, and toJson then omits
                // it.
                button.style = ContentStyle.fromJson(json, ContentStyle.class);
            } catch (Exception e) {
                Log.e("ENGAGE-InAppContent", "Error parsing style from JSON");
            }

            return button;
        }

        @Override
        public final JSONObject toJson() {
            JSONObject json = super.toJson();

            if (style != null) {
                try {
                    json.put("style", style.toJson());
                } catch (JSONException e) {
                    Log.e("ENGAGE-InAppContent", "Error populating Button into JSON", e);
                }
            }

            return json;
        }
    }
}
