/*
 * Builds a WebView for the chat page, exposes two JavaScript bridges to it and loads the chat URL
 * from AnalyticsTracker. When the page calls the close bridge, onCloseChat reloads the chat and
 * clears its history. The host asks canHandleBack before handleBack, so a back press first steps
 * back through the page history.
 */
package com.renratro.android.mts.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.renratro.android.app.prefs.AnalyticsTracker;
import com.renratro.android.mts.chat.ChatController;
import com.renratro.android.mts.util.ChatConfigurationWebviewInterface;
import com.renratro.android.mts.util.ChatNativeDelegate;

/**
 * The home's support tab: the support chat page, with the page's bridges (its configuration and
 * closing the chat); back goes back in the page first.
 */
public class SupportFragment extends Fragment implements ChatController.ChatDelegate
{
    private WebView webView;

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The page reaches this object as ChatConfiguration; JavaScript must be enabled above for
        // either bridge to be callable.
        webView.addJavascriptInterface(new ChatConfigurationWebviewInterface(requireContext()), "ChatConfiguration");
        ChatNativeDelegate nativeDelegate = new ChatNativeDelegate();
        nativeDelegate.setDelegate(this);
        webView.addJavascriptInterface(nativeDelegate, "ChatNativeDelegate");
        loadChat();
        return webView;
    }

    private void loadChat()
    {
        String url = AnalyticsTracker.getInstance(requireContext()).getChatUrl();
        // A null or empty URL leaves the view with no page loaded.
        if (url != null && url.length() > 0)
        {
            webView.loadUrl(url);
        }
    }

    /** The page asked to close the chat: the chat starts over. */
    @Override
    public void onCloseChat()
    {
        // Bridge methods are called from a thread other than the UI thread, so the reload is
        // posted to the view.
        webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                loadChat();
                webView.clearHistory();
            }
        });
    }

    public boolean canHandleBack()
    {
        // False before onCreateView has made the view, so handleBack is only reached once the view
        // exists.
        return webView != null && webView.canGoBack();
    }

    public void handleBack()
    {
        webView.goBack();
    }
}
