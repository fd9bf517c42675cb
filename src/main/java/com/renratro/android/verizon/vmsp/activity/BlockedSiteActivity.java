package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.analytics.AnalyticsHelper;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class BlockedSiteActivity extends Activity 
{
	private static final Logger logger = LoggerFactory.getLogger(BlockedSiteActivity.class);

	private WebView webView = null;
	private String url = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		logger.debug("BlockedSiteActivity.onCreate()");
		
		Intent intent = getIntent();
		url = intent.getDataString();
		
		if(url != null && url.startsWith("sablkv2:") && url.length() > 6)
		{
			url = url.substring(8, url.length());
		}
		
		// Set UI
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_webview);
		setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));
		webView = findViewById(R.id.webview);
		
		// JavaScript is disabled by default in a WebView, so enable it explicitly
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Adding a listener for the changes in the web load or url
		webView.loadUrl(url);
		webView.setWebViewClient(new BlockedSiteWebViewClient());
		
        AnalyticsHelper.getInstance(getApplicationContext()).update();
	}

	/**
	 * Handles click event on the back button from the device
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The Back key closes the activity
		if ((keyCode == KeyEvent.KEYCODE_BACK)) 
		{
		    finish();
		    return true;
		}
		// Other keys get the default system behavior
		return super.onKeyDown(keyCode, event);
	}
	
	private class BlockedSiteWebViewClient extends WebViewClient 
	{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    {
	        view.loadUrl(url);
	        return true;
	    }
	}
}
