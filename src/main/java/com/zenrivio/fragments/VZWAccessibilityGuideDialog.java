/*
 * Shows a modal accessibility guide dialog from a fragment each time the fragment starts. The
 * dialog is built once from an inflated layout and cached in the dialog field, so later starts
 * show the same instance again. The host activity must implement OkButtonListener, because
 * onAttach casts it. The OK button dismisses the dialog and calls that listener. The close image
 * and a back-press cancel both dismiss it and finish the host activity, and onDestroy dismisses
 * the dialog and drops the cached reference.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.verizon.permissions.fragments.VZWPopUpFragment;
import com.quavevex.suite.R;

public class VZWAccessibilityGuideDialog extends BaseFragment {

    private static final String TAG = VZWPopUpFragment.class.getSimpleName();
    protected AlertDialogCompat.AlertDialogBuilder dialogBuilder = null;
    /**
     * Cached dialog: while null, the next createAndShowDialog builds a new one; once set, it is
     * shown again as it is.
     */
    protected Dialog dialog = null;

    /**
     * Implemented by the host activity to learn that the user confirmed the guide with the OK
     * button.
     */
    public interface OkButtonListener {
        void onOkClicked();
    }

    /**
     * Set in onAttach from the host activity and used by the OK click handler.
     */
    private VZWAccessibilityGuideDialog.OkButtonListener callback;

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen shows the cached dialog again.
        show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host activity that does not implement OkButtonListener makes this cast throw
        // ClassCastException when the fragment attaches.
        callback = (VZWAccessibilityGuideDialog.OkButtonListener) activity;
    }

    protected void show() {
        createAndShowDialog();

    }

    /**
     * Once dialog is null, calling this again does nothing.
     */
    protected void dismissDialog4() {
        if ((dialog != null)) {
            Logger.debug(TAG, "Dialog not null. Dismiss dialog");
            dialog.dismiss();
            // Clearing the reference makes a later createAndShowDialog build a fresh dialog.
            dialog = null;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissDialog4();
    }

    protected void createAndShowDialog() {

        // Only the first call, or a call after dismissDialog4, builds the dialog; any other call
        // goes straight to show().
        if (dialog == null) {
            AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(getContext());
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alertDialog = inflater.inflate(R.layout.accessibilty_guide_dialog, null);
            builder.setView(alertDialog);

            alertDialog.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

            String title = getString(R.string.app_name);

            TextView okButton = alertDialog.findViewById(R.id.okButton);

            TextView stepTwo = alertDialog.findViewById(R.id.accessibility_guide_step_2);
            // getText returns a CharSequence, so any styling in the string resource is kept.
            stepTwo.setText(getText(R.string.accessibility_guide_step_2));

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // dismiss leaves the dialog field set, so the next onStart shows this same
                    // dialog again before the host is told.
                    dialog.dismiss();
                    callback.onOkClicked();
                }
            });

            ImageView closeImage = alertDialog.findViewById(R.id.btn_close);
            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Closing the guide finishes the whole host activity, not just the dialog.
                    getActivity().finish();
                }
            });

            dialog = builder.create();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);

            // Tablets let the dialog wrap its content. Phones size it to 99% of the visible
            // display frame, so a 1080x2000 frame gives 1069x1980 after truncation to int.
            if (getResources().getBoolean(R.bool.isTablet)) {
                Rect rectangle = new Rect();
                Window window = dialog.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            } else {
                Rect rectangle = new Rect();
                Window window = dialog.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                int width = rectangle.width();
                int height = rectangle.height();
                dialog.getWindow().setLayout((int) (width * .99F), (int) (height * .99F));
            }

            // Touches outside the dialog are ignored, but the back key still cancels it, and
            // cancelling finishes the host activity just as the close button does.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialog.dismiss();
                    getActivity().finish();
                }
            });
        }
        // Shows either the dialog built just now or the cached one.
        dialog.show();

    }
}
