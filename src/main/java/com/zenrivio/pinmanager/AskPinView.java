/*
 * Builds a full-screen PIN prompt that is shown as its own window and removes itself from the
 * WindowManager after a correct PIN, a cancel or the Home key. Construction inflates the shared
 * layout, inserts the subclass's content view and wires a six-digit PinPanel whose entry goes to
 * verifyPin. Success, failure, cancel, retry and overlay hiding are passed on to the abstract
 * callbacks. Attaching to a window joins the shared attempts limiter, registers the Home-key and
 * screen receivers and starts fingerprint listening, and detaching undoes each of these. Analytics
 * are sent at construction, on each verification outcome and on exit.
 */
package com.zenrivio.pinmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.identity.FingerprintAuthenticator;
import com.zenrivio.pinmanager.resources.R;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.ErrorTextUtils;
import com.zenrivio.utils.LimitPINAttemptsUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.PinAttemptListener;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.managers.BrandingManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;

import java.util.LinkedHashSet;

/**
 * 
 * This class implements the 'base' view for ask views. It is shown as a
 * window and removes itself from the WindowManager when finished. override
 * method getContentView() to return a view which will be added to the main
 * container, and also override onPinCorrect() to do whatever needs to be done
 * when the correct PIN is entered.
 * 
 */
public abstract class AskPinView extends FrameLayout implements PinAttemptListener {

    protected TextView errorText = null;
    protected PinPanel pinPanel;
    protected View messageBanner = null;
    protected View floatingViewHolder = null;
    private static String reasonKey = "com.zenrivio.pinmanager.MainMenuPinActivity.reason";
    private static String pkgNameKey = "com.zenrivio.pinmanager.MainMenuPinActivity.pkgName";
    private static String enterPinKey = "com.zenrivio.pinmanager.MainMenuPinActivity.enterPin";
    /**
     * actionBack and actionRetry are passed to handleStatus, whose switch matches them as the
     * literal cases 1 and 3, and both lead to onRetry.
     */
    private final int actionBack = 1;
    private final int actionRetry = 3;
    /**
     * Set by showDialog to the shown dialog's id, and cleared only when the user clicks a button
     * of the popup dialog.
     */
    private String errorDialogId = null;
    private String pendingText = "";
    public String pendingPackage = null;
    private String submitButtonText = null;
    /**
     * Read by buildLayout, which runs from the constructors via init, to choose between wiring the
     * cancel button and hiding it.
     */
    private boolean cancelButtonEnabled = false;
    /**
     * Holds -1 when PINUtils gave no message resource for the last failed check, and verifyPin
     * then leaves the banner text unchanged.
     */
    private int errorMessageRes = -1;
    /**
     * Static, so every AskPinView shares the limiter instance fetched in onAttachedToWindow, and
     * verifyPin relies on it having been set there.
     */
    public static LimitPINAttemptsUtils pinAttemptsLimiter;

    public AskPinView(Context context) {
        super(context);
        init();
    }

    public AskPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AskPinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setSubmitButtonText(String submitButtonText) {
        this.submitButtonText = submitButtonText;
    }

    private String getSubmitButtonText() {
        return this.submitButtonText;
    }

    public void setCancelButtonEnabled(boolean cancelButtonEnabled) {
        this.cancelButtonEnabled = cancelButtonEnabled;
    }

    private boolean isCancelButtonEnabled() {
        return this.cancelButtonEnabled;
    }

    /**
     * Runs from every constructor, so each new instance builds its layout and reports the
     * PIN-verify screen once, before any setter on it can run.
     */
    protected void init() {
        buildLayout();
        reportVerifyPinScreen(this.getContext().getApplicationContext());
    }

    @SuppressWarnings("deprecation")
    private void buildLayout() {
        LayoutInflater factory = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Because a root is passed, inflate attaches the layout to the new InsetPaddingLayout and
        // returns that wrapper, so pinView is the padded black container.
        View pinView = factory.inflate(R.layout.lock_pin_view, new InsetPaddingLayout(getContext().getApplicationContext()));
        pinView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(pinView);
        floatingViewHolder = findViewById(R.id.floatingViewHolder);
        // A touch whose coordinates fall in the holder's visible rectangle hides the overlay, and
        // returning true consumes every touch so none reaches the views behind it.
        floatingViewHolder.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                Rect rect = new Rect();
                floatingViewHolder.getGlobalVisibleRect(rect);
                if (rect.contains(x, y)) {
                    hidePinOverlay();
                }
                return true;
            }
        });

        // When forced language and branding is off, the logo is sized to its drawable's intrinsic
        // width and height.
        boolean isForceCustomBrandingEnabled = ConfigManager.getInstance(
                getContext().getApplicationContext()).getBoolConfig(
                ConfigManager.Configuration.FORCE_LANG_AND_BRANDING);
        if (!isForceCustomBrandingEnabled) {
            View thelogo = findViewById(R.id.logo);
            if (thelogo != null && thelogo instanceof ImageView) {
                Drawable drawable = ((ImageView) thelogo).getDrawable();
                ViewGroup.LayoutParams logoLP = thelogo.getLayoutParams();
                logoLP.height = drawable.getIntrinsicHeight();
                logoLP.width = drawable.getIntrinsicWidth();
                thelogo.setLayoutParams(logoLP);
            }
        }

        Button cancel = findViewById(R.id.btn_cancel);

        LinearLayout container = findViewById(R.id.main_screen);
        // The subclass's content view goes in at child index 3 of main_screen, so that container
        // must already hold at least three children, or addView throws.
        container.addView(getContentView(), 3);

        // With cancel enabled, a tap runs onCancel and then removes the window, otherwise the
        // button is set to GONE so it takes no space.
        if (isCancelButtonEnabled()) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancel();
                    finish2();
                }
            });
        } else {
            cancel.setVisibility(View.GONE);
        }

        pinPanel = findViewById(R.id.pin_panel);
        // Exactly six digits: PinPanel accepts no seventh digit and switches to its OK keyboard
        // only once the sixth is typed.
        pinPanel.setPinLengthRange(6, 6);
        pinPanel.setOnAuthenticateListener(new PinPanel.AuthenticateListener() {
            @Override
            public void onAuthenticate(String pin) {
                verifyPin(pin);
            }
        });

        // Set branding images
        Drawable d = BrandingManager.getImage(getContext(), 2);
        // A null branding image keeps the logo from the layout, while the custom branding image is
        // always set, which clears that view when it is null.
        if (d != null) {
            ((ImageView) findViewById(R.id.logo)).setImageDrawable(d);
        }
        ((ImageView) findViewById(R.id.custom_branding_img))
                .setImageDrawable(BrandingManager.getImage(getContext(), 4));

        // Set Forgot pin button
        TextView forgotPinButton = findViewById(R.id.btn_forgot_pin);
        forgotPinButton.setPaintFlags(forgotPinButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        try {
            // The forgot-PIN button's margins are copied into fresh LinearLayout params with
            // wrap-content size. A failing cast or missing params is caught and logged, and the
            // original params stay.
            ViewGroup.MarginLayoutParams fPParams = (MarginLayoutParams) forgotPinButton
                    .getLayoutParams();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(fPParams.leftMargin, fPParams.topMargin, fPParams.rightMargin,
                    fPParams.bottomMargin);
            forgotPinButton.setLayoutParams(layoutParams);
        } catch (Exception ex) {
            if (Logger.isLoggable("AskPinView", 6)) {
                Logger.error("AskPinView", ex.getMessage(), ex);
            }
        }
        forgotPinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = getContext();
                // On a Wi-Fi-only device the retry action is used, otherwise the back action plus
                // a forgot-PIN screen report. handleStatus maps both to onRetry, so the only
                // difference is the report.
                boolean isWiFiOnly = CommonPhoneUtils.isWifiOnly(context);
                if (isWiFiOnly) {
                    handleStatus(actionRetry);
                } else {
                    handleStatus(actionBack);
                    reportForgotPinScreen(getContext().getApplicationContext());
                }
            }
        });

        // messageBanner is assigned inside this expression, and errorText is the pm_errorText
        // child of that banner.
        errorText = (TextView) (messageBanner = findViewById(R.id.msgBanner))
                .findViewById(R.id.pm_errorText);
    }

    @Override
    protected void onAttachedToWindow() {
        Logger.debug("AskPinView", "onAttachedToWindow");
        // Skipped in edit mode (layout preview), so a preview registers no receivers and does not
        // touch the limiter.
        if (!isInEditMode()) {
            pinAttemptsLimiter = LimitPINAttemptsUtils.getInstance(getContext());
            pinAttemptsLimiter.addListener(this);
            pinAttemptsLimiter.restoreLockState();
            // The Home-key receiver listens for close-system-dialogs broadcasts, and the second
            // receiver toggles fingerprint listening on screen off and user present.
            getContext().registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            getContext().registerReceiver(screenReceiver, filter);
            for (FingerprintAuthenticator listener : fingerprintListeners) {
                listener.startListening();
            }
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.debug("AskPinView", "onDetachedFromWindow");
        pinAttemptsLimiter.removeListener(this);
        reportEvent("application_pin_verify_exit", "PIN Verification Exited",
                "Application - PIN Verify");
        // Both receivers were registered only outside edit mode, so they are unregistered under
        // the same condition.
        if (!isInEditMode()) {
            getContext().unregisterReceiver(homeKeyReceiver);
            getContext().unregisterReceiver(screenReceiver);
        }
        for (FingerprintAuthenticator listener : fingerprintListeners) {
            listener.stopListening();
        }
        // Clearing the set means a later re-attach starts no fingerprint listeners until some are
        // added again.
        fingerprintListeners.clear();
        super.onDetachedFromWindow();
    }

    public abstract void onCancel();

    public abstract void onPinCorrect();

    public abstract void onPinFailed();

    public abstract void onRetry();

    public abstract void hidePinOverlay();

    public abstract View getContentView();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of Back is handled here. With the floating overlay visible it just
        // hides the overlay, otherwise it cancels and removes the window; the press itself goes to
        // super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (floatingViewHolder.getVisibility() == View.VISIBLE) {
                hidePinOverlay();
            } else {
                onCancel();
                finish2();
            }

            return true;
        } else if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                && (KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode()
                        || KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode())) {
            Logger.debug("AskPinView", "Volume up/down is handled");
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void verifyPin(String pin) {
        // A correct PIN resets the limiter, hides the banner, calls onPinCorrect, reports success
        // and removes the window, in that order.
        PINUtils.PIN_CHECK checkCode = PINUtils.verifyPin(pin);
        if (PINUtils.PIN_CHECK.CORRECT_PIN == checkCode) {
            pinAttemptsLimiter.reset();
            messageBanner.setVisibility(View.GONE);
            onPinCorrect();
            reportEvent("application_pin_verify_success", "PIN Verification Succeeded",
                    "Application - PIN Verify");
            finish2();
        } else {
            pinPanel.showWarning();
            // The field turns red first. When the limiter's onPinFailed returns false, the banner
            // and its text are updated and the panel is disabled; onPinFailed and the failure
            // report run either way.
            if (!pinAttemptsLimiter.onPinFailed(checkCode, pin)) {
                errorMessageRes = PINUtils.getPinErrorResId(checkCode);
                // For example, with -1 and a failed-attempt count of 2 the banner stays visible
                // with its previous text, while with -1 and a count of 0 it is hidden.
                if (-1 != errorMessageRes || (pinAttemptsLimiter.getFailedAttempts() > 0)) {
                    messageBanner.setVisibility(View.VISIBLE);
                } else {
                    messageBanner.setVisibility(View.GONE);
                }
                if (-1 != errorMessageRes) {
                    errorText.setText(errorMessageRes);
                }
                // Disabling the panel makes its onRelease and onText return early, so no digit or
                // OK press is handled until it is enabled again.
                pinPanel.setEnabled(false);
            }
            onPinFailed();
            reportEvent("application_pin_verify_failure", "PIN Verification Failed",
                    "Application - PIN Verify");
        }
    }

    protected void reportEvent(String event, String action, String screen) {
        // A new session is created on each call, and when reporting is disabled nothing is built
        // or sent. Every event carries the same category, feature and flag fields, and only event,
        // action and screen vary.
        ReportSession mReportSession = new ReportSessionImpl(getContext().getApplicationContext());
        if (mReportSession.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", event);
            report.putField("category", "Application");
            report.putField("action", action);
            report.putField("feature", "General");
            report.putField("screen", screen);
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            mReportSession.send(report);
        }
    }

    /**
     * Opaque black wrapper that pads its top and bottom by the stable window insets on Lollipop
     * and later, keeping the content clear of the system bars. Left and right padding stay zero.
     */
    private static class InsetPaddingLayout extends FrameLayout {
        public InsetPaddingLayout(Context context) {
            super(context);
            setBackgroundColor(0xFF000000);
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setPadding(0, insets.getStableInsetTop(), 0, insets.getStableInsetBottom());
            }
            return super.onApplyWindowInsets(insets);
        }
    }

    public void handleStatus(int action) {
        // Codes 1 and 3 both call onRetry, 4 and 5 show the no-internet and invalid-SIM errors
        // through showDialog, and any other code is ignored.
        switch (action) {
            case 1:
            case 3:
                onRetry();
                break;
            case 4:
                showDialog(getContext(), Constants.DialogID.ERROR_NO_INTERNET);
                break;
            case 5:
                showDialog(getContext(), Constants.DialogID.ERROR_INVALID_SIM_STATE);
                break;
            default:
                break;
        }
    }

    public void showDialog(Context context, Constants.DialogID dialogId) {
        // The message for the id decides the path. An empty message shows a popup dialog whose
        // click clears errorDialogId, while any other text is shown inline in the banner with the
        // PIN field in warning mode.
        errorDialogId = dialogId.toString();
        String errorText = ErrorTextUtils.getErrorMessage(context, dialogId);
        if ("".equals(errorText)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    errorDialogId = null;
                }
            };
            ErrorTextUtils.showErrorDialog(context, dialogId, listener);
        } else {
            pinPanel.showWarning();
            View messageBanner = findViewById(R.id.msgBanner);
            TextView errorText1 = messageBanner.findViewById(R.id.pm_errorText);
            errorText1.setText(errorText);
            messageBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes this view from the application's WindowManager. Any exception from the lookup or the
     * removal is caught and dropped without logging, so a second call after removal has no visible
     * effect.
     */
    public void finish2() {
        Logger.debug("AskPinView", "finish()");
        WindowManager manager;
        try {
            manager = (WindowManager) getContext().getApplicationContext().getSystemService(
                    Context.WINDOW_SERVICE);
            Logger.debug("AskPinView", "removeView()");
            manager.removeView(this);
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the window when close-system-dialogs arrives with reason "homekey" in any letter
     * case. Other reasons, a missing reason and other actions are ignored, and onCancel is not
     * called on this path.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

        final String reasonExtra = "reason";
        final String homeKeyValue = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(reasonExtra);
                if (reason != null) {
                    if (homeKeyValue.equalsIgnoreCase(reason)) {
                        finish2();
                    }
                }
            }
        }
    };

    /**
     * Reports the PIN-verify screen, and is called once per construction from init.
     */
    private void reportVerifyPinScreen(Context context) {
        ReportFactory
                .reportScreen(context, "Application - PIN Verify", "General", null, null, null);
        Logger.debug("REPORT", "reportScreenVerifyPin");
    }

    /**
     * Reports the forgot-PIN screen with its fifth argument set to TRUE, unlike the verify report.
     * It is called only from the non-Wi-Fi branch of the forgot-PIN click.
     */
    private void reportForgotPinScreen(Context context) {
        ReportFactory.reportScreen(context, "Application - PIN Forgot", "General",
                null, Boolean.TRUE, null);
        Logger.debug("REPORT", "reportScreenForgotPin");
    }

    /**
     * Insertion-ordered set, so listeners start and stop in the order added and each one appears
     * only once.
     */
    private LinkedHashSet<FingerprintAuthenticator> fingerprintListeners = new LinkedHashSet<FingerprintAuthenticator>();

    /**
     * Stops fingerprint listening when the screen turns off and restarts it on user present, after
     * the keyguard is dismissed, matching the two actions registered in onAttachedToWindow.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                Logger.debug("AskPinView", "user present start listening FP");
                for (FingerprintAuthenticator listener : fingerprintListeners) {
                    listener.startListening();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.debug("AskPinView", "screen off stop listening FP");
                for (FingerprintAuthenticator listener : fingerprintListeners) {
                    listener.stopListening();
                }
            }
        }
    };
}
