/*
 * Keeps, per user, a stored list of records for the notifications the app has shown, and cancels
 * them by key. addNotification appends a record built from a payload. clearNotification,
 * cancelByCollapseOrId and clearStaleNotifications take records out of that list.
 * cancelNotification dismisses the shown notification, cancels its expiration alarm and queues a
 * delivery receipt. Each list change is written back through the user's updateActiveNotifications.
 * The static system-service fields are set only by init, so init must run before any cancel or
 * stale check, and a process-wide list of user and transaction keys records each cancel so
 * wasCancelled can answer later.
 */
package com.cybemex.engage;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class ActiveNotificationManager
{
    private static String logTag = "ENGAGE-ActiveNotifManager";

    /**
     * Entries are "userId-transactionId" strings, one per cancel, so the same pair can appear more
     * than once. The list is never trimmed and lasts only as long as the process.
     */
    private static final List<String> cancelledKeys = new ArrayList<>();
    /**
     * These three stay null until init runs, and cancelNotification and clearStaleNotifications
     * use them with no null check.
     */
    private static NotificationManager notificationManager;
    private static AlarmManager alarmManager;
    private static DeliveryReceiptSender notificationHandler;

    /**
     * Snapshot of one shown notification. It is kept in the user's active list and turned to and
     * from JSON for storage and for the expiration intent.
     */
    static final class NotificationRecord
    {
        UUID userId;
        int notificationId;
        int requestCode;
        String collapseKey;
        String templateId;
        String messageId;
        String transactionId;
        String client;
        String type;
        boolean taggedUser;
        String text;
        String title;
        private String subtitle;
        BasePayload2.CampaignParams campaign;
        BasePayload2.UtmParams utm;
        Date sentDate;

        /**
         * Copies the payload's fields. payload.content2 and payload.type must be non-null, or this
         * throws NullPointerException.
         */
        NotificationRecord(ForegroundPayload payload, int notificationId, int requestCode)
        {
            this.templateId = payload.content2.templateId;
            this.messageId = payload.messageId;
            this.transactionId = payload.transactionId;
            this.client = payload.client;
            this.type = payload.type.toString();
            
            this.text = payload.content2.text;
            this.title = payload.content2.title;
            this.subtitle = payload.content2.subtitle;
            this.collapseKey = payload.collapseKey;
            
            this.userId = payload.userId;
            this.taggedUser = payload.taggedUser;
            this.notificationId = notificationId;
            this.requestCode = requestCode;
            this.campaign = payload.campaign;
            this.utm = payload.utm;
            this.sentDate = payload.getSentDate();
        }
        
        /**
         * Android's org.json drops a key whose value is null, so null fields are left out of the
         * text. userId is read with toString, so a null userId throws NullPointerException, which
         * the catch below does not take.
         */
        final org.json.JSONObject toJson()
        {
            org.json.JSONObject json = new org.json.JSONObject();
            try
            {
                json.put("templateId", this.templateId);
                json.put("messageId", this.messageId);
                json.put("transactionId", this.transactionId);
                json.put("client", this.client);
                json.put("type", this.type);
                json.put("text", this.text);
                json.put("title", this.title);
                json.put("subtitle", this.subtitle);
                json.put("collapseKey", this.collapseKey);
                json.put("userId", this.userId.toString());
                json.put("taggedUser", this.taggedUser);
                json.put("notificationId", this.notificationId);
                json.put("requestCode", this.requestCode);

                if (this.campaign != null) json.put("campaign", this.campaign.toJson());
                if (this.utm != null) json.put("utm", this.utm.toJson());

                json.put("sentDate", this.sentDate != null ? EngageUtil.formatDate(Constants.Engage.dateFormat, this.sentDate) : null);
            }
            catch (org.json.JSONException e)
            {
                // On a JSONException the partial object is discarded and an empty one is returned,
                // which the JSON constructor cannot read back.
                json = new org.json.JSONObject();
            }

            return json;
        }

        /**
         * These keys are required, and a missing one throws JSONException: templateId,
         * transactionId, client, type, text, title, userId, taggedUser, notificationId,
         * requestCode and sentDate. messageId, subtitle and collapseKey are read with optString,
         * so a key that toJson left out because it was null comes back as an empty string, not
         * null.
         */
        NotificationRecord(org.json.JSONObject json) throws org.json.JSONException
        {
            this.templateId = json.getString("templateId");
            this.messageId = json.optString("messageId");
            this.transactionId = json.getString("transactionId");
            this.client = json.getString("client");
            this.type = json.getString("type");

            this.text = json.getString("text");
            this.title = json.getString("title");
            this.subtitle = json.optString("subtitle");
            this.collapseKey = json.optString("collapseKey");

            this.userId = UUID.fromString(json.getString("userId"));
            this.taggedUser = json.getBoolean("taggedUser");
            this.notificationId = json.getInt("notificationId");
            this.requestCode = json.getInt("requestCode");

            this.campaign = BasePayload2.CampaignParams.fromJson(json.optJSONObject("campaign"));
            this.utm = BasePayload2.UtmParams.fromJson(json.optJSONObject("utm"));
            this.sentDate = EngageUtil.parseDate(Constants.Engage.dateFormat, json.getString("sentDate"));
        }
    }
    
    /**
     * Dismisses, disarms and reports one record, but does not touch the stored list, so callers
     * remove the record themselves. With reason "Collapsed" or "Replaced", the shown notification
     * is left in place and only the alarm and receipt steps run. A null or empty reason still
     * cancels the notification and the alarm, but queues no receipt.
     */
    private static void cancelNotification(Context context, NotificationRecord notificationRecord, String reason)
    {
        if (!"Collapsed".equals(reason) && !"Replaced".equals(reason))
        {
            notificationManager.cancel(notificationRecord.notificationId);
        }

        // PendingIntent matching ignores extras. This bare intent with the record's request code
        // therefore matches any PendingIntent made with that code and an intent with the same
        // action, data, component and categories (none here). FLAG_UPDATE_CURRENT writes these
        // extras into such an existing PendingIntent.
        Intent intent = new Intent();
        intent.putExtra("engageNotification", notificationRecord.toJson().toString());
        intent.putExtra("pExpirationIntent", (Parcelable)null);

        PendingIntent expirationIntent = PendingIntent.getBroadcast(context, notificationRecord.requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(expirationIntent);

        if (!TextUtils.isEmpty(reason))
        {
            notificationHandler.queue(context, new DeliveryReceipt(context, reason, notificationRecord));
        }
    }

    /**
     * Must run before any cancel path. Each call also builds a new receipt sender, replacing the
     * previous one.
     */
    static void init(Context context)
    {
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationHandler = new DeliveryReceiptSenderImpl();
    }
    
    /**
     * The user is looked up outside the lock, and if no user is stored for payload.userId the
     * record is dropped without notice. Reading, appending and saving happen under the class lock.
     */
    static void addNotification(Context context, ForegroundPayload payload, int notificationId, int requestCode)
    {
        NotificationRecord notificationRecord = new NotificationRecord(payload, notificationId, requestCode);
        User user = EnginePreferences.getInstance(context).getUser(payload.userId);

        synchronized (ActiveNotificationManager.class)
        {
            if (user != null)
            {
                List<NotificationRecord> list = user.getActiveNotifications();
                list.add(notificationRecord);
                user.updateActiveNotifications(context, list);
            }
        }
    }
    
    /**
     * Removes the first stored record whose template id or transaction id matches the action's,
     * ignoring case, then saves the list even if nothing matched. Any failure, such as unreadable
     * action bytes or a user id that is not a UUID, is logged and swallowed. The log carries the
     * transaction id once the action has been read.
     */
    static void clearNotification(Context context, Intent intent)
    {
        EngageNotificationAction action = null;
        try
        {
            action = (EngageNotificationAction)EngageUtil.unmarshall(intent.getByteArrayExtra("engageNotificationAction"),
                    EngageNotificationAction.CREATOR);

            User user = EnginePreferences.getInstance(context).getUser(UUID.fromString(action.getUserId()));

            if (user != null)
            {
                List<NotificationRecord> list = user.getActiveNotifications();
                
                for (int i = 0; i < list.size(); i++)
                {
                    NotificationRecord record = list.get(i);

                    if (record.templateId.equalsIgnoreCase(action.getTemplateId()) ||
                            record.transactionId.equalsIgnoreCase(action.getTransactionId()))
                    {
                        list.remove(i);
                        // Stopping at the first hit also keeps the index valid after the removal.
                        // Only one record is removed even when several match.
                        break;
                    }
                }

                user.updateActiveNotifications(context, list);
            }
        }
        catch (Exception e)
        {
            Log.e(logTag, String.format(Locale.US, "Error in clearing notification with Transaction Id : %s",
                    action != null ? action.getTransactionId() : null), e);
        }
    }
    
    /**
     * NotificationManager.getActiveNotifications needs API 23, so older devices skip the whole
     * check. Each stale record is cancelled with reason "App_Update_Cleared", and when nothing is
     * on screen every stored record is. user must be non-null.
     */
    static void clearStaleNotifications(Context context, User user)
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            StatusBarNotification[] arr = notificationManager.getActiveNotifications();

            if (user.activeNotifications != null)
            {
                // Walking a copy keeps this loop's indexes unaffected by the removals that
                // cancelByCollapseOrId makes.
                List<NotificationRecord> records = new ArrayList<>(user.getActiveNotifications());
                for (int x = 0; x < records.size(); x++)
                {
                    NotificationRecord record = records.get(x);
                    int storedNotificationId = record.notificationId;
                    
                    if (arr.length > 0)
                    {
                        // only records whose notification is no longer shown are cleared
                        boolean stillActive = false;
                        for (StatusBarNotification notif : arr)
                        {
                            if (notif.getId() == storedNotificationId)
                            {
                                stillActive = true;
                            }
                        }

                        if (!stillActive)
                        {
                            // The id goes in as text, and cancelByCollapseOrId compares it with
                            // all five keys. For id 7, a record whose collapse key, template id,
                            // transaction id or message id is "7" is cancelled too.
                            cancelByCollapseOrId(context, String.valueOf(storedNotificationId), "App_Update_Cleared", user);
                        }
                    }
                    else
                    {
                        cancelByCollapseOrId(context, String.valueOf(storedNotificationId), "App_Update_Cleared", user);
                    }
                }
            }
        }
    }
    
    /**
     * Each record is marked cancelled and passed to cancelNotification with the given reason, and
     * the records stay in the stored list. A null user only logs a warning.
     */
    static void cancelAllNotifications(Context context, String reason, User user)
    {
        if (user == null)
        {
            Log.w(logTag, "User is null. Not cancelling notifications");
        }
        else
        {
            List<NotificationRecord> list = user.getActiveNotifications();

            for (int i = 0; i < list.size(); i++)
            {
                NotificationRecord notificationRecord = list.get(i);
                markCancelled(user.getUserId(), notificationRecord.transactionId);
                cancelNotification(context, notificationRecord, reason);
            }
        }
    }

    private static void markCancelled(UUID userId, String transactionId)
    {
        cancelledKeys.add(String.format("%s-%s", userId, transactionId));
    }

    /**
     * Cancels every stored record whose collapse key, template id, transaction id, message id or
     * notification id (as text) equals cancelId exactly, case included. Each match is handled
     * under the class lock. It goes through cancelNotification, is removed, the list is saved, and
     * the record is marked cancelled. Returns true if at least one record matched, and false for
     * an empty cancelId or a null user. Example: for collapse keys "a", "b", "a" and cancelId "a",
     * the first and third records go and true is returned.
     */
    static boolean cancelByCollapseOrId(Context context, String cancelId, String reason, User user)
    {
        if (TextUtils.isEmpty(cancelId) || user == null)
        {
            Log.w(logTag, "cancelId or user is null. Not cancelling notification");
        }
        else
        {
            boolean notified = false;
            synchronized (ActiveNotificationManager.class)
            {
            List<NotificationRecord> list = user.getActiveNotifications();

            for (int index = 0; index < list.size(); index++)
            {
                NotificationRecord notificationRecord = list.get(index);
                // Stored keys may be null or empty. An empty cancelId was already rejected above,
                // so an empty stored key never matches.
                List<String> cancels = new ArrayList<>();
                
                cancels.add(notificationRecord.collapseKey);
                cancels.add(notificationRecord.templateId);
                cancels.add(notificationRecord.transactionId);
                cancels.add(notificationRecord.messageId);
                cancels.add(String.valueOf(notificationRecord.notificationId));

                if (cancels.contains(cancelId))
                {
                    cancelNotification(context, notificationRecord, reason);
                    list.remove(index);
                    // The list is saved after each removal, not once at the end.
                    user.updateActiveNotifications(context, list);
                    markCancelled(user.getUserId(), notificationRecord.transactionId);
                    // the next record has moved into this slot
                    index--;

                    notified = true;
                }
            }
            }

            return notified;
        }

        return false;
    }

    /**
     * UUID.toString gives the lowercase hyphenated form, so this matches only a userId passed in
     * that same form.
     */
    static boolean wasCancelled(String userId, String transactionId)
    {
        return cancelledKeys.contains(String.format("%s-%s", userId, transactionId));
    }

    /**
     * Returns the first record whose transaction id equals the argument, ignoring case. Returns
     * null for a null, empty or unmatched id. user must be non-null.
     */
    static NotificationRecord findByTransactionId(String transactionId, User user)
    {
        NotificationRecord notificationRecord = null;
        
        if (TextUtils.isEmpty(transactionId))
        {
            return null;
        }

        synchronized (ActiveNotificationManager.class)
        {
            Iterator<NotificationRecord> iterator = user.getActiveNotifications().iterator();

            while (iterator.hasNext())
            {
                NotificationRecord item = iterator.next();

                if (!transactionId.equalsIgnoreCase(item.transactionId))
                {
                    continue;
                }

                notificationRecord = item;

                return notificationRecord;
            }
        }

        return notificationRecord;
    }

    /**
     * Returns the first record whose template id equals the argument, ignoring case. Returns null
     * for a null, empty or unmatched id. user must be non-null.
     */
    static NotificationRecord findByTemplateId(String templateId, User user)
    {
        NotificationRecord notificationRecord = null;
        
        if (TextUtils.isEmpty(templateId))
        {
            return null;
        }

        synchronized (ActiveNotificationManager.class)
        {
            Iterator<NotificationRecord> iterator = user.getActiveNotifications().iterator();

            while (iterator.hasNext())
            {
                NotificationRecord item = iterator.next();

                if (!templateId.equalsIgnoreCase(item.templateId))
                {
                    continue;
                }

                notificationRecord = item;

                return notificationRecord;
            }
        }

        return notificationRecord;
    }

    /**
     * Unlike the other two lookups, this compares collapse keys with case. A null or empty key, or
     * no match, gives null. user must be non-null.
     */
    static NotificationRecord findByCollapseKey(String collapseKey, User user)
    {
        NotificationRecord notificationRecord = null;
        
        if (TextUtils.isEmpty(collapseKey))
        {
            return null;
        }

        synchronized (ActiveNotificationManager.class)
        {
            Iterator<NotificationRecord> iterator = user.getActiveNotifications().iterator();

            while (iterator.hasNext())
            {
                NotificationRecord item = iterator.next();

                if (!collapseKey.equals(item.collapseKey))
                {
                    continue;
                }

                notificationRecord = item;

                return notificationRecord;
            }
        }

        return notificationRecord;
    }
}
