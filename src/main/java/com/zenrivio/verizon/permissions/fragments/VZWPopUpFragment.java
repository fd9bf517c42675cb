/*
 * Shows a one-button message pop-up configured entirely by the host activity's intent, and
 * finishes that activity when the user leaves it. onStart calls loadExtrasAndShow, which reads
 * whether the description is a CharSequence and then calls showPopUpDialog. showPopUpDialog builds
 * the dialog once through createDialog, makes it non-cancellable, caches it in the dialog field
 * and shows it. The getters supply the title, description and button text, with fallbacks for
 * absent extras, and onDestroy dismisses the cached dialog.
 */
package com.zenrivio.verizon.permissions.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.ixsarix.utils.CommonPhoneUtils;
import com.quavevex.suite.R;

public class VZWPopUpFragment extends BaseFragment implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    private static final String logTag = VZWPopUpFragment.class.getSimpleName();

    /**
     * Static, so the value is shared by every instance; it is written only when the intent carries
     * the extra, so an instance whose intent lacks it sees whatever an earlier instance set.
     */
    public static boolean descriptionIsCharSequence = false;

    protected AlertDialogCompat.AlertDialogBuilder dialogBuilder = null;
    protected Dialog dialog = null;

    @Override
    public void onStart() {
        super.onStart();
        loadExtrasAndShow();
    }

    protected void loadExtrasAndShow() {
        // Must run before showPopUpDialog, because createDialog chooses the description getter
        // from this flag.
        if(getActivity().getIntent().hasExtra("pop_up_des_is_char_Seq")){
            descriptionIsCharSequence = getActivity().getIntent().getBooleanExtra("pop_up_des_is_char_Seq", false);
        }
        showPopUpDialog();
    }

    protected String getDescription() {
        if (!getActivity().getIntent().hasExtra("pop_up_description")) {
            return "";
        }
        return getActivity().getIntent().getStringExtra("pop_up_description");
    }

    /**
     * Read with getCharSequenceExtra so styled text passed as the description keeps its spans.
     */
    protected CharSequence getDescriptionCharSequence() {
        if (!getActivity().getIntent().hasExtra("pop_up_description")) {
            return "";
        }
        return getActivity().getIntent().getCharSequenceExtra("pop_up_description");
    }

    protected String getTitle() {
        if (!getActivity().getIntent().hasExtra("pop_up_title")) {
            return "";
        }
        return getActivity().getIntent().getStringExtra("pop_up_title");
    }

    /**
     * Missing extras give an empty title and description, but the standard ok string for the
     * button.
     */
    protected String getButtonText() {
        if (!getActivity().getIntent().hasExtra("pop_up_button_text")) {
            return getString(R.string.ok);
        }
        return getActivity().getIntent().getStringExtra("pop_up_button_text");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        getActivity().finish();
    }

    protected void dismissPopUpDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Nulling the field lets a later showPopUpDialog build a new dialog.
            dialog = null;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        dismissPopUpDialog();
    }

    protected void showPopUpDialog() {
        // Built once and re-shown on each onStart, so title, text and button extras are read only
        // at the first build, although the flag is re-read each time.
        if (dialog == null) {
            dialog = createDialog();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
            dialog.setCanceledOnTouchOutside(false);
            // Neither outside touches nor the back key close it, so the only exits are the two
            // buttons, which also finish the activity.
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    private Dialog createDialog() {

        // A plain Dialog rather than the compat builder; its title comes from a resource string
        // and the inflated layout becomes its content.
        Dialog dialog = new Dialog(getContext());

        // layout and inflater
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.permission_needs_dialog, null);
        dialog.setTitle(getResources().getString(R.string.blank_string));
        dialog.setContentView(customView);

        customView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        //description
        View viewMessageText = customView.findViewById(R.id.messageText);
        // instanceof is false for null, so a layout without a TextView messageText skips the
        // description.
        if (viewMessageText instanceof TextView) {
            if(descriptionIsCharSequence) {
                ((TextView) viewMessageText).setText(getDescriptionCharSequence());
            } else {
                ((TextView) viewMessageText).setText(getDescription());
            }
            ((TextView) viewMessageText).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        }

        //title
        TextView dialogTitle = customView.findViewById(R.id.dialog_title);
        dialogTitle.setText(getTitle());

        //buttons
        TextView okButton = customView.findViewById(R.id.okButton);
        okButton.setText(getButtonText());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Qualified so it names the field set by showPopUpDialog rather than
                // createDialog's local of the same name; both hold the same object once
                // createDialog returns.
                VZWPopUpFragment.this.dialog.dismiss();
                getActivity().finish();
            }
        });

        ImageView btnClose = customView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VZWPopUpFragment.this.dialog.dismiss();
                getActivity().finish();
            }
        });

        // Tablets, and the case with no activity, keep the window at WRAP_CONTENT (-2) in both
        // dimensions; phones get 99% of the decor view's visible display frame.
        if (getActivity() == null || CommonPhoneUtils.isTablet(getActivity())) {
            Rect dspRect = new Rect();
            dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(dspRect);

            TypedValue outValue = new TypedValue();
            getActivity().getResources().getValue(R.dimen.dialog_size, outValue, true);

            dialog.getWindow().setLayout(-2, -2);
        } else {
            Rect dspRect = new Rect();
            dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(dspRect);

            TypedValue outValue = new TypedValue();
            getActivity().getResources().getValue(R.dimen.dialog_size, outValue, true);

            // For example, a 1080 by 2000 visible frame gives 1069 by 1980 once the float products
            // are truncated to int.
            dialog.getWindow().setLayout((int) (dspRect.width() * .99f), (int) (dspRect.height() * .99f));
        }


        return dialog;
    }

    /**
     * Required by DialogInterface.OnClickListener; it does nothing because the buttons use their
     * own view click listeners.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
