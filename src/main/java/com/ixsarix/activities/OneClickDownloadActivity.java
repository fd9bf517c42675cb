/*
 * Opens a platform web page in a WebView, using a configured URL extended with client, account and
 * product query parameters. onCreate shows the error page at once when no network is active;
 * otherwise it sets up the WebView clients and loads the page. ProtectMoreWebViewClient toggles a
 * loading panel and records errors in hasError, which showLoading reads to choose between the web
 * page and the error page. Load failures are also sent as events, and a JavaScript prompt whose
 * message is close ends the activity.
 */
package com.ixsarix.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alvavo.cdc.CdcEventSender;
import com.alvavo.cdc.CdcInitState;
import com.alvavo.csp.CSPUtility;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;

import java.net.URLEncoder;

public class OneClickDownloadActivity extends BaseActivity {
	private WebView webView;
    /**
     * Nothing resets this once it is true, so every later showLoading(false) shows the error page
     * instead of the WebView.
     */
    private boolean hasError = false;
    private ActionMode actionMode;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protect_more);
		webView = findViewById(R.id.webview);
		if (!isNetworkAvailable()) {
			hasError = true;
			showErrorPage();
		}else{
			configureWebView();
			loadPage(buildPlatformUrl());
		}    
	}
    
    public void onActionModeStarted(ActionMode mode){
        super.onActionModeStarted(mode);
        this.actionMode = mode;
    }

    public void onActionModeFinished(ActionMode mode){
        super.onActionModeFinished(mode);
        this.actionMode = null;
    }

    private void finishActionMode(){
        if (this.actionMode != null){
            this.actionMode.finish();
        }
    }
    
    private String buildPlatformUrl()
    {
        // An empty configured URL returns an empty string with no parameters. Otherwise ce=1& is
        // swapped for pm=1& and the parameters are appended with no separator, so a URL ending in
        // ?ce=1& becomes ?pm=1&clientid=...
        String url = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.CDC_PLATFORM_URL);
    	if (TextUtils.isEmpty(url)) {
    		return "";
    	}
    	url = url.replace("ce=1&", "pm=1&");
    	return url + buildQueryParams();
    }
    
    private void reportLoadError(String errDesc, String errCode) {
    	// Each failure is sent as an exception event, with the same screen label in both name
    	// fields, the given description and code, and an empty last value.
    	CdcEventSender.sendEvent(this, CSPReportEventTask.EventType.exception, "MMS Webview UI", 
    			"MMS Webview UI", errDesc, errCode, "");
    }
    
    private void configureWebView()
    {
        webView.setVerticalScrollBarEnabled(true);
        // JavaScript is needed for the page's prompt calls, which JsPromptChromeClient handles.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ProtectMoreWebViewClient());
        webView.setWebChromeClient(new JsPromptChromeClient());
    }

    private void loadPage(String endURL)
    {
    	try {
			// A null WebView and a throwing loadUrl both fall back to the error page and send an
			// event.
			if (webView != null) {
				webView.loadUrl(endURL);
			} else {
				showErrorPage();
				reportLoadError("Webview is null", "2009");
			}
		} catch (Exception e) {
			showErrorPage();
			reportLoadError("Exception in loadurl for webview", "2009");
		}
    }

    private void showErrorPage() {
    	// The error page is only made visible here; nothing in this class hides it again.
    	LinearLayout errorPage =findViewById(R.id.error_page);
    	if (null != webView) {
    		webView.setVisibility(View.GONE);
    	}
    	errorPage.setVisibility(View.VISIBLE);
    }

    public class JsPromptChromeClient extends WebChromeClient {       
        public boolean onJsPrompt( WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            super.onJsPrompt(view, url, message, defaultValue, result);
            // Every prompt is cancelled and true is returned, so no prompt dialog is shown; only a
            // message equal to close, ignoring case, ends the activity.
            result.cancel();
            if (message.toLowerCase().equals("close")) {
            	finish();
            }           
            return true;
        }        
    }

    public class ProtectMoreWebViewClient extends WebViewClient {
    	long loadStartTime;
    	@Override
    	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The error is reported and flagged, and showLoading(false) then swaps in the error
			// page.
			reportLoadError("SSl Error received in wevbiew: " + error, "2008");
			hasError = true;
			showLoading(false);
			Logger.warn("OneClickDownloadActivity", "SSl Error received: " + error);
    	}
    	
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Logger.warn("OneClickDownloadActivity",
					"Error received : " + errorCode + " :" + description);
			reportLoadError("Error received in webview: " + errorCode + " :" + description, "2007");
			hasError = true;
			showLoading(false);
		}
    	        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Logger.warn("OneClickDownloadActivity", "Protect more launched: " + url);
        	loadStartTime = System.currentTimeMillis();
            super.onPageStarted(view, url, favicon);
            showLoading(true);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // loadStartTime is reused to hold the elapsed milliseconds, so the logged time is
            // meaningful only after onPageStarted has set the start.
            loadStartTime = System.currentTimeMillis() - loadStartTime;
        	Logger.warn("OneClickDownloadActivity", "Protect more loaded: " + url);
        	Logger.warn("OneClickDownloadActivity", "Protect more loaded time: " + loadStartTime);
            showLoading(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
		this.finishActionMode();
		// Hides the loading panel on pause so the screen does not stay on it; with hasError set,
		// this shows the error page.
		showLoading(false);
    }
    
    private void showLoading(boolean isLoading) {
    	LinearLayout loading = findViewById(R.id.loading);
    	// Loading hides the WebView; when loading ends, the error page shows if any error was
    	// flagged, otherwise the WebView.
    	if (isLoading) {
    		webView.setVisibility(View.GONE);
    		loading.setVisibility(View.VISIBLE);
    	} else {
    		loading.setVisibility(View.GONE);
    		if (hasError) {
    			showErrorPage();
    		} else {
    			webView.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
	private boolean isNetworkAvailable() {
	    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
	    boolean isAvailable = false;
	    // No active network, or one that is not reported available, counts as no network.
	    if (networkInfo != null && networkInfo.isAvailable()) {
	        isAvailable = true;
	    }
	    return isAvailable;
	}
	
	/**
	 * Only pKey and email are URL-encoded; the other values are appended as returned, and cid is always
	 * "TBD".
	 */
	private String buildQueryParams() {
		// Values are joined as key=value pairs separated by &, with callertype fixed to mms; a
		// null value other than pKey is written as the text null.
		StringBuilder builder = new StringBuilder();
		String clientId = CdcInitState.getInstance(this).getClientId();
		String appId = ConfigManager.getInstance(this).getCdcApplicationId();
		String culture = CSPUtility.getCulture();
		String affId = CommonPhoneUtils.getAffId(this);
		String cid = "TBD";
		String accId = CdcInitState.getInstance(this).getAccountId();
		String packageId = CSPUtility.getPackageId(this);
		String pKey = CdcInitState.getInstance(this).getProductKey();
		// The single-argument URLEncoder.encode uses the platform default charset.
		pKey = URLEncoder.encode(pKey);
		String email = SettingsStore.getInstance(this).getEmail();
		builder.append("clientid=");
		builder.append(clientId);
		builder.append("&");
		builder.append("appId=");
		builder.append(appId);
		builder.append("&");
		builder.append("email=");
		builder.append(email == null ? null : URLEncoder.encode(email));
		builder.append("&");
		builder.append("culture=");
		builder.append(culture);
		builder.append("&");
		builder.append("affid=");
		builder.append(affId);
		builder.append("&");
		builder.append("cid=");
		builder.append(cid);
		builder.append("&");
		builder.append("accTd=");
		builder.append(accId);
		builder.append("&");
		builder.append("pKey=");
		builder.append(pKey);
		builder.append("&");
		builder.append("pkgid=");
		builder.append(packageId);
		builder.append("&");
		builder.append("callertype=");
		builder.append("mms");
		Logger.debug("OneClickDownloadActivity", "appended url: " + builder.toString());
		return builder.toString();
	}
}
