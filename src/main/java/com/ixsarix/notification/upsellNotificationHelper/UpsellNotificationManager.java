/*
 * Runs a staged, recurring upsell notification schedule and tells registered observers when the
 * upsell is shown or hidden. Stage definitions come from configuration JSON parsed with Gson, and
 * the schedule's progress is kept as string values in one private SharedPreferences file, so it
 * survives process restarts. Scheduling starts with scheduleFirstUpsellNotification, which loads
 * stage 0 through saveCurrentStageState and then calls schedule. Each later step comes through
 * scheduleNextUpsellNotification or a reschedule method and arms AlarmManager broadcasts that show
 * or hide the notification. When no stage is left, schedulingDone sets a flag that makes later
 * scheduling calls do nothing.
 */
package com.ixsarix.notification.upsellNotificationHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.DateFormatUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class UpsellNotificationManager {
    public static final String KEY_MESSAGE_COUNTER = "msgCounter";

    /**
     * Values passed to rescheduleUpsellNotification; mAction is compared with ACTION_TIME_CHANGED
     * to decide whether a hide alarm is armed and how a time inside the window is handled.
     */
    public static final int ACTION_TIME_CHANGED = 0;
    public static final int ACTION_TIMEZONE_CHANGED = 1;

    private static final String TAG = "UpsellNotificationManager";

    // whole class is implemented as a singleton
    private static volatile UpsellNotificationManager mInstance = null;

    /**
     * Holds the application context of the first caller to getInstance, so the singleton keeps no
     * reference to an Activity.
     */
    private Context mContext;
    /**
     * Set by scheduleFirstUpsellNotification and scheduleNextUpsellNotification, then read by
     * calculateTimeDelay and schedule; it is not persisted, so it resets to 0 when the process
     * restarts.
     */
    private int mAction;
    /**
     * Guarded by synchronizing on the list itself; notifications iterate over a copy rather than
     * the list.
     */
    private LinkedList<UpsellNotificationObserver> mObservers = new LinkedList<UpsellNotificationObserver>();

    /**
     * Every value in this file is stored as a string, and the typed getters and setters below
     * convert on each access.
     */
    private static final String PREFERENCES_UPSELL_STAGES = "pref_upsell_notification";
    private static final String KEY_UPSELL_BAR_SHOW_FLAG = "upsell_bar_show_flag";
    private static final String KEY_CURRENT_UPSELL_MSG = "displayed_upsell_message";
    private static final String KEY_ACTION_CONSUMED_FLAG = "notification_action_consumed_flag";

    private static final String KEY_NEXT_SHOW_TIME = "next_notification_show_time";
    private static final String KEY_FIRST_STAGE_FLAG = "upsell_first_stage_temp";
    private static final String KEY_UPSELL_CURRENT_STAGE = "upsell_current_stage";
    private static final String KEY_CURRENT_PASSIVE_DAYS = "upsell_passive_days";
    private static final String KEY_CURRENT_DAYS_INTERVAL = "upsell_days_interval";
    private static final String KEY_CURRENT_START_TIME = "upsell_start_time";
    private static final String KEY_PREVIOUS_END_TIME = "upsell_prev_end_time";
    private static final String KEY_PREVIOUS_START_TIME = "upsell_prev_start_time";
    private static final String KEY_CURRENT_END_TIME = "upsell_end_time";
    private static final String KEY_CURRENT_INSTANCE_COUNT = "upsell_current_count";
    private static final String KEY_MAX_INSTANCE_COUNT = "upsell_max_count";
    private static final String KEY_CURRENT_HIDE_TIME = "current_notification_hide_time";
    private static final String KEY_ALL_STAGES_OVER_FLAG = "upsell_over_flag";

    /**
     * The two request codes differ, so the show alarm and the hide alarm are separate
     * PendingIntents and rescheduling one does not replace the other.
     */
    private static final int SHOW_NOTIFICATION_REQ_UNIQUE = 101;
    private static final int HIDE_NOTIFICATION_REQ_UNIQUE = 102;

    /**
     * schedule returns 0 or NOTHING_TO_SCHEDULE; SCHEDULE_FIRST_NOTIFICATION is only stored in
     * mAction.
     */
    private static final int SCHEDULE_NEXT_NOTIFICATION = 0;
    private static final int SCHEDULE_FIRST_NOTIFICATION = 1;
    private static final int NOTHING_TO_SCHEDULE = -1;
    /**
     * Equals 86,400,000, which fits in an int; it is always multiplied by long day counts, so
     * those products are computed as long.
     */
    private static final int DAY_MILLI_SECONDS = 1000 * 60 * 60 * 24;

    private UpsellNotificationManager() {
    }

    /**
     * Uses double-checked locking on the volatile field. The context is taken only once, so a ctx
     * passed to a later call is ignored.
     */
    public static UpsellNotificationManager getInstance(Context ctx) {
        if (mInstance == null) {
            synchronized (UpsellNotificationManager.class) {
                if (mInstance == null) {
                    mInstance = new UpsellNotificationManager();
                }
            }
        }
        if(null == mInstance.mContext) {
            mInstance.mContext = ctx.getApplicationContext();
        }
        return mInstance;
    }
    
    /**
     * commit writes synchronously, so a following getter on any thread sees the new value.
     */
    private void setStringPolicy(String key, String value) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_UPSELL_STAGES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putString(key, value);
        editor.commit();
    }
    
    /**
     * Returns defValue when the key is absent, so a key that was never written reads as the
     * caller's default.
     */
    private String getStringPolicy(String key, String defValue) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_UPSELL_STAGES, Context.MODE_PRIVATE);
        if(prefs.contains(key)) {
            return prefs.getString(key, defValue);
        } else {
            return defValue;
        }
    }
    
    public void setBooleanPolicy(String key, boolean value) {
        setStringPolicy(key, (value ? "true" : "false"));
    }
    
    public void setLongolicy(String key, long value) {
        setStringPolicy(key, String.valueOf(value));
    }
    
    public void setIntegerPolicy(String key, int value) {
        setStringPolicy(key, String.valueOf(value));
    }
    
    /**
     * Any stored text other than "true" (in any case) reads as false.
     */
    public boolean getBooleanPolicy(String key, boolean defValue) {
        return (getStringPolicy(key, (defValue ? "true" : "false"))).equalsIgnoreCase("true");
    }
    
    /**
     * An unparsable stored value is logged and the default returned instead of throwing;
     * getIntegerPolicy below does the same for ints.
     */
    public long getLongPolicy(String key, long defValue) {
        String strVal = getStringPolicy(key, String.valueOf(defValue));
        try {
            return Long.valueOf(strVal);
        }catch(Exception ex) {
            if(Logger.isLoggable(TAG, Log.ERROR)) Logger.e(TAG, "error in parsing long pref value "+key, ex);
        }
        return defValue;
    }

    public int getIntegerPolicy(String key, int defValue) {
        String strVal = getStringPolicy(key, String.valueOf(defValue));
        try {
            return Integer.valueOf(strVal);
        }catch(Exception ex) {
            if(Logger.isLoggable(TAG, Log.ERROR)) Logger.e(TAG, "error in parsing int pref value "+key, ex);
        }
        return defValue;
    }
    
    /**
     * Falls back to the default stages JSON when the configured JSON fails to parse, and returns
     * null if that also fails.
     */
    private UpsellNotificationStageHolder getUpsellNotificationStages() {
        String jsonData = ConfigManager.getInstance(mContext).getUpsellStagesJson();
        Gson gson = new Gson();
        UpsellNotificationStageHolder stageHolder = null;
        try {
            stageHolder = gson.fromJson(jsonData, UpsellNotificationStageHolder.class);
        } catch (Exception ex) {
            Logger.e(TAG, "could not parse json for upsell notification stages, storing default values");
            jsonData = ConfigManager.getInstance(mContext).getDefaultUpsellStagesJson();
            try {
                stageHolder = gson.fromJson(jsonData, UpsellNotificationStageHolder.class);
            } catch (Exception ex1) {
                if (Logger.isLoggable(TAG, Log.ERROR))
                    Logger.e(TAG, "could not parse default values for upsell notification stages " + ex1);
            }
        }
        return stageHolder;
    }

    /**
     * A duplicate observer is not added, so each one gets a single callback per event.
     */
    public void addNotificationObserver(UpsellNotificationObserver observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
            	mObservers.add(observer);
            }
        }
    }

    public void removeNotificationObserver(UpsellNotificationObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * The message is saved before observers run, so an observer that calls getNotificationText
     * sees the text for this instance.
     */
    public void showUpsellNotification() {
        Logger.d(TAG, "show upsell notification");
        saveCurrentUpsellMessage();
        UpsellNotificationObserver[] observers;
        int numberOfObservers;
        
        // Observers are copied under the lock and called outside it, so a callback can add or
        // remove observers without blocking or disturbing the loop.
        synchronized (mObservers) {
            numberOfObservers = mObservers.size();
            observers = new UpsellNotificationObserver[numberOfObservers];
            mObservers.toArray(observers);
        }

        for (int i = 0; i < numberOfObservers; i++) {
        	observers[i].onUpsellShown();
        }
        setBooleanPolicy(KEY_UPSELL_BAR_SHOW_FLAG, true);
        setBooleanPolicy(KEY_ACTION_CONSUMED_FLAG, false);
        // The counter defaults to -1, so the first show stores 0.
        setIntegerPolicy(KEY_MESSAGE_COUNTER, getIntegerPolicy(KEY_MESSAGE_COUNTER, -1)+1);
    }

    public void hideUpsellNotification() {
        Logger.d(TAG, "hide upsell notification");
        UpsellNotificationObserver[] observers;
        int numberOfObservers;
        
        setBooleanPolicy(KEY_UPSELL_BAR_SHOW_FLAG, false);
        setBooleanPolicy(KEY_ACTION_CONSUMED_FLAG, true);
        
        synchronized (mObservers) {
            numberOfObservers = mObservers.size();
            observers = new UpsellNotificationObserver[numberOfObservers];
            mObservers.toArray(observers);
        }

        for (int i = 0; i < numberOfObservers; i++) {
        	observers[i].onUpsellHidden();
        }
    }

    public boolean isUpsellBarShowing() {
        boolean shouldShowUpsellBar = getBooleanPolicy(KEY_UPSELL_BAR_SHOW_FLAG, false);
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.d(TAG, "should show upsell bar? " + shouldShowUpsellBar);
        return shouldShowUpsellBar;
    }

    public void setUpsellBarShowing(boolean showing) {
        setBooleanPolicy(KEY_UPSELL_BAR_SHOW_FLAG, showing);
    }

    public boolean isActionConsumed() {
        // Defaults to true, so before any show the action counts as already consumed.
        boolean consumed = getBooleanPolicy(KEY_ACTION_CONSUMED_FLAG, true);
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.d(TAG, "user has already consumed notification action? "+consumed);
        return consumed;
    }

    /**
     * Observers get onUpsellHidden whether consumed is true or false.
     */
    public void setActionConsumed(boolean consumed) {
        setBooleanPolicy(KEY_ACTION_CONSUMED_FLAG, consumed);
        UpsellNotificationObserver[] observers;
        int numberOfObservers;
        
        synchronized (mObservers) {
            numberOfObservers = mObservers.size();
            observers = new UpsellNotificationObserver[numberOfObservers];
            mObservers.toArray(observers);
        }

        for (int i = 0; i < numberOfObservers; i++) {
        	observers[i].onUpsellHidden();
        }
    }

    /**
     * Picks the message by the current instance count within the stage, wrapping around the array:
     * with 5 messages and count 7, the index is 7 % 5 = 2.
     */
    private void saveCurrentUpsellMessage() {
        int instanceCount = (int) getLongPolicy(KEY_CURRENT_INSTANCE_COUNT, 0);

        String[] stages = null;
        // The message array depends on the free-unlimited product setting.
        if (ConfigManager.getInstance(mContext).getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
            stages = mContext.getResources().getStringArray(R.array.ws_upsell_notification_messages_free_unlimited);
        } else {
            stages = mContext.getResources().getStringArray(R.array.ws_upsell_notification_messages);
        }
        int numberOfStages = stages.length;
        if (instanceCount >= numberOfStages) {
            instanceCount = instanceCount % numberOfStages;
        }

        String currentUpsellMessage = stages[instanceCount];

        setStringPolicy(KEY_CURRENT_UPSELL_MSG, currentUpsellMessage);
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.d(TAG, "upsell message = " + currentUpsellMessage + ", from index = " + instanceCount);
    }

    /**
     * Falls back to the expiry warning string when no upsell message has been saved yet.
     */
    public String getNotificationText() {
        String upsellMsg = getStringPolicy(KEY_CURRENT_UPSELL_MSG,
                mContext.getString(R.string.ws_acenter_warning_expiry_main));
        return upsellMsg;
    }

    private void scheduleNotification(PendingIntent pendingIntent, long showTime) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
        AlarmUtils.set(alarmManager, AlarmManager.RTC_WAKEUP, showTime, pendingIntent);
    }

    private void scheduleShowNotification(long showTime) {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.d(TAG, "show next upsell notification date/time = " + DateFormatUtils.formatDateTime(mContext, showTime));
        // The show alarm is armed only when the SHOW_UPSELL_NOTIFICATION config is on; the hide
        // alarm below is not gated this way.
        if(ConfigManager.getInstance(mContext).getBoolConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION)) {
        	PendingIntent pendingIntent;
        	// From Android 12 (S) on, a PendingIntent must declare its mutability, so
        	// FLAG_IMMUTABLE is added there.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(mContext, SHOW_NOTIFICATION_REQ_UNIQUE,
                        QuaveVexIntents.SHOW_UPSELL_NOTIFICATION.getIntentObj(mContext), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else {
            	pendingIntent = PendingIntent.getBroadcast(mContext, SHOW_NOTIFICATION_REQ_UNIQUE,
                        QuaveVexIntents.SHOW_UPSELL_NOTIFICATION.getIntentObj(mContext), PendingIntent.FLAG_UPDATE_CURRENT);
            } 
            scheduleNotification(pendingIntent, showTime);
        }
    }

    private void scheduleHideNotification(long hideTime) {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.d(TAG, "hide current upsell notification date/time = " + DateFormatUtils.formatDateTime(mContext, hideTime));
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(mContext, HIDE_NOTIFICATION_REQ_UNIQUE,
            		QuaveVexIntents.HIDE_UPSELL_NOTIFICATION.getIntentObj(mContext), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else {
        	pendingIntent = PendingIntent.getBroadcast(mContext, HIDE_NOTIFICATION_REQ_UNIQUE,
            		QuaveVexIntents.HIDE_UPSELL_NOTIFICATION.getIntentObj(mContext), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        scheduleNotification(pendingIntent, hideTime);
    }

    /**
     * Output of calculateTimeDelay, read right after it is called by schedule and schedulingDone.
     */
    private long notificationShowTimeDelay = 0, notificationHideTimeDelay = 0;

    /**
     * Works only on time of day: baseTime and both window bounds are parsed as HH:mm on the same
     * day, so the results are millisecond offsets from the current time of day. Both delays are
     * reset first, so any parse or format failure leaves them at 0.
     */
    private void calculateTimeDelay(String startTime, String endTime, long baseTime) {
        notificationShowTimeDelay = 0;
        notificationHideTimeDelay = 0;

        try {
            String currentTime = DateFormatUtils.formatDateHourMinute(mContext, baseTime);
            // Keeps only the part after the first space of the formatted date and time, which is
            // the hour and minute.
            currentTime = currentTime.substring(currentTime.indexOf(' '));
            // A bare hour such as "9" becomes "9:00".
            if(startTime.indexOf(':') < 0)
                startTime += ":00"; // time is in HH:mm format
            if(endTime.indexOf(':') < 0)
                endTime += ":00";

            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.d(TAG, "startTime = " + startTime + ", endTime = " + endTime + ", current time = " + currentTime);
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            Date startDate = dateFormat.parse(startTime);
            Date endDate = dateFormat.parse(endTime);
            Date currentDate = dateFormat.parse(currentTime);
            // Before the window, the show delay runs until the start: at 07:30 with start 09:00 it
            // is 90 minutes.
            if (currentDate.before(startDate)) {
                notificationShowTimeDelay = startDate.getTime() - currentDate.getTime();
            } else if (currentDate.after(endDate)) {
                // After the window, the show delay runs to the start on the next day: at 22:00
                // with start 09:00 it is 24h - 13h = 11 hours.
                notificationShowTimeDelay = DAY_MILLI_SECONDS - (currentDate.getTime() - startDate.getTime());
            } else {
                // For a time-changed action the delay is negative: at 10:00 with start 09:00 it is
                // -1 hour, so the day offset added by schedule lands on the start time. For any
                // other action the delay stays 0.
                if (mAction == ACTION_TIME_CHANGED) {
                    // inside the time window: delay is measured from the start time
                    notificationShowTimeDelay = startDate.getTime() - currentDate.getTime();
                }
            }
            // Can be negative after the window: at 22:00 with end 21:00 it is -1 hour.
            notificationHideTimeDelay = endDate.getTime() - currentDate.getTime();
        } catch (ParseException ex) {
            Logger.e(TAG, "can't parse date/time", ex);
        } catch (Exception ex) {
            Logger.e(TAG, "date/time format exception", ex);
        }
    }

    /**
     * Advances the instance counter and arms the next show alarm. Instance 0 of a stage waits the
     * stage's passive days, later instances wait the day interval, and each also waits the offset
     * to the window start. Reaching the stage's max count moves to the next stage instead, which
     * calls schedule again through saveCurrentStageState. That recursion ends when a stage arms an
     * alarm or the stage list runs out.
     */
    private int schedule() {
        long startDelay = getLongPolicy(KEY_CURRENT_PASSIVE_DAYS, 0);
        long daysInterval = getLongPolicy(KEY_CURRENT_DAYS_INTERVAL, 0);
        long maxUpsellCount = getLongPolicy(KEY_MAX_INSTANCE_COUNT, 0);
        // The stored count defaults to -1, so the first call for a stage works with 0.
        long currentCount = getLongPolicy(KEY_CURRENT_INSTANCE_COUNT, -1);
        currentCount++;
        setLongolicy(KEY_CURRENT_INSTANCE_COUNT, currentCount);
        String startTime = getStringPolicy(KEY_CURRENT_START_TIME, "09:00"); //09:00 AM
        String endTime = getStringPolicy(KEY_CURRENT_END_TIME, "21:00"); //09:00 PM
        long currentTime = System.currentTimeMillis();
        
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.d(TAG, "passiveDays = " + startDelay + ", daysInterval = " + daysInterval + ", startTime = " + startTime
                + ", endTime = " + endTime + ", maxUpsellCount = " + maxUpsellCount + ", currentInstanceCount = " + currentCount);

        long delay;
        if (0 == currentCount) {
            // Negative passive days means this stage schedules nothing; callers then run
            // schedulingDone.
            if (startDelay < 0)
                return NOTHING_TO_SCHEDULE;
            int currentStage = getIntegerPolicy(KEY_UPSELL_CURRENT_STAGE, 0);
            // From the second stage on, the window's end is taken from the previous stage, so the
            // hide time follows the notification that stage showed.
            if (currentStage > 0) {
                endTime = getStringPolicy(KEY_PREVIOUS_END_TIME, endTime);
            }
            calculateTimeDelay(startTime, endTime, currentTime);
            // Example: with passive days 2 at 07:30 and start 09:00, delay = 2 × 86,400,000 +
            // 5,400,000 ms.
            delay = startDelay * DAY_MILLI_SECONDS + notificationShowTimeDelay;
        } else {
            // With a max count of 0 (from a zero day interval), the first call after instance 0
            // already moves to the next stage.
            if (currentCount >= maxUpsellCount) {
                // The finished stage's window is stored as the "previous" one for the next stage's
                // first instance and for schedulingDone.
                setStringPolicy(KEY_PREVIOUS_START_TIME, startTime);
                setStringPolicy(KEY_PREVIOUS_END_TIME, endTime);
                int currentStage = getIntegerPolicy(KEY_UPSELL_CURRENT_STAGE, 0);
                currentStage++;
                setIntegerPolicy(KEY_UPSELL_CURRENT_STAGE, currentStage);
                saveCurrentStageState(currentStage);
                return 0;
            } else {
                calculateTimeDelay(startTime, endTime, currentTime);
                delay = daysInterval * DAY_MILLI_SECONDS + notificationShowTimeDelay;
            }
        }

        long notifyShowTime = currentTime + delay;
        long notifyHideTime = currentTime + notificationHideTimeDelay;
        
        // The hide alarm is armed only on the time-changed path, that is, from
        // scheduleNextUpsellNotification.
        if(mAction == ACTION_TIME_CHANGED) {
            scheduleHideNotification(notifyHideTime);
            setLongolicy(KEY_CURRENT_HIDE_TIME, notifyHideTime);
        }
        scheduleShowNotification(notifyShowTime);
        setLongolicy(KEY_NEXT_SHOW_TIME, notifyShowTime);
        return 0;
    }

    /**
     * Loads the stage at index currentStage into the preferences and starts its schedule. An index
     * past the last stage ends scheduling.
     */
    private void saveCurrentStageState(int currentStage) {
        UpsellNotificationStageHolder stageHolder = getUpsellNotificationStages();

        int numberOfStages = stageHolder.getNumberOfStages();
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.d(TAG, "no of upsell stages = " + numberOfStages + ", currentStage = " + currentStage);
        if (currentStage < numberOfStages) {
            List<UpsellNotificationStage> stages = stageHolder.getUpsellStages();

            UpsellNotificationStage stage = stages.get(currentStage);
            long passiveDays = stage.getPassiveDays();
            long daysInterval = stage.getDaysInterval();
            long stageDays = stage.getStageDays();
            long maxCount = 0;
            try {
                // Integer division: 10 stage days at an interval of 3 gives a max count of 3. Long
                // division by zero throws ArithmeticException, which is caught so the count stays
                // 0.
                maxCount = stageDays / daysInterval;
            } catch (ArithmeticException ignore) {
                // zero days interval: max count stays 0
            }
            String startTime = stage.getStartTime();
            String endTime = stage.getEndTime();
            setLongolicy(KEY_CURRENT_PASSIVE_DAYS, passiveDays);
            setLongolicy(KEY_CURRENT_DAYS_INTERVAL, daysInterval);
            setLongolicy(KEY_MAX_INSTANCE_COUNT, maxCount);
            setStringPolicy(KEY_CURRENT_START_TIME, startTime);
            setStringPolicy(KEY_CURRENT_END_TIME, endTime);
            // Resetting to -1 makes the schedule call below treat this as instance 0 of the new
            // stage.
            setLongolicy(KEY_CURRENT_INSTANCE_COUNT, -1);
            if (NOTHING_TO_SCHEDULE == schedule()) {
                // negative passive days, nothing more to schedule
                schedulingDone();
            }
        } else {
            schedulingDone();
        }
    }

    public void scheduleFirstUpsellNotification() {
    	// The flag defaults to true and is cleared before scheduling starts, so this runs once
    	// until resetUpsellManager clears the preferences.
    	if(getBooleanPolicy(KEY_FIRST_STAGE_FLAG, true)) {
            mAction = SCHEDULE_FIRST_NOTIFICATION;
            setBooleanPolicy(KEY_FIRST_STAGE_FLAG, false);
            setIntegerPolicy(KEY_UPSELL_CURRENT_STAGE, 0);
            saveCurrentStageState(0); //this method starts scheduling
        }
    }

    public void scheduleNextUpsellNotification() {
        mAction = ACTION_TIME_CHANGED;
        try {
            // Blocks the calling thread for 500 ms; an interrupt only ends the pause early.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
        }
        if (!getBooleanPolicy(KEY_ALL_STAGES_OVER_FLAG, false)) {
            if (NOTHING_TO_SCHEDULE == schedule()) {
                schedulingDone();
            }
        }
    }

    /**
     * Arms a final hide alarm using the current stage's start and the previous stage's end, then
     * sets the flag that makes scheduleNextUpsellNotification and both reschedule methods stop
     * scheduling.
     */
    public void schedulingDone() {
        Logger.d(TAG, "no stages left");
        String startTime = getStringPolicy(KEY_CURRENT_START_TIME, "09:00"); // for hide notification
        String endTime = getStringPolicy(KEY_PREVIOUS_END_TIME, "21:00");
        long currentTime = System.currentTimeMillis();
        calculateTimeDelay(startTime, endTime, currentTime);
        long notifyHideTime = currentTime + notificationHideTimeDelay;
        scheduleHideNotification(notifyHideTime);
        setLongolicy(KEY_CURRENT_HIDE_TIME, notifyHideTime);
        setBooleanPolicy(KEY_ALL_STAGES_OVER_FLAG, true);
    }

    /**
     * Takes the day part of the stored delay back off the stored show time, which gives roughly
     * when the alarm was armed. If the clock is now past that point, the existing alarm still
     * applies. If the clock is before it, for example after being set back, the schedule is
     * rebuilt.
     */
    private boolean needReschedule() {
        long currentTime = System.currentTimeMillis();
        long showTime = getLongPolicy(KEY_NEXT_SHOW_TIME, currentTime);
        long currentCount = getLongPolicy(KEY_CURRENT_INSTANCE_COUNT, -1);
        long delay = (currentCount == 0) ? getLongPolicy(KEY_CURRENT_PASSIVE_DAYS, 0) : getLongPolicy(KEY_CURRENT_DAYS_INTERVAL, 0);
        // Example: show time T with a 3-day interval gives T - 3 days; a clock set earlier than
        // that returns true.
        long expectedTime = showTime - delay * DAY_MILLI_SECONDS;
        if (currentTime > expectedTime) {
            Logger.d(TAG, "rescheduling not required");
            return false;
        }
        return true;
    }

    /**
     * A time zone change always rebuilds the schedule; other actions do so only when
     * needReschedule says the clock moved back.
     */
    public void rescheduleUpsellNotification(int action) {
        if (getBooleanPolicy(KEY_ALL_STAGES_OVER_FLAG, false))
            return;

        if (action == UpsellNotificationManager.ACTION_TIMEZONE_CHANGED || needReschedule()) {
            long currentCount = getLongPolicy(KEY_CURRENT_INSTANCE_COUNT, 0);
            // The count is stepped back because schedule increments it, so the same instance is
            // recomputed instead of skipped.
            currentCount--;
            setLongolicy(KEY_CURRENT_INSTANCE_COUNT, currentCount);
            Logger.d(TAG, "rescheduling notifications");
            schedule();
        }
    }

    /**
     * AlarmManager alarms do not survive a reboot, so the stored show and hide times are armed
     * again; a missing time defaults to now.
     */
    public void rescheduleUpsellNotificationAfterBoot() {
        long currentTime = System.currentTimeMillis();
        if (getBooleanPolicy(KEY_ALL_STAGES_OVER_FLAG, false)) {
            // Once all stages are over, only the final hide alarm matters, and only while the user
            // has not consumed the action.
            if(!isActionConsumed()) { /* action was not taken, not hidden */
                scheduleHideNotification(getLongPolicy(KEY_CURRENT_HIDE_TIME, currentTime));
                Logger.d(TAG, "rescheduled hide notification after boot");
            }
            return;
        }
        long notifyHideTime = getLongPolicy(KEY_CURRENT_HIDE_TIME, currentTime);
        long notifyShowTime = getLongPolicy(KEY_NEXT_SHOW_TIME, currentTime);
        scheduleHideNotification(notifyHideTime);
        scheduleShowNotification(notifyShowTime);
        Logger.d(TAG, "rescheduled notifications after boot");
    }

    /**
     * Clears every stored key, including the first-stage and all-stages-over flags, so a later
     * scheduleFirstUpsellNotification starts again from stage 0.
     */
    public void resetUpsellManager() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_UPSELL_STAGES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

}
