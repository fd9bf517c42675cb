/*
 * Adds a menu item that starts the paid upgrade flow, shown only when
 * MonetizationAdsConfig.NO_ADS_MENU.isDisplayable allows it. takeAction first reports the payment
 * trigger. It then sends unregistered users to phone activation, with extras that point back to
 * the buy-now action. Registered users get the browser purchase, an ODT payment check, or one of
 * two info dialogs. Dialog ids 1 and 2 link the showDialog calls in takeAction to the cases in
 * onCreateDialog.
 */
package com.zenrivio.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.component.MonetizationAdsConfig;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.monetization.resources.R;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

public class MonetizationNoAdMenuFragment extends MenuFragment {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        menuTitle = context.getResources().getString(R.string.monetization_no_ad_menu_title);
        menuOrder = context.getResources().getInteger(R.integer.menu_no_ad);
        // The item id reuses the order value, so findItem in onPrepareOptionsMenu looks the item
        // up by that same number.
        menuId = menuOrder;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        FragmentActivity activity = getActivity();
        // When the fragment is detached, this returns before the superclass runs, so the menu is
        // left untouched.
        if (activity == null) {
            return;
        }

        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(menuId);
        if (menuItem != null) {
            menuItem.setVisible(MonetizationAdsConfig.NO_ADS_MENU.isDisplayable(activity));
        }

    }

    @Override
    public boolean takeAction() {

        // Runs before any branch, so every tap is reported whenever the report session is enabled,
        // even if the user still has to activate.
        reportPaymentFlowTrigger();

        if (!PreferenceReader.getBoolean(getActivity(), "user_registered")) {
            Bundle bundle = new Bundle();
            // Trigger id 4 and the buy-now action are stored in mAttrExtras before the activation
            // intent is started, and the result of that start is returned.
            bundle.putInt("trigger_id", 4);
            bundle.putString("action_after_activation", "mcafee.intent.action.main.menu_buynow");
            mAttrExtras = bundle;
            return startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
        } else {
            Context ctx = getActivity().getApplicationContext();
            ConfigManager c = ConfigManager.getInstance(ctx);
            // A browser purchase takes priority over every ODT check that follows.
            if (c.isBuyNowInBrowser()) {
                ODTUtils.startBuyCommandInBrowser(getActivity());
                return true;
            }
            if (ODTUtils.isODTEnabled(ctx)) {
                // Payment method 0 opens dialog 2, which tells the user to go to a PC; any other
                // value goes to ODTUtils.checkPaymentMode. Without ODT, dialog 1 is shown instead.
                if(ODTUtils.getPaymentMethod(ctx) == 0)
                {
                    showDialog(2);
                }
                else
                {
                    ODTUtils.checkPaymentMode(getActivity(), null, false);
                }
            } else {
                showDialog(1);
            }
            // Every path for a registered user returns true.
            return true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Context context = getActivity().getApplicationContext();
        if (2 == id) {
            ConfigManager c = ConfigManager.getInstance(context);
            // Fills the server login URL into the go-to-PC message; the title comes from the
            // product_name preference.
            String msg = StringFormatter.format(getString(R.string.ws_payment_go_to_pc), new String[] { c.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL) });
            dialog = new AlertDialogCompat.AlertDialogBuilder(getActivity()).setMessage(msg).setTitle(PreferenceReader.getString(context, "product_name"))
                    .setPositiveButton(R.string.ok_string, 1, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Do nothing
                                }

                            }).create();
            dialog.setOnKeyListener(DialogUtils.keyListener);
        } else if (1 == id) {
            String msg = getString(R.string.ws_payment_buy_now_interim);
            // The account id serves as the dialog title and as the first format argument, with the
            // login URL as the second.
            String username = RegistrationStorage.getInstance(context).getAccountId();
            try {
                // If getConfig throws UseConfigSpecificMethod, the template is shown without its
                // arguments filled in.
                msg = StringFormatter.format(msg, new String[] { username, ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL)
                        .getValue() });
            } catch (UseConfigSpecificMethod e) {
            }
            dialog = new AlertDialogCompat.AlertDialogBuilder(getActivity()).setTitle(username).setMessage(msg, true)
                    .setPositiveButton(getString(R.string.ok_string), 1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }

                            }).create();
        } else {
            // Any other id is left to the superclass.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private void reportPaymentFlowTrigger() {
        // The report is built and sent only when the session says reporting is enabled; all its
        // fields are fixed strings describing this menu as the trigger.
        ReportSession reportSession = new ReportSessionImpl(getActivity());
        if (reportSession.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "payment_flow_trigger");
            report.putField("feature", "General");
            report.putField("category", "Payment");
            report.putField("action", "Payment Triggered");
            report.putField("trigger", "Monetization Ad Menu Go Premium");
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            reportSession.send(report);
        }
    }
}
