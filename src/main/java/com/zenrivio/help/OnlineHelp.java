/*
 * Shows a help file from local storage in a web view, opened at a section picked by the launching
 * intent. onCreate and onNewIntent read HELP_CONTEXT and map it through a fixed table to an
 * anchor. loadHelpPage then builds a file URL from HelpTextLoader's path plus that anchor and
 * loads it. The current action mode is tracked so onPause can end it.
 */
package com.zenrivio.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.webkit.WebView;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.framework.resources.R;

/**
 * Shows the bundled help page in a web view.
 */
public class OnlineHelp extends BaseActivity implements ActionBarListener2 {
	
	/** The help anchor. */
	protected String helpAnchor;
	
	/** The help context. */
	protected String helpContext;
	
	/** The help url. */
	protected String helpUrl;
	
	/** The context. */
	private Context context;
	
	/** The current action mode. */
	private ActionMode actionMode;
	
	/** The help dialog. */
	private AlertDialogCompat helpDialog = null;
    
    /** The web view. */
    protected WebView webView;
   
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (null != extras) {
            helpContext = extras.getString("HELP_CONTEXT");
        }
        if (null != helpContext) {
        	// Unlike OldOnlineHelp, the anchor comes only from the fixed table, with no attribute
        	// override.
        	helpAnchor = resolveAnchor(helpContext);
        }
        // Only HelpTextLoader uses this context.
        context = getApplicationContext();
        setContentView(R.layout.help_view);
        this.webView = findViewById(R.id.helpWebView);
        loadHelpPage();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onRestart() {
    	super.onRestart();
    	// check the webView created. 
        if (webView == null) {
        	// The web view is looked up again if the reference was lost; no settings are applied
        	// here.
        	webView = findViewById(R.id.helpWebView);
        }
        if (helpUrl == null) {
            loadHelpPage();
        }        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        if (helpDialog != null)
            helpDialog.show();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        // Ends any open action mode so it does not survive the pause.
        finishActionMode();
        if (helpDialog != null) {
            helpDialog.dismiss();
        }
    }
    
    /**
     * Load help page.
     */
    private void loadHelpPage() {
        HelpTextLoader loader = new HelpTextLoader(this.context);
        helpUrl = "file://" + loader.getHelpFilePath();
        if (helpAnchor != null) {
            helpUrl += helpAnchor;
        }
        this.webView.loadUrl(helpUrl);
    }
    
    
	@Override
	public void onActionModeStarted(ActionMode mode) {
		super.onActionModeStarted(mode);
		// Stored so finishActionMode can end it; onActionModeFinished clears it again.
		this.actionMode = mode;
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
		this.actionMode = null;
	}
	
	private void finishActionMode() {
		if (this.actionMode != null) {
			this.actionMode.finish();
		}		
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onNewIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (null != extras) {
            // Missing extras keep the previous helpContext, so a new intent without extras reopens
            // the same section.
            helpContext = extras.getString("HELP_CONTEXT");
        }
        // The anchor is cleared first so an unknown code opens the page at its top and drops the
        // old section.
        helpAnchor = null;
        if (null != helpContext) {
        	helpAnchor = resolveAnchor(helpContext);
        }
        loadHelpPage();
    }
    
    /**
     * Resolve anchor.
     * 
     * @param context
     *            the context
     * @return the string
     */
    private String resolveAnchor(String context) {
		String htmlAnchor = null;
		// For example, "LOCK" gives "#find"; any code not listed returns null.
		if (context.equals("VSM")) {
			htmlAnchor = "#vsm";
		} else if (context.equals("AA")) {
			htmlAnchor = "#privacy";
		} else if (context.equals("SA")) {
			htmlAnchor = "#ws";
		} else if (context.equals("WS")) {
			htmlAnchor = "#backup";
		} else if (context.equals("OPTIMIZE")) {
			htmlAnchor = "#optimize";
		} else if (context.equals("CSF")) {
			htmlAnchor = "#aa-trustnumber";
		} else if (context.equals("LOCK")) {
			htmlAnchor = "#find";
		} else if (context.equals("SUB")) {
			htmlAnchor = "#find-wipe";
		} else if (context.equals("APLOCK")) {
			htmlAnchor = "#aa-lock";
		} else if (context.equals("WSUP")) {
			htmlAnchor = "#bu-media";
		} else if (context.equals("WSRE")) {
			htmlAnchor = "#bu-restore";
		} else if (context.equals("WSWI")) {
			htmlAnchor = "#bu-localwipe";
		} else if (context.equals("CSFBL")) {
			htmlAnchor = "#aa-blocknumber";
		} else if (context.equals("CSFLO")) {
			htmlAnchor = "#aa-viewblockedcontent";
		} else if (context.equals("CSFKE")) {
			htmlAnchor = "#aa-keywordblacklist";
		} else if (context.equals("MM")) {
			htmlAnchor = "#aa-setprofile";
	    } else if (context.equals("IOT")) {
	     	htmlAnchor = "#wearables";
	     }
	    return htmlAnchor;
	}    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The URL, context and anchor are cleared on destroy.
    	helpUrl = null;
    	helpContext = null;
    	helpAnchor = null;
    }

}
