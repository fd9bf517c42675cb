package com.cybemex.engage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.cybemex.engage.ForegroundPayload.NotificationContent.Expiration;

import java.util.Locale;
import java.util.UUID;

/**
 * The in-app message kinds' common part: the payload and where it is shown, whether it can be
 * shown now, the receipts of its display and of the user's actions (handed on to the app as the
 * SDK's action broadcast), its styling from the payload, and its timed dismissal and expiry.
 */
abstract class BaseInAppNotification implements InAppNotification {
    private final Context context;
    private final ForegroundInAppPayload payload;
    private final boolean sendDeliveryReceipt;
    private final Handler handler = new Handler(Looper.getMainLooper());

    BaseInAppNotification(Context context, ForegroundInAppPayload payload, boolean sendDeliveryReceipt) {
        this.context = context;
        this.payload = payload;
        this.sendDeliveryReceipt = sendDeliveryReceipt;
    }

    protected abstract int getLayoutId();

    protected final ForegroundInAppPayload getPayload() {
        return payload;
    }

    protected final Context getContext() {
        return context;
    }

    /** The activity it was made for, else the one in front. */
    protected final Activity getActivity() {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return EngageActivityLifecycleCallbacks.getInstance().getCurrentActivity();
    }

    protected final LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(context);
    }

    @Override
    public UUID getUserId() {
        return payload.userId;
    }

    /** The key the manager keeps it under: "transactionId-userId". */
    @Override
    public String getId() {
        return String.format(Locale.US, "%s-%s", payload.transactionId, payload.userId);
    }

    @Override
    public Constants.Engage.InAppStyle getType() {
        return payload.inAppContent.type;
    }

    /** True when a message with this collapse key replaces this one. */
    @Override
    public boolean collapse(String collapseKey, boolean isTimeOut) {
        return !TextUtils.isEmpty(collapseKey) && collapseKey.equals(payload.collapseKey);
    }

    /**
     * Shown only over a live activity, and no more often than the content's maxDisplayCount.
     */
    protected final boolean canDisplay() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        return payload.displayCount < payload.inAppContent.maxDisplayCount;
    }

    /** Counts the display and, when receipts are asked for, reports it. */
    protected final void onNotificationDisplayed() {
        payload.displayCount++;
        if (sendDeliveryReceipt) {
            sendDeliveryReceipt(context, "Displayed", payload);
        }
    }

    protected final void sendDeliveryReceipt(Context context, String event, ForegroundInAppPayload payload) {
        DeliveryReceipt receipt = new DeliveryReceipt(context, event, payload);
        receipt.subType = payload.inAppContent.type.toString();
        new DeliveryReceiptSenderImpl().queue(context, receipt);
    }

    /** A button (or the body) was tapped: reported under its label. */
    protected final void processButtonAction(Context context, ForegroundInAppPayload payload, BaseButton button) {
        if (button == null) {
            return;
        }
        processButtonAction(context, new EngageNotificationAction(payload, button),
                TextUtils.isEmpty(button.label) ? "Tap" : button.label);
    }

    /**
     * Reports the action under the event name, drops the stored copy and the manager's entry, and
     * hands the action to the app.
     */
    protected final void processButtonAction(Context context, EngageNotificationAction action, String event) {
        DeliveryReceipt receipt = new DeliveryReceipt(context, event, action, null);
        receipt.subType = payload.inAppContent.type.toString();
        new DeliveryReceiptSenderImpl().queue(context, receipt);

        EnginePreferences.getInstance(context).removeInAppNotification(payload);
        InAppNotificationManager.getInstance().removeNotification(this);
        new NotificationImpl(context.getApplicationContext()).broadcastAction(action);
    }

    /** Closes the message after the content's duration in seconds (none when not positive). */
    protected final void scheduleAutoDismiss() {
        int duration = payload.inAppContent.duration;
        if (duration > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss("Timeout");
                }
            }, duration * 1000L);
        }
    }

    /** Runs onNotificationExpired at the content's expiration: its date, else seconds after receipt. */
    protected final void scheduleExpiration() {
        Expiration expiration = payload.inAppContent.expiration;
        if (expiration == null || (expiration.date == null && expiration.seconds <= 0)) {
            return;
        }
        long at = expiration.date != null ? expiration.date.getTime()
                : payload.receivedTimestamp + expiration.seconds * 1000L;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onNotificationExpired();
            }
        }, Math.max(0, at - System.currentTimeMillis()));
    }

    protected void onNotificationExpired() {
        dismiss("Expired");
    }

    protected final void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /** Shows the subtitle, or hides its view when there is none. */
    protected final void setSubtitle(TextView subtitleView) {
        if (subtitleView == null) {
            return;
        }
        if (TextUtils.isEmpty(payload.inAppContent.subtitle)) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setText(payload.inAppContent.subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    protected final boolean displayButton1() {
        return payload.inAppContent.button1 != null && !TextUtils.isEmpty(payload.inAppContent.button1.label);
    }

    protected final boolean displayButton2() {
        return payload.inAppContent.button2 != null && !TextUtils.isEmpty(payload.inAppContent.button2.label);
    }

    /** The content's style: background, and the title, subtitle and message texts (any may be null). */
    protected void setContentStyle(View view, TextView title, TextView subtitle, TextView message) {
        InAppContent.NotificationStyle style = payload.inAppContent.style;
        if (style == null) {
            return;
        }
        if (view != null && !TextUtils.isEmpty(style.backgroundColor)) {
            try {
                view.setBackgroundColor(Color.parseColor(style.backgroundColor));
            } catch (IllegalArgumentException e) {
                Log.w("ENGAGE-BaseInApp", "Invalid background color " + style.backgroundColor);
            }
        }
        setTextViewStyle(context, title, style.titleColor, style.font, style.titleSize, style.centerTitle, true);
        setTextViewStyle(context, subtitle, style.subtitleColor, style.font, style.subtitleSize, style.centerSubtitle, false);
        setTextViewStyle(context, message, style.textColor, style.font, style.textSize, style.centerText, false);
    }

    /** Colour, font family, size in sp (kept when not positive), centring and weight of a text. */
    protected final void setTextViewStyle(Context context, TextView view, String color, String font, int size,
                                          boolean center, boolean bold) {
        if (view == null) {
            return;
        }
        if (!TextUtils.isEmpty(color)) {
            try {
                view.setTextColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                Log.w("ENGAGE-BaseInApp", "Invalid text color " + color);
            }
        }
        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
        int typefaceStyle = bold ? Typeface.BOLD : Typeface.NORMAL;
        view.setTypeface(TextUtils.isEmpty(font) ? Typeface.create(view.getTypeface(), typefaceStyle)
                : Typeface.create(font, typefaceStyle));
        if (center) {
            view.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * The button's label and style; over a background image a button without its own background
     * colour lets the image show through.
     */
    protected final void setButtonStyle(Context context, Button view, InAppContent.ContentButton button,
                                        boolean hasBackgroundImage) {
        view.setText(button.label);
        InAppContent.ContentStyle style = button.style;
        String background = style != null ? style.backgroundColor : null;
        if (!TextUtils.isEmpty(background)) {
            try {
                view.setBackgroundColor(Color.parseColor(background));
            } catch (IllegalArgumentException e) {
                Log.w("ENGAGE-BaseInApp", "Invalid button color " + background);
            }
        } else if (hasBackgroundImage) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        if (style != null) {
            setTextViewStyle(context, view, style.textColor, style.font, style.textSize, false, false);
        }
    }
}
