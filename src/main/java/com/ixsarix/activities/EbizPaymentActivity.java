/*
 * Hosts a payment web page in a WebView and closes the screen once the page, a timer or a
 * license-state change reports an outcome. onCreate sets up the view, wipes cookies and stored web
 * state, and takes the page address from the launching intent or from configuration. On a fresh
 * start it also shows a wait dialog and starts a timeout. The page's script calls JavascriptBridge
 * methods, which post their work to the UI thread to reveal the page, sync a subscription, open a
 * browser or exit. Load errors, SSL errors, the timeout and license-state callbacks show dialogs
 * whose buttons finish the activity, and onDestroy dismisses any dialog still held in the
 * waitDialog and errorDialog fields.
 */
package com.ixsarix.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrivio.android.concurrent.UIThreadHandler;
import com.zenrivio.debug.Tracer;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.debug.DebugSettings;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.TimeoutTimer;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.managers.CluStateListener;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.ODTUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EbizPaymentActivity extends BaseActivity implements TimeoutTimer.TimeoutListener, CluStateListener {

	/**
	 * Created in onCreate; destroyed and set to null in onDestroy.
	 */
	private WebView webView;

	/**
	 * Set by onActionModeStarted and cleared by onActionModeFinished, so it is non-null only while
	 * an action mode is active.
	 */
	private ActionMode actionMode;
	
	/**
	 * The single wait dialog shared by every path; null means none is showing.
	 */
	private WaitDialog waitDialog = null;
	
	/**
	 * The latest load, SSL or timeout error dialog, kept so onDestroy can dismiss it.
	 */
	private Dialog errorDialog = null;
	/**
	 * Created only on a fresh start, when there is no saved state.
	 */
	TimeoutTimer timeoutTimer= null;
	public EbizPaymentActivity() {
		super(2147483622);
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })	
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebizpayment);
		webView = findViewById(R.id.ebizpaymentView);
		// In "unsecured_mode" the view starts invisible and becomes visible only when the page
		// calls EbizShowPayment; otherwise it shows at once.
		boolean bIsUnsecureModeTesting = DebugSettings.getBoolean(this, "unsecured_mode", false);     			
		if (!bIsUnsecureModeTesting) 
			webView.setVisibility(View.VISIBLE);
		else 
			webView.setVisibility(View.INVISIBLE);				
		// Cache, cookies, form data, history and SSL preferences are wiped so each payment session
		// starts without state from an earlier one.
		webView.clearCache(true);
		webView.setNetworkAvailable(true);
		webView.setAlwaysDrawnWithCacheEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		clearCookies();
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.clearFormData();
		webView.clearHistory();
		webView.clearSslPreferences();
		if (CommonPhoneUtils.getSdkVersion(this) > 6) {
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setAppCacheEnabled(true);
		}
		if( CommonPhoneUtils.getSdkVersion(this) > 4) {
			webView.setScrollbarFadingEnabled(false);
			webView.getSettings().setDatabaseEnabled(true);
		}
		webView.setWebChromeClient (new PaymentChromeClient());
		webView.setWebViewClient(new PaymentWebViewClient());
		// The bridge is exposed to the page's script as the global object
		// EbizPaymentControlInterface, through which it calls the @JavascriptInterface methods
		// below.
		webView.addJavascriptInterface(new JavascriptBridge(this), "EbizPaymentControlInterface");
		String url = null;
		url = getIntent().getStringExtra("ODT_PAYMENT_URL");
		if(url == null) {
			url = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.ODT_PAYMENT_URL);
			if(!TextUtils.isEmpty(url)) {
				if(!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("about:")) {
					url = "http://" + url;
				}
				if (Tracer.isLoggable("EbizPaymentActivity", Log.DEBUG))
					Tracer.d("EbizPaymentActivity", "Ebiz_PAYMENT_URL = '" + url + "'");
			}
		}
		// On recreation the history saved by onSaveInstanceState is restored instead of reloading,
		// so neither the wait dialog nor the timer is started.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(url);
			showWaitDialog(this, getResources().getString(R.string.ws_purchase_wait_title),
					getResources().getString(R.string.ws_app_ebiz_payment_waiting));
			ConfigManager config = ConfigManager.getInstance(this);
			int timeoutTime =0;
			if (timeoutTimer == null) {
				// Configured seconds become milliseconds, e.g. 30 gives 30000. When it elapses,
				// onTimeout shows the common error unless EbizShowPayment has cancelled it first.
				timeoutTime = config.getIntConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) * 1000;
				timeoutTimer = new TimeoutTimer(timeoutTime, 0, this, null);
				timeoutTimer.start();
			}
		}	
		reportSubscription(getApplicationContext());
	}

	@Override
	protected void onPause() {
		// Ends any action mode tracked by the callbacks below before the activity pauses.
		dismissActionMode();
		super.onPause();
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		super.onActionModeStarted(mode);
		actionMode = mode;
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
		actionMode = null;
	}

	private void dismissActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}
	
	/**
	 * Removes all WebView cookies; it runs on create and again on destroy. Any exception is logged
	 * and swallowed, so a cookie problem does not stop the screen.
	 */
	void clearCookies() {
		Tracer.d("EbizPaymentActivity", "CleanCookies");
		try {
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager=CookieManager.getInstance();
			// Removal is skipped when there is no manager or no cookies are stored.
			if(cookieManager != null && cookieManager.hasCookies()) {
				cookieManager.removeAllCookie();  
			}
		}catch(Exception e) {
			Tracer.e("EbizPaymentActivity","CleanCookies ",e);
		}
	}

	
	public class PaymentWebViewClient extends WebViewClient {
		
		/**
		 * Read once when the client is built and used as the title of every error dialog it shows.
		 */
		public String title = DataStorage.getInstance(EbizPaymentActivity.this).getAppTitle();
		
		@Override
		public void onReceivedError (WebView view, int errorCode,
				String description, String failingUrl) {
			if (Tracer.isLoggable("EbizPaymentActivity", Log.DEBUG)) 
				Tracer.d("EbizPaymentActivity","Error Code "+ errorCode +" Error Desc"+description);
			dismissWaitDialog(EbizPaymentActivity.this);
			String dialogTitle = title;
			// Unknown, host-lookup and timeout errors get the common purchase message, an SSL
			// handshake failure gets the SSL message, and any other code keeps the WebView's own
			// description.
			switch (errorCode) {
			case WebViewClient.ERROR_UNKNOWN:
			case WebViewClient.ERROR_HOST_LOOKUP:
			case WebViewClient.ERROR_TIMEOUT:
				description = getResources().getString(R.string.ws_purchase_error_common);			
				break;
			case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
				description = getResources().getString(R.string.ws_ebiz_ssl_error);
			default:
			}
			// Stored in errorDialog; the button clears the field and finishes the activity.
			errorDialog = DialogUtils.showMessageDialog(EbizPaymentActivity.this, dialogTitle, description, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					errorDialog = null;
					finish();
				}
			});
		}
		@Override
		public void onPageFinished (WebView view, String url){
			Tracer.d("EbizPaymentActivity","onPageFinished ");
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			if (Tracer.isLoggable("EbizPaymentActivity", Log.DEBUG)) 
				Tracer.d("EbizPaymentActivity", "ssl error " + error);
			boolean bIsUnsecureModeTesting = DebugSettings.getBoolean(EbizPaymentActivity.this, "unsecured_mode", false);     			
			if (bIsUnsecureModeTesting) {				
				handler.proceed();
			} else {
				// Outside unsecured mode the load is cancelled, and acknowledging the SSL message
				// finishes the activity.
				handler.cancel();
				String dialogTitle = title;
				String description = getResources().getString(R.string.ws_ebiz_ssl_error);
				errorDialog = DialogUtils.showMessageDialog(EbizPaymentActivity.this, dialogTitle, description, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						errorDialog = null;
						finish();
					}
				});
			}
		}
		
	}
	
	public class PaymentChromeClient extends WebChromeClient {
		
		@Override
		public void onReceivedTitle(WebView view, String title) {}
		
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// The activity title is reset to the app title on every progress step, and
			// onReceivedTitle is empty, so the page's own title never shows.
			setTitle(DataStorage.getInstance(EbizPaymentActivity.this).getAppTitle());
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			if (Tracer.isLoggable("EbizPaymentActivity", Log.DEBUG)) 
				Tracer.d("EbizPaymentActivity","JavaScript alert "+message);
			// Returning false leaves the alert to the WebView's default handling; the message is
			// only logged here.
			return false;
		}
	}

	/**
	 * A call while a wait dialog is showing does nothing and keeps the first title and message. If
	 * the user cancels the dialog, the listener finishes the activity.
	 */
	private void showWaitDialog(Context context, String title, String message) {		
		if (waitDialog == null) 
			waitDialog = WaitDialog.show(context, title, message, false, true, new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					Tracer.d("EbizPaymentActivity", "cancel wait dialog, closing webview");
					finish();
				}
			});				
	}

	/**
	 * Does nothing when no dialog is showing, so any path can call it without checking; clearing
	 * the field lets showWaitDialog create a new dialog.
	 */
	private void dismissWaitDialog(Context context) {		
		if (waitDialog != null) {					
			waitDialog.dismiss();
			waitDialog = null;			
		}
	}

	/**
	 * Stores the WebView's back/forward state for the restoreState call in onCreate.
	 */
	public void onSaveInstanceState(Bundle state) {
		webView.saveState(state);
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if ((keyCode == KeyEvent.KEYCODE_BACK) 
        		&& (webView != null) && webView.canGoBack()) {
	        // Back steps through the page history unless the current entry index is 1; e.g. with
	        // entries 0 and 1 at index 1, the key falls through to the default handling.
	        if( webView.copyBackForwardList().getCurrentIndex() != 1) {
	        	webView.goBack();
	        	return true;
	        }
        }  
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		clearCookies();
		Tracer.d("EbizPaymentActivity", "ondestroy");
		if(webView != null){
			webView.stopLoading();
			// All views are removed from the window's decor view, which detaches the WebView
			// before it is destroyed.
			ViewGroup vg = (ViewGroup) (getWindow().getDecorView());
	        vg.removeAllViews();
			webView.destroy();
			webView = null;
		}
		if(errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		dismissWaitDialog(this);
	
	}
	
	 /**
	  * Adds one exit item with id 1, which onOptionsItemSelected maps to finish().
	  */
	 public boolean onCreateOptionsMenu(Menu menu) {
		 super.onCreateOptionsMenu(menu);				 
		 menu.add(0, 1, 0, getResources().getString(R.string.ws_app_ebiz_exit_payment));
     
		 return true;    	
	}
	    
	public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	            case 1:	            	
	            	finish();			            
	            	break;
	        }
	    
	        return super.onContextItemSelected(item);
	}
	   
	/**
	 * runOnUiThread lets this listener be called from any thread. Every state first clears the
	 * wait dialog; states other than 11, 12 and 13 do nothing more.
	 */
	@Override
	public void onCluStateChanged(final int state) {
		if (Tracer.isLoggable("EbizPaymentActivity", Log.DEBUG)) {
			Tracer.d("EbizPaymentActivity", "New clu state" +state);
		}
		runOnUiThread(new Runnable(){
			public void run() {
				dismissWaitDialog(EbizPaymentActivity.this);
				switch(state) {
				// license update in progress
				case 11:
					showWaitDialog(EbizPaymentActivity.this, DataStorage.getInstance(EbizPaymentActivity.this).getAppTitle(),
							getString(R.string.ws_payment_check_for_update));
					break;
				// license update failed
				case 12:
					DialogUtils.showDialog(EbizPaymentActivity.this, Constants.DialogID.PAYMENT_CHECK_ERROR, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							
						}
					});
					break;
				// license update succeeded
				case 13:
					// The error dialog is the default. Only license type 3 or 4, the two values
					// EbizSubscriptionSync writes, counts as a completed purchase.
					Constants.DialogID dialogId = Constants.DialogID.PAYMENT_CHECK_ERROR;
					int cmsVersion = ConfigManager.getInstance(EbizPaymentActivity.this)
							.getIntConfig(ConfigManager.Configuration.LICENSE_TYPE);
					if(cmsVersion == 3 || cmsVersion == 4) {
						ODTUtils.purchaseSucceeded(EbizPaymentActivity.this);
						dialogId = Constants.DialogID.PAYMENT_UPDATE_SUCCESS;
					} else {
						Tracer.d("EbizPaymentActivity", "Server is not updated with new lic please try again later dialog");
					}
					DialogUtils.showDialog(EbizPaymentActivity.this, dialogId, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							
						}
					});
					break;
				default:
					
				}
			}
		});
	}

	/**
	 * Script calls reach these methods off the UI thread, so each method that touches views or
	 * dialogs posts to UIThreadHandler. The constructor ignores its context, because the inner
	 * class reaches the activity directly.
	 */
	public class JavascriptBridge {
		
		public JavascriptBridge(Context context) {
			
		}
		
		/**
		 * Takes an error code and a finish flag from the page, but the posted runnable does
		 * nothing with them.
		 */
		@JavascriptInterface
		public void EbizErrorHandling(final int errorCode, final boolean bFinish) {
			UIThreadHandler.post(new Runnable(){
				@Override
				public void run() {
					// error reports from the page are ignored
				}
			});
		}
		
		/**
		 * When dissmissActivity is true and message is not null, the message is shown and finish()
		 * waits for its button. In every other case, including dissmissActivity false, the
		 * activity finishes at once.
		 */
		@JavascriptInterface
		public void EbizExitPayment(final boolean dissmissActivity, final String message) {
			UIThreadHandler.post(new Runnable(){
				@Override
				public void run() {
					if (Tracer.isLoggable("EbizPaymentActivity", Log.DEBUG)) 
						Tracer.d("EbizPaymentActivity","Exit payment error msg " + message);
					if(dissmissActivity && message != null) {
						DialogUtils.showMessageDialog(EbizPaymentActivity.this, DataStorage.getInstance(
								EbizPaymentActivity.this).getAppTitle(), message,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (Tracer.isLoggable("EbizPaymentActivity", Log.DEBUG)) 
											Tracer.d("EbizPaymentActivity","EbizExitPayment " + message);
										finish();
									}
								});
					} else {
						finish();
					}
				}
			});
		}
		
		/**
		 * The page calls this when it is ready. It cancels the timeout, removes the wait dialog
		 * and makes the WebView visible, which matters in unsecured mode, where the view starts
		 * hidden.
		 */
		@JavascriptInterface
		public void EbizShowPayment() {  
			UIThreadHandler.post(new Runnable(){
				@Override
				public void run() {
					Tracer.d("EbizPaymentActivity", "EbizShowPayment  close progress dialog");
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
					}
					dismissWaitDialog(EbizPaymentActivity.this);
					webView.setVisibility(View.VISIBLE);
				}
			});
		} 
		
		/**
		 * Forwards null to the string overload.
		 */
		@JavascriptInterface
		public void EbizSubscriptionSync() {
			EbizSubscriptionSync(null);
		}	
		
		/**
		 * The JSON is parsed on the calling thread, and a parse failure goes straight to the
		 * sync-error exit. Reading the fields and updating the subscription happen in the runnable
		 * on the UI thread.
		 */
		@JavascriptInterface
		public void EbizSubscriptionSync(final String jsonString) {
			try {
				final JSONObject json = new JSONObject(jsonString);
				UIThreadHandler.post(new Runnable(){
					@Override
					public void run() {
						try {	
							
							String subscriptionLevel =  json.getString("SL");
							// "SE" holds seconds as a string and is converted to milliseconds,
							// e.g. "600" becomes 600000.
							Long expiryTime = Long.parseLong(json.getString("SE")) * 1000L;
							
							int autoRenew = json.getInt("AR");
							// An "AR" of 1 selects license type 4; any other value selects 3.
							String licenseType = (autoRenew == 1) ? "4" : "3";
							
							if (Tracer.isLoggable("EbizPaymentActivity", Log.DEBUG)) 
								Tracer.d("EbizPaymentActivity","EbizSubscriptionSync "+subscriptionLevel + "Boolean autoRenew "+ autoRenew);							
							
							long currentTime =  DataStorage.getInstance(EbizPaymentActivity.this).getCurrentTime();
							boolean solUpdated = false;
							// Only a true result records the purchase and finishes the activity. A
							// false result, a missing key or a bad number falls through to the
							// sync-error exit below.
							solUpdated = ConfigManager.getInstance(EbizPaymentActivity.this).updateSubscription(Integer.parseInt(licenseType), expiryTime, currentTime,true);
							if (solUpdated) {
								ODTUtils.purchaseSucceeded(EbizPaymentActivity.this);
								finish();		
								return;
							}
						} catch (JSONException e) {
							Tracer.e("EbizPaymentActivity", "EbizSubscriptionSync ",e);
						} catch(Exception e) {					
						}
						// Reached when the update returns false or any exception occurs inside the
						// runnable; only JSON exceptions are logged first.
						EbizExitPayment(true, getString(R.string.ws_ebiz_sub_sync_error));
					}
				});
			} catch (JSONException e) {
				// Nothing has been posted yet, so the error exit is the only outcome of this call.
				Tracer.e("EbizPaymentActivity", "EbizSubscriptionSync ", e);
				EbizExitPayment(true, getString(R.string.ws_ebiz_sub_sync_error));
			} catch(Exception e) {
				EbizExitPayment(true, getString(R.string.ws_ebiz_sub_sync_error));
			}
		}
		
		/**
		 * Passes the page-supplied url to CommonPhoneUtils.openBrowser on the UI thread; this
		 * activity stays open.
		 */
		@JavascriptInterface
		public void EbizOpenBrowser(final String url) {  
			UIThreadHandler.post(new Runnable(){
				@Override
				public void run() {
					CommonPhoneUtils.openBrowser(EbizPaymentActivity.this, url);
				}
			});
				
		} 
	}

	/**
	 * The timer's type argument is not used, so every timeout shows the same common error.
	 */
	@Override
	public void onTimeout(int type) {
		showTimeoutError(0);

	}

	/**
	 * Uses runOnUiThread, so it can be called from any thread.
	 */
	public void showTimeoutError(final int errorCode) {
		Tracer.d("EbizPaymentActivity","timeout close webview");
		runOnUiThread(new Runnable(){
			public void run() {
				dismissWaitDialog(EbizPaymentActivity.this);
				String errorMsg = getResources().getString(
								R.string.ws_purchase_error_common);
				String title = DataStorage.getInstance(EbizPaymentActivity.this).getAppTitle();
				errorDialog = DialogUtils.showMessageDialog(
						EbizPaymentActivity.this, title,
						errorMsg, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								errorDialog = null;
								// Stops any load still in progress before finishing.
								webView.stopLoading();
								finish();
							}
						});
			}
		});
	}
	/**
	 * Reports a screen view named "Application - Subscription Info" on every onCreate, recreation
	 * included.
	 */
	private void reportSubscription(Context context) {	
		ReportFactory.reportScreen(context, "Application - Subscription Info", "General", null, Boolean.TRUE, null);
		Tracer.d("REPORT", "EbizPaymentActivity: reportScreenSubscription");	
	}
}
