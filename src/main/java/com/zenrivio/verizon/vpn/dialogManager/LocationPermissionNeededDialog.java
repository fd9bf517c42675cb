/*
 * Dialog fragment that explains a location permission request. It shows a title, details,
 * sub-details and permission text from a LocationPermissionNeededDialogData, with a bold confirm
 * button and a close image. newInstance puts the data in the arguments bundle and the listener in
 * a static field, and onCreateDialog restores the data and binds it into the inflated layout. The
 * confirm button notifies the listener and then dismisses, while the close image only dismisses.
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
import com.zenrivio.verizon.view.FontLoader;

public class LocationPermissionNeededDialog extends DialogFragment {
    private static final String logTag = LocationPermissionNeededDialog.class.getSimpleName();
    /**
     * Static, so every instance notifies the listener passed to the most recent newInstance call.
     */
    private static ConfirmationListener listener;
    private LocationPermissionNeededDialogData data;

    public static LocationPermissionNeededDialog newInstance(LocationPermissionNeededDialogData data, ConfirmationListener listener) {
        LocationPermissionNeededDialog.listener = listener;
        LocationPermissionNeededDialog locationPermissionNeededDialog = new LocationPermissionNeededDialog();
        Bundle bundle = new Bundle();
        // The key must be spelled exactly as onCreateDialog reads it; changing one without the
        // other leaves data null.
        bundle.putParcelable("protectionDetaislDialogData", data);
        locationPermissionNeededDialog.setArguments(bundle);

        return locationPermissionNeededDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            data = getArguments().getParcelable("protectionDetaislDialogData");
        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "protection details dialog called");
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Every id looked up in bindViews must exist in this layout, or findViewById returns null
        // and the following setText throws.
        View view = inflater.inflate(R.layout.protection_details_dialog, null);
        bindViews(view);
        builder.setView(view);

        return builder.create();
    }

    private void bindViews(View view){
        TextView locationNeededTitle = view.findViewById(R.id.locationNeededTitle);
        locationNeededTitle.setText(data.getTitle());
        TextView locationNeededDetails = view.findViewById(R.id.locationNeededDetails);
        locationNeededDetails.setText(data.getDetails());
        TextView locationNeededSubDetails = view.findViewById(R.id.locationNeededSubDetails);
        locationNeededSubDetails.setText(data.getSubDetails());
        TextView locationNeededProvidePermissionText = view.findViewById(R.id.locationNeededProvidePermissionText);
        locationNeededProvidePermissionText.setText(data.getPermissionText());
        Button locationPermissionGotItBtn = view.findViewById(R.id.locationPermissionGotItButton);
        // The button font is loaded by the name held in the vsm_bold_font string resource.
        locationPermissionGotItBtn.setTypeface(FontLoader.getTypeface(getActivity(), getString(R.string.vsm_bold_font)));
        locationPermissionGotItBtn.setText(data.getButtonText());
        locationPermissionGotItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is notified before the dialog closes; a null listener just closes
                // it.
                if (listener != null)
                    listener.onPositiveButtonClick();
                dismiss();
            }
        });

        View closeBtn = view.findViewById(R.id.locationNeededExplainCloseImage);
        // Gives the image-only close control a spoken label for accessibility services.
        closeBtn.setContentDescription(getActivity().getResources().getString(R.string.close_text));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing calls no listener method, so the caller gets no callback for this path.
                dismiss();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity result closes the dialog, whatever the codes.
        dismiss();
    }
}
