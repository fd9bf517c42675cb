/*
 * Shows a web page whose URL and toolbar title come from the launching intent, inside a WebView
 * that shares the screen with a loading layout and an error layout. onCreate wires the toolbar
 * back arrow, configures the WebView and starts the load, which hides the WebView behind the
 * loading layout. The PageWebViewClient callbacks set the shared pageError flag and end loading,
 * and updateLoadingState then shows either the page or the error layout. The hardware back key
 * steps through WebView history first. Leaving the screen can first launch the dashboard or the
 * identity components screen, depending on intent extras.
 */
package com.zenrivio.activities.identity.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.verizon.view.VZWTextView;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class VZWWebViewActivity extends AppCompatActivity implements ActivityPlugin {

    private static final String TAG = VZWWebViewActivity.class.getSimpleName();

    private WebView webView;

    // Set when loading the page fails
    private boolean pageError = false;

    /**
     * The toolbar arrow calls onBackPressed directly, so unlike the hardware back key handled in
     * onKeyDown, it never steps back through WebView history.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };
    private VZWTextView titleView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vz_web_view_url);

        final Toolbar toolbar = findViewById(R.id.webToolbar);
        setSupportActionBar(toolbar);

        ImageView backBtn = findViewById(R.id.customToolbarBack);
        backBtn.setOnClickListener(backClickListener);

        titleView = findViewById(R.id.customToolbarTitle);
        webView = findViewById(R.id.webview);

        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            titleView.setText(title);
        }

        // Configuration runs before the load so that JavaScript, the cache settings and
        // PageWebViewClient already apply to the first page requested.
        configureWebView();
        loadUrlFromIntent();
    }

    /**
     * With no intent, the error page is shown directly and the loading layout is never used.
     * Otherwise the "url" extra is loaded and the screen switches to the loading layout until a
     * client callback calls updateLoadingState(false).
     */
    private void loadUrlFromIntent() {
        final Intent intent = getIntent();
        if (intent == null) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "Webview called without url");
            showErrorPage();
            return;
        }
        final String url = intent.getStringExtra("url");
        webView.loadUrl(url);
        // loadUrl only starts the load, so setting the loading state afterwards still keeps the
        // loading layout up until the page finishes or fails.
        updateLoadingState(true);
    }

    private void configureWebView() {
        webView.setVerticalScrollBarEnabled(true);

        // The application cache is kept in this app's private cache directory and is only set up
        // on API 14 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final String appCachePath = getCacheDir().getAbsolutePath();
            webView.getSettings().setAppCachePath(appCachePath);
            webView.getSettings().setAppCacheEnabled(true);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Without this client, pageError would never be set and the loading layout would never be
        // hidden.
        webView.setWebViewClient(new PageWebViewClient());
    }

    /**
     * If the WebView has history, the back key moves one page back and is consumed. Otherwise it
     * falls through to the default key handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loading is stopped and the cache is cleared, including files on disk (the true argument),
     * before the WebView is destroyed and the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.destroy();
        }
        super.onDestroy();
    }

    public class PageWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                       final SslError error) {
            // Records the failure, cancels the request and ends loading so the error page shows.
            pageError = true;
            // Cancelling stops the page with the certificate error from loading at all.
            handler.cancel();
            updateLoadingState(false);
        }

        /**
         * Returning false keeps every link inside this WebView instead of passing it to another
         * app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return false;
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode,
                                    final String description, final String failingUrl) {
            // pageError is never reset, so after any error or SSL failure, each later end of
            // loading shows the error page instead of the WebView.
            pageError = true;
            updateLoadingState(false);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Each finished page ends loading, and pageError alone decides which view appears.
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            updateLoadingState(false);
        }
    }

    /**
     * true hides the WebView and shows the loading layout. false hides the loading layout and then
     * shows the error page if pageError is set, or the WebView if it is not. For example, after an
     * SSL failure the call with false shows the error page.
     */
    private void updateLoadingState(final boolean isLoading) {
        LinearLayout loadingView = findViewById(R.id.loading);
        if (isLoading) {
            webView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
            if (pageError) {
                showErrorPage();
            } else {
                showWebView();
            }
        }
    }

    /**
     * The error layout is made visible but is never hidden again, because showWebView only touches
     * the WebView.
     */
    private void showErrorPage() {
        LinearLayout mErrorView = findViewById(R.id.error_page);
        if (null != webView)
            webView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void showWebView() {
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * A true "dashboard" extra opens the dashboard. Otherwise, a matching overview trigger extra
     * opens the identity components screen. In both cases super.onBackPressed still runs
     * afterwards and closes this screen. The personal info tile sets the trigger extra, so backing
     * out of it returns to identity components.
     */
    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra("dashboard", false))
                openDashboard();
            else if (isOverviewTrigger())
                openIdentityComponents();
        }
        super.onBackPressed();
    }

    /**
     * CLEAR_TOP brings an existing dashboard forward and removes the activities above it.
     * NO_ANIMATION suppresses the transition.
     */
    private void openDashboard() {
        startActivity(IntentFactory.createIntent(getApplicationContext(),
                "mcafee.vzwmms.intent.action.dashboard").setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    private void openIdentityComponents() {
        startActivity(
                QuaveVexIntents.IDENTITY_COMPONENTS_ACTIVITY.getIntentObj(getApplicationContext())
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    /**
     * True only when the extra keyed by the identity_overview_trigger_action string is present and
     * equals the identity_overview_page string.
     */
    private boolean isOverviewTrigger() {
        return getIntent() != null && getIntent().hasExtra(getString(R.string.identity_overview_trigger_action))
                && getIntent().getStringExtra(getString(R.string.identity_overview_trigger_action)).equals(getString(R.string.identity_overview_page));
    }

}
