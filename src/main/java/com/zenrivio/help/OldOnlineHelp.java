/*
 * Shows a help page fetched from a configured URL in a web view and scrolls it to a section chosen
 * by the launching intent. On creation, initActivity sets up the view. Then an optional
 * provisioning id is read, and fetchHelpUrl reads the URL, the section anchor and the tutorial
 * flag. Each resume that needs a reload runs loadHelpUrl, which checks for a URL and a network,
 * formats the URL with the locale, and hands it to initWebView. A WebViewClient there drives a
 * progress dialog, appends the anchor once the page finishes, and shows an error dialog on
 * failure. The static reloadOnResume flag, set in onPause, decides whether the next resume reloads
 * or only re-shows the last dialog.
 */
package com.zenrivio.help;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.android.attributes.AttributeReader;
import com.zenrivio.android.attributes.AttributeStore;
import com.zenrivio.android.attributes.ComponentAttributes;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.framework.resources.R;
import com.zenrivio.preferences.PreferenceUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.StringFormatter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for online help. It loads the online help page in a web view.
 */
public class OldOnlineHelp extends BaseActivity implements ActionBarListener2 {
	
    /** Whether the help page is loaded again on resume. */
    protected static boolean reloadOnResume = true;
	
	/** The attribute store. */
	protected AttributeStore attributeStore;
	
	/** The attributes. */
	protected ComponentAttributes attributes;
	
	/** The help anchor. */
	protected String helpAnchor;
	
	/** The help context. */
	protected String helpContext;
	
	/** The help dialog. */
	protected AlertDialogCompat helpDialog = null;
	
	/** The help url. */
	protected String helpUrl;
	
	/** The progress dialog. */
	protected ProgressDialog progressDialog = null;
	
	/** The context. */
	private Context context;
	
	/** The anchor applied. */
	private boolean anchorApplied = false;
	
	/** The pending url. */
	private String pendingUrl = null;
	
	/** The provisioning id. */
	private String provisioningId = null;
	
    /**
     * Set in initActivity; the progress dialog's cancel handler sets it to null, which is why
     * onRestart looks it up again.
     */
    protected WebView webView;
    
    /** The support tutorial. */
    protected boolean supportTutorial = false;
     
    
    /**
	 * Sets up the content view and the web view.
	 */
	protected void initActivity(Bundle savedInstanceState) {
    	// The base onCreate is called here because this class's onCreate calls initActivity
    	// instead of super, so a subclass overriding initActivity takes over that call.
    	super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (null != extras) {
            // HELP_CONTEXT picks the section later resolved in readAttributes; without extras it
            // stays null and no anchor is used.
            this.helpContext = extras.getString("HELP_CONTEXT");
        }
        // The activity itself serves both for configuration lookups and as the context of the
        // dialogs built from it.
        this.context = this;
        setContentView(R.layout.help_view);
        this.webView = findViewById(R.id.helpWebView);
        configureWebView();
        // Reset so that the first onResume after creation loads the page; onPause later decides
        // what the next resume does.
        reloadOnResume = true;
	}
    
    /**
	 * Applies the web view settings.
	 */
	protected void configureWebView() {
		webView.getSettings().setLoadsImagesAutomatically(true);
    	// JavaScript plus wide viewport and overview mode let the page lay itself out at the
    	// screen's width.
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setUseWideViewPort(true);
    	webView.getSettings().setLoadWithOverviewMode(true);		
	}
    
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState);
		
		// The id stays null unless one of these two settings asks for it, and loadUrl then sends
		// no extra header.
		if (SettingsStore.getInstance(context).shouldSendProvisioningId() || ConfigManager.getInstance(context).isMssb()) {
			provisioningId = PreferenceUtils.getString(context, "provisioning_id");
		}
		
		// This must come after initActivity, because fetchHelpUrl and readAttributes use the
		// context set there.
		fetchHelpUrl();
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onRestart() {
    	super.onRestart();
    	// check the webView created. 
        if (webView == null) {
        	// The web view is null if the progress dialog was cancelled, so it is found again and
        	// its settings reapplied.
        	webView = findViewById(R.id.helpWebView);
        	configureWebView();
        }
        if (helpUrl == null) {
        	// A null helpUrl means the configuration gave no URL earlier, so the URL, anchor and
        	// tutorial flag are read again.
        	fetchHelpUrl();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // reloadOnResume is static, so all instances of this class share it; false means the last
        // pause came after loading ended, so only the dialog closed in onPause returns.
        if (true == reloadOnResume) {
        	loadHelpUrl();
        } else {
            if (helpDialog != null)
                helpDialog.show();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
            // The progress dialog is non-null only while a page load is running, because
            // onPageFinished and onReceivedError null it; a pause mid-load therefore reloads on
            // resume, and a pause after loading keeps the page.
            reloadOnResume = true;
        } else {
            reloadOnResume = false;
        }
        if (helpDialog != null) {
            helpDialog.dismiss();
        }
        if (webView != null) {
            webView.stopLoading();
        }
    }
    
    /**
     * Load help url.
     */
    private void loadHelpUrl() {
        // A null URL means the configuration has no help file, and the error dialog then finishes
        // the activity on OK.
        if (helpUrl != null) {
            if (!isNetworkAvailable()) {
                this.showNoConnectionDialog();
            } else {
            	// The default locale with underscores turned into hyphens (en_US becomes en-US) is
            	// passed to StringFormatter.format as its only argument, and the result replaces
            	// helpUrl.
            	helpUrl = StringFormatter.format(helpUrl, new String[] {Locale.getDefault().toString().replace('_', '-')} );
            	if (Logger.isLoggable("OnlineHelp", 3)) {
            	    Logger.debug("OnlineHelp", "mHelpUrl: " + helpUrl);
            	}
            	initWebView();
            }
        } else {
            showErrorDialog(R.string.help_error_title, R.string.help_error_no_config, true);
        }
    }    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onNewIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (null != extras) {
            this.helpContext = extras.getString("HELP_CONTEXT");
        } else {
            helpContext = null;
        }
        // A fresh copy of the configured URL, formatted as in loadHelpUrl, so no earlier anchor
        // stays on it.
        final String baseUrl = ConfigManager.getInstance(context).getMmsOnlineHelpFile();
        if (null != baseUrl) {
            // The URL is formatted again from the configured value, as loadHelpUrl does; if the
            // configuration returns null, helpUrl keeps its previous value and no anchor is
            // appended.
            this.helpUrl = StringFormatter.format(baseUrl, new String[] {Locale.getDefault().toString().replace('_', '-')} );
        }
        if (null != helpContext) {
        	// This reads whichever attribute set readAttributes left behind: the framework set if
        	// a help context existed at creation, otherwise the base set.
        	helpAnchor = attributes.getString("HelpAnchor_" + helpContext, resolveAnchor(helpContext));
        	Logger.debug("OnlineHelp", "loading url anchor name onNewIntent:" + helpAnchor );
        	if (null != helpAnchor && helpAnchor.length() > 0 && null != baseUrl) {
                // The anchor is appended to the fresh copy.
                this.helpUrl += helpAnchor;
            }
        }

        try {
        	Logger.debug("OnlineHelp", "loading url in onNewIntent:" + this.helpUrl );
        	// This loads without initWebView. Once onPageFinished has set anchorApplied, it adds
        	// no anchor, so only the anchor already in helpUrl applies.
        	loadUrl(this.helpUrl);
        } catch (Exception e) {
        	// Any exception from the load is logged at debug level and otherwise dropped.
        	Logger.debug("OnlineHelp", "onNewIntent()", e);
        }
    }
    
    /**
     * Resolve anchor.
     * 
     * @param context
     *            the context
     * @return the string
     */
    private String resolveAnchor(String context) {
    	Logger.debug("OnlineHelp", "loading url ac:" + context );
		String htmlAnchor = null;
		// Maps a fixed set of context codes to fragments, for example "WS" gives "#unique_39";
		// unknown codes return null. It serves only as the default for the HelpAnchor_ attribute,
		// and callers pass non-null codes because equals is called on the argument.
		if (context.equals("VSM")) {
			htmlAnchor = "#unique_2";
		} else if (context.equals("AA")) {
			htmlAnchor = "#unique_6";
		} else if (context.equals("SA")) {
			htmlAnchor = "#unique_47";
		} else if (context.equals("WS")) {
			htmlAnchor = "#unique_39";
		} else if (context.equals("OPTIMIZE")) {
			htmlAnchor = "#unique_24";
		} else if (context.equals("CSF")) {
			htmlAnchor = "#unique_17";
		} else if (context.equals("LOCK")) {
			htmlAnchor = "#unique_30";
		} else if (context.equals("SUB")) {
			htmlAnchor = "#unique_36";
		} else if (context.equals("APLOCK")) {
			htmlAnchor = "#unique_13";
		} else if (context.equals("WSUP")) {
			htmlAnchor = "#unique_42";
		} else if (context.equals("WSRE")) {
			htmlAnchor = "#unique_43";
		} else if (context.equals("WSWI")) {
			htmlAnchor = "#unique_44";
		} else if (context.equals("CSFBL")) {
			htmlAnchor = "#unique_18";
		} else if (context.equals("CSFLO")) {
			htmlAnchor = "#unique_23";
		} else if (context.equals("CSFKE")) {
			htmlAnchor = "#unique_20";
		} else if (context.equals("MM")) {
			htmlAnchor = "#unique_14";
		} else if (context.equals("IOT")) {
			htmlAnchor = "#unique_46";
		}
		return htmlAnchor;
	}
    
    /**
     * Read attributes.
     */
    protected void readAttributes() {
    	attributeStore = new AttributeReader(context);
        attributes = attributeStore.getAttributes("com.zenrivio.android.attributes");
        // SupportTutorial comes from the base attribute set and is read before that set may be
        // replaced below.
        supportTutorial = this.attributes.getBoolean("SupportTutorial", false);
        if (helpContext != null) {
            attributes = this.attributeStore.getAttributes("com.zenrivio.android.attributes/framework");
            // For example, helpContext "LOCK" looks up "HelpAnchor_LOCK" and falls back to
            // "#unique_30".
            helpAnchor = attributes.getString("HelpAnchor_" + helpContext, resolveAnchor(helpContext));
            Logger.debug("OnlineHelp", "loading url anchor name readAttributes:" + helpAnchor );
        }
    }    
    
    protected void fetchHelpUrl() {
    	// The raw configured value, possibly null; the locale is applied later in loadHelpUrl.
    	helpUrl = ConfigManager.getInstance(context).getMmsOnlineHelpFile();
    	if (Logger.isLoggable("OnlineHelp", 3)) {
    	    Logger.debug("OnlineHelp", "Get help URL from ConfigManager: " + helpUrl);
        }
    	readAttributes();
    } 
    
    /**
     * Inits the webview.
     */
    private void initWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Records the last link the page asked to follow so onPageFinished can ignore
                // other finish events; super's result lets the web view load it itself.
                pendingUrl = url;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                try {
                    // Only one progress dialog exists at a time, because redirects and the anchor
                    // reload start new pages. Cancelling it stops loading, drops the web view and
                    // finishes the activity.
                    if (null == progressDialog || !progressDialog.isShowing()) {
                        progressDialog = ProgressDialog.show(OldOnlineHelp.this, "", getString(R.string.help_wait), true, true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                if (null != webView) {
                                    webView.stopLoading();
                                    webView = null;
                                }
                                OldOnlineHelp.this.finish();
                            }
                        });
                        progressDialog.setCanceledOnTouchOutside(false);
                    } 
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog != null) {
                    try {
                        // Nulling the dialog tells onPause that loading is over.
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                    }
                }
                // Finish events for URLs other than the last requested link are skipped, so the
                // anchor is applied only when that page is done.
                if (null != pendingUrl && !url.contentEquals(pendingUrl)) {
                    return;
                }
                pendingUrl = null;
                // The anchor is appended at most once per activity. anchorApplied turns true even
                // without an anchor, and the reload it triggers ends in another onPageFinished
                // that the flag stops from loading again.
                if ((null != helpAnchor) && (null != webView) && !anchorApplied) {
                    webView.loadUrl(url + helpAnchor);
                }
                anchorApplied = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // finishOnClose is false, so OK leaves the activity open after a load error.
                showErrorDialog(R.string.help_error_title, R.string.help_error_text, false);
            }
        });
        
        try {
        	Logger.debug("OnlineHelp", "loading url in initWebview:" + helpUrl );
        	loadUrl(helpUrl);
        } catch (Exception e) {
        	Logger.debug("OnlineHelp", "initWebview()", e);
        }
    }
    
    /**
     * Load url.
     * 
     * @param url
     *            the url
     */
    private void loadUrl(String url) {
        Map<String,String> extraHeaders = new HashMap<String,String>();
        if (provisioningId != null) {
            // The "pid" header carries the provisioning id only when onCreate read one; otherwise
            // the header map is empty.
            extraHeaders.put("pid", provisioningId);
        }
        Logger.debug("OnlineHelp", "loading url :" + url);
        webView.loadUrl(url, extraHeaders);
    }
    
    /**
     * Show error dialog.
     * 
     * @param titleId
     *            the title id
     * @param MessageId
     *            the message id
     * @param finishOnClose
     *            the finish on close
     */
    private void showErrorDialog(int titleId, int MessageId, boolean finishOnClose) {
        // Kept in helpDialog so onPause can dismiss it and a resume without reload can show it
        // again.
        helpDialog = new AlertDialogCompat.AlertDialogBuilder(context)
        .setMessage(MessageId)
        .setTitle(titleId)
        .setPositiveButton(android.R.string.ok, 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the missing-configuration error finishes the activity; load errors keep it.
                if (true == finishOnClose) {
                    finish();
                }
            }}).create();
        helpDialog.setCanceledOnTouchOutside(false);
        helpDialog.show();
    }
    
    /**
     * Checks if is network available.
     * 
     * @return true, if is network available
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, and an active one must also report itself available.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }
    
    /**
     * Show no connection dialog.
     * 
     * @return true, if successful
     */
    protected boolean showNoConnectionDialog() {
    	final AlertDialogCompat.AlertDialogBuilder dialogBuilder = new AlertDialogCompat.AlertDialogBuilder(this);
    	dialogBuilder.setTitle(R.string.help_no_connection);
    	dialogBuilder.setNegativeButton(R.string.btn_close, 1, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		    helpDialog.dismiss();
    		    finish();
    		}
    	});
    	final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	View dialogView = layoutInflater.inflate(R.layout.no_connection, null);
    	if (null != dialogView) {
    		dialogBuilder.setView(dialogView);
    		TextView text = dialogView.findViewById(R.id.NoConnectionText);
    		// The tutorial link appears only when both the SupportTutorial attribute and the
    		// configuration allow it.
    		if (supportTutorial && ConfigManager.getInstance(context).isTutorialOptionShown()) { 
    		    // The link text is inserted into the message, then found again with indexOf below
    		    // so the clickable span covers exactly that text.
    		    String text_link = StringFormatter.format(context.getResources().getString(R.string.help_no_connection_msg_with_tutorial), new String[]{getString(R.string.help_no_connection_msg_tutorial_link)});
    		    text.setText(text_link, TextView.BufferType.SPANNABLE);
			    // LinkMovementMethod is what lets the ClickableSpan receive taps.
			    text.setMovementMethod(LinkMovementMethod.getInstance());
			    Spannable spans = (Spannable) text.getText();
			    ClickableSpan clickspan = new ClickableSpan() {
			 	    @Override
			 	    public void onClick(View widget) {
			 	    	helpDialog.dismiss();
			 	    	// Opens the tutorial with a TUTORIAL_CONTEXT extra and closes help.
			 	    	startActivity(QuaveVexIntents.SHOW_TUTORIAL.getIntentObj(OldOnlineHelp.this).putExtra("TUTORIAL_CONTEXT", "TUTORIAL"));
			 	    	finish();
				    }
			    };
			    String link = this.getString(R.string.help_no_connection_msg_tutorial_link);
			    int startIndex = text_link.indexOf(link);
			    spans.setSpan(clickspan, startIndex, startIndex + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    		} else {
    			text.setText(R.string.help_no_connection_msg_without_tutorial);
    		}
    	}
    	helpDialog = dialogBuilder.create();
    	// Back cancels the dialog but an outside touch does not; cancelling finishes the activity,
    	// as Close does.
    	helpDialog.setCancelable(true);
        helpDialog.setCanceledOnTouchOutside(false);
    	helpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			helpDialog.dismiss();
    			finish();
    		}
    	});
    	helpDialog.show();
    	// The result is true on every path.
    	return true;
    }
    
       
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
    } 
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The fields are cleared so no URL, context or attributes remain held.
    	helpUrl = null;
    	helpContext = null;
    	helpAnchor = null;
    	attributes = null;
    	attributeStore = null;
    }

}
