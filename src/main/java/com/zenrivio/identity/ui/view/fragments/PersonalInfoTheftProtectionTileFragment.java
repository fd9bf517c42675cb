/*
 * Presents a dashboard tile for personal information theft protection and routes a tap by the
 * theft protection state held in DwsStateManager. On state 2 it reports an analytics event and
 * opens the stored redirect URL in the in-app web view. On state 5 it shows a non-cancelable error
 * dialog, and its OK button reaches onClick, which dismisses the dialog and opens the dashboard.
 * The dialog field is shared by showDialog and dismissDialog, so one instance is reused until it
 * is dismissed.
 */
package com.zenrivio.identity.ui.view.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.zenrivio.android.partner.analytics.AnalyticsReporter;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.app.AppAlertDialog;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileBinding;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.identity.R;
import com.zenrivio.identity.core.state.DwsStateManager;
import com.zenrivio.verizon.view.VZWTextView;
import com.ixsarix.utils.QuaveVexIntents;

public class PersonalInfoTheftProtectionTileFragment extends TileFeatureFragment implements
        DialogInterface.OnClickListener {

    public static final String logTag = PersonalInfoTheftProtectionTileFragment.class.getSimpleName();
    private AppAlertDialog dialog;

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
        return getString(R.string.personal_info_theft_protection);
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.ic_personal_info;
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
    protected void bindView(View view, TileBinding.Params params) {
        super.bindView(view, params);

        // The tile layout must contain R.id.tile_desc; its text is set and the view is forced
        // visible.
        final VZWTextView tileDesc = view.findViewById(R.id.tile_desc);
        tileDesc.setText(R.string.personal_info_theft_protection_desc);
        tileDesc.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean takeAction() {
        int resultCode = DwsStateManager.getInstance(getActivity()).getTheftProtectionState();
        // Any value other than 2 or 5 leaves the screen unchanged, and the base takeAction result
        // is returned in all cases.
        switch (resultCode) {
            case 2:
                // The event is reported before navigation, so it is recorded even when no URL is
                // stored and nothing opens.
                AnalyticsReporter.report(getActivity().getApplicationContext(), VZGAEvent.IDTP_CONTINUE_LOGIN, null, null, logTag);
                openTheftProtectionPage();
                break;
            case 5:
                showErrorDialog();
                break;
        }
        return super.takeAction();
    }

    private void openTheftProtectionPage() {
        String theftProtectionRedirectUrl = DwsStateManager.getInstance(getActivity().getApplicationContext()).getTheftProtectionUrl();

        // A null or empty stored URL means the tap opens nothing.
        if (!TextUtils.isEmpty(theftProtectionRedirectUrl)) {
            openInAppWebView(theftProtectionRedirectUrl);
        }
    }

    private void openInAppWebView(String url) {
        Intent intentObj = QuaveVexIntents.IN_APP_WEB_VIEW.getIntentObj(getActivity().getApplicationContext());
        // setFlags replaces every flag with SINGLE_TOP, and addFlags then ORs in NEW_TASK, so the
        // intent carries both.
        intentObj.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentObj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentObj.putExtra(getString(R.string.identity_overview_trigger_action),
                getString(R.string.identity_overview_page));
        // The target activity gets the URL under "url" and the tile title string under "title",
        // next to the trigger action extra.
        intentObj.putExtra("url", url);
        intentObj.putExtra("title", getString(R.string.personal_info_theft_protection));
        startActivity(intentObj);
    }

    public void showDialog(String title, String message, DialogInterface.OnClickListener listener) {
        // Title, message and listener count only when the dialog is first built; later calls
        // reshow that same instance.
        if (dialog == null) {
            dialog = new AppAlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setTitle(title)
                    .setButton(android.R.string.ok, 1, listener)
                    .setCancelable(false)
                    .create();
        }

        // Skips show when the dialog is already visible, for example on a repeated tap while the
        // state stays at 5.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field lets the next error build a new dialog.
            dialog = null;
        }
    }


    private void showErrorDialog() {
        showDialog(getString(R.string.app_name), getString(R.string.something_went_wrong), this);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is closed before navigating, whatever button index arrives in which.
        dismissDialog();
        openDashboard();
    }

    private void openDashboard() {
        Intent intent = InternalIntent.create(getActivity().getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard");
        // CLEAR_TOP finishes activities above an existing dashboard instance in the task instead
        // of stacking a new one.
        Intent dashboardIntent = intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(dashboardIntent);
    }
}
