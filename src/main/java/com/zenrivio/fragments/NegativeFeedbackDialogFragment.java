/*
 * Builds an AlertDialog from the negative_feedback_dialog layout, with cancel and send-feedback
 * buttons that both only dismiss the dialog.
 */
package com.zenrivio.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quavevex.suite.R;

public class NegativeFeedbackDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because setView on the builder attaches the view to the
        // dialog's own container afterwards.
        View root = inflater.inflate(R.layout.negative_feedback_dialog, null);

        bindButtons(root);

        builder.setView(root);
        return builder.create();
    }

    private void bindButtons(View root) {
        final TextView cancelButton = root.findViewById(R.id.cancelDialogButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        final TextView sendFeedbackButton = root.findViewById(R.id.sendFeedbackDialogButton);
        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
