/*
 * Shows the user's subscription state: the account email, a status line, the days left shown as an
 * expiry date, and entry points to upgrade or activate. onCreate sets up the license source and
 * registers a per-instance rating id with RiskRatingManager, and onCreateView binds the views.
 * onResume adds the fragment as a license listener and runs updateSubscriptionStatus, which
 * onLicenseChanged also posts. updateSubscriptionStatus works out a status string and a RiskLevel
 * from the registration flag, the license subtype and the days left to expiry, then sets texts and
 * visibilities. Clicks start activation, payment or purchase screens, and onDestroy unregisters
 * the rating id and the listener.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.activation.ActivationManager;
import com.zenrivio.analytics.Analytics;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.drawer.DrawerController;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.riskrating.RiskRatingManager;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.StringFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SubscriptionStatusFragment extends BaseFragment implements View.OnClickListener, LicenseListener {

    TextView emailText;
    TextView subscriptionText;
    TextView daysLeftText;
    TextView premiumCodeText;
    TextView upgradeView;
    ImageView nextIcon;
    ActivationManager activationManager;
    private FeatureConfig licenseInfo;
    private String subscriptionTitle;
    private String daysLeftLabel;
    private String statusId;
    /**
     * Last value read from ActivationManager.getState; a value of 4 makes an unregistered user see
     * the expiry row instead of the premium-code entry.
     */
    int activationState=1;
    View rootView=null;
    Context context = null;

    String dateFormatPattern = "MM-dd-yyyy";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Later startActivity calls go through this non-activity context, so launchActivation and
        // launchIntent add FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
        // activity from outside an activity.
        context = getActivity().getBaseContext();
        licenseInfo = new LicenseManager(getActivity());
        subscriptionTitle = getString(R.string.ws_subscription);
        daysLeftLabel = getString(R.string.ws_daysleft);
        activationManager = ActivationManager.getInstance(context);
        // The hash code makes the rating id different for each fragment instance, so two instances
        // keep separate ratings; onDestroy unregisters the same id.
        statusId = "license.ss." + String.valueOf(hashCode());
        FragmentActivity carObj= getActivity();
        if (carObj != null) {
            RiskRatingManager.getInstance(carObj).register(statusId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.subscription_fragment, container, false);
        emailText = rootView.findViewById(R.id.Email_id_Header);
        subscriptionText = rootView.findViewById(R.id.Subscription_id_Header);
        daysLeftText = rootView.findViewById(R.id.Days_left_id_Header);
        premiumCodeText = rootView.findViewById(R.id.Enter_PremiumCode_text);
        nextIcon = rootView.findViewById(R.id.ic_next);
        upgradeView = rootView.findViewById(R.id.upgrade_image);
        emailText.setOnClickListener(this);
        premiumCodeText.setOnClickListener(this);
        nextIcon.setOnClickListener(this);
        upgradeView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added on every resume and removed only in onDestroy.
        licenseInfo.addListener(this);
        updateSubscriptionStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private String getUserEmail() {
        String userEmail = SettingsStore.getInstance(context).getUserEmail();
        // A null or empty stored email falls back to the Sign In text, so the header always shows
        // something the user can tap.
        if (userEmail == null || userEmail.isEmpty()) {
            userEmail = context.getString(R.string.Sign_In);
        }
        Log.e("", ">>>> USer Email "+ userEmail);
        return userEmail;
    }

    @Override
    public void onDestroy() {
        RiskRatingManager.getInstance(SubscriptionStatusFragment.this.getActivity()).unregister(statusId);
        licenseInfo.removeListener(this);
        super.onDestroy();
    }

    protected void updateSubscriptionStatus() {
        Activity activity = getActivity();
        String expirydaysLeftLabelDisplay = null;
        // Runs before the activity check and sets the visibility of daysLeftText and
        // premiumCodeText; the subtype check at the end of this method sets daysLeftText
        // visibility again.
        updateActivationState();
        if (activity == null) {
            return;
        }
        // Defaults for an unregistered user: the status stays the expired text, while the rating
        // set below is Safe.
        String subscriptionStatus = getString(R.string.ws_subscription_status_expired);
        int colorResId = R.color.text_risk;
        RiskLevel level = RiskLevel.Risk;

        //License
        int subscriptionType = licenseInfo.getSubType();
        Logger.d("SubscriptionStatusFragment", "Subscription Type: " + subscriptionType);
        boolean isUserRegistered = PreferenceReader.getBoolean(activity, "user_registered");
        // Stays 1 when the expiry time has already passed, so that case still reads as one day
        // left, with tomorrow as the expiry date.
        long daysleft = 1;
        if (isUserRegistered) {
            if (2 == subscriptionType) {
                subscriptionStatus = getString(R.string.ws_subscription_status_expired);
                if (ConfigManager.getInstance(activity).getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
                    level = RiskLevel.Safe;
                    RiskRatingManager.getInstance(activity).setRating(statusId, level);
                } else {
                    RiskRatingManager.getInstance(activity).setRating(statusId, RiskLevel.Risk);
                }
            } else {
                long renewDays = ConfigManager.getInstance(SubscriptionStatusFragment.this.getActivity()).getLongConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
                long expireLefts = licenseInfo.getExpiryTime() - System.currentTimeMillis();
                if (0 < expireLefts) {
                    // Ceiling division by one day in milliseconds: 1 ms left gives 1, exactly
                    // 86,400,000 ms gives 1, and 86,400,001 ms gives 2.
                    daysleft = (expireLefts + (24*3600*1000) - 1) / (24*3600*1000);
                }
                // Subtype 1 shows the about-to-expire text and is Safe only above renewDays; with
                // renewDays 7, 5 days left gives Reminding and 10 days gives Safe, and exactly 1
                // day picks the singular string.
                if (1 == subscriptionType) {
                    subscriptionStatus = 1 == daysleft ? getString(R.string.ws_subscription_status_about_to_expire_day_left) : getString(R.string.ws_subscription_status_about_to_expire_days_left, daysleft);
                    // trial user
                    if (daysleft > renewDays) {
                        colorResId        = R.color.text_emphatic;
                        level             = RiskLevel.Safe;
                    } else {
                        colorResId   = R.color.text_reminder;
                        level   = RiskLevel.Reminding;
                    }
                } else if (4 != subscriptionType && daysleft <= renewDays){
                    colorResId   = R.color.text_reminder;
                    level   = RiskLevel.Reminding;
                    subscriptionStatus = 1 == daysleft ? getString(R.string.ws_subscription_status_active_day_left) : getString(R.string.ws_subscription_status_active_days_left, daysleft);

                }else{
                    level = RiskLevel.Safe;
                    colorResId = R.color.text_emphatic;
                    subscriptionStatus = getString(R.string.ws_subscription_status_active_premium);
                }
                RiskRatingManager.getInstance(activity).setRating(statusId, level);
            }
        } else {
            RiskRatingManager.getInstance(activity).setRating(statusId, RiskLevel.Safe);
        }

        String.format("<font>%s</font><font color=\"#%06X\">%s</font>", new Object[] {
                subscriptionTitle, Integer.valueOf(0xffffff & activity.getResources().getColor(colorResId)), subscriptionStatus});

        // The date is today plus daysleft days, formatted with dateFormatPattern.
        String newExpiryDate = formatExpiryDate(daysleft);
        expirydaysLeftLabelDisplay = daysLeftLabel + newExpiryDate;
        // Bolds only the date that follows the label.
        SpannableStringBuilder s = styleTrailingText(expirydaysLeftLabelDisplay, daysLeftLabel);
        daysLeftText.setText(s);

        String SubscriptionTextHeader = getString(R.string.ws_subscription);
        SpannableString spanString = new SpannableString(SubscriptionTextHeader);
        spanString.setSpan(new UnderlineSpan(), 0, SubscriptionTextHeader.length(), 0);
        subscriptionText.setText(spanString);

        // The listener is replaced on every update; registered users go straight to the payment
        // screen, others go to activation with trigger_id 4 and the payment action stored in
        // action_after_activation.
        subscriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivityIfNeeded();
                Analytics analytics = new Analytics();
                analytics.trackEvent(getActivity(), "Subscription");
                String user_account_url = null;
                Intent subscriptionUrlIntent = null;
                if (PreferenceReader.getBoolean(context, "user_registered") ) {
                    user_account_url = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.toString();
                    if(!TextUtils.isEmpty(user_account_url)){
                        subscriptionUrlIntent = IntentFactory.createIntent(context, user_account_url);
                    }
                } else {
                    user_account_url = QuaveVexIntents.ACTIVATE_PHONE.toString();
                    if(!TextUtils.isEmpty(user_account_url)) {
                        subscriptionUrlIntent = IntentFactory.createIntent(context, user_account_url);
                        Bundle bundle = new Bundle();
                        bundle.putInt("trigger_id", 4);
                        bundle.putString("action_after_activation", QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.toString());
                        subscriptionUrlIntent.putExtras(bundle);
                    }
                }
                    startActivity(subscriptionUrlIntent);
            }

        });

        if (null != rootView) {
            TextView statusTxtView = rootView.findViewById(R.id.subscription_id_status);
            if (null != statusTxtView) {
                statusTxtView.setText(subscriptionStatus);
            }
        }
        boolean isUserReg = PreferenceReader.getBoolean(activity, "user_registered");
        boolean isSilentActivation = ConfigManager.getInstance(activity).isSilentActivationEnabled();

        if (Logger.isLoggable("SubscriptionStatusFragment", 3)) {
            Logger.d("SubscriptionStatusFragment", "Is user reg: " + isUserReg);
            Logger.d("SubscriptionStatusFragment", "Is silent activation: " + isSilentActivation);
        }

        String username = getUserEmail();

        // Use a smaller font size when the user name is too long to display in 20sp
        if (StringFormatter.isLongText(username)) {
            emailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            emailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }

        emailText.setText(username);
        Logger.d("SubscriptionStatusFragment", "isPaidUser: " + isPaidUser(context));
        Logger.d("SubscriptionStatusFragment", "SubscriptonType before Paid USer: " + licenseInfo.getSubType());
        // isPaidUser is checked apart from the subtype logic above, and it alone decides whether
        // the upgrade image shows.
        if (isPaidUser(context)) {
            upgradeView.setVisibility(View.GONE);
            Logger.d("SubscriptionStatusFragment", "UpGrade Imafe Hide ");
        } else {
            upgradeView.setVisibility(View.VISIBLE);
            Logger.d("SubscriptionStatusFragment", "UpGrade Imafe Show ");
        }
        // This flag feeds the final daysLeftText visibility: visible only when the flag is on and
        // the subtype is not 2, 4, 5 or 6, which overrides what updateActivationState set.
        boolean showExpiryDate = ConfigManager.getInstance(context).getBoolConfig(ConfigManager.Configuration.SHOW_EXPIRY_DATE);
        // Show expiry date
        if (2 != subscriptionType
                && 5 != subscriptionType
                && 6 != subscriptionType
                && 4 != subscriptionType
                && showExpiryDate == true) {
            daysLeftText.setVisibility(View.VISIBLE);
        } else {
            daysLeftText.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the activation screen with both flags as extras: launch_activation_code marks a start
     * from the premium-code controls, registration_hamburger a start from the email header.
     */
    private void launchActivation(String activationScreen,
                                  boolean isFromHamburger,
                                  boolean isFromRegistration) {
        Intent i = IntentFactory.createIntent(context, activationScreen);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("launch_activation_code", isFromHamburger);
        i.putExtra("registration_hamburger", isFromRegistration);
        context.startActivity(i);
    }

    private void launchIntent(Intent i) {
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    public void onClick(View v) {
        // The premium-code text and the next icon act as one control and start activation only for
        // unregistered users; for registered users the click just records the analytics event.
        if ((v.getId() == R.id.ic_next) || (v.getId() == R.id.Enter_PremiumCode_text)){
            Analytics purchase = new Analytics();
            purchase.trackEvent(getActivity(), "Activation code");
            if (!PreferenceReader.getBoolean(context, "user_registered")) {
                launchActivation(QuaveVexIntents.ACTIVATE_PHONE.toString(), true, false);
            }
        } else if(v.getId() == R.id.Email_id_Header) {
            Analytics purchase = new Analytics();
            purchase.trackEvent(getActivity(), "Signin");
            if (!PreferenceReader.getBoolean(context, "user_registered")) {
                launchActivation(QuaveVexIntents.ACTIVATE_PHONE.toString(), false, true);
            }
        } else if(v.getId() == R.id.upgrade_image){

            Intent subscriptionUrlIntent = null;
            Analytics purchase = new Analytics();
            purchase.trackEvent(getActivity(), "Upgrade");
            Logger.d("SubscriptionStatusFragment", "Click Upgrade Image" + PreferenceReader.getBoolean(context, "user_registered"));
            // Registered users get the purchase action from CommonPhoneUtils; other users go to
            // activation with that purchase action stored in action_after_activation and
            // trigger_id 4, the same way the subscription header handles them.
            if (PreferenceReader.getBoolean(context, "user_registered") ) {
                 String user_account_url = CommonPhoneUtils.getPurchaseIntent(context).getAction();

                if (!TextUtils.isEmpty(user_account_url)) {
                    Logger.d("SubscriptionStatusFragment", "Launch Purchase action");
                    subscriptionUrlIntent = IntentFactory.createIntent(context, user_account_url);
                }
            } else {
                String user_account_url = QuaveVexIntents.ACTIVATE_PHONE.toString();
                if (!TextUtils.isEmpty(user_account_url)) {
                    subscriptionUrlIntent = IntentFactory.createIntent(context, user_account_url);
                    Bundle bundle = new Bundle();
                    bundle.putInt("trigger_id", 4);
                    bundle.putString("action_after_activation", CommonPhoneUtils.getPurchaseIntent(context).getAction());
                    subscriptionUrlIntent.putExtras(bundle);
                }

                }
                launchIntent(subscriptionUrlIntent);
            }
        // Runs after every click, including clicks that start nothing, and closes the navigation
        // drawer only when the host is a DrawerController whose drawer is open.
        closeActivityIfNeeded();
    }

    /**
     * An unregistered user sees the premium-code entry unless the activation state is 4; in that
     * case the expiry row shows, as it does for registered users.
     */
    private void updateActivationState() {
        activationState = activationManager.getState();
        if (!PreferenceReader.getBoolean(context, "user_registered")) {
            // we are not registered:
            if (activationState == 4) {
                showExpiryMode();
            } else {
                showActivationCodeMode();
            }
        } else {  // registered users always see the expiry info
            showExpiryMode();
        }
    }

    private void closeActivityIfNeeded() {
        if (getActivity() instanceof DrawerController) {
            DrawerController drawerController = (DrawerController) getActivity();
            if (drawerController != null && drawerController.isDrawerOpen()) {
                drawerController.closeDrawer();
            }
        }
    }
    private void showActivationCodeMode() {
        daysLeftText.setVisibility(View.INVISIBLE);
        premiumCodeText.setVisibility(View.VISIBLE);
    }

    private void showExpiryMode() {
        daysLeftText.setVisibility(View.VISIBLE);
        premiumCodeText.setVisibility(View.GONE);
    }
    /**
     * Bolds from the end of stringToMatch to the end of text, so text must start with
     * stringToMatch; for example, a 9-character label plus a 10-character date bolds offsets 9 to
     * 19.
     */
    private SpannableStringBuilder styleTrailingText(String text, String stringToMatch) {
        SpannableStringBuilder in = new SpannableStringBuilder(text);

        int start = stringToMatch.length();
        int  end = text.length();

        int flag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        in.setSpan(boldSpan, start, end, flag);
        return in;
    }

    /**
     * Adds leftDays, cast to int, to the current calendar date; a leftDays of 1 gives tomorrow's
     * date in MM-dd-yyyy.
     */
    private String formatExpiryDate(long leftDays) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        String currentDate = dateFormat.format(date);
        calendar.add(Calendar.DATE, (int)leftDays);
        date = new Date(calendar.getTimeInMillis());
        return dateFormat.format(date);
    }

    @Override
    public void onLicenseChanged() {
        if (Logger.isLoggable("SubscriptionStatusFragment", 3)) {
            Logger.d("SubscriptionStatusFragment", "OnLicense Changed");
        }
        // Posts the update through TaskRunner instead of running it on the thread that delivered
        // the license change, because updateSubscriptionStatus sets view text and visibility.
        TaskRunner.post(new Runnable(){

            @Override
            public void run() {
                updateSubscriptionStatus();
            }
        });
    }
}
