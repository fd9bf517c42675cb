/*
 * Shows a URL from the chat in an in-app WebView under a branded custom action bar, and for secure
 * forms ends the form session once the page navigates. onCreate reads the arguments into fields,
 * marks the web view as up in StateHandler and lets the tab overlay react. onCreateView builds the
 * action bar each time, but creates the WebView and its container only on the first call, which
 * the retained instance keeps across rotation. The WebViewClient keeps the title text and
 * mLoadingFinished in step with page loads, while the menu and home button hand the URL to other
 * chat views or return to chat. The secure-form fields are static, so every instance shares them.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.service.visit.TabOverlayHandler;
import com.evdedex.mobile.android.service.visit.VisitService;

public class WebViewFragment extends Fragment {
	/**
	 * Ids start at Menu.FIRST, which keeps the two added items apart from the home item handled in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_OPEN_IN_BROWSER_ID = Menu.FIRST;
	private static final int MENU_COPY_LINK_ID = Menu.FIRST + 1;
	private String mLoadingUrl = null;
	WebView mWebview;
	Activity mActivity;
	private ActionBar mActionbar;
	private LinearLayout mContainerLayout;
	/**
	 * A value set by one secure-form fragment stays visible after it is destroyed; onCreate
	 * overwrites it whenever arguments are present.
	 */
	public static boolean mIsSecureForm = false;
	TextView mActionbarTitle;
	/**
	 * Stops the secure-form session from ending twice: it is set on the first intercepted
	 * navigation and checked again by the home button.
	 */
	public static boolean mSecureFormSubmmitted = false;
	public static String mFormSessionId = null;
	private LinearLayout mCustomActionBar;
	
	/**
	 * After rotation, this decides whether the rebuilt title shows the page title or the loading
	 * text.
	 */
	boolean mLoadingFinished;
	
	public WebViewFragment() {

	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, mLoadingUrl stays null and the static secure-form fields keep
		// whatever the last instance set.
		if (getArguments() != null) {
			mLoadingUrl = getArguments().getString("load_url");
			mIsSecureForm = getArguments().getBoolean("is_secure_form");
			// Only a new secure form resets the submitted flag, so each such form can end its
			// session once.
			if (mIsSecureForm) {
				mSecureFormSubmmitted = false;
				mFormSessionId = getArguments().getString("form_session_id");
			}
		}
		setHasOptionsMenu (true);
		// Retaining the instance keeps mWebview and mContainerLayout across rotation, which is
		// what the else branch in onCreateView relies on.
		setRetainInstance(true);
		StateHandler.setOverlayActivityUp(false);
		StateHandler.setWebViewUp(true);
		TabOverlayHandler tabOverlayHandler = null;
		// handleTab runs only when VisitService currently has a tab overlay handler.
		if ((tabOverlayHandler = VisitService.getTabOverlayHandler()) != null) {
			tabOverlayHandler.handleTab();
		}
	}
	
	@Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The WebViewClient and the home button cast this to ChatMainActivity, so the host must be
        // that activity.
        mActivity = activity;
        
    }
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// This runs on every view creation, so after rotation a fresh title view is placed in the
		// new activity's action bar and its text is set below.
		buildActionBar();
		// A null container means first creation; the page is loaded only here, so rotation does
		// not reload it.
		if (mContainerLayout == null) {
			mWebview = new WebView(getActivity());
			mWebview.setId(66666660);
			mWebview.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			EvdeDex.setChatEnabled();
			mWebview.getSettings().setJavaScriptEnabled(true);
			mWebview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
					// Check if secured form submission
					if (mIsSecureForm && !mSecureFormSubmmitted) {
						mSecureFormSubmmitted = true;
						((ChatMainActivity)mActivity).endSecureFormSessionSuccessfully(url, mFormSessionId);
						((ChatMainActivity)mActivity).backToChatView();
						
					}
					return false; // We give the browser a chance to deal with the url
				}
				
				@Override
				public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
					// Cleared on every page start, including redirects, so the flag reflects only
					// the most recent load.
					mLoadingFinished = false;
					if (mActionbarTitle != null) {
						mActionbarTitle.setText(LocalizedStringsHandler.getStringMsg("ChatView.WebViewLoadingTitle"));
					}
				}
				
				@Override
				public void onPageFinished (final WebView view, final String url) {
					mLoadingFinished = true;
					if (mActionbarTitle != null) {
						// The page's own title replaces the loading text, and mLoadingFinished
						// lets onCreateView restore the same text after rotation.
						mActionbarTitle.setText(mWebview.getTitle());
					}
				}
			}); 
			
			mWebview.loadUrl(mLoadingUrl);
			
			mContainerLayout = new LinearLayout(getActivity());
			mContainerLayout.setOrientation(LinearLayout.VERTICAL);
			final LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			mContainerLayout.setLayoutParams(paramsContainer);
			mContainerLayout.addView(mWebview);
		} 
		else { // rotation happened
			// The retained layout may still be attached to the previous activity's view tree. A view
			// that has a parent cannot be added again, so it is detached before being returned.
			final ViewGroup parent = (ViewGroup) mContainerLayout.getParent();
			if (parent != null) {
				parent.removeView(mContainerLayout);
			}
			if (mLoadingFinished) {
				mActionbarTitle.setText(mWebview.getTitle());

			} else {
				mActionbarTitle.setText(LocalizedStringsHandler.getStringMsg("ChatView.WebViewLoadingTitle"));
			}
		}
		return mContainerLayout;
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Secure forms get neither item, so their URL cannot be opened or copied from the menu.
		if (!mIsSecureForm) {
			menu.add (Menu.NONE, MENU_OPEN_IN_BROWSER_ID, Menu.NONE, LocalizedStringsHandler.getStringMsg("ChatView.WebViewOpenInBrowser"));
			menu.add (Menu.NONE, MENU_COPY_LINK_ID, Menu.NONE, LocalizedStringsHandler.getStringMsg("ChatView.WebViewCopyLink"));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void buildActionBar() {
		// Without an activity or a platform action bar, nothing is built and mActionbarTitle keeps
		// its previous value.
		if ((getActivity() == null) || (getActivity().getActionBar() == null)) {
			return;
		}
		mActionbar = getActivity().getActionBar();
		int actionBarTitleSize = BrandingHandler.getEngagementBrandingFieldInt("webview.header_bar.font.size");
		String actionBarTextColorStr = BrandingHandler.getEngagementBrandingFieldStr("webview.header_bar.font.color");
		String actionBarBgColorStr = BrandingHandler.getEngagementBrandingFieldStr("webview.header_bar.background.color");
		// Color.parseColor throws IllegalArgumentException for an unparsable string, so the
		// branding values must be color strings such as #RRGGBB.
		int actionBarBgColor = Color.parseColor(actionBarBgColorStr);
		mActionbarTitle = new TextView(getActivity());
		// The branding size is read as scaled pixels, so it follows the user's font scale.
		mActionbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, actionBarTitleSize);
		mActionbarTitle.setTextColor(Color.parseColor(actionBarTextColorStr));
		mActionbarTitle.setBackgroundColor(actionBarBgColor);
		mActionbarTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		mActionbarTitle.setId(66666661);
		
		mCustomActionBar = new LinearLayout(getActivity());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		mCustomActionBar.setLayoutParams(params);
		mCustomActionBar.setOrientation(LinearLayout.HORIZONTAL);
		mCustomActionBar.setGravity(Gravity.CENTER_HORIZONTAL);
		mCustomActionBar.addView(mActionbarTitle);
		mActionbar.setCustomView(mCustomActionBar);
		mActionbar.setBackgroundDrawable(UIHelper.getGradientBackground(actionBarBgColor));
		mActionbar.setHomeButtonEnabled(true);
		mActionbar.setDisplayHomeAsUpEnabled(true);
		// The custom view is shown and the default title hidden, so the TextView is the only
		// title.
		mActionbar.setDisplayShowCustomEnabled(true);
		mActionbar.setDisplayShowTitleEnabled(false);
		mActionbar.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
            //noinspection ResourceType
        case MENU_OPEN_IN_BROWSER_ID : {
			// The lifecycle state is set before ChatViewManager picks the view, and the current
			// URL is passed as its single argument.
			StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_WEB_ALERT);
        	ChatViewManager.showViewForState(new String[] { mWebview.getUrl() });
        	processed = true;
        	break;
        }
        case MENU_COPY_LINK_ID : {
        	ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService (Context.CLIPBOARD_SERVICE);
        	// The clip label is the page title and its content the current URL, which after
        	// navigation may differ from mLoadingUrl.
        	clipboardManager.setPrimaryClip(ClipData.newPlainText(mWebview.getTitle(), mWebview.getUrl()));
        	processed = true;
        	break;
        }
        case android.R.id.home: {
        	// back - check if secure form
        	if (mIsSecureForm && !mSecureFormSubmmitted) {
        		((ChatMainActivity)mActivity).showSecureFormDialog();
        	} else {
        		StateHandler.setWebViewUp(false);
        		((ChatMainActivity)mActivity).backToChatView();
        	}
        	processed = true;
        	break;
        }
        default:
        	// Unknown ids go to the default handling, and its result is returned.
        	processed = super.onOptionsItemSelected(item);
		} 
		return processed;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This clears the flag set in onCreate; with a retained instance it runs only when the
		// fragment is really removed, not on rotation.
		StateHandler.setWebViewUp(false);
		
	}
}
