/*
 * Shows an in-app image full screen in a focusable PopupWindow. display hides the keyboard and
 * loads the payload's imageUrl, and onImageLoaded receives the resulting bitmap. That callback
 * builds the window, sends image taps to button1's action and close taps to a "Deleted" receipt,
 * then shows the window or stores the payload when canDisplay refuses. Without an imageUrl nothing
 * is shown.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

final class FullScreenImageNotification extends InAppImageNotification {
    /**
     * Null until a bitmap arrives; dismiss acts only on a window that is currently showing.
     */
    PopupWindow window;

    public FullScreenImageNotification(Activity activity, ForegroundInAppPayload payload, boolean trackStats) {
        super(activity, payload, trackStats);
    }

    @Override
    public final void display() {
        hideKeyboard();

        if (!TextUtils.isEmpty(getPayload().inAppContent.imageUrl)) {
            loadImage(getPayload().inAppContent.imageUrl);
        }
    }

    @Override
    public final void dismiss(String trigger) {
        if (window != null && window.isShowing()) {
            window.dismiss();
            processButtonAction(getContext(), new EngageNotificationAction(getPayload(), EngageNotificationActionType.DISMISS, "Close"), trigger);
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.full_screen_image;
    }

    @Override
    protected final void onImageLoaded(Bitmap bitmap, boolean imageCached) {
        if (bitmap != null) {
            View root = getLayoutInflater()
                    .inflate(
                            getLayoutId()
                            , null
                            , false);
            ImageView imageView = root.findViewById(R.id.image);
            ImageButton close = root.findViewById(R.id.close);

            // Fills the parent and is focusable (last argument), so the popup receives input while
            // shown.
            window = new PopupWindow(
                    root
                    , ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.MATCH_PARENT
                    , true);
            window.setAnimationStyle(R.style.Popup_Animation);

            imageView.setImageBitmap(bitmap);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before running button1's action, which requires the payload to
                    // have button1.
                    window.dismiss();
                    processButtonAction(getContext(), getPayload(), getPayload().inAppContent.button1);
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    window.dismiss();

                    // Close sends a "Deleted" receipt directly rather than processing a DISMISS
                    // action as dismiss does.
                    sendDeliveryReceipt(getContext(), "Deleted", getPayload());
                }
            });

            if (canDisplay()) {
                // The first child of the activity's content view serves only as the anchor for
                // showAtLocation; the popup is centered.
                ViewGroup parent = getActivity().findViewById(android.R.id.content);
                window.showAtLocation(parent.getChildAt(0), Gravity.CENTER, 0, 0);

                onNotificationDisplayed();
                scheduleAutoDismiss();
            } else {
                EnginePreferences.getInstance(Engage.getAppContext())
                        .addInAppNotification(getPayload());
            }
        } else if (imageCached) {
            Log.e("ENG-BaseInAppImageNotif", "Error loading bitmap");
        }
    }
}
