/*
 * Runs a lock screen as overlay windows that cover the whole display and the navigation bar while
 * stored state says the device is locked. The device unlocks by PIN, by fingerprint, or by a
 * temporary PIN reached through security questions, a reset email or a buddy SMS. onStartCommand
 * reads the lock command from the intent, or from storage when restarted without one, then builds
 * or re-adds the windows and fills them through refreshLockScreen and setupPinEntry. Wrong PINs,
 * wrong answers and lockout seconds are kept in the lk_pin_pref preferences, so they survive a
 * restart. CountdownTimer callbacks are posted to the main-thread handler to update banners. One
 * floating panel inside the lock view is reused for forgot-PIN choices, emergency numbers,
 * security questions and messages, and emergency dialing hides the overlay until a listener,
 * receiver or poll puts it back.
 */
package com.ixsarix.core.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.internal.telephony.ITelephony;
import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseService;
import com.zenrivio.app.MessageToast;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.telephony.TelephonyCapability;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commands.Commands;
import com.zenrivio.fingerprint.FingerprintHelper;
import com.zenrivio.identity.FingerprintCallback;
import com.zenrivio.identity.FingerprintResult;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.MonitorRegistry;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.ErrorTextUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.Snapshot;
import com.zenrivio.utils.WindowManagerHelper;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.widget.RadioButton;
import com.zenrivio.widget.RelativeLayout;
import com.zenrivio.widget.WidgetBlockManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.zenrivio.wsstorage.StorageRecord;
import com.ixsarix.commands.CommandExecutor;
import com.ixsarix.commands.FindDeviceCommand;
import com.ixsarix.commands.LockCommand;
import com.ixsarix.core.CountdownTimer;
import com.ixsarix.core.LockoutCallbacks;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.BrandingManager;
import com.ixsarix.managers.DeviceAdminManager;
import com.ixsarix.utils.AccountUtils;
import com.ixsarix.utils.AlarmPlayer;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements the tick and end callbacks for the PIN countdown itself. The security-question
 * countdown uses the separate SecurityLockoutListener, so the two lockouts update different
 * banners and preference keys.
 */
public class LockPhoneService extends BaseService implements LockoutCallbacks.LockoutEndListener,
        LockoutCallbacks.LockoutTickListener
{

    /**
     * Root container for the inflated lock_view layout. It is black so nothing behind the overlay
     * shows through gaps in the layout.
     */
    private static class LockFrameLayout extends FrameLayout
    {
        public LockFrameLayout(Context context)
        {
            super(context);
            this.setBackgroundColor(Color.BLACK);
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets)
        {
            //pad status bar and nav bar insets
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Stable insets stay the same whether the bars are shown or hidden, so the PIN
                // form keeps its place when the system UI flags hide the bars again.
                setPadding(0, insets.getStableInsetTop(), 0, insets.getStableInsetBottom());
            }
            return super.onApplyWindowInsets(insets);
        }

        @Override
        public void onPopulateAccessibilityEvent(AccessibilityEvent event)
        {
            super.onPopulateAccessibilityEvent(event);
            // Reports this class's name to accessibility services instead of the generic
            // FrameLayout name.
            event.setClassName(getClass().getName());
        }
    }

    /**
     * Input filter for the security-answer fields that drops every character that is neither a
     * letter, a digit nor a space character. Returning null from filter tells the framework to
     * keep the typed text unchanged.
     */
    private static class AlphanumericFilter implements InputFilter {

        private final Drawable spaceIcon;

        AlphanumericFilter(Drawable spaceIcon) {
            this.spaceIcon = spaceIcon;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            // Replacement text is built only from the accepted characters, and it is returned only
            // when something was dropped or decorated.
            SpannableStringBuilder result = new SpannableStringBuilder();
            boolean isEntryOK = true;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    result.append(c);
                } else if (Character.isSpaceChar(c)) {
                    result.append(c);
                    // without an icon a space is accepted as typed
                    if(spaceIcon != null){
                        int len = result.length() - 1;
                        result.setSpan(new ImageSpan(spaceIcon, ImageSpan.ALIGN_BASELINE), len,len + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // A space drawn as an icon means the result differs from the typed text,
                        // so the built replacement has to be returned instead of null.
                        isEntryOK = false;
                    }
                } else {
                    // Example: typing "a-b" keeps "a" and "b", drops the hyphen and returns "ab"
                    // as the replacement.
                    isEntryOK = false;
                }
            }
            // Null keeps the source as typed. setupSecurityQuestions passes a null icon, so there
            // only punctuation and symbols cause a replacement.
            return isEntryOK ? null : result;
        }
    }

    /**
     * Receives the security-question countdown. Both callbacks go through postToHandler, so view
     * and preference updates run on the handler's thread, not the timer's.
     */
    class SecurityLockoutListener implements LockoutCallbacks.LockoutEndListener,
            LockoutCallbacks.LockoutTickListener
    {

        @Override
        public void onSecondsRemaining(final int remaining)
        {
            postToHandler(new Runnable() {

                @Override
                public void run() {
                    // Stores the remaining seconds, which showSecurityAnswerError divides by 60 to
                    // build the minutes-left text.
                    putPinPrefInt("tick_security_question_sec_remaining", remaining);
                    showSecurityAnswerError(ErrorMessage.PIN_ENABLE_TIME_LEFT);
                }
            });
        }

        @Override
        public void onLockoutEnd(int maxAttemps)
        {
            // Acts only when the timer reports the retry count that startSecurityCountdown was
            // given, which is maxSecurityAttempts.
            if (maxAttemps == maxSecurityAttempts)
            {
                postToHandler(new Runnable() {

                    @Override
                    public void run() {
                        // Cleared before resetSecurityLock, so isSecurityLockActive reports false
                        // and resetSecurityLock does not cancel this finished timer a second time.
                        securityCountdown = null;
                        resetSecurityLock();
                        // Re-enables the answer fields and the submit button that
                        // startSecurityCountdown disabled.
                        setSecurityAnswersEnabled(true);
                    }
                });
            }
        }

    }

    /**
     * Compared with the current MCC by substring in loadEmergencyNumbers, to decide whether the
     * number 911 is left out of the list.
     */
    public static String lockCountryCode = "450";
    /**
     * Entries shown by showEmergencyNumbers. Index 0 is always the emergency-dialer label,
     * followed by numbers from the core list and then buddy numbers.
     */
    private ArrayList<CharSequence> emergencyNumbers;

    /**
     * Internal telephony binder obtained by reflection in onCreate or initTelephonyReflection. It
     * places direct calls to the non-dialer entries of the emergency list.
     */
    private ITelephony telephony;
    /** The screen coming on shows the lock screen again if it was hidden. */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // SCREEN_OFF is also registered but ignored here. The storage check means a hidden
            // lock screen is re-added only while storage still reports the device locked.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && storage != null && storage.isDeviceLocked())
            {
                unhideLockScreen();
            }
        }
    };
    /**
     * Shared registry obtained lazily in startTopAppMonitor. This service adds and removes
     * topAppListener on it.
     */
    private MonitorRegistry topAppMonitor;
    /** As the polling of checkTopAppActivity: the lock screen hidden for the emergency dialer is put back once the dialer has left the foreground. */
    private MonitorRegistry.TopAppListener topAppListener = new MonitorRegistry.TopAppListener()
    {
        @Override
        public boolean onTopAppChanged(MonitorRegistry.TopAppInfo topApp)
        {
            if (emergencyDialed && !isDialerInForeground(topApp.taskInfo))
            {
                emergencyDialed = false;
                unhideLockScreen();
            }
            return false;
        }
    };
    /**
     * Reflected ITelephony.call(String), looked up only below API 18. On newer releases
     * dialEmergencyNumber uses the two-argument call instead.
     */
    private Method callMethod;
    /**
     * Set after the emergency dialer is launched, and cleared by topAppListener once the dialer is
     * no longer on top.
     */
    boolean emergencyDialed;
    /**
     * Country codes matched by substring against the current MCC when loadEmergencyNumbers filters
     * 112 and 911.
     */
    private String emergency112Countries;
    /**
     * Decides in refreshLockScreen whether the hang-up button replaces the emergency-call button.
     */
    private boolean emergencyCallEnabled;
    /**
     * Created on the first watchFingerprintOnAttach call and reused each time the lock view is
     * attached again.
     */
    private FingerprintHelper fingerprintHelper;
    /**
     * Set by the fingerprint onAuthenticated callback and cleared on onError. While it is set, PIN
     * banners and countdown ticks put the fingerprint hint back.
     */
    private boolean fingerprintAuthenticated;

    /**
     * Shapes of the remaining-time text that getTimeLeft picks from an hours/minutes split. Each
     * format method maps every shape to its own string resource.
     */
    private static enum TimeLeft
    {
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

    /**
     * Selects which banner showPinError or showSecurityAnswerError builds: remaining lockout time,
     * the last-attempt warning or the attempts-left warning. UNKNOWN shows nothing.
     */
    private static enum ErrorMessage
    {
        PIN_ENABLE_TIME_LEFT,
        WARN_NEXT_FAILED_ATTEMPT_LOCK,
        WARN_N_FAILED_ATTEMPT_LEFT,
        UNKNOWN
    }

    /**
     * Intent of the latest onStartCommand that produced a lock view, exposed through
     * getServiceIntent.
     */
    private Intent serviceIntent;

    private TelephonyManager telephonyManager;
    private DataStorage storage;
    String alarmType;
    /**
     * Comes from the command's fac extra. It enables the mugshot on wrong PINs and the timed alarm
     * stop in refreshLockScreen.
     */
    boolean captureEnabled;
    /**
     * Whether the lock alarm should play. It comes from the command's a extra, or from storage
     * when the service restarts without an intent.
     */
    boolean alarmOn;
    /**
     * Restored into the PIN field by setupPinEntry.
     */
    String pinText;
    private int lastPinState;
    /**
     * Set by PIN, fingerprint or remote unlock. It is public so bound clients can read it through
     * LocalBinder.
     */
    public boolean unlocked;
    private String lockMessage;

    /**
     * Length of a PIN lockout in milliseconds. onCreate replaces any configured value of 120000 or
     * less with 360000 and turns attempt counting off.
     */
    private int pinLockoutMillis;

    /**
     * Wrong PINs allowed before a lockout. 0 means wrong PINs are never counted and never lock the
     * field.
     */
    private int maxPinAttempts;
    /**
     * Running PIN lockout timer. It is non-null exactly while a lockout counts down, which is what
     * isPinLockActive reports.
     */
    private CountdownTimer pinCountdown;

    /**
     * Wrong PINs so far, mirrored into the usr_attempt preference.
     */
    private int pinAttempts;
    /**
     * Serialises onStartCommand and the snapshot taken in handleWrongSecurityAnswer.
     */
    private Object lockMonitor = new Object();

    /**
     * Registered for the change-PIN intent's action once the security answers are correct.
     */
    private BroadcastReceiver answerReceiver;
    /**
     * Lock overlay content. It is null until initLockView adds it and again after
     * removeLockScreen, but kept while only hidden so unhideLockScreen can re-add the same view.
     */
    private View lockView;
    /**
     * Floating panel inflated once by showEmergencyOption and reused for every option, message and
     * the security questions.
     */
    private View securityQuestionView;
    /** Message 101: the alarm's time is up. */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            // Also sent at once by onUnlockPinVerified when capture is enabled, so the alarm stops
            // on unlock.
            if (msg.what == 101 && alarmPlayer != null)
            {
                alarmPlayer.stop(true, alarmLooped);
            }
        }
    };
    /**
     * Opaque window placed over the navigation bar area. It is added and removed together with
     * lockView.
     */
    private View navBarView;
    /**
     * Running security-question lockout timer, the counterpart of pinCountdown.
     */
    private CountdownTimer securityCountdown;
    /**
     * Copied from maxPinAttempts in onCreate, so PIN entry and security answers share the same
     * limit.
     */
    private int maxSecurityAttempts;
    /**
     * Number of stored question/answer pairs, set by parseSecurityQuestions. With 1 only slot 3 is
     * used, with 2 slots 2 and 3, with 3 all slots.
     */
    int securityQuestionCount;
    private int securityAttempts;
    /**
     * Indexes into the ws_security_questions string array. Slot 3 is filled first, as
     * parseSecurityQuestions shows.
     */
    int securityQuestionIndex1;
    int securityQuestionIndex2;
    int securityQuestionIndex3;
    /**
     * Expected answers, compared case-insensitively with the trimmed input.
     */
    String securityAnswer1;
    String securityAnswer2;
    String securityAnswer3;
    /**
     * Container inside the lock view that holds securityQuestionView. It is shown and hidden
     * together with the panel.
     */
    private View floatingViewHolder;
    /**
     * True while a panel that disabled the lock view is open, so hideEmergencyList knows to enable
     * the view again.
     */
    private boolean emergencyListShowing;
    /**
     * Value of the fac extra that turns capture on.
     */
    private static final Object facEnabledValue = "1";
    /**
     * Single binder handed to every client in onBind.
     */
    private IBinder binder = new LocalBinder();
    /**
     * Armed by setSnapshotCount and consumed by captureMugshot, so one wrong PIN yields at most
     * one picture request from the text watchers.
     */
    private boolean snapshotPending;
    private int snapshotCount;
    private Snapshot.PictureCallback snapshotCallback;
    /**
     * Front-camera preview added to the lock view at 1×1 size and passed to every takePicture
     * call.
     */
    private Snapshot.CameraSurfaceView cameraPreview;
    /**
     * Error banner in the lock view; errorText is its text field.
     */
    private View lockBannerView;
    private TextView errorText;
    /**
     * Created in refreshLockScreen and passed as both tick and end listener to each security
     * countdown.
     */
    private SecurityLockoutListener lockoutListener;
    private boolean alarmLooped;
    /**
     * Created on the first playLockAlarm call. It is stopped by releaseUnlock, by message 101, or
     * by a command with the alarm off.
     */
    private AlarmPlayer alarmPlayer;
    /**
     * Application context captured in onCreate for the many later calls that need one.
     */
    private Context appContext;
    /**
     * Shared click handler for the lock view's PIN submit, emergency-call, hang-up and forgot-PIN
     * controls.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if (id == R.id.ButtonSubmit)
            {
                submitPin();
            }
            else if (id == R.id.ws_emergency_call || id == R.id.action_button)
            {
                // Option 5 opens the emergency-number list in the floating panel.
                showEmergencyOption(5);
            }
            else if (id == R.id.ws_hangup_emergency_call)
            {
                // TelecomManager.endCall exists from API 28. It throws SecurityException when the
                // caller lacks the needed permission, and that is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    try
                    {
                        ((android.telecom.TelecomManager) getSystemService(TELECOM_SERVICE)).endCall();
                    }
                    catch (SecurityException e)
                    {
                        Logger.debug("LockPhoneService", "endCall()", e);
                    }
                }
            }
            else if (id == R.id.ForgotPIN)
            {
                // Option 1 opens the forgot-PIN choices.
                showEmergencyOption(1);
            }
        }
    };

    /** The PIN typed on the lock screen: the right one unlocks; a wrong one counts, may take a photo, and blocks entry after the last attempt. */
    private void submitPin()
    {
        EditText et = (EditText) findLockViewById(R.id.EditTextPIN);
        String pin = et.getText().toString();
        // The field is cleared before the check, so the typed PIN does not stay on screen
        // whichever way the check goes.
        et.setText("");
        PINUtils.PIN_CHECK check = PINUtils.verifyPin(pin);
        // A temporary PIN from the security-question flow or from SMS unlocks the same way as the
        // real one.
        if (check == PINUtils.PIN_CHECK.CORRECT_PIN || check == PINUtils.PIN_CHECK.TEMP_PIN_CORRECT)
        {
            onUnlockPinVerified(getApplicationContext());
            unlockDevice();
            return;
        }
        if (captureEnabled)
        {
            // Arms one snapshot and requests it at once. captureMugshot returns without a picture
            // when the camera permission is missing.
            setSnapshotCount(1);
            captureMugshot();
        }
        // With counting off, the user only sees the incorrect-PIN message and may try again
        // without limit.
        if (maxPinAttempts == 0)
        {
            showDialogWithAction(Constants.DialogID.PIN_INCORRECT, false);
            return;
        }
        // The count is written at once with commit, so setupPinEntry can restore it if the service
        // restarts.
        pinAttempts++;
        putPinPrefInt("usr_attempt", pinAttempts);
        // Example with maxPinAttempts 5: wrong attempts 1 to 3 show how many are left, the 4th
        // warns that the next one locks, and the 5th starts the lockout.
        if (pinAttempts < maxPinAttempts - 1)
        {
            showPinError(ErrorMessage.WARN_N_FAILED_ATTEMPT_LEFT);
        }
        else if (pinAttempts == maxPinAttempts - 1)
        {
            showPinError(ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK);
        }
        else
        {
            // Seeds the remaining seconds so showPinError can print the full lockout length before
            // the first tick. For example, 600000 ms stores 600 and shows 10 minutes.
            putPinPrefInt("tick_sec_remaining", pinLockoutMillis / 1000);
            // Absolute wall-clock end of the lockout in milliseconds.
            putPinPrefLong("actual_disable_time", System.currentTimeMillis() + pinLockoutMillis);
            showPinError(ErrorMessage.PIN_ENABLE_TIME_LEFT);
            // This service is both tick and end listener. onLockoutEnd acts on the end callback
            // because maxPinAttempts is passed as the retry count.
            startPinCountdown(pinLockoutMillis, maxPinAttempts, 60, this, this);
        }
    }
    /** A call that ends (after an emergency call) puts the hidden lock screen back. */
    private PhoneStateListener callStateListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String phoneNumber)
        {
            if (state == TelephonyManager.CALL_STATE_IDLE)
            {
                unhideLockScreen();
            }
        }
    };

    /**
     * Question texts loaded from resources in setupSecurityQuestions.
     */
    String[] securityQuestions;
    /**
     * Numeric lock reason from the lr extra. It selects the message text, the report label and the
     * uninstall path in finishUnlock.
     */
    private int lockReason;
    /**
     * Set once the change-PIN activity is launched from the security-question flow.
     */
    private boolean pinChangeStarted;
    /**
     * Kept so unhideLockScreen can re-add the same windows with the same parameters.
     */
    WindowManager.LayoutParams lockLayoutParams;
    WindowManager.LayoutParams navBarLayoutParams;

    public Intent getServiceIntent() {
        return this.serviceIntent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // The one-argument call(String) exists only on older telephony binders. When it is
        // missing, callMethod stays null and direct dialing is skipped there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            try {
                callMethod = ITelephony.class.getMethod("call", String.class);
            } catch (NoSuchMethodException e) {
                // ignored, the call is then not available
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Holo theme for views inflated with this service's context.
            setTheme(android.R.style.Theme_Holo);
        }
        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Call-state listening starts at creation and stops in removeLockScreen and onDestroy.
        startCallStateListener();
        // Needs telephonyManager from the lines above to read the network operator.
        loadEmergencyNumbers();
        try {
            // getITelephony is a hidden TelephonyManager method reached by reflection. On failure
            // telephony stays null, and dialEmergencyNumber retries through
            // initTelephonyReflection.
            Method m = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod(
                    "getITelephony");
            m.setAccessible(true);
            telephony = (ITelephony) m.invoke(telephonyManager);
        } catch (Exception e) {
            Logger.debug("LockPhoneService", "callManager()", e);
        }
        IntentFilter inf = new IntentFilter();
        inf.addAction(Intent.ACTION_SCREEN_OFF);
        inf.addAction(Intent.ACTION_SCREEN_ON);
        // Unregistered in onDestroy.
        registerReceiver(screenReceiver, inf);
        storage = DataStorage.getInstance(getApplicationContext());
        maxPinAttempts = ConfigManager.getInstance(getApplicationContext())
                .getMaxPinAttempts();
        pinLockoutMillis = ConfigManager.getInstance(getApplicationContext())
                .getPinLockoutTime();
        // Any lockout of two minutes or less turns attempt counting off. For example, a configured
        // 60000 ms gives 0 allowed attempts and a lockout length of 360000 ms, six minutes.
        if (pinLockoutMillis <= 120000) {
            maxPinAttempts = 0;
            pinLockoutMillis = 360000;
        }
        // Negative configured limits also mean no counting.
        if (maxPinAttempts < 0) {
            maxPinAttempts = 0;
        }
        // Security answers share the PIN attempt limit.
        maxSecurityAttempts = maxPinAttempts;
    }

    /**
     * Bound clients get LocalBinder, whose getService returns this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.debug("LockPhoneService", "onBind() called");
        return binder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Held for the whole command, so it does not overlap with a snapshot started from
        // handleWrongSecurityAnswer.
        synchronized (lockMonitor) {
            // An UNLOCK intent unlocks and clears all attempt counters and lockouts. It returns
            // not sticky, so the system does not restart the service for this command.
            if (null != intent
                    && QuaveVexIntents.UNLOCK.getIntentObj(getApplicationContext()).getAction()
                            .equals(intent.getAction()))
            {
                Logger.debug("LockPhoneService", "Unlock device called....");
                unlockDevice();
                resetPinLock();
                return START_NOT_STICKY;
            }

            Logger.debug("LockPhoneService", "onStartCommand() called");
            // A lock view with no window token was hidden, for example for emergency dialing, and
            // is re-added. A missing view is created.
            if (lockView != null && lockView.getApplicationWindowToken() == null)
            {
                Logger.debug("LockPhoneService", "View already present, unhide it");
                unhideLockScreen();
            } else if (lockView == null) {
                initLockView();
            }

            // initLockView leaves lockView null when storage says the device is not locked, and it
            // has already stopped the service in that case.
            if (lockView == null)
            {
                return START_STICKY;
            }

            serviceIntent = intent;
            // The command must be read before refreshLockScreen, which uses the message, alarm
            // flag, alarm type, capture flag and reason set here.
            readLockCommand(intent);
            refreshLockScreen();
            // Announces the lock, with the numeric reason in the lr extra.
            sendBroadcast(new Intent(QuaveVexIntents.PHONE_LOCKED.toString())
                    .putExtra(LockCommand.Keys.lr.toString(), lockReason));
            reportLockDevice(this.getApplicationContext());
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleanup mirrors onCreate and addLockWindows: receiver, top-app listener, call-state
        // listener, both countdown timers, then the overlay windows.
        unregisterReceiver(screenReceiver);
        stopTopAppMonitor();
        stopCallStateListener();
        if (pinCountdown != null)
        {
            pinCountdown.cancel();
            pinCountdown = null;
        }
        if (securityCountdown != null)
        {
            securityCountdown.cancel();
            securityCountdown = null;
        }
        hideLockScreen();
        Logger.debug("LockPhoneService", "onDestroy");
        super.onDestroy();
    }

    private void initLockView()
    {
        // Stale start: the alarm is stopped, the device marked unlocked, and removeLockScreen also
        // stops the service.
        if (!storage.isDeviceLocked())
        {
            Logger.debug("LockPhoneService", "Device is not supposed to be locked");
            releaseUnlock();
            removeLockScreen();
            return;
        }

        addLockWindows();

        // Set image bounds for the banner/logo
        View banner = findLockViewById(R.id.Banner);
        // Sizes the banner to its drawable's natural pixel size.
        if (banner != null && banner instanceof ImageView) {
            ImageView img = (ImageView) banner;
            Drawable drawable = img.getDrawable();
            ViewGroup.LayoutParams lp = banner.getLayoutParams();
            lp.height = drawable.getIntrinsicHeight();
            lp.width = drawable.getIntrinsicWidth();
            banner.setLayoutParams(lp);
        }

        lockBannerView = findLockViewById(R.id.msgBanner);
        // Cached so showPinError and dial failures can fill the banner without another lookup.
        errorText = lockBannerView.findViewById(R.id.pm_errorText);

        CommonPhoneUtils.setLockScreenShowing( getApplicationContext(), true );
    }

    /**
     * Calls Settings.canDrawOverlays through reflection. Any failure, including the method not
     * existing on older releases, counts as no permission.
     */
    boolean hasOverlayPermission() {
        try {
            return (Boolean) Settings.class.
                    getMethod("canDrawOverlays", Context.class).
                    invoke(null, getApplicationContext());
        } catch (Exception ex) {
            Logger.debug("canDrawOverlays", "exception:", ex);
            return false;
        }
    }

    /**
     * True on API 26 and later, and on API 25 when overlay permission is missing, since "> N"
     * means 25 or above. WindowManagerHelper is given the negation of this value.
     */
    public boolean usesOverlayWindowType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ||
                (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && !hasOverlayPermission());
    }

    private void addLockWindows()
    {
        CommonPhoneUtils.setLockScreenActive(getApplicationContext(), true);
        WindowManagerHelper windowManager = new WindowManagerHelper(getApplicationContext(), !usesOverlayWindowType());
        // Removes windows left from an earlier call first, so the same views are not added twice.
        if (lockView != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && navBarView != null) {
                windowManager.removeView(navBarView);
            }
            windowManager.removeView(lockView);
        }

        // Flags for the main lock window: full screen, laid out over the whole screen, and allowed
        // to lock while the screen is on. It stays focusable so the PIN field can take input.
        int accessFlags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            //add background to cover the nav bar
            LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Black view used only to cover the navigation bar area.
            navBarView = (ViewGroup) layoutInflater.inflate(R.layout.black_view, null);

            // Window type for the cover: TYPE_SYSTEM_ERROR from API 26, TYPE_SYSTEM_OVERLAY below,
            // and TYPE_TOAST whenever PermissionUtils requires it and overlay permission is
            // missing.
            int wmType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                wmType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }
            if (PermissionUtils.isToastWindowRequired() &&
                    !hasOverlayPermission()){
                wmType = WindowManager.LayoutParams.TYPE_TOAST;
            }
            // The cover fills the screen with x 0 and y equal to the navigation bar height. It
            // takes no focus and no touches, so input reaches the lock window.
            navBarLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, 0,
                    getNavigationBarHeight(),
                    wmType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    PixelFormat.OPAQUE);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Re-applies the hiding flags whenever the system UI changes visibility, so
                    // bars revealed by a swipe are hidden again.
                    navBarView.setSystemUiVisibility(getLockWindowFlags(false));
                    navBarView.setOnSystemUiVisibilityChangeListener(
                            new View.OnSystemUiVisibilityChangeListener() {
                                @Override
                                public void onSystemUiVisibilityChange(int visibility) {
                                    if (navBarView != null) {
                                        navBarView.setSystemUiVisibility(getLockWindowFlags(false));
                                    }
                                }
                            });
                }
                // A failure to add the cover is only logged; the main lock window is still added
                // below.
                windowManager.addView(navBarView, navBarLayoutParams);
            } catch (Exception e) {
                Logger.warn("LockPhoneService", e.getMessage(), e);
            }
        }
        // Initialize locking params
        int wmType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // Unlike the cover, the main window switches to TYPE_TOAST only below API 25 and otherwise
        // keeps TYPE_SYSTEM_ERROR.
        if (PermissionUtils.isToastWindowRequired() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
                && !hasOverlayPermission())
            wmType = WindowManager.LayoutParams.TYPE_TOAST;
        lockLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, wmType, accessFlags, PixelFormat.OPAQUE);

        // Pans the window when the keyboard opens instead of resizing it, so the PIN field stays
        // visible.
        lockLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        // Inflate the "view"
        lockView = ((LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lock_view, new LockFrameLayout(getApplicationContext()));

        // Inflating with a root returns that root, so lockView is the new LockFrameLayout holding
        // lock_view as its child.
        Logger.debug("LockPhoneService", "Adding lock screen to window Manager.");
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                lockView.setSystemUiVisibility(getLockWindowFlags(false));
                lockView.setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                if (lockView != null) {
                                    lockView.setSystemUiVisibility(getLockWindowFlags(false));
                                }
                            }
                        });
            }
            // Hooks fingerprint listening to the view's attach and detach, so it has to run before
            // addView to catch the first attach.
            watchFingerprintOnAttach(lockView);
            windowManager.addView(lockView, lockLayoutParams);
            // The foreground app is watched only after the window is added; removeLockScreen and
            // onDestroy stop the watching.
            startTopAppMonitor();

        } catch (Exception e)
        {
            Logger.warn("LockPhoneService", e.getMessage(), e);
        }

        // Blocks widgets while locked; removeLockScreen lifts the block.
        WidgetBlockManager.getInstance().setBlocked("widget.block.lockscreen", true);
    }

    /**
     * Registers a fingerprint callback, a screen on/off receiver and an attach-state listener for
     * one attach cycle of the lock view. The detach handler undoes all three, so each hide and
     * re-show pairs a new registration with the earlier cleanup.
     */
    private void watchFingerprintOnAttach(final View lockView) {
        if (fingerprintHelper == null) {
            fingerprintHelper = new FingerprintHelper(getApplicationContext());
        }
        // Hides the fingerprint area when no sensor is available, before returning.
        updateFingerprintVisibility(fingerprintHelper);
        if (!fingerprintHelper.isAvailable()) {
            return;
        }

        // Restarts listening 5000 ms after an error. It is removed from TaskRunner when the screen
        // goes off or the view detaches.
        final Runnable startFingerprintChecker = new Runnable() {
            @Override
            public void run() {
                Logger.debug("LockPhoneService", "registerCheckerTask startListen()");
                fingerprintHelper.startListening();
            }
        };

        final FingerprintCallback fingerprintCallback = new FingerprintCallback() {
            @Override
            public void onAuthenticated() {
                Logger.debug("LockPhoneService", "onAuthenticated()");
                fingerprintAuthenticated = true;
                showFingerprintTips();
            }

            @Override
            public void onRemoved() {
                Logger.debug("LockPhoneService", "CheckListener#onRemoved ");
            }

            @Override
            public void onSucceeded(Object o) {
                // A recognised fingerprint runs the same success steps as a correct PIN, plus its
                // own report event.
                onUnlockPinVerified(LockPhoneService.this.getApplicationContext());
                reportFingerprintUnlock();
                unlockDevice();
            }

            @Override
            public void onFailed(FingerprintResult result) {
                // Hides the PIN error banner, so only the fingerprint failure text shows.
                lockBannerView.setVisibility(View.GONE);
                showFingerprintError(result.getMessage());
            }

            @Override
            public void onError(FingerprintResult result) {
                Logger.debug("LockPhoneService", "onError()");
                fingerprintAuthenticated = false;
                showFingerprintError(result.getMessage());
                // After an error, listening stops and is retried five seconds later rather than at
                // once.
                fingerprintHelper.stopListening();

                TaskRunner.postDelayed(startFingerprintChecker, 5000L);
            }

            private void showFingerprintError(String errorMsg) {
                TextView tvFingerprint = (TextView) findLockViewById(R.id.tv_fingerprint);

                // Falls back to a generic failure text when the result has no message.
                if (errorMsg == null || errorMsg.length() == 0) {
                    errorMsg = getString(R.string.ws_fingerprint_check_failed);
                }

                if (tvFingerprint != null) {
                    tvFingerprint.setTextColor(getResources().getColor(R.color.red));
                    tvFingerprint.setText(errorMsg);
                }
            }
        };
        fingerprintHelper.addCallback(fingerprintCallback);

        // Separate from the service-level screenReceiver; this one only pauses and resumes
        // fingerprint listening.
        final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Logger.debug("LockPhoneService", "screen on startListen()");
                    fingerprintHelper.startListening();
                }

                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Logger.debug("LockPhoneService", "screen off stopListen()");
                    fingerprintHelper.stopListening();
                    TaskRunner.remove( startFingerprintChecker );
                }
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        lockView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Logger.debug("LockPhoneService", "onViewAttachedToWindow startListen()");
                fingerprintHelper.startListening();
                // Registered on the application context, which matches the unregister in the
                // detach handler.
                getApplicationContext().registerReceiver(screenReceiver, filter);
                updateFingerprintVisibility(fingerprintHelper);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Logger.debug("LockPhoneService", "onViewDetachedFromWindow stopListen()");
                // Removing the listener itself means a later watchFingerprintOnAttach call
                // installs a fresh set instead of stacking handlers.
                lockView.removeOnAttachStateChangeListener(this);
                fingerprintHelper.stopListening();
                fingerprintHelper.removeCallback(fingerprintCallback);
                getApplicationContext().unregisterReceiver(screenReceiver);
                TaskRunner.remove( startFingerprintChecker );
            }
        });
    }

    /**
     * Restores the neutral fingerprint hint text and colour after an error or a PIN banner.
     */
    private void showFingerprintTips() {
        TextView tvFingerprint = (TextView) findLockViewById(R.id.tv_fingerprint);
        if (tvFingerprint != null) {
            tvFingerprint.setTextColor(getResources().getColor(R.color.text_normal_on_light));
            tvFingerprint.setText(R.string.ws_unlock_with_fingerprint_tips);
        }

    }

    /**
     * Sends a fingerprint-unlock event, with ANDROID_ID as the trigger field, only when reporting
     * is enabled.
     */
    private void reportFingerprintUnlock() {
        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        ReportSession session = new ReportSessionImpl(getApplicationContext());
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("event");

            report.putField("event", "fingerprint_unlock_screen");
            report.putField("feature", "General");
            report.putField("trigger", androidId);
            report.putField("category", "Fingerprint");
            report.putField("action", "Fingerprint Unlocked");
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("desired", String.valueOf(false));
            session.send(report);
        }
    }

    /**
     * Requires the lock view to be inflated, since the fingerprint layout is looked up inside it.
     */
    private void updateFingerprintVisibility(FingerprintHelper fingerprintHelper) {
        if (fingerprintHelper == null || !fingerprintHelper.isAvailable()) {
            findLockViewById(R.id.layout_fingerprint).setVisibility(View.GONE);
        } else {
            findLockViewById(R.id.layout_fingerprint).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the platform dimen navigation_bar_height. It returns 0 when the resource is absent,
     * which places the cover at y 0.
     */
    private int getNavigationBarHeight()
    {
        Resources resources = getApplicationContext().getResources();
        int resourceId = resources.getIdentifier(
                "navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Permanent removal, unlike hideLockScreen. It detaches both windows if attached, drops
     * lockView, stops the listeners and the service, and clears the active and widget-block flags.
     */
    private void removeLockScreen() {
        Logger.debug("LockPhoneService", "removeLockScreen()");
        stopTopAppMonitor();
        WindowManagerHelper windowManager = new WindowManagerHelper(getApplicationContext(), !usesOverlayWindowType());

        // The window token is null when the view is already detached, for example hidden for
        // emergency dialing, and then removal is skipped.
        if (lockView != null && lockView.getWindowToken() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && navBarView != null) {
                windowManager.removeView(navBarView);
            }
            // Remove add-on view layout
            Logger.debug("LockPhoneService", "removing view for lock screen");
            windowManager.removeView(lockView);
        }

        // With lockView dropped, the next onStartCommand inflates a fresh view through
        // initLockView.
        lockView = null;
        stopCallStateListener();
        stopSelf();

        CommonPhoneUtils.setLockScreenActive(getApplicationContext(), false);
        WidgetBlockManager.getInstance().setBlocked("widget.block.lockscreen", false);
    }

    /**
     * Detaches the windows but keeps lockView and its parameters for unhideLockScreen. It does
     * nothing when the view is already detached, so repeated calls change nothing.
     */
    private void hideLockScreen()
    {
        Logger.debug("LockPhoneService", "hideLockScreen()");
        WindowManagerHelper windowManager = new WindowManagerHelper(getApplicationContext(), !usesOverlayWindowType());

        if (lockView != null && lockView.getApplicationWindowToken() != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && navBarView != null) {
                windowManager.removeView(navBarView);
            }
            // Remove add-on view layout
            Logger.debug("LockPhoneService", "hiding lock screen");
            windowManager.removeView(lockView);
        }

    }

    /**
     * Re-adds hidden windows. It acts only when lockView exists and is detached, so screen-on,
     * call-idle and top-app events while the screen is showing do nothing.
     */
    private void unhideLockScreen()
    {
        Logger.debug("LockPhoneService", "unHideLockScreen()");
        if (lockView != null && lockView.getApplicationWindowToken() == null)
        {
            WindowManagerHelper windowManager = new WindowManagerHelper(getApplicationContext(), !usesOverlayWindowType());
            // Re-arms fingerprint listening for the coming attach, because the detach handler
            // removed the previous registration.
            watchFingerprintOnAttach(lockView);
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    // A view can still have a parent while its token is missing. Removing it
                    // immediately first avoids adding a view that the window manager already
                    // holds.
                    if (navBarView.getParent() != null) {
                        windowManager.removeViewImmediate(navBarView);
                        Logger.debug("LockPhoneService", "navbarbg already added, remove it at 1st");
                    }
                    Logger.debug("LockPhoneService", "add navbarbg");
                    windowManager.addView(navBarView, navBarLayoutParams);
                }

                Logger.debug("LockPhoneService", "unhiding lock screen");
                if (lockView.getParent() != null) {
                    windowManager.removeViewImmediate(lockView);
                    Logger.debug("LockPhoneService", "topview already added, remove it at 1st");
                }
                Logger.debug("LockPhoneService", "add topview");
                windowManager.addView(lockView, lockLayoutParams);

            } catch (Exception e)
            {
                Logger.warn("LockPhoneService", e.getMessage(), e);
            }
            // Resumes watching the foreground app after every re-show.
            startTopAppMonitor();
        }
    }

    /**
     * Requests at most one picture per setSnapshotCount call, because the pending flag is cleared
     * after the request. Without camera permission nothing happens and the flag stays set.
     */
    private void captureMugshot()
    {
        if (!PermissionUtils.hasPermissions(this, new String[] {"android.permission.CAMERA"})) {
            return;
        }
        if (snapshotPending)
        {
            Snapshot.getInstance().takePicture(this, snapshotCallback, cameraPreview);
            snapshotPending = false;
        }
    }

    /**
     * Arms the next captureMugshot call.
     */
    public void setSnapshotCount(int countToTake)
    {
        snapshotCount = countToTake;
        snapshotPending = true;
    }

    /**
     * Loads lock state from the command intent, or from storage when the system restarted the
     * service with a null intent. It then parses the reason and stops the alarm if the alarm is
     * off.
     */
    public void readLockCommand(Intent cmdIntent)
    {
        Context context = getApplicationContext();
        // Read command state variables
        if (Logger.isLoggable("LockPhoneService", Log.DEBUG))
        {
            Logger.debug("LockPhoneService", "initCommandVariables intent = " + cmdIntent);
        }

        String strReason = "";

        if (cmdIntent != null)
        {
            // From an intent, extras m, a, st, lr and fac give the message, alarm flag, alarm
            // type, reason and capture flag. Capture is on only when fac equals "1".
            lockMessage = cmdIntent.getStringExtra(LockCommand.Keys.m.toString());
            alarmOn = cmdIntent.getStringExtra(LockCommand.Keys.a.toString()).equals("1");
            alarmType = cmdIntent.getStringExtra(LockCommand.Keys.st.toString());
            strReason = cmdIntent.getStringExtra(LockCommand.Keys.lr.toString());
            captureEnabled = facEnabledValue.equals(cmdIntent.getStringExtra(LockCommand.Keys.fac.toString()));

        } else
        {
            // Restart path: the stored message may hold a {0} placeholder that is filled with a
            // name.
            lockMessage = storage.getLockMessage();
            if (lockMessage.contains("{0}"))
            {
                // With buddy names available, the message is replaced by the buddy default text
                // and {0} receives those names. Otherwise the user name, then the email, then the
                // device account name is used, each only when the one before is empty.
                String placeholderText = storage.getBuddyNames(true, true);
                if (placeholderText.equals(""))
                {
                    if (storage.hasUserName())
                    {
                        placeholderText = storage.getUserName();
                        if (TextUtils.isEmpty(placeholderText))
                        {
                            placeholderText = storage.getUserEmail();
                        }
                    } else
                    {
                        placeholderText = storage.getUserEmail();
                    }

                    if (TextUtils.isEmpty(placeholderText))
                    {
                        placeholderText = AccountUtils.getAccountName(context);
                    }
                } else
                {
                    Resources res = context.getResources();
                    lockMessage = res.getString(R.string.ws_def_lock_msg_buddy);
                }
                lockMessage = StringFormatter.format(lockMessage, new String[] {
                    placeholderText
                });
            }

            // On this path lockReason, alarmType and captureEnabled keep their earlier values.
            alarmOn = storage.isAlarmEnabled();
        }

        if (Logger.isLoggable("LockPhoneService", Log.DEBUG))
            Logger.debug("LockPhoneService", "strLockReason = " + strReason);
        try
        {
            // An unparseable reason is logged and the previous lockReason is kept.
            if (strReason != null)
            {
                lockReason = Integer.parseInt(strReason);
            }
        } catch (Exception e)
        {
            Logger.debug("LockPhoneService", "Exception in trying to find the reason for lock",
                    e);
        }

        // A command with the alarm off silences an alarm started by an earlier command.
        if (!alarmOn)
        {
            if (alarmPlayer != null)
            {
                alarmPlayer.stop(true, alarmLooped);
            }
        }
    }

    /**
     * Fills the lock view from the state readLockCommand set: branding, reason text, message,
     * alarm, emergency buttons, camera preview, then the PIN entry. It must run after the view is
     * inflated.
     */
    public void refreshLockScreen()
    {
        Context context = this.getApplicationContext();
        // The branding image is replaced only when language and branding are not forced.
        if (!ConfigManager.getInstance(getApplicationContext()).getBoolConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING))
        {
            ImageView bannerImage = (ImageView)findLockViewById(R.id.imgBanner);
            Drawable drawable = bannerImage.getDrawable();
            ViewGroup.LayoutParams lp = bannerImage.getLayoutParams();
            lp.height = drawable.getIntrinsicHeight();
            lp.width = drawable.getIntrinsicWidth();
            bannerImage.setLayoutParams(lp);
            bannerImage.setImageDrawable(BrandingManager.getImage(context, 2));

        }

        TextView oTv = (TextView) findLockViewById(R.id.no_network_msg);
        // Reason text chosen by lockReason; the view is hidden when the text is empty.
        String strMsg = getLockMessageText();
        if (strMsg != null && !strMsg.isEmpty())
        {
            oTv.setText(strMsg);
            oTv.setVisibility(View.VISIBLE);
        } else {
            oTv.setVisibility(View.GONE);
        }


        ((TextView) findLockViewById(R.id.lock_msg)).setText(lockMessage);

        // Alarm
        if (alarmOn)
        {
            // Records when the alarm lock started, only the first time.
            if (storage.getLockTime() <= 0L)
            {
                storage.setLockTime(System.currentTimeMillis());
            }
            playLockAlarm(this);

            ConfigManager cfg = ConfigManager.getInstance(appContext);
            // Example: ALARM_INTERVAL 30 schedules message 101 after 30000 ms, which stops the
            // alarm. An earlier pending stop is dropped first, so only the latest schedule counts.
            if(cfg.getBoolConfig(ConfigManager.Configuration.RESTRICT_TIME_OF_LOCK_AND_ALARM) || captureEnabled)
            {
                int interval = cfg.getIntConfig(ConfigManager.Configuration.ALARM_INTERVAL);
                handler.removeMessages(101);
                handler.sendEmptyMessageDelayed(101, interval*1000);
            }

        }

        Button bTv = (Button) findLockViewById(R.id.ws_hangup_emergency_call);
        bTv.setOnClickListener(clickListener);
        Button emergencyCallButton = (Button) findLockViewById(R.id.ws_emergency_call);
        emergencyCallButton.setOnClickListener(clickListener);
        View emergencyCall = findLockViewById(R.id.ws_call_panel);
        findLockViewById(R.id.action_button).setOnClickListener(clickListener);
        // Without emergency-call support the whole call panel is hidden.
        if (!CommonPhoneUtils.isEmergencyCallSupported(getApplicationContext()))
        {
            emergencyCall.setVisibility(View.GONE);
        }
        else
        {
            emergencyCall.setVisibility(View.VISIBLE);


            // When calls are enabled the hang-up button replaces the emergency-call button;
            // otherwise only the hang-up button is hidden.
            if (!isEmergencyCallEnabled())
            {
                bTv.setVisibility(View.INVISIBLE);
            } else {
                emergencyCallButton.setVisibility(View.INVISIBLE);
                bTv.setVisibility(View.VISIBLE);
            }
        }


        // Setup floating view holders
        floatingViewHolder = findLockViewById(R.id.floatingViewHolder);
        // A new 1×1 front-camera preview is added only when there is none or its camera is gone,
        // so repeated refreshes do not stack previews.
        if(cameraPreview == null || cameraPreview.getCamera() == null)
        {
            cameraPreview = Snapshot.getInstance().createPreview(this, Snapshot.CameraFacing.FRONT);
            ViewGroup holder = (ViewGroup)lockView;
            holder.addView(cameraPreview, new LinearLayout.LayoutParams(1, 1));
        }

        // A fresh listener per refresh; a running security countdown keeps the listener it was
        // started with.
        lockoutListener = new SecurityLockoutListener();

        // Runs last, because it reads the views and preferences set up above.
        setupPinEntry();
    }

    /**
     * Chooses the sound by alarmType. "2" plays the default alarm sound, "3" the default ringtone
     * when it has a usable title, and any other non-null value except "1" the default ringtone.
     * Null, "1" or an unusable ringtone play the bundled alarm.
     */
    private void playLockAlarm(Context context)
    {
        if( alarmPlayer == null )
        {
            alarmPlayer = new AlarmPlayer(this);
        }
        // The ringtone title only decides whether type "3" can use it. A null or empty title, or
        // one containing "Unknown", falls back to the bundled sound.
        Ringtone defaultRingtone = RingtoneManager.getRingtone(this,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        String ringTitle = null;
        if (defaultRingtone != null) {
            ringTitle = defaultRingtone.getTitle(this);
        }
        if(alarmType != null && !alarmType.equals("1")
                && (!alarmType.equals("3") || (ringTitle != null && !TextUtils.isEmpty(ringTitle) && !ringTitle.contains("Unknown"))))
        {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            if( alarmType.equals("2") )
            {
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }

            alarmPlayer.play(ringtoneUri, alarmLooped, true);
        }
        else
            {
            // A copy under files/raw_res/alarm.wav is preferred over the packaged raw resource.
            String path =
                    getFilesDir().getAbsolutePath() +
                            File.separator + "raw_res" + File.separator +
                            "alarm.wav";

            if( Logger.isLoggable("LockPhoneService", Log.DEBUG) )
                Logger.debug("LockPhoneService","File Path = "+path );

            File file = new File(path);
            if(file.exists())
            {
                // API 15 and below get the File itself; later releases get a file Uri.
                if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
                {
                    alarmPlayer.play(file, alarmLooped, true);
                }
                else
                {
                    Uri fileUri = Uri.fromFile(file);
                    if( Logger.isLoggable("LockPhoneService", Log.DEBUG) )
                        Logger.debug("LockPhoneService","File Uri = "+fileUri );

                    alarmPlayer.play(fileUri, alarmLooped, true);
                }
            }
            else
            {
                Logger.debug("LockPhoneService", "Playing from audio id");
                alarmPlayer.play(R.raw.alarm, alarmLooped, true);
            }
        }
    }

    /**
     * Returns null when no lock view exists. Most callers use the result directly, so they must
     * only run while the view is present.
     */
    private View findLockViewById(int id)
    {
        if( lockView != null )
        {
            return lockView.findViewById(id);
        }
        else
        {
            return null;
        }
    }

    /**
     * Restores PIN attempt and lockout state from preferences and wires up the PIN field and
     * buttons. refreshLockScreen calls it after each lock command.
     */
    private void setupPinEntry()
    {
        final EditText et = (EditText) findLockViewById(R.id.EditTextPIN);
        final Button button = (Button) findLockViewById(R.id.ButtonSubmit);
        // Submit starts disabled until the format watcher sees a valid PIN.
        button.setEnabled(false);

        // With counting off, any stored attempts and lockouts are cleared first.
        if (maxPinAttempts == 0)
        {
            resetPinLock();
        }

        pinAttempts = getPinPrefInt("usr_attempt", 0);
        securityAttempts = getPinPrefInt("reset_pin_attempt", 0);
        int secLeft = getPinPrefInt("tick_sec_remaining", 0);
        // Example: after a restart with usr_attempt 5 and tick_sec_remaining 300, 300/60 is 5
        // minutes, so the time banner shows and a countdown of 300000 ms starts. With 59 seconds
        // left the division gives 0 and only an attempts warning shows.
        if (pinAttempts > 0)
        {
            if (secLeft / 60 > 0)
            {
                // Skipped when this instance already runs a countdown, so a refresh does not
                // restart it.
                if (pinCountdown == null)
                {
                    showPinError(ErrorMessage.PIN_ENABLE_TIME_LEFT);
                    startPinCountdown(secLeft * 1000L, maxPinAttempts,
                            60, this, this);
                }
            }
            else
            {
                if (pinAttempts < maxPinAttempts - 1)
                {
                    showPinError(ErrorMessage.WARN_N_FAILED_ATTEMPT_LEFT);
                } else if (pinAttempts >= maxPinAttempts - 1)
                {
                    showPinError(ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK);
                }
            }
        }

        // isPinLockedOut needs both the count at the limit and a running countdown.
        setPinInputEnabled(!isPinLockedOut());

        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (Logger.isLoggable("LockPhoneService", Log.DEBUG))
                {
                    Logger.debug("LockPhoneService", "On Key down " + event + " actionId = " + actionId);
                }
                // Parsed as (event present and key down) or IME action Done. Either one hides the
                // keyboard, and returning true consumes the action.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    hideSoftKeyboard();
                }

                return true;
            }
        });

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Clears the error icon from the field on focus. The banner is left alone
                    // because no text view is passed.
                    clearPinError(et, null);
                } else {
                    hideSoftKeyboard();
                }
            }
        });

        et.addTextChangedListener(new TextWatcher() {

            private String previousText = "";

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s != null) {
                    previousText = s.toString();
                }
            }

            // capture mugshot whenever the entered text changes
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentText = (s != null ? s.toString() : "");
                // Any real change of the text calls captureMugshot, which requests a picture only
                // if a wrong PIN armed it.
                if (previousText != null && !previousText.equals(currentText)) {
                    captureMugshot();
                }
            }
        });

        // The restored text is set after the mugshot watcher is attached, so a non-empty pinText
        // passes through it.
        et.setText(pinText);
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Sets submit from the text before the change; afterTextChanged then overrides it
                // with the format check.
                if (s.length() > 0) {

                    button.setEnabled(true);

                } else {

                    button.setEnabled(false);

                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String currentText = et.getText().toString();

                // The final state of the submit button depends only on PINUtils.validatePinFormat
                // of the new text.
                if (PINUtils.validatePinFormat(currentText) == PINUtils.PIN_CHECK.FORMAT_OK) {

                    button.setEnabled(true);
                }
                else
                    button.setEnabled(false);
            }

        });

        button.setOnClickListener(clickListener);

        TextView forgotPinTv = (TextView) findLockViewById(R.id.ForgotPIN);
        // Underlines the forgot-PIN link while keeping its existing paint flags.
        int flags = forgotPinTv.getPaintFlags();
        forgotPinTv.setPaintFlags(flags);
        flags = forgotPinTv.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG;
        forgotPinTv.setPaintFlags(flags);

        // Replaces its layout params with LinearLayout ones that keep the same margins. If the
        // params are not margin params, the cast fails and the error is logged.
        try {

            ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) forgotPinTv
                    .getLayoutParams();
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setMargins(marginLp.leftMargin, marginLp.topMargin, marginLp.rightMargin,
                    marginLp.bottomMargin);

            forgotPinTv.setLayoutParams(ll);

        } catch (Exception e) {
            if (Logger.isLoggable("LockPhoneService", Log.ERROR)) {
                Logger.error("LockPhoneService", e.getMessage(), e);
            }
        }

        forgotPinTv.setOnClickListener(clickListener);
    }

    /**
     * Clears every PIN and security-question counter and timer and wipes the lk_pin_pref file.
     */
    public void resetPinLock()
    {
        pinAttempts = 0;
        if (pinCountdown != null)
        {
            pinCountdown.cancel();
            pinCountdown = null;
        }
        if(lockBannerView != null){
            lockBannerView.setVisibility(View.GONE);
        }

        lastPinState = -1;

        resetSecurityLock();
        // Runs after resetSecurityLock, so the two keys that method writes are removed as well by
        // the clear.
        clearPinPrefs();
    }

    /**
     * Resets only the security-question attempts, timer and banner, and writes zeros for their two
     * preference keys.
     */
    public void resetSecurityLock()
    {
        securityAttempts = 0;
        if (securityCountdown != null)
        {
            securityCountdown.cancel();
            securityCountdown = null;
        }

        // The panel may not exist yet.
        if (securityQuestionView != null)
        {
            View bannerView = securityQuestionView.findViewById(R.id.msgBanner);
            if(bannerView != null){
                bannerView.setVisibility(View.GONE);
            }
        }

        resetAttemptCounters();
    }

    /**
     * All lock counters live in the private lk_pin_pref file. commit writes synchronously, so
     * values survive an immediate restart.
     */
    private void putPinPrefInt(String key, int value)
    {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "lk_pin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    private int getPinPrefInt(final String key, int defaultValue)
    {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "lk_pin_pref", Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    private void putPinPrefLong(String key, long value)
    {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "lk_pin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    /**
     * Removes every key of lk_pin_pref, including the PIN lockout end time.
     */
    private void clearPinPrefs()
    {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "lk_pin_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    private void resetAttemptCounters()
    {
        putPinPrefInt("reset_pin_attempt", 0);
        putPinPrefInt("tick_security_question_sec_remaining", 0);
    }

    /**
     * Disabling clears the field and disables submit, so no PIN can be entered during a lockout.
     * Enabling leaves submit to the text watcher.
     */
    private void setPinInputEnabled(boolean enabled)
    {
        EditText tv = (EditText) findLockViewById(R.id.EditTextPIN);
        tv.setFocusable(enabled);
        tv.setLongClickable(enabled);
        tv.setFocusableInTouchMode(enabled);
        tv.setClickable(enabled);
        if (!enabled)
        {
            tv.setText("");
            tv.setLongClickable(false);
            ((Button) findLockViewById(R.id.ButtonSubmit)).setEnabled(false);
        }
    }
    /**
     * Requires securityQuestionView. Disabling also clears the three answer fields.
     */
    private void setSecurityAnswersEnabled(boolean enabled)
    {
        EditText answer1ET = securityQuestionView.findViewById(R.id.answer1);
        if( answer1ET != null )
        {
            answer1ET.setEnabled(enabled);
        }

        EditText answer2ET = securityQuestionView.findViewById(R.id.answer2);
        if( answer2ET != null )
        {
            answer2ET.setEnabled(enabled);
        }

        EditText answer3ET = securityQuestionView.findViewById(R.id.answer3);
        if( answer3ET != null )
        {
            answer3ET.setEnabled(enabled);
        }

        Button securityQuestionSubmitButton =  securityQuestionView.findViewById(R.id.securityQuestionSubmit);
        if( securityQuestionSubmitButton != null )
        {
            securityQuestionSubmitButton.setEnabled(enabled);
        }

        if (!enabled) {
            answer1ET.setText("");
            answer2ET.setText("");
            answer3ET.setText("");
        }

    }

    /**
     * Static; either argument may be null and is then skipped.
     */
    public static void clearPinError(EditText et, TextView oErrTv)
    {
        if (et != null)
        {
            et.setCompoundDrawables(null, null, null, null);
        }
        if (oErrTv != null)
        {
            oErrTv.setTextColor(Color.WHITE);
            oErrTv.setVisibility(View.GONE);
        }

    }

    private void hideSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        TextView tv = (TextView) findLockViewById(R.id.EditTextPIN);

        // Hiding can throw when input methods are unbound, and that exception is swallowed.
        if (imm.isActive())
        {
            try
            {
                imm.hideSoftInputFromWindow(tv.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e)
            {
                // Failing due to input methods being unbound
            }
        }

    }

    /**
     * Common success steps for PIN and fingerprint, run before unlockDevice: reset counters, end
     * an active find-device session, stop the alarm and run queued commands.
     */
    private void onUnlockPinVerified(Context context)
    {
        unlocked = true;
        resetPinLock();
        if (lockBannerView != null)
        {
            lockBannerView.setVisibility(View.GONE);
        }
        String findDeviceStatus = storage.getFindDeviceStatus();
        // A find-device status of "1" is set back to "0" and an FD command is dispatched to report
        // the device as found.
        if (findDeviceStatus != null && findDeviceStatus.equalsIgnoreCase("1"))
        {
            storage.setFindDeviceStatus("0");
            Logger.debug("LockPhoneService", "device is found.");
            CommandDispatcher dispatcher = new CommandDispatcher(appContext, false);
            dispatcher.addCommand((FindDeviceCommand) CommandManager.getInstance(appContext)
                    .createCommand(Commands.FD.toString()));
            dispatcher.dispatch();
        }
        if (captureEnabled)
        {
            // Message 101 stops the alarm at once, the same as when its interval ends.
            handler.sendEmptyMessage(101);
        }
        CommandExecutor.executePending(context);
        reportEvent("application_pin_verify_success", "PIN Verification Succeeded", "Application - PIN Verify");
    }

    /**
     * Stops the alarm and records the SIMs present as trusted. It then finishes the unlock, or
     * first shows the SIM-added notice, whose close button calls finishUnlock.
     */
    public void unlockDevice()
    {
        boolean urlReq = false;
        releaseUnlock();
        Context context = getApplicationContext();
        hideSoftKeyboard();
        String currentIMSI = CommonPhoneUtils.getIMSI( context );

        // The current IMSI is added to the trusted list unless SIM checking is off or it is
        // already trusted. On a phone, an IMSI longer than two characters also marks a safe-SIM
        // update pending.
        if ( storage.isSimCheckDisabled() || storage.isSafeImsi(currentIMSI)) {
            //do nothing, IMSI already exists
        }else{
            if( Logger.isLoggable("LockPhoneService", Log.DEBUG) )
                Logger.debug("LockPhoneService","Not safe SIM - adding! " + currentIMSI);
            storage.addSafeImsi(currentIMSI);
            if(currentIMSI.length() > 2 && !CommonPhoneUtils.isTablet(getApplicationContext())){
                storage.setSafeSimUpdatePending(true);
                urlReq = true;
            }
        }
        TelephonyCapability capability = (TelephonyCapability) new CapabilityManager(context).getCapability("mfe:TelephonyCapability");
        if( capability != null) {
            int count = capability.getSimCount();
            String currentSubIMSI = "";
            boolean result = false;
            // Each SIM slot's subscriber ID that is non-empty and not yet trusted is added too,
            // and any addition requires the notice.
            for (int i = 0; i < count; i++) {
                currentSubIMSI = capability.getSubscriberId(i);
                if (!TextUtils.isEmpty(currentSubIMSI) && !storage.isSafeImsi(currentSubIMSI)) {
                    storage.addSafeImsi(currentSubIMSI);
                    result = true;
                }
            }
            if(result){
                urlReq = true;
            }
        }
        // Option 6 shows SIM_IMSI_ADDED with unlock set, so the lock screen stays until the user
        // closes the message.
        if(urlReq){
            showEmergencyOption(6);
        }else{
            finishUnlock();
        }

        CommonPhoneUtils.setLockScreenActive(getApplicationContext(), false);
    }


    /**
     * Marks the device unlocked and stops the alarm without removing windows. initLockView also
     * calls it when the device should not be locked.
     */
    public void releaseUnlock()
    {
        if (alarmPlayer != null)
        {
            alarmPlayer.stop(true, alarmLooped);
        }
        unlocked = true;
        Logger.debug("LockPhoneService", "Unlocking phone");

        CommonPhoneUtils.setDeviceUnlocked(getApplicationContext(), true);
    }
    private void startTopAppMonitor()
    {
        Logger.debug("LockPhoneService", "LockPhoneService, startTopAppMonitor()");
        if (topAppMonitor == null)
        {
            topAppMonitor = MonitorRegistry.getInstance(getApplicationContext());
        }
        if (topAppMonitor != null)
        {
            // The same listener object is added each time and removed by stopTopAppMonitor.
            topAppMonitor.addTopAppListener(topAppListener, 100);
        }

    }

    private void stopTopAppMonitor() {
        Logger.debug("LockPhoneService", "LockPhoneService, stopTopAppMonitor()");
        if (topAppMonitor != null) {
            topAppMonitor.removeTopAppListener(topAppListener);
        }


    }

    /**
     * Fills the question panel from the stored pairs and restores the answer lockout.
     * showSecurityQuestions calls it after inflating ask_security_question_view into the panel.
     */
    private void setupSecurityQuestions()
    {
        if (maxSecurityAttempts == 0)
        {
            resetSecurityLock();
        }
        // With no stored questions, the earlier indexes and answers remain, which start as 0 and
        // null.
        String str = SettingsStore.getInstance(getApplicationContext()).getSecurityQuestions();
        if (!TextUtils.isEmpty(str)) {
            parseSecurityQuestions(str);
        }

        Resources res = getResources();
        securityQuestions = res.getStringArray(R.array.ws_security_questions);
        TextView questionSpinner;
        questionSpinner = securityQuestionView.findViewById(R.id.spinner_question_3);
        // Question 3 is always shown. Questions 1 and 2 are hidden according to the pair count,
        // matching parseSecurityQuestions.
        questionSpinner.setText(securityQuestions[securityQuestionIndex3]);

        if(this.securityQuestionCount == 1) {
            questionSpinner = securityQuestionView.findViewById(R.id.spinner_question_2);
            questionSpinner.setVisibility(View.GONE);
            questionSpinner = securityQuestionView.findViewById(R.id.spinner_question_1);
            questionSpinner.setVisibility(View.GONE);
        }
        else if(this.securityQuestionCount == 2) {
            questionSpinner = securityQuestionView.findViewById(R.id.spinner_question_2);
            questionSpinner.setText(securityQuestions[securityQuestionIndex2]);
            questionSpinner = securityQuestionView.findViewById(R.id.spinner_question_1);
            questionSpinner.setVisibility(View.GONE);
        }
        else {
            questionSpinner = securityQuestionView.findViewById(R.id.spinner_question_2);
            questionSpinner.setText(securityQuestions[securityQuestionIndex2]);
            questionSpinner = securityQuestionView.findViewById(R.id.spinner_question_1);
            questionSpinner.setText(securityQuestions[securityQuestionIndex1]);
        }

        EditText et = securityQuestionView.findViewById(R.id.answer1);
        InputFilter[] filterArray = new InputFilter[1];
        // One filter instance with no space icon serves all three answers.
        filterArray[0] = new AlphanumericFilter( null);
        et.setFilters(filterArray);

        // Answer 1 shows only with three questions and moves focus to answer 2 on Next.
        if (this.securityQuestionCount == 3 ) {
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        EditText et2 = securityQuestionView.findViewById(R.id.answer2);
                        et2.setFocusable(true);
                        et2.setFocusableInTouchMode(true);
                        et2.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            et.setSingleLine(true);
            et.setLines(1);
            et.setHorizontallyScrolling(false);
            et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        else {
            et.setVisibility(View.GONE);
        }

        et = securityQuestionView.findViewById(R.id.answer2);
        et.setFilters(filterArray);

        // Answer 2 shows for two or three questions and moves focus to answer 3 on Next.
        if (this.securityQuestionCount > 1) {
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        EditText et3 = securityQuestionView.findViewById(R.id.answer3);
                        et3.setFocusable(true);
                        et3.setFocusableInTouchMode(true);
                        et3.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            et.setSingleLine(true);
            et.setLines(1);
            et.setHorizontallyScrolling(false);
            et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        else {
            et.setVisibility(View.GONE);
        }

        et = securityQuestionView.findViewById(R.id.answer3);
        et.setFilters(filterArray);
        // Answer 3 always shows; Done toggles the keyboard and submits.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    submitSecurityAnswers();
                    return true;
                }
                return false;
            }
        });
        et.setSingleLine(true);
        et.setLines(1);
        et.setHorizontallyScrolling(false);
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);

        Button securityAnswerSubmitButton = securityQuestionView.findViewById(R.id.securityQuestionSubmit);
        securityAnswerSubmitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitSecurityAnswers();
            }
        });

        // Cancel closes the panel and enables the lock view again.
        Button cancelButton = securityQuestionView.findViewById(R.id.securityQuestionCancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideEmergencyList();
                setLockViewEnabled(true);
            }
        });

        // Restores the question lockout like setupPinEntry. For example, 240 stored seconds with
        // attempts above 0 gives 4 minutes and, if no countdown runs, a new 240000 ms countdown.
        int lockedTime = this.getPinPrefInt("tick_security_question_sec_remaining", 0);

        if(0 == securityAttempts)
        {
            View bannerView = securityQuestionView.findViewById(R.id.msgBanner);
            bannerView.setVisibility(View.GONE);
        }
        if (securityAttempts > 0)
        {
            if ((lockedTime / 60) > 0)
            {
                if (securityCountdown != null)
                {
                    showSecurityAnswerError(ErrorMessage.PIN_ENABLE_TIME_LEFT);
                }
                else
                {
                    showSecurityAnswerError(ErrorMessage.PIN_ENABLE_TIME_LEFT);
                    startSecurityCountdown(lockedTime * 1000, maxSecurityAttempts,
                            60, lockoutListener, lockoutListener);
                }
            }
            else
            {
                // Example with limit 5 and 2 attempts: the banner states 3 attempts left.
                if (securityAttempts < maxSecurityAttempts - 1)
                {
                    String temp = String.format(Locale.US,
                            getResources().getString(R.string.ws_warning_n_attempts_left),
                            (Integer.valueOf(maxSecurityAttempts - securityAttempts)));
                    Spanned ms = Html.fromHtml(temp);
                    View bannerView = securityQuestionView.findViewById(R.id.msgBanner);
                    bannerView.setVisibility(View.VISIBLE);
                    TextView tv = bannerView.findViewById(R.id.pm_errorText);

                    tv.setText(ms);
                }
                else if (securityAttempts >= maxSecurityAttempts - 1)
                {
                    String temp = String.format(Locale.US,
                            getResources().getString(R.string.ws_last_wrong_answer_attempt));
                    Spanned ms = Html.fromHtml(temp);
                    View bannerView = securityQuestionView.findViewById(R.id.msgBanner);
                    bannerView.setVisibility(View.VISIBLE);
                    TextView tv = bannerView.findViewById(R.id.pm_errorText);

                    tv.setText(ms);
                }
            }
        }
        setSecurityAnswersEnabled(!isSecurityLockedOut());
    }

    /**
     * The layout flags keep content laid out as if the bars were hidden. When updateFlag is false,
     * as in every call in this class, the bars are also hidden and dimmed. Below API 16 it returns
     * 0.
     */
    int getLockWindowFlags(boolean updateFlag) {
        int windowFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            windowFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (!updateFlag) {
                windowFlags = windowFlags
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

        }
        return windowFlags;
    }

    /**
     * Checks only the fields visible for the stored pair count and compares trimmed answers
     * case-insensitively. On success it hands a temporary PIN to the change-PIN screen.
     */
    private void submitSecurityAnswers()
    {
        EditText et1 = securityQuestionView.findViewById(R.id.answer1);
        String value1 = et1.getText().toString().trim();

        EditText et2 = securityQuestionView.findViewById(R.id.answer2);
        String value2 = et2.getText().toString().trim();

        EditText et3 = securityQuestionView.findViewById(R.id.answer3);
        String value3 = et3.getText().toString().trim();

        boolean invalid;

        // Empty visible fields show the invalid-answer banner without counting an attempt. A count
        // outside 1 to 3 is always invalid.
        switch (securityQuestionCount)
        {
            case 3:
                invalid = TextUtils.isEmpty(value1) || TextUtils.isEmpty(value2) || TextUtils.isEmpty(value3);
                break;
            case 2:
                invalid = TextUtils.isEmpty(value2) || TextUtils.isEmpty(value3);
                break;
            case 1:
                invalid = TextUtils.isEmpty(value3);
                break;
            default:
                invalid = true;
                break;
        }

        if (invalid)
        {
            View bannerView = securityQuestionView.findViewById(R.id.msgBanner);
            TextView lockMessageTextView = (TextView) bannerView
                    .findViewById(R.id.pm_errorText);

            lockMessageTextView.setText(R.string.ws_security_invalid_answer);
            bannerView.setVisibility(View.VISIBLE);
            return;
        } else
        {
            boolean correctAnswers = false;
            switch (securityQuestionCount)
            {
                case 3:
                    if (value1.equalsIgnoreCase(securityAnswer1) && value2.equalsIgnoreCase(securityAnswer2) && value3.equalsIgnoreCase(securityAnswer3 ))
                    {
                        correctAnswers = true;
                    }
                    break;
                case 2:
                    if (value2.equalsIgnoreCase(securityAnswer2) && value3.equalsIgnoreCase(securityAnswer3 ))
                    {
                        correctAnswers = true;
                    }
                    break;
                case 1:
                    if (value3.equalsIgnoreCase(securityAnswer3 ))
                    {
                        correctAnswers = true;
                    }
                    break;
                default:
                    break;
            }

            if (correctAnswers)
            {
                resetSecurityLock();
                hideEmergencyList();

                // The temporary PIN goes in an intent extra together with the CHANGE_FROM_LOCK
                // reason; submitPin accepts it as TEMP_PIN_CORRECT.
                String pin = PINUtils.createTempPin(getApplicationContext());
                if( Logger.isLoggable("LockPhoneService", Log.DEBUG) )
                    Logger.debug("LockPhoneService","Temporary PIN generated");

                Intent i = QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN.getIntentObj( appContext );
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("com.ixsarix.temp_pin", pin);
                i.putExtra("com.ixsarix.change_pin_reason",
                        PINUtils.PIN_CHANGE_REASON.CHANGE_FROM_LOCK.name());
                if( Logger.isLoggable("LockPhoneService", Log.DEBUG) )
                    Logger.debug("LockPhoneService","intent set for receiving = "+ i.getAction() );

                // The receiver is registered for the change-PIN action before the activity starts.
                IntentFilter filter = new IntentFilter(i.getAction());
                registerReceiver(answerReceiver, filter );
                startActivity(i);
                pinChangeStarted = true;
                // Only hides the overlay so the change-PIN activity can be seen; lockView stays
                // for a later re-show.
                hideLockScreen();
            } else
            {
                handleWrongSecurityAnswer();
            }

        }
    }

    /**
     * Counts a wrong answer, may take a mugshot, shows the matching banner or starts a lockout,
     * and stores the count. It returns false without counting when the limit is 0.
     */
    private boolean handleWrongSecurityAnswer()
    {
        if (maxSecurityAttempts == 0)
        {
            return false;
        }
        securityAttempts++;

        // captured image if mugshot feature is enabled
        SettingsStore store = SettingsStore.getInstance(getApplicationContext());
        boolean captureCameraVisible = ConfigManager.getInstance(appContext)
                .isCaptureCameraVisible();
        // When the capture option is visible in settings, the user's mugshot preference decides;
        // otherwise pictures are allowed by default.
        boolean showMugshotInPreference = true;
        if (captureCameraVisible) {
            showMugshotInPreference = store.isMugshotEnabled();
        }

        if (WSFeatureConfig.EMugshot.isEnabled(this) && showMugshotInPreference)
        {
            int wrongPwdAttemptAllowed = 0;
            if (captureCameraVisible) {
                wrongPwdAttemptAllowed = store.getMugshotAttempts();
            } else {
                wrongPwdAttemptAllowed = ConfigManager.getInstance(appContext).getIntConfig(ConfigManager.Configuration.MUGSHOT_WRONG_PWD_ATTEMPT);
            }
            // The picture interval is at least 1 and at most the attempt limit. For example, a
            // stored 0 becomes 1, and 8 with a limit of 5 becomes 5.
            wrongPwdAttemptAllowed = (wrongPwdAttemptAllowed > 0) ? wrongPwdAttemptAllowed : 1;
            if (wrongPwdAttemptAllowed > maxSecurityAttempts) {
                wrongPwdAttemptAllowed = maxSecurityAttempts;
            }
            Logger.debug("LockPhoneService", "wrongPwdAttemptAllowed = "+wrongPwdAttemptAllowed);

            int wrongUnsafePwdAttemptAllowed = ConfigManager.getInstance(this).getIntConfig(ConfigManager.Configuration.MUGSHOT_WRONG_UNSAFE_PWD_ATTEMPT);
            wrongUnsafePwdAttemptAllowed = (wrongUnsafePwdAttemptAllowed > 0) ? wrongUnsafePwdAttemptAllowed : 1;
            Logger.debug("LockPhoneService", "wrongUnsafePwdAttemptAllowed = "+wrongUnsafePwdAttemptAllowed);

            int wrongFindDevicePwdAttemptAllowed = ConfigManager.getInstance(this).getIntConfig(ConfigManager.Configuration.MUGSHOT_WRONG_FIND_DEVICE_PWD_ATTEMPT);
            wrongFindDevicePwdAttemptAllowed = (wrongFindDevicePwdAttemptAllowed > 0) ? wrongFindDevicePwdAttemptAllowed : 1;
            if (Logger.isLoggable("LockPhoneService", Log.DEBUG)) {
                Logger.debug("LockPhoneService", "wrongFindDevicePwdAttemptAllowed = "+wrongFindDevicePwdAttemptAllowed);
            }

            String findDeviceStatus = storage.getFindDeviceStatus();
            // A picture is taken when the attempt count is a multiple of any applicable interval.
            // For example, interval 2 takes one on attempts 2 and 4; with lockReason 4 or an
            // active find-device session, the other intervals can add more.
            if( securityAttempts % wrongPwdAttemptAllowed == 0
                    || (lockReason == 4 && securityAttempts % wrongUnsafePwdAttemptAllowed == 0)
                    || (findDeviceStatus != null && findDeviceStatus.equalsIgnoreCase("1") && securityAttempts % wrongFindDevicePwdAttemptAllowed == 0)
            )
            {
                Logger.debug("LockPhoneService", "clicking photo");
                // Same monitor as onStartCommand.
                synchronized(lockMonitor)
                {
                    Snapshot.getInstance().takePicture(this, snapshotCallback, cameraPreview);
                }
            }
        } else {
            Logger.debug("LockPhoneService", "Mugshot feature is not enabled or user setting is off");
        }

        // Same thresholds as submitPin. The final branch stores the lockout length in seconds for
        // the banner before the countdown starts.
        if (securityAttempts < maxSecurityAttempts - 1)
        {
            showSecurityAnswerError(ErrorMessage.WARN_N_FAILED_ATTEMPT_LEFT);
        }
        else if (securityAttempts == maxSecurityAttempts - 1)
        {
            showSecurityAnswerError(ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK);
        }
        else
        {
            putPinPrefInt("tick_security_question_sec_remaining", pinLockoutMillis / 1000);
            showSecurityAnswerError(ErrorMessage.PIN_ENABLE_TIME_LEFT);
            startSecurityCountdown(pinLockoutMillis, maxSecurityAttempts,
                    60, lockoutListener, lockoutListener);
        }
        // Stored last, so setupSecurityQuestions can restore the count.
        putPinPrefInt("reset_pin_attempt", securityAttempts);
        return true;
    }


    /**
     * True while a PIN countdown exists.
     */
    public boolean isPinLockActive(){
        return pinCountdown!= null;
    }

    public boolean isSecurityLockActive()
    {
        return securityCountdown != null;
    }

    private boolean isPinLockedOut()
    {
        // Both parts are required. For example, with limit 0 and no attempts, 0 >= 0 is true but
        // no countdown exists, so the result is false.
        return (pinAttempts >= maxPinAttempts) & isPinLockActive();
    }
    private boolean isSecurityLockedOut()
    {
        return (securityAttempts >= maxSecurityAttempts) & isSecurityLockActive();
    }

    /**
     * Classifies an hours/minutes split. At 0 hours, one minute or less (0 included) is one
     * minute. 1 hour and 2 or more hours each split by zero, one or more minutes. Examples: 2 and
     * 5 give N_HH_N_MM, 1 and 1 give ONE_HH_ONE_MM, and negative parts give TimeLeftUNKNOWN.
     */
    private TimeLeft getTimeLeft(int hourVal, int minutesVal)
    {
        if (hourVal < 0 || minutesVal < 0)
        {
            return TimeLeft.TimeLeftUNKNOWN;
        }

        if (hourVal == 0)
        {
            if (minutesVal > 1)
            {
                return TimeLeft.PIN_ENABLE_N_MIN_LEFT;
            }
            else
            {
                return TimeLeft.PIN_ENABLE_ONE_MIN_LEFT;
            }
        }
        else if (hourVal == 1)
        {
            if (minutesVal == 0)
            {
                return TimeLeft.PIN_ENABLE_ONE_HOUR_LEFT;
            }
            else if (minutesVal > 1)
            {
                return TimeLeft.PIN_ENABLE_ONE_HH_N_MM_LEFT;
            }
            else
            {
                return TimeLeft.PIN_ENABLE_ONE_HH_ONE_MM_LEFT;
            }
        }
        else
        {
            if (minutesVal == 0)
            {
                return TimeLeft.PIN_ENABLE_N_HOUR_LEFT;
            }
            else if (minutesVal > 1)
            {
                return TimeLeft.PIN_ENABLE_N_HH_N_MM_LEFT;
            }
            else
            {
                return TimeLeft.PIN_ENABLE_N_HH_ONE_MM_LEFT;
            }
        }
    }

    /**
     * Opens the floating panel and fills it by option: 1 forgot-PIN choices, 2 reset email, 5
     * emergency numbers, 6 a SIM-added notice that unlocks on close, 7 security questions. Options
     * 3, 4, 0 and others only show the panel.
     */
    private void showEmergencyOption(int optionId)
    {
        // The panel is inflated once and added to floatingViewHolder, which refreshLockScreen must
        // have set.
        if (securityQuestionView == null)
        {
            LayoutInflater inflater =
                    (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            securityQuestionView = inflater.inflate(
                    R.layout.lock_view_emergency_list, null);
            ((ViewGroup)floatingViewHolder).addView(securityQuestionView);
        }
        floatingViewHolder.setVisibility(View.VISIBLE);

        // Centers the item holder's parent in the frame before filling it.
        RelativeLayout parentLayout =
                (RelativeLayout)((LinearLayout)securityQuestionView.findViewById(R.id.item_holder)).getParent();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parentLayout.getLayoutParams();
        params.gravity = Gravity.CENTER;
        parentLayout.setLayoutParams(params);

        switch (optionId)
        {
            case 3:
                Logger.debug("LockPhoneService", "Unfortunate to have you here.....remove the call DIALOG_ID_NETWORK_UNAVAILABLE showDialog()");
                break;
            case 4:
                Logger.debug("LockPhoneService", "Unfortunate to have you here.....remove the call DIALOG_ID_SIM_NOT_READY showDialog()");
                break;
            case 1:
                showForgotPinOptions();
                break;
            case 5:
                showEmergencyNumbers();
                break;
            case 2:
                sendForgotPinEmail();
                break;
            case 6:
                showDialogMessage(Constants.DialogID.SIM_IMSI_ADDED, true);
                break;
            case 7:
                showSecurityQuestions();
                break;
            default:
                break;
        }
        floatingViewHolder.postInvalidate();
    }

    /**
     * Hides the panel and its banner and empties item_holder. Lock view focus returns only if an
     * open list had disabled it.
     */
    private void hideEmergencyList()
    {
        if (securityQuestionView == null)
        {
            return;
        }
        View bannerView = securityQuestionView.findViewById(R.id.msgBanner);
        bannerView.setVisibility(View.GONE);
        floatingViewHolder.setVisibility(View.GONE);
        ViewGroup vg = securityQuestionView.findViewById(R.id.item_holder);
        vg.removeAllViews();
        if(emergencyListShowing)
        {
            emergencyListShowing = false;
            setLockViewEnabled(true);
        }
    }

    /**
     * Lets bound clients call this service's public methods directly.
     */
    public class LocalBinder extends Binder
    {
        LockPhoneService service = LockPhoneService.this;

        public LockPhoneService getService()
        {
            return service;
        }

    }

    /**
     * Shows an error text from ErrorTextUtils in the lock view's banner, with an icon on the PIN
     * field for PIN-related ids. With no text it falls back to the panel message.
     */
    private void showDialogWithAction(Constants.DialogID dialogId, final boolean unlock)
    {
        String message = ErrorTextUtils.getErrorMessage(appContext, dialogId);

        if( message.equals("") )
        {
            // Option 0 only makes sure the panel exists, since showDialog writes into it.
            if (securityQuestionView == null)
            {
                showEmergencyOption(0);
            }
            showDialog(dialogId);
            return;
        }

        EditText focusView = null;
        switch( dialogId )
        {
            case PIN_INCORRECT:
            case PIN_CHANGE_MISMATCH:
            case CHANGE_PIN_MISMATCH:
            case CHANGE_PIN_FORMAT_ERROR:
            {
                focusView = (EditText) findLockViewById(R.id.EditTextPIN);
            }
            break;
            default:
                break;
        }

        ErrorTextUtils.showErrorIcon(appContext, focusView, null);
        View bannerView = findLockViewById(R.id.msgBanner);
        TextView tv = bannerView.findViewById(R.id.pm_errorText);
        tv.setText(message);
        bannerView.setVisibility(View.VISIBLE);
        // Closes the panel so the banner can be seen.
        hideEmergencyList();  //Hide emergency screen if it is already shown
    }

    private void sendForgotPinEmail()
    {
        NetworkInfo.State connectionState = PINUtils.getNetworkState( appContext );

        // Only a DISCONNECTED state blocks sending; every other state proceeds.
        if( NetworkInfo.State.DISCONNECTED.equals(connectionState) )
        {
            showDialogWithAction( Constants.DialogID.ERROR_NO_INTERNET, false );
        }
        else
        {

            PINUtils.emailResetPin(getApplicationContext());

            showDialogWithAction( Constants.DialogID.FORGOT_WS_PIN, false );
            reportEvent("application_pin_forgot_email",
                    "Application - PIN Forgot Email Sent", "Application - PIN Forgot");
        }

    }


    /**
     * Builds the forgot-PIN choice list with email preselected; Continue acts on the checked radio
     * button.
     */
    public void showForgotPinOptions()
    {
        setLockViewEnabled(false);
        emergencyListShowing = true;

        LinearLayout optionHolder = (LinearLayout)securityQuestionView.
                                                                       findViewById(R.id.item_holder);
        optionHolder.removeAllViews();


        RadioGroup radioGroup = securityQuestionView.findViewById(R.id.radio_forgot_pin_options);
        radioGroup.setVisibility(View.VISIBLE);
        radioGroup.clearCheck();

        final RadioGroup optionGroup = radioGroup;
        View bannerView = securityQuestionView.findViewById(R.id.msgBanner);
        if(bannerView != null){
            bannerView.setVisibility(View.GONE);
        }

        LayoutInflater inflater =
                (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        TextView view = (TextView)inflater.inflate(
                    R.layout.lock_view_emergency_list_item , null);

        optionHolder.addView(view);

        TextView title = (TextView)securityQuestionView.
                                                            findViewById(R.id.title);
        title.setText(R.string.forgot_pin);
        StringFormatter.setLinkText(view, getString(R.string.ws_send_reset_pin_message) );

        View.OnClickListener forgotPinListener = new View.OnClickListener()
        {
            public void onClick (View v)
            {
                int id = v.getId();

                if (id == R.id.lock_btn_continue)
                {
                    // With no selection, Continue only redraws the panel.
                    int selectedRadioButtonId = optionGroup.getCheckedRadioButtonId();

                    if (selectedRadioButtonId == R.id.radio_answer_security_questions)
                    {
                        showEmergencyOption(7);
                    }
                    else if (selectedRadioButtonId == R.id.radio_send_email)
                    {
                        sendForgotPinEmail();
                    }
                    else if (selectedRadioButtonId == R.id.radio_send_sms)
                    {
                        requestPinBySms( appContext );
                    }
                    floatingViewHolder.postInvalidate();
                } else if (id == R.id.cancel)
                {
                    hideEmergencyList();
                    setLockViewEnabled(true);
                }
            }
        };

        Button submitButton = securityQuestionView.findViewById(R.id.lock_btn_continue);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setText(R.string.ws_btn_continue_free);
        submitButton.setOnClickListener(forgotPinListener);

        Button cancelButton = securityQuestionView.findViewById(R.id.cancel);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.btn_cancel);
        cancelButton.setOnClickListener(forgotPinListener);

        RadioButton radioButton = securityQuestionView.findViewById(R.id.radio_send_email);
        radioButton.setChecked(true);

        boolean isForgotPinSmsSent = PINUtils.isForgotPinSmsSent( this );

        boolean isCore30SmsComponent = CommonPhoneUtils.isCore30SmsComponent( appContext );

        RadioButton sendSmsRadioButton = securityQuestionView.findViewById(R.id.radio_send_sms);

        String[] smsPermission = new String[1];
        smsPermission[0] = "android.permission.SEND_SMS";
        boolean hasPermission = PermissionUtils.hasPermissions( appContext, smsPermission );

        // The SMS choice is hidden when isCore30SmsComponent is true, after a forgot-PIN SMS was
        // sent, or without SEND_SMS. When shown, it is enabled only if buddies exist.
        if( isCore30SmsComponent || isForgotPinSmsSent || !hasPermission )
        {
            sendSmsRadioButton.setVisibility(View.GONE);
        }
        else
        {
            sendSmsRadioButton.setVisibility(View.VISIBLE);

            Vector<StorageRecord> buddyList =  storage.getBuddies();
            if( buddyList.size() > 0 )
            {
                sendSmsRadioButton.setEnabled(true);
                sendSmsRadioButton.setClickable(true);
                sendSmsRadioButton.setTextColor(ContextCompat.getColor(appContext,
                        R.color.text_view_title_color));
            }
            else
            {
                sendSmsRadioButton.setEnabled(false);
                sendSmsRadioButton.setClickable(false);
                sendSmsRadioButton.setTextColor(ContextCompat.getColor(appContext,
                        R.color.shadow_divider_color));
            }
        }

        RadioButton answerSecurityQuestionsRadioButton =
                securityQuestionView.findViewById(R.id.radio_answer_security_questions);
        boolean feature_security_questions_enabled =
                            ConfigManager.getInstance(appContext).getBoolConfig(
                                    ConfigManager.Configuration.SECURITY_QUESTION_ENABLED);

        // The security-question choice needs both the feature switch and stored questions.
        if( feature_security_questions_enabled &&
                !TextUtils.isEmpty(storage.getSecurityQuestions()) )
        {
            answerSecurityQuestionsRadioButton.setVisibility(View.VISIBLE);
        }
        else
        {
            answerSecurityQuestionsRadioButton.setVisibility(View.GONE);
        }
    }

    private void showEmergencyNumbers()
    {
        emergencyListShowing = true;
        setLockViewEnabled(false);
        LinearLayout lv =
                securityQuestionView.findViewById(R.id.item_holder);
        TextView title = (TextView)securityQuestionView.
                                                            findViewById(R.id.title);
        title.setText(R.string.ws_emergency_select);
        ((RadioGroup)securityQuestionView.
                findViewById(R.id.radio_forgot_pin_options)).setVisibility(View.GONE);

        View.OnClickListener numberClickListener = new View.OnClickListener()
        {
            public void onClick (View v)
            {
                String number;

                final TextView tView = (TextView)v;
                // The tapped entry is found by its text, so a number listed twice resolves to its
                // first position.
                int indx = emergencyNumbers.indexOf(tView.getText());
                // Position 0 is the dialer label. It opens the emergency dialer and needs no SIM.
                if(indx==0)
                {
                    number = getEmergencyNumber(indx);
                    dialEmergencyNumber(number, true);
                }
                else
                {
                    // Other entries are called directly and require a ready SIM.
                    if( CommonPhoneUtils.isSimReady( appContext ) )
                    {
                        number = getEmergencyNumber(indx);
                        dialEmergencyNumber(number, false);

                    }
                    else
                    {
                        //Cant dial to external number
                        showDialogWithAction(Constants.DialogID.ERROR_INVALID_SIM_STATE, false);
                    }
                }
                // The panel closes after any tap.
                hideEmergencyList();
            }
        };

        ArrayList<CharSequence> emergencyNumbers = getEmergencyNumbers();

        LayoutInflater inflater =
                (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        for( int i=0; i<emergencyNumbers.size(); i++ )
        {
            CharSequence number = emergencyNumbers.get(i);
            TextView tView = (TextView)inflater.inflate(
                    R.layout.lock_view_emergency_list_item, null);
            tView.setText(number);
            tView.setOnClickListener(numberClickListener);
            // The first item takes focus.
            if( i == 0 )
            {
                tView.requestFocus();
            }
            lv.addView(tView);
        }

        lv.setVisibility(View.VISIBLE);
        View btnView = securityQuestionView.findViewById(R.id.lock_btn_continue);
        btnView.setVisibility(View.GONE);

        Button cancelButton =
            securityQuestionView.findViewById(R.id.cancel);
        View.OnClickListener cancelClickListener = new View.OnClickListener()
        {
            public void onClick (View v)
            {
                hideEmergencyList();
            }
        };
        cancelButton.setOnClickListener(cancelClickListener);
        cancelButton.setVisibility(View.VISIBLE);
    }


    /**
     * Panel message without unlock on close.
     */
    private void showDialog(Constants.DialogID did)
    {
        showDialogMessage(did, false);
    }

    /**
     * Replaces the panel content with ask_security_question_view and hides the panel's own
     * buttons. setupSecurityQuestions must run after the add, because it looks up the answer
     * fields inside that view.
     */
    private void showSecurityQuestions()
    {
        if (Logger.isLoggable("LockPhoneService", Log.DEBUG))
            Logger.debug("LockPhoneService", "in displaySecurityQuestionsPopUp");

        emergencyListShowing = true;
        setLockViewEnabled(false);


        ViewGroup lv =
                securityQuestionView.findViewById(R.id.item_holder);

        lv.removeAllViews();


        lv = (LinearLayout)securityQuestionView.findViewById(R.id.item_holder);
        Button cancelButton =
            securityQuestionView.findViewById(R.id.cancel);
        Button forgotPinContinueButton =
            securityQuestionView.findViewById(R.id.lock_btn_continue);

        TextView title = (TextView)securityQuestionView.
                                                                findViewById(R.id.title);
        title.setText((getText(R.string.ws_answer_security_question_title)));

        LayoutInflater inflater =
                (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        LinearLayout view = (LinearLayout)inflater.inflate(
                    R.layout.ask_security_question_view, null);

        RelativeLayout parentLayout = (RelativeLayout)lv.getParent();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parentLayout.getLayoutParams();
        params.gravity = Gravity.CENTER;
        parentLayout.setLayoutParams(params);

        lv.addView(view);

        forgotPinContinueButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);

        RadioGroup radioGroup = securityQuestionView.findViewById(R.id.radio_forgot_pin_options);
        radioGroup.setVisibility(View.GONE);

        setupSecurityQuestions();

    }

    /**
     * Rewrites the panel as a single message with a title and one close button. With unlock set,
     * that button also calls finishUnlock after closing.
     */
    private void showDialogMessage( Constants.DialogID dialogId, final boolean unlock )
    {
        if( Logger.isLoggable("LockPhoneService", Log.DEBUG) )
            Logger.debug("LockPhoneService","Showing dialog - " + dialogId.toString() );

        ViewGroup lv =
                securityQuestionView.findViewById(R.id.item_holder);

        lv.removeAllViews();


        lv = (LinearLayout)securityQuestionView.findViewById(R.id.item_holder);
        Button cancelButton =
            securityQuestionView.findViewById(R.id.cancel);
        Button forgotPinContinueButton =
            securityQuestionView.findViewById(R.id.lock_btn_continue);

        TextView title = (TextView)securityQuestionView.
                                                                findViewById(R.id.title);

        LayoutInflater inflater =
                (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);


        TextView view = (TextView)inflater.inflate(
                    R.layout.lock_view_emergency_list_item , null);

        lv.addView(view);
        lv.setVisibility(View.VISIBLE);

        forgotPinContinueButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        RadioGroup radioGroup = securityQuestionView.findViewById(R.id.radio_forgot_pin_options);
        radioGroup.setVisibility(View.GONE);


        // Default title for ids without their own case.
        String topText = storage.getDialogTitle();
        int buttonText = R.string.ok;

        String strMsg = "";
        boolean isLink = false;
        SettingsStore settings = null;
        Context context = getApplicationContext();
        switch(dialogId)
        {
            case ERROR_NO_INTERNET:
                strMsg = ErrorTextUtils.getErrorMessage(context, dialogId);
                topText = storage.getDialogTitle();
                break;
            case FORGOT_WS_PIN:
                topText = context.getString(R.string.ws_activation_forgot_email_header_title) ;
                strMsg = context.getString(R.string.ws_pinmanager_forgot_pin_msg);
                settings = SettingsStore.getInstance(context);
                String accName = null;
                if (settings.hasUserName()) {
                    accName = settings.getUserName();
                    if (TextUtils.isEmpty(accName)) {
                        accName = settings.getUserEmail();
                    }
                } else {
                    accName = settings.getUserEmail();
                }
                String userName = accName;
                // Names of two characters or fewer are replaced by the device account name.
                if (userName.length() <= 2) {
                    userName = AccountUtils.getAccountName(context);
                }
                strMsg = StringFormatter.format(strMsg, new String[]{userName});
                buttonText = R.string.btn_close;
                break;
            case PIN_TEMP_INVALID_SIM:
                Context cnt = appContext;
                strMsg = ErrorTextUtils.getErrorMessage( cnt, dialogId );
                topText = cnt.getResources().
                        getString(R.string.ws_pin_temp_error);
                break;
            case PIN_INCORRECT:
                strMsg = ErrorTextUtils.getErrorMessage(context, dialogId);
                topText = context.getResources().getString(R.string.ws_pin_incorrect_title);
                break;
            case PIN_OLD_INCORRECT:
                strMsg = ErrorTextUtils.getErrorMessage(context, dialogId);
                topText = context.getResources().getString(R.string.ws_pin_format_error_title);
                break;
            case CHANGE_PIN_MISMATCH:
                strMsg = ErrorTextUtils.getErrorMessage(context, dialogId);
                topText = context.getResources().getString(R.string.ws_pin_format_error_title);
                break;
            case CHANGE_PIN_FORMAT_ERROR:
                strMsg = ErrorTextUtils.getErrorMessage(context, dialogId);
                topText = context.getResources().getString(R.string.ws_pin_format_error_title);
                break;
            case PIN_FORMAT_ERROR:
                strMsg = ErrorTextUtils.getErrorMessage(context, dialogId);
                topText = context.getString(R.string.ws_banner_error_message);
                break;
            case PIN_CHANGE_MISMATCH:
                strMsg = ErrorTextUtils.getErrorMessage(context, dialogId);
                topText = context.getResources().getString(R.string.ws_pin_format_error_title);
                break;
            case PIN_TEMP_EXPIRED:
                strMsg = ErrorTextUtils.getErrorMessage( context, dialogId );
                topText = context.getResources().getString(R.string.ws_pin_temp_expired_title);
                break;
            case PIN_TEMP_SENT:
                // Validity is stored in milliseconds and shown in minutes; for example, 900000
                // becomes "15".
                String timeout = "" + ( ConfigManager.getInstance(context).getLongConfig(
                        ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD) / 60000L );
                String password = SettingsStore.getInstance(
                        context).getBuddyNumbers(true, false);
                String msg = context.getResources().
                        getString(R.string.ws_forgot_pin_temp_sent_msg);
                String[] asMsg = {password, timeout};
                strMsg = StringFormatter.format(msg, asMsg);
                topText = context.getResources().
                        getString(R.string.ws_forgot_pin_temp_sent_title);
                buttonText = R.string.btn_close;
                // This message is shown as link text.
                isLink = true;
                break;
            case SIM_IMSI_ADDED:
                strMsg = context.getResources().getString(R.string.ws_sim_imsi_added_msg);
                topText = context.getResources().getString(R.string.ws_sim_imsi_added_title);
                break;
            default:
                break;
        }

        if (Logger.isLoggable("LockPhoneService", Log.DEBUG))
            Logger.debug("LockPhoneService", "strMsg = "+strMsg);

        title.setText( topText );

        if( isLink )
        {
            StringFormatter.setLinkText(view, strMsg);
        }
        else
        {
            view.setText(strMsg);
        }

        cancelButton.setText(buttonText);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick (View v)
            {
                hideEmergencyList();
                if( unlock ) finishUnlock();
            }
        });
    }


    /**
     * Splits minutes into hours and minutes and picks the locked-out string for that shape. For
     * example, 90 gives 1 hour 30 minutes and the one-hour-n-minutes text with 30.
     */
    private String formatLockedOutMessage(int mins)
    {
        int hours = mins / 60;
        int remainingMins = mins % 60;

        String tempMsg = null;
        Context ctx = getApplicationContext();
        TimeLeft c = getTimeLeft(hours, remainingMins);
        switch (c)
        {
            case PIN_ENABLE_N_HH_N_MM_LEFT:
                tempMsg = String
                        .format(Locale.US, ctx.getResources().getString(
                                R.string.ws_device_locked_out_n_hr_n_min_left), (hours),
                                remainingMins);
                break;

            case PIN_ENABLE_N_HH_ONE_MM_LEFT:
                tempMsg = String.format(Locale.US, ctx.getResources().getString(
                        R.string.ws_device_locked_out_n_hr_one_min_left), (hours));
                break;

            case PIN_ENABLE_ONE_HH_N_MM_LEFT:
                tempMsg = String.format(Locale.US, ctx.getResources().getString(
                        R.string.ws_device_locked_out_one_hr_n_min_left), remainingMins);
                break;

            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
                tempMsg = ctx
                        .getResources()
                        .getString(
                                R.string.ws_device_locked_out_one_hr_one_min_left);
                break;

            case PIN_ENABLE_N_HOUR_LEFT:
                tempMsg = String.format(Locale.US, ctx.getResources().getString(
                        R.string.ws_device_locked_out_n_hr_left), hours);
                break;

            case PIN_ENABLE_ONE_HOUR_LEFT:
                tempMsg = ctx.getResources().getString(R.string.ws_device_locked_out_one_hr_left);
                break;

            case PIN_ENABLE_N_MIN_LEFT:
                tempMsg = String.format(Locale.US, ctx.getResources().getString(
                        R.string.ws_device_locked_out_n_min_left), remainingMins);
                break;

            case PIN_ENABLE_ONE_MIN_LEFT:
                tempMsg = ctx.getResources()
                .getString(R.string.ws_device_locked_out_one_min_left);
                break;

            default:
                break;
        }
        return tempMsg;
    }

    /**
     * Same split as formatLockedOutMessage, using the last-attempt warning strings.
     */
    private String formatLastWrongPinMessage(int mins)
    {
        int hours = mins / 60;
        int remainingMins = mins % 60;

        String tempMsg = null;
        Context ctx = getApplicationContext();
        TimeLeft c = getTimeLeft(hours, remainingMins);
        switch (c)
        {
            case PIN_ENABLE_N_HH_N_MM_LEFT:
                tempMsg = String
                        .format(Locale.US, ctx.getResources().getString(
                                R.string.last_wrong_pin_warning_n_hr_n_min_left), (hours),
                                remainingMins);
                break;

            case PIN_ENABLE_N_HH_ONE_MM_LEFT:
                tempMsg = String.format(Locale.US, ctx.getResources().getString(
                        R.string.last_wrong_pin_warning_n_hr_one_min_left), (hours));
                break;

            case PIN_ENABLE_ONE_HH_N_MM_LEFT:
                tempMsg = String.format(Locale.US, ctx.getResources().getString(
                        R.string.last_wrong_pin_warning_one_hr_n_min_left), remainingMins);
                break;

            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
                tempMsg = ctx
                        .getResources()
                        .getString(
                                R.string.last_wrong_pin_warning_one_hr_one_min_left);
                break;

            case PIN_ENABLE_N_HOUR_LEFT:
                tempMsg = String.format(Locale.US, ctx.getResources().getString(
                        R.string.last_wrong_pin_warning_n_hr_left), hours);
                break;

            case PIN_ENABLE_ONE_HOUR_LEFT:
                tempMsg = ctx.getResources().getString(R.string.last_wrong_pin_warning_one_hr_left);
                break;

            case PIN_ENABLE_N_MIN_LEFT:
                tempMsg = String.format(Locale.US, ctx.getResources().getString(
                        R.string.last_wrong_pin_warning_n_min_left), remainingMins);
                break;

            case PIN_ENABLE_ONE_MIN_LEFT:
                tempMsg = ctx.getResources()
                .getString(R.string.last_wrong_pin_warning_one_min_left);
                break;

            default:
                break;
        }
        return tempMsg;
    }

    /**
     * Each text also states the remaining attempts. For example, limit 5, 2 used and a 10-minute
     * lockout give 3 and 10 in the n-minutes string.
     */
    private String formatWrongPinWarning(int mins)
    {
        int hours = mins / 60;
        int remainingMins = mins % 60;

        String tempMsg = null;
        Context ctx = getApplicationContext();
        TimeLeft c = getTimeLeft(hours, remainingMins);
        switch (c)
        {

            case PIN_ENABLE_N_HH_N_MM_LEFT:
                tempMsg = String.format(Locale.US,
                        ctx.getResources().getString(R.string.wrong_pin_warning_n_hr_n_min_left),
                        (maxPinAttempts - pinAttempts), hours, remainingMins);
                break;

            case PIN_ENABLE_N_HH_ONE_MM_LEFT:
                tempMsg = String.format(Locale.US,ctx.getResources().getString(
                        R.string.wrong_pin_warning_n_hr_one_min_left), (maxPinAttempts - pinAttempts
                        ), hours);
                break;

            case PIN_ENABLE_ONE_HH_N_MM_LEFT:
                tempMsg = String.format(Locale.US,ctx.getResources().getString(
                        R.string.wrong_pin_warning_one_hr_n_min_left),
                        (maxPinAttempts - pinAttempts), remainingMins);
                break;

            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
                tempMsg = String.format(Locale.US,ctx.getResources().getString(
                        R.string.wrong_pin_warning_one_hr_one_min_left), (maxPinAttempts -
                        pinAttempts));
                break;

            case PIN_ENABLE_N_HOUR_LEFT:
                tempMsg = String.format(Locale.US,ctx.getResources().getString(
                        R.string.wrong_pin_warning_n_hr_left), (maxPinAttempts - pinAttempts),
                        hours);
                break;

            case PIN_ENABLE_ONE_HOUR_LEFT:
                tempMsg = String.format(Locale.US,ctx.getResources().getString(
                        R.string.wrong_pin_warning_one_hr_left), (maxPinAttempts - pinAttempts));
                break;

            case PIN_ENABLE_N_MIN_LEFT:
                tempMsg = String.format(Locale.US,ctx.getResources().getString(
                        R.string.wrong_pin_warning_n_min_left), (maxPinAttempts - pinAttempts),
                        remainingMins);
                break;

            case PIN_ENABLE_ONE_MIN_LEFT:
                tempMsg = String.format(Locale.US,ctx.getResources().getString(
                        R.string.wrong_pin_warning_one_min_left), (maxPinAttempts - pinAttempts));
                break;

            default:
                break;
        }

        return tempMsg;
    }

    /**
     * Same split, using the security-question locked-out strings.
     */
    private String formatAsqLockedOutMessage(int mins)
    {
        int hours = mins / 60;
        int remainingMins = mins % 60;

        String tempMsg = null;
        Context ctx = getApplicationContext();
        TimeLeft c = getTimeLeft(hours, remainingMins);
        switch (c)
        {
        case PIN_ENABLE_N_HH_N_MM_LEFT:
            tempMsg = String.format(Locale.US,
                    ctx.getResources().getString(R.string.ws_asq_locked_out_n_hr_n_min_left),
                    hours, remainingMins);
            break;

        case PIN_ENABLE_N_HH_ONE_MM_LEFT:
            tempMsg = String.format(Locale.US, ctx.getResources().getString(
                    R.string.ws_asq_locked_out_n_hr_one_min_left), hours);
            break;

        case PIN_ENABLE_ONE_HH_N_MM_LEFT:
            tempMsg = String.format(Locale.US, ctx.getResources().getString(
                    R.string.ws_asq_locked_out_one_hr_n_min_left), remainingMins);
            break;

        case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
            tempMsg = ctx
                    .getResources()
                    .getString(
                            R.string.ws_asq_locked_out_one_hr_one_min_left);
            break;

        case PIN_ENABLE_N_HOUR_LEFT:
            tempMsg = String.format(Locale.US, ctx.getResources().getString(
                    R.string.ws_asq_locked_out_n_hr_left), hours);
            break;

        case PIN_ENABLE_ONE_HOUR_LEFT:
            tempMsg = ctx.getResources().getString(R.string.ws_asq_locked_out_one_hr_left);
            break;

        case PIN_ENABLE_N_MIN_LEFT:
            tempMsg = String.format(Locale.US, ctx.getResources().getString(
                    R.string.ws_asq_locked_out_n_min_left), remainingMins);
            break;

        case PIN_ENABLE_ONE_MIN_LEFT:
            tempMsg = ctx.getResources()
            .getString(R.string.ws_asq_locked_out_one_min_left);
            break;

        default:
            break;
        }
        return tempMsg;
    }

    /**
     * Builds the question banner text: the remaining lockout from the stored seconds, the
     * last-attempt warning, or the attempts left.
     */
    private void showSecurityAnswerError(ErrorMessage aMessage)
    {
        String temp;
        Context ctx = getApplicationContext();
        if (aMessage == ErrorMessage.PIN_ENABLE_TIME_LEFT)
        {
            int securityQuestionMins = getPinPrefInt(
                    "tick_security_question_sec_remaining", 0) / 60;

            temp = formatAsqLockedOutMessage(securityQuestionMins);
        }
        else if (aMessage == ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK)
        {
            temp = String.format(Locale.US, ctx.getResources().getString(
                    R.string.last_wrong_answer_attempt));
        }
        else if (aMessage == ErrorMessage.WARN_N_FAILED_ATTEMPT_LEFT)
        {
            temp = String.format(Locale.US,
                    ctx.getResources().getString(R.string.wrong_answer_warning_n_attempts),
                    maxSecurityAttempts - securityAttempts);
        }
        else
        {
            return;
        }

        if (Logger.isLoggable("LockPhoneService", Log.DEBUG))
        {
            Logger.debug("LockPhoneService", "aMessage ShowErrBannerOnAnswerSecurityQuestions " + aMessage);
            Logger.debug("LockPhoneService", "temp ShowErrBannerOnAnswerSecurityQuestions " + temp);
        }

        Spanned ms = null;
        if (temp != null)
        {
            ms = Html.fromHtml(temp);
        }

        Button securityQuestionSubmitButton = securityQuestionView.findViewById(R.id.securityQuestionSubmit);
        // The banner is filled only when the panel holds the questions' submit button and a text
        // was formatted.
        if( securityQuestionSubmitButton != null && ms != null)
        {
            View bannerView = securityQuestionView.findViewById(R.id.msgBanner);
            bannerView.setVisibility(View.VISIBLE);

            TextView tv = bannerView.findViewById(R.id.pm_errorText);
            tv.setText(ms);
        }
    }

    /**
     * Remaining-time texts use the seconds stored by the countdown, while the warnings use the
     * full configured lockout; for example, 600000 ms gives 10 minutes.
     */
    private void showPinError(ErrorMessage aMessage)
    {
        String temp;
        if (aMessage == ErrorMessage.PIN_ENABLE_TIME_LEFT)
        {
            int mins = getPinPrefInt("tick_sec_remaining", 0) / 60;
            temp = formatLockedOutMessage(mins);
        }
        else if (aMessage == ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK)
        {
            int mins = pinLockoutMillis / 60000;
            temp = formatLastWrongPinMessage(mins);
        }
        else if (aMessage == ErrorMessage.WARN_N_FAILED_ATTEMPT_LEFT)
        {
            int mins = pinLockoutMillis / 60000;
            temp = formatWrongPinWarning(mins);
        }
        else
        {
            return;
        }

        if (Logger.isLoggable("LockPhoneService", Log.DEBUG))
        {
            Logger.debug("LockPhoneService", "aMessage ShowErrBanner "+aMessage);
            Logger.debug("LockPhoneService", "temp ShowErrBanner "+temp);
        }

        Spanned ms = null;
        if (temp != null)
        {
            ms = Html.fromHtml(temp);
        }

        if( ms != null )
        {
            lockBannerView.setVisibility(View.VISIBLE);
            errorText.setText(ms);
            // Puts back the fingerprint hint that the banner update could have replaced.
            if ( fingerprintAuthenticated )
            {
                showFingerprintTips();
            }
        }
    }

    /**
     * The handler is created with the service on the main thread, so runnables posted here may
     * touch views.
     */
    public void postToHandler(Runnable runnable)
    {
        handler.post(runnable);
    }

    /**
     * PIN countdown tick. It stores the seconds left and refreshes the time banner when the
     * lockout is not in force or a fingerprint is authenticated.
     */
    @Override
    public void onSecondsRemaining(final int remaining)
    {
        postToHandler(new Runnable() {
            @Override
            public void run()
            {
                putPinPrefInt("tick_sec_remaining", remaining);
                if ( !isPinLockedOut() || fingerprintAuthenticated )
                {
                    showPinError(ErrorMessage.PIN_ENABLE_TIME_LEFT);
                }
                if ( fingerprintAuthenticated )
                {
                    showFingerprintTips();
                }
            }
        });

    }

    @Override
    public void onLockoutEnd(int remaining)
    {

        // Acts only for the retry count that startPinCountdown passed, which is maxPinAttempts.
        if (remaining == maxPinAttempts)
        {
            postToHandler(new Runnable() {
                @Override
                public void run()
                {
                    // Clearing the timer ends isPinLockedOut. pinAttempts stays at the limit, so
                    // with limit 5 the next wrong PIN makes 6 and starts another lockout at once.
                    pinCountdown = null;
                    setPinInputEnabled(true);
                    showPinError(ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK);
                    // Zeros the stored times, so a restart does not resume the finished lockout.
                    putPinPrefInt("tick_sec_remaining", 0);
                    putPinPrefLong("actual_disable_time", 0L);
                }
            });
        }
    }

    /**
     * No lockout when counting is off. Otherwise it disables input, cancels any running timer and
     * starts a new one with the given length, retry count and interval.
     */
    private void startPinCountdown(long timeToWaitInMilliSeconds, int retryCount, int intervalInMilliSeconds,
            LockoutCallbacks.LockoutTickListener tickListener,
            LockoutCallbacks.LockoutEndListener lockoutEndListener)
    {
        if(maxPinAttempts == 0) return;
        setPinInputEnabled(false);
        if (pinCountdown != null)
        {
            pinCountdown.cancel();
        }
        pinCountdown = null;
        pinCountdown = new CountdownTimer(timeToWaitInMilliSeconds,
                retryCount, intervalInMilliSeconds, tickListener, lockoutEndListener);
        pinCountdown.start();
    }

    /**
     * Same as startPinCountdown, for the answer fields and securityCountdown.
     */
    private void startSecurityCountdown(int timeToWaitInMilliSeconds, int retryCount,
            int intervalInMilliSeconds, SecurityLockoutListener tickListener,
            SecurityLockoutListener lockoutEndListener) {
        if(maxSecurityAttempts == 0) return;
        setSecurityAnswersEnabled(false);
        if (securityCountdown != null) {
            securityCountdown.cancel();
        }
        securityCountdown = null;
        securityCountdown = new CountdownTimer(timeToWaitInMilliSeconds,
                retryCount, intervalInMilliSeconds, tickListener, lockoutEndListener);
        securityCountdown.start();
    }

    private boolean isEmergencyCallEnabled()
    {
        return emergencyCallEnabled;
    }

    /**
     * Text of the entry at indx, as shown in the list.
     */
    private String getEmergencyNumber( int indx)
    {
        try
        {
            return emergencyNumbers.get(indx).toString();
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
            return "";
        }
    }

    private ArrayList<CharSequence> getEmergencyNumbers()
    {
        return emergencyNumbers;
    }

    /**
     * Builds the list once at creation: the dialer label, then filtered numbers from the core list
     * for the current MCC, then buddy entries.
     */
    private void loadEmergencyNumbers()
    {
        Context context = getApplicationContext();
        emergencyNumbers = new ArrayList<CharSequence>();

        // Add the first entry as "Emergency Dialing"....
        String emcTxt = getString(R.string.ws_lock_emergency_dial);
        emergencyNumbers.add(emcTxt);

        String[] fMgrPermission = new String[1];
        fMgrPermission[0] = "android.permission.CALL_PHONE";
        boolean hasPermission = PermissionUtils.hasPermissions( context, fMgrPermission );
        // Without CALL_PHONE, only the dialer entry is offered.
        if( !hasPermission )
        {
            return;
        }

        String currentMCC = CommonPhoneUtils.getMCC(context);
        String networkMCC = telephonyManager.getNetworkOperator();
        // A network operator longer than three characters overrides the MCC with its first three
        // digits.
        if( networkMCC != null && networkMCC.length() > 3) {
            currentMCC = networkMCC.substring(0, 3);
        }
        String strEmergencyNo = null;
        if(CommonPhoneUtils.getIMSI(context) != "0")
        {
            strEmergencyNo = CommonPhoneUtils.getEmergencyNumbers( currentMCC );
        }
        Logger.debug("LockPhoneService", "emergency list from core  " + strEmergencyNo);
        if (strEmergencyNo != null) {

            // The core list is separated by semicolons.
            String[] numbers = strEmergencyNo.split(";");
            for (String number : numbers) {
                // Numbers the platform does not treat as emergency numbers are kept, except 112 in
                // a listed country when isAttOperator is false, and 911 when the MCC matches
                // lockCountryCode.
                if (!PhoneNumberUtils.isEmergencyNumber(number)) {
                    if(!(number.equals("112") && !isAttOperator() && emergency112Countries != null && emergency112Countries.contains(currentMCC))
                            && !(number.equals("911") && lockCountryCode.contains(currentMCC))){
                        emergencyNumbers.add(number);
                    }
                }else{
                    // Of the platform's emergency numbers, only 911 in a listed country and 112
                    // when isAttOperator is true are added.
                    if(emergency112Countries != null && emergency112Countries.contains(currentMCC) && number.equals("911")){
                        emergencyNumbers.add(number);
                    }
                    if(number.equals("112") && isAttOperator()){
                        emergencyNumbers.add(number);
                    }
                }
            }
        }else{
            Logger.debug("LockPhoneService", "emergency list is null ");
        }
        if(Logger.isLoggable("LockPhoneService", Log.DEBUG))
        {
            Logger.debug("LockPhoneService", "emergency list is  " + emergencyNumbers);
        }
        boolean isCore30SmsComponent = CommonPhoneUtils.isCore30SmsComponent( context );
        if( !isCore30SmsComponent )
        {
            // Field 1 of each buddy record is appended, unless isCore30SmsComponent is true.
            Vector<StorageRecord> buddyList =  DataStorage.getInstance(context).getBuddies();
            int buddySize = buddyList.size();
            for( int i=0; i<buddySize; i++ )
            {
                StorageRecord sr = buddyList.get(i);
                emergencyNumbers.add(sr.getField(1));
            }
        }
    }

    /**
     * Calls a number directly through the telephony binder, or opens the emergency dialer and
     * hides the lock screen until the dialer leaves the foreground.
     */
    private void dialEmergencyNumber(String sNumber, boolean emergency)
    {
        if (Logger.isLoggable("LockPhoneService", Log.DEBUG)) {
            Logger.debug("LockPhoneService", "Number= " + sNumber + "Is in ph Emergency List:" + emergency);
        }
        try {
            // Retries the reflection when onCreate could not get the binder.
            if (telephony == null) {
                Logger.debug("LockPhoneService", "mItelephone is null again initializing");
                initTelephonyReflection();
            }

            if (emergency == false) {
                // API 18 and later use call(package, number); older releases use the reflected
                // one-argument method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    telephony.call(getPackageName(), sNumber);
                } else if (callMethod != null) {
                    callMethod.invoke(telephony, sNumber);
                }
            } else {
                Intent dialIntent = new Intent(
                        "com.android.phone.EmergencyDialer.DIAL");
                dialIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // From API 21 the dialer goes through ActivityStackLauncher; earlier releases
                // start it directly in a new task.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityStackLauncher launcher = new ActivityStackLauncher(getApplicationContext());
                    launcher.startActivity(dialIntent, true);
                } else {
                    dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(dialIntent);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MonitorRegistry.TopAppInfo info = topAppMonitor.getTopAppInfo();
                    // When the top app is found through running processes, a telephony package is
                    // hidden early and emergencyDialed is set. Before the first top app is seen
                    // there is no info.
                    if (info != null && info.policy == AppMonitorPolicy.MonitorPolicy.POLICY_GET_RUNNING_PROCESSES) {
                        if (info.packageName.contains("telephony")) {
                            hideLockScreen();
                        }
                        emergencyDialed = true;
                    }
                }
                // The overlay is hidden in every case so the dialer can be seen; topAppListener,
                // the call-state listener or polling show it again.
                hideLockScreen();
                emergencyDialed = true;
                // Without a usable top-app policy, polling starts after 1200 ms and then repeats
                // every 500 ms.
                if (AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE.equals(AppMonitorPolicy.getInstance(this).getMonitorPolicy())) {
                    scheduleTopAppCheck(true);
                }
            }
        } catch (Throwable e) {
            // Dial failures, including reflection errors and a missing telephony binder, are
            // logged at debug level and shown in the lock screen's banner.
            if (Logger.isLoggable("LockPhoneService", Log.DEBUG)) {
                Logger.error("LockPhoneService", "Dial Call number " + sNumber + " failed", e);
            }
            lockBannerView.setVisibility(View.VISIBLE);
            errorText.setText(R.string.ws_banner_error_message);
        }
    }

    /**
     * Same reflection as onCreate. Failures leave telephony null and are only logged.
     */
    private void initTelephonyReflection()
    {
        if( Logger.isLoggable("LockPhoneService", Log.DEBUG) )
            Logger.debug("LockPhoneService","initializeTelephonyIfNull on null mTelephonyManager"+telephonyManager);
        try
        {
            Method m = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
            if( Logger.isLoggable("LockPhoneService", Log.DEBUG) )
                Logger.debug("LockPhoneService","m in initializeTelephonyIfNull "+m);
            m.setAccessible(true);
            telephony = (ITelephony) m.invoke(telephonyManager);
            if( Logger.isLoggable("LockPhoneService", Log.DEBUG) )
                Logger.debug("LockPhoneService","mItelephone "+telephony);
        }
        catch (Exception e)
        {
            if( Logger.isLoggable("LockPhoneService", Log.DEBUG) )
                Logger.debug("LockPhoneService", "callManager()", e);
        }
    }

    /**
     * 1200 ms for the first check after dialing, 500 ms for each repeat.
     */
    private void scheduleTopAppCheck(boolean longDelay)
    {
        long delay = longDelay ? 1200L : 500L;
        TaskRunner.postDelayed(new Runnable() {
            public void run() {
                checkTopAppActivity();
            }
        }, delay);
    }

    private void checkTopAppActivity()
    {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if( activityManager != null )
        {
            ActivityManager.RunningTaskInfo topActivity;
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            topActivity = runningTasks.isEmpty() ? null : runningTasks.get(0);

            // As soon as the dialer has left the foreground (no task seen in front counts as
            // left), the lock screen is put back. Otherwise polling continues.
            if( topActivity == null || isDialerInForeground(topActivity) == false )
            {
                unhideLockScreen();
            }
            else
            {
                scheduleTopAppCheck(false);
            }
        }
    }

    /**
     * Compares the top activity's package with every package that resolves the emergency dialer
     * intent. If no dialer resolves, the result is false.
     */
    private boolean isDialerInForeground(ActivityManager.RunningTaskInfo info)
    {
        boolean result = false;

        List<ResolveInfo> dialers = queryEmergencyDialers();
        for (ResolveInfo data : dialers) {

            if ( info.topActivity.getPackageName().equals(data.activityInfo.packageName)) {
                result = true;
                break;
            }

        }

        return result;
    }

    private List<ResolveInfo> queryEmergencyDialers()
    {
        Intent dialIntent = new Intent("com.android.phone.EmergencyDialer.DIAL");
        PackageManager mgr = getPackageManager();
        List<ResolveInfo> dialers = mgr.queryIntentActivities(dialIntent, PackageManager.GET_RESOLVED_FILTER);

        return dialers;
    }

    private void stopCallStateListener()
    {
        Logger.debug( "LockPhoneService", "******* Stop TAPI Listener ************");
        if (telephonyManager != null)
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Also forwards a call that is already ringing or off-hook to the listener.
     */
    private void startCallStateListener()
    {
        Logger.debug( "LockPhoneService", "******* Start TAPI Listener ************");
        telephonyManager.listen(callStateListener , PhoneStateListener.LISTEN_CALL_STATE);

        // report a call that is already in progress
        int callState = telephonyManager.getCallState();
        if (TelephonyManager.CALL_STATE_RINGING == callState || TelephonyManager.CALL_STATE_OFFHOOK == callState) {
            callStateListener.onCallStateChanged(callState, "");
        }
    }

    /**
     * Removes the overlay and stops the service. For reason 8 on a tablet above SDK 7 with an
     * active device admin, it also runs the admin-removal and uninstall steps. It then broadcasts
     * the unlock to this package only.
     */
    private void finishUnlock()
    {
        removeLockScreen();
        if(CommonPhoneUtils.isTablet(getApplicationContext()) && CommonPhoneUtils.getSdkVersion(LockPhoneService.this)>7 && lockReason==8 && DeviceAdminManager.getInstance( getApplicationContext() ).isAdminActive()) {
            CommonPhoneUtils.setAdminRemovalAllowed(true);
            DeviceAdminManager.getInstance( getApplicationContext() ).disableDeviceAdmin();
            CommonPhoneUtils.uninstallApp(LockPhoneService.this);
            CommonPhoneUtils.setUninstallPending(false);
        }
        removeLockScreen();
        sendBroadcast(new Intent(QuaveVexIntents.PHONE_UNLOCKED.toString()).setPackage(this.getPackageName()));
        sendBroadcast(new Intent("com.ixsarix.unlocked_with_matching_pin").setPackage(this.getPackageName()));
    }

    /**
     * Sends an Application-category event only when reporting is enabled.
     */
    protected void reportEvent(String event, String action, String screen)
    {
        ReportSession session = new ReportSessionImpl( getApplicationContext() );
        if(session.isEnabled())
        {
            Report report = ReportFactory.createReport("event");
            report.putField("event", event);
            report.putField("category", "Application");
            report.putField("action", action);
            report.putField("feature", "General");
            report.putField("screen", screen);
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            session.send(report);
        }
    }

    /**
     * Parses "#"-separated index/answer tokens. The pair count is half the token count, and pairs
     * fill the slots from 3 backwards. Example: "4#blue#7#rome" has four tokens, so two pairs:
     * index 4 with "blue" in slot 2, and index 7 with "rome" in slot 3.
     */
    private  void parseSecurityQuestions(String strRaw)
    {
        StringTokenizer tokenizer = new StringTokenizer( strRaw, "#" );
        // Room for six tokens, that is, three pairs.
        String strToken[] = new String[6];
        this.securityQuestionCount = tokenizer.countTokens() / 2;
        int count = 0;
        while( tokenizer.hasMoreTokens() )
        {
            String token = tokenizer.nextToken();
            strToken[count] = token;
            count++;
        }

        switch(securityQuestionCount){
            case 1:
                securityQuestionIndex3 =  Integer.parseInt(strToken[0]);
                securityAnswer3 =  strToken[1];
                break;
            case 2:
                securityQuestionIndex2 =  Integer.parseInt(strToken[0]);
                securityAnswer2 =  strToken[1];
                securityQuestionIndex3 =  Integer.parseInt(strToken[2]);
                securityAnswer3 =  strToken[3];
                break;
            case 3:
                securityQuestionIndex1 =  Integer.parseInt(strToken[0]);
                securityAnswer1 =  strToken[1];
                securityQuestionIndex2 =  Integer.parseInt(strToken[2]);
                securityAnswer2 =  strToken[3];
                securityQuestionIndex3 =  Integer.parseInt(strToken[4]);
                securityAnswer3 =  strToken[5];
                break;
            default:
                break;
        }
    }

    /**
     * Changes focusability of the lock view's controls while a panel is open. The PIN field is
     * left alone during a lockout, so it stays disabled.
     */
    private void setLockViewEnabled(boolean enable)
    {
        if( Logger.isLoggable("LockPhoneService", Log.DEBUG) )
            Logger.debug("LockPhoneService","enableLockPhoneView as "+enable);

        EditText et = (EditText) findLockViewById(R.id.EditTextPIN);
        Button btn = (Button) findLockViewById(R.id.ButtonSubmit);
        Button emergencyCall = (Button) findLockViewById(R.id.ws_emergency_call);
        ScrollView oLF = (ScrollView) findLockViewById(R.id.lockPage);
        TextView forgotPinTv = (TextView) findLockViewById(R.id.ForgotPIN);

        if( !isPinLockedOut() )
        {
            if( et != null )
            {
                et.setFocusable(enable);
                et.setFocusableInTouchMode(enable);
                et.setClickable(enable);
            }
        }

        if(btn!=null)
            btn.setFocusable(enable);

        if(emergencyCall != null)
            emergencyCall.setFocusable(enable);

        if(forgotPinTv != null)
            forgotPinTv.setFocusable(enable);

        if(oLF!=null)
            oLF.setFocusable(enable);

    }

    /**
     * Shows a short toast and stops when SEND_SMS is missing.
     */
    private void requestPinBySms( Context context )
    {
        String[] fMgrPermission = new String[1];
        fMgrPermission[0] = "android.permission.SEND_SMS";
        if( !PermissionUtils.hasPermissions( context, fMgrPermission ))
        {
            Logger.warn( "LockPhoneService", "no permission toast");
            MessageToast oToast  = MessageToast.makeText(context,
                    R.string.ws_no_permissions_tips, android.widget.Toast.LENGTH_SHORT);
            oToast.show();
            return;
        }
        sendTempPinSms();
    }

    /**
     * Does nothing when isCore30SmsComponent is true. Otherwise it checks airplane mode and the
     * SIM before sending, then shows the sent message or the invalid-SIM message.
     */
    private void sendTempPinSms()
    {
        if ( !CommonPhoneUtils.isCore30SmsComponent(appContext) )
        {
            int airplaneMode = Settings.System.getInt( appContext.getContentResolver(),
                    "airplane_mode_on", 0 );

            if ( airplaneMode != 0 )
            {
                Logger.debug("LockPhoneService", "Airplane Mode on" );
                showDialogWithAction( Constants.DialogID.DEVICE_LOCK_AIRPLANE_MODE_ON, false );
            }
            else
            {
                boolean isSimReady = CommonPhoneUtils.isSimReady(appContext);
                if( !isSimReady )
                {
                    Logger.debug("LockPhoneService", "SIM not ready - cannot send SMS" );
                    showDialogWithAction( Constants.DialogID.ERROR_INVALID_SIM_STATE, false );
                    return;
                }

                Logger.debug("LockPhoneService", "sending SMS" );

                if( PINUtils.sendTempPinSms(appContext) )
                {
                    showDialog(Constants.DialogID.PIN_TEMP_SENT);
                    reportEvent("application_pin_forgot_buddy_sms",
                            "Application - PIN Forgot Buddy SMS Sent", "Application - PIN Forgot");
                }
                else
                {
                    showDialog( Constants.DialogID.PIN_TEMP_INVALID_SIM );
                }
            }
        }
    }

    /**
     * Reports the lock only when reporting is on and the reason has a label; the label field
     * carries the alarm state.
     */
    private void reportLockDevice( Context context )
    {
        final ReportSession session = new ReportSessionImpl(getApplicationContext());
        String label = getLockReasonLabel();
        boolean alarm = this.alarmOn;
        if( session.isEnabled() && label != null)
        {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "find_device_lock");
            report.putField("category", "Find Device");
            report.putField("action", "Lock Device");
            report.putField("feature", "Security");
            report.putField("screen", "Find Device - Main Screen");
            report.putField("trigger", label );
            report.putField("label", alarm ? "Alarm On" : "Alarm Off" );

            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("desired", "true");
            session.send(report);
            Logger.debug("REPORT", "reportEventLockDevice");

        }
    }

    /**
     * Report labels by reason: 9, 10, 4, 5, 11, and 1 or 12 have their own texts. 0, 3 and 8 give
     * an empty label; any other reason gives null, which skips the report.
     */
    private String getLockReasonLabel()
    {
        String result = null;
        if( this.lockReason == 9){
            result = "Wearable Disconnected";
        }else if( this.lockReason == 10){
            result = "Wearable";
        }else if(this.lockReason == 4){
            result = "SIM Changed";
        }else if(this.lockReason == 5){
            result = "Web";
        }else if( this.lockReason == 3 || this.lockReason == 8 ||
                this.lockReason == 0){
            result =  "";
        }else if( this.lockReason == 1 ||
                this.lockReason == 12){
            result = "Network Lost";
        }else if( this.lockReason == 11){
            result = "Text Command";
        }
        return result;
    }

    /**
     * Reason text shown on the lock screen. Reasons 6 and 8 insert the short app name, and unknown
     * reasons get a generic text.
     */
    private String getLockMessageText()
    {
        final String appName = getResources().getString(R.string.app_short_name);
        String messageText = null;
        switch (this.lockReason)
        {
            case 3:
                messageText = getString(R.string.ws_lock_device_reason_local);
                break;
            case 1:
                messageText = getString(R.string.ws_lock_device_reason_no_network);
                break;
            case 4:
                messageText = getString(R.string.ws_lock_device_reason_sim_change);
                break;
            case 5:
                messageText = getString(R.string.ws_lock_device_reason_server_cmd);
                break;
            case 2:
                messageText = getString(R.string.ws_lock_device_reason_pt);
                break;
            case 6:
                messageText = StringFormatter.format(getString(R.string.ws_uninstall_listener_removed_lock_message), new String[] { appName });
                break;
            case 7:
                messageText = getString(R.string.ws_device_admin_removed_lock_message);
                break;
            case 8:
                messageText = StringFormatter.format(getString(R.string.ws_lock_device_reason_uninstall_requested), new String[] { appName });
                break;
            case 9:
                messageText = getString(R.string.ws_lock_device_reason_wear_disconnected);
                break;
            case 10:
                messageText = getString(R.string.ws_lock_device_reason_wear);
                break;
            case 11:
                messageText = getString(R.string.ws_lock_device_reason_text_command);
                break;
            case 12:
                messageText = getString(R.string.ws_lock_device_reason_airplane_mode);
                break;
            default:
                messageText = getString(R.string.ws_lock_device_reason_unknown);
                break;
        }
        return messageText;
    }

    /**
     * Reads the system property ro.build.target_operator through reflection on SystemProperties.
     * It returns true when the upper-case value contains either of two markers, and false on any
     * failure.
     */
    public boolean isAttOperator(){
        try
        {
            Class<?> c1 = Class.forName("android.os.SystemProperties");
            final Method get = c1.getMethod("get", String.class, String.class);
            final String targerOperator = (String) get.invoke(c1, "ro.build.target_operator", "unknown");
            Logger.debug("LockPhoneService", "targetOperator - " + targerOperator );
            if (targerOperator != null)
            {
                return targerOperator.toUpperCase(Locale.US).contains("ATT") || targerOperator.toUpperCase(Locale.US).contains("CRK");
            }

        }
        catch (NoSuchMethodError nsme)
        {
            Logger.debug("LockPhoneService", "Exception reflecting on setMode method. " + nsme.getMessage());
        }
        catch (Exception ex)
        {
            Logger.debug("LockPhoneService", "Exception attempting to get ro.build.target_operator : " + ex.getMessage());
        }

        return false;
    }
}
