/*
 * Renders full-screen message notifications in a focusable, full-size PopupWindow laid over the
 * activity's decor view. display hides the keyboard, then binds the view directly when there is no
 * image URL, or calls loadImage otherwise. onImageLoaded inflates the layout and binds text,
 * footer, image and buttons. It then shows the popup or stores the payload again when display is
 * not allowed. The dismissed flag keeps the popup's dismiss listener from reporting a second
 * DISMISS after a button or dismiss() has already handled closing.
 */
package com.cybemex.engage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.PopupWindowCompat;

import com.cybemex.engage.InAppContent.NotificationStyle;

import java.util.Locale;

/**
 * Render the full screen message notification.
 */
class PopupNotification extends InAppImageNotification implements View.OnClickListener {

  /**
   * Created in onImageLoaded; null until then, which the null check in dismiss relies on.
   */
  private PopupWindow popupWindow;

  /**
   * Set just before every programmatic close so DismissListener can tell those from other
   * dismissals.
   */
  boolean dismissed;

  public PopupNotification (Context context, ForegroundInAppPayload event,
                            boolean sendDeliveryReceipt) {
    super(context, event, sendDeliveryReceipt);
    new Handler(Looper.getMainLooper());
  }

  @Override
  protected void onImageLoaded (Bitmap bitmap, boolean failed) {

    // A failed image download is reported but does not stop display; the view is still built with
    // the possibly null bitmap.
    if (failed) {
      sendDeliveryReceipt(getContext(), "Image_Download_Failure", getPayload());
      String.format(Locale.US, "Failed to download image URL=%s",
                    getPayload().inAppContent.imageUrl);
      Log.w("ENG-InAppFullScreenMess", "Failed to download image");
    }

    View view = createView(bitmap);

    // Fills the whole window; the final true makes the popup focusable.
    popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                                  ViewGroup.LayoutParams.MATCH_PARENT, true);

    popupWindow.setAnimationStyle(R.style.Popup_Animation);
    popupWindow.setOnDismissListener(new DismissListener(this));

    // Uses the last sub-window layout type so the popup sits as a sub-window of the activity's
    // window.
    PopupWindowCompat.setWindowLayoutType(popupWindow,
                                          WindowManager.LayoutParams.LAST_SUB_WINDOW);

    // Shown centered on the activity's root view when canDisplay() allows it; otherwise no popup
    // is shown.
    if (canDisplay()) {
      popupWindow.showAtLocation(getActivity().getWindow().getDecorView().getRootView(),
                                 Gravity.CENTER, 0, 0);

      onNotificationDisplayed();

      scheduleAutoDismiss();
    } else {
      // Stores the payload again through the application context so it can be shown later.
      EnginePreferences.getInstance(Engage.getAppContext()).addInAppNotification(getPayload());
    }
  }

  @Override
  public void display () {
    hideKeyboard();

    showContent();
  }

  @Override
  public void dismiss (String reason) {
    if (popupWindow != null && popupWindow.isShowing()) {
      // Set before dismissing so DismissListener skips its own report; this method reports the
      // DISMISS itself with the given reason.
      dismissed = true;
      popupWindow.dismiss();
      processButtonAction(getContext(), new EngageNotificationAction(getPayload(),
                                                                     EngageNotificationActionType.DISMISS,
                                                                     "Close"),
                          reason);
    }
  }

  protected final View createView (Bitmap bitmap) {

    Context context = Engage.getAppContext();
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Inflated without a parent, so the popup's MATCH_PARENT size governs the layout.
    View view = inflater.inflate(getLayoutId(), null, false);

    bindViews(bitmap, view);

    return view;
  }

  private View bindViews (Bitmap bitmap, View view) {

    TextView titleView = view.findViewById(R.id.title);
    TextView subtitleView = view.findViewById(R.id.subtitle);
    TextView messageView = view.findViewById(R.id.message);
    TextView footerView = view.findViewById(R.id.footer);
    ImageView imageView = view.findViewById(R.id.image);
    Button positiveButton = view.findViewById(R.id.positive_action);
    Button negativeButton = view.findViewById(R.id.negative_action);

    // Background-image messages pass this flag to setButtonStyle so button styling can differ from
    // plain full-screen messages.
    boolean hasBackgroundImage = getPayload().inAppContent.type ==
                                 Constants.Engage.InAppStyle.FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE;

    titleView.setText(getPayload().inAppContent.title);
    messageView.setText(getPayload().inAppContent.text);

    bindFooter(footerView);

    setImage(bitmap, imageView);

    scaleButtons(positiveButton, negativeButton);

    // Text views take 75% of screen width on tablets and the footer 65%; on other devices their
    // layout widths are left alone.
    scaleWidth(titleView, .75f);
    scaleWidth(subtitleView, .75f);
    scaleWidth(messageView, .75f);
    if (null != footerView) {
      scaleWidth(footerView, .65f);
    }


    setSubtitle(subtitleView);

    setContentStyle(view, titleView, subtitleView, messageView);

    // Buttons with nothing to display are set to GONE so they take no space in the layout.
    if (displayButton1()) {
      setButtonStyle(getContext(), positiveButton, getPayload().inAppContent.button1,
                     hasBackgroundImage);
      positiveButton.setOnClickListener(this);
    } else {
      positiveButton.setVisibility(View.GONE);
    }

    if (displayButton2()) {
      setButtonStyle(getContext(), negativeButton, getPayload().inAppContent.button2,
                     hasBackgroundImage);
      negativeButton.setOnClickListener(this);
    } else {
      negativeButton.setVisibility(View.GONE);
    }

    return view;
  }

  private void bindFooter (TextView footerView) {
    if (null == footerView) {
      return;
    }
    String footerText = getPayload().inAppContent.footer;

    // The footer is shown only with non-empty text; its styling is applied only when a style
    // object exists.
    if (!TextUtils.isEmpty(footerText)) {
      NotificationStyle style = getPayload().inAppContent.style;

      footerView.setText(footerText);
      footerView.setVisibility(View.VISIBLE);

      if (style != null) {
        setTextViewStyle(getContext(), footerView, style.textColor, style.font, style.footerSize,
                         true, false);
      }
    } else {
      footerView.setVisibility(View.GONE);
    }
  }


  private void scaleWidth (TextView textView, float percentage) {
    if (!EngageUtil.isTablet()) {
      return;
    }

    // On a 1200-pixel-wide tablet screen with 0.75, the width becomes 900 pixels, truncated to an
    // int.
    float width = EngageUtil.getScreenWidth(getContext()) * percentage;
    textView.getLayoutParams().width = (int) width;
    textView.invalidate();
  }

  private void scaleButtons (Button... buttons) {
    if (!EngageUtil.isTablet()) {
      return;
    }

    // Resizes exactly the first two buttons to 65% of screen width, so callers must pass at least
    // two.
    for (int i = 0; i < 2; i++) {
      Button button = buttons[i];
      float width = EngageUtil.getScreenWidth(getContext()) * .65f;
      button.getLayoutParams().width = (int) width;
      button.invalidate();
    }
  }

  @Override
  protected int getLayoutId () {
    // FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE gets its own layout; every other style, such as
    // FULL_SCREEN_MESSAGE, uses full_screen_message.
    boolean hasImage =
        getPayload().inAppContent.type == Constants.Engage.InAppStyle.FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE;
    return hasImage ? R.layout.full_screen_background_image_message :
           R.layout.full_screen_message;
  }

  protected final void showContent () {
    // Without an image URL the view is built at once with a null bitmap and no failure.
    if (TextUtils.isEmpty(getPayload().inAppContent.imageUrl)) {
      onImageLoaded(null, false);
    } else {
      loadImage(getPayload().inAppContent.imageUrl);
    }
  }

  protected final void handleButtonClick (int sourceId) {
    if (sourceId == R.id.positive_action) {

      processButtonAction(getContext(), getPayload(), getPayload().inAppContent.button1);

    } else if (sourceId == R.id.negative_action) {

      processButtonAction(getContext(), getPayload(), getPayload().inAppContent.button2);
    }
  }

  @Override
  public void onClick (View view) {
    // The popup is closed before the button action runs, and dismissed is set first so no extra
    // DISMISS is reported.
    dismissed = true;
    popupWindow.dismiss();
    handleButtonClick(view.getId());
  }

  /**
   * Reports a DISMISS action with reason "Close" only when the popup closed without dismissed
   * being set.
   */
  final class DismissListener implements PopupWindow.OnDismissListener {
    final PopupNotification popup;

    DismissListener (PopupNotification popup) {
      this.popup = popup;
    }

    @Override
    public final void onDismiss () {
      if (!popup.dismissed) {
        popup.processButtonAction(popup.getContext(),
                                  new EngageNotificationAction(popup.getPayload(),
                                                               EngageNotificationActionType.DISMISS),
                                  "Close");
      }
    }
  }
}
