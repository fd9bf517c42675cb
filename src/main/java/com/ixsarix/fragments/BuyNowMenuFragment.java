/*
 * Adds a buy entry to the options menu and runs the purchase flow when it is chosen.
 * onPrepareOptionsMenu shows the entry only when the license type is not 4 and the purchase
 * controls config is on, and isMssb hides it in every case. takeAction reports the tap and then
 * splits on registration. A registered user gets a browser purchase, a payment-mode check, or one
 * of the two dialogs built in onCreateDialog. An unregistered user is sent to phone activation
 * with extras naming the action to run afterwards.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.resources.ResourceStrings;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

public class BuyNowMenuFragment extends MenuFragment {

    private static final int DLG_WEB_BUY_NOW = 1;
    private static final int DLG_PAYMENT_NOT_ENABLED = 2;

    @Override
    protected void onInitializeAttributes(final Context context) {
        super.onInitializeAttributes(context);
        menuTitle = context.getText(R.string.buy_button);
        menuIcon = R.drawable.ws_buy_now;
        // The order is the menu_settings integer plus 400, and menuId reuses it, which is how
        // onPrepareOptionsMenu finds the item; for example, a menu_settings value of 100 gives 500
        // for both.
        menuOrder = context.getResources().getInteger(R.integer.menu_settings);
        menuOrder += 400;
        menuId = menuOrder;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final Activity a = getActivity();
        // Returns before calling super when the fragment is detached.
        if (a==null) {
            return;
        }
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(menuId);
        ConfigManager cm = ConfigManager.getInstance(a);
        if (null != menuItem) {
            LicenseManager lm = new LicenseManager(getActivity());
            boolean showForLicense = (4 !=
                    lm.getLicenseType());

            boolean showBuyMenu = showForLicense && cm.getBoolConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);
            // isMssb overrides the license and config checks above.
            if (cm.isMssb()) {
                showBuyMenu = false;
            }

            menuItem.setVisible(showBuyMenu);
        }
    }

    @Override
    public boolean takeAction() {
        // Both reports go out before any branching, so every tap is recorded even when it ends in
        // a dialog.
        checkReportEvent();
        reportPaymentTrigger();
        if (PreferenceReader.getBoolean(getActivity(), "user_registered")) {
            Context applicationContext = getActivity().getApplicationContext();
            // The browser setting is checked first and wins over any payment mode.
            if (ConfigManager.getInstance(applicationContext).isBuyNowInBrowser()) {
                ODTUtils.startBuyCommandInBrowser(getActivity());
                return true;
            }

            if (ODTUtils.isODTEnabled(applicationContext)) {
                int paymentMode = ODTUtils.getPaymentMethod(applicationContext);
                // Payment method 0 gets the dialog that points to the login URL; any other value
                // is handed to checkPaymentMode.
                if (0 == paymentMode) {
                    showDialog(DLG_PAYMENT_NOT_ENABLED);
                } else {
                    ODTUtils.checkPaymentMode(getActivity(), null, false);
                }
            } else {
                showDialog(DLG_WEB_BUY_NOW);
            }
        } else {
            // The extras are stored in mAttrExtras before startActivity so the activation screen
            // receives the trigger id and the action to run after activation.
            Bundle extras = new Bundle();
            extras.putInt("trigger_id", 4);
            extras.putString("action_after_activation",
                    "mcafee.intent.action.main.menu_buynow");
            mAttrExtras = extras;
            return startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }
        // Every registered-user path reports the action as handled.
        return true;
    }

    @Override
    protected boolean onPrepareReport(Report report) {
        // Fills the fields of the report that the base class prepares for this menu tap.
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "Buy");
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Context appContext = getActivity().getApplicationContext();
        String message;

        if (DLG_PAYMENT_NOT_ENABLED == id) {
            message = getString(R.string.ws_payment_go_to_pc);
            // The template is filled with the configured server login URL.
            message = StringFormatter.format(message, new String[] {
                        ConfigManager.getInstance(appContext).
                        getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL) });
            AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(
                getActivity())
                    .setMessage(message)
                    .setTitle(ResourceStrings.getString(appContext, "product_name"))
                    .setNeutralButton(R.string.ok_string, 1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
            AlertDialogCompat dialog = builder.build();
            dialog.setOnKeyListener(DialogUtils.keyListener);
            return dialog;
        } else if (DLG_WEB_BUY_NOW == id) {
            message = getString(R.string.ws_payment_buy_now_interim);
            // The email becomes the dialog title, and together with the login URL it fills the
            // message template.
            String email = RegistrationStorage.getInstance(appContext).getEmail();
            try {
                    ConfigManager configMgr = ConfigManager
                    .getInstance(appContext);
                    String url = configMgr.getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();

                    message = StringFormatter.format(message, new String[] {
                        email, url
                });
            } catch (UseConfigSpecificMethod ex) {
                // keep the unformatted message
            }
            return new AlertDialogCompat.AlertDialogBuilder(getActivity())
                    .setTitle(email).setMessage(message, true)
                    .setPositiveButton(getString(R.string.ok_string),
                            1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            }).build();
        } else {
            return super.onCreateDialog(id);
        }
    }

    private void reportPaymentTrigger() {
        ReportSession session = new ReportSessionImpl(getActivity());
        // The payment-trigger event is built and sent only when the report session is enabled;
        // otherwise nothing is reported.
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event",
                    "payment_flow_trigger");
            report.putField("feature", "General");
            report.putField("category", "Payment");
            report.putField("action", "Payment Triggered");
            report.putField("trigger", "Buy App Menu");
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            session.send(report);
        }
    }
}
