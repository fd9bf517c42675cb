/*
 * Carries out the actions behind notification taps and dismissals, started through PendingIntents
 * made by the nested NotificationIntentBuilder. The builder packs a command number, a notification
 * id and optional cancel, toast and redirect extras into an intent for this service class, and
 * onStartCommand unpacks them. Command 1 reports the event and opens the launcher or notifications
 * screen, command 2 clears the notification center, and command 3 reports and fires the stored
 * redirect PendingIntent. After the command, any toast and cancel extras are applied, and the
 * service stops itself for that start.
 */
package com.zenrivio.notificationtray;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;

import com.zenrivio.activitystack.ActivityStack;
import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseService;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MessageToast;
import com.zenrivio.framework.resources.R;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.ixsarix.utils.CommonPhoneUtils;

/**
 * Notification action handler service, handles notification actions like
 * notification click, cancel etc.
 */
public class NotificationHelperService extends BaseService {
    /**
     * Start-only service: returning null means clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Falls back to -10 when the extra is absent; intents from the builder always carry an id,
        // which is Integer.MIN_VALUE when none was given.
        int id = intent.getIntExtra("mfe.notification.id", -10);
        int cmd = intent.getIntExtra("mfe.notification.cmd", 0);

        // Any other command, including the default 0 for a missing extra, goes straight to the
        // toast and cancel handling below.
        switch (cmd) {
            // The event is reported before the screen opens, so the notification count it records
            // is taken before any cancel below runs.
            case 1:
                reportNotificationEvent(id);
                showLauncherOrNotifications(intent);
                break;

            case 2:
                clearNotifications(intent);
                break;

            case 3:
                reportNotificationEvent(id);
                sendRedirect(intent);
                break;
        }

        CharSequence text = intent.getCharSequenceExtra("mfe.notification.tocast");
        if (text != null) {
            MessageToast.makeText(getApplicationContext(), text, 1).show();
        }

        // Cancel runs for any command whenever the builder was given setCancelOnClick, using the
        // id the builder was built with.
        if (intent.hasExtra("mfe.notification.cancel")) {
            int cancelId = intent.getIntExtra("mfe.notification.cancel", 0);
            NotificationCenter.getInstance(this).cancel(cancelId, true);
        }

        // stopSelf(startId) stops the service only if no newer start request has arrived, and
        // START_NOT_STICKY keeps the system from recreating it after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void showLauncherOrNotifications(final Intent intent) {
        ActivityStack activityStack = new ActivityStackLauncher(this);
        // An unregistered user under forced registration is sent to the launcher flow instead of
        // the notification screens.
        if (!PreferenceReader.getBoolean(this, "user_registered") &&
                PreferenceReader.getBoolean(this, "force_registration")) {
            int stackSize = activityStack.getStackSize();
            // An empty stack means no app activity is showing, so a new launcher task is started;
            // FLAG_ACTIVITY_NEW_TASK is needed because a service is not an activity context.
            // Otherwise the existing task is brought forward.
            if (stackSize == 0) {
                Logger.debug("NotificationHelperService", "Show launcher screen.");
                startActivity(IntentFactory.create(this, "mcafee.intent.action.launcher").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                Logger.debug("NotificationHelperService", "Move task to front.");
                activityStack.bringToFront();
            }
        } else {
            Logger.debug("NotificationHelperService", "Show notifiation screen.");
            // The buy notification opens the post-registration purchase screen, flagged as an
            // upsell; every other id opens the notifications list.
            if (intent.getIntExtra("mfe.notification.id", -1) ==
                    getApplicationContext().getResources().getInteger(R.integer.ws_ntf_buy_id)) {
                Intent buyIntent = CommonPhoneUtils.getPostRegistrationIntent(getApplicationContext());
                buyIntent.putExtra("upsell_initiated_event", true);
                activityStack.startActivityInStack(buyIntent, false);
            } else {
                activityStack.startActivityInStack(IntentFactory.create(this, "mcafee.vzw.intent.action.notifications"), false);
            }
        }
    }

    private void reportNotificationEvent(int id) {
        // The buy notification sends a payment-trigger event. Any other id sends a launch event
        // carrying the current notification count as both label and value; for example, 3 pending
        // notifications give label "3" and value "3". Either event is sent only when the report
        // session is enabled.
        if (id == getApplicationContext().getResources().getInteger(R.integer.ws_ntf_buy_id)) {
            ReportSession rs = new ReportSessionImpl(this);
            if (rs.isEnabled()) {
                Report report = ReportFactory.createReport("event");
                report.putField("event", "payment_flow_trigger");
                report.putField("feature", "General");
                report.putField("category", "Payment");
                report.putField("action", "Payment Triggered");
                report.putField("trigger", "Go Premium OS Notification");
                report.putField("interactive", String.valueOf(true));
                report.putField("userInitiated", String.valueOf(true));

                rs.send(report);
            }
        } else {
            ReportSession rs = new ReportSessionImpl(getApplicationContext());
            if (rs.isEnabled()) {
                Report report = ReportFactory.createReport("event");
                report.putField("event", "application_launch_notification");
                report.putField("category", "Application");
                report.putField("action", "Launched");
                int count = NotificationCenter.getInstance(getApplicationContext()).getNotificationCount();
                report.putField("label", String.valueOf(count));
                report.putField("value", String.valueOf(count));
                report.putField("feature", "General");
                report.putField("trigger", "Notification");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                rs.send(report);
            }
        }
    }

    private void clearNotifications(final Intent intent) {
        NotificationCenter.getInstance(getApplicationContext()).clearAll();
    }

    private void sendRedirect(final Intent intent) {
        // Only a PendingIntent extra is fired; a failed send, such as on a cancelled
        // PendingIntent, is logged at debug level and otherwise ignored.
        Parcelable parcelable = intent.getParcelableExtra("mfe.notification.redirect");
        if ((parcelable != null) && (parcelable instanceof PendingIntent)) {
            PendingIntent redirectIntent = (PendingIntent) parcelable;
            try {
                redirectIntent.send();
            } catch (Exception e) {
                if (Logger.isLoggable("NotificationHelperService", 3)) {
                    Logger.debug("NotificationHelperService", "Send: " + parcelable.toString(), e);
                }
            }
        }
    }

    /**
     * Builds the pending intent that routes a notification action to this service.
     */
    public static class NotificationIntentBuilder {
        private final int command;
        /**
         * Integer.MIN_VALUE when built without an id; that value then reaches the action name, the
         * id extra and the cancel extra.
         */
        private final int notificationId;
        private final Context context;
        private Uri targetUri;
        private boolean cancelOnClick = false;
        private CharSequence toastText = null;
        private PendingIntent redirectIntent = null;

        public NotificationIntentBuilder(Context context, int command) {
            this.context = context.getApplicationContext();
            this.command = command;
            this.notificationId = Integer.MIN_VALUE;
        }

        public NotificationIntentBuilder(Context context, int command, int notificationId) {
            this.context = context.getApplicationContext();
            this.command = command;
            this.notificationId = notificationId;
        }

        public NotificationIntentBuilder setRedirectIntent(final PendingIntent intent) {
            this.redirectIntent = intent;
            return this;
        }

        public NotificationIntentBuilder setCancelOnClick() {
            this.cancelOnClick = true;
            return this;
        }

        public NotificationIntentBuilder setToastText(final CharSequence text) {
            this.toastText = text;
            return this;
        }

        public PendingIntent build() {
            Intent intent = IntentFactory.create(context, NotificationHelperService.class);
            // PendingIntents with request code 0 are matched by action, data and component, not by
            // extras. Commands 1 and 2 use a fixed action, so all builds for that command share
            // one PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras with those of the
            // latest build. Other commands put the id in the action, for example mfe.nhs.42, which
            // keeps each notification's intent separate.
            switch (command) {
                case 1:
                    intent.setAction("mfe.nhs.clicked");
                    break;

                case 2:
                    intent.setAction("mfe.nhs.cleared");
                    break;

                default:
                    intent.setAction("mfe.nhs." + String.valueOf(notificationId));
                    break;
            }

            if (targetUri != null) {
                intent.setData(targetUri);
            }

            intent.putExtra("mfe.notification.cmd", command);
            intent.putExtra("mfe.notification.id", notificationId);

            // The redirect is attached only for command 3, the only command whose handler reads
            // it.
            if (3 == command) {
                if (redirectIntent != null) {
                    intent.putExtra("mfe.notification.redirect", redirectIntent);
                }
            }

            // Makes the service cancel this notification id after it has handled the command.
            if (cancelOnClick) {
                intent.putExtra("mfe.notification.cancel", notificationId);
            }

            if (toastText != null) {
                intent.putExtra("mfe.notification.tocast", toastText);
            }

            // From Android 12 on, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
            // is added there; earlier versions use only FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return PendingIntent.getService(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
    }
}
