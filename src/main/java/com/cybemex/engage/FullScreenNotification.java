/*
 * Shows an in-app message as a centered floating window, 90 percent of the screen wide, added
 * straight to the WindowManager once its image has loaded. onImageLoaded builds and attaches the
 * view, wires the body and close clicks, then reports the display and starts the expiration timer.
 * onClick and onNotificationExpired work on that view, so they assume it was attached first. Every
 * removal goes through removeOverlay, whose viewRemoved flag makes a later expiry do nothing, and
 * display and dismiss also drop the stored payload from EnginePreferences.
 */
package com.cybemex.engage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cybemex.engage.ForegroundPayload.NotificationContent;

final class FullScreenNotification extends PopupNotification {
    /**
     * Root view of the attached window; null until onImageLoaded runs.
     */
    private View overlayView;
    /**
     * Set once the window is taken down, so an expiry after a click or dismiss leaves the screen
     * alone.
     */
    private boolean viewRemoved = false;
    private final WindowManager windowManager;

    public FullScreenNotification(Context context, ForegroundInAppPayload foregroundInAppPayload, boolean autoCancel) {
        super(context, foregroundInAppPayload, autoCancel);
        this.windowManager = (WindowManager) Engage.getAppContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Does nothing before the view exists; after a removal viewRemoved stays true.
     */
    final void removeOverlay() {
        if (windowManager != null && overlayView != null) {
            windowManager.removeView(overlayView);
            this.viewRemoved = true;
        }
    }

    @Override
    protected final int getLayoutId() {
        // A positive custom layout ID set on Engage takes precedence over the bundled layout.
        return Engage.fullScreenLayoutId > 0 ? Engage.fullScreenLayoutId : R.layout.full_screen_message;
    }

    @Override
    protected final void onImageLoaded(Bitmap bitmap, boolean isConfigBitmap) {

        // Width is 90 percent of the pixel width, truncated: a 1080-pixel screen gives 972.
        int width = (int) (EngageUtil.getScreenWidth(Engage.getAppContext()) * 0.90);

        WindowManager.LayoutParams params;

        // From Oreo on the window type is TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ERROR and also watch outside touches. FLAG_NOT_FOCUSABLE with
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach what lies beneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(width,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(width,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        }

        params.gravity = Gravity.CENTER;
        params.windowAnimations = android.R.style.Animation_Dialog;

        overlayView = createView(bitmap);

        // The whole card is clickable only when the payload has a body action to run.
        if (getPayload().inAppContent.body != null) {
            overlayView.setOnClickListener(this);
        }

        // The layout may leave out the close button, hence the null check.
        ImageButton close = overlayView.findViewById(R.id.close);
        if (close != null) {
            close.setOnClickListener(new CloseButtonListener(this));
        }

        // The view is attached before the displayed callback and the timer, so expiration starts
        // only once the window is on screen.
        windowManager.addView(overlayView, params);

        onNotificationDisplayed();
        scheduleExpiration();

    }

    @Override
    public final void onClick(View view) {

        // The window comes down before any action runs, whichever view was tapped.
        removeOverlay();

        if (view.getId() == overlayView.getId()) {
            processButtonAction(getContext(), getPayload(), getPayload().inAppContent.body);
        } else {

            if (view.getId() == R.id.positive_action) {

                BaseButton button = getPayload().inAppContent.button1;
                boolean isBannerTag = false;

                // A "Tap" label held in the first button's data is moved out of the data and onto
                // the button's label before the click is handled.
                if (button.data != null && "Tap".equals(button.data.optString("label", ""))) {
                    button.data.remove("label");
                    isBannerTag = true;
                }

                if (isBannerTag) {
                    getPayload().inAppContent.button1.label = "Tap";
                }

            }

            handleButtonClick(view.getId());

        }

        // Set after every click, whether on the body or a button.
        InAppNotificationManager.getInstance().firstInApp = true;
    }


    @Override
    protected final void onNotificationExpired() {
        // Already removed by a click or dismiss, so there is nothing to update.
        if (viewRemoved) {
            return;
        }

        //need to modify UI to show expired state (only shows close button)
        NotificationContent.Expiration expiration = getPayload().inAppContent.expiration;

        // With an expiration title or text, the card stays up in a dismiss-only form: missing
        // texts and the positive button are hidden, the negative button reads "Dismiss" and any
        // subtitle goes. With neither, the window is simply removed.
        if (expiration != null && (!TextUtils.isEmpty(expiration.title) || !TextUtils.isEmpty(expiration.text))) {
            String title = expiration.title;
            String message = expiration.text;

            TextView titleText = overlayView.findViewById(R.id.title);
            TextView text = overlayView.findViewById(R.id.message);

            if (!TextUtils.isEmpty(title)) {
                titleText.setText(title);
            } else {
                titleText.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(message)) {
                text.setText(message);
            } else {
                text.setVisibility(View.GONE);
            }

            Button positiveAction = overlayView.findViewById(R.id.positive_action);
            Button negativeAction = overlayView.findViewById(R.id.negative_action);

            positiveAction.setVisibility(View.GONE);
            negativeAction.setText("Dismiss");

            //remove sub-title
            TextView subTitle = overlayView.findViewById(R.id.subtitle);
            if (subTitle != null) {
                subTitle.setVisibility(View.GONE);
            }

        } else {
            removeOverlay();
        }

        // The expired action is reported in both branches.
        processButtonAction(getContext(),
            new EngageNotificationAction(getPayload(), EngageNotificationActionType.EXPIRED),
            "Expired");

    }

    @Override
    public final void display() {
        showContent();
        // Drops the stored copy of the payload once its content is shown.
        EnginePreferences.getInstance(getContext()).removeInAppNotification(getPayload());
    }

    @Override
    public final void dismiss(String action) {
        removeOverlay();
        EnginePreferences.getInstance(getContext()).removeInAppNotification(getPayload());
    }

}
