package com.renratro.android.app.constants;

/**
 * Intent actions that the legacy program sends to its own receivers and services (each is
 * declared with its receiver in src/legacy/AndroidManifest.xml where a manifest entry needs it).
 */
public final class Actions
{
    public static final String ACK_SERVICE_ACTION = "com.renratro.android.intent.action.ACK_SERVICE_ACTION";
    public static final String ACTION_ADMIN_SYNC = "com.renratro.android.intent.action.ACTION_ADMIN_SYNC";
    public static final String ACTION_ALARM_ONE = "com.renratro.android.intent.action.ACTION_ALARM_ONE";
    public static final String ACTION_ALARM_TWO = "com.renratro.android.intent.action.ACTION_ALARM_TWO";
    public static final String ACTION_APPLICATION_RESET = "com.renratro.android.intent.action.ACTION_APPLICATION_RESET";
    public static final String ACTION_APP_CREATED = "com.renratro.android.intent.action.ACTION_APP_CREATED";
    public static final String ACTION_AUTH_TOKEN_RECEIVED = "com.renratro.android.intent.action.ACTION_AUTH_TOKEN_RECEIVED";
    public static final String ACTION_AUTH_TOKEN_STORED = "com.renratro.android.intent.action.ACTION_AUTH_TOKEN_STORED";
    public static final String ACTION_BACKUP = "com.renratro.android.intent.action.ACTION_BACKUP";
    public static final String ACTION_BATTERY_CHANGED_ALT = "com.renratro.android.intent.action.ACTION_BATTERY_CHANGED_ALT";
    public static final String ACTION_BATTERY_CHANGED_START = "com.renratro.android.intent.action.ACTION_BATTERY_CHANGED_START";
    public static final String ACTION_CATALOG_APPS = "com.renratro.android.intent.action.ACTION_CATALOG_APPS";
    public static final String ACTION_CATALOG_PROGRESS = "com.renratro.android.intent.action.ACTION_CATALOG_PROGRESS";
    public static final String ACTION_DEVICE = "com.renratro.android.intent.action.ACTION_DEVICE";
    public static final String ACTION_DEVICE_TIMER = "com.renratro.android.intent.action.ACTION_DEVICE_TIMER";
    public static final String ACTION_NETWORK_CHECK = "com.renratro.android.intent.action.ACTION_NETWORK_CHECK";
    public static final String ACTION_PROACTIVE = "com.renratro.android.intent.action.ACTION_PROACTIVE";
    public static final String ACTION_PROACTIVE_START = "com.renratro.android.intent.action.ACTION_PROACTIVE_START";
    public static final String ACTION_PROACTIVE_STOP = "com.renratro.android.intent.action.ACTION_PROACTIVE_STOP";
    public static final String ACTION_PROPERTY_EXCHANGE = "com.renratro.android.intent.action.ACTION_PROPERTY_EXCHANGE";
    public static final String ACTION_REFRESH = "com.renratro.android.intent.action.ACTION_REFRESH";
    public static final String ACTION_REPORT = "com.renratro.android.intent.action.ACTION_REPORT";
    public static final String ACTION_REPORTS_PREFIX = "com.renratro.android.intent.action.ACTION_REPORTS_PREFIX";
    public static final String ACTION_RETRY = "com.renratro.android.intent.action.ACTION_RETRY";
    public static final String ACTION_RETRY_ALARM = "com.renratro.android.intent.action.ACTION_RETRY_ALARM";
    public static final String ACTION_SEND_ACKS = "com.renratro.android.intent.action.ACTION_SEND_ACKS";
    public static final String ACTION_SESSION_START = "com.renratro.android.intent.action.ACTION_SESSION_START";
    public static final String ACTION_SMS_ACK = "com.renratro.android.intent.action.ACTION_SMS_ACK";
    public static final String ACTION_STOP_ALARM = "com.renratro.android.intent.action.ACTION_STOP_ALARM";
    public static final String ACTION_SYNC_CHARGING_CHANGED = "com.renratro.android.intent.action.ACTION_SYNC_CHARGING_CHANGED";
    // The same broadcast as SYNC_COMPLETE (the backup service sends it with its "witherrors" extra).
    public static final String ACTION_SYNC_COMPLETE = "com.renratro.android.intent.action.SYNC_COMPLETE";
    public static final String ACTION_SYNC_PENDING = "com.renratro.android.intent.action.ACTION_SYNC_PENDING";
    public static final String ACTION_UNINSTALL_THREAT = "com.renratro.android.intent.action.ACTION_UNINSTALL_THREAT";
    public static final String ACTION_WIPE = "com.renratro.android.intent.action.ACTION_WIPE";
    public static final String ALARM = "com.renratro.android.intent.action.ALARM";
    public static final String ANDROID_SERVICE_ADD_STICKY_NOTIFICATION_ACTION = "com.renratro.android.intent.action.ANDROID_SERVICE_ADD_STICKY_NOTIFICATION_ACTION";
    public static final String ANDROID_SERVICE_INIT_ACTION = "com.renratro.android.intent.action.ANDROID_SERVICE_INIT_ACTION";
    public static final String ANDROID_SERVICE_QUERY_ALL_REPORTS_ACTION = "com.renratro.android.intent.action.ANDROID_SERVICE_QUERY_ALL_REPORTS_ACTION";
    public static final String ANDROID_SERVICE_QUERY_REPORTS = "com.renratro.android.intent.action.ANDROID_SERVICE_QUERY_REPORTS";
    public static final String ANDROID_SERVICE_REMOVE_STICKY_NOTIFICATION_ACTION = "com.renratro.android.intent.action.ANDROID_SERVICE_REMOVE_STICKY_NOTIFICATION_ACTION";
    public static final String ANDROID_SERVICE_START_SCREENSHOT_SERVICE_ACTION = "com.renratro.android.intent.action.ANDROID_SERVICE_START_SCREENSHOT_SERVICE_ACTION";
    public static final String AUTH_TOKEN = ACTION_AUTH_TOKEN_RECEIVED;
    public static final String AUTH_TOKEN_RECEIVED = ACTION_AUTH_TOKEN_RECEIVED;
    public static final String AUTO_SYNC_SETTINGS_CHANGED = "com.renratro.android.intent.action.AUTO_SYNC_SETTINGS_CHANGED";
    public static final String CONNECTION_TYPE_CHANGED = "com.renratro.android.intent.action.CONNECTION_TYPE_CHANGED";
    public static final String CONTACTS_SYNC = "com.renratro.android.intent.action.CONTACTS_SYNC";
    public static final String COUNTER_PHONE_NUMBER = "com.renratro.android.intent.action.COUNTER_PHONE_NUMBER";
    public static final String COUNTER_PROPERTY_EXCHANGE = "com.renratro.android.intent.action.COUNTER_PROPERTY_EXCHANGE";
    public static final String COUNTER_SMS_ACK = "com.renratro.android.intent.action.COUNTER_SMS_ACK";
    public static final String GCM_REGISTERED = "com.renratro.android.intent.action.GCM_REGISTERED";
    public static final String GCM_REGISTRATION = GCM_REGISTERED;
    public static final String GCM_RETRY = "com.renratro.android.intent.action.GCM_RETRY";
    public static final String HEALTH_SCAN = "com.renratro.android.intent.action.HEALTH_SCAN";
    public static final String LOCATE_RESULT = "com.renratro.android.intent.action.LOCATE_RESULT";
    public static final String LOCATION_COUNTER = "com.renratro.android.intent.action.LOCATION_COUNTER";
    public static final String LOCK_SERVICE_STOPPED = "com.renratro.android.intent.action.LOCK_SERVICE_STOPPED";
    public static final String OPERATION_FAILED = "com.renratro.android.intent.action.OPERATION_FAILED";
    public static final String PENDING_ACKS = "com.renratro.android.intent.action.PENDING_ACKS";
    public static final String PHONE_NUMBER_CHANGE = "com.renratro.android.intent.action.PHONE_NUMBER_CHANGE";
    public static final String PROCESS_MESSAGES = "com.renratro.android.intent.action.PROCESS_MESSAGES";
    public static final String PROPERTY_EXCHANGE_SYNC_ACTION = "com.renratro.android.intent.action.PROPERTY_EXCHANGE_SYNC_ACTION";
    public static final String PROPERTY_SERVICE_ACTION = "com.renratro.android.intent.action.PROPERTY_SERVICE_ACTION";
    public static final String QUERY_REPORTS = "com.renratro.android.intent.action.QUERY_REPORTS";
    public static final String RESET_AFTER_SYNC = "com.renratro.android.intent.action.RESET_AFTER_SYNC";
    public static final String RESTORE_FINISHED = "com.renratro.android.intent.action.RESTORE_FINISHED";
    public static final String SERVER_ACTION_ACK = "com.renratro.android.intent.action.SERVER_ACTION_ACK";
    public static final String SMS_ACK = "com.renratro.android.intent.action.SMS_ACK";
    public static final String SMS_ACK_COUNTER = "com.renratro.android.intent.action.SMS_ACK_COUNTER";
    public static final String SMS_ACK_RETRY = "com.renratro.android.intent.action.SMS_ACK_RETRY";
    public static final String SNAPSHOT_ACTION = "com.renratro.android.intent.action.SNAPSHOT_ACTION";
    public static final String STORAGE_SCAN_COMPLETE = "com.renratro.android.intent.action.STORAGE_SCAN_COMPLETE";
    public static final String STORAGE_SCAN_FINISHED = "com.renratro.android.intent.action.STORAGE_SCAN_FINISHED";
    public static final String STORAGE_SCAN_PROGRESS = "com.renratro.android.intent.action.STORAGE_SCAN_PROGRESS";
    public static final String SYNC_CANCELLED = "com.renratro.android.intent.action.SYNC_CANCELLED";
    public static final String SYNC_CANCELLED_ACTION = "com.renratro.android.intent.action.SYNC_CANCELLED_ACTION";
    public static final String SYNC_COMPLETE = "com.renratro.android.intent.action.SYNC_COMPLETE";
    public static final String SYNC_RESUME_ACTION = "com.renratro.android.intent.action.SYNC_RESUME_ACTION";
    public static final String SYNC_SERVICE_DESTROYED = "com.renratro.android.intent.action.SYNC_SERVICE_DESTROYED";
    public static final String SYNC_STARTED = "com.renratro.android.intent.action.SYNC_STARTED";
    public static final String SYNC_SUCCESS_ACK = "com.renratro.android.intent.action.SYNC_SUCCESS_ACK";
    public static final String UNLOCK = "com.renratro.android.intent.action.UNLOCK";
    public static final String UNLOCK_DEVICE = "com.renratro.android.intent.action.UNLOCK_DEVICE";
    public static final String WIPE_FINISHED = "com.renratro.android.intent.action.WIPE_FINISHED";

    private Actions()
    {
    }
}
