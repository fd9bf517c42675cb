package com.renratro.android.app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.common.service.beans.ServerActionBean;
import com.renratro.android.util.locator.ServiceLocator;

/**
 * The program's start-up helpers: the start counter, the device identifier, the components it
 * turns on and off, and the account calls it starts.
 */
public final class ActionCounter
{
    /** Set while ZeroActivity waits for the next activity to launch. */
    public static boolean launchPending;
    private static final java.util.Set<String> actionsInProgress = new java.util.HashSet<String>();

    private ActionCounter()
    {
    }

    private static SharedPreferences prefs(Context context)
    {
        return context.getApplicationContext().getSharedPreferences("action_counter", Context.MODE_PRIVATE);
    }

    public static int getActionCount(Context context)
    {
        return prefs(context).getInt("action_count", 0);
    }

    /** Clears every counter. */
    public static void resetCounters(Context context)
    {
        prefs(context).edit().clear().apply();
    }

    public static void resetActionCount(Context context)
    {
        prefs(context).edit().putInt("action_count", 0).apply();
    }

    /** The subscriber's phone number as the SIM gives it; null when it gives none. */
    public static String getSubscriberInfo(Context context)
    {
        try
        {
            android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = telephony == null ? null : telephony.getLine1Number();
            return number == null || number.length() == 0 ? null : number;
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    public static void incrementActionCount(Context context)
    {
        prefs(context).edit().putInt("action_count", getActionCount(context) + 1).apply();
    }

    /** The phone number changed: the property exchange reports the new one. */
    public static void onPhoneNumberChanged(Context context)
    {
        performPropertyExchange(context);
    }

    /** The action is no longer in progress. */
    public static synchronized void actionCompleted(String action)
    {
        actionsInProgress.remove(action);
    }

    public static String getAppVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    public static String getDeviceIdentifier(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void enableComponent(Context context, String className)
    {
        setComponentState(context, className, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /** The component's enabled state as the package manager holds it (0 default, 1 on, 2 off). */
    public static int getAdminStatus(Context context, Class<?> component)
    {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, component));
    }

    public static void enableReceiver(Context context, String className)
    {
        enableComponent(context, className);
    }

    public static void disableComponent(Context context, String className)
    {
        setComponentState(context, className, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setComponentState(Context context, String className, int state)
    {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, className), state,
                PackageManager.DONT_KILL_APP);
    }

    /** Starts the property exchange service (the one the manifest gives the action). */
    public static void performPropertyExchange(Context context)
    {
        context.startService(new Intent(Actions.ACTION_PROPERTY_EXCHANGE).setPackage(context.getPackageName()));
    }

    /** The account the server registered this device under; null before registration. */
    public static String getRegisteredAccount(Context context)
    {
        return com.renratro.android.app.settings.AppSettings.getInstance(context).getAccountIdentifier();
    }

    /** Starts the server action service (registered as ServerActionBean) to fetch the server's actions. */
    public static void pollActionQueue(Context context)
    {
        Class<?> service = ServiceLocator.getInstance().getImplClass(ServerActionBean.class);
        if (service != null)
        {
            context.startService(new Intent(context, service));
        }
    }

    /** Starts the server action service (registered as ServerActionBean) for a genesis poll. */
    public static void pollGenesis(Context context)
    {
        Class<?> service = ServiceLocator.getInstance().getImplClass(ServerActionBean.class);
        if (service != null)
        {
            context.startService(new Intent(context, service).putExtra("genesis", true));
        }
    }

    public static void performAutoProvision(Context context)
    {
        context.startService(new Intent().setClassName(context, "com.renratro.android.common.service.AutoProvisionService"));
    }
    private static final java.util.Map<String, Integer> actionCounts = new java.util.HashMap<String, Integer>();

    /** Counts an action started (count times); it stays in progress until completed. */
    public static synchronized void increment(Context context, String action, int count)
    {
        Integer started = actionCounts.get(action);
        actionCounts.put(action, (started == null ? 0 : started) + count);
        actionsInProgress.add(action);
    }

    /** A run of the action ends: it is no longer in progress. */
    public static void trigger(String action)
    {
        actionCompleted(action);
    }

    /**
     * The device's number differs from the number the program holds (neither unknown). The flags
     * are the device state the caller holds.
     */
    public static boolean hasPhoneNumberChanged(Context context, String storedNumber, int flags)
    {
        String current = getSubscriberInfo(context);
        return current != null && storedNumber != null && storedNumber.length() > 0 && !current.equals(storedNumber);
    }

    /** Tells the user of an error, as a notification (the title defaults to the app's name). */
    public static void notifyError(Context context, String title, String message)
    {
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || message == null || message.length() == 0)
        {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= 26)
        {
            manager.createNotificationChannel(new android.app.NotificationChannel("errors", "Errors",
                    android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        android.app.Notification.Builder builder = android.os.Build.VERSION.SDK_INT >= 26
                ? new android.app.Notification.Builder(context, "errors") : new android.app.Notification.Builder(context);
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title != null ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message);
        manager.notify("error".hashCode(), builder.build());
    }

    /**
     * Device state bits, as the lock screens set and clear them: 1 locked, 2 lock pending,
     * 0x1000 natively locked (lost mode, the secure lock), 0x10 data wiped (restore offered).
     */
    public static boolean isLockPending(int state)
    {
        return (state & 2) != 0;
    }

    public static boolean isLocked(int state)
    {
        return (state & 1) != 0;
    }

    public static boolean isLostMode(int state)
    {
        return (state & 0x1000) != 0;
    }
    /** The network is back for a forced update check. */
    public static void startForceUpdate(Context context)
    {
        com.renratro.android.app.helpers.AppUpdateChecker.checkForUpdate(context, true);
    }

    /** The network is back after the app was upgraded: the server is told the new version. */
    public static void startAppUpgradeUpdate(Context context)
    {
        com.renratro.android.app.helpers.AppUpdateChecker.checkForUpdate(context, false);
    }
    /** The network is back for the property exchange that waited for it (pending flag 16). */
    public static void startMessageSender(Context context)
    {
        performPropertyExchange(context);
    }

    /**
     * The network is back for the push registration that was reset (pending flag 4096, set by the
     * auto-provisioning's resetGcmRegistration): a new registration is asked for.
     */
    public static void startQrCodeAssist(Context context)
    {
        com.renratro.android.app.helpers.AppUpdateChecker.resetRegistration(context, true);
    }

    /** Natively locked (the secure lock or the lock message screen): bit 0x1000. */
    public static boolean isSecured(int state)
    {
        return isLostMode(state);
    }

    /** Any lock holds the device. */
    public static boolean isLockActive(int state)
    {
        return isLocked(state) || isSecured(state);
    }

    /** A lock service ran or stopped: the action counted under that name is done. */
    public static void trackEvent(String action)
    {
        actionCompleted(action);
    }

    /** Forgets the count of the actions run under the name. */
    public static synchronized void clearCount(Context context, String action)
    {
        actionCounts.remove(action);
        actionsInProgress.remove(action);
    }

    /** No restore follows the wipe any more: the data-wiped bit is cleared. */
    public static void clearRestoreWipeInfo(Context context)
    {
        com.renratro.android.app.settings.AppSettings.getInstance(context).clearActionFlag(0x10);
    }

    /** After an unlock the server is told the new lock state. */
    public static void handleUnlock(Context context)
    {
        performPropertyExchange(context);
    }

    private static final java.util.Map<String, com.renratro.android.psscore.utils.power.WakeLock> wakeLocks =
            new java.util.HashMap<String, com.renratro.android.psscore.utils.power.WakeLock>();

    /** Holds a wake lock of the given kind (PowerManager flags) under the name until released. */
    public static synchronized void acquire(Context context, String name, int wakeFlags)
    {
        com.renratro.android.psscore.utils.power.WakeLock lock = wakeLocks.get(name);
        if (lock == null)
        {
            lock = new com.renratro.android.psscore.utils.power.WakeLock(
                    (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE), wakeFlags, name);
            wakeLocks.put(name, lock);
        }
        lock.acquire();
    }

    public static synchronized void release(String name)
    {
        com.renratro.android.psscore.utils.power.WakeLock lock = wakeLocks.get(name);
        if (lock != null && lock.isHeld())
        {
            lock.release();
        }
    }

    /** The app forgets its account and settings (a wipe with the application reset). */
    public static void resetApplication(Context context)
    {
        com.renratro.android.app.settings.AppSettings.getInstance(context).resetPreferences();
        resetCounters(context);
    }

    /** Sets a named counter (the acks waiting to be sent, ...). */
    public static void setCounter(Context context, String name, int value)
    {
        prefs(context).edit().putInt(name, value).apply();
    }

    /** The device's root status changed: the server is told by the property exchange. */
    public static void onRootStatusChanged(Context context)
    {
        performPropertyExchange(context);
    }

    /** This app's version code (0 when unknown). */
    public static int getVersionCode(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    /** The id of the cell the device is in; -1 when unknown. */
    public static int getCellId(Context context)
    {
        try
        {
            android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            android.telephony.CellLocation cell = telephony == null ? null : telephony.getCellLocation();
            return cell instanceof android.telephony.gsm.GsmCellLocation ? ((android.telephony.gsm.GsmCellLocation) cell).getCid() : -1;
        }
        catch (SecurityException e)
        {
            return -1;
        }
    }

    public static boolean isGpsProviderEnabled(Context context)
    {
        return isProviderEnabled(context, android.location.LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkProviderEnabled(Context context)
    {
        return isProviderEnabled(context, android.location.LocationManager.NETWORK_PROVIDER);
    }

    private static boolean isProviderEnabled(Context context, String provider)
    {
        android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(provider);
    }

    /** Drops the enabled or disabled state an earlier version set for the component: the manifest's applies. */
    public static void removeComponent(Context context, String className)
    {
        setComponentState(context, className, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }

    /** A new locate cycle: the locates started are counted from none again. */
    public static void resetLocateCycle(Context context)
    {
        clearCount(context, Actions.LOCATION_COUNTER);
    }

    /** The server dropped the locate: its kept state is forgotten. */
    public static void resetLocateState(Context context)
    {
        com.renratro.android.app.settings.LocateSettings.getInstance(context).clearLocateState();
    }

    /** The service that sends the acknowledgements (by class name). */
    public static void setAckServiceName(Context context, String name)
    {
        prefs(context).edit().putString("ack_service_name", name).apply();
    }

    /** Counts an action started for the service that runs it; it stays pending until completed. */
    public static void setPendingAction(Context context, String action, int count)
    {
        increment(context, action, count);
    }

    /** While a locate asked by text message runs the device stays awake. */
    public static boolean startSmsTracking(Context context)
    {
        acquire(context, "sms_tracking", android.os.PowerManager.PARTIAL_WAKE_LOCK);
        return true;
    }

    public static void stopSmsTracking(Context context)
    {
        release("sms_tracking");
    }

    /** A lock is in force or waiting to start (device state bits 1 and 2). */
    public static boolean isActionInProgress(int state)
    {
        return isLocked(state) || isLockPending(state);
    }

    /** Starts the command service of that class name. */
    public static void queueCommand(Context context, String className)
    {
        context.startService(new Intent().setClassName(context, className));
    }

    /** Polls the server's action queue again every report interval (configuration "Mobile_ReportFrequency"). */
    public static void schedulePolling(Context context)
    {
        Class<?> service = ServiceLocator.getInstance().getImplClass(ServerActionBean.class);
        if (service != null)
        {
            long interval = com.renratro.psscore.utils.ConfigurationManager.getInstance().get("Mobile_ReportFrequency", Long.class,
                    android.app.AlarmManager.INTERVAL_HALF_DAY);
            com.renratro.android.util.alarm.AlarmScheduler.schedule(context, new Intent(context, service),
                    System.currentTimeMillis() + interval, interval, true);
        }
    }

    /** The tag a silent provisioning is sent under: the path prefix and the device model. */
    public static String buildTag(String pathPrefix, String model)
    {
        return pathPrefix + model;
    }

    /** A set-up device the server has not provisioned yet; the tag is kept for the request. */
    public static boolean requiresSilentProvision(Context context, String tag)
    {
        com.renratro.android.app.settings.AppSettings settings = com.renratro.android.app.settings.AppSettings.getInstance(context);
        settings.setString("provision_tag", tag);
        return settings.isRegistered() && !settings.isProvisioned();
    }

    /** Starts the backup service (an automatic backup). */
    public static void startSyncService(Context context)
    {
        com.renratro.android.sync.util.SyncStatus2.startSync(context);
    }
}
