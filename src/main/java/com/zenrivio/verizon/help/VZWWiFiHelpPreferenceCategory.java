/*
 * Shows a Wi-Fi security help dialog when this preference category is clicked. The dialog is built
 * in code from a full-screen layout with a title, an intro message and one inflated row per entry
 * of a string array, and it is sized to the visible screen on non-tablets. Each row's text is
 * parsed as HTML, and the first occurrence of a fixed word is made bold. The current dialog is
 * kept in a field so that clicks can tell whether it is already open and the close buttons can
 * dismiss it.
 */
package com.zenrivio.verizon.help;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.mmssuite.SaHelpPreferenceCategory;
import com.zenrivio.preference.PreferenceManagerHelper;
import com.ixsarix.utils.CommonPhoneUtils;
import com.quavevex.suite.R;

public class VZWWiFiHelpPreferenceCategory extends SaHelpPreferenceCategory {

    /**
     * Application context used for resources and strings; the dialog itself is built on
     * getContext().
     */
    private Context appContext =  null;
    /**
     * Current help dialog, replaced on each showHelpDialog call and read by onClick and
     * dismissListener.
     */
    private Dialog dialog2 = null;
    /**
     * Word searched for in each bullet's rendered text and made bold.
     */
    private String highlightText = "immediately";

    public VZWWiFiHelpPreferenceCategory(Context context) {
        super(context);
        appContext = context.getApplicationContext();
    }

    public VZWWiFiHelpPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context.getApplicationContext();
    }

    public VZWWiFiHelpPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context.getApplicationContext();
    }

    /**
     * Opens a dialog only when none exists or the last one is no longer showing, so repeated taps
     * never stack dialogs.
     */
    @Override
    protected void onClick() {
        if (dialog2 == null || !dialog2.isShowing()) {
            showHelpDialog(null);
        }
    }

    @Override
    protected void showHelpDialog(Bundle state) {
        if ((appContext == null) && (getContext() == null)) {
            return;
        }
        dialog2 = new Dialog(getContext());
        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View helpDialogView = layoutInflater.inflate(R.layout.bullet_alert_full_screen_dialog, null);

        dialog2.setTitle(appContext.getResources().getString(
                com.zenrivio.framework.resources.R.string.blank_string));
        // On phones the window is scaled from the visible display frame by a float dimension, e.g.
        // a 1080x1920 frame with scale 0.9 gives 972x1728.
        if (!CommonPhoneUtils.isTablet(appContext)) {
            Rect r = new Rect();
            dialog2.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            TypedValue typedValue = new TypedValue();
            appContext.getResources().getValue(R.dimen.dialog_size, typedValue, true);
            float dialogScale = typedValue.getFloat();
            dialog2.getWindow().setLayout((int) (r.width() * dialogScale),
                    (int) (r.height() * dialogScale));

        }
        dialog2.setContentView(helpDialogView);
        helpDialogView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

        TextView tv = helpDialogView.findViewById(com.zenrivio.framework.resources.R.id.dialog_title);
        tv.setText(appContext.getString(R.string.label_wifi_security));

        View contentText = helpDialogView.findViewById(R.id.contentTextPrimaryDialog);
        if (contentText != null && contentText instanceof TextView) {
            TextView txtView = (TextView) contentText;
            txtView.setText(appContext.getString(R.string.contextual_feature_wifi_security_msg));
            txtView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        }

        LinearLayout bulletContainer = helpDialogView.findViewById(R.id.bullet_container);
        bulletContainer.setVisibility(View.VISIBLE);

        String contextual_msg[] = appContext.getResources().getStringArray(R.array.contextual_feature_wifi_security_msg_items);
        // A null array is treated as zero rows, so the loop is skipped and the container stays
        // empty.
        int len = contextual_msg==null ? 0 : contextual_msg.length;
        for(int i=0;i<len;i++) {
            final LayoutInflater layoutInflater2 = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            final View helpDialogView2 = layoutInflater2.inflate(R.layout.bullet_alert_item_with_header, null);
            View bulletDotView = helpDialogView2.findViewById(R.id.bullet_pt_view);
            TextView tv1 = helpDialogView2.findViewById(R.id.message_text_header);
            TextView tv2 = helpDialogView2.findViewById(R.id.message_text_view);

            // Rows from index 2 onward lose the bullet dot and header and get 20 px top and 5 px
            // bottom padding; rows 0 and 1 keep the dot and take header1 and header2 in that
            // order.
            if (i > 1) {
                bulletDotView.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
                helpDialogView2.setPadding(0, 20, 0, 5);
            } else { //headers for first two items
                tv1.setText((i == 0) ? R.string.unsafe_wifi_item_header1
                        : R.string.unsafe_wifi_item_header2);
            }
            appendBulletText(tv2, contextual_msg[i]);
            bulletContainer.addView(helpDialogView2);
        }

        TextView txtButton = helpDialogView.findViewById(com.zenrivio.framework.resources.R.id.okButtonPrimaryDialog);
        txtButton.setText(appContext.getString(R.string.help_btn_label));
        // The text button and the close icon share one listener, so both dismiss the same dialog.
        txtButton.setOnClickListener(dismissListener);

        ImageView dismissBtnView = helpDialogView.findViewById(com.zenrivio.framework.resources.R.id.btn_close);
        dismissBtnView.setOnClickListener(dismissListener);

        dialog2.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);

        // Dismissal is reported back to this object, which must therefore implement the dialog's
        // dismiss listener.
        dialog2.setOnDismissListener(this);
        dialog2.setCanceledOnTouchOutside(false);

        // Saved state is restored only after the content views are inflated and filled, so the
        // restored view state lands on views that exist.
        if (state != null) {
            dialog2.onRestoreInstanceState(state);
        }
        PreferenceManagerHelper.register(getPreferenceManager(), this);

        dialog2.show();
    }

    /**
     * The null check covers a click that arrives before any dialog was created.
     */
    private View.OnClickListener dismissListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog2!= null){
                dialog2.dismiss();
            }
        }
    };

    /* Sets a bullet item's text as HTML, marking the highlight text. */
    void appendBulletText (TextView tv, String s) {
        SpannableStringBuilder ssb;

        // API 24 and later take the explicit legacy flag; older releases use the one-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
          ssb = new SpannableStringBuilder(Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY));
        } else {
          ssb = new SpannableStringBuilder(Html.fromHtml(s));
        }

        // The index is taken from the parsed text, so HTML tags do not shift it: "Act <b>now</b>
        // immediately" renders as "Act now immediately", giving start 8 and end 19.
        int startIndex = ssb.toString().indexOf(highlightText);
        int endIndex = startIndex + highlightText.length();

        // When the word is absent, indexOf returns -1 and no span is added.
        if (startIndex >= 0) { //highlight
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            ssb.setSpan(boldSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        tv.setText(ssb);
    }
}
