/*
 * Shows a short branded notice as a custom toast along the bottom of the screen, then closes at
 * once, so the activity never shows its own screen. The notice text is built from a string
 * resource with the product name filled in.
 */
package com.zenrivio.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.branding.ProductStrings;
import com.zenrivio.sa.resources.R;

@Deprecated
public class BrowserToastNotification extends BaseActivity {

    public BrowserToastNotification() {
        super(2147483622);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();

        final LayoutInflater inflater = getLayoutInflater();
        final View layout =
                inflater.inflate(
                        R.layout.sa_browser_toast_layout,
                        (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = layout.findViewById(R.id.text);
        // The product name, looked up by the "product_name" key, fills the placeholder in the
        // notification string.
        text.setText(getString(R.string.sa_browser_notification, ProductStrings.getString(this, "product_name")));

        MessageToast.ToastWrapper builder = new MessageToast.SystemToast(new Toast(context));
        // Spans the full width at the bottom, raised 8 pixels, with no sideways offset.
        builder.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 8);
        builder.setDuration(Toast.LENGTH_SHORT);
        builder.setView(layout);
        builder.show();

        // The toast was built on the application context, so it can stay on screen after this
        // activity closes.
        finish();
    }

}
