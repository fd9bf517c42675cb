/*
 * Shows a safe-browsing warning for a blocked URL and lets the user choose what to do next. The
 * activity reads the URL, the threat type and a browser package and activity name from its intent
 * extras, then builds and shows the nested dialog, which reads those same outer fields. Each
 * dialog click is logged with the URL, then either opens the blocked page in
 * BadsiteWebViewActivity, opens one of three help links in the named browser, or just closes.
 * Every handled click ends by dismissing the dialog and finishing this activity.
 */
package com.renratro.android.safebrowsing.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.psscore.analytics.UITracker;
import com.renratro.android.psscore.analytics.UITrackerRepository;
import com.renratro.android.safebrowsing.R;
import com.renratro.android.util.analytics.AnalyticsParam;

public class WarningDialog extends Activity
{
	/**
	 * The constructor reads threatType and the outer fields, so it must run only after onCreate
	 * has copied the intent extras into them.
	 */
	public class SafeBrowsingWarningDialog extends Dialog implements View.OnClickListener
	{
		private TextView headerText, confirmationText;
		private Button ignoreButton, goBackButton;
		private TextView learnMoreView, advisoryView;
		private TextView reportErrorView;

		public SafeBrowsingWarningDialog(Context context)
		{
			super(context, android.R.style.Theme_Dialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.layout_show_warning_for_safe_browsing);
			this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			ignoreButton = findViewById(R.id.warning_ignore_warning);
			ignoreButton.setOnClickListener(this);

			goBackButton = findViewById(R.id.warning_go_back);
			goBackButton.setOnClickListener(this);

			reportErrorView = findViewById(R.id.warning_report_error);
			reportErrorView.setOnClickListener(this);

			advisoryView = findViewById(R.id.advisory);
			advisoryView.setOnClickListener(this);

			learnMoreView = findViewById(R.id.warning_learn_more);
			headerText = findViewById(R.id.warning_header_text);
			confirmationText = findViewById(R.id.warning_confirmation_text);

			// Only the exact strings "malware" and "phishing" change the header and text; any
			// other value keeps whatever the layout defines.
			if (threatType.equals("malware"))
			{
				headerText.setText(R.string.malware_site_detected);
				confirmationText.setText(R.string.malware_warning_info);

				learnMoreView.setVisibility(View.GONE);
			}
			else if (threatType.equals("phishing"))
			{

				// The learn-more view gets a click listener only in this branch, so it reacts to
				// clicks only for phishing warnings.
				learnMoreView.setVisibility(View.VISIBLE);

				headerText.setText(R.string.phishing_site_detected);
				confirmationText.setText(R.string.phishing_info);
				learnMoreView.setOnClickListener(this);
			}
			
		}

		@Override
		public void onClick(View view)
		{
			// Logging runs before the view checks, so a click on any view using this listener is
			// tracked even if no branch below handles it.
			_trackerUI.onClick(view, new AnalyticsParam[] { new AnalyticsParam("WebsiteURL", blockedUrl) });

			if (view == goBackButton)
			{
				this.dismiss();
				// The activity exists only to host this dialog, so it is finished along with the
				// dialog.
				WarningDialog.this.finish();
			}
			else if (view == ignoreButton)
			{
				// Build intent using the blocked URL
				Uri blockedUri = Uri.parse(blockedUrl);
				// The URL travels as intent data, which BadsiteWebViewActivity reads back with
				// getDataString and loads with JavaScript turned off.
				Intent blockedSiteIntent = new Intent(getApplicationContext(), BadsiteWebViewActivity.class);
				blockedSiteIntent.setData(blockedUri);
				WarningDialog.this.startActivity(blockedSiteIntent);

				this.dismiss();
				WarningDialog.this.finish();
			}
			else if (view == reportErrorView)
			{
				Uri parsedUri = Uri.parse(getString(R.string.report_error_web_link));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
				intent.setData(parsedUri);
				// The class name is the package string followed directly by activityName, so a
				// package "a.b" with an activity name ".Main" yields "a.b.Main".
				intent.setClassName(browserPackage, browserPackage + activityName);
				startActivity(intent);
				this.dismiss();
				WarningDialog.this.finish();
			}
			else if (view == advisoryView)
			{
				Uri parsedUri = Uri.parse(getString(R.string.advisory_web_link));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
				intent.setData(parsedUri);
				intent.setClassName(browserPackage, browserPackage + activityName);
				startActivity(intent);
				this.dismiss();
				WarningDialog.this.finish();
			}
			else if (view == learnMoreView)
			{
				Uri parsedUri = Uri.parse(getString(R.string.phishing_learn_more_link));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
				intent.setData(parsedUri);
				intent.setClassName(browserPackage, browserPackage + activityName);
				startActivity(intent);
				this.dismiss();
				WarningDialog.this.finish();
			}
		}
	}

	/**
	 * Created when the activity object is constructed, so the tracker is ready before onCreate
	 * logs the view event.
	 */
	private final UITracker _trackerUI = UITrackerRepository.Instance.getTracker(this);

	/**
	 * Package and activity suffix of the browser that opens the help links; both come from intent
	 * extras.
	 */
	protected String browserPackage;
	protected String activityName;

	protected PackageManager packageManager;
	protected String blockedUrl;
	protected AppSettings serviceHelper;
	private ContentResolver contentResolver;
	private String threatType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		contentResolver = getContentResolver();
		
		serviceHelper = AppSettings.getInstance(getApplicationContext());


		//obtain the extras from intent info
		blockedUrl = getIntent().getExtras().getString("blockedurl");
		browserPackage = getIntent().getExtras().getString("browserpackage");
		activityName = getIntent().getExtras().getString("activityname");
		threatType = getIntent().getExtras().getString("browserthreattype");
		packageManager = getApplicationContext().getPackageManager();
		
		SafeBrowsingWarningDialog dialog = new SafeBrowsingWarningDialog(this);
		dialog.show();
		// Turning off cancel stops Back and outside touches from closing the dialog, leaving its
		// buttons and links as the only way out.
		dialog.setCancelable(false);

		_trackerUI.onAction("View", new AnalyticsParam[] { new AnalyticsParam("WebsiteURL", blockedUrl) });
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

}
