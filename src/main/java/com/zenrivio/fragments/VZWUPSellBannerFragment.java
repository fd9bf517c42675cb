/*
 * Shows an upsell banner for the license types 2, 1005 and 1025, and opens either a trial-expiry
 * screen or the catalog screen when the user acts on it. onCreate registers the fragment with the
 * upsell notification manager and the license change notifier, and onDestroy removes both
 * registrations. Every callback from them, and every clearing of the upsell bar, funnels into the
 * inherited onLicenseChanged; Observer callbacks are first moved onto the UI thread. The banner's
 * closed state is kept in a field and mirrored to ConfigManager, and it is reset to open whenever
 * the content is refreshed. Tapping the banner body asks for confirmation in a dialog before
 * opening the purchase screen, while the buy button opens it directly.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.dialog.ConfirmationDialog;
import com.zenrivio.dialog.ConfirmationDialogData;
import com.zenrivio.dialog.ConfirmationListener2;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.verizon.analytics.AnalyticsTracker;
import com.zenrivio.verizon.license.LicenseChangeNotifier;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationObserver;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.StringFormatter;
import com.quavevex.suite.R;

import java.util.Observable;
import java.util.Observer;

public class VZWUPSellBannerFragment extends RenewalExpiredBannerFragment
										implements View.OnClickListener, UpsellNotificationObserver, Observer {
	
	private static final String TAG = VZWUPSellBannerFragment.class.getSimpleName();
	private Button buyButton;
	private View bannerView;
	private ImageView nextImage;
	private ImageView closeImage;
	private ImageView indicatorImage;
	private ConfigManager configManager2;
	/**
	 * In-memory copy of the persisted ODT_RENEWAL_BANNER_CLOSED flag, loaded in onCreate.
	 */
	private boolean bannerClosed2;
	private boolean takeActionEnabled = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate.");
		configManager2 = ConfigManager.getInstance(getActivity());
		bannerClosed2 = configManager2
				.getBoolConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED);
		UpsellNotificationManager.getInstance(getActivity()).addNotificationObserver(this);
		LicenseChangeNotifier.getInstance(getActivity()).addObserver(this);
	}
	
	/**
	 * The field is updated before persisting, so it holds the new value even when setConfig throws
	 * UseConfigSpecificMethod and nothing is saved.
	 */
	private void setBannerClosed(boolean bannerClosed) {
		bannerClosed2 = bannerClosed;
		try {
			configManager2.setConfig(
					ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED,
					String.valueOf(bannerClosed2));
		} catch (UseConfigSpecificMethod e) {
		}
	}
	
	/**
	 * Reads the license from a new LicenseManager rather than subscriptionInfo. For types 2, 1005
	 * and 1025 the close icon is shown and the next icon removed. Any other type hides the close
	 * icon and makes the next icon invisible, so it still keeps its layout space.
	 */
	private void updateButtonVisibility() {
		LicenseManager mgr = new LicenseManager(getActivity());
		int licType = mgr.getLicenseType();
		boolean isUpsellLicense = licType == 2
				|| licType == 1005
				|| licType == 1025;
		if(!isUpsellLicense) {
			nextImage.setVisibility(View.INVISIBLE);
			closeImage.setVisibility(View.GONE);
		}else {
			nextImage.setVisibility(View.GONE);
			closeImage.setVisibility(View.VISIBLE);
			
		}
	}
	
	/**
	 * Expects the layout inflated by the superclass to contain btnBuy, next, close and indicator;
	 * each is dereferenced without a null check.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		bannerView = root;
		buyButton = root.findViewById(R.id.btnBuy);
		buyButton.setOnClickListener(this);
		
		bannerView.setOnClickListener(this);
		
		nextImage = root.findViewById(R.id.next);
		closeImage = root.findViewById(R.id.close);
		indicatorImage = root.findViewById(R.id.indicator);
		
		// This listener replaces the one set just above, so taps on the banner body open the
		// confirmation dialog and never reach onClick.
		bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProtectMoreDialog();
            }
        });
		
		closeImage.setImageResource(R.drawable.close_icon);
		closeImage.setOnClickListener(this);
		
		return root;
	}
	
	/**
	 * Reopens a closed banner, then restyles it from subscriptionInfo's license type. Only type 2
	 * adds the "UpsellBanner" analytics trail. riskLevel stays Upsell in every branch, so
	 * banner_type is always Upsell's ordinal. Other license types keep the inherited layout but
	 * still record the extras and a banner-shown event.
	 */
	@Override
	public void updateBannerContent() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (bannerClosed2) {
			setBannerClosed(false);
		}
		
		updateButtonVisibility();
		
		RiskLevel riskLevel = RiskLevel.Upsell;
		indicatorView.setVisibility(View.VISIBLE);
		
		Bundle args = new Bundle();
		
		int licType = subscriptionInfo.getLicenseType();
		Logger.debug(TAG, "License type: " + licType);
		
		switch (licType) {
			case 2:
				riskLevel = RiskLevel.Upsell;
				args.putString("ga_data_trail", "UpsellBanner");
				applyUpsellLayout();
				break;
				
			case 1005:
			case 1025:
				applyUpsellLayout();
				break;
		}
		
		mAttrExtras = args;
		
		if (mAttrExtras != null) {
			mAttrExtras.putInt("banner_type", riskLevel.ordinal());
		}
		AnalyticsTracker.getInstance(getActivity()).trackBannerShown();
	}
	
	/**
	 * Black background, no buy button, no summary and no indicator, with the title rendered in
	 * white.
	 */
	private void applyUpsellLayout() {
		bannerView.setBackgroundResource(R.color.black);
		buyButton.setVisibility(View.GONE);
		setTitle(toWhiteHtml(getString(R.string.upsell_banner_line_level)));
		setSummary(null);
		indicatorImage.setVisibility(View.GONE);
	}
	
	/**
	 * The string is spliced into the markup unescaped, so any HTML tags in the resource are
	 * interpreted too.
	 */
	private Spanned toWhiteHtml(String str) {
		return Html.fromHtml("<font color=\"#FFFFFF\">" + str + "</font>");
	}
	
	/**
	 * Handles only the buy button and the close icon; for close, the closed flag is persisted
	 * before the banner is hidden and the banner state is reset to 0.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBuy) {
			openPurchaseScreen();
		} else if (id == R.id.close) {
			setBannerClosed(true);
			setHidden(true);
			RegistrationStorage.getInstance(getActivity()).setBannerState(0);
		}
	}
	
	/**
	 * Does nothing unless purchases are allowed. License type 3 or the post-trial period selects
	 * the trial-expiry screen, which is told which case applies. Every other case opens the
	 * catalog screen tagged with "upsell banner" as the trigger. SINGLE_TOP reuses the target
	 * activity if it is already on top.
	 */
	private void openPurchaseScreen() {
		if (!SettingsStore.getInstance(getActivity()).isPurchaseAllowed()) {
			return;
		}
		
		Intent intent;
		boolean isPostTrialNotification = LaunchIntents.isPostTrialPeriod(getActivity());
		
		final int licenseType = subscriptionInfo.getLicenseType();
		if (licenseType == 3
				|| isPostTrialNotification) {
			// if trial expiry or trial post expiry then launch trial expiry
			// notification screen
			Logger.debug(TAG,
					"Either trial or post trial expiry reminder. So loading trial expiry UI");
			intent = QuaveVexIntents.FREE_TRIAL_EXPIRY_DETAILS_ACTIVITY
					.getIntentObj(getActivity());
			intent.putExtra(
					"IS_POST_TRIAL_NOTIFICATION",
					isPostTrialNotification);
			sendTrialExpiryAnalytics();
		} else {
			Logger.debug(TAG, "Launching catalog screen");
			intent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY
					.getIntentObj(getActivity());
			intent.putExtra(getString(R.string.last_trigger_action),
					"upsell banner");
			AnalyticsEvents
					.trackEvent(getActivity(),
							VZGAEvent.UPSELL_BANNER_FOR_BASIC_SELECTED,
							null,
							getString(R.string.str_catalog_screen),
							getString(R.string.str_upsell_banner_for_basic_screen));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	@Override
	public void onUpsellShown() {
		onLicenseChanged();
	}
	
	@Override
	public void onUpsellHidden() {
		onLicenseChanged();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		UpsellNotificationManager.getInstance(getActivity())
				.removeNotificationObserver(this);
		LicenseChangeNotifier.getInstance(getActivity()).deleteObserver(this);
		Logger.debug(TAG, "Deleted observer.");
	}
	
	/**
	 * While takeActionEnabled is false this reports true without delegating to the superclass.
	 * Otherwise, if the upsell bar was showing, it is marked hidden and the banner refreshed, and
	 * the superclass result is returned.
	 */
	@Override
	public boolean takeAction() {
		if (!takeActionEnabled) {
			return true;
		}
		
		boolean showingNotification = super.takeAction();
		if (UpsellNotificationManager.getInstance(getActivity())
				.isUpsellBarShowing()) {
			UpsellNotificationManager.getInstance(getActivity())
					.setUpsellBarShowing(false);
			onLicenseChanged();
		}
		return showingNotification;
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the indicator's space for the Upsell level.
	 */
	@Override
	protected void applyRiskLevel(RiskLevel riskLevel) {
		super.applyRiskLevel(riskLevel);
		indicatorView.setVisibility(riskLevel == RiskLevel.Upsell ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * nextImage is null until onCreateView runs, and then the superclass call is the only effect.
	 * The next icon is the inverse of the close button. When purchase and promotion controls are
	 * disabled it is removed entirely, whatever visible is.
	 */
	@Override
	public void setCloseButtonVisible(boolean visible) {
		if (nextImage != null) {
			if (visible) {
				nextImage.setVisibility(View.INVISIBLE);
			} else {
				nextImage.setVisibility(View.VISIBLE);
			}

			
			if(!ConfigManager.getInstance(getActivity())
        			.getBoolConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS)){
				nextImage.setVisibility(View.GONE);
			}
			
		}
		super.setCloseButtonVisible(visible);
	}
	
	
	/**
	 * Acts only at the Upsell level; any other level leaves the banner as it is. With uptrade
	 * enabled for an active subscription, the content is refreshed instead of hidden.
	 */
	@Override
	protected void hideBanner(){		
		if(getRiskLevel() == RiskLevel.Upsell){
			UpsellNotificationManager.getInstance(getActivity()).setUpsellBarShowing(false);
			if(ConfigManager.getInstance(getActivity()).getBoolConfig(ConfigManager.Configuration.
					ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION) 
					&& LaunchIntents.isSubscribed(getActivity())){
				
				onLicenseChanged();
				
			}else{
				super.hideBanner();
			}
		}
	}
	
	/**
	 * Single instance reused for every notification, posted by update onto the UI thread.
	 */
	private final Runnable licenseChangedRunnable = new Runnable() {
		@Override
		public void run() {
			onLicenseChanged();
			Logger.debug(TAG, "updating from lic change");
		}
	};

	/**
	 * Observable may notify from any thread, so the refresh is posted to the UI thread;
	 * notifications arriving while detached (no activity) are dropped.
	 */
	@Override
	public void update(Observable arg, Object data) {
		Activity activity  = getActivity();
		if(activity != null) {
			Logger.debug(TAG, "Observer got notified.");
			activity.runOnUiThread(licenseChangedRunnable);
		}
	}
	
	/**
	 * Label choice: post-trial gives notification three, otherwise a subscription length of 0
	 * gives two and any other length gives one.
	 */
	private void sendTrialExpiryAnalytics() {
		String label;
		boolean isPostTrialNotification = LaunchIntents.isPostTrialPeriod(getActivity());
		
		if(isPostTrialNotification) {
			label = getString(R.string.str_expiry_notification_three);
		} 
		else {
			int expiryTimeFrame = ConfigManager.getInstance(getActivity())
					.getSubscriptionLength(false);
			label = (expiryTimeFrame == 0) ? getString(R.string.str_expiry_notification_two)
					: getString(R.string.str_expiry_notification_one);
		}
		AnalyticsEvents
				.trackEvent(getActivity(),
						VZGAEvent.TRIAL_EXPIRY_UPSELL_BANNER_NOTIFICATION_SELECTED,
						label,
						getString(R.string.str_free_trial_expiry_screen),
						getString(R.string.str_trial_expiry_upsell_notification_screen));
	}
	
	/**
	 * The product name fills the placeholder in both title and description. The primary button
	 * goes through openPurchaseScreen, so the purchase-allowed check still applies. The secondary
	 * button runs no code. The child fragment manager ties the dialog to this fragment.
	 */
	private void showProtectMoreDialog() {
        String productName = com.zenrivio.branding.ProductStrings.getString(getActivity(), "product_name");
        
        final String message = StringFormatter.format(
                getString(R.string.protect_more_devices_popup_desc),
                new String[]{productName});

        String title = StringFormatter.format(
                getString(R.string.protect_more_devices_popup_title),
                new String[]{productName});

        ConfirmationDialogData data = new ConfirmationDialogData(title,
                                                                 message,
                                                                 getString(R.string.protect_more_popup_button),
                                                                 getString(R.string.no_thanks_popup_button));

        ConfirmationDialog.newInstance(data, new ConfirmationListener2() {
            @Override
            public void onPrimaryButtonClick() {
                openPurchaseScreen();
            }
            @Override
            public void onSecondaryButtonClick() { }
        }).show(getChildFragmentManager(), TAG);
    }
}
