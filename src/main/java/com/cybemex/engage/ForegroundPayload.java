/*
 * Turns inbound notification JSON into payload objects and back. fromJson lets the inherited
 * fromJson(json, class) fill the base fields, then reads "content" as a string and parses it into
 * NotificationContent. The nested DndTime, Expiration and Icon types each convert their own JSON.
 * Parse and write errors are logged, not thrown, so callers can get objects that are only partly
 * filled. Expiration picks text in the device language, read once when the class loads.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model for representing data of inbound notifications
 */
class ForegroundPayload extends BasePayload2 {
    /**
     * Read once at class load, so later locale changes are not seen by Expiration.
     */
    private static String language = Locale.getDefault().getLanguage();

    @SuppressWarnings({"CanBeFinal", "ExplicitFieldNotUsedInspection"})
    NotificationContent content2;

    /**
     * If "content" is missing or fails to parse, content2 stays null and the base fields are still
     * returned.
     */
    static ForegroundPayload fromJson(JSONObject json) {
        ForegroundPayload payload = (ForegroundPayload) fromJson(json, ForegroundPayload.class);

        try {
            payload.content2 = NotificationContent.fromJson(new JSONObject(json.getString("content")));
        } catch (Exception ex) {
            Log.e("ENGAGE-ForegroundPay", "Error parsing foreground payload", ex);
        }

        return payload;
    }

    @Override
    final JSONObject toJson() {
        JSONObject jo = super.toJson();

        try {
            // A null content2 makes this throw; the error is logged and "content" is left out.
            jo.put("content", content2.toJson());
        } catch (Exception ex) {
            Log.e("ENGAGE-ForegroundPay", "Error populating foreground payload", ex);
        }
        return jo;
    }

    @Override
    public final BasePayload getContent() {
        // Exposes the parsed content through the base type; null if parsing failed.
        return content2;
    }

    static class NotificationContent extends BasePayload {
        @SuppressWarnings({"CanBeFinal", "ExplicitFieldNotUsedInspection"})
        private String uti;
        Button2 body;
        Icon icon;
        DndTime dndTime;
        String channelId;
        @SuppressWarnings("CanBeFinal")
        boolean sticky;
        @SuppressWarnings("CanBeFinal")
        private boolean showForegroundAlert;
        @SuppressWarnings("CanBeFinal")
        boolean delayed;
        List<Button2> buttons;

        /**
         * Fields are filled in order; the first exception is logged and the content is returned
         * filled only up to that point.
         */
        static NotificationContent fromJson(final JSONObject json) {
            NotificationContent content = (NotificationContent) fromJson(json, NotificationContent.class);

            try {
                content.uti = json.optString("uti");
                // A missing channelId becomes "Default".
                content.channelId = json.optString("channelId", "Default");
                content.delayed = json.optBoolean("delayed", false);
                content.sticky = json.optBoolean("sticky", false);
                // Missing flags read as false.
                content.showForegroundAlert = json.optBoolean("showForegroundAlert");
                // Presence is checked with has; when the value is not an object, optJSONObject
                // yields null and that null is passed to Button2.fromJson.
                content.body = json.has("body") ? Button2.fromJson(json.optJSONObject("body")) : null;

                Icon icon;
                if (json.has("icon")) {
                    // If "icon" is not an object, iconBody is null and the next line throws, so
                    // icon, dndTime and buttons are never set.
                    JSONObject iconBody = json.optJSONObject("icon");
                    icon = new Icon();
                    icon.image = iconBody.optString("image");
                    icon.color = iconBody.optString("color");
                }
                else {
                    icon = null;
                }

                content.icon = icon;
                content.dndTime = json.has("dndTime") ? DndTime.fromJson(json.optJSONObject("dndTime")) : null;

                // An empty list when "buttons" is absent, so toJson can loop without a null check.
                List<Button2> buttons = new ArrayList<>();
                if (json.has("buttons")) {
                    for (int i = 0; i < json.optJSONArray("buttons").length(); i++) {
                        buttons.add(Button2.fromJson(json.optJSONArray("buttons").optJSONObject(i)));
                    }
                }

                content.buttons = buttons;
            } catch (Exception ex) {
                Log.e("ENGAGE-ForegroundPay", "Error creating content from JSON", ex);
            }

            return content;
        }

        @Override
        final JSONObject toJson() {
            JSONObject jo = super.toJson();

            try {
                jo.put("uti", uti);
                jo.put("channelId", channelId);
                // put with a null value removes the key in org.json, so absent parts are left out
                // of the output.
                jo.put("body", body != null ? body.toJson() : null);
                jo.put("icon", icon != null ? icon.toJson() : null);
                jo.put("dndTime", dndTime != null ? dndTime.toJson() : null);
                jo.put("sticky", sticky);
                jo.put("showForegroundAlert", showForegroundAlert);
                jo.put("delayed", delayed);

                JSONArray buttons = new JSONArray();
                // If buttons stayed null after a failed parse, this throws; the keys written
                // before it are kept and "buttons" is omitted.
                for (int i = 0; i < this.buttons.size(); i++) {
                    buttons.put(this.buttons.get(i).toJson());
                }
                jo.put("buttons", buttons);
            } catch (Exception ex) {
                Log.e("ENGAGE-ForegroundPay", "Error populating content", ex);
            }
            return jo;
        }

        /**
         * Model for representation of action button for notification content
         */
        static class Button2 extends BaseButton {
            public static Button2 fromJson(JSONObject json) {
                return (Button2) BaseButton.fromJson(json, Button2.class);
            }

            @Override
            @SuppressWarnings("SameParameterValue")
            public final JSONObject toJson() {
                return super.toJson();
            }
        }

        static final class DndTime {
            Date start;
            Date end;

            /**
             * A failure on "start" leaves both dates null; a failure on "end" keeps start.
             */
            static DndTime fromJson(final JSONObject json) {
                DndTime dnd = new DndTime();

                try {
                    dnd.start = EngageUtil.parseDate(Constants.Engage.dateFormat, json.getString("start"));
                    dnd.end = EngageUtil.parseDate(Constants.Engage.dateFormat, json.getString("end"));
                } catch (Exception ex) {
                    Log.e("ENGAGE-ForegroundPay", "Error in parsing dnd date", ex);
                }

                return dnd;
            }

            final JSONObject toJson() {
                JSONObject jo = new JSONObject();

                try {
                    // Null dates become absent keys, since put with null removes the mapping.
                    jo.put("start", start != null ? Constants.Engage.dateFormat.format(start) : null);
                    jo.put("end", end != null ? Constants.Engage.dateFormat.format(end) : null);
                } catch (Exception ex) {
                    Log.e("ENGAGE-ForegroundPay", "Error populating dnd time from JSON", ex);
                }

                return jo;
            }
        }

        static final class Expiration {
            String title;
            String text;
            Date date;
            int seconds;

            /**
             * Language keys are preferred: with language "fr", "text_fr" wins over "text". When
             * neither key exists the field is null, and a missing "seconds" reads as 0.
             */
            static Expiration fromJson(JSONObject json) {
                Expiration ex = new Expiration();

                String text = null;
                if (json.has(String.format("text_%s", language))) {
                    text = json.optString(String.format("text_%s", language));
                }
                else if (json.has("text")) {
                    text = json.optString("text", "");
                }

                String title = null;
                if (json.has(String.format("title_%s", language))) {
                    title = json.optString(String.format("title_%s", language));
                }
                else if (json.has("title")) {
                    title = json.optString("title", "");
                }

                ex.text = text;
                ex.title = title;

                if (json.has("date")) {
                    try {
                        ex.date = EngageUtil.parseDate(Constants.Engage.dateFormat, json.getString("date"));
                    } catch (Exception eq) {
                        Log.e("ENGAGE-ForegroundPay", String.format(Locale.US, "Error in parsing expired Date=%s", ex.date), eq);
                    }
                }

                ex.seconds = json.optInt("seconds");

                return ex;
            }

            final JSONObject toJson() {
                JSONObject jo = new JSONObject();

                try {
                    jo.put("title", title);
                    jo.put("text", text);
                    // The date is omitted when null, so a parse of this output leaves date null.
                    if (date != null) {
                        jo.put("date", Constants.Engage.dateFormat.format(date));
                    }
                    jo.put("seconds", this.seconds);
                } catch (Exception ex) {
                    Log.e("ENGAGE-ForegroundPay", "Error populating expiration from JSON", ex);
                }

                return jo;
            }
        }

        /**
         * Has no fromJson; NotificationContent.fromJson builds it from the "image" and "color"
         * fields.
         */
        static final class Icon {
            String image;
            String color;

            final JSONObject toJson() {
                JSONObject jo = new JSONObject();

                try {
                    jo.put("image", image);
                    jo.put("color", color);
                } catch (Exception ex) {
                    Log.e("ENGAGE-ForegroundPay", "Error populating icon from JSON", ex);
                }

                return jo;
            }
        }
    }
}
