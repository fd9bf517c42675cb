/*
 * Loads a message page into a WebView from a configured URL, adding the user's encryption key id
 * and locale as query parameters, while a cancellable wait dialog and a timeout timer guard the
 * load. onCreate raises a stored retry count on a fresh start and builds the URL. On a fresh start
 * it then shows the dialog, loads the page and starts the timer; on recreation it restores the
 * WebView state instead. The web client callbacks and onTimeout share the dialog, the timer and
 * the closedByUser and loadFailed flags, and onDestroy reads closedByUser to decide how to rewrite
 * the retry count.
 */
package com.ixsarix.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.core.LockoutCallbacks;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.DialogUtils;

import java.util.Locale;

public class LoopbackMsgActivity extends BaseActivity implements LoopbackCallbacks,
		LockoutCallbacks.LockoutTickListener {
	/**
	 * Static, so it holds the latest error dialog across instances; it is set when an error or
	 * timeout dialog is shown and cleared when that dialog's button is pressed.
	 */
	private static Dialog errorDialog;
	private ActionMode actionMode;
	private WebView webView = null;
	private WaitDialog loadingDialog = null;
	private Context context = null;
	private LockoutCallbacks timeoutTimer = null;
    private String url = null;
    /**
     * Set when the user cancels the wait dialog or a page finishes without error; onDestroy
     * rewrites the retry count only while this is still false.
     */
    private boolean closedByUser=false;
    private boolean loadFailed=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loopback_msg_activity);
        
        // Counted only on a fresh start, so recreation after a configuration change is not another
        // try; a stored 2 becomes 3, while a negative value such as -2 restarts at 1.
        if (savedInstanceState==null){
        	SettingsStore ss=SettingsStore.getInstance(getApplicationContext());
        	long oldRetryCount=ss.getRetryCount();
        	if(oldRetryCount>=0){
        		ss.setRetryCount(1+oldRetryCount);
        	}else{
        		ss.setRetryCount(1);
        	}
        }
        
        webView = findViewById(R.id.loopbackWebview);

		ConfigManager cm = ConfigManager.getInstance(getApplicationContext());
		String userKeyId = null;
		
		// Without a key id the URL cannot be built, so any failure reading it ends the activity
		// before anything loads.
		try {
			userKeyId = cm.getConfig(ConfigManager.Configuration.ENC_KEY_ID).getValue();
		} catch (Exception e) {
			Logger.debug("LoopbackMsgActivity", "Cannot retreive user key id, abort from loopback message");
			finish();
			return;
		}
		
		// Get the user locale
		String lang = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		// Language and country form a tag such as en-US; when the country is empty, only the
		// language, such as en, is sent.
		if (country.length() > 0)
			lang += "-" + country;

		url = cm.getStringConfig(ConfigManager.Configuration.LOOPBACK_MESSAGE_URL);
		url += "?k=" + userKeyId + "&Culture=" + lang;
    	
		if (Logger.isLoggable("LoopbackMsgActivity", Log.DEBUG)) {
			Logger.debug("LoopbackMsgActivity", "Load loopback msg url: " + url);			
		}

		Button closeButton = findViewById(R.id.id_btn_help_viewer_close);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		context = getApplicationContext();
		webView.setWebViewClient(new LoopbackWebViewClient());

		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			showLoadingDialog(
					this,
					DataStorage.getInstance(context).getAppTitle(),
					context.getResources().getString(
							R.string.ws_purchase_wait_title));
		
				webView.loadUrl(url);
				
				if (null == timeoutTimer) {
					// The timer gets 10 seconds beyond the server timeout, in milliseconds: a 30
					// second setting gives (30 + 10) * 1000 = 40000.
					int timeout = (cm.getIntConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS) + 10) * 1000;
					timeoutTimer = new LockoutCallbacks(timeout, 0, this, null);
					timeoutTimer.start();
				}
		}
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.finishActionMode();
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves only the WebView state into the bundle, which onCreate restores instead of
		// reloading the page and restarting the timer.
		if (webView != null)
			webView.saveState(outState);
	}

	/*--------------------------------------------------------------
	 * LOADING MASK METHODS
	 *--------------------------------------------------------------*/

	private void showLoadingDialog(android.content.Context context,
			String title, String message) {
		// Guarded so repeated calls show at most one dialog; its cancel button marks the close as
		// user-initiated, which keeps onDestroy from touching the retry count.
		if (null == loadingDialog) {
			loadingDialog = WaitDialog.show(context, title, 
					message, false, false, null, 
					this.context
					.getString(R.string.ws_cancel),
					new DialogInterface.OnClickListener() {								
						@Override
						public void onClick(DialogInterface dialog, int which) {
							closedByUser=true;
							finish();								
						}
					}
					);
		}
	}
	
	private void dismissLoadingDialog() {
		// Skipped while finishing; the reference is cleared only when dismiss runs, so a later
		// show creates a fresh dialog.
		if (!isFinishing() && null != loadingDialog) {
			loadingDialog.dismiss();
			loadingDialog=null;
		}
	}

	public class LoopbackWebViewClient extends WebViewClient {
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			if (Logger.isLoggable("LoopbackMsgActivity", Log.DEBUG)) {
				Logger.debug("LoopbackMsgActivity", "Error received : "
						+ errorCode + " :" + description);
			}
			
			dismissLoadingDialog();
			
			// Stopping the timer here keeps onTimeout from showing a second error dialog for the
			// same failed load.
			if (timeoutTimer != null) {
				timeoutTimer.stop();
				timeoutTimer = null;
			}
			
			// Marks the failure so a later onPageFinished does not count this load as a success.
			loadFailed=true;
			// Show an error dialog
			errorDialog = DialogUtils.showMessageDialog(
					LoopbackMsgActivity.this,
					DataStorage.getInstance(context).getAppTitle(),
					context.getResources().getString(
							R.string.ws_purchase_error_network),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							errorDialog = null;
							finish();
						}
					});
		}

		public void onPageFinished(WebView view, String url) {
			Logger.debug("LoopbackMsgActivity", "Loopback msg loaded.");		
			dismissLoadingDialog();
			
			if (timeoutTimer != null) {
				timeoutTimer.stop();
				timeoutTimer = null;
			}

			// A load finished without an error counts like a user close, so onDestroy leaves the retry count as is.
			if (!loadFailed) {
				closedByUser=true;
			}

		}
	}

	@Override
	public void onTimeout(int id) {
		Logger.debug("LoopbackMsgActivity", "timeout close webview");
		// Dialog work is posted with runOnUiThread because dialogs must be handled on the UI
		// thread.
		LoopbackMsgActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				dismissLoadingDialog();
				String msg = context.getResources().getString(
						R.string.ws_purchase_error_network);
				String title = DataStorage.getInstance(context).getAppTitle();
				errorDialog = DialogUtils.showMessageDialog(LoopbackMsgActivity.this, title, msg,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								errorDialog = null;
								finish();
							}
						});
			}

		});
	}
	
	@Override
    public void onDestroy () {
		// Applies when the user neither cancelled nor saw a successful load: a positive stored
		// count such as 3 becomes -2, and 0 or a negative value becomes 1.
		if (!closedByUser) {
			DataStorage ds = DataStorage.getInstance(context);
			long oldIndex = ds.getRetryCount();
			if (oldIndex > 0){
				ds.setRetryCount(-2L);
			}else{
				ds.setRetryCount(1);
			}
		}
		// Stops the timer so it cannot call onTimeout after the activity is destroyed.
		if (timeoutTimer != null) {
			timeoutTimer.stop();
			timeoutTimer = null;
		}
        super.onDestroy();
    }

	@Override
	public void onError(int id) {
		// A timer error is handled exactly like a timeout, so it shows the same network error
		// dialog.
		onTimeout(0);
	}

	@Override
	public void onProgress(int id, int duration) {
	}

	@Override
	public void onMessage(String message, int id) {
	}
}
