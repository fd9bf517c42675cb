/*
 * Safe Wi-Fi settings explanation dialog built on the framework android.app.DialogFragment rather
 * than the androidx one. onCreateDialog inflates the layout and has bindViews build bulleted
 * explanation text and wire the close image and the got-it button. It then sizes the window by
 * device type. The bullet text lives in static fields that bindViews resets and addBulletPoint
 * reads, so addBulletPoint only works after bindViews has set them.
 */
package com.zenrivio.verizon.vpn.dialogManager;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.dialog.ConfirmationListener;
import com.zenrivio.verizon.vpn.R;
import com.zenrivio.verizon.view.FontLoader;
import com.ixsarix.utils.CommonPhoneUtils;

public class SafeWifiSettingDetailsDialog extends DialogFragment implements View.OnClickListener {
    private static final String logTag = SafeWifiSettingDetailsDialog.class.getSimpleName();
    /**
     * Static, so the listener from the latest newInstance call serves every instance.
     */
    private static ConfirmationListener listener;
    /**
     * Static and rebuilt on each bindViews call, so it is shared by every instance of this dialog.
     */
    private static SpannableStringBuilder explanationSpannable;
    private static String explanationText;

    public static SafeWifiSettingDetailsDialog newInstance(ConfirmationListener listener) {
        SafeWifiSettingDetailsDialog.listener = listener;
        return new SafeWifiSettingDetailsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "SafeWifi Setting Details Dialog called");
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A plain Dialog rather than an AlertDialog, so its window size is set directly below.
        Dialog builder = new Dialog(getActivity());
        View view = inflater.inflate(R.layout.safe_wifi_settings_details_dialog, null);
        bindViews(view);
        builder.setTitle(getResources().getString(R.string.blank_string));
        // Tablets wrap the content in both directions, while phones get nearly full width and full
        // height.
        if(getActivity() != null && CommonPhoneUtils.isTablet(getActivity())) {
            Rect displayRectangle = new Rect();
            Window window = builder.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            builder.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }else{
            Rect displayRectangle = new Rect();
            Window window = builder.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            // Width is 99% of the visible display frame, truncated: a 1080-pixel-wide frame gives
            // (int) 1069.2 = 1069.
            builder.getWindow().setLayout((int) (displayRectangle.width() * 0.99f), ViewGroup.LayoutParams.MATCH_PARENT);
        }
        builder.setContentView(view);
        return builder;
    }

    private void bindViews(View view){

        explanationText = getString(R.string.safe_wifi_settings_detailed_explained);
        explanationSpannable = new SpannableStringBuilder(explanationText);

        String firstPoint = getString(R.string.safe_wifi_settings_detailed_first_point);
        // Each point string must appear word for word inside the explanation text, because
        // addBulletPoint finds it with indexOf.
        addBulletPoint(firstPoint);
        String secondPoint = getString(R.string.safe_wifi_settings_detailed_second_point);
        addBulletPoint(secondPoint);

        TextView safeWifiPermissionExplainText = view.findViewById(R.id.safeWifiExplainContinueText);
        safeWifiPermissionExplainText.setText(explanationSpannable);

        View closeBtn = view.findViewById(R.id.safeWifiExplainCloseImage);
        closeBtn.setContentDescription(getActivity().getResources().getString(R.string.close_text));
        // The close image goes to this class's onClick, which checks the view id before
        // dismissing.
        closeBtn.setOnClickListener(this);

        Button safeWifiGotBtn = view.findViewById(R.id.gotIt);
        safeWifiGotBtn.setTypeface(FontLoader.getTypeface(getActivity(), getString(R.string.vsm_bold_font)));
        safeWifiGotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is notified before dismissal, and a null listener only dismisses.
                if (listener != null)
                    listener.onPositiveButtonClick();
                dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dismiss();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.safeWifiExplainCloseImage)
            dismiss();
    }

    /**
     * Attaches a black bullet with a 45-pixel gap to the single character where string first
     * occurs in explanationText; if the point starts at index 120, the span covers 120 to 121. If
     * string is absent, indexOf returns -1 and setSpan throws IndexOutOfBoundsException.
     */
    protected void addBulletPoint(String string) {
        BulletSpan bulletSpan = new BulletSpan(45,Color.BLACK);
        explanationSpannable.setSpan(bulletSpan, explanationText.indexOf(string),
                explanationText.indexOf(string)+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
