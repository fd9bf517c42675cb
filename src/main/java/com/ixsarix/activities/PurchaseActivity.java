/*
 * Drives an in-app purchase for the plan passed in the launching intent and shows its progress
 * with one tracked dialog at a time. onCreate registers with the shared PurchaseNotifier, then
 * either re-attaches to a request whose id is kept in the static pendingRequestId or creates a new
 * request. Each notifier update is posted to the UI thread, where updateTransactionIndication
 * turns the request's state and result into a wait dialog, an error or retry dialog, or the next
 * screen after success. showTrackedDialog is the single way dialogs are shown: it replaces the
 * previous one, records its type, and starts or cancels a timer that can hold back the dashboard.
 * finishPurchase ends the activity and can clear the retry state that outlives instances.
 */
package com.ixsarix.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MessageToast;
import com.zenrivio.purchase.PurchaseNotifier;
import com.zenrivio.purchase.PurchaseRequest;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.FeatureActionRegistry;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.SubscriptionModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PurchaseActivity extends BaseActivity implements ActionBarListener, ActivityPlugin, PurchaseNotifier.PurchaseListener {

    private static final String TAG = "PurchaseActivity";

    /**
     * Feature key from the launching intent; when non-empty, a successful purchase opens that
     * feature's screen instead of the dashboard.
     */
    private String premiumFeatureKey;

    /**
     * Counts entries into the try-again path; the third entry shows the go-to-PC dialog instead.
     * It is reset by finishPurchase(true) and when the stored request can no longer be found.
     */
    private int tryCount = 0;

    /**
     * Minimum time the wait dialog keeps the dashboard back, read from config in seconds and
     * converted, e.g. a config value of 5 gives 5000 ms.
     */
    private int autoDismissTimeMs;

    /**
     * Counts result-4 retries with the default product id; the second one gives up and shows the
     * go-to-PC dialog. Unlike tryCount, finishPurchase never resets it.
     */
    private int defaultRetryCount = 0;

    private PurchaseRequest purchaseRequest = null;

    /**
     * Static so it outlives this activity instance within the process, letting a recreated
     * activity re-attach to the same request.
     */
    private static String pendingRequestId = null;

    /**
     * DialogIds value of currentDialog, 0 when none; each show method compares against it so
     * repeated updates do not rebuild the dialog already on screen.
     */
    private int dialogType = 0;

    private Dialog currentDialog = null;

    private boolean resumed = false;

    /**
     * True whenever no wait timer is running; false only while the wait dialog's minimum display
     * time has not yet elapsed.
     */
    private boolean waitTimedOut = true;

    /**
     * Set when a success arrives before the wait timer fires, so the timer's runnable proceeds
     * instead.
     */
    private boolean dashboardPending = false;

    /**
     * Non-null only while the wait timeout is posted; the runnable and showTrackedDialog set it
     * back to null.
     */
    private Handler waitHandler = null;

    private Runnable waitTimeoutRunnable = null;

    /**
     * Consumes only the search key so it cannot act on the dialog; every other key is left to
     * default handling.
     */
    private static final DialogInterface.OnKeyListener blockSearchKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return (KeyEvent.KEYCODE_SEARCH == keyCode);
        }
    };

    /**
     * Reads the plan from the "subscription_selected" extra, reports the buy start and asks the
     * notifier for a new request. The flag only selects the product id lookup (default id on the
     * retry path, otherwise from the plan's ASP and version); renewability always comes from the
     * plan. Without the extra nothing changes.
     */
    private void startTransaction(final boolean defaultRenewable) {

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "startTransaction defaultconfig " + defaultRenewable);
        }

        final SubscriptionModel model =
                (SubscriptionModel) getIntent().getParcelableExtra(
                        "subscription_selected");

        if (model != null) {
            final String asp = model.getASP();
            final String planVersion = model.getPlanVersion();

            reportBuyInitiated(model);

            final boolean renewable = model.isAutoRenew();
            final String productId = defaultRenewable ?
                    ODTUtils.getNewDefaultInAppPurchaseProductId(this, planVersion) :
                    ODTUtils.getNewInAppPurchaseProductId(this, asp, planVersion);
            final PurchaseNotifier notifier = PurchaseNotifier.getInstance();

            purchaseRequest = notifier.createRequest(this, productId, renewable);
            // Storing the id statically is what lets restoreLastRequest find this request after
            // the activity is recreated.
            pendingRequestId = purchaseRequest.getRequestId();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(DataStorage.getInstance(this).getAppName());
        setContentView(R.layout.frame_activity);

        premiumFeatureKey = getIntent().getStringExtra("premium_feature_key");

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onCreate() premiumFeatureKey : " + premiumFeatureKey);
        }

        // Runs when the wait dialog's minimum time is over: marks the timer as finished and, if a
        // success was deferred, continues to the next screen.
        waitTimeoutRunnable = new Runnable() {
            public void run() {
                waitHandler = null;
                waitTimedOut = true;

                if (dashboardPending) {
                    proceedAfterPurchase();
                }
            }
        };

        autoDismissTimeMs = (ConfigManager.getInstance(this).getIntConfig(
                ConfigManager.Configuration.ODT_PURCHASE_INDICATOR_REMAIN_TIME)) * 1000;

        // Registered before a request is restored or started so its updates reach this instance;
        // removed again in onDestroy.
        PurchaseNotifier.getInstance().addListener(this);

        // A new transaction is started only when no pending request could be re-attached.
        if (!restoreLastRequest()) {
            startTransaction(false);
        }

        // Shows the initial state: the wait dialog without a request, otherwise whatever the
        // restored request's state calls for.
        updateTransactionIndication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // updateTransactionIndication shows the Requesting state only while this flag is set.
        resumed = true;
        updateTransactionIndication();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        // While the external purchase step runs, the tracked dialog is dropped. dismissDialog
        // clears currentDialog first, so this does not finish the activity.
        // updateTransactionIndication skips Requesting until onResume.
        if (purchaseRequest != null &&
                PurchaseRequest.State.Requesting == purchaseRequest.getState()) {

            dismissDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and cancelling the timer keep callbacks from reaching the destroyed
        // activity.
        PurchaseNotifier.getInstance().removeListener(this);

        if (waitHandler != null) {
            waitHandler.removeCallbacks(waitTimeoutRunnable);
        }

        // dismissDialog clears currentDialog before dismissing, so the dismiss listener does not
        // call finishPurchase a second time.
        dismissDialog();
    }

    @Override
    public void onPurchaseRequestUpdate(final PurchaseRequest request) {
        if (this.purchaseRequest != null) {
            if (request == this.purchaseRequest) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateTransactionIndication();
                    }
                });
            }
        }
        else {
            // Without a tracked request, the updated request is adopted only when the notifier has
            // nothing pending, so the outcome of a request that could not be re-attached in
            // onCreate is still shown.
            final PurchaseNotifier notifier = PurchaseNotifier.getInstance();

            if (!notifier.hasPendingRequest()) {
                Logger.debug(TAG, "Last restored request.");
                this.purchaseRequest = request;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateTransactionIndication();
                    }
                });
            }
        }
    }

    /**
     * Looks up the request by the static id; if the notifier no longer knows it, the id and try
     * count are cleared. Returns true only when a request was found and the notifier still has one
     * pending; on false onCreate starts a new transaction.
     */
    private boolean restoreLastRequest() {
        if (pendingRequestId != null) {
            purchaseRequest = PurchaseNotifier.getInstance().getRequest(pendingRequestId);

            if (purchaseRequest == null) {
                pendingRequestId = null;
                tryCount = 0;
            }
        }

        return ((purchaseRequest != null) && PurchaseNotifier.getInstance().hasPendingRequest());
    }

    /**
     * Called from onCreate, onResume and update callbacks, so repeated calls must be harmless;
     * each show method skips a dialog type that is already on screen.
     */
    private void updateTransactionIndication() {
        if (purchaseRequest == null) {
            showWaitDialog();
        }
        else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "updateTransactionIndication("
                        + purchaseRequest.getState() + ", "
                        + purchaseRequest.getResult() + ", "
                        + purchaseRequest.getType() + ")");
            }

            switch (purchaseRequest.getState()) {
                case Authorized:
                case Synchronizing:
                case Synchronized:
                    showWaitDialog();
                    break;

                // onPause drops the dialog while the external purchase step runs; re-showing the
                // wait dialog is left to onResume.
                case Requesting:
                    if (!resumed) {
                        return;
                    }
                    showWaitDialog();
                    break;

                // For a finished request the result picks the outcome: 0 counts as success only
                // when the type is Purchased, 1 closes, 2 shows go-to-PC, 3 the PIN error, 4
                // retries with the default product id, 5 the network error, 7 toasts and proceeds,
                // anything else shows try-again.
                case Finished:
                    switch (purchaseRequest.getResult()) {
                        case 0:
                            if (PurchaseRequest.Type.Purchased == purchaseRequest.getType()) {
                                proceedAfterPurchase();
                            }
                            else {
                                showTryAgainDialog();
                            }
                            break;

                        case 1:
                            finishPurchase(true);
                            break;

                        case 2:
                            showGoToPcDialog();
                            break;

                        case 3:
                            showPinErrorDialog();
                            break;

                        case 4:
                            retryPurchase();
                            break;

                        case 5:
                            showNetworkErrorDialog();
                            break;

                        case 7:
                            MessageToast.makeText(this, R.string.ws_payment_update_success, Toast.LENGTH_LONG).show();
                            proceedAfterPurchase();
                            break;

                        default:
                            showTryAgainDialog();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The message is the common error text and the forgot-PIN text separated by a blank line;
     * buildLinkedDialog makes the buy link in it clickable. OK closes and clears the retry state.
     */
    private void showPinErrorDialog() {
        if (DialogIds.PinError != dialogType) {
            final AlertDialogCompat.AlertDialogBuilder builder = buildLinkedDialog(
                        R.layout.two_line_dialog,
                        getString(R.string.ws_purchase_error_title),
                        getString(R.string.ws_purchase_error_common) +
                        "\n\n" + getString(R.string.ws_forgot_pin_msg));

            builder.setNegativeButton(R.string.ok_string, 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishPurchase(true);
                    }
                });

            showTrackedDialog(builder.create(), DialogIds.PinError, true);
        }
    }

    /**
     * The first result 4 starts a new transaction with the default product id; the second, when
     * defaultRetryCount becomes 2, stops retrying and shows the go-to-PC dialog.
     */
    private void retryPurchase() {
        ++defaultRetryCount;

        if (defaultRetryCount > 1) {
            showGoToPcDialog();
        }
        else {
            startTransaction(true);
        }
    }

    /**
     * Each new entry increments tryCount: with counts 1 and 2 the dialog is shown, at 3 the
     * go-to-PC dialog replaces it. Cancel resets the count through finishPurchase(true).
     */
    private void showTryAgainDialog() {
        if (DialogIds.TryAgain != dialogType) {
            ++tryCount;

            if (tryCount < 3) {
                final AlertDialogCompat.AlertDialogBuilder builder = buildDialog(
                        R.layout.two_line_dialog,
                        R.string.ws_purchase_error_title,
                        R.string.ws_purchase_error_common);

                builder.setPositiveButton(R.string.ws_btn_try_again, 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing first clears the tracked dialog, so its dismiss listener
                            // does not finish the activity while the new transaction starts.
                            dismissDialog();
                            startTransaction(false);
                        }
                    });

                builder.setNegativeButton(R.string.ws_cancel, 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // user canceled
                            finishPurchase(true);
                        }
                    });

                showTrackedDialog(builder.create(), DialogIds.TryAgain, true);
            }
            else {
                showGoToPcDialog();
            }
        }
    }

    /**
     * Fills the message template with the configured server login URL; OK closes and clears the
     * retry state.
     */
    private void showGoToPcDialog() {
        if (DialogIds.GoToPc != dialogType) {
            final String msgTemplate = getString(R.string.ws_purchase_error_gotopc);
            final String baseUrl = ConfigManager.getInstance(this).getStringConfig(
                    ConfigManager.Configuration.SERVER_LOGIN_URL);
            final String msg = StringFormatter.format(msgTemplate, new String[]{baseUrl});

            final AlertDialogCompat.AlertDialogBuilder builder = buildLinkedDialog(
                    R.layout.two_line_dialog, getString(R.string.ws_purchase_error_title), msg);

            builder.setNegativeButton(R.string.ok_string, 1,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishPurchase(true);
                        }
                    });

            showTrackedDialog(builder.create(), DialogIds.GoToPc, true);
        }
    }

    /**
     * OK closes and clears the retry state.
     */
    private void showNetworkErrorDialog() {
        if (DialogIds.NetworkError != dialogType) {
            final AlertDialogCompat.AlertDialogBuilder builder = buildDialog(
                    R.layout.two_line_dialog,
                    R.string.ws_purchase_error_title,
                    R.string.ws_purchase_error_network);

            builder.setNegativeButton(R.string.ok_string, 1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishPurchase(true);
                }
            });

            showTrackedDialog(builder.create(), DialogIds.NetworkError, true);
        }
    }

    /**
     * The back button finishes with the retry state cleared, while other dismissals pass false to
     * finishPurchase, keeping pendingRequestId so a later instance can re-attach to the
     * still-running request.
     */
    private void showWaitDialog() {
        if (DialogIds.Wait != dialogType) {
            final Dialog waitDialog = WaitDialog.create(this,
                    DataStorage.getInstance(this).getAppName(),
                    getText(R.string.ws_purchase_wait_title), false,
                    false, null, getText(R.string.ws_back),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishPurchase(true);
                        }
                    });

            showTrackedDialog(waitDialog, DialogIds.Wait, false);
        }
    }

    /**
     * Inflates the layout and fills the ws_title and ws_text views when the layout has them; the
     * dialog title is always the app name.
     */
    private AlertDialogCompat.AlertDialogBuilder buildDialog(int layoutResId, int titleResId, int textResId) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View content = inflater.inflate(layoutResId, null);

        TextView tv = content.findViewById(R.id.ws_title);

        if (tv != null) {
            tv.setText(titleResId);
        }

        tv = content.findViewById(R.id.ws_text);

        if (tv != null) {
            tv.setText(textResId);
        }

        return new AlertDialogCompat.AlertDialogBuilder(this)
                .setTitle(DataStorage.getInstance(this).getAppName())
                .setView(content);
    }

    /**
     * Builds like buildDialog from plain strings, then turns occurrences of the login URL plus
     * "/buy" in the text into links. The transform filter returns that fixed URL for every match
     * and the empty scheme adds no prefix.
     */
    private AlertDialogCompat.AlertDialogBuilder buildLinkedDialog(int layoutResId, String title, String caption) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View content = inflater.inflate(layoutResId, null);

        TextView tv = content.findViewById(R.id.ws_title);

        if (tv != null) {
            tv.setText(title);
        }

        tv = content.findViewById(R.id.ws_text);

        if (tv != null) {
            tv.setText(caption);
        }

        final String a = ConfigManager.getInstance(this).getStringConfig(
                ConfigManager.Configuration.SERVER_LOGIN_URL) + "/buy";
        final Linkify.TransformFilter f = new Linkify.TransformFilter() {

            @Override
            public final String transformUrl(final Matcher match, String url) {
                return a;
            }
        };
        Linkify.addLinks(tv, Pattern.compile(a), "", null, f);

        return new AlertDialogCompat.AlertDialogBuilder(this)
                .setTitle(DataStorage.getInstance(this).getAppName())
                .setView(content);
    }

    /**
     * Resets the tracking before dismissing so the dismiss listener sees a different dialog and
     * does not finish the activity. Does nothing when no dialog is tracked.
     */
    private void dismissDialog() {
        if (currentDialog != null) {
            dialogType = 0;
            final Dialog dlg = currentDialog;
            currentDialog = null;
            dlg.dismiss();
        }
    }

    /**
     * Replaces any current dialog and records the new one's type. The dismiss listener finishes
     * only when the dismissed dialog is still the tracked one, i.e. closed by the user rather than
     * replaced; finishOnDismiss becomes finishPurchase's allowRetry.
     */
    private void showTrackedDialog(Dialog dialog, int type, final boolean finishOnDismiss) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "showDialog(" + type + ")");
        }

        dismissDialog();
        dialogType = type;
        currentDialog = dialog;

        dialog.setCancelable(true);
        dialog.setOnKeyListener(blockSearchKeyListener);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                if (dialog == currentDialog) {
                    finishPurchase(finishOnDismiss);
                }
            }
        });

        dialog.show();

        // The wait dialog posts the timeout only if none is running, so re-showing it does not
        // restart the timer. Any other dialog cancels it and marks it timed out, so a later
        // success opens the dashboard at once.
        if (DialogIds.Wait == type) {
            if (waitHandler == null) {
                waitTimedOut = false;
                waitHandler = new Handler();
                waitHandler.postDelayed(waitTimeoutRunnable, autoDismissTimeMs);
            }
        }
        else if (waitHandler != null) {
            waitTimedOut = true;
            waitHandler.removeCallbacks(waitTimeoutRunnable);
            waitHandler = null;
        }
    }

    /**
     * Without forced registration and with onboarding unfinished, the onboarding screen is opened
     * and this activity stays; otherwise the premium feature or the dashboard follows.
     */
    private void proceedAfterPurchase() {
        if (!ConfigManager.getInstance(this).getBoolConfig(ConfigManager.Configuration.FORCE_REGISTRATION)
                && !SettingsStore.getInstance(getApplicationContext()).isOnboardingComplete()) {
            startActivity(IntentFactory
                    .createIntent(getApplicationContext(),
                            "mcafee.intent.action.onboarding_permissions").addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        else if (!TextUtils.isEmpty(premiumFeatureKey)) {
            launchPremiumFeature(premiumFeatureKey);
        }
        else {
            openDashboard();
        }
    }

    /**
     * Starts the action registered for the key, passes the key on, then finishes with the retry
     * state cleared.
     */
    private void launchPremiumFeature(String premiumFeatureKey) {
        final String action = getIntentAction(premiumFeatureKey);
        Intent intent = IntentFactory.createIntent(getApplicationContext(), action).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("premium_feature_key", premiumFeatureKey);
        startActivity(intent);
        finishPurchase(true);
    }

    /**
     * Opens only after the wait dialog's minimum time; otherwise the timer's runnable calls
     * proceedAfterPurchase later. E.g. with 5000 ms and success after 2 s, the dashboard opens
     * about 3 s later.
     */
    private void openDashboard() {
        if (waitTimedOut) {
            startActivity(IntentFactory.createIntent(getApplicationContext(),
                            "mcafee.vzwmms.intent.action.dashboard").addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finishPurchase(true);
        }
        else {
            dashboardPending = true;
        }
    }

    /**
     * allowRetry true clears the static request id and try count so the next launch starts fresh;
     * false keeps them so a recreated activity re-attaches.
     */
    private void finishPurchase(boolean allowRetry) {
        if (allowRetry) {
            pendingRequestId = null;
            tryCount = 0;
        }

        finish();
    }


    /**
     * Stores the plan duration and "currency price" (e.g. "USD" and "9.99" give "USD 9.99") in
     * DataStorage, then sends a buy-initiated event only when reporting is enabled.
     */
    private void reportBuyInitiated(SubscriptionModel model) {
        final String duration = model.getDuration();
        final String currency = model.getCurrency();
        final String price = model.getPrice();
        final String buyMode = ODTUtils.getPaymentMethodName(this);
        final String hit = ODTUtils.getLicenseType(this);

        final DataStorage storage = DataStorage.getInstance(this);
        storage.setPurchasePlanDuration(duration);
        storage.setPurchasePlanPrice(currency + " " + price);

        ReportSession reportSession = new ReportSessionImpl(this);
        if (reportSession.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "payment_buy_initiated");
            report.putField("feature", "General");
            report.putField("category", "Payment");
            report.putField("action", "Buy Initiated");
            report.putField("label", buyMode);
            report.putField("Product_Purchase_PlanDuration", duration);
            report.putField("Product_Purchase_PlanCurrencyAndValue", currency + " " + price);
            report.putField("Product_HitScopeLicense", hit);
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            reportSession.send(report);
        }
    }

    private String getIntentAction(String featureKey) {
        return FeatureActionRegistry.getInstance().getAction(featureKey);
    }

    /**
     * Identifies the dialog currently shown; 0 means none.
     */
    private static class DialogIds {
        public static final int Wait = 1;
        public static final int PinError = 2;
        public static final int TryAgain = 3;
        public static final int GoToPc = 4;
        public static final int NetworkError = 5;
    }
}
