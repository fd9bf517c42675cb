/*
 * Coordinates in-app notifications for the process through one lazily created singleton. Incoming
 * payloads are first checked against stored ones in EnginePreferences: an earlier copy, a
 * same-collapse-key match or a content match is removed with a delivery receipt. The new payload
 * is then stored and, when conditions allow, shown. Showing a stored payload checks for a blocking
 * or duplicate live notification, then goes through the single-flight displaying flag and the
 * optional app listener. It then posts the concrete notification onto the main looper after a
 * delay. Live notifications are kept in a concurrent map keyed by id. PollingTask posts to the
 * poll URL and applies the returned polling settings.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

final class InAppNotificationManager {
  /**
   * Created on first getInstance call; the synchronized accessor ensures two threads cannot create
   * separate managers.
   */
  private static InAppNotificationManager instance;
  /**
   * Optional app callback consulted only for the first in-app notification; when null, that first
   * notification is displayed.
   */
  EngageInAppNotificationListener listener;
  /**
   * Live notifications keyed by getId(); entries are added in scheduleDisplay and removed by
   * removeNotification or collapseByKey.
   */
  final ConcurrentMap<String, InAppNotification> notifications = new ConcurrentHashMap<>();
  /**
   * displaying is true from tryDisplay until the posted display runnable finishes, so a second
   * tryDisplay in that window returns early. firstInApp is cleared once any notification is
   * scheduled.
   */
  boolean displaying, firstInApp = true;

  public static synchronized InAppNotificationManager getInstance () {
    if (instance == null) {
      instance = new InAppNotificationManager();
    }
    return instance;
  }

  /**
   * Returns the first live notification that prevents a new one from being shown, or null when the
   * map is empty or nothing blocks.
   */
  private InAppNotification findBlockingNotification (ForegroundInAppPayload payload) {
    if (notifications.size() > 0) {
      for (String key : notifications.keySet()) {
        InAppNotification notification = notifications.get(key);
        // A live notification of any style other than banner or system overlay always blocks. A
        // live banner or overlay blocks only an incoming banner, so two banners never show
        // together. An overlay or modal can still appear over a banner.
        if (notification.getType() != Constants.Engage.InAppStyle.BANNER &&
            notification.getType() != Constants.Engage.InAppStyle.SYSTEM_OVERLAY) {
          return notification;
        }

        // banner.
        if (payload != null && payload.inAppContent.type ==
                               Constants.Engage.InAppStyle.BANNER) {
          return notification;
        }
      }
    }

    return null;
  }

  private void scheduleDisplay (final Activity activity, final View view,
                                final ForegroundInAppPayload payload,
                                final boolean sendDeliveryReceipt, final long delay) {
    // Expired payloads are reported and the displaying flag is released here, because the posted
    // runnable that would otherwise clear it is never scheduled.
    if (NotificationHelper.isExpired(payload)) {
      reportFailure(activity, "Expired", payload);
      displaying = false;

      return;
    }

    // Work is posted to the main looper because the notifications create and show views; delay is
    // in milliseconds here.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public final void run () {
        InAppNotification notification = null;
        switch (payload.inAppContent.type) {
          case NATIVE_MODAL:
            notification = new DialogNotification(activity, payload, sendDeliveryReceipt);
            break;
          case FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE:
          case FULL_SCREEN_MESSAGE:
            notification = new PopupNotification(activity, payload, sendDeliveryReceipt);
            break;
          case FULL_SCREEN_IMAGE:
            notification = new FullScreenImageNotification(activity, payload,
                                                           sendDeliveryReceipt);
            break;
          case BANNER:
            notification = new BannerNotification(activity, view, payload,
                                                  sendDeliveryReceipt);
            break;
          case SYSTEM_OVERLAY: {

            // Before adding a new system overlay, at most one existing overlay that accepts the
            // payload's collapse key is dismissed. The break leaves only the for loop, not the
            // switch.
            for (String id : notifications.keySet()) {
              InAppNotification nextNotification = notifications.get(id);
              if (nextNotification.getType() == Constants.Engage.InAppStyle.SYSTEM_OVERLAY) {
                if (nextNotification.collapse(payload.collapseKey, false)) {
                  nextNotification.dismiss("Collapsed");
                  break;
                }
              }
            }

            // Overlays are built with the application context instead of the activity, unlike the
            // other styles.
            notification = new FullScreenNotification(Engage.getAppContext(), payload,
                                                      sendDeliveryReceipt);
          }
          break;
          default:
            break;
        }

        if (notification != null) {
          // The notification is registered before display() so findBlockingNotification and
          // isDuplicateDisplayed already see it while it is showing.
          notifications.put(notification.getId(), notification);

          String.format(Locale.US,
                        "Display InAppNotification TransactionId=%s, Type=%s, Delay=%d",
                        payload.transactionId,
                        payload.inAppContent.type,
                        delay);

          notification.display();
        } else {
          reportFailure(activity, "In_App_Invalid_Type", payload);
        }

        // Cleared whether or not a notification was built, so the next show call can proceed.
        displaying = false;
      }
    }, delay);
  }

  // apply the settings from an in app polling call to settings in the application.
  public static void applyPollingSettings (Context context,
                                           InAppNotificationResponse response) {
    // A null response leaves all stored polling settings untouched.
    if (response == null) {
      return;
    }

    // we have a valid response so let's save some data from it.
    EnginePreferences.getInstance(context.getApplicationContext())
        .setPollingEnabled(response.isPollingEnabled());
    EnginePreferences prefs = EnginePreferences.getInstance(context.getApplicationContext());
    int interval = response.getPollingInterval();
    if (interval > 86400) {
      prefs.prefs.edit().putLong("pollingInterval", interval).apply();
    }

    String.format(Locale.US,
                  "InAppNotification settings: PollingEnabled=%s, PollingInterval=%d, PollingDelay=%d",
                  response.isPollingEnabled(),
                  response.getPollingInterval(),
                  response.getPollingDelay());

    // The polling delay is in seconds from now. For example, now 10:00 with delay 600 gives 10:10.
    // A stored last-polled date of 10:20 is kept because it is later; a date of 09:50 is replaced
    // by 10:10.
    if (response.getPollingDelay() >= 0) {
      Calendar calendar = Calendar.getInstance();

      calendar.add(Calendar.SECOND, response.getPollingDelay());
      Date delay = calendar.getTime();
      Date lastPolled = EnginePreferences.getInstance(context)
          .getLastPolledDate();
      Date newDate = lastPolled != null && lastPolled.after(delay) ? lastPolled : delay;


      EnginePreferences.getInstance(context.getApplicationContext())
          .setLastPolledDate(newDate.getTime());

      String.format(Locale.US,
                    "Server returned a PollingDelay of Time=%d, new LastPolledDate=%s",
                    response.getPollingDelay(),
                    newDate);
    }
  }

  static void reportFailure (Context context, String error,
                             ForegroundInAppPayload payload) {
    // Queues a failure delivery receipt whose error text is the given reason and whose subType is
    // the payload's style name, for example "In_App_Invalid_Type".
    DeliveryReceiptSender deliveryReceiptSender = new DeliveryReceiptSenderImpl();

    DeliveryReceipt receipt = new DeliveryReceipt(context, error, payload);

    receipt.subType = payload.inAppContent.type.toString();

    deliveryReceiptSender.queue(context, receipt);
  }

  private void tryDisplay (ForegroundInAppPayload payload, Activity activity, View v,
                           long delay, boolean sendDelivery, boolean skipListener) {
    if (payload == null) {
      return;
    }

    // Single-flight guard: only one display can be in progress between here and the end of the
    // posted runnable.
    if (displaying) {
      return;
    }

    displaying = true;

    // use the server's delay when it is longer than the requested one
    if (payload.inAppContent.delay > delay) {
      // Both delays are in seconds, and the larger wins: requested 2 with content delay 5 gives 5,
      // later multiplied to 5000 ms.
      delay = payload.inAppContent.delay;
    }

    boolean displayNotification = false;

    // Only the first notification is offered to the listener or forced through by skipListener.
    // Afterwards displayNotification stays false, so only system overlays go on to scheduleDisplay
    // and other styles are stored again.
    if (firstInApp) {
      if (skipListener) {
        displayNotification = true;
      } else {
        // let the app's listener decide
        displayNotification = askListener(payload);
      }
    }

    if (displayNotification || payload.inAppContent.type == Constants.Engage.InAppStyle.SYSTEM_OVERLAY) {
      firstInApp = false;

      // The payload leaves the stored queue before it is scheduled, so a later show for the same
      // user and tag will not pick it up again.
      EnginePreferences.getInstance(activity).removeInAppNotifications(payload, true,
                                                                       true);

      scheduleDisplay(activity, v, payload, sendDelivery, (delay == 0 ?
                                                           payload.inAppContent.delay : delay)
                                                          * 1000L);
    } else {
      // A declined payload is kept in storage and the flag is released, since no display runnable
      // was posted.
      EnginePreferences.getInstance(activity).addInAppNotification(payload);
      displaying = false;
    }
  }

  private boolean isDuplicateDisplayed (ForegroundInAppPayload payload) {
    // System overlays never count as duplicates, so the same overlay transaction can be shown
    // again while one is live.
    if (payload != null && payload.inAppContent.type !=
                           Constants.Engage.InAppStyle.SYSTEM_OVERLAY && notifications
                                                                              .size() > 0) {
      for (String key : notifications.keySet()) {
        InAppNotification notification = notifications.get(key);

        // Matches the live map key against "transactionId-userId", the same composite form
        // dismissForUser uses to look up live notifications.
        if (String.format("%s-%s", payload.transactionId, payload.userId)
                .equals(notification.getId())) {
          return true;
        }
      }
    }

    return false;
  }

  private boolean askListener (ForegroundInAppPayload payload) {
    // With no listener registered, the notification is shown by default.
    if (listener == null) {
      return true;
    }

    // The listener receives an action whose type is parsed from the payload's style name.
    EngageNotificationAction action =
        new EngageNotificationAction(payload, EngageNotificationActionType
            .parse(payload.inAppContent.type.toString()));

    return listener.onReceive(action);
  }

  final void show (final Activity activity, final View v, final UUID userId,
                   long delay, boolean sendDelivery, boolean skipListener, String tag) {
    ForegroundInAppPayload payload = EnginePreferences.getInstance(activity)
        .getInAppNotification(userId, tag);

    // Blocking check runs first; a blocked payload stays in storage, because nothing here removes
    // it.
    InAppNotification notification = findBlockingNotification(payload);

    if (notification != null) {
      String.format(Locale.US, "An in app notification is already being displayed. " +
                               "Type=%s, Id=%s", notification.getType(),
                    notification.getId());
      Log.i("ENGAGE-InAppNotifSvc", String.format(Locale.US,
                                                  "An in app notification is already being displayed. Type=%s",
                                                  notification.getType()));

      return;
    }

    // A payload whose transaction is already live for the same user is dropped from this call
    // without being shown again.
    if (isDuplicateDisplayed(payload)) {
      String.format("Notification TransactionId=%s is already displaying for UserId=%s",
                    payload.transactionId, payload.userId);

      return;
    }

    tryDisplay(payload, activity, v, delay, sendDelivery, skipListener);
  }

  public final void dismissForUser (Context context, UUID userId, String action) {
    // Walks every stored payload and handles only those belonging to the given user.
    for (ForegroundInAppPayload notification : EnginePreferences.getInstance(context)
        .getInAppNotifications()) {
      if (userId.equals(notification.userId)) {
        String id = String.format(Locale.US, "%s-%s", notification.transactionId,
                                  notification.userId);

        // A live notification is dismissed and reports its own action. A payload that was stored
        // but never shown gets a delivery receipt with the action text instead.
        if (this.notifications.containsKey(id)) {
          this.notifications.get(id).dismiss(action);
        } else {
          DeliveryReceipt receipt = new DeliveryReceipt(context, action,
                                                        notification);

          DeliveryReceiptSender deliveryReceiptSender = new DeliveryReceiptSenderImpl();
          deliveryReceiptSender.queue(context, receipt);
        }

        // Each matched payload is removed from storage whichever branch ran.
        EnginePreferences.getInstance(context).removeInAppNotifications(notification, true,
                                                                        false);
      }
    }
  }

  final void removeNotification (InAppNotification notification) {
    if (notification == null) {
      return;
    }
    notifications.remove(notification.getId());
  }

  final void collapseByKey (String collapseKey) {
    // The ConcurrentHashMap key-set iterator is weakly consistent, so removing entries during the
    // loop throws no ConcurrentModificationException. Every live notification accepting the key is
    // dismissed, not just the first.
    for (String id : notifications.keySet()) {
      InAppNotification notification = notifications.get(id);

      if (notification.collapse(collapseKey, true)) {
        notification.dismiss("Collapsed");
        removeNotification(notification);
      }
    }
  }

  final boolean addNotification (Context context, ForegroundInAppPayload payload) {

    // A NONE style is rejected with a failure receipt before anything is stored, and the method
    // returns false.
    InAppContent content = payload.inAppContent;

    // validate MessageType
    if (content.type == Constants.Engage.InAppStyle.NONE) {
      String.format(Locale.US, "InAppNotification is invalid. TransactionId=%s, " +
                               "UserId=%s", payload.transactionId,
                    payload.userId);
      Log.w("ENGAGE-InAppNotifSvc", "Invalid InAppNotification");

      reportFailure(context, "In_App_Invalid_Type", payload);

      return false;
    }

    int delay = 0;
    if (content != null) {
      delay = content.delay;
    }

    // first check to see if this notification has previously been stored.
    for (ForegroundInAppPayload original : EnginePreferences.getInstance(context)
        .getInAppNotifications()) {
      // Set to the receipt reason when this stored payload must be replaced by the new one. The
      // checks run in order: same transaction and user, then same non-empty collapse key, then
      // equal content.
      String error = null;

      // 1. Do we have a notification with the same TransactionId and UserId?
      if (original.transactionId.equals(payload.transactionId) &&
          original.userId.equals(payload.userId)) {

        String.format(Locale.US, "Removing duplicate notification TransactionId=%s, " +
                                 "UserId=%s", payload.transactionId,
                      payload.userId);
        // An exact transaction and user match is treated as a resend of the same notification.
        error = "Duplicate";
      } else if (!TextUtils.isEmpty(payload.collapseKey) &&
                 payload.collapseKey.equals(original.collapseKey)) {
        String.format(Locale.US, "Collapsed existing notification by " +
                                 "CollapseKey=%s, UserId=%s", payload.collapseKey,
                      payload.userId);
        // A shared collapse key replaces the older payload even when transaction and user differ.
        error = "Collapsed";
      } else {
        // 3. Does this duplicate another notification? We compare by comparing payload fields.
        BasePayload existing = original.inAppContent;

        boolean accountsEqual = original.userId != null && original.userId
            .equals(payload.userId);

        boolean templateIdEqual = existing.templateId != null && existing.templateId
            .equals(payload.inAppContent.templateId);

        boolean titleEqual = existing.title != null && existing.title
            .equals(payload.inAppContent.title);

        boolean subtitleEqual = existing.subtitle != null && existing.subtitle
            .equals(payload.inAppContent.subtitle);

        boolean messageEqual = existing.text != null && existing.text
            .equals(payload.inAppContent.text);

        // Every compared field must be non-null on the stored payload and equal on the new one. A
        // stored payload with a null subtitle therefore never matches here, even against another
        // null subtitle.
        boolean duplicateDisplayed = accountsEqual &&
                                     templateIdEqual &&
                                     titleEqual &&
                                     subtitleEqual &&
                                     messageEqual;

        if (duplicateDisplayed) {
          String.format(Locale.US, "Removing duplicate notification UserId=%s, " +
                                   "TemplateId=%s, Title=%s, Subtitle=%s, " +
                                   "Text=%s", original.userId,
                        existing.templateId, existing.title, existing.subtitle,
                        existing.text);
          error = "Duplicate";
        }
      }

      // 2 if an error is present we must dequeue the old payload.
      if (error != null) {
        // The old payload is removed from storage and a receipt with the error and its style is
        // queued. The break means at most one stored payload is replaced per incoming
        // notification.
        DeliveryReceipt receipt = new DeliveryReceipt(context, error, original);
        receipt.subType = original.inAppContent.type.toString();

        EnginePreferences.getInstance(context).removeInAppNotifications(original, true,
                                                                        true);
        DeliveryReceiptSender deliveryReceiptSender = new DeliveryReceiptSenderImpl();
        deliveryReceiptSender.queue(context, receipt);

        break;
      }
    }

    // Every style except system overlay is marked as an in-app state before storing.
    if (payload.inAppContent.type != Constants.Engage.InAppStyle.SYSTEM_OVERLAY) {
      payload.type = Constants.Engage.AppState.IN_APP;
    }
    EnginePreferences.getInstance(context).addInAppNotification(payload);

    boolean foreground = EngageActivityLifecycleCallbacks.getInstance().isAppInForeground();

    // Display is attempted when the app is in the foreground with an authenticated user, or
    // whenever the content asks to be shown on startup. Otherwise the payload only waits in
    // storage and false is returned.
    if ((foreground && EnginePreferences.getInstance(context).getLastAuthenticatedUserId() !=
                       null) || content.displayOnStartup) {
      Activity activity = EngageActivityLifecycleCallbacks.getInstance().getCurrentActivity();
      // The foreground flag doubles as sendDelivery, and the content's channelId is passed as the
      // tag used to look up the stored payload. The activity comes from lifecycle tracking and may
      // be whatever is current.
      show(activity, null, EnginePreferences.getInstance(context).getLastAuthenticatedUserId(), delay, foreground, false,
           content.channelId);
      return true;
    }

    return false;
  }

  /**
   * Runnable that posts a poll request; instances can be re-enqueued as Engage tasks after an
   * authorization failure.
   */
  final class PollingTask implements Runnable {
    final Activity activity;

    PollingTask (Activity activity) {
      if (null == activity) {
        this.activity = null;
      } else {
        this.activity = activity;
      }
    }

    @Override
    public final void run () {
      final BaseRequest baseRequest = new BaseRequest(activity);
      String sdkVersion = baseRequest.sdkVersion;
      // Keeps only the part of the SDK version before the first hyphen, for example "3.2.1-beta"
      // becomes "3.2.1".
      String formattedSdkVersion = sdkVersion.split("-")[0];
      baseRequest.sdkVersion = formattedSdkVersion;
      String.format(Locale.US, "Polling for InAppNotifications JSON=%s", baseRequest.toJson());

      JsonObjectRequest request =
          new JsonObjectRequest(Request.Method.POST,
                                Constants.Engage.pollUrl, baseRequest.toJson(),
                                new Response.Listener<JSONObject>() {
                                  @Override
                                  public final void onResponse (JSONObject response) {
                                    String.format(Locale.US,
                                                  "In app notification response JSON=%s", response);

                                    // The last-polled time is updated before the body is parsed,
                                    // so even an unusable response counts as a poll.
                                    EnginePreferences.getInstance(activity).setLastPolledDateNow();


                                    try {
                                      if (response == null) {
                                        return;
                                      }

                                      int resp = response.getInt("statusCode");

                                      // Settings are applied only for status 200 or 202; other
                                      // codes are ignored, and a missing statusCode lands in the
                                      // JSONException handler.
                                      if (resp == 202 || resp == 200) {
                                        InAppNotificationResponse inAppResponse =
                                            InAppNotificationResponse.fromJson(response);

                                        if (inAppResponse != null) {
                                          applyPollingSettings(activity,
                                                               inAppResponse);
                                        }
                                      }
                                    } catch (JSONException ex) {
                                      String.format(Locale.US, "Error processing " +
                                                               "InAppResponse JSON=%s", response);
                                      Log.w("ENGAGE-InAppNotifSvc",
                                            "Error processing InAppResponse");
                                    }
                                  }
                                },
                                new Response.ErrorListener() {
                                  @Override
                                  public final void onErrorResponse (VolleyError error) {

                                    // With no connection, the last-polled date is left unchanged.
                                    if (error instanceof NoConnectionError) {
                                      return;
                                    }

                                    // Any other failure still counts as a poll attempt.
                                    EnginePreferences.getInstance(activity).setLastPolledDateNow();

                                    if (error != null && error.networkResponse != null) {
                                      String.format(Locale.US, "Error polling in app " +
                                                               "notifications. Response=%s", error.getMessage());
                                      Log.w("ENGAGE-InAppNotifSvc",
                                            "Error polling for in app notifications");


                                      // On 401 the stored auth token is removed and this same task
                                      // is queued again as an in-app polling job.
                                      if (error.networkResponse.statusCode == 401) {
                                        EnginePreferences.getInstance(activity)
                                            .remove2("authToken");
                                        Engage.EngageTask task =
                                            new Engage.EngageTask(PollingTask.this);
                                        task.jobType = Constants.Engage.RequestType.IN_APP_POLLING;
                                        Engage.enqueueTask(task);
                                      }
                                    }
                                  }
                                }) {
            @Override
            public final Map<String, String> getHeaders () {
              // Headers come from ApiHelper at request time instead of being fixed when the task
              // is built.
              return ApiHelper.getInstance(activity).getHeaders();
            }
          };


      // The shared default retry policy applies before the request joins ApiHelper's queue.
      request.setRetryPolicy(EngageUtil.getDefaultRetryPolicy());
      ApiHelper.getInstance(activity).getRequestQueue().add(request);
    }
  }
}
