/*
 * Handles a close-button click on a full-screen in-app message. It removes the overlay and reports
 * a DELETED action labelled "Deleted" for the shown payload. It then sets firstInApp on the shared
 * in-app manager.
 */
package com.cybemex.engage;

import android.view.View;

final class CloseButtonListener implements View.OnClickListener {
    final FullScreenNotification fullScreenNotification;

    CloseButtonListener(FullScreenNotification fullScreenNotification) {
        this.fullScreenNotification = fullScreenNotification;
    }

    @Override
    public final void onClick(View view) {
        fullScreenNotification.removeOverlay();

        fullScreenNotification.processButtonAction(fullScreenNotification.getContext(),
            new EngageNotificationAction(fullScreenNotification.getPayload(), EngageNotificationActionType.DELETED),
            "Deleted");

        InAppNotificationManager.getInstance().firstInApp = true;
    }
}
