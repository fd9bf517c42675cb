/*
 * Shows an onboarding screen about removing ads, where only the "continue with ads" button is
 * wired. A tap on it sends an analytics event, records in SettingsStore that the screen was shown,
 * and routes by API level and current grants to either the permissions onboarding screen or the
 * dashboard. The screen then finishes.
 */
package com.quavevex.suite.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.mms.resources.R;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.widget.LinearLayout;
import com.zenrivio.wsstorage.SettingsStore;

public class RemoveAdsActivity extends BaseActivity implements ActionBarListener2, ActivityPlugin {
	private TextView titleView;
	private TextView descriptionView;
	private ImageView statusImage;
	private Button likesAdsButton;
	private LinearLayout removeAdsContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout has to be inflated before the findViewById calls below.
		setContentView(R.layout.remove_ads_screen);

		reportScreenView();

		titleView = findViewById(R.id.onboarding_title);
		descriptionView = findViewById(R.id.onboarding_description);
		statusImage = findViewById(R.id.img_status);

		removeAdsContainer = findViewById(R.id.remove_ads_container);
		// Kept hidden until bindViews, called later in onCreate, fills in the texts and shows it.
		removeAdsContainer.setVisibility(View.GONE);

		likesAdsButton = findViewById(R.id.btn_likes_ads);

		bindViews();

	}
	
	private void bindViews() {
		statusImage.setImageResource(R.drawable.bg_screen_grain);
		titleView.setText(getString(R.string.onboarding_remove_ads_title));
		descriptionView.setText(getString(R.string.remove_ads_desc_on_boarding));

		removeAdsContainer.setVisibility(View.VISIBLE);
		likesAdsButton.setOnClickListener(clickListener);
	}
	/**
	 * Sends the user-initiated event only when the report session is enabled.
	 */
	private void reportContinueWithAds() {
		ReportSession session = new ReportSessionImpl(this);
		if (session.isEnabled()) {
			Report report = ReportFactory.createReport("event");
			report.putField("event", "application_continue_with_ads");
			report.putField("feature", "General");
			report.putField("category", "Application");
			report.putField("action", "Continue with Ads");
			report.putField("screen", "Onboarding - Remove Ads");
			report.putField("interactive", String.valueOf(true));
			report.putField("userInitiated", String.valueOf(true));
			session.send(report);
		}
	}
	/**
	 * From LOLLIPOP_MR1 on, the dashboard is reached only when accessibility-based monitoring and
	 * usage access are both held. On LOLLIPOP only usage access counts, and below that the route
	 * is always the dashboard. Example: API 22 with usage access under another monitor policy goes
	 * to the permissions screen.
	 */
	private void navigateAfterRemoveAds(){
		SettingsStore settingsStore = SettingsStore.getInstance(this);
		settingsStore.setRemoveAdsShown(true);
		boolean isAppUsageGranted = PermissionUtils.hasUsageAccess(this);
		boolean isAccessibilityGranted = (AppMonitorPolicy.getInstance(this).getMonitorPolicy() == AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
			if(!isAccessibilityGranted || !isAppUsageGranted ){
				startActivity(IntentFactory.createIntent(getApplicationContext(),"mcafee.intent.action.onboarding_permissions")
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}else{
				startActivity(IntentFactory.createIntent(getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard")
										   .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP){
			if(!isAppUsageGranted){
				startActivity(IntentFactory.createIntent(this,"mcafee.intent.action.onboarding_permissions").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}else{
				startActivity(IntentFactory.createIntent(getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard")
										   .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}else{
			startActivity(IntentFactory.createIntent(getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard")
									   .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		// Finishes after every branch, so this screen leaves the back stack whichever screen was
		// launched.
		finish();
	}

	/**
	 * Any click reports the event first and then navigates.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reportContinueWithAds();
			navigateAfterRemoveAds();
		}
	};

	private void reportScreenView() {
		ReportSession session = new ReportSessionImpl(this);
		if (session.isEnabled()) {
			Report report = ReportFactory.createReport("screen");
			report.putField("feature", "General");
			report.putField("screen", "Onboarding - Remove Ads");
			session.send(report);
		}
	}
}
