package com.renratro.android.safebrowsing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renratro.android.safebrowsing.R;

/**
 * This activity displays reported-bad websites in a WebView, but does not display the malware/phishing warning.
 */
public class BadsiteWebViewActivity extends Activity
{

	private WebView webView = null;
	private String blockedUrl;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// The page URL arrives as the intent's data, which WarningDialog sets when the user
		// ignores the warning.
		blockedUrl = intent.getDataString();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_blockedsite);

		webView = findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		// JavaScript and file access stay off while a page reported as bad is shown.
		settings.setJavaScriptEnabled(false);
		settings.setAllowFileAccess(false);

		webView.loadUrl(blockedUrl);

		webView.setWebViewClient(new BlockedSiteWebViewClient());

	}

	/**
	 * Webview client that prevents new pages from opening in new windows.
	 */
	private class BlockedSiteWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading into this same view and returning true keeps every followed link inside this
			// activity.
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Close activity if user presses Back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
