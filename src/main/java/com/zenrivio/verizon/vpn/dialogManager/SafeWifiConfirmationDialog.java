/*
 * Two-button confirmation dialog fragment whose text comes from a SafeWifiConfirmationDialogData
 * in the arguments and whose clicks go to the target fragment. newInstance does not store the
 * listener. Instead, onCreate casts getTargetFragment to ConfirmationListener2, so the caller must
 * set a target fragment implementing that interface before showing the dialog. Each button calls
 * its own listener method and then dismisses.
 */
package com.zenrivio.verizon.vpn.dialogManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.dialog.ConfirmationListener2;
import com.zenrivio.verizon.vpn.R;

public class SafeWifiConfirmationDialog extends DialogFragment {
    private static final String logTag = SafeWifiConfirmationDialog.class.getSimpleName();
    private SafeWifiConfirmationDialogData data;
    /**
     * Held per instance and set in onCreate, so it is taken again from the target fragment
     * whenever this fragment is recreated.
     */
    private ConfirmationListener2 listener;


    public static SafeWifiConfirmationDialog newInstance(SafeWifiConfirmationDialogData safeWifiConfirmationDialogData) {
        SafeWifiConfirmationDialog safeWifiConfirmationDialog = new SafeWifiConfirmationDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("safeWifiConfirmationDialog", safeWifiConfirmationDialogData);
        safeWifiConfirmationDialog.setArguments(bundle);
        return safeWifiConfirmationDialog;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the target does not implement
        // ConfirmationListener2; a null target gives a null listener, and the buttons then only
        // dismiss.
        listener=(ConfirmationListener2)getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            data = getArguments().getParcelable("safeWifiConfirmationDialog");
        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "dialog called: ");
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.safe_wifi_two_cta_alert_dialog, null);
        bindViews(view);
        builder.setView(view);
        return builder.create();
    }

    private void bindViews(View view) {
        TextView contentDialogText = view.findViewById(R.id.contentDialogText);
        contentDialogText.setText(data.getContent());
        TextView primaryDialogButton = view.findViewById(R.id.primaryDialogButton);
        primaryDialogButton.setText(data.getPrimaryButtonText());
        primaryDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onPrimaryButtonClick();
                dismiss();
            }
        });

        TextView secondaryDialogButton = view.findViewById(R.id.secondaryDialogButton);
        // Forced visible whatever the layout's default, so both actions are always shown.
        secondaryDialogButton.setVisibility(View.VISIBLE);
        secondaryDialogButton.setText(data.getSecondaryButtonText());
        secondaryDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onSecondaryButtonClick();
                    dismiss();
                }
            });
    }

    @Override
    public void dismiss() {
        // Dismissing is skipped once the fragment has no activity, so a click arriving after
        // detach does nothing beyond the listener call.
        if (getActivity() != null)
            super.dismiss();
    }
}
