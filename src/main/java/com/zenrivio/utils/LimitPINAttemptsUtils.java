package com.zenrivio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Html;
import android.util.Log;

import com.zenrivio.android.listener.DefaultListenerList;
import com.zenrivio.android.listener.ListenerList;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.pinmanager.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.core.lockout.LockoutEndListener;
import com.ixsarix.core.lockout.LockoutTickListener;

import java.util.Calendar;
import java.util.Locale;

/**
 * Counts failed PIN entries and persists the count and the remaining lockout in the "pin_pref"
 * preferences. It also drives the lockout timer. Listeners get enable/disable, message and capture
 * callbacks.
 */
public class LimitPINAttemptsUtils implements LockoutEndListener, LockoutTickListener {
    private static final String TAG = LimitPINAttemptsUtils.class.getName();
    /**
     * These static limits are overwritten by restoreLockState. The default timeout of 1000 * 60 *
     * 60 is 3,600,000 ms, one hour.
     */
    public static int maxAttempts = 10;
    public static int warnThreshold = 3;
    public static int timeoutMillis = 1000 * 60 * 60;
    private final String attemptKey = "usr_attempt";
    private final String remainingSecondsKey = "tick_sec_remaining";
    /**
     * This is static and shared by every instance; each constructor call replaces it.
     */
    private static Context appContext;
    private int failedAttempts = 0;
    private static LimitPINAttemptsUtils instance = null;

    /**
     * Capture callbacks from captureMugshot and onPinFailed are both delivered while holding this
     * lock.
     */
    private Object lock = new Object();

    private LockoutTimer timer = null;

    private ListenerList<PinAttemptListener> listeners = new DefaultListenerList<PinAttemptListener>();

    /**
     * Reloads the count and remaining seconds and re-reads the limits from config. Then it either
     * resumes the lockout or re-shows the warning that fits the count.
     */
    public void restoreLockState() {
        // restore state saved by a previous session
        failedAttempts = loadInt(attemptKey, 0);
        int remainingSeconds = loadInt(remainingSecondsKey, 0);
        maxAttempts = ConfigManager.getInstance(appContext).getMaxPinAttempts();
        timeoutMillis = ConfigManager.getInstance(appContext).getPinLockoutTime();

        // A configured duration of 120000 ms or less sets maxAttempts to 0 and the timeout to
        // 360000 ms (6 min). With maxAttempts 0, onPinFailed only captures and startTimer returns
        // at once.
        if (timeoutMillis <= 120000) {
            maxAttempts = 0;
            timeoutMillis = 360000;
        }

        if (maxAttempts < 0)
            maxAttempts = 0;
        if (failedAttempts > 0) {

            // Integer division means under 60 saved seconds counts as 0 minutes, so no timer
            // restarts and a warning is shown instead. For example, 3599 s gives 59 min.
            int remainingMinutes = remainingSeconds / 60;
            if (remainingMinutes > 0) {
                // A timer that is already running is kept; only the message is refreshed.
                if (timer == null) {
                    showMessage(ErrorMessage.PIN_ENABLE_TIME_LEFT);
                    // The timer resumes for the saved remaining seconds, not the full timeout.
                    startTimer(remainingSeconds * 1000, maxAttempts, 60, this, this);
                } else {
                    showMessage(ErrorMessage.PIN_ENABLE_TIME_LEFT);
                }
            } else {
                if (failedAttempts < maxAttempts - 1) {
                    showMessage(ErrorMessage.WARN_N_FAILED_ATTEMPT_LEFT);
                } else if (failedAttempts >= maxAttempts - 1) {
                    showMessage(ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK);
                }
            }
        }
        // Listeners are told the lock state even when nothing was restored.
        notifyLockState(!isLocked());
    }

    private void notifyLockState(boolean lockEnabled) {
        if (listeners != null) {
            for (PinAttemptListener listener : listeners.getListeners()) {
                listener.onPinEntryEnabled(lockEnabled);
            }
        }
    }

    private void notifyErrorMessage(CharSequence message) {
        if (listeners != null) {
            for (PinAttemptListener listener : listeners.getListeners()) {
                listener.onErrorMessage(message);
            }
        }
    }

    private void notifyCaptured(String ident) {
        if (listeners != null) {
            for (PinAttemptListener listener : listeners.getListeners()) {
                listener.onCaptureRequested(ident);
            }
        }
    }

    /**
     * commit() writes synchronously, so the value is on disk before this returns.
     */
    private void saveInt(String key, int value) {
        SharedPreferences p = appContext.getSharedPreferences("pin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putInt(key, value);
        e.commit();
    }

    private int loadInt(String key, int defaultVal) {
        SharedPreferences p = appContext.getSharedPreferences("pin_pref", Context.MODE_PRIVATE);
        return p.getInt(key, defaultVal);
    }

    private void saveLong(String key, long value) {
        SharedPreferences p = appContext.getSharedPreferences("pin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putLong(key, value);
        e.commit();
    }

    private long loadLong(String key, long defaultVal) {
        SharedPreferences p = appContext.getSharedPreferences("pin_pref", Context.MODE_PRIVATE);
        return p.getLong(key, defaultVal);
    }

    /**
     * Clears every key in "pin_pref", including the attempt count, remaining seconds and disable
     * time.
     */
    private void clearPrefs() {
        SharedPreferences p = appContext.getSharedPreferences("pin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.clear();
        e.commit();
    }

    private enum TimeLeft {
        PIN_ENABLE_N_HH_N_MM_LEFT,
        PIN_ENABLE_N_HH_ONE_MM_LEFT,
        PIN_ENABLE_ONE_HH_N_MM_LEFT,
        PIN_ENABLE_ONE_HH_ONE_MM_LEFT,
        PIN_ENABLE_N_HOUR_LEFT,
        PIN_ENABLE_ONE_HOUR_LEFT,
        PIN_ENABLE_N_MIN_LEFT,
        PIN_ENABLE_ONE_MIN_LEFT,
        TimeLeftUNKNOWN
    }

    private enum ErrorMessage {
        PIN_ENABLE_TIME_LEFT,
        WARN_NEXT_FAILED_ATTEMPT_LOCK,
        WARN_N_FAILED_ATTEMPT_LEFT,
        UNKNOWN
    }

    /**
     * Builds the text for msgType and broadcasts it. A null result from a formatter is broadcast
     * as a null message.
     */
    private void showMessage(ErrorMessage msgType) {

        CharSequence message;
        String messageContent = "";

        switch (msgType) {
            case PIN_ENABLE_TIME_LEFT:
                // Reads the persisted remaining seconds, so callers must save that value before
                // calling this.
                int totalMinutesLeft = loadInt(remainingSecondsKey, 0) / 60;
                messageContent = formatTimeLeftMessage(totalMinutesLeft);
                break;
            case WARN_NEXT_FAILED_ATTEMPT_LOCK:
                // The warnings quote the full lockout length. For example, 3,600,000 ms gives 60
                // min, which uses the one-hour form.
                int minutesToLock = timeoutMillis / 60000;
                messageContent = formatLastWrongPinWarning(minutesToLock);
                break;
            case WARN_N_FAILED_ATTEMPT_LEFT:
                minutesToLock = timeoutMillis / 60000;
                messageContent = formatWrongPinWarning(minutesToLock);
                break;
        }

        message = messageContent != null ? Html.fromHtml(messageContent) : null;
        notifyErrorMessage(message);
    }

    /**
     * Maps hours and minutes to a wording case. With hours 0, both min 0 and min 1 give ONE_MIN.
     * Negative input gives TimeLeftUNKNOWN, which every formatter turns into null.
     */
    private TimeLeft getTimeLeft(int hours, int min) {
        if (hours >= 0 && min >= 0) {
            if (hours == 0) {
                if (min > 1) {
                    return TimeLeft.PIN_ENABLE_N_MIN_LEFT;
                } else {
                    return TimeLeft.PIN_ENABLE_ONE_MIN_LEFT;
                }
            } else if (hours == 1) {
                if (min == 0) {
                    return TimeLeft.PIN_ENABLE_ONE_HOUR_LEFT;
                } else if (min > 1) {
                    return TimeLeft.PIN_ENABLE_ONE_HH_N_MM_LEFT;
                } else {
                    return TimeLeft.PIN_ENABLE_ONE_HH_ONE_MM_LEFT;
                }
            } else {
                if (min == 0) {
                    return TimeLeft.PIN_ENABLE_N_HOUR_LEFT;
                } else if (min > 1) {
                    return TimeLeft.PIN_ENABLE_N_HH_N_MM_LEFT;
                } else {
                    return TimeLeft.PIN_ENABLE_N_HH_ONE_MM_LEFT;
                }
            }
        }
        return TimeLeft.TimeLeftUNKNOWN;
    }

    /**
     * Splits total minutes into hours and minutes. For example, 125 gives 2 h 5 min, which uses
     * N_HH_N_MM.
     */
    private String formatTimeLeftMessage(int totalMinutes) {
        int hours = totalMinutes / 60;
        int min = totalMinutes % 60;
        Resources resource = appContext.getResources();

        TimeLeft lh = getTimeLeft(hours, min);
        String msg = null;
        switch (lh) {
            case PIN_ENABLE_N_HH_N_MM_LEFT:
                msg = String.format(Locale.US, resource.getString(R.string.ws_device_locked_out_n_hr_n_min_left), hours, min);
                break;
            case PIN_ENABLE_N_HH_ONE_MM_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.ws_device_locked_out_n_hr_one_min_left),
                        hours);
                break;
            case PIN_ENABLE_ONE_HH_N_MM_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.ws_device_locked_out_one_hr_n_min_left),
                        min);
                break;
            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
                msg = resource.getString(R.string.ws_device_locked_out_one_hr_one_min_left);
                break;
            case PIN_ENABLE_N_HOUR_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.ws_device_locked_out_n_hr_left),
                        hours);
                break;
            case PIN_ENABLE_ONE_HOUR_LEFT:
                msg = resource.getString(R.string.ws_device_locked_out_one_hr_left);
                break;
            case PIN_ENABLE_N_MIN_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.ws_device_locked_out_n_min_left),
                        min);
                break;
            case PIN_ENABLE_ONE_MIN_LEFT:
                msg = resource.getString(R.string.ws_device_locked_out_one_min_left);
                break;
        }
        return msg;
    }

    /**
     * Uses the same split and cases as formatTimeLeftMessage, but with the last-attempt strings.
     */
    private String formatLastWrongPinWarning(int totalMinutes) {
        int hours = totalMinutes / 60;
        int min = totalMinutes % 60;
        Resources resource = appContext.getResources();
        TimeLeft lh = getTimeLeft(hours, min);
        String msg = null;
        switch (lh) {
            case PIN_ENABLE_N_HH_N_MM_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.last_wrong_pin_warning_n_hr_n_min_left),
                        hours,
                        min);
                break;
            case PIN_ENABLE_N_HH_ONE_MM_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.last_wrong_pin_warning_n_hr_one_min_left),
                        hours);
                break;
            case PIN_ENABLE_ONE_HH_N_MM_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.last_wrong_pin_warning_one_hr_n_min_left),
                        min);
                break;
            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
                msg = resource.getString(R.string.last_wrong_pin_warning_one_hr_one_min_left);
                break;
            case PIN_ENABLE_N_HOUR_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.last_wrong_pin_warning_n_hr_left),
                        hours);
                break;
            case PIN_ENABLE_ONE_HOUR_LEFT:
                msg = resource.getString(R.string.last_wrong_pin_warning_one_hr_left);
                break;
            case PIN_ENABLE_N_MIN_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.last_wrong_pin_warning_n_min_left),
                        min);
                break;
            case PIN_ENABLE_ONE_MIN_LEFT:
                msg = resource.getString(R.string.last_wrong_pin_warning_one_min_left);
                break;
        }
        return msg;
    }

    /**
     * Also passes the attempts left as the first format argument. For example, 10 allowed with 3
     * failed gives 7.
     */
    private String formatWrongPinWarning(int totalMinutes) {
        String msg = null;
        int hours = totalMinutes / 60;
        int min = totalMinutes % 60;
        Resources resource = appContext.getResources();

        TimeLeft lh = getTimeLeft(hours, min);
        switch (lh) {
            case PIN_ENABLE_N_HH_N_MM_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.wrong_pin_warning_n_hr_n_min_left),
                        maxAttempts - failedAttempts,
                        hours,
                        min);
                break;
            case PIN_ENABLE_N_HH_ONE_MM_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.wrong_pin_warning_n_hr_one_min_left),
                        (maxAttempts - failedAttempts),
                        hours);
                break;
            case PIN_ENABLE_ONE_HH_N_MM_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.wrong_pin_warning_one_hr_n_min_left),
                        (maxAttempts - failedAttempts),
                        min);
                break;
            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.wrong_pin_warning_one_hr_one_min_left),
                        (maxAttempts - failedAttempts));
                break;
            case PIN_ENABLE_N_HOUR_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.wrong_pin_warning_n_hr_left),
                        (maxAttempts - failedAttempts),
                        hours);
                break;
            case PIN_ENABLE_ONE_HOUR_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.wrong_pin_warning_one_hr_left),
                        (maxAttempts - failedAttempts));
                break;
            case PIN_ENABLE_N_MIN_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.wrong_pin_warning_n_min_left),
                        (maxAttempts - failedAttempts),
                        min);
                break;
            case PIN_ENABLE_ONE_MIN_LEFT:
                msg = String.format(
                        Locale.US,
                        resource.getString(R.string.wrong_pin_warning_one_min_left),
                        (maxAttempts - failedAttempts));
                break;
        }
        return msg;
    }

    /**
     * Does nothing when maxAttempts is 0, so the disabled state is not broadcast either. Any
     * running timer is cancelled before its replacement, so only one timer delivers callbacks.
     */
    private void startTimer(int millisInFuture, int maxTicks,
                            int timeunit, LockoutTickListener tickListener, LockoutEndListener timeOutListener) {
        if (maxAttempts == 0) {
            return;
        }

        // notify listeners that PIN entry is disabled
        notifyLockState(false);

        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        timer = new LockoutTimer(millisInFuture, maxTicks, timeunit, tickListener, timeOutListener);
        timer.start();
    }

    /**
     * Created lazily without synchronization. The constructor is also public, so other instances
     * can exist and they share the static fields.
     */
    public static LimitPINAttemptsUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LimitPINAttemptsUtils(context);
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the caller's, because the field is static.
     */
    public LimitPINAttemptsUtils(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void onTimeout(int ticksCount) {
        Logger.debug(TAG, "In time out thread");
        // Only a tick count equal to maxAttempts ends the lockout. onTick passes maxAttempts once
        // the wall clock says the time is up.
        if (ticksCount == maxAttempts) {
            timer = null;
            notifyLockState(true);
            showMessage(ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK);

            // clear the remaining seconds (lock expired). But
            // leave the failedAttempts
            saveInt(remainingSecondsKey, 0);
            saveLong("actual_disable_time", 0);

        }
    }

    @Override
    public void onTick(int remainingSeconds) {
        Logger.debug(TAG, "In Next tick");
        long mSecondsRemaining = getSecondsRemaining();
        Logger.debug(TAG, "mSecondsRemaining: " + mSecondsRemaining);
        // Remaining time comes from the saved disable time and the wall clock, not from ticks.
        // Changing the device clock therefore shortens or extends the lockout.
        if (mSecondsRemaining <= 0) {
            onTimeout(maxAttempts);
        } else {
            // Saved before showMessage, which reads this key.
            saveInt(remainingSecondsKey, (int) mSecondsRemaining);
            showMessage(ErrorMessage.PIN_ENABLE_TIME_LEFT);
        }
    }

    // computes the remaining lockout from the saved disable time and the wall clock
    private long getSecondsRemaining() {
        long actual_disable_time = loadLong("actual_disable_time", 0);
        Calendar nowCal = Calendar.getInstance();
        long now = nowCal.getTimeInMillis() / 1000; // get now in seconds
        // For example, disabled at 1000 s with a one-hour timeout means enabled at 4600 s.
        long actualEnableTime = actual_disable_time + (timeoutMillis / 1000);
        long secRemaining = actualEnableTime - now;
        Logger.debug(TAG, "Time remaining (minutes): " + (secRemaining / 60));
        return secRemaining;
    }

    /**
     * Clears the count, the timer and all saved preferences. The static limits are kept.
     */
    public void reset() {
        failedAttempts = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        clearPrefs();

    }

    public boolean isTimerRunning() {
        return timer != null;
    }

    /**
     * Locked requires both the limit being reached and a running timer. Until restoreLockState
     * restarts the timer, this reports unlocked.
     */
    public boolean isLocked() {
        return (failedAttempts >= maxAttempts & isTimerRunning());
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    private void captureMugshot(String reason) {
        Logger.debug(TAG, "forceCaptureCam on LimitPINAttemptsUtils");
        Context cpContext = appContext.getApplicationContext();
        // When the config hides the camera option, capture counts as on whatever the user setting
        // is.
        boolean overallMugshotIsOn = ConfigManager.getInstance(cpContext)
                .isCaptureCameraVisible() ? SettingsStore.getInstance(cpContext).isMugshotEnabled()
                : true;
                if (overallMugshotIsOn) {
                    Logger.debug(TAG, "clickPickture on LimitPINAttemptsUtils");
                    synchronized (lock) {
                        notifyCaptured(reason);
                    }
                }
    }

    /**
     * Returns false only when maxAttempts is 0; then nothing is counted and every failure
     * captures. Otherwise it counts, may capture, warns or locks, persists the count and returns
     * true.
     */
    public boolean onPinFailed(PINUtils.PIN_CHECK pinCheck, String photoReason) {
        int nWrongPwdAttemptAllowed;
        if (maxAttempts == 0) {
            // Do auto capture.
            captureMugshot(photoReason);
            return false;
        }

        failedAttempts++;

        // Start camera capture based on the mugshot settings
        SettingsStore settingsStoreReader = SettingsStore.getInstance(appContext);

        boolean canShot;
        boolean overallMugshotIsOn = settingsStoreReader.isMugshotEnabled();

        if (overallMugshotIsOn) {
            if (ConfigManager.getInstance(appContext).isCaptureCameraVisible())

                nWrongPwdAttemptAllowed = settingsStoreReader.getMugshotAttempts();
            else
                nWrongPwdAttemptAllowed = ConfigManager.getInstance(appContext).getIntConfig(
                        ConfigManager.Configuration.MUGSHOT_WRONG_PWD_ATTEMPT);

            // Keeps the modulo below from dividing by zero; a non-positive setting captures on
            // every failure. With 3, captures happen on failures 3, 6 and 9.
            if (nWrongPwdAttemptAllowed <= 0) {
                nWrongPwdAttemptAllowed = 1;
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "wrongPwdAttemptAllowed = "
                        + nWrongPwdAttemptAllowed);
            }

            // take a photo every nWrongPwdAttemptAllowed failed attempts
            canShot = ((failedAttempts % nWrongPwdAttemptAllowed) == 0);

            if (canShot) {
                Logger.debug(TAG, "clicking photo");
                synchronized (lock) {
                    notifyCaptured(photoReason);
                }
            }
        } else
            Logger.debug(TAG, "Mugshot feature is not enabled or user setting is off");

        // With a maximum of 10, failures 1 to 8 warn with the count left, failure 9 warns that the
        // next one locks, and 10 or more locks.
        if (failedAttempts < maxAttempts - 1) {
            showMessage(ErrorMessage.WARN_N_FAILED_ATTEMPT_LEFT);
        } else if (failedAttempts == maxAttempts - 1) {
            showMessage(ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK);
        } else {

            // save the seconds we will be blocked for (so the lockout
            // can be restored later)
            int seconds = timeoutMillis / 1000;
            saveInt(remainingSecondsKey, seconds);

            // save the time the lockout started
            Calendar disableAt = Calendar.getInstance();
            long nowInSeconds = disableAt.getTimeInMillis() / 1000;
            // Stored in seconds, the unit getSecondsRemaining compares against.
            saveLong("actual_disable_time", nowInSeconds);

            showMessage(ErrorMessage.PIN_ENABLE_TIME_LEFT);
            // Each failure at or past the limit starts a new full-length lockout.
            startTimer(timeoutMillis, maxAttempts, 60, this, this);

        }
        // Persisted on every counted failure, including the ones that lock.
        saveInt(attemptKey, failedAttempts);
        return true;
    }

    public void addListener(final PinAttemptListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final PinAttemptListener listener) {
        listeners.remove(listener);
    }
}
