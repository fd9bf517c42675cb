/*
 * Shows a permission explanation as a custom alert dialog each time the fragment starts, and
 * removes it when the fragment is destroyed. onStart calls refreshUi, which calls
 * showPermissionDialog. On the first call, showPermissionDialog builds the dialog from intent
 * extras (title, description, before-scan flag) plus an overridable extra message, then caches it
 * in the dialog field; later calls only show it again. Both the OK button and the close icon
 * dismiss the dialog and call notifyPermissionAccepted, while cancelling the dialog finishes the
 * host activity. The class is abstract, so concrete subclasses supply the
 * DialogInterface.OnClickListener callback.
 */
package com.zenrivio.verizon.permissions.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.android.logging.Logger;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.StringFormatter;
import com.quavevex.suite.R;

public abstract class PermissionDialogFragment extends AbstractPermissionFragment
        implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener  {

    private static final String logTag = PermissionDialogFragment.class.getSimpleName();

    protected AlertDialogCompat.AlertDialogBuilder dialogBuilder = null;
    protected Dialog dialog = null;
    /**
     * Read once, when the instance is constructed; getDescription passes it as the only format
     * argument.
     */
    protected String userName = DataStorage.getInstance(getActivity()).getUserName();

    @Override
    public void onStart() {
        super.onStart();
        refreshUi();
    }

    @Override
    protected void refreshUi() {
        showPermissionDialog();
    }

    protected String getDescription() {
        // Formats the intent's description extra with userName as its single argument;
        // showPermissionDialog later parses the result as HTML.
        return StringFormatter.format(getActivity().getIntent().getStringExtra("description"), new String[]{userName});
    }

    protected String getTitle() {
        // Falls back to the default guide title only when the extra is absent; a present extra is
        // returned as is.
        if (!getActivity().getIntent().hasExtra("title")) {
            return getString(R.string.permission_guide_title);
        }
        return getActivity().getIntent().getStringExtra("title");
    }

    /**
     * Returns true when the extra is absent and otherwise its value, so only an explicit false
     * switches the OK button text to got_it.
     */
    protected boolean isBeforeScan() {
        if (!getActivity().getIntent().hasExtra("key_is_before_scan")) {
            return true;
        } else {
            return getActivity().getIntent().getBooleanExtra("key_is_before_scan", true);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Registered as the dialog's cancel listener in showPermissionDialog; outside touches are
        // disabled, so this runs only on other cancellations, and it closes the whole activity
        // rather than just the dialog.
        getActivity().finish();
    }

    protected void dismissPermissionDialog() {
        if (dialog != null) {
            Logger.debug(logTag, "Dialog not null. Dismiss dialog");
            dialog.dismiss();
            // Clearing the field makes the next showPermissionDialog call build a fresh dialog
            // instead of re-showing a dismissed one.
            dialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the fragment.
        dismissPermissionDialog();
    }

    protected void showPermissionDialog() {
        Logger.log("PermissionDialogFragment", "showDialogs()");
        // The dialog is built once per instance, or again after dismissPermissionDialog; later
        // onStart calls just show the cached dialog, so changed intent extras are not picked up.
        if (dialog == null) {
            Logger.log("PermissionDialogFragment", "mDialog is not null");
            AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(getContext());

            // layout and inflater
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = layoutInflater.inflate(R.layout.permission_needs_dialog, null);
            builder.setView(customView);
            customView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            //title
            TextView dialogTitle = customView.findViewById(R.id.dialog_title);
            dialogTitle.setText(getTitle());

            //description
            View viewMessageText = customView.findViewById(R.id.messageText);
            // The instanceof check also rejects null, so a layout without a TextView messageText
            // simply skips the description.
            if (null != viewMessageText && viewMessageText instanceof TextView) {
                // Joined with two HTML breaks and parsed by Html.fromHtml; with the default empty
                // getExtraMessage the text ends in two line breaks.
                String description = getDescription() + "<br><br>" + getExtraMessage();
                TextView messageText = (TextView) viewMessageText;
                messageText.setText(Html.fromHtml(description));
                messageText.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            }

            //buttons
            TextView okButton = customView.findViewById(R.id.okButton);

            if (!isBeforeScan()) {
                okButton.setText(R.string.got_it);
            }

            // The field is not cleared here, so a later onStart re-shows this same dialog object.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    notifyPermissionAccepted();
                }
            });

            ImageView btnClose = customView.findViewById(R.id.btn_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    notifyPermissionAccepted();
                }
            });

            dialog = builder.create();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
            // Outside touches are ignored, so the user must press a button or cancel the dialog,
            // which goes to onCancel.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(this);

        }
        dialog.show();
    }

    /**
     * Hook for subclasses; the default adds nothing after the two breaks.
     */
    protected String getExtraMessage() {
        return "";
    }
}
