/*
 * Decides whether a device event (SMS, SD card, app install, contact save, browser launch) should
 * raise a purchase notification, and posts it. Each public notify method checks its feature flags,
 * then showEventNotification applies three gates: the event-notification setting with
 * trial-or-free status, a master interval shared by all events, and a per-event interval.
 * Intervals are read from ConfigManager in seconds and compared with millisecond times kept in
 * DataStorage. When every gate passes, the stored times are updated, and a trial or regular
 * message is built and posted to NotificationCenter with a payment-activity intent. Contact saves
 * arrive through a ContactObserver registered once on the contacts URI, which calls back
 * onContactAdded.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.provider.ContactsContract;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.notificationtray.NotificationContent;
import com.zenrivio.notificationtray.NotificationEntry;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Implements NotificationTrigger only to receive onContactAdded from the contact observer; every
 * other member is static.
 */
public class EventBasedNotification implements NotificationTrigger {
    public static String logTag = "EventBasedNotification";

    /**
     * The enum constant itself is the key DataStorage uses for each per-event time; the lowercase
     * name is only exposed through getEventTypeName.
     */
    public enum EventTypes {
        SMS_RECEIVED("sms_received"),
        SD_CARD_INSERTED("sdcard_inserted"),
        PACKAGE_ADDED("package_added"),
        CONTACT_ADDED("contact_added"),
        BROWSER_LAUNCHED("browser_launched");
        String eventName;
        EventTypes(String eventName) {
            this.eventName = eventName;
        }
        public String getEventTypeName() {
            return this.eventName;
        }
    }

    /**
     * Returns true only when a notification was actually posted; false covers disabled
     * notifications, a license that is neither trial nor free, and intervals not yet elapsed.
     */
    public static boolean showEventNotification(Context context, EventTypes eventType) {
        Logger.debug(logTag, "show notification");
        DataStorage dataStorage = DataStorage.getInstance(context);
        ConfigManager configManager = ConfigManager.getInstance(context);
        if (!dataStorage.isEventNotificationEnabled()  ||
                (!configManager.isTrial() && !configManager.isFree())){
            Logger.debug(logTag, "retruning false for is trial or is free");
            return false;
        }
       //check if the master time interval has passed
        if (passesMasterInterval(context)) {
            Logger.debug(logTag, "Cleared the master event check");
            //check if the event specific time interval has passed
            if (isSpecificEventDue(context, eventType)){
                Logger.debug(logTag, "About to show event based notification");
                // set up config times
                dataStorage.updateMasterEventTime();
                // Updates the stored times that passesMasterInterval and isSpecificEventDue read
                // on later calls, restarting both waits.
                dataStorage.updateEventTime(eventType);
                // Trial wording is used only when the trial-notification flag is also on; a trial
                // without that flag, and every free user, gets the regular wording.
                if (configManager.isTrial() &&  configManager.isTrialNotificationEnabled()) {
                    showTrialNotification(context, eventType);
                }else {
                    showRegularNotification(context, eventType);
                }
                return true;
            }
        }
        return false;
    }


    /**
     * A negative configured interval turns off all event notifications. Example: interval 3600 and
     * stored time T gives true only when now > T + 3,600,000 ms, so a call landing exactly on the
     * boundary still returns false.
     */
    private static boolean passesMasterInterval (Context context){
        DataStorage dataStorage = DataStorage.getInstance(context);
        long currentTime = System.currentTimeMillis();
        ConfigManager configManager = ConfigManager.getInstance(context);
        long masterEventInterval = configManager.getLongConfig(ConfigManager.Configuration.EVENT_BASED_NOTI_INTERVAL_SECS);
        if (masterEventInterval < 0){
            return false;
        }
        long masterEventDate = dataStorage.getMasterEventTime();
        // if the current time is less than master date rollback the dates
        if (currentTime < masterEventDate) {
            // A stored time later than now is treated as a clock that moved backwards: every
            // stored time is rewritten and this event is skipped, so the next notification waits a
            // full interval from the rewrite.
            rollBackEventDates(context);
            return false;
        }
        if (currentTime > (masterEventDate + (masterEventInterval * 1000))){
            return true;
        }
        return false;
    }

    /**
     * Rewrites the master time and then each event's time with the same update calls used after a
     * shown notification.
     */
    private static void rollBackEventDates(Context context) {
        DataStorage dataStorage = DataStorage.getInstance(context);
        Logger.debug(logTag, "Decrementing the date as it is before date");
        dataStorage.updateMasterEventTime();
        for (EventTypes event: EventTypes.values()){
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "Decrementing the specific date as it is before date: " + event.toString());
            }
            dataStorage.updateEventTime(event);
        }
    }

    /**
     * Chooses the interval key that belongs to the event type. Unlike the master check, a stored
     * time later than now simply makes the comparison false here and triggers no rollback.
     */
    private static boolean isSpecificEventDue(Context context, EventTypes eventType){
        ConfigManager configManager = ConfigManager.getInstance(context);
        DataStorage dataStorage = DataStorage.getInstance(context);

        ConfigManager.Configuration configuration = null;
        switch (eventType) {
            case SD_CARD_INSERTED :
                configuration = ConfigManager.Configuration.SD_INSERTION_EVENT_NOTI_INTERVAL_SECS;
                break;
            case SMS_RECEIVED :
                configuration = ConfigManager.Configuration.SMS_RECEIVED_EVENT_NOTI_INTERVAL_SECS;
                break;
            case PACKAGE_ADDED :
                configuration = ConfigManager.Configuration.APP_DOWNLOAD_EVENT_NOTI_INTERVAL_SECS;
                break;
            case CONTACT_ADDED :
                configuration = ConfigManager.Configuration.CONTACT_SAVED_EVENT_NOTI_INTERVAL_SECS;
                break;
            case BROWSER_LAUNCHED :
                configuration = ConfigManager.Configuration.BROWSING_EVENT_NOTI_INTERVAL_SECS;
                break;
            default :
                return false;
        }
        if (null == configuration) return false;
        long currentTime = System.currentTimeMillis();
        long specificEventInterval = configManager.getLongConfig(configuration);
        // A negative interval disables only this event type; the other types are still governed by
        // their own keys.
        if (specificEventInterval < 0) return false;
        long specificEventDate = dataStorage.getEventTime(eventType);
        // Same seconds-to-milliseconds comparison as the master check: it is due only strictly
        // after the stored time plus the interval.
        if (currentTime > (specificEventDate + (specificEventInterval * 1000))){
            Logger.debug(logTag, "Returning true for specific event");
            return true;
        }
        return false;
    }

    /**
     * Package-added text is filled with the company name and the product name, browser-launched
     * text with the product name only, and the other events use plain string resources.
     */
    private static void showRegularNotification(Context context, EventTypes eventType) {
        DataStorage dataStorage = DataStorage.getInstance(context.getApplicationContext());
        String secureBrowserName = dataStorage.getProductName();
        String message = "";
        switch (eventType){
            case SD_CARD_INSERTED :
                message = context.getResources().getString(R.string.ws_sdcard_event_notification);
                break;
            case PACKAGE_ADDED:
                String companyName = context.getResources().getString(R.string.company_name);
                message = StringFormatter.format(context.getResources().getString(R.string.ws_package_added_event_notification), new String[] {companyName, secureBrowserName});
                break;
            case SMS_RECEIVED:
                message = context.getResources().getString(R.string.ws_sms_event_notification);
                break;
            case BROWSER_LAUNCHED:
                message = StringFormatter.format(context.getResources().getString(R.string.ws_browser_event_notification), new String[] {secureBrowserName});
                break;
            case CONTACT_ADDED:
                message = context.getResources().getString(R.string.ws_contact_event_notification);
                break;
            default :
                // An unmatched type still posts a notification, with an empty body.
                message = "";

        }
        postBuyNotification(context, message);
    }

    /**
     * Mirrors showRegularNotification with the trial strings; here the package-added text takes
     * only the product name.
     */
    private static void showTrialNotification(Context context, EventTypes eventType) {
        DataStorage dataStorage = DataStorage.getInstance(context.getApplicationContext());
        String secureBrowserName = dataStorage.getProductName();
        String message = "";
        switch (eventType){
            case SD_CARD_INSERTED :
                message = context.getResources().getString(R.string.ws_sdcard_event_trial_notification);
                break;
            case PACKAGE_ADDED:
                message = StringFormatter.format(context.getResources().getString(R.string.ws_package_added_event_trial_notification), new String[] {secureBrowserName});
                break;
            case SMS_RECEIVED:
                message = context.getResources().getString(R.string.ws_sms_event_trial_notification);
                break;
            case BROWSER_LAUNCHED:
                message = StringFormatter.format(context.getResources().getString(R.string.ws_browser_event_trial_notification), new String[] {secureBrowserName});
                break;
            case CONTACT_ADDED:
                message = context.getResources().getString(R.string.ws_contact_event_trial_notification);
                break;
            default :
                message = "";
        }
        postBuyNotification(context, message);
    }


    /**
     * The buy-button text, filled with the product name, serves as both ticker and title, and the
     * event message becomes the body.
     */
    private static void postBuyNotification(Context context, String message) {
        DataStorage dataStorage = DataStorage.getInstance(context);
        int statusBarImageId = R.drawable.ic_as_ntf;
       String statusBarMessage = StringFormatter.format(context.getString(R.string.buy_button), new String[] {dataStorage.getProductName()});
       NotificationEntry ne = new NotificationEntry();
       ne.priority = context.getResources().getInteger(R.integer.ws_ntf_buy_prior);
       ne.tickerText = statusBarMessage;
       ne.content = new NotificationContent(statusBarImageId, statusBarMessage, message);
       // From Android 12 (API S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
       // added there. Request code 0 with FLAG_UPDATE_CURRENT makes every post reuse and refresh
       // the same PendingIntent.
       if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
           ne.contentIntent = PendingIntent.getActivity(context, 0, QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_BUY.getIntentObj(context), PendingIntent.FLAG_IMMUTABLE
                   | PendingIntent.FLAG_UPDATE_CURRENT);
       } else {
           ne.contentIntent = PendingIntent.getActivity(context, 0, QuaveVexIntents.SHOW_PAYMENT_ACTIVITY_BUY.getIntentObj(context), PendingIntent.FLAG_UPDATE_CURRENT);
       }
       NotificationCenter nc = NotificationCenter.getInstance(context);
       nc.post(ne);
	}

    public static boolean notifySdCardInserted(Context context) {
        // Each notify method first checks its own component or feature flag with update type 0x3
        // and returns false without touching any stored times when the flag is off.
        if (MSSComponentConfig.EVSM.isEnabled(context, 0x3)){
            return showEventNotification(context, EventTypes.SD_CARD_INSERTED);
        }
        return false;
    }

    public static boolean notifyPackageAdded(Context context) {
        Logger.debug(logTag, "package added");
        if (MSSComponentConfig.EAppAlert.isEnabled(context, 0x3)){
            return showEventNotification(context, EventTypes.PACKAGE_ADDED);
        }
        return false;
    }

    public static boolean notifySmsReceived(Context context) {
        // SMS events require both the backup-data menu entry and SMS backup to be enabled.
        if (isSmsBackupEnabled(context, 0x3)){
            return showEventNotification(context, EventTypes.SMS_RECEIVED);
        }
        return false;
    }

    private static boolean isSmsBackupEnabled(Context context, int updateType) {
        return WSFeatureConfig.EMainMenu_BackupData.isEnabled(context, updateType) &&
                WSFeatureConfig.EBackup_Sms.isEnabled(context, updateType);
    }

    private static boolean isContactsBackupEnabled(Context context, int updateType) {
        return WSFeatureConfig.EMainMenu_BackupData.isEnabled(context, updateType) &&
                WSFeatureConfig.EBackup_Contacts.isEnabled(context, updateType);
    }

    public static boolean notifyBrowserLaunched(Context context) {
        if (MSSComponentConfig.ESiteAdvisor.isEnabled(context, 0x3)){
            return showEventNotification(context, EventTypes.BROWSER_LAUNCHED);
        }
        return false;
    }

    /**
     * Process-wide guard against registering a second observer; it is set only after a successful
     * registration, so calls made while the conditions fail are retried on the next call.
     */
    private static boolean observerRegistered = false;

    public static void registerContactObserver(Context context) {
        if (observerRegistered) {
            return;
        }
        DataStorage dataStorage = DataStorage.getInstance(context);
        ConfigManager configManager = ConfigManager.getInstance(context);

        // Repeats the license and setting gate of showEventNotification, and also requires
        // contacts backup and a non-negative contact interval, so no observer is registered when
        // contact notifications could never fire.
        if (dataStorage.isEventNotificationEnabled() &&
                (configManager.isTrial() || configManager.isFree()) &&
                WSFeatureConfig.EBackup_Contacts.isEnabled(context) &&
                configManager.getLongConfig(ConfigManager.Configuration.CONTACT_SAVED_EVENT_NOTI_INTERVAL_SECS) >= 0)  {
            Logger.debug(logTag, "watchContactAddition - registerContentObserver added ");
            // Passing true also reports changes on URIs below the contacts URI; a new instance
            // serves as the callback target because onContactAdded is an instance method.
            context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                        true,
                        new ContactObserver(context, new EventBasedNotification()));
            observerRegistered = true;
        }
    }

    public static boolean notifyContactAdded(Context context) {
        Logger.debug(logTag, "contact added");
        // Contact events require both the backup-data menu entry and contacts backup, checked with
        // update type 0x3, unlike the single-argument check used at registration.
        if (isContactsBackupEnabled(context, 0x3)) {
            return showEventNotification(context, EventTypes.CONTACT_ADDED);
        }
        return false;
    }
    @Override
    public void onContactAdded(Context context) {
        // The result is dropped; the observer only needs the attempt to be made.
        notifyContactAdded(context);
    }
}
