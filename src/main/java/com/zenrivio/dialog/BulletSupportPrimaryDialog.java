package com.zenrivio.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.zenrivio.framework.resources.R;

/**
 * A primary dialog whose message is followed by a bulleted list (the item's string array).
 */
public class BulletSupportPrimaryDialog extends PrimaryDialog {

    public static BulletSupportPrimaryDialog newInstance(PrimaryDialogItem item, ConfirmationListener listener) {
        // The base puts the item in the arguments; the listener is kept by this instance.
        Bundle args = PrimaryDialog.newInstance(item, listener).getArguments();
        args.putInt("bullet_items", item.getBulletItemsResId());
        BulletSupportPrimaryDialog frag = new BulletSupportPrimaryDialog();
        frag.listener = listener;
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        int items = getArguments() == null ? 0 : getArguments().getInt("bullet_items");
        TextView message = dialog.findViewById(R.id.contentTextPrimaryDialog);
        if (items != 0 && message != null) {
            StringBuilder text = new StringBuilder(message.getText());
            for (String bullet : getResources().getStringArray(items)) {
                text.append("\n\u2022 ").append(bullet);
            }
            message.setText(text);
        }
        return dialog;
    }
}
