package com.renratro.android.verizon.vmsp.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.SettingsKeys;
import com.renratro.android.mts.util.AccountUtil;
import com.renratro.android.pss.notification.InAppNotification;
import com.renratro.android.pss.notification.NotificationRepository;
import com.renratro.android.pss.notification.TimestampFormatter;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.psscore.analytics.UITracker;
import com.renratro.android.psscore.analytics.UITrackerRepository;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.android.util.date.DateUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.actionbar.MainActionBarActivity;
import com.renratro.android.verizon.vmsp.actionbar.NoTabActionBarActivity;
import com.renratro.psscore.analytics.AnalyticsDispatcher;
import com.renratro.psscore.analytics.AnalyticsFilter;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Shows one in-app notification's page in a WebView, chosen by the "ChannelMessageId" intent
 * extra, and reports open, link-click and load events to analytics.
 */
public class NotificationWebViewActivity extends NoTabActionBarActivity {
    private static final Logger logger = LoggerFactory.getLogger(NotificationWebViewActivity.class);

    /**
     * Set by loadNotification. The link handler and the page-finished callback read its fields, so
     * they assume a notification has been loaded first.
     */
    InAppNotification notification;

    private WebView webView;

    private LinearLayout techSupportButton;

    private LinearLayout contactChatButton;

    private LinearLayout contactCallButton;


    /**
     * A field initializer runs before onCreate, so the tracker is bound to this activity from
     * construction. The "webViewExtraData" filter adds notification data to tracked actions.
     */
    final UITracker tracker = UITrackerRepository.Instance.getTracker(this).setFilter("webViewExtraData", createExtraDataFilter());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_webview);

        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new NotificationWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        techSupportButton = findViewById(R.id.tech_suppot_button);
        contactChatButton = findViewById(R.id.contact_support_chat_btn);
        contactCallButton = findViewById(R.id.contact_support_call_btn);

        setUpClickListeners();

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        loadNotification();
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replace the stored intent before reloading, because loadNotification reads getIntent().
        // Without this the previous notification would load again.
        setIntent(i);
        loadNotification();
        tracker.onAction("Updated");
    }

    private void loadNotification() {
        Intent intent = getIntent();
        String channelMessageId = intent.getStringExtra("ChannelMessageId");
        // With no message id nothing is loaded and no "Opened" event is sent.
        if (channelMessageId != null) {
            String isShowFooter = intent.getStringExtra("isShowFooter");
            // Only the text "false", in any case, hides the tech-support button. A missing or
            // different value leaves it shown. Nothing here shows it again, so it stays hidden
            // across later intents.
            if (null != isShowFooter &&  isShowFooter.equalsIgnoreCase("false")) {
                techSupportButton.setVisibility(View.GONE);
            }

            // Hide the page and show the spinner until onPageFinished swaps them back.
            webView.setVisibility(View.GONE);
            findViewById(R.id.progress_bar_loading).setVisibility(View.VISIBLE);

            NotificationRepository repo = new NotificationRepository(this);
            notification = repo.get(channelMessageId);
            webView.loadUrl(notification.url);
            AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("Notification");
            dispatcher.dispatch("Opened",
                            new AnalyticsParam("AnonymousID", AppSettings.getInstance(this).getAnonymousId()),
                            new AnalyticsParam("OS", "Android"),
                            new AnalyticsParam("NotificationHeadline", notification.headline),
                            new AnalyticsParam("NotificationCategory", notification.conversationMessageCategory),
                            new AnalyticsParam("campaignId", notification.campaignId),
                            new AnalyticsParam("abSegmentId", notification.abSegmentId));

            tracker.onAction("BeforeLoading");
        }
    }

    private void setUpClickListeners() {
        try {
            this.contactChatButton.setOnClickListener(new ContactChatClickListener(this));
            this.contactCallButton.setOnClickListener(new ContactCallClickListener(this));
        } catch (Exception e) {
            logger.error(e);
        }
    }


    final void refreshAccountState() {
        String mdn = AppSettings.getInstance(getApplicationContext()).getString(
                SettingsKeys.getSupportNumberKey(), "");
        AccountUtil.placeCall(getApplicationContext(), false, mdn);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        tracker.onClick(item, this);
        // Up navigation returns to the main screen, and the item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            returnToMain();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        tracker.onAction("BackPressed");
        // Back walks the WebView history first and only leaves the screen from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            returnToMain();
        }
    }

    private void returnToMain() {
        // Calls the superclass directly so this class's onBackPressed, which checks WebView
        // history, is not entered again.
        super.onBackPressed();
        startActivity(new Intent(this, MainActionBarActivity.class));
        finish();
    }

    /**
     * Returns true when the url was handed to another activity, so the WebView does not load it
     * itself. Returns false only for a null url.
     */
    protected boolean handleLinkClick(WebViewClient webViewClient,
                                      WebView webView, String url) {
        String nextUrl = url;

        AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("Notification");
        dispatcher.dispatch("LinkClicked",
                    new AnalyticsParam("AnonymousID", AppSettings.getInstance(this).getAnonymousId()),
                    new AnalyticsParam("OS", "Android"),
                    new AnalyticsParam("OS", "Android"),
                    new AnalyticsParam("NotificationHeadline", notification.headline),
                    new AnalyticsParam("NotificationCategory", notification.conversationMessageCategory),
                    new AnalyticsParam("campaignId", notification.campaignId),
                    new AnalyticsParam("link", url),
                    new AnalyticsParam("abSegmentId", notification.abSegmentId));

        if (url == null) {
            return false;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if (url.startsWith("external://")) {
            nextUrl = Uri.decode(url.substring("external://".length()));
        } else {
            // Any other scheme is treated as an in-app link and opened unchanged.
            List<AnalyticsParam> extraParams = Arrays.<AnalyticsParam>asList(
                new AnalyticsParam("Url", url)
            );
            tracker.onAction("LinkToInAppPage", extraParams.toArray(new AnalyticsParam[]{}));
        }

        webView.getContext().startActivity(
            new Intent(Intent.ACTION_VIEW, Uri.parse(nextUrl)));
        return true;
    }

    private AnalyticsFilter createExtraDataFilter(){
        return new NotificationExtraData(this);
    }

    private class NotificationWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Reverses the spinner and page visibility set in loadNotification.
            findViewById(R.id.progress_bar_loading).setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            Date notificationDate = DateUtil
                    .parse(notification.dateCreated);
            // The timestamp stays hidden when dateCreated does not parse.
            if (notificationDate != null) {
                TextView dateView = findViewById(R.id.webview_timestamp);
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(TimestampFormatter.format(getApplicationContext(), notificationDate));
            }
            tracker.onAction("DoneLoading");
            // RESULT_OK is set only after a page has finished loading.
            NotificationWebViewActivity.this.setResult(RESULT_OK);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any other load error closes the screen and shows a no-connection toast.
            if (errorCode != -10) { // ignore unsupported scheme errors
                tracker.onAction("ErrorWhileLoading");
                finish();
                Toast.makeText(
                        getApplicationContext(),
                        getApplicationContext().getString(
                                R.string.no_data_connection_message),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return handleLinkClick(this, webView, url);
        }
    }
}
