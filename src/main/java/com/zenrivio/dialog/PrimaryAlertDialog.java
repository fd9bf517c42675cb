/*
 * Shows a single-button alert with an optional icon, a message and an optional text color, all
 * taken from a parcelable PrimaryDialogItem. newInstance stores the item under "single_cta_item"
 * and keeps the listener in a field. onCreateDialog reads the item back and inflates the layout,
 * and setupViews applies the item to the views. A click on the button calls onPositiveButtonClick,
 * when a listener is set, and then dismisses the dialog.
 */
package com.zenrivio.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.framework.resources.R;

public class PrimaryAlertDialog extends DialogFragment {
    private ConfirmationListener listener;
    private PrimaryDialogItem item;
    private static final String TAG = PrimaryAlertDialog.class.getSimpleName();

    public static PrimaryAlertDialog newInstance(PrimaryDialogItem items, ConfirmationListener listener) {
        // The listener is kept per instance, so each PrimaryAlertDialog reports to the listener
        // passed to its own newInstance call.
        PrimaryAlertDialog frag = new PrimaryAlertDialog();
        frag.listener = listener;
        Bundle args = new Bundle();
        args.putParcelable("single_cta_item", items);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.item = getArguments().getParcelable("single_cta_item");
        }
        // The debug line is written only when Logger reports that DEBUG is loggable for this tag.
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.d(TAG, "dialog called: ");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View alertLayout = getActivity().getLayoutInflater().inflate(R.layout.primary_alert_dialog, null);
        setupViews(alertLayout);
        builder.setView(alertLayout);
        return builder.create();
    }

    private void setupViews(View alertLayout) {
        ImageView imagePrimaryDialog = alertLayout.findViewById(R.id.imagePrimaryDialog);
        // An icon id of -1 hides the image with GONE, so it takes no space, and any other value is
        // loaded as a drawable resource.
        if(item.getIconResId() != -1){
            imagePrimaryDialog.setVisibility(View.VISIBLE);
            imagePrimaryDialog.setImageResource(item.getIconResId());
        }
        else{
            imagePrimaryDialog.setVisibility(View.GONE);
        }
        TextView contentTextPrimaryDialog = alertLayout.findViewById(R.id.contentTextPrimaryDialog);
        contentTextPrimaryDialog.setText(item.getMessage());

        // A color of -1 keeps the layout's text color. Because -1 as an ARGB int is 0xFFFFFFFF,
        // opaque white cannot be applied through this check.
        if(item.getTextColor() != -1){
            contentTextPrimaryDialog.setTextColor(item.getTextColor());
        }

        TextView okButtonPrimaryDialog = alertLayout.findViewById(R.id.okButtonPrimaryDialog);
        // With null button text the button stays INVISIBLE and still keeps its space, and no click
        // listener is attached. The dialog then has no view that calls the listener.
        if(item.getButtonText() == null){
            okButtonPrimaryDialog.setVisibility(View.INVISIBLE);
        }else{
            okButtonPrimaryDialog.setText(item.getButtonText());
            okButtonPrimaryDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPositiveButtonClick();
                    }
                    dismiss();
                }
            });
        }
    }
}
