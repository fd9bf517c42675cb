/*
 * Provides the saved-network selection pane, whose ll_info area opens a help dialog. onCreateView
 * wires the click listener after the base class returns a view. The dialog is built on the first
 * click and stored in helpDialog. Later clicks show the same dialog again, and its close controls
 * dismiss it through that field.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.utils.HtmlUtils;
import com.quavevex.suite.R;

public class SelectSavedNetworkFragment extends SubPaneFragment implements View.OnClickListener {

    private static final String logTag
            = SelectSavedNetworkFragment.class.getSimpleName();
    Dialog pendingDialog = null;
    /**
     * Built lazily by showHelpDialog and kept for the fragment's lifetime; the dismiss listeners
     * read this field, so it must be set before the dialog is shown.
     */
    Dialog helpDialog = null;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Picks the layout resource for this pane.
        mAttrLayout = R.layout.select_saved_wifi_networks;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // When the base class returns no view, binding is skipped and null is passed on.
        if (view != null) {
            bindViews(view);
        }
        return view;
    }

    private void bindViews(View view) {
        LinearLayout helpIconLayout = view.findViewById(R.id.ll_info);
        ImageView helpIcon = view.findViewById(R.id.help_icon);

        // A layout without ll_info gets no help listener, and help cannot be opened.
        if (helpIconLayout != null) {
            helpIconLayout.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Only ll_info is handled; clicks from any other view are ignored.
        switch (v.getId()) {

            case R.id.ll_info: {
                Logger.debug(logTag, "Help icon clicked");
                onHelpClicked();
            }
        }
    }

    private void onHelpClicked() {
        showHelpDialog();
    }

    protected void showHelpDialog() {
        // The whole build runs once; later calls skip straight to show().
        if (helpDialog == null) {
            final Dialog dialog = new Dialog(getContext());

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.manage_wifi_networks_help_dialog, null);

            // The dialog title uses the blank_string resource; the visible heading is set on the
            // layout's own TextView below.
            dialog.setTitle(getResources().getString(R.string.blank_string));
            dialog.setContentView(view);
            view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            String helpDetailText = getString(R.string.help_dialog_text_manage_networks_detail);

            View appLabel = view.findViewById(R.id.manageWiFiNetworksTitle);
            // instanceof is already false for null, so only a real TextView is given text.
            if (appLabel != null && appLabel instanceof TextView) {
                ((TextView) appLabel).setText(R.string.dialog_title_manage_networks);
                ((TextView) appLabel).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            }

            View helpText = view.findViewById(R.id.manageWiFiNetworksDetailText);
            if (helpText != null && helpText instanceof TextView) {
				((TextView) helpText).setText(HtmlUtils.fromHtml(helpDetailText));
                ((TextView) helpText).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            }

            ((TextView) view.findViewById(R.id.gotIt))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing keeps the dialog object cached, so the next help click
                            // shows it again without rebuilding.
                            helpDialog.dismiss();
                        }
                    });

            ((ImageView) view.findViewById(R.id.closeImage))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            helpDialog.dismiss();
                        }
                    });

            // On tablets the window wraps its content. On phones it takes 99% of the visible
            // display frame, truncated to int: a 1080x2000 frame gives 1069x1980.
            if (getResources().getBoolean(R.bool.isTablet)) {
                Rect displayRect = new Rect();
                Window window = dialog.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRect);
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                Rect displayRect = new Rect();
                Window window = dialog.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRect);
                window.setLayout(
                        (int) (displayRect.width() * .99f),
                        (int) (displayRect.height() * .99f));
            }

            // Assigned before show() so the dismiss listeners above find a non-null field.
            helpDialog = dialog;

            helpDialog.getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);

            // Keep the dialog open on touches outside of it
            helpDialog.setCanceledOnTouchOutside(false);

        }
            // Runs on every call, whether the dialog was just built or reused.
            helpDialog.show();

    }

}
