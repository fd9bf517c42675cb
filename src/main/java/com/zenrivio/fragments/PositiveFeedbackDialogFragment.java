package com.zenrivio.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.quavevex.suite.R;

/**
 * Follows a "like": asks the user to rate the app in the store, which opens at the app's page.
 */
public class PositiveFeedbackDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.positive_feedback_title)
                .setMessage(R.string.positive_feedback_message)
                .setPositiveButton(R.string.positive_feedback_rate, (dialog, which) -> openStore())
                .setNegativeButton(R.string.positive_feedback_not_now, null)
                .create();
    }

    private void openStore() {
        Intent store = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + requireContext().getPackageName()));
        try {
            startActivity(store);
        } catch (ActivityNotFoundException e) {
            // no store on this device
        }
    }
}
