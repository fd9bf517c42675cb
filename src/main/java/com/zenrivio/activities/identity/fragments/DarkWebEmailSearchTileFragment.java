/*
 * Dark web email search tile on the identity home screen. bindView shows a description and a
 * status dot, which shows the enabled indicator only when the stored email status is 2. takeAction
 * logs the selection and then branches on the same stored status: 2 opens the overview, 5 shows an
 * error dialog, and 6 restarts enrollment. The error dialog is built once and cached in
 * alertDialog. Its OK button calls back into this fragment's onClick, which dismisses the dialog,
 * clears the cache and opens the dashboard. Any other status does nothing beyond the superclass
 * action.
 */
package com.zenrivio.activities.identity.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.fragment.toolkit.FeatureStatus;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.verizon.view.VZWTextView;
import com.zenrivio.widget.ImageView;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class DarkWebEmailSearchTileFragment extends TileFeatureFragment
        implements DialogInterface.OnClickListener {
    public static final String TAG = DarkWebEmailSearchTileFragment.class.getSimpleName();

    /**
     * null means no dialog has been built. dismissDialog2 sets it back to null, so the next
     * showDialog2 builds a new dialog with fresh text.
     */
    private AlertDialogCompat alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public CharSequence getTileTitle(Context context) {
        return getString(R.string.dwm_email_search);
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.ic_dark_web_mail;
    }

    @Override
    public String getFeatureUri(Context context) {
        return null;
    }

    @Override
    public String getTargetIntent(Context context) {
        return null;
    }

    @Override
    protected void bindView(View view, FeatureStatus.Status holder) {
        super.bindView(view, holder);
        VZWTextView desc = view.findViewById(R.id.tile_desc);
        desc.setText(R.string.dwm_email_search_desc);
        desc.setVisibility(View.VISIBLE);

        com.zenrivio.widget.ImageView icon = (com.zenrivio.widget.ImageView)
                view.findViewById(R.id.title_status_icon);
        icon.setVisibility(View.VISIBLE);

        // This is the same stored value that takeAction reads. Any value other than 2, including 5
        // and 6, shows the disabled indicator.
        int otpStatus = IdentityStorage.getInstance(getActivity()).getDwmEmailStatus();
        if (otpStatus == 2) {
            icon.setImageResource(R.drawable.feature_enabled_indicator);
        } else {
            icon.setImageResource(R.drawable.feature_disabled_indicator);
        }
    }

    @Override
    public boolean takeAction() {
        logFeatureSelected();
        // 2: open overview, 5: show error, 6: restart enrollment
        int otpStatus = IdentityStorage.getInstance(getActivity()).getDwmEmailStatus();
        // Statuses other than 2, 5 and 6 fall through with no action. The superclass takeAction
        // still runs, and its result is returned in every case.
        switch (otpStatus) {
            case 2:
                startOverview();
                break;
            case 5:
                showError();
                break;
            case 6:
                startEnrollFlow();
                break;
        }
        return super.takeAction();
    }

    /**
     * SINGLE_TOP reuses the enroll screen if it is already on top. The extras mark the start as
     * coming from OTP verification and set the last trigger action to the change-email flow
     * string.
     */
    private void startEnrollFlow() {
        Intent intent = QuaveVexIntents.IDENTITY_ENROLL_ACTIVITY.getIntentObj(getContext());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("isFromOTPVerification", true);
        intent.putExtra(getString(R.string.last_trigger_action), getString(R.string.otp_verification_change_email_flow));
        startActivity(intent);
    }

    private void startOverview() {
        Intent intent = QuaveVexIntents.IDENTITY_OVERVIEW_ACTIVITY
                .getIntentObj(getActivity().getApplicationContext());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void logFeatureSelected() {
        AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.DWM_FEATURE_SELECTED,
                null, null, "Identity_Enrollment_IDTP_Home_Screen");
    }

    /**
     * Title, message and listener only take effect when the dialog is built. If a dialog is
     * already cached, it is shown again with its old text. The dialog cannot be cancelled, so OK
     * is its only way out.
     */
    public void showDialog2(final String title, final String message,
                            DialogInterface.OnClickListener l) {
        if (null == alertDialog) {
            AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(
                    getActivity());
            builder.setMessage(message).setTitle(title)
                    .setButton(android.R.string.ok, 1,
                            l)
                    .setCancelable(false);
            alertDialog = builder.create();
        }

        // The isShowing check keeps repeated error taps from stacking the same dialog twice.
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    public void dismissDialog2() {
        if (null != alertDialog) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public boolean showEmptyView() {
        return false;
    }

    @Override
    public int getTileTipIcon(Context context) {
        return 0;
    }

    @Override
    public FeatureCategory getFeatureCategory() {
        return null;
    }

    private void showError() {
        // Passing this as the listener routes the OK press into onClick.
        showDialog2(getString(R.string.app_name), getString(R.string.something_went_wrong), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismissDialog2();
        openDashboard();
    }

    private void openDashboard() {
        startActivity(IntentFactory.createIntent(getActivity().getApplicationContext(),
                "mcafee.vzwmms.intent.action.dashboard").setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }
}
