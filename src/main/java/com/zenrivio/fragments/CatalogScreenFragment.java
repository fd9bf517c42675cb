/*
 * Shows a subscription catalog built from a CheckEligibilityResponse parcel carried on the host
 * activity's intent, or jumps straight to the subscription start screen when the subscription
 * helper reports that subscription as active. Tapping a row sets selectedItem and
 * selectedPackageType, and the activate button reads both. With a real item chosen, activation
 * records analytics, captures the VPN state and calls showRetry from the base fragment.
 * processRequest then asks LicenseManager to create the subscription, and the success or failure
 * override routes the user onward or shows an error dialog, reconnecting the VPN in either case.
 * The not-now and close paths write catalog flags to the settings stores and then leave for
 * enrollment or the dashboard.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.activities.UpgradeBaseActivity;
import com.zenrivio.activities.identity.activities.BasicScanPostUpgradeEnrollActivity;
import com.zenrivio.activities.identity.delegate.DarkWebBasicScan;
import com.zenrivio.activities.identity.dialogs.OneCTADialog;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.AnalyticsHelper;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.commandService.NetworkUtils;
import com.zenrivio.dialog.ConfirmationDialogData;
import com.zenrivio.dialog.ConfirmationListener;
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.subscription.LicenseManager;
import com.zenrivio.subscription.SubscriptionHelper;
import com.zenrivio.utils.UpsellStatusUpdater;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.models.AbstractBaseResponse;
import com.zenrivio.verizon.models.CheckEligibilityResponse;
import com.zenrivio.verizon.models.CreateBasicSubscriptionResponse;
import com.zenrivio.verizon.models.Item;
import com.zenrivio.verizon.notifications.RemindMeLaterNotification;
import com.zenrivio.verizon.notifications.UpsellNotification;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.vpn.ui.VpnDialog;
import com.zenrivio.verizon.web.ui.VZWWebCommFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

import java.util.List;

public class CatalogScreenFragment extends VZWWebCommFragment implements DialogInterface.OnClickListener, View.OnClickListener {
    private static final String TAG = CatalogScreenFragment.class.getSimpleName();
    /**
     * Cached in onCreate and passed as the context to settings, analytics and intent helpers
     * throughout the fragment.
     */
    private Activity activity;
    private LinearLayout itemsContainer;
    /**
     * Stays null when the trailing basic row is chosen, because that row is tagged with null; it
     * is also null before any row is selected.
     */
    private Item selectedItem;
    /**
     * Holds the basic package string for the basic row, or the item's content id otherwise; it is
     * sent with the package-selected event and lowercased in purchase reports.
     */
    private String selectedPackageType;
    private TextView selectSubscriptionTitle, freeDescView;
    private LinearLayout currentPlanLayout;
    private TextView currentSubTypeView;
    private SubscriptionHelper subscriptionHelper;
    /**
     * Captured only when a purchase starts, so reconnectVpn stays a no-op if activation never
     * reached the item branch.
     */
    private boolean vpnActive;
    /**
     * Created lazily on first show and cleared after dismissal, so the next show builds a new
     * dialog.
     */
    private IdentityProgressDialog progressDialog3;
    // Number of failed purchase attempts; after more than two the user is sent on
    private int failureCount = 0;
    /**
     * Answers the basic-scan supported and enabled checks used by hasEligibleStatus and
     * shouldShowBasicOnly.
     */
    private DarkWebBasicScan delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate and helper must exist before onViewCreated, which uses both to decide
        // between the catalog and the start screen.
        delegate = new DarkWebBasicScan(VerizonSettings.getInstance(requireContext()));
        activity = getActivity();
        subscriptionHelper = new SubscriptionHelper(requireActivity());
        Intent intent = requireActivity().getIntent();
        String triggerAction = null;
        if (intent != null) {
            // The extra's key is itself a string resource, and the value stays null when the
            // launching intent does not carry it.
            triggerAction = intent.getStringExtra(getString(R.string.last_trigger_action));
        }
        AnalyticsEvents.trackScreen(activity, getString(R.string.str_catalog_screen), triggerAction, true, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.catalog_screen, container, false);
        bindViews(view);
        Logger.debug(TAG, RegistrationStorage.getInstance(getActivity()).isEulaAccepted() + " eula accepted");
        setupViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<Item> items = getEligibleItems();
        if (subscriptionHelper.isSubscriptionActive(getEligibilityResponse())) {
            launchSubscriptionStart();
        } else {
            showCatalogItems(items);
        }
    }

    /**
     * A null list skips row building entirely, including the basic row, but the texts are still
     * refreshed. For two items, rows 0 and 1 plus the basic row at index 2 are added, and row 0 is
     * preselected.
     */
    private void showCatalogItems(List<Item> items) {
        if (items != null) {
            populateItems(items);
            if (!items.isEmpty()) {
                // Only runs for a non-empty list; with an empty list the basic row exists but
                // nothing is selected, so selectedPackageType stays unset.
                selectItemView(itemsContainer.getChildAt(0));
            }
        }
        reportUpsellNotification();
        updateCurrentPlanText();
        updateFreeDescription();
        updateSelectTitle();
    }

    private void bindViews(View view) {
        currentSubTypeView = view.findViewById(R.id.current_sub_type);
        itemsContainer = view.findViewById(R.id.catalog_items_container);
        selectSubscriptionTitle = view.findViewById(R.id.catalog_select_subscription_title);
        currentPlanLayout = view.findViewById(R.id.current_plan_layout);
        freeDescView = view.findViewById(R.id.free_desc);
    }

    private void setupViews(View view) {
        setupTncLayout(view);
        setupNotNowButton(view);
        setupActivateButton(view);
        setupTermsLink(view);
        setupPrivacyLink(view);
        setupTncStart(view);
        setupLearnMoreLink(view);
    }

    private void setupTncLayout(View view) {
        LinearLayout tncLayout = view.findViewById(R.id.catalog_tnc_layout);
        // The terms block is hidden once the EULA has been accepted.
        tncLayout.setVisibility(RegistrationStorage.getInstance(getActivity()).isEulaAccepted() ? View.GONE : View.VISIBLE);
    }

    private void setupTncStart(View view) {
        TextView tncStart = view.findViewById(R.id.catalog_tnc_start);
        Spanned spanned = Html.fromHtml(getString(R.string.catalog_tnc_start));
        tncStart.setText(new SpannableString(spanned));
    }

    private void setupTermsLink(View view) {
        TextView tncText = view.findViewById(R.id.terms_and_conditions);
        tncText.setText(buildTermsText());
        tncText.setHighlightColor(Color.TRANSPARENT);
        tncText.setLinkTextColor(Color.BLACK);
        tncText.setOnClickListener(this);
    }

    /**
     * The configured URL is formatted into the string resource, and linkifyHtml turns its anchor
     * into an underlined link.
     */
    private Spannable buildTermsText() {
        String url = ConfigManager.getInstance(getActivity()).getStringConfig(ConfigManager.Configuration.EULA_TERMS_CONDITIONS_URL);
        String text = getString(R.string.catalog_tnc_terms_and_conditions, url);
        return linkifyHtml(text);
    }

    private void setupPrivacyLink(View view) {
        String url = ConfigManager.getInstance(getActivity()).getStringConfig(ConfigManager.Configuration.EULA_PRIVACY_POLICY_URL);
        String text = getString(R.string.catalog_tnc_privacy_policy, url);
        SpannableString spannableString = linkifyHtml(text);
        TextView tncText = view.findViewById(R.id.privacy_policy);
        tncText.setText(spannableString);
        tncText.setHighlightColor(Color.TRANSPARENT);
        tncText.setLinkTextColor(Color.BLACK);
        tncText.setOnClickListener(this);
    }

    private void setupLearnMoreLink(View view) {
        String url = ConfigManager.getInstance(getActivity()).getStringConfig(ConfigManager.Configuration.CATALOG_LEARN_MORE_URL);
        TextView learnMoreTextView = view.findViewById(R.id.txtLearnmore);
        learnMoreTextView.setText(linkifyHtml(getString(R.string.vz_consolidated_permission_needed_learn_more, url)));
        learnMoreTextView.setHighlightColor(Color.TRANSPARENT);
        learnMoreTextView.setLinkTextColor(Color.BLACK);
        learnMoreTextView.setOnClickListener(this);
    }

    private void setupActivateButton(View view) {
        Button activateButton = view.findViewById(R.id.activate);
        activateButton.setOnClickListener(this);
        activateButton.setEnabled(true);
    }

    private void setupNotNowButton(View view) {
        TextView notNowTv = view.findViewById(R.id.not_now);
        notNowTv.setText(getString(R.string.catalog_not_now));
        // The underline comes from the paint flag rather than a span, because this text has no
        // link markup.
        notNowTv.setPaintFlags(notNowTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        notNowTv.setOnClickListener(this);
        // The button hides under the same condition that shows the basic row and hides the
        // current-plan block.
        notNowTv.setVisibility(hasActiveSubscription() ? View.GONE : View.VISIBLE);
    }

    /**
     * True only when the basic tier flag is set and hasEligibleStatus passes. This is not the
     * helper's isSubscriptionActive check used in onViewCreated.
     */
    private boolean hasActiveSubscription() {
        VerizonSettings cs = VerizonSettings.getInstance(activity);
        return cs.isBasicTierEnabled() && hasEligibleStatus();
    }

    private void populateItems(List<Item> items) {
        // Clearing first keeps repeated calls from duplicating rows.
        itemsContainer.removeAllViews();
        for (Item item : items) {
            addItemView(item);
        }
        // The null-tagged trailing row stands for the basic level, and it is visible only when
        // hasActiveSubscription is true.
        View basicView = addItemView(null);
        basicView.setVisibility(hasActiveSubscription() ? View.VISIBLE : View.GONE);
    }

    /**
     * A null item produces the basic row with its own resource strings. The tag stores the item so
     * selectItemView can recover it, and the margins use side and top dimensions with a bottom of
     * 0.
     */
    private View addItemView(Item item) {
        View view = View.inflate(getActivity(), R.layout.item_catalog_subscription, null);
        TextView titleTv = view.findViewById(R.id.sub_title);
        TextView descTv = view.findViewById(R.id.sub_desc);
        titleTv.setText(item == null ? getString(R.string.catalog_basic_level, getString(R.string.app_name)) : getItemTitle(item));
        descTv.setText(item == null ? getString(R.string.catalog_basic_level_desc) : getItemDescription(item));
        // Every row starts as not selected for accessibility; selectItemView rewrites this text
        // when selection changes.
        String contentDesc = titleTv.getText() + " " + descTv.getText() + " " + getString(R.string.not_selected);
        view.setContentDescription(contentDesc);
        view.setTag(item);
        view.setOnClickListener(itemClickListener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int topSize = getResources().getDimensionPixelOffset(R.dimen.catalog_sub_top_size);
        int sideSize = getResources().getDimensionPixelOffset(R.dimen.margin_side_size);
        params.setMargins(sideSize, topSize, sideSize, 0);
        view.setLayoutParams(params);
        itemsContainer.addView(view);
        return view;
    }

    /**
     * Levels are matched case-insensitively, and each protect variant shares its plain level's
     * text. Any other level yields an empty description.
     */
    private String getItemDescription(Item item) {
        if (item.getSubscriptionLevel().equalsIgnoreCase("LINELEVEL") || item.getSubscriptionLevel().equalsIgnoreCase("PROTECTLINELEVEL")) {
            // The raw price label is first wrapped by price_format and then inserted into the
            // level description.
            return getString(R.string.catalog_line_level_desc, getString(R.string.price_format, item.getPriceLabel()));
        } else if (item.getSubscriptionLevel().equalsIgnoreCase("ACCOUNTLEVEL") || item.getSubscriptionLevel().equalsIgnoreCase("PROTECTACCOUNTLEVEL")) {
            return getString(R.string.catalog_account_level_desc, getString(R.string.price_format, item.getPriceLabel()));
        }
        return "";
    }

    private String getItemTitle(Item item) {
        if (item.getSubscriptionLevel().equalsIgnoreCase("LINELEVEL") || item.getSubscriptionLevel().equalsIgnoreCase("PROTECTLINELEVEL")) {
            return getString(R.string.line_level, getString(R.string.app_name));
        } else if (item.getSubscriptionLevel().equalsIgnoreCase("ACCOUNTLEVEL") || item.getSubscriptionLevel().equalsIgnoreCase("PROTECTACCOUNTLEVEL")) {
            return getString(R.string.account_level, getString(R.string.app_name));
        }
        return "";
    }

    /**
     * One shared listener serves every row, and the tapped row view itself becomes the selection.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectItemView(v);
        }
    };

    /**
     * Keeps single selection by clearing every row before marking one. With three rows and a tap
     * on row 1, all three checks are hidden and described as not selected, then row 1's check is
     * shown and its description says selected.
     */
    private void selectItemView(View itemView) {
        for (int i = 0; i < itemsContainer.getChildCount(); ++i) {
            View view = itemsContainer.getChildAt(i);
            // Each child must contain sub_check, sub_title and sub_desc; this holds because every
            // row is inflated by addItemView from the same layout.
            View checkView = view.findViewById(R.id.sub_check);
            checkView.setVisibility(View.GONE);
            TextView titleTv = view.findViewById(R.id.sub_title);
            TextView descTv = view.findViewById(R.id.sub_desc);
            String contentDesc = titleTv.getText() + " " + descTv.getText() + " " + getString(R.string.not_selected);
            view.setContentDescription(contentDesc);
        }
        Item item = (Item) itemView.getTag();
        View checkView = itemView.findViewById(R.id.sub_check);
        checkView.setVisibility(View.VISIBLE);
        TextView titleTv = itemView.findViewById(R.id.sub_title);
        TextView descTv = itemView.findViewById(R.id.sub_desc);
        String contentDesc = titleTv.getText() + " " + descTv.getText() + " " + getString(R.string.selected);
        itemView.setContentDescription(contentDesc);
        selectedItem = item;
        selectedPackageType = item == null ? getString(R.string.str_catalog_pkg_type_basic) : selectedItem.getContentId();
    }

    /**
     * Html.fromHtml turns anchor tags into URLSpans. For each of them, an UnderlineSpan covering
     * the same range forces the underline on, whatever the link styling would draw.
     */
    private SpannableString linkifyHtml(String html) {
        Spanned text = Html.fromHtml(html);
        SpannableString buffer = new SpannableString(text);
        for (URLSpan span : buffer.getSpans(0, buffer.length(), URLSpan.class)) {
            buffer.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint p) {
                    p.setUnderlineText(true);
                }
            }, buffer.getSpanStart(span), buffer.getSpanEnd(span), 0);
        }
        return buffer;
    }

    private void updateSelectTitle() {
        // The generic select title appears when the basic-tier and eligible-status pair holds or
        // an upgrade is possible; otherwise the account-level upgrade title is shown.
        if (((hasEligibleStatus() && VerizonSettings.getInstance(activity).isBasicTierEnabled()) || isUpgradeEligible())) {
            selectSubscriptionTitle.setText(getString(R.string.catalog_select_subscription_level));
        } else {
            selectSubscriptionTitle.setText(getString(R.string.catalog_upgrade_account_level_subscription));
        }
    }

    /**
     * True for user type 2 with no recorded account-level purchase and more than one eligible
     * item. A null list counts as 0, so with type 2 and no purchase, two items give true and one
     * gives false.
     */
    private boolean isUpgradeEligible() {
        int subType = subscriptionHelper.getUserType();
        // getEligibleItems re-reads the parcel from the intent on each of the two calls.
        int items = getEligibleItems() != null ? getEligibleItems().size() : 0;
        return (subType == 2 && !LaunchIntents.hasAccountLevelPurchase(activity) && items > 1);
    }

    private void updateFreeDescription() {
        int subType = subscriptionHelper.getUserType();
        // User types 1005 and 1025 get the line-level free text; updateCurrentPlanText treats the
        // same pair as line level.
        if (subType == 1005 || subType == 1025) {
            freeDescView.setText(getString(R.string.catalog_line_level_free_desc));
        } else {
            freeDescView.setText(getString(R.string.free_desc));
        }
    }

    private boolean hasEligibleStatus() {
        // A basic scan that is supported but disabled makes the status ineligible, whatever the
        // user type.
        if (delegate.isBasicScanSupported(requireContext()) && !delegate.isBasicScanEnabled()) {
            return false;
        }
        int subType = subscriptionHelper.getUserType();
        // Example: with the scan supported and enabled, type 5 gives true and type 3 gives false.
        boolean hasEligibleStatus = subType == 0
                || subType == 2
                || subType == 5;
        return hasEligibleStatus;
    }

    private void updateCurrentPlanText() {
        // This uses the same condition as the not-now button and basic row, so the three views
        // always change together.
        if (hasActiveSubscription()) {
            currentPlanLayout.setVisibility(View.GONE);
        } else {
            currentPlanLayout.setVisibility(View.VISIBLE);
            String currentPlan;
            // Plan text is chosen by the user type reported by the subscription helper
            switch (subscriptionHelper.getUserType()) {
                case 3:
                    currentPlan = getString(R.string.current_basic_trial_level) + "\n" + getString(R.string.current_basic_premium_level_desc);
                    break;
                case 4:
                    currentPlan = getString(R.string.current_basic_premium_level) + "\n" + getString(R.string.current_basic_premium_level_desc);
                    break;
                case 1005:
                case 1025:
                    currentPlan = getString(R.string.catalog_current_line_level, getString(R.string.app_name)) + "\n" + getString(R.string.catalog_current_line_level_desc);
                    break;
                // Types 1015 and 1030 show only a title, with no second description line.
                case 1015:
                case 1030:
                    currentPlan = getString(R.string.account_level, getString(R.string.app_name));
                    break;
                // Every other type, including 0, 2 and 5, falls back to the basic-level title and
                // description.
                default:
                    currentPlan = getString(R.string.basic_level, getString(R.string.app_name)) + "\n" + getString(R.string.current_basic_level_desc);
                    break;
            }
            currentSubTypeView.setText(currentPlan);
        }
    }

    /**
     * Sends the analytics event only when the activity was opened with the boolean extra
     * isUpsellToPaidNotification set true. It runs each time showCatalogItems runs.
     */
    private void reportUpsellNotification() {
        boolean isFromUpsellNotification = false;
        Intent intent = requireActivity().getIntent();
        if (intent != null) {
            isFromUpsellNotification = intent.getBooleanExtra("isUpsellToPaidNotification", false);
        }
        if (isFromUpsellNotification) {
            Tracer.debug(TAG, "reporting upsell system notification to GA");
            AnalyticsEvents.trackEvent(activity, VZGAEvent.UPSELL_SYSTEM_NOTIFICATION_SELECTED,
                    getString(R.string.upsell_system_notification_trigger_type), null,
                    getString(R.string.str_catalog_screen));
        }
    }

    private List<Item> getEligibleItems() {
        CheckEligibilityResponse response = getEligibilityResponse();
        // Returns null when there is no intent or no parcel; the callers handle null themselves.
        return (response != null) ? response.getItems() : null;
    }

    private CheckEligibilityResponse getEligibilityResponse() {
        Intent intent = requireActivity().getIntent();
        // Nothing is cached here; each call parses the parcel again from the intent extras.
        return (intent != null) ? (CheckEligibilityResponse) intent.getParcelableExtra("CheckEligibilityResult") : null;
    }

    private boolean shouldShowBasicOnly() {
        // True only when the basic row is selected (or nothing is) and the basic scan is enabled.
        return (selectedItem == null && delegate.isBasicScanEnabled()
                ? true : false);
    }

    private boolean isFromBasicScanUpgrade() {
        // Returns false when the extra is absent. The result picks the analytics trigger label on
        // activation and the post-purchase route on success.
        return requireActivity().getIntent().getBooleanExtra(" isFromDwBasicScanUpgrade", false);
    }

    @Override
    public void onClick(View target) {
        int id = target.getId();
        if (id == R.id.activate) {
            onActivateClicked();
        } else if (id == R.id.not_now) {
            // onNotNowChosen runs before leaving, so the remind-me, catalog-pending and
            // catalog-shown flags are written whichever screen follows.
            DarkWebBasicScan basicScan = new DarkWebBasicScan(VerizonSettings.getInstance(requireContext()));
            onNotNowChosen();
            if (basicScan.shouldLaunchEnrollment(requireContext())) {
                launchIdentityEnroll();
            } else {
                finishToDashboard();
            }
        } else if (id == R.id.terms_and_conditions) {
            openTerms();
        } else if (id == R.id.privacy_policy) {
            openPrivacyPolicy();
        } else if (id == R.id.txtLearnmore) {
            openLearnMore();
        } else if (id == R.id.close) {
            finishToDashboard();
        }
    }

    private void launchIdentityEnroll() {
        Intent intent = QuaveVexIntents.IDENTITY_ENROLL_ACTIVITY.getIntentObj(getActivity());
        // SINGLE_TOP with CLEAR_TOP reuses an existing enroll activity and drops any activities
        // above it; this screen is not finished here.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(getString(R.string.last_trigger_action), getTriggerAction());
        startActivity(intent);
    }

    private void openLearnMore() {
        String learnMoreUrl = ConfigManager.getInstance(getActivity()).
                getStringConfig(ConfigManager.Configuration.CATALOG_LEARN_MORE_URL);
        // TextUtils.isEmpty also covers a null config value, so a missing URL makes the tap do
        // nothing.
        if (!TextUtils.isEmpty(learnMoreUrl)) {
            Uri learnMoreUri = Uri.parse(learnMoreUrl);
            // The learn-more page opens outside the app through ACTION_VIEW, unlike the terms and
            // privacy pages, which use the in-app web view.
            Intent intent = new Intent(Intent.ACTION_VIEW, learnMoreUri);
            startActivity(intent);
        }
    }

    private void openPrivacyPolicy() {
        String privacyPolicyUrl = ConfigManager.getInstance(getActivity()).
                getStringConfig(ConfigManager.Configuration.EULA_PRIVACY_POLICY_URL);
        // An empty privacy-policy URL leaves the tap with no effect.
        if (!TextUtils.isEmpty(privacyPolicyUrl)) {
            openInAppWebView(privacyPolicyUrl,
                    getString(R.string.eula_text_privacy_policy_desc));
        }
    }

    private void openTerms() {
        String tncUrl = ConfigManager.getInstance(getActivity()).
                getStringConfig(ConfigManager.Configuration.EULA_TERMS_CONDITIONS_URL);
        // An empty terms URL leaves the tap with no effect.
        if (!TextUtils.isEmpty(tncUrl)) {
            openInAppWebView(tncUrl, getString(R.string.terms_and_conditions_title));
        }
    }

    private void finishToDashboard() {
        // In a registration flow hosted by an UpgradeBaseActivity, handleExit decides first, and
        // the dashboard is opened only when it returns false.
        if (isRegistrationFlow() && getActivity() instanceof UpgradeBaseActivity) {
            if (!UpgradeBaseActivity.handleExit(getActivity()))
                goToDashboard();
        } else {
            goToDashboard();
        }
    }

    private void goToDashboard() {
        // The dashboard is started with SINGLE_TOP, CLEAR_TOP and NO_ANIMATION, and the host is
        // then finished so the catalog leaves the back stack.
        startActivity(IntentFactory.createIntent(activity, "mcafee.vzwmms.intent.action.dashboard")
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        requireActivity().finish();
    }

    private boolean isRegistrationFlow() {
        // True only when the trigger extra equals the registration string; the short-circuit order
        // guards against a missing activity, intent or extra.
        return getActivity() != null && getActivity().getIntent() != null &&
                getActivity().getIntent().hasExtra(getString(R.string.last_trigger_action)) &&
                getActivity().getIntent().getStringExtra(getString(R.string.last_trigger_action))
                        .equals(getString(R.string.registration));
    }

    private void onNotNowChosen() {
        // Remind-me scheduling and catalog-action recording run before the pending flag is cleared
        // and the catalog is marked shown, and the analytics event comes last.
        scheduleRemindMe();
        recordNotNowPreference();
        VerizonSettings cs = VerizonSettings.getInstance(activity);
        cs.setCatalogPending(false);
        SettingsStore.getInstance(getActivity()).setCatalogShown(true);
        AnalyticsEvents.trackEvent(activity, VZGAEvent.CATALOG_ACTION,
                null, getString(R.string.not_now), getString(R.string.str_catalog));
    }

    private void recordNotNowPreference() {
        // Shared with the activate path, so choosing either button counts as taking the catalog
        // action.
        SettingsStore.getInstance(activity).setCatalogActionTaken(true);
        VerizonSettings cs = VerizonSettings.getInstance(activity);
        if (!cs.isCatalogActionReported()) {
            // The status update is sent only while the catalog action has not yet been reported.
            new UpsellStatusUpdater(activity).update("2");
        }
    }

    private void scheduleRemindMe() {
        // Skipped once the remind-me-later notification has been shown, so scheduling happens at
        // most until then.
        if (!VerizonSettings.getInstance(getActivity()).isRemindMeLaterShown()) {
            Logger.debug(TAG, "Remind me later clicked, notification not shown, setting clicked time");
            recordRemindMeTime();
            Logger.debug(TAG, "Scheduling remind me later notification");
            new RemindMeLaterNotification(getActivity()).schedule();
        }
    }

    private void recordRemindMeTime() {
        // A stored value of 0 means no time has been recorded yet, so only the first click time is
        // kept.
        if (VerizonSettings.getInstance(getActivity()).getRemindMeLaterClickedTime() == 0L) {
            long now = System.currentTimeMillis();
            VerizonSettings.getInstance(getActivity()).setRemindMeLaterClickedTime(now);
        }
    }

    private void onActivateClicked() {
        // The event and the upsell-pending reset happen before the busy check, so a repeated tap
        // during a request still logs and clears the flag and then returns.
        AnalyticsEvents.trackEvent(activity, VZGAEvent.CATALOG_ACTION,
                isFromBasicScanUpgrade() ? "dwm_basic_scan" :
                        getTriggerAction(), getString(R.string.catalog_activate_subscription), getString(R.string.str_catalog));
        VerizonSettings cs = VerizonSettings.getInstance(activity);
        cs.setUpsellPending(false);
        if (isPresenterBusy()) {
            Logger.debug(TAG, "Already processing other request");
            return;
        }
        recordNotNowPreference();
        SettingsStore.getInstance(getActivity()).setCatalogShown(true);
        sendPackageSelectedEvent(selectedPackageType);
        Logger.debug(TAG, "Selected catalog item: " + selectedItem);
        // Example: with an item selected, any scheduled upsell notification is cancelled, the VPN
        // state is captured, the initiation is reported and showRetry is called. With the basic
        // row and the scan enabled, enrollment starts; otherwise the user goes to the dashboard.
        if (selectedItem != null) {
            if (cs.isUpsellNotificationScheduled()) {
                new UpsellNotification(getContext()).cancel();
            }
            // VPN state is taken before the purchase so reconnectVpn can later tell whether to
            // restore it.
            vpnActive = VpnManager.getInstance(getActivity()).isVpnActive();
            reportPurchaseStatus(VZGAEvent.PURCHASE_INITIATED);
            showRetry();
        } else {
            cs.setCatalogPending(false);
            if (shouldShowBasicOnly()) {
                launchEnrollSubscription();
            } else {
                finishToDashboard();
                activity.finishFromChild(activity);
            }
        }
    }

    @Override
    public AbstractBaseResponse processRequest(Object obj) throws Exception {
        Logger.debug(TAG, "Process request");
        return LicenseManager.getInstance(getActivity()).createSubscription(selectedItem);
    }

    @Override
    public void onRequestSuccess(Object obj, AbstractBaseResponse result) {
        // The VPN is restored before navigating away.
        reconnectVpn();
        IdentityStorage identityStorage = IdentityStorage.getInstance(getContext());
        int userType = identityStorage.getUserType();

        // User types -1, 0 and 1 go to enrollment, or to the post-upgrade enroll screen when the
        // purchase came from a basic-scan upgrade; every other type goes to the start screen.
        if (userType == -1 || userType == 0 || userType == 1) {
            if (isFromBasicScanUpgrade()) {
                // The selected item's secure-account flag is passed along to the post-upgrade
                // enroll screen.
                BasicScanPostUpgradeEnrollActivity.Companion.start(requireContext(), selectedItem.isVzSecureAccount());
            } else {
                launchEnrollSubscription();
            }
        } else {
            launchSubscriptionStart();
        }
        reportPurchaseStatus(VZGAEvent.PURCHASE_SUCCESS);
        activity.finishFromChild(activity);
    }

    @Override
    public void onRequestFailure(Object obj, AbstractBaseResponse result) {
        Logger.debug(TAG, "Transaction failed: " + result);
        String errorMsg = null;
        String msisdn = null;
        // With no result or no error text, a generic dialog is shown, and the reported error
        // becomes the no-internet text only when the network is down.
        if (result == null || TextUtils.isEmpty(result.getErrorMessage())) {
            errorMsg = !NetworkUtils.isNetworkAvailable(activity) ? getString(R.string.no_internet) : null;
            Logger.debug(TAG, "Response NULL. Show generic error message");
            showErrorDialog();
        } else {
            // This cast requires failure results with a message to be
            // CreateBasicSubscriptionResponse instances.
            CreateBasicSubscriptionResponse response = (CreateBasicSubscriptionResponse) result;
            String title = getString(R.string.something_went_wrong);
            errorMsg = response.getErrorMessage();
            msisdn = response.getMsisdn();
            String msg = getString(R.string.err_msg_1);

            // Only this branch counts failures: counts 1 and 2 show err_msg_1, and count 3 onward
            // shows err_msg_2, whose OK button then leaves for the dashboard.
            if (++failureCount > 2) {
                msg = getString(R.string.err_msg_2);
            }
            Logger.debug(TAG, "Response msg: " + msg);
            showApiErrorDialog(title, msg);
        }
        // The msisdn and error text may be null here, as on the generic branch.
        reportPurchaseResult(VZGAEvent.PURCHASE_FAIL, getTriggerAction(), selectedPackageType,
                errorMsg, msisdn, getString(R.string.application_catalog_screen));
        reconnectVpn();
    }

    private String getTriggerAction() {
        Intent intent = requireActivity().getIntent();
        if (intent != null) {
            // The intent extra takes priority; without it, the last trigger action stored in
            // settings is used.
            return (intent.getStringExtra(getString(R.string.last_trigger_action)) != null)
                    ? intent.getStringExtra(getString(R.string.last_trigger_action))
                    : VerizonSettings.getInstance(getContext()).getLastTriggerAction();
        }
        return VerizonSettings.getInstance(getContext()).getLastTriggerAction();
    }

    private void launchSubscriptionStart() {
        Intent intent = QuaveVexIntents.SUBSCRIPTION_START_ACTIVITY.getIntentObj(activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Only the presence of SHOW_BACK_BUTTON on the incoming intent is forwarded, as a boolean.
        intent.putExtra("SHOW_BACK_BUTTON",
                requireActivity().getIntent().hasExtra("SHOW_BACK_BUTTON"));
        if (isRegistrationFlow()) {
            // The registration trigger is passed only in a registration flow, and the host is
            // finished after the start screen launches.
            intent.putExtra(getString(R.string.last_trigger_action), getString(R.string.registration));
        }
        startActivity(intent);
        requireActivity().finish();
    }

    private void launchEnrollSubscription() {
        Intent intent = QuaveVexIntents.IDENTITY_ENROLL_SUBSCRIPTION_ACTIVITY.getIntentObj(activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("SHOW_BACK_BUTTON",
                requireActivity().getIntent().hasExtra("SHOW_BACK_BUTTON"));
        // isFromCatalog is always set, and the trigger extra is always filled: with the
        // registration value in that flow, otherwise through getTriggerAction.
        intent.putExtra("isFromCatalog", true);
        if (isRegistrationFlow()) {
            intent.putExtra(getString(R.string.last_trigger_action), getString(R.string.registration));
        } else {
            intent.putExtra(getString(R.string.last_trigger_action), getTriggerAction());
        }
        startActivity(intent);
        requireActivity().finish();
    }

    @Override
    public void showProgressDialog() {
        // One dialog is reused across repeated shows until hideProgressDialog clears it.
        if (progressDialog3 == null) {
            Context context = getActivity();
            progressDialog3 = new
                    IdentityProgressDialog(context, context.getString(R.string.subscriptionProgressDialogMessage));
        }
        progressDialog3.show();
    }

    @Override
    public void hideProgressDialog() {
        // The field is cleared only when the dialog was showing; a dialog that is no longer
        // showing stays referenced and is reused.
        if (progressDialog3 != null && progressDialog3.isShowing()) {
            progressDialog3.dismiss();
            progressDialog3 = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void sendPackageSelectedEvent(String packageType) {
        AnalyticsEvents.trackEvent(activity, VZGAEvent.CATALOG_SCREEN_PACKAGE_SELECTED,
                null, packageType, getString(R.string.str_catalog_screen));
    }

    private void reconnectVpn() {
        // A new dialog is attached to the host whenever one exists, but it reconnects only if the
        // VPN was active when the purchase began and the ESAFE_WIFI component is enabled.
        VpnDialog dialog = new VpnDialog();
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            dialog.attach(fragmentActivity);
        }
        Logger.debug(TAG, "Reconnecting VPN...");
        if (vpnActive && MSSComponentConfig.ESAFE_WIFI.isEnabled(getActivity())) {
            dialog.reconnect(getActivity());
        }
    }

    private void reportPurchaseResult(VZGAEvent event, String triggerType, String triggerAction,
                                      String eventLabel1, String eventLabel2, String screenName) {
        // Nothing is sent while the report session is disabled. The failure path passes the
        // package type as the fourth argument, and the error text and msisdn as the two labels.
        ReportSession session = new ReportSessionImpl(activity);
        if (session.isEnabled()) {
            Report report = AnalyticsHelper.createReport(event, activity,
                    triggerType, triggerAction, screenName);
            report.putField("Event.Label.1", eventLabel1);
            report.putField("Event.Label.2", eventLabel2);
            session.send(report);
        }
    }

    private void openInAppWebView(String url, String title) {
        Intent intent = QuaveVexIntents.IN_APP_WEB_VIEW.getIntentObj(
                requireActivity().getApplicationContext());
        // The intent is built from the application context, and NEW_TASK is added to SINGLE_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    private void reportPurchaseStatus(VZGAEvent event) {
        // Called only from the item path and its success callback, where selectedPackageType comes
        // from the item's content id.
        ReportSession session = new ReportSessionImpl(activity.getApplicationContext());
        if (session.isEnabled()) {
            Report report = AnalyticsHelper.createReport(event, activity,
                    getTriggerAction(), selectedPackageType.toLowerCase(),
                    getString(R.string.application_catalog_screen));
            // A registration time above 0 labels the user existing_user; 0 gives new_user.
            report.putField("hit_label_1", (VerizonSettings.getInstance(activity).getRegistrationTime() > 0L ? "existing_user" : "new_user"));
            session.send(report);
        }
    }

    /**
     * The dialog has a single OK button. Below three failures it just closes, leaving the catalog
     * open for another attempt, and from the third failure onward OK leaves for the dashboard.
     */
    private void showApiErrorDialog(String title, String message) {
        OneCTADialog dialog = OneCTADialog.create(
                new ConfirmationDialogData(title, message, getString(R.string.ok_string), null),
                new ConfirmationListener() {
                    @Override
                    public void onPositiveButtonClick() {
                        if (failureCount > 2) {
                            finishToDashboard();
                        }
                    }
                }, false);
        dialog.show(getParentFragmentManager(), "api_error_dialog");
    }
}
