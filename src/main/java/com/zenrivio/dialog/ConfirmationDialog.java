/*
 * Shows a two-button confirmation popup that is built from a parcelable data object. newInstance
 * puts the data in the argument bundle and keeps the listener in a field. onCreateDialog reads the
 * data back, inflates the two-button layout and lets setupViews fill the title, message and both
 * buttons. Each button notifies the listener, when there is one, and then dismisses the dialog.
 */
package com.zenrivio.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenrivio.framework.resources.R;

public class ConfirmationDialog extends DialogFragment {
    private ConfirmationListener2 listener;
    private ConfirmationDialogData data;
    private static final String TAG = ConfirmationDialog.class.getSimpleName();

    public static ConfirmationDialog newInstance(ConfirmationDialogData data, ConfirmationListener2 listener2) {
        // The listener is kept in an instance field, not in the bundle. So each ConfirmationDialog
        // reports to the listener passed to its own newInstance call.
        ConfirmationDialog frag = new ConfirmationDialog();
        frag.listener = listener2;
        Bundle args = new Bundle();
        args.putParcelable("confirmationDialogData", data);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The data must be read here, before setupViews runs, because setupViews dereferences
            // data with no null check.
            this.data = getArguments().getParcelable("confirmationDialogData");
        }
        Log.d(TAG, "dialog called: ");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View alertLayout = getActivity().getLayoutInflater().inflate(R.layout.primary_two_cta_alert_dialog, null);
        setupViews(alertLayout);
        builder.setView(alertLayout);
        return builder.create();
    }

    private void setupViews(View alertLayout) {
        TextView popUptitle = alertLayout.findViewById(R.id.popUptitle);
        // A title equal to "" leaves the layout's own title text in place, and the equals call
        // needs getTitle to be non-null.
        if (!data.getTitle().equals("")) {
            // Html.fromHtml renders markup in the title and message, so a title of "<b>Delete</b>"
            // is shown in bold, while button labels are set as plain text.
            popUptitle.setText(Html.fromHtml(data.getTitle()));
        }
        TextView contentDialogText = alertLayout.findViewById(R.id.contentDialogText);
        contentDialogText.setText(Html.fromHtml(data.getMessage()));
        TextView primaryDialogButton = alertLayout.findViewById(R.id.primaryDialogButton);
        primaryDialogButton.setText(data.getPrimaryButtonText());
        primaryDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onPrimaryButtonClick();
                // The callback runs before dismiss, so the listener acts while the dialog is still
                // showing.
                dismiss();
            }
        });

        TextView secondaryDialogButton = alertLayout.findViewById(R.id.secondaryDialogButton);
        // The secondary button is made visible here whatever visibility the layout gives it.
        secondaryDialogButton.setVisibility(View.VISIBLE);
        secondaryDialogButton.setText(data.getSecondaryButtonText());
        secondaryDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSecondaryButtonClick();
                dismiss();
            }
        });
    }
}
