/*
 * Manages Android notification channels from a JSON body that holds a "channels" array. One shared
 * instance wraps the system NotificationManager. applyChannels parses the array into EngageChannel
 * objects. With force, it creates each listed channel with its own settings, or creates a
 * "Default" channel if the list is empty. Without force, it deletes the listed channels and then
 * keeps, removes or recreates "Default". Channel calls take effect only on API 26 (O) and above;
 * below that, every call does nothing.
 */
package com.cybemex.engage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationChannelManager extends ContextWrapper {

    private NotificationManager notificationManager;
    private final Context context;
    /**
     * Set by the first getInstance call, so the context passed to later calls is ignored.
     */
    private static NotificationChannelManager instance;

    NotificationChannelManager(Context base) {
        super(base);
        context = base;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static NotificationChannelManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new NotificationChannelManager(ctx);
        }
        return instance;
    }

    /**
     * Returns an empty list if "channels" is missing or any element fails to parse. A failure
     * partway through also discards the elements already parsed.
     */
    private static List<EngageChannel> parseChannels(JSONObject jsonBody) {
        try {
            List<EngageChannel> outList = new ArrayList<>();
            JSONArray jsonArray = jsonBody.optJSONArray("channels");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    EngageChannel channel = new EngageChannel(jsonArray.getJSONObject(i));
                    outList.add(channel);
                }
                return outList;
            }
        } catch (Exception ignored) {
        }
        return new ArrayList<>();
    }

    private void deleteChannel(String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel(id);
        }
    }

    private void createChannel(String id, String name, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only id, name and description vary here: importance, vibration and the red light are
            // fixed.
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Deletes every listed channel except "Default", then checks what remains. For example,
     * existing {Default, A, B} with list [A] leaves {Default, B}, so "Default" is deleted. With
     * list [A, B], one channel is left and "Default" stays.
     */
    private void syncChannels(List<EngageChannel> currentList) {
        for (EngageChannel channel : currentList) {
            if (!"Default".equals(channel.id)) {
                deleteChannel(channel.id);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("Default") != null) {
                // The count includes "Default" itself, so more than one means another channel
                // still exists.
                if (notificationManager.getNotificationChannels().size() > 1) {
                    deleteChannel("Default");
                }
            }
            // Recreates "Default" so the app is never left without a channel.
            if (notificationManager.getNotificationChannels().size() == 0) {
                createChannel("Default", "Default", "Default Notifications");
            }
        }
    }

    public final void ensureDefaultChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creates the channel only when absent, so repeated calls leave an existing "Default"
            // unchanged.
            if (notificationManager.getNotificationChannel("Default") == null) {
                createChannel("Default", "Default", "Default Notifications");
            }
        }
    }

    final void applyChannels(JSONObject jsonBody, boolean force) {
        List<EngageChannel> newChannels = parseChannels(jsonBody);
        if (force) {
            if (newChannels.size() > 0) {
                for (int i = 0; i < newChannels.size(); i++) {
                    EngageChannel channel = newChannels.get(i);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel _channel = new NotificationChannel(channel.id, channel.name, channel.importance);
                        _channel.setDescription(channel.description);
                        _channel.enableVibration(channel.vibrate);
                        _channel.setVibrationPattern(channel.vibrationPattern);
                        _channel.enableLights(channel.enableLights);
                        // A null or empty lightColor falls back to cyan. A string that
                        // Color.parseColor cannot read throws out of applyChannels, after earlier
                        // channels were already created.
                        _channel.setLightColor(!TextUtils.isEmpty(channel.lightColor) ? Color.parseColor(channel.lightColor) : Color.CYAN);
                        notificationManager.createNotificationChannel(_channel);
                    }
                }
            } else {
                createChannel("Default", "Default", "Default Notifications");
            }
        } else {
            // Non-forced bodies never create the listed channels; they only remove them.
            syncChannels(newChannels);
        }
    }
}
