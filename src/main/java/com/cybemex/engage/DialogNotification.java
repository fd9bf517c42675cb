/*
 * Shows an in-app notification as a native Android AlertDialog titled and worded from the
 * payload's content, with up to two buttons wired to the shared button-action handling. When
 * canDisplay() refuses, the payload is written back to EnginePreferences so it can be shown later.
 * dismiss closes a visible dialog and reports a DISMISS action.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

final class DialogNotification extends BaseInAppNotification {

  private AlertDialog dialog;

  public DialogNotification (Activity activity, ForegroundInAppPayload event,
                             boolean sendDeliveryReceipt) {
    super(activity, event, sendDeliveryReceipt);
    new Handler(Looper.getMainLooper());
  }

  @Override
  public final void display () {
    hideKeyboard();

    final InAppContent content = getPayload().inAppContent;

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(),
                                                                     R.style.AlertDialogStyle);

    alertDialogBuilder.setTitle(content.title);
    alertDialogBuilder.setMessage(content.text);
    // The dialog is non-cancelable, so it can only close through one of its buttons, dismiss, or
    // the auto-dismiss scheduled after showing.
    alertDialogBuilder.setCancelable(false);

    // Each button is added only when its content is present, so a payload with neither button
    // yields a dialog with no buttons at all.
    if (content.button1 != null) {
      alertDialogBuilder
          .setPositiveButton(content.button1.label, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick (DialogInterface dialog, int which) {
              processButtonAction(getContext(), getPayload(), content.button1);
            }
          });
    }

    if (content.button2 != null) {
      alertDialogBuilder
          .setNegativeButton(content.button2.label, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick (DialogInterface dialog, int which) {
              processButtonAction(getContext(), getPayload(), content.button2);
            }
          });
    }


    // The builder is only turned into a dialog when canDisplay() allows it; nothing is shown
    // otherwise.
    if (canDisplay()) {
      dialog = alertDialogBuilder.create();
      dialog.show();

      onNotificationDisplayed();
      scheduleAutoDismiss();
    } else {
      // Re-queues the payload through the application context so it stays pending instead of being
      // lost.
      EnginePreferences.getInstance(Engage.getAppContext()).addInAppNotification(getPayload());
    }
  }

  @Override
  public final void dismiss (String action) {
    // Guarded by isShowing so repeated calls, or calls before display created the dialog, do
    // nothing and report no action.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      processButtonAction(getContext(), new EngageNotificationAction(getPayload(),
                                                                     EngageNotificationActionType.DISMISS,
                                                                     "Close"),
                          action);
    }
  }

  @Override
  protected final int getLayoutId () {
    // No layout resource is used, because display builds the dialog from AlertDialog.Builder
    // instead of inflating a view.
    return 0;
  }
}
