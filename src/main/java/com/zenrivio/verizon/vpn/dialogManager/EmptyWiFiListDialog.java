/*
 * A one-button dialog fragment that shows a title, body text and button label taken from an
 * EmptyWiFiListDialogData in the fragment arguments. newInstance stores the data in the arguments
 * bundle and the listener in a static field. onCreateDialog reads the data back and binds it into
 * the inflated layout, and the button reports to the listener before dismissing.
 */
package com.zenrivio.verizon.vpn.dialogManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.dialog.ConfirmationListener;
import com.zenrivio.verizon.vpn.R;

public class EmptyWiFiListDialog extends DialogFragment {
    private static final String logTag = EmptyWiFiListDialog.class.getSimpleName();
    /**
     * Static, so the listener from the most recent newInstance call is the one every instance
     * notifies; it is kept outside the arguments bundle.
     */
    private static ConfirmationListener listener;
    private EmptyWiFiListDialogData data;

    public static EmptyWiFiListDialog newInstance(EmptyWiFiListDialogData data, ConfirmationListener listener) {
        EmptyWiFiListDialog.listener = listener;
        EmptyWiFiListDialog emptyWiFiListDialog = new EmptyWiFiListDialog();
        Bundle bundle = new Bundle();
        // The key must match the one read back in onCreateDialog.
        bundle.putParcelable("emptyWiFiListDialogData", data);
        emptyWiFiListDialog.setArguments(bundle);

        return emptyWiFiListDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, data stays null, so the dialog must be created through newInstance
        // for bindViews to have text to show.
        if (getArguments() != null) {
            data = getArguments().getParcelable("emptyWiFiListDialogData");
        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "protection details dialog called");
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because AlertDialog supplies its own container through
        // setView.
        View view = inflater.inflate(R.layout.empty_wifi_list_dialog, null);
        bindViews(view);
        builder.setView(view);

        return builder.create();
    }

    private void bindViews(View view){
        TextView emptyWiFiListDialogTitle = view.findViewById(R.id.emptyWiFiListDialogTitle);
        emptyWiFiListDialogTitle.setText(data.getTitle());
        TextView emptyWiFiListDialogContent = view.findViewById(R.id.emptyWiFiListDialogContent);
        emptyWiFiListDialogContent.setText(data.getContent());
        Button emptyWiFiListDialogButtonText = view.findViewById(R.id.emptyWiFiListDialogButtonText);
        emptyWiFiListDialogButtonText.setText(data.getButtonText());
        emptyWiFiListDialogButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss; with a null listener the click only
                // dismisses.
                if (listener != null)
                    listener.onPositiveButtonClick();
                dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity result closes the dialog, whatever the request or result code.
        dismiss();
    }
}
