/*
 * Carries a store purchase to the server and applies the server's licence reply. setPurchaseParams
 * and setPurchaseDetails fill the request fields before sending. execute reads the reply fields
 * er, lt, sl and se, stores the new licence through ConfigManager and reports success or failure.
 * The two report methods share the static getLicenseLabel and getErrorLabel helpers, which turn
 * codes into report strings.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.framework.resources.R;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.ODTUtils;

public class BuySubscriptionCommand extends  WSBaseCommand{
    public static final FactoryAware FACTORY = new FactoryAware() {

        @Override
        public Command newInstance(Context context, String tag) {
            return new BuySubscriptionCommand(tag, context);
        }
    } ;

    public enum Keys {
        asp,
        order,
        time,
        type,
        pm,
        er,
        lt,
        sl,
        se,
        ptk,
        arf,
        pkn,
        prodid,
        pid,
        subcan,
    }

    protected BuySubscriptionCommand(String tag, Context context) {
        super(tag, context);
    }

    public void setPurchaseParams(String asp, String order, long time,
                                  int type, int pm)
    {
        // Minimal form: numbers are stored as decimal strings and no field is skipped.
        putField(BuySubscriptionCommand.Keys.asp.toString(), asp);
        putField(BuySubscriptionCommand.Keys.order.toString(), order);
        putField(BuySubscriptionCommand.Keys.time.toString(), String.valueOf(time));
        putField(BuySubscriptionCommand.Keys.type.toString(), String.valueOf(type));
        putField(BuySubscriptionCommand.Keys.pm.toString(), String.valueOf(pm));
    }

    public void setPurchaseDetails(String asp, String order, long time,
                                   int type, int pm, boolean autorenew,
                                   boolean enablesubscribeButton,final String productName,
                                   final String productID, final String packageName,
                                   String purchaseToken)
    {
        putField(Keys.asp.toString(), asp);
        // order and ptk are left out when empty, while the product fields are put as given.
        if(!TextUtils.isEmpty(order)) {
            putField(Keys.order.toString(), order);
        }
        putField(Keys.time.toString(), String.valueOf(time));
        putField(Keys.type.toString(), String.valueOf(type));
        putField(Keys.pm.toString(), String.valueOf(pm));
        if (!TextUtils.isEmpty(purchaseToken)) {
            putField(Keys.ptk.toString(), purchaseToken);
        }
        // arf is 1 for auto-renew; subcan is the inverse of enablesubscribeButton, so an enabled
        // button sends 0.
        putField(Keys.arf.toString(), String.valueOf(autorenew ? 1 : 0));
        putField(Keys.pkn.toString(), productName);
        putField(Keys.prodid.toString(), productID);
        putField(Keys.pid.toString(), packageName);
        putField(Keys.subcan.toString(), String.valueOf(enablesubscribeButton ? 0 : 1));
    }

    @Override
    public void execute() {
        String errCode = getField(BuySubscriptionCommand.Keys.er.toString());
        // Only an er of "0" counts as success; a missing er goes to the failure report.
        if (errCode != null && Integer.valueOf(errCode).intValue() == 0) {

            String licenseType = getField(BuySubscriptionCommand.Keys.lt.toString());
            // Without lt the reply is dropped, and no report is sent.
            if (licenseType == null)
                return;

            String subscriptionLevel = getField(BuySubscriptionCommand.Keys.sl.toString());
            // se arrives in seconds and is scaled to milliseconds; for example, 1000 becomes
            // 1000000.
            Long subscriptionExpiration = Long.valueOf(Long.parseLong(getParam(BuySubscriptionCommand.Keys.se.toString())) * 1000);
            // sl must be present for the licence to be stored.
            if (subscriptionLevel != null) {
                long subscribedTime = DataStorage.getInstance(context).getLicenseStartTime();
                // The stored licence start time is reused as the subscribed time.
                ConfigManager.getInstance(context).setLicenseInfo(licenseType, subscriptionExpiration, subscribedTime, true);
                int nLicenseType = ConfigManager.getInstance(context).getIntConfig(ConfigManager.Configuration.LICENSE_TYPE);
                // Success is reported only when the licence type read back after storing is 3 or
                // 4; other types store the licence without a report.
                if (nLicenseType == 3 ||
                        nLicenseType == 4) {
                    ODTUtils.purchaseSucceeded(context);
                    reportPurchaseSuccess(errCode);
                }
            }

        }
        else {
            reportPurchaseFailure(errCode);
        }
    }

    private void reportPurchaseSuccess(String errCode) {
        DataStorage dataStorage = DataStorage.getInstance(context);
        // Labels and plan data are gathered before the session check; on success errCode is 0,
        // which getErrorLabel maps to an empty error type.
        String HitScopeLicense = getLicenseLabel(context);
        String errorType = getErrorLabel(Integer.parseInt(errCode));
        String planDuration = dataStorage.getPlanDuration();
        String currencyAndValue = dataStorage.getCurrencyAndValue();

        ReportSession session = new ReportSessionImpl(context);
        // A disabled session sends nothing.
        if (!session.isEnabled()) {
            return;
        }

        Report report = ReportFactory.createReport("event");
        report.putField("event", "payment_buy_success");
        report.putField("feature", "General");
        report.putField("category", "Payment");
        report.putField("action","Buy Success");
        report.putField("Product_HitScopeLicense",HitScopeLicense);
        report.putField("Product_Purchase_PlanDuration",planDuration);
        report.putField("Product_Purchase_PlanCurrencyAndValue",currencyAndValue);
        // Marked non-interactive and not user-initiated, with desired true for a success.
        report.putField("interactive", String.valueOf(false));
        report.putField("userInitiated", String.valueOf(false));
        report.putField("desired", String.valueOf(true));
        report.putField("Product_ErrorType",errorType);
        session.send(report);
    }

    private void reportPurchaseFailure(String errCode) {
        DataStorage dataStorage = DataStorage.getInstance(context);
        String HitScopeLicense = getLicenseLabel(context);
        String errorType = getErrorLabel(Integer.parseInt(errCode));
        String planDuration = dataStorage.getPlanDuration();
        String currencyAndValue = dataStorage.getCurrencyAndValue();

        ReportSession session = new ReportSessionImpl(context);
        if (!session.isEnabled()) {
            return;
        }

        Report report = ReportFactory.createReport("event");
        report.putField("event", "payment_buy_failure");
        report.putField("feature", "General");
        report.putField("category", "Payment");
        report.putField("action","Buy Failure");
        report.putField("Product_HitScopeLicense",HitScopeLicense);
        report.putField("Product_Purchase_PlanDuration",planDuration);
        report.putField("Product_Purchase_PlanCurrencyAndValue",currencyAndValue);
        report.putField("interactive", String.valueOf(false));
        report.putField("userInitiated", String.valueOf(false));
        // Same payload as the success report except for the event, the action and desired being
        // false.
        report.putField("desired", String.valueOf(false));
        report.putField("Product_ErrorType",errorType);
        session.send(report);
    }

    public static String getLicenseLabel(Context context){

        String licenseLabel = "";
        int licenseType = (new LicenseManager(context)).getLicenseType();
        // Types 1 and 4 share the paid label, and 5 and 6 share the non-registered label; any
        // other value yields an empty string.
        switch(licenseType)
        {
            case 1:
                licenseLabel = context.getString(R.string.basic_user_paid_report);
                break;
            case 2:
                licenseLabel = context.getString(R.string.basic_user_subscription_report);
                break;
            case 3:
                licenseLabel = context.getString(R.string.basic_user_trial_report);
                break;
            case 4:
                licenseLabel = context.getString(R.string.basic_user_paid_report);
                break;
            case 5:
            case 6:
                licenseLabel = context.getString(R.string.basic_user_non_register);
                break;
            default:
                licenseLabel = "";
                break;
        }
        return licenseLabel;
    }

    public static String getErrorLabel(int errorCode){

        String errorLabel = "";
        // Codes 1 to 6 map to fixed English strings; 0 and unknown codes give an empty label.
        switch(errorCode)
        {
            case 1:
                errorLabel = "Unable To Update";
                break;
            case 2:
                errorLabel = "Malformed Request";
                break;
            case 3:
                errorLabel = "Unknown Error";
                break;
            case 4:
                errorLabel = "Invalid Refund";
                break;
            case 5:
                errorLabel = "Invalid Provisioning Id";
                break;
            case 6:
                errorLabel = "Subscription Cancel";
                break;
            default:
                errorLabel = "";
                break;
        }
        return errorLabel;
    }

    @Override
    protected String getAckText() {
        // Returns null, so this command supplies no ack text.
        return null;
    }

    @Override
    public void addAckParams() {

    }
}
