/*
 * Builds an alert dialog from the app_feedback_dialog layout, which holds a like image and a
 * dislike image. Tapping either image shows the matching positive or negative feedback dialog
 * fragment and then dismisses this dialog.
 */
package com.zenrivio.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.zenrivio.widget.ImageView;
import com.quavevex.suite.R;

public class AppFeedBackDialogFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with no parent because it joins the dialog only through
        // builder.setView below.
        View feedbackView = inflater.inflate(R.layout.app_feedback_dialog, null);
        // The listeners are attached before the view goes to the builder, so both images respond
        // as soon as the dialog is created.
        setupFeedbackButtons(feedbackView);
        builder.setView(feedbackView);
        return builder.create();
    }

    private void setupFeedbackButtons(View view)
    {
        ImageView dislikeAppImage = view.findViewById(R.id.dislikeAppImage);
        ImageView likeAppImage = view.findViewById(R.id.likeAppImage);

        dislikeAppImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The next dialog is shown through getFragmentManager before dismiss runs, and its
                // tag comes from a string resource.
                new NegativeFeedbackDialogFragment().show(getFragmentManager(), getString(R.string.negative_feedback_dialog));
                dismiss();
            }
        });

        likeAppImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new PositiveFeedbackDialogFragment().show(getFragmentManager(), getString(R.string.positive_feedback_dialog));
                dismiss();
            }
        });
    }
}
