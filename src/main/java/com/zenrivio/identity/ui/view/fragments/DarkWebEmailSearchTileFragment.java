/*
 * Presents a dashboard tile for email search and routes a tap according to the email search state
 * kept by DwsStateManager. bindView fills in the tile's description text. takeAction reads the
 * state and does one of three things: it opens the identity overview screen, opens OTP
 * verification after recording the OTP target and flow, or shows an error dialog. The error dialog
 * is held in the dialog field, and its OK button calls back into onClick, which dismisses it and
 * opens the dashboard.
 */
package com.zenrivio.identity.ui.view.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileBinding;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.identity.R;
import com.zenrivio.identity.core.state.DwsStateManager;
import com.zenrivio.identity.data.repository.OTPFlow;
import com.zenrivio.verizon.view.VZWTextView;
import com.ixsarix.utils.QuaveVexIntents;

public class DarkWebEmailSearchTileFragment extends TileFeatureFragment implements
        DialogInterface.OnClickListener {

    /**
     * Created lazily by showDialog and cleared by dismissDialog, so one dialog instance is reused
     * between those calls.
     */
    private AppAlertDialog dialog;
    public static final String logTag = DarkWebEmailSearchTileFragment.class.getSimpleName() ;

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void bindView(View view, TileBinding.Params params) {
        super.bindView(view, params);

        // The tile layout must contain R.id.tile_desc; the description text is set on it and the
        // view is forced visible.
        final VZWTextView tileDesc = view.findViewById(R.id.tile_desc);
        tileDesc.setText(R.string.dwm_email_search_desc);
        tileDesc.setVisibility(View.VISIBLE);
    }

    @Override
    public FeatureCategory getFeatureCategory() {
        return null;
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
    public CharSequence getTileTitle(Context context) {
        return getString(R.string.dwm_email_search);
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.ic_dark_web_mail;
    }

    @Override
    public boolean showEmptyView() {
        return false;
    }

    @Override
    public int getTileTipIcon(Context context) {
        // 0 is not a valid Android resource id, so no tip icon resource is supplied.
        return 0;
    }

    @Override
    public boolean takeAction() {
        // Act on the stored email search state
        int resultCode = DwsStateManager.getInstance(getActivity()).getEmailSearchState();
        // Any state value other than 2, 6 or 5 causes no screen change, and in every case the
        // result comes from the base takeAction.
        switch (resultCode) {
            case 2:
                openIdentityOverview();
                break;
            case 6:
                openOtpVerification();
                break;
            case 5:
                showErrorDialog();
                break;
        }
        return super.takeAction();
    }

    private void openOtpVerification() {
        Intent intentObj = QuaveVexIntents.OTP_VERIFICATION_ACTIVITY.getIntentObj(getContext());
        // SINGLE_TOP reuses an instance already at the top of the task instead of stacking
        // another, and NO_ANIMATION suppresses the transition.
        intentObj.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intentObj.putExtra(getString(R.string.whats_new_enroll_trigger_action),
                getString(R.string.whats_new_enroll));
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.d(logTag, "email is yet to be validated show otp screen");
        // The stored email becomes the OTP target and the flow is set to ADD_ASSET before the
        // activity is started, so both values are already in DwsStateManager when the launch
        // happens.
        DwsStateManager.getInstance(getContext()).setOtpTarget(DwsStateManager.getInstance(getContext()).getEmail());
        DwsStateManager.getInstance(getContext()).setOtpFlow(OTPFlow.ADD_ASSET.getValue());

        startActivity(intentObj);
    }

    private void openIdentityOverview() {
        Intent intentObj = QuaveVexIntents.IDENTITY_OVERVIEW_ACTIVITY.getIntentObj(getActivity().getApplicationContext());
        intentObj.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intentObj);
    }

    public void showDialog(String title, String message, DialogInterface.OnClickListener listener) {
        // Title, message and listener are only used when the dialog is first built; while a dialog
        // exists, later calls just show that same one again.
        if (dialog == null) {
            // Built as not cancelable, so the only way out is the OK button and its listener.
            dialog = new AppAlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setTitle(title)
                    .setButton(android.R.string.ok, 1, listener)
                    .setCancelable(false)
                    .create();
        }

        // Avoids calling show on a dialog that is already visible, for example on a repeated tap
        // while the state stays at 5.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Nulling the field lets the next showDialog build a fresh dialog.
            dialog = null;
        }
    }


    private void showErrorDialog() {
        showDialog(getString(R.string.app_name), getString(R.string.something_went_wrong), this);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button press closes the dialog first and then leaves for the dashboard, whatever
        // index arrives in which.
        dismissDialog();
        openDashboard();
    }

    private void openDashboard() {
        Intent intent = InternalIntent.create(getActivity().getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard");
        // CLEAR_TOP finishes the activities above an existing dashboard instance in the task, so
        // the user returns to that one rather than to a new copy.
        Intent dashboardIntent = intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(dashboardIntent);
    }
}
