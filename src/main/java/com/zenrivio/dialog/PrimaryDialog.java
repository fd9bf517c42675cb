/*
 * Shows a dialog with an icon, title, message, OK button and close button, built on a plain Dialog
 * rather than an AlertDialog. onCreateDialog reads the PrimaryDialogItem from the arguments, fills
 * the views through setupViews and sets the content. On non-tablet devices it then resizes the
 * window to a fraction of the visible display frame. The OK and close buttons share one onClick,
 * so both report a positive click and dismiss.
 */
package com.zenrivio.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenrivio.framework.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

public class PrimaryDialog extends DialogFragment implements View.OnClickListener {
    ConfirmationListener listener;
    private static final String TAG = PrimaryDialog.class.getSimpleName();
    private TextView messageView;
    private TextView titleView;
    private PrimaryDialogItem item;
    private Dialog dialog;
    private TextView okButton;
    private ImageView closeButton;
    private View contentView;
    private ImageView iconView;

    public static PrimaryDialog newInstance(PrimaryDialogItem items, ConfirmationListener listener) {
        // The listener is kept per instance, so each PrimaryDialog reports to the listener passed
        // to its own newInstance call.
        PrimaryDialog frag = new PrimaryDialog();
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
        Log.d(TAG, "dialog called: ");
        dialog = new Dialog(getActivity());
        contentView = getActivity().getLayoutInflater().inflate(R.layout.primary_alert_full_screen_dialog, null);
        setupViews(contentView);
        // The title is set from the blank_string resource rather than left unset.
        dialog.setTitle(getResources().getString(R.string.blank_string));
        dialog.setContentView(contentView);
        // Only non-tablet devices are resized. Tablets keep the Dialog's default window size.
        if (null != getActivity() && !CommonPhoneUtils.isTablet(getActivity())) {
            Rect dp = new Rect();
            dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(dp);
            TypedValue value = new TypedValue();
            // The dialog_size dimen is read with resolveRefs true and used through getFloat, so it
            // must hold a float value.
            getActivity().getResources().getValue(R.dimen.dialog_size, value, true);
            float size = value.getFloat();
            // Both sides use the same fraction and the casts truncate, so a 1080x1920 frame with
            // size 0.9 gives a 972x1728 window.
            dialog.getWindow().setLayout((int) (dp.width() * size), (int) (dp.height() * size));
        }
        return dialog;
    }

    private void setupViews(View alertLayout) {
        iconView = alertLayout.findViewById(R.id.imagePrimaryDialog);
        if(item.getIconResId() != -1){
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(item.getIconResId());
        } else{
            iconView.setVisibility(View.GONE);
        }
        messageView = alertLayout.findViewById(R.id.contentTextPrimaryDialog);
        messageView.setText(item.getMessage());
        titleView = alertLayout.findViewById(R.id.dialog_title);
        titleView.setText(item.getTitle());

        if(item.getTextColor() != -1){
            messageView.setTextColor(item.getTextColor());
        }

        okButton = alertLayout.findViewById(R.id.okButtonPrimaryDialog);
        if(item.getButtonText() == null){
            // With null button text only the close button remains to notify the listener and
            // dismiss the dialog.
            okButton.setVisibility(View.INVISIBLE);
        }else{
            okButton.setText(item.getButtonText());
            okButton.setOnClickListener(this);
        }
        closeButton = alertLayout.findViewById(R.id.btn_close);
        // The close button uses the same handler as OK, so closing also calls
        // onPositiveButtonClick.
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The clicked view v is never checked, so the OK and close buttons produce exactly the
        // same callback.
        if (listener != null) {
            listener.onPositiveButtonClick();
        }
        dismiss();
    }
}
