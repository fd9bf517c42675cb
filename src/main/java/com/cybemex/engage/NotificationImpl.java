/*
 * Turns incoming push messages into delivery receipts, background actions, in-app messages or
 * system notifications, and handles the broadcasts those notifications send back. JSON arrives
 * through onPayload, onExtras (message extras converted to JSON) or onEvent (release of a held
 * notification), and handlePayload parses it and runs a chain of checks, many of which queue a
 * receipt when they drop the payload. It then routes by app state to background actions, the
 * in-app manager, or a system notification. A system notification is assembled in the shared
 * builder field by showNotification, an optional Volley image fetch, finishNotification and
 * postNotification, in that order. Do-not-disturb windows and expirations use AlarmManager to fire
 * later, and taps, buttons, deletes and expiry alarms return through onIntent.
 */
package com.cybemex.engage;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep per-call state in fields, so the builder and notification fields belong to
 * whichever notification was assembled last.
 */
final class NotificationImpl implements NotificationHandler {
  /**
   * One generator shared by all instances, used for notification ids, PendingIntent request codes
   * and fallback template ids.
   */
  private static final Random random = new Random();
  private final Context context;
  private NotificationManager notificationManager;
  private AlarmManager alarmManager;
  /**
   * The notification most recently built by finishNotification; it is overwritten on each build.
   */
  private Notification notification;
  /**
   * The notification being assembled. showNotification sets it through buildBuilder, then
   * applyColorAndIcon, addButton, applyStyle and finishNotification all read it, and onIntent
   * replaces it when it rebuilds an expired notification, so these steps must run in that order on
   * one notification at a time.
   */
  private NotificationCompat.Builder builder;
  /**
   * Every receipt produced here goes through this sender's queue, including those built by hand in
   * handlePayload, onExtras and reportActionEvent.
   */
  private DeliveryReceiptSender dispatcher;

  /**
   * Both system services are fetched once and reused; alarms are set for do-not-disturb redelivery
   * and expiration, and the notification manager posts, cancels and lists channels.
   */
  NotificationImpl(Context context) {
    this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    this.notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    this.context = context;
    this.dispatcher = new DeliveryReceiptSenderImpl();
  }

  /**
   * Builds a receipt whose event name is the type string, such as "Delivered" or "Expired", from
   * the payload's own fields, and queues it.
   */
  private void reportEvent(String type, BasePayload2 payload) {
    DeliveryReceipt dr = new DeliveryReceipt(context, type, payload);
    dispatcher.queue(context, dr);
  }

  /**
   * Same as reportEvent but attaches extra JSON, such as the channel id for channel events or the
   * user-to-state map for a ping.
   */
  private void reportEventWithData(String type, BasePayload2 payload, JSONObject data) {
    DeliveryReceipt dr = new DeliveryReceipt(context, type, payload, data);
    dispatcher.queue(context, dr);
  }

  /**
   * Each button gets the next request code, so each gets its own PendingIntent. Two broadcast
   * PendingIntents whose intents differ only in extras are treated as one, and FLAG_UPDATE_CURRENT
   * would then give the earlier button the later button's extras. showNotification passes
   * builderId + 2, so with builderId 500 the buttons use 502, 503 and so on.
   */
  private void addActionButtons(ForegroundPayload payload, int builderId, int requestCode,
                                PendingIntent expirationIntent) {
    int requestCodeToUse = requestCode;

    List<ForegroundPayload.NotificationContent.Button2> buttons = payload.content2.buttons;

    // With no buttons list, or an empty one, the notification keeps only its body action.
    if (buttons == null || buttons.isEmpty()) {
      return;
    }

    String.format("Notification: %s contains %d buttons", payload.transactionId, buttons.size());

    for (ForegroundPayload.NotificationContent.Button2 button : buttons) {
      addButton(payload, button, builderId, requestCodeToUse++, expirationIntent);
    }
  }

  /**
   * The order of steps matters: receipts for delivery are queued before user, state and device
   * checks, and type-specific parsing happens only after those checks pass. Any exception is
   * caught at the end, so one bad payload never reaches the caller.
   */
  private void handlePayload(JSONObject json) {
    try {

      BasePayload2 payload;

      // A payload re-delivered after a do-not-disturb window carries the original push as a string
      if (json.has("dndPayload")) {
        // Everything below, including the subclass parsing and saveCampaign, works on the
        // unwrapped inner payload, not on the wrapper.
        json = new JSONObject(json.getString("dndPayload"));
      }

      // Only the shared base fields are parsed here; the type field decides which subclass the
      // JSON is parsed into later.
      payload = BasePayload2.fromJson(json, BasePayload2.class);

      final Constants.Engage.AppState type = payload.type;
      List<User> users = EnginePreferences.getInstance(context).getUsers();

      // With no registered user, the device id and the whole JSON are stored as the one pending
      // notification and nothing is reported or shown. A second push arriving before any
      // registration replaces the stored one.
      if (users == null || users.size() == 0) {
        String deviceInstanceId = payload.deviceInstanceId;
        EnginePreferences.getInstance(context).putString2("deviceInstanceId", deviceInstanceId);
        EnginePreferences.getInstance(context).setPendingUnregisteredNotification(json);
        String.format(Locale.US, "Set %s, JSON=%s", "pendingUnregisteredNotification", json);
        return;
      }

      // Payloads not marked as from this SDK stop here, before any delivery receipt is queued.
      if (!isPayloadValid(payload)) {
        return;
      }

      // Any in-app message with the same collapse key is collapsed before any later check, so this
      // happens even if the payload is dropped further down.
      InAppNotificationManager.getInstance().collapseByKey(payload.collapseKey);

      ForegroundInAppPayload foregroundPayload = null;

      // The in-app form is parsed when an SDK payload may draw an overlay or the JSON carries
      // inAppContent. It tags the Delivered receipt with a subtype and is offered to the in-app
      // manager before a foreground payload becomes a system notification.
      if ((payload.engageSdkPayload && EngageUtil.canShowOverlay(context)) || json
          .has("inAppContent")) {
        foregroundPayload = ForegroundInAppPayload.fromJson(json);
      }

      // Redelivered payloads get their own event name: dndCount is set by handleDnd and
      // delayedCount by onEvent. These receipts are queued before the user, state and device
      // checks, so they are sent even if one of those checks drops the payload.
      if (payload.dndCount > 0) {
        reportEvent("DND_Displayed", payload);
      } else if (payload.delayedCount > 0) {
        reportEvent("Delayed_Displayed", payload);
      } else {
        if (foregroundPayload != null) {
          DeliveryReceipt dr = new DeliveryReceipt(
              context, "Delivered", payload);
          // The subtype is the in-app content type, so the receipt records which kind of in-app
          // message was delivered.
          dr.subType = foregroundPayload.inAppContent.type.toString();
          dispatcher.queue(context, dr);
        } else {
          reportEvent("Delivered", payload);
        }
      }

      // Each remaining guard returns false after queuing its own receipt, so a dropped payload
      // never reaches the routing below.
      if (!isUserValid(payload)) {
        return;
      }

      if (!isRegistrationStateValid(payload)) {
        return;
      }

      if (!isDeviceValid(payload)) {
        return;
      }

      // A disabled push setting blocks only FOREGROUND payloads; background actions and in-app
      // messages still go ahead.
      if (!areNotificationsEnabled(payload) && type == Constants.Engage.AppState.FOREGROUND) {
        reportEvent("Push_Disabled", payload);
        String.format(Locale.US,
            "Notification Type=%s and push is disabled. Not displaying notification", type);
        return;
      }

      if (!isOsVersionCompatible(payload)) {
        return;
      }

      // The payload variable is replaced with the parsed subclass, so saveCampaign at the end
      // reads the subclass object.
      if (type == Constants.Engage.AppState.BACKGROUND) {
        payload = BackgroundPayload.fromJson(json);
        // Background payloads skip the duplicate, version and expiry checks that the other two
        // types run.
        handleBackgroundPush((BackgroundPayload) payload);
      } else if (type == Constants.Engage.AppState.FOREGROUND) {
        payload = ForegroundPayload.fromJson(json);
        ForegroundPayload fgPayload = ((ForegroundPayload) payload);

        // Foreground checks run in this order: duplicate, application version, SDK version,
        // expiry, then do-not-disturb. Each returns early after reporting, so an expired payload
        // never schedules a do-not-disturb alarm.
        if (isDuplicate(payload)) {
          return;
        }

        if (!isApplicationVersionCompatible(payload)) {
          return;
        }

        if (!isSdkVersionCompatible(payload)) {
          return;
        }

        if (isExpired(payload)) {
          return;
        }

        // True means an alarm will redeliver the payload when the window ends, so nothing is shown
        // now.
        if (handleDnd(fgPayload)) {
          return;
        }

        // channelExists is called for its side effect. When the channel id matches no existing
        // channel, it reports Channel_Incompatible and rewrites channelId to "Default", so
        // isChannelEnabled then checks the Default channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          if (channelExists(fgPayload)) {
            if (!isChannelEnabled(fgPayload)) {
              return;
            }
          } else {
            if (!isChannelEnabled(fgPayload)) {
              return;
            }
          }
        }

        // When the in-app manager accepts the message, no system notification is posted and the
        // campaign is not saved.
        if (foregroundPayload != null) {
          if (InAppNotificationManager.getInstance()
              .addNotification(context, foregroundPayload)) {
            return;
          }
        }

        // The FOREGROUND action is broadcast before the delay check returns, so listeners hear of
        // a held notification at receipt time and again later when onEvent sends it through this
        // method.
        boolean delay = delayIfRequested(fgPayload);
        EngageNotificationAction action =
            new EngageNotificationAction(fgPayload,
                EngageNotificationActionType.FOREGROUND);

        broadcastAction(action);

        if (delay) {
          return;
        }

        showNotification(fgPayload);
      } else if (type == Constants.Engage.AppState.IN_APP) {
        payload = ForegroundInAppPayload.fromJson(json);
        ForegroundInAppPayload inAppPayload = ((ForegroundInAppPayload) payload);
        if (isDuplicate(payload)) {
          return;
        }

        if (!isApplicationVersionCompatible(payload)) {
          return;
        }

        if (!isSdkVersionCompatible(payload)) {
          return;
        }

        if (isExpired(payload)) {
          return;
        }

        InAppNotificationManager.getInstance().addNotification(context, inAppPayload);
      }

      // Reached only when no branch returned early, so dropped, held, do-not-disturb and
      // in-app-accepted foreground payloads leave the stored campaign unchanged.
      if (payload.campaign != null) {
        saveCampaign(payload);
      }

    } catch (Exception e) {
      // Failures are only logged; no receipt is queued for a payload that throws while being
      // parsed or handled.
      Log.i("Engage-NotificationImpl", "Error parsing push payload", e);
      String.format("Error parsing push payload JSON=%s", json);
    }
  }

  /**
   * Returns the device's own notification setting. When the user's stored pushEnabled disagrees
   * with it, registration is refreshed so the server learns the new setting; the refresh happens
   * whatever the payload type.
   */
  private boolean areNotificationsEnabled(BasePayload2 payload) {
    User user = EnginePreferences.getInstance(context).getUser(payload.userId);
    boolean deviceResponse = EngageUtil.isNotificationEnabled(context);

    if (user != null && (user.pushEnabled != deviceResponse)) {
      Engage.refreshRegistration(payload.userId, user.getRegistrationState());
    }

    return deviceResponse;
  }

  /**
   * Channel ids are compared without regard to case. When none matches, the payload is changed in
   * place to use "Default" after the receipt is queued.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private boolean channelExists(ForegroundPayload payload) {
    List<NotificationChannel> channels = notificationManager.getNotificationChannels();

    for (int i = 0; i < channels.size(); i++) {
      if (channels.get(i).getId()
          .equalsIgnoreCase(payload.content2.channelId)) {
        return true;
      }
    }

    // A failure building the receipt data is ignored, so the fallback to "Default" on the next
    // line still happens.
    try {
      reportEventWithData("Channel_Incompatible", payload,
          new JSONObject().put("channelId", payload.content2.channelId));
    } catch (Exception e) {
    }

    payload.content2.channelId = "Default";
    return false;
  }

  /**
   * SDK_INT must be above 17. An API 17 device fails and reports Incompatible_Os_Version; API 18
   * and later pass.
   */
  private boolean isOsVersionCompatible(BasePayload2 payload) {

    final int minApi = 17;
    final int sdkVersion = Build.VERSION.SDK_INT;
    if (sdkVersion <= minApi) {
      reportEvent("Incompatible_Os_Version", payload);
      return false;
    }

    return true;
  }

  /**
   * True if any channel whose id matches the payload's, ignoring case, has an importance other
   * than NONE. A missing channel and a channel the user switched off both end in Channel_Disabled.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private boolean isChannelEnabled(ForegroundPayload payload) {
    List<NotificationChannel> channels = notificationManager.getNotificationChannels();

    for (int i = 0; i < channels.size(); i++) {
      if (channels.get(i).getId()
          .equalsIgnoreCase(payload.content2.channelId)) {
        if (channels.get(i).getImportance() != NotificationManager.IMPORTANCE_NONE) {
          return true;
        }
      }
    }

    try {
      reportEventWithData("Channel_Disabled", payload,
          new JSONObject().put("channelId", payload.content2.channelId));
    } catch (Exception e) {
    }

    return false;
  }

  /**
   * Validity rests only on the engageSdkPayload flag; any other payload is reported as
   * Invalid_Payload.
   */
  private boolean isPayloadValid(BasePayload2 payload) {

    try {
      if (payload.engageSdkPayload) {
        return true;
      }
    } catch (Exception e) {
    }

    reportEvent("Invalid_Payload", payload);

    return false;
  }

  /**
   * Both delayed cases return true so the caller shows nothing. A payload already held once
   * (delayedCount > 0) is dropped without being queued again. onEvent clears the delayed flag
   * before sending a payload back here, so a released payload returns false.
   */
  private boolean delayIfRequested(ForegroundPayload payload) {
    if (payload.content2.delayed) {
      if (payload.delayedCount > 0) {
        String.format("Notification: %s has already been delayed. Dropping notification",
            payload.transactionId);
      } else {
        addToDelayedQueue(payload);
        reportEvent("Delayed_Pending", payload);
      }
      return true;
    }
    return false;
  }

  /**
   * The first payload stored under a transaction id wins; a later one with the same id is not
   * stored. The whole map is re-serialized into the user's delayedQueue string and saved. With no
   * stored user nothing is kept, though the caller still reports Delayed_Pending.
   */
  private void addToDelayedQueue(ForegroundPayload payload) {
    User user = EnginePreferences.getInstance(context).getUser(payload.userId);
    Map<String, ForegroundPayload> queue;

    if (user != null) {
      queue = loadDelayedQueue(user);

      if (!queue.containsKey(payload.transactionId)) {
        queue.put(payload.transactionId, (ForegroundPayload) payload);
      } else {
        String.format(
            "Notification: %s already exists in delayed queue. Not adding to queue",
            payload.transactionId);
      }

      JSONObject parent = new JSONObject();

      // Entries whose toJson throws are logged and left out of the saved string, so they drop out
      // of the queue.
      for (String key : queue.keySet()) {
        try {
          parent.put(key, queue.get(key).toJson());
        } catch (Exception e) {
          Log.e("Engage-NotificationImpl", "Error adding to delayed queue", e);
        }
      }

      user.delayedQueue = parent.toString();
      EnginePreferences.getInstance(context).saveUser(user);
    }
  }

  /**
   * A payload without a state passes for any user. Otherwise the user must exist and be
   * AUTHENTICATED, which meets any requested state, or be in exactly the payload's state.
   * State_Mismatch is reported only when a stored user with an id exists.
   */
  private boolean isRegistrationStateValid(BasePayload2 payload) {
    User user = EnginePreferences.getInstance(context).getUser(payload.userId);

    try {
      if (payload.state == null) {
        return true;
      } else {
        if (user != null
            && (user.getRegistrationState() == EngageUserState.AUTHENTICATED
            || user.getRegistrationState() == payload.state)) {
          return true;
        }
      }
    } catch (Exception e) {
    }

    if (user != null && user.getUserId() != null) {
      reportEvent("State_Mismatch", payload);
    }

    return false;
  }

  /**
   * Picks the id in the same order postNotification uses to replace: collapse-key match first,
   * then a template match whose text and title equal the payload's ignoring case, else a new
   * random non-negative id. For example, a record with template "7", title "Sale" and text "50%
   * off" is reused by a payload with template "7", title "SALE" and text "50% OFF".
   */
  private int resolveNotificationId(ForegroundPayload payload) {
    String templateId = payload.content2.templateId;
    User user = EnginePreferences.getInstance(context).getUser(payload.userId);
    int ret = -1;

    ActiveNotificationManager.NotificationRecord templateMatch = ActiveNotificationManager
        .findByTemplateId(templateId, user);

    if (ActiveNotificationManager.findByCollapseKey(payload.collapseKey, user) != null) {
      ret = ActiveNotificationManager.findByCollapseKey(payload.collapseKey, user).notificationId;
    } else if (templateMatch != null
        && templateMatch.text.equalsIgnoreCase(payload.content2.text)
        && templateMatch.title.equalsIgnoreCase(payload.content2.title)) {
      ret = templateMatch.notificationId;
    } else {
      ret = Math.abs(random.nextInt());
    }

    return ret;
  }

  /**
   * The stored device instance id, as a string, must equal the payload's. Device_Mismatch is
   * reported only when an id is stored, so a device with no stored id fails without a receipt.
   */
  private boolean isDeviceValid(BasePayload2 payload) {
    try {
      if (EnginePreferences.getInstance(context).getDeviceInstanceId() != null
          && EnginePreferences.getInstance(context).getDeviceInstanceId()
          .toString().equals(payload.deviceInstanceId)) {
        return true;
      }
    } catch (Exception e) {
    }

    if (EnginePreferences.getInstance(context).getDeviceInstanceId() != null) {
      reportEvent("Device_Mismatch", payload);
    }

    return false;
  }

  /**
   * The user must be found by the payload's id and report the same id; any exception during the
   * check counts as a mismatch. User_Mismatch is reported only when the payload names a user.
   */
  private boolean isUserValid(BasePayload2 payload) {
    User user = EnginePreferences.getInstance(context).getUser(payload.userId);

    try {
      if (user != null && user.getUserId().equals(payload.userId)) {
        return true;
      }
    } catch (Exception e) {
    }

    if (payload.userId != null) {
      reportEvent("User_Mismatch", payload);
    }

    return false;
  }

  /**
   * Both calendars start at the current time. If start or end is missing, both stay there, and the
   * window test fails because the later clock reading is not below endTime. For a window from
   * 22:00 to 07:00 with the clock at 23:30, an alarm at 07:00 redelivers the payload with dndTime
   * cleared and dndCount 1. Then handlePayload reports DND_Displayed and this method does not hold
   * it again.
   */
  private boolean handleDnd(ForegroundPayload payload) {
    Calendar now = Calendar.getInstance();
    Calendar until = Calendar.getInstance();
    ForegroundPayload.NotificationContent.DndTime dndTime = payload.content2.dndTime;
    final boolean dndUsed;

    if (dndTime != null) {
      Date startDate = dndTime.start;
      Date endDate = dndTime.end;

      if (startDate != null && endDate != null) {
        try {
          now.setTime(startDate);
          until.setTime(endDate);

          String.format("DND StartDate=%s", startDate);
          String.format("DND EndDate=%s", endDate);
        } catch (Exception e) {
          Log.e("Engage-NotificationImpl", "Failed to parse DND date", e);
        }
      }

      long startTime = now.getTimeInMillis();
      long endTime = until.getTimeInMillis();

      if (System.currentTimeMillis() > startTime && System.currentTimeMillis() < endTime) {
        // Re-deliver the payload through the push receiver once the DND window ends
        Intent addIntent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        addIntent.setPackage(context.getPackageName());

        payload.content2.dndTime = null;
        payload.dndCount = 1;
        addIntent.putExtra("dndPayload", payload.toJson().toString());

        // A random request code keeps each held payload in its own PendingIntent; a shared code
        // would let FLAG_UPDATE_CURRENT overwrite the earlier payload's extra.
        PendingIntent addToDnd = PendingIntent
            .getBroadcast(context, Math.abs(random.nextInt()), addIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP,
            endTime, addToDnd);
        dndUsed = true;
      } else {
        dndUsed = false;
      }
    } else {
      dndUsed = false;
    }

    if (dndUsed) {
      reportEvent("DND_Pending", payload);
    }

    return dndUsed;
  }

  /**
   * A notification counts as a duplicate only if an active record has the same transaction id and
   * its collapse key (empty when unset) differs from the payload's. For example, a record and a
   * payload both keyed "promo" pass here and go on to replace the earlier one by collapse key.
   */
  private boolean isDuplicate(BasePayload2 payload) {
    String transactionId = payload.transactionId;
    User user = EnginePreferences.getInstance(context).getUser(payload.userId);
    ActiveNotificationManager.NotificationRecord current = null;
    boolean ret = false;
    String collapseKey = "";

    if (!TextUtils.isEmpty(transactionId)) {
      current = ActiveNotificationManager.findByTransactionId(
          transactionId, user);
    }

    if (current != null) {
      if (!TextUtils.isEmpty(current.collapseKey)) {
        collapseKey = current.collapseKey;
      }

      if (!collapseKey.equals(payload.collapseKey)) {
        ret = true;
        String.format(Locale.US,
            "Duplicate notification: TransactionId=%s, MessageId=%s", payload.transactionId,
            payload.messageId);
        reportEvent("Duplicate", payload);
      }
    }

    return ret;
  }

  /**
   * Both the app's version and the payload's minimum are stripped to version characters, parsed to
   * numbers and compared; the app version must be equal or higher. A payload with no content
   * passes without a check.
   */
  private boolean isApplicationVersionCompatible(BasePayload2 payload) {
    if (payload.getContent() == null) {
      return true;
    }

    long currentVersion;

    final String minVersion = payload.getContent().minimumApplicationVersion;

    if (!TextUtils.isEmpty(minVersion)) {
      currentVersion = EngageUtil.parseVersion(EngageUtil.stripVersionChars(
          EngageUtil.getAppVersion(context)));

      if (currentVersion >= EngageUtil.parseVersion(EngageUtil.stripVersionChars(minVersion))) {
        return true;
      }
    }

    reportEvent("Incompatible_Application_Version", payload);
    return false;
  }

  /**
   * Same comparison as the application check, but against the SDK's own version and the payload's
   * minimum SDK version.
   */
  private boolean isSdkVersionCompatible(BasePayload2 payload) {
    if (payload.getContent() == null) {
      return true;
    }

    long currentVersion;

    final String minVersion = payload.getContent().minimumSdkVersion;
    if (!TextUtils.isEmpty(minVersion)) {
      currentVersion = EngageUtil.parseVersion(
          EngageUtil.stripVersionChars(EngageUtil.getSdkVersion()));
      if (currentVersion >= EngageUtil.parseVersion(
          EngageUtil.stripVersionChars(minVersion))) {
        return true;
      }
    }

    reportEvent("Incompatible_Sdk_Version", payload);
    return false;
  }

  /**
   * The expiry rule lives in NotificationHelper; this wrapper only adds the Expired receipt.
   */
  private boolean isExpired(BasePayload2 payload) {
    boolean ret = NotificationHelper.isExpired(payload);
    if (ret) {
      reportEvent("Expired", payload);
    }

    return ret;
  }

  /**
   * The broadcast is limited to this app's package and carries the action string onIntent accepts,
   * the action marshalled to bytes, and the notification id. A subtype is added when a stored
   * in-app message has the same user and transaction.
   */
  private Intent createActionIntent(ForegroundPayload payload, int notificationId,
                                    EngageNotificationActionType actionType) {
    Intent intent = new Intent();
    EngageNotificationAction action = new EngageNotificationAction(payload, actionType);
    intent.setAction("com.cybemex.engage.action.notification");
    intent.setPackage(context.getPackageName());
    intent.putExtra("engageNotificationAction", EngageUtil.marshall(action));
    intent.putExtra("notificationId", notificationId);

    String subType = findSubType(payload.userId, payload.transactionId);

    if (subType != null) {
      intent.putExtra("subType", subType);
    }

    return intent;
  }

  /**
   * The expiration PendingIntent rides along so onIntent can cancel the pending expiry alarm when
   * the notification is deleted.
   */
  private Intent createExpiringActionIntent(ForegroundPayload payload,
                                            PendingIntent expirationIntent,
                                            int notificationId,
                                            EngageNotificationActionType actionType) {
    Intent intent = createActionIntent(payload, notificationId, actionType);
    intent.putExtra("pExpirationIntent", expirationIntent);
    return intent;
  }

  /**
   * Builds the action from the button rather than an action type. The dismiss flag tells onIntent
   * whether to cancel the notification after the press; intents built without it default to
   * dismissing.
   */
  private Intent createButtonIntent(ForegroundPayload payload,
                                    ForegroundPayload.NotificationContent.Button2 button,
                                    PendingIntent expirationIntent,
                                    int notificationId) {
    Intent intent = new Intent();
    EngageNotificationAction action = new EngageNotificationAction(payload, button);
    intent.setAction("com.cybemex.engage.action.notification");
    intent.setPackage(context.getPackageName());
    intent.putExtra("engageNotificationAction", EngageUtil.marshall(action));
    intent.putExtra("notificationId", notificationId);
    intent.putExtra("dismiss", button.dismiss);
    intent.putExtra("pExpirationIntent", expirationIntent);
    return intent;
  }

  /**
   * Title and body are converted from HTML. An empty channel id falls back to "Default", and that
   * channel is made sure to exist before the builder uses it. Auto-cancel stays off because
   * onIntent cancels according to the dismiss extra, and a badge number is set only when positive.
   */
  private NotificationCompat.Builder buildBuilder(PendingIntent deleteIntent,
                                                  String title,
                                                  String subtitle,
                                                  String text,
                                                  String channelId,
                                                  boolean ongoing,
                                                  int number) {
    NotificationCompat.Builder builder;
    Spanned spannedTitle = EngageUtil.fromHtml(title);
    Spanned spannedBody = EngageUtil.fromHtml(text);
    String id = "Default";

    if (TextUtils.isEmpty(channelId)) {
      String.format(Locale.US, "ChannelId is empty. Using default ChannelId=%s",
          "Default");
    } else {
      id = channelId;
    }

    if ("Default".equals(id)) {
      NotificationChannelManager channelManager = new NotificationChannelManager(context);
      channelManager.ensureDefaultChannel();
    }

    builder = new NotificationCompat.Builder(context, id)
        .setContentTitle(spannedTitle)
        .setContentText(spannedBody)
        .setWhen(System.currentTimeMillis())
        .setDeleteIntent(deleteIntent)
        .setOngoing(ongoing)
        .setAutoCancel(false);

    if (!TextUtils.isEmpty(subtitle)) {
      builder.setSubText(subtitle);
    }

    if (number > 0) {
      builder.setNumber(number);
    }

    return builder;
  }

  /**
   * Scans stored in-app messages for one with the same user and transaction and returns the first
   * match's content type, or null when none matches. userId must be non-null here.
   */
  private String findSubType(UUID userId, String transactionId) {
    List<ForegroundInAppPayload> payloads = EnginePreferences
        .getInstance(context).getInAppNotifications();

    for (ForegroundInAppPayload p : payloads) {
      if (userId.equals(p.userId)) {
        if (transactionId.equals(p.transactionId)) {
          String subType = p.inAppContent.type.toString();
          String.format(Locale.US, "SubType=%s for TransactionId=%s, UserId=%s",
              subType, transactionId, userId);
          return subType;
        }
      }
    }

    return null;
  }

  /**
   * Entries are keyed by each payload's transactionId, not by the JSON key they were stored under.
   * Any parse failure discards the whole queue and returns an empty map. An empty object "{}" has
   * null names(), which also lands in the catch.
   */
  private static Map<String, ForegroundPayload> loadDelayedQueue(User user) {
    JSONObject root;

    Map<String, ForegroundPayload> ret = new HashMap<>();

    if (!TextUtils.isEmpty(user.delayedQueue)) {
      try {
        root = new JSONObject(user.delayedQueue);

        for (int i = 0; i < root.names().length(); i++) {
          JSONObject json = root.getJSONObject(root.names().getString(i));
          BasePayload2 p = ForegroundPayload.fromJson(json);
          ret.put(p.transactionId, (ForegroundPayload) p);
        }
      } catch (Exception e) {
        Log.e("Engage-NotificationImpl", "Error getting delayed queue ", e);
        ret = new HashMap<>();
      }
    } else {
      ret = new HashMap<>();
    }

    return ret;
  }

  /**
   * LOGOUT cancels with the reason Logout_Cleared and every other event with Deregister_Cleared;
   * in both cases the stored list of active notifications is then emptied.
   */
  static void clearUserNotifications(Context context, EngageRegistrationEvent action,
                                     User user) {
    if (EngageRegistrationEvent.LOGOUT.equals(action)) {
      ActiveNotificationManager.cancelAllNotifications(context, "Logout_Cleared",
          user);
    } else {
      ActiveNotificationManager
          .cancelAllNotifications(context, "Deregister_Cleared", user);
    }
    user.updateActiveNotifications(context, new ArrayList<>());
  }

  /**
   * A downloaded picture gives a big-picture style with the body as summary; otherwise the body is
   * shown as big text. Non-sticky notifications get maximum priority and sticky ones default
   * priority. Nothing is applied below API 17.
   */
  private void applyStyle(Bitmap bigPicture, ForegroundPayload payload) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      Spanned spannedBody = EngageUtil.fromHtml(payload.content2.text);

      if (bigPicture != null) {
        NotificationCompat.BigPictureStyle pictureStyle =
            new NotificationCompat.BigPictureStyle()
                .bigPicture(bigPicture)
                .setSummaryText(spannedBody);
        builder.setStyle(pictureStyle);
      } else {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
            .bigText(spannedBody);
        builder.setStyle(bigTextStyle);
      }

      if (payload.content2.sticky == false) {
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
      } else {
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
      }
    }
  }

  /**
   * The broadcast is limited to the app's package and to receivers holding the SDK's broadcast
   * permission.
   */
  void broadcastAction(EngageNotificationAction action) {
    Intent intent = new Intent("com.cybemex.engage.notification.action");
    intent.setPackage(EngageUtil.getPackageName2(context));
    intent.putExtra("notificationAction", action);
    context.sendBroadcast(intent, EngageUtil.getBroadcastPermission(context));

  }

  /**
   * Actions are matched without regard to case; an empty or unknown action does nothing.
   */
  private void handleBackgroundPush(BackgroundPayload payload) {
    if (TextUtils.isEmpty(payload.action)) {
      return;
    }

    if ("broadcast".equalsIgnoreCase(payload.action)) {
      broadcastAction(new EngageNotificationAction(payload,
          EngageNotificationActionType.BACKGROUND));
    } else if ("recall".equalsIgnoreCase(payload.action)) {
      boolean notificationFound = false;
      JSONObject data;
      User user = EnginePreferences.getInstance(context).getUser(payload.userId);
      try {
        data = payload.data;

        if (user != null) {
          // Recall targets are tried in order: templateId, then transactionId, then messageId,
          // then recallAll. Only the first key present is used.
          if (data.has("templateId")) {
            notificationFound = ActiveNotificationManager.cancelByCollapseOrId(context,
                data.getString("templateId"), "Recalled", user);
          } else if (data.has("transactionId")) {
            notificationFound = ActiveNotificationManager.cancelByCollapseOrId(context,
                data.getString("transactionId"), "Recalled", user);
          } else if (data.has("messageId")) {
            notificationFound = ActiveNotificationManager.cancelByCollapseOrId(context,
                data.getString("messageId"), "Recalled", user);
          } else if (data.has("recallAll")) {
            if (data.getBoolean("recallAll")) {
              ActiveNotificationManager.cancelAllNotifications(context, "Recalled", user);
              // The stored list is read before the next line empties it, so found means some
              // record was still listed when the recall arrived.
              if (user.getActiveNotifications().size() != 0) {
                notificationFound = true;
              }
              user.updateActiveNotifications(context, new ArrayList<>());
            }
          }

          // User_Acknowledged is reported only when a stored user exists and nothing was
          // cancelled.
          if (!notificationFound) {
            reportEvent("User_Acknowledged", payload);
          }
        }
      } catch (Exception e) {
        Log.w("Engage-NotificationImpl", "No data exists for recall, clearing all notifications.");
      }
    } else if ("register".equalsIgnoreCase(payload.action)) {
      User u = EnginePreferences.getInstance(context).getUser(payload.userId);

      if (u != null) {
        Engage.refreshRegistration(u.getUserId(), u.getRegistrationState());
      }
    } else if ("ping".equalsIgnoreCase(payload.action)) {
      // Reports each stored user's id with its registration state; JSON errors are ignored and no
      // receipt is sent when there are no users.
      try {
        JSONObject ping = new JSONObject();
        List<User> users = EnginePreferences.getInstance(context).getUsers();
        if (users != null) {
          for (int i = 0; i < users.size(); i++) {
            ping.put(users.get(i).getUserId().toString(),
                users.get(i).getRegistrationState());
          }

          reportEventWithData("Ping_Received", payload, ping);
        }
      } catch (Exception e) {
      }
    } else if ("logout".equalsIgnoreCase(payload.action)) {
      Engage.unregisterUser(payload.userId,
          EngageRegistrationEvent.LOGOUT, true);
    } else if ("channel".equalsIgnoreCase(payload.action)) {
      // The payload data holds the channel definitions that the channel manager applies.
      NotificationChannelManager
          .getInstance(context).applyChannels(payload.data, true);
    } else if ("deregister".equalsIgnoreCase(payload.action)) {
      Engage.unregisterUser(payload.userId,
          EngageRegistrationEvent.DEREGISTRATION, false);
    }
  }

  /**
   * The campaign is stamped with sent and delivered times and the transaction id, then replaces
   * any campaign already on the user. Only the latest one is kept.
   */
  private void saveCampaign(BasePayload2 payload) {
    JSONObject campaign = payload.campaign.toJson();
    try {
      campaign.put("sentDate", payload.sentDate);
      campaign.put("deliveredDate", EngageUtil.getLocalTime());
      campaign.put("transactionId", payload.transactionId);

      User user = EnginePreferences.getInstance(context).getUser(payload.userId);
      if (user != null) {
        user.campaign = campaign;
        EnginePreferences.getInstance(context).saveUser(user);
      }
    } catch (JSONException e) {
      Log.e("Engage-NotificationImpl", "Error saving campaign object", e);
    }
  }

  /**
   * With an icon, its color and image are applied and saved under keys such as "color-42" and
   * "image-42" for notification 42, so onIntent can rebuild the expiration notification with the
   * same look. Otherwise the app's default color is used and its small icon is looked up by name
   * among mipmap resources.
   */
  private void applyColorAndIcon(ForegroundPayload.NotificationContent.Icon icon,
                                 int notificationId) {
    if (icon != null) {
      EngageUtil.setNotificationColor(context, icon.color,
          builder);

      EnginePreferences.getInstance(context).putString2(String.format(Locale.US,
          "%s-%d", "color", notificationId), icon.color);
      EngageUtil.setSmallIcon(context, icon.image,
          builder);
      EnginePreferences.getInstance(context).putString2(String.format(Locale.US,
          "%s-%d", "image", notificationId), icon.image);
    } else {

      builder
          .setColor(Color.parseColor(EngageUtil.getNotificationIconColor(context)));
      builder.setSmallIcon(context
          .getResources()
          .getIdentifier(EngageUtil.getNotificationIcon(context), "mipmap",
              context.getPackageName()));
    }
  }

  /**
   * Ids and PendingIntents are settled first, then the builder is created and decorated, and the
   * last step either waits for an image or finishes at once.
   */
  private void showNotification(final ForegroundPayload payload) {
    int buttonRequestCode;
    int builderId;
    int expirationRequestCode;

    builderId = resolveNotificationId(payload);
    // The expiration PendingIntent gets its own random request code, apart from the id-based codes
    // used for the delete intent and the buttons.
    expirationRequestCode = Math.abs(random.nextInt());


    // A missing template id gets a random one, written back into the payload before the intents
    // and the stored record are built from it.
    if (TextUtils.isEmpty(payload.content2.templateId)) {
      int templateId = Math.abs(random.nextInt());
      payload.content2.templateId = Integer.toString(templateId);
      String.format(Locale.US,
          "TemplateId missing from the payload, setting a random TemplateId=%s", templateId);
    }

    Intent expiredIntent = createActionIntent(payload, builderId,
        EngageNotificationActionType.EXPIRED);
    PendingIntent pExpiredIntent = PendingIntent.getBroadcast(context, expirationRequestCode,
        expiredIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    Intent dismissIntent = createExpiringActionIntent(payload, pExpiredIntent,
        builderId, EngageNotificationActionType.DELETED);
    // Request codes follow the id: the delete intent uses builderId, the body tap builderId + 1,
    // and action buttons count up from builderId + 2. With builderId 1000 these are 1000, 1001 and
    // 1002 onward.
    buttonRequestCode = builderId + 1;
    PendingIntent pDismissIntent = PendingIntent.getBroadcast(context, builderId,
        dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    builder = buildBuilder(pDismissIntent, payload.content2.title,
        payload.content2.subtitle,
        payload.content2.text, payload.content2.channelId,
        payload.content2.sticky, payload.badge);

    String.format("Built basic notification. NotificationId=%d, TransactionId=%s UserId=%s",
        builderId, payload.transactionId, payload.userId);

    applyColorAndIcon(payload.content2.icon, builderId);

    // The body is added as a button; a body labelled "Tap" becomes the content intent and not an
    // action.
    addButton(payload, payload.content2.body, builderId, buttonRequestCode, pExpiredIntent);
    addActionButtons(payload, builderId, buttonRequestCode + 1, pExpiredIntent);


    // With an image URL, finishing happens later in a Volley callback; without one the
    // notification is finished and posted right away.
    if (!TextUtils.isEmpty(payload.content2.imageUrl)) {
      fetchImage(payload, builderId, expirationRequestCode,
          pExpiredIntent);
    } else {
      finishNotification((ForegroundPayload) payload, builderId, expirationRequestCode,
          pExpiredIntent, null);
    }
  }

  /**
   * Matches in the same order as resolveNotificationId. An existing collapse-key or template
   * record is cancelled first, then the new notification is posted under the reused id so it
   * replaces the old one in place. A new record is then added under builderId.
   */
  private void postNotification(ForegroundPayload payload, int builderId, int requestCode,
                                Notification notification) {
    String templateId = payload.content2.templateId;

    User user = EnginePreferences.getInstance(context).getUser(payload.userId);

    ActiveNotificationManager.NotificationRecord templateMatch =
        ActiveNotificationManager.findByTemplateId(templateId, user);

    if (ActiveNotificationManager.findByCollapseKey(payload.collapseKey, user) != null) {
      ActiveNotificationManager.NotificationRecord r = ActiveNotificationManager.findByCollapseKey(
          payload.collapseKey, user);
      ActiveNotificationManager.cancelByCollapseOrId(context, payload.collapseKey,
          "Collapsed", user);
      notificationManager.notify(r.notificationId, notification);
    } else if (templateMatch != null
        && templateMatch.text.equalsIgnoreCase(payload.content2.text)
        && templateMatch.title.equalsIgnoreCase(payload.content2.title)) {
      ActiveNotificationManager.cancelByCollapseOrId(context, templateId,
          "Replaced", user);
      notificationManager.notify(templateMatch.notificationId, notification);
    } else {
      notificationManager.notify(builderId, notification);
    }

    // The request code saved here is the expiration request code passed in from showNotification.
    ActiveNotificationManager.addNotification(context, payload, builderId, requestCode);
  }

  /**
   * The image is limited to the screen size, scaled CENTER_INSIDE and decoded as ARGB_8888. The
   * builder is captured now because another payload may replace the field before the request
   * completes, so each callback puts it back before finishing.
   */
  private void fetchImage(final ForegroundPayload payload,
                          final int builderId,
                          final int requestCode,
                          final PendingIntent expirationIntent) {
    ImageRequest request = null;
    final NotificationCompat.Builder pendingBuilder = builder;
    RequestQueue queue = ApiHelper.getInstance(context)
        .getRequestQueue();
    int viewWidth = EngageUtil.getScreenWidth(context);
    int viewHeight = EngageUtil.getScreenHeight(context);

    request = new ImageRequest(payload.content2.imageUrl,
        new Response.Listener<Bitmap>() {
          @Override
          public void onResponse(Bitmap response) {
            if (response != null) {
              builder = pendingBuilder;
              // The bitmap is used twice: as the large icon here, and as the big picture when
              // applyStyle runs in finishNotification.
              builder.setLargeIcon(response);
              finishNotification(payload, builderId,
                  requestCode, expirationIntent, response);
            }
          }
        }, viewWidth, viewHeight, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            reportEvent("Image_Download_Failure", payload);
            String.format(Locale.US,
                "Failed to download Image URL=%s", payload.content2.imageUrl);
            Log.w("Engage-NotificationImpl", "Failed to download image");
            builder = pendingBuilder;
            finishNotification(payload, builderId, requestCode, expirationIntent,
                null);
          }
        });

    String.format("Sending Picture request - URL: %s", payload.content2.imageUrl);

    // The SDK's shared retry policy decides timeouts and retries before the error callback fires.
    request.setRetryPolicy(EngageUtil.getDefaultRetryPolicy());
    queue.add(request);
  }

  /**
   * Style must be applied before build, and sound after it because it is set on the built
   * Notification. Without a custom sound, DEFAULT_ALL turns on the default sound, vibration and
   * lights. The sound name is saved under a key such as "sound-42".
   */
  private void finishNotification(final ForegroundPayload payload,
                                  int builderId,
                                  int requestCode,
                                  PendingIntent expirationIntent,
                                  Bitmap picture) {
    applyStyle(picture, payload);
    notification = builder.build();

    if (!TextUtils.isEmpty(payload.content2.sound)) {
      EnginePreferences.getInstance(context).putString2(String.format(Locale.US, "%s-%d",
          "sound", builderId), payload.content2.sound);
      EngageUtil.setNotificationSound(context, payload.content2.sound, notification);
    } else {
      notification.defaults = Notification.DEFAULT_ALL;
    }

    postNotification(payload, builderId, requestCode, notification);

    // The expiry alarm is scheduled only after posting, and only when the payload has an
    // expiration.
    if (payload.content2.expiration != null) {
      scheduleExpiration(payload, expirationIntent);
    }
  }

  /**
   * The absolute date wins. When it is null, setTime throws and the catch sets an alarm that many
   * seconds from now; 3600 seconds gives now plus 3,600,000 ms. With no date and no positive
   * seconds, no alarm is set.
   */
  private void scheduleExpiration(ForegroundPayload payload, PendingIntent expirationIntent) {
    Calendar then = Calendar.getInstance();
    Date date = payload.content2.expiration.date;
    int seconds = payload.content2.expiration.seconds;

    if (date != null || seconds > 0) {
      try {
        then.setTime(date);
        long expiration = then.getTimeInMillis();

        String.format("Notification will expire at Time=%s",
            EngageUtil
                .formatDate(Constants.Engage.dateFormat, new Date(expiration)));
        alarmManager.set(AlarmManager.RTC_WAKEUP, expiration, expirationIntent);
      } catch (Exception e) {
        Log.w("Engage-NotificationImpl", "Error parsing expiration date, trying seconds");

        try {
          long ms = TimeUnit.SECONDS.toMillis(seconds);
          String.format("Notification will expire at Time=%s",
              EngageUtil.formatDate(Constants.Engage.dateFormat,
                  new Date(System.currentTimeMillis() + ms)));
          alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms,
              expirationIntent);
        } catch (Exception ee) {
          Log.e("Engage-NotificationImpl",
              "Error parsing expiration date and seconds");
        }
      }
    }
  }

  /**
   * A null button adds nothing. A "Tap" label, ignoring case, becomes the content intent for a tap
   * on the notification; any other label becomes an action with a transparent icon.
   */
  private void addButton(ForegroundPayload payload,
                         ForegroundPayload.NotificationContent.Button2 button,
                         int builderId,
                         int requestCode,
                         PendingIntent expirationIntent) {
    if (button != null) {
      Intent buttonIntent = createButtonIntent(payload, button,
          expirationIntent, builderId);
      PendingIntent pButtonIntent = PendingIntent.getBroadcast(context, requestCode,
          buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      builder.setAutoCancel(false);

      if ("Tap".equalsIgnoreCase(button.label)) {
        builder.setContentIntent(pButtonIntent);
      } else {
        builder.addAction(
            android.R.color.transparent,
            button.label,
            pButtonIntent);
      }
    }
  }

  /**
   * Unlike reportEvent, the receipt is built from the returned action, since the original payload
   * is not available when the notification is acted on.
   */
  private void reportActionEvent(String type, EngageNotificationAction action, String subType) {
    DeliveryReceipt dr = new DeliveryReceipt(context, type, action, null);
    dr.subType = subType;
    dispatcher.queue(context, dr);
  }

  @Override
  public final void onPayload(JSONObject json) {
    handlePayload(json);
  }

  /**
   * The key is the transaction id of a held notification. Released payloads get delayedCount 1 and
   * dndCount 0, so their receipt is Delayed_Displayed and the held flag is cleared before
   * handlePayload sees them. Non-empty body and title replace the stored text. Without showNow the
   * payload is reported as dropped and removed all the same.
   */
  @Override
  public final void onEvent(String key, String body, String title, boolean showNow,
                            UUID userId) {

    User user = EnginePreferences.getInstance(context).getUser(userId);
    Map<String, ForegroundPayload> delayedQueue;

    if (user != null) {
      delayedQueue = loadDelayedQueue(user);

      if (delayedQueue.size() > 0) {
        if (delayedQueue.containsKey(key)) {
          ForegroundPayload payload = delayedQueue.get(key);
          delayedQueue.remove(key);

          Log.i("Engage-NotificationImpl", "Showing delayed notification");
          String.format("Showing delayed notification TransactionId=%s, UserId=%s",
              key, userId);

          payload.dndCount = 0;
          payload.delayedCount = 1;

          if (!TextUtils.isEmpty(body)) {
            payload.content2.text = body;
          }

          if (!TextUtils.isEmpty(title)) {
            payload.content2.title = title;
          }

          payload.content2.delayed = false;

          if (showNow) {
            handlePayload(payload.toJson());
          } else {
            Log.i("Engage-NotificationImpl", "Delayed notification dropped");
            reportEvent("Delayed_Dropped", payload);
          }
        }
      }

      // The user is read again because handlePayload may have saved it, for example with a new
      // campaign, and writing back the earlier copy would lose that. The remaining queue is then
      // stored on the fresh copy, or cleared to null when empty.
      user = EnginePreferences.getInstance(context).getUser(userId);
      if (delayedQueue.size() > 0) {
        JSONObject parent = new JSONObject();

        for (String k : delayedQueue.keySet()) {
          try {
            parent.put(k, delayedQueue.get(k).toJson());
          } catch (Exception e) {
            Log.e("Engage-NotificationImpl", "Error adding to delayed notification queue", e);
          }
        }

        user.delayedQueue = parent.toString();
      } else {
        user.delayedQueue = null;
      }

      EnginePreferences.getInstance(context).saveUser(user);
    }
  }

  /**
   * Each value is wrapped on KITKAT and later, which turns maps, collections and arrays into JSON
   * types. handlePayload catches its own exceptions, so this catch only covers building the JSON,
   * and it reports Invalid_Json.
   */
  @Override
  public final void onExtras(Map extras) {
    HashMap data = new HashMap(extras);

    try {
      JSONObject dataJson = new JSONObject();

      Set<String> keys = data.keySet();
      for (String key : keys) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          dataJson.put(key, JSONObject.wrap(data.get(key)));
        } else {
          dataJson.put(key, data.get(key));
        }
      }

      handlePayload(dataJson);

    } catch (JSONException e) {
      String.format(Locale.US, "Error parsing FCM Message=%s", extras);
      Log.e("Engage-NotificationImpl", "Error processing FCM message", e);
      DeliveryReceipt dr;

      try {
        dr =
            new DeliveryReceipt(
                context,
                "",
                "Invalid_Json",
                UUID.fromString((String) data.get("userId")),
                "Engage",
                false,
                null,
                null,
                null,
                null,
                null);
      } catch (Exception ee) {
        // When the extras have no user id or one that is not a valid UUID, the receipt falls back
        // to a fixed placeholder id so it can still be queued.
        dr =
            new DeliveryReceipt(
                context,
                "",
                "Invalid_Json",
                UUID.fromString("00000000-0000-0000-0000-000000000000"),
                "Engage",
                false,
                null,
                null,
                null,
                null,
                null);
      }

      dispatcher.queue(context, dr);
    }
  }

  /**
   * Every extra is read before the action string is checked; intents with any other action are
   * ignored. The dismiss flag defaults to true, so delete and expiry intents, which never set it,
   * cancel the notification.
   */
  @Override
  public final void onIntent(Intent intent) {
    String action = intent.getAction();
    PendingIntent expirationIntent =
        (PendingIntent) intent.getParcelableExtra("pExpirationIntent");

    EngageNotificationAction notificationAction =
        (EngageNotificationAction) EngageUtil.unmarshall(
            intent.getByteArrayExtra("engageNotificationAction"), EngageNotificationAction.CREATOR);

    int builderId = intent.getIntExtra("notificationId", 0);
    boolean dismiss = intent.getBooleanExtra("dismiss", true);
    String subType = intent.getStringExtra("subType");

    if ("com.cybemex.engage.action.notification".equalsIgnoreCase(action)) {

      if (notificationAction != null) {
        if (EngageNotificationActionType.EXPIRED
            == notificationAction.getActionType()) {

          // An expiry for a notification that was recalled or cancelled only reports
          // Expired_Removed. Otherwise Expired is reported and, when the action has text, a fresh
          // non-ongoing notification is posted under a random id. It reuses the color and icon
          // saved under the original notification's id.
          if (!ActiveNotificationManager.wasCancelled(notificationAction.getUserId(),
              notificationAction.getTransactionId())) {

            reportActionEvent("Expired", notificationAction,
                intent.getStringExtra("subType"));

            String.format("NotificationId=%d expired", builderId);

            if (!TextUtils.isEmpty(notificationAction.getText())) {
              builder = buildBuilder(null, notificationAction.getTitle(),
                  notificationAction.getSubtitle(), notificationAction.getText(),
                  notificationAction.getChannelId(), false, 1);

              EngageUtil.setNotificationColor(context,
                  EnginePreferences.getInstance(context).getString2(
                      String.format(Locale.US, "%s-%d", "color", builderId)), builder);
              EngageUtil.setSmallIcon(context, EnginePreferences.getInstance(context).getString2(
                  String.format(Locale.US, "%s-%d", "image", builderId)), builder);
              NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                  .bigText(EngageUtil.fromHtml(notificationAction.getText()));
              builder.setStyle(bigTextStyle);
              builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
              Notification notification = builder.build();

              notificationManager.notify(random.nextInt(), notification);
            }
          } else {
            String.format(Locale.US, "Notification TransactionId=%s was recalled."
                + " Not triggering expiration notification",
                notificationAction.getTransactionId());
            Log.i("Engage-NotificationImpl",
                "Notification was recalled. Not triggering expiration notification");
            reportActionEvent("Expired_Removed",
                notificationAction, subType);
          }
        } else {
          // Button presses report their label as the event name; actions without a label, such as
          // a delete, report "Deleted".
          String buttonLabel = "Deleted";

          if (notificationAction.getButtonLabel() != null) {
            buttonLabel = notificationAction.getButtonLabel();
          }

          reportActionEvent(buttonLabel, notificationAction, subType);

          if (!EngageNotificationActionType.DISMISS.equals(
              notificationAction.getActionType())) {
            // After a button press that is not a DISMISS action, closing system dialogs collapses
            // the notification shade.
            if (notificationAction.getButtonLabel() != null) {
              Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
              context.sendBroadcast(closeIntent);
            }
          }

          // Any handled action other than an expiry cancels the pending expiry alarm, so an
          // acted-on notification never later reports Expired.
          if (expirationIntent != null) {
            alarmManager.cancel(expirationIntent);
          }
        }
      }

      if (dismiss) {
        String.format("Cancelling notification Id=%d", builderId);
        notificationManager.cancel(builderId);
      }

      // The action is broadcast to the app and the stored record cleared for every intent with
      // this action string, including expiries and recalled notifications.
      broadcastAction(notificationAction);
      ActiveNotificationManager.clearNotification(context, intent);
    }
  }
}
