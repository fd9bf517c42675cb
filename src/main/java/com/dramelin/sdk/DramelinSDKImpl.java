/*
 * Drives a chat page inside a WebView. initialize loads the configured URL, and when the page
 * finishes loading, a script starts the page's own setup, with replies coming back through a
 * JavaScript bridge. Every later operation first checks the initialized flag, which only the
 * bridge's completion hook sets. It then registers its callback with CallbackInvoker to get an id
 * and evaluates a FunctionBuilder script that carries that id. Calling initialize again clears the
 * flag, so operations fail until the new page reports setup.
 */
package com.dramelin.sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dramelin.sdk.callbacks.GetAreExpertsAvailableCallback;
import com.dramelin.sdk.callbacks.InitializeSDKCallback;
import com.dramelin.sdk.callbacks.SDKOperationCallback;
import com.dramelin.sdk.callbacks.SignInSDKCallback;
import com.dramelin.sdk.callbacks.StatusCallback;
import com.dramelin.sdk.events.OnSDKEvents;
import com.dramelin.sdk.jsBridge.CallbackInvoker;
import com.dramelin.sdk.jsBridge.EventsCallbackInvoker;
import com.dramelin.sdk.jsBridge.FunctionBuilder;
import com.dramelin.sdk.jsBridge.JavaScriptInterface;
import com.dramelin.sdk.objects.ExpertOptions;
import com.dramelin.sdk.objects.LoginData;
import com.dramelin.sdk.objects.NotificationsTokenOptions;
import com.dramelin.sdk.objects.messages.MessagePayload;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class DramelinSDKImpl implements DramelinSDK {
    private DramelinSDKConfig config;
    private final DramelinSDKView webView;
    private final String tag = DramelinSDKImpl.class.getSimpleName();
    /**
     * One instance is shared with both invokers; serializeNulls makes it write null fields instead
     * of dropping them.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private CallbackInvoker callbackInvoker;
    private EventsCallbackInvoker eventsInvoker;
    /**
     * False until the page reports setup through onSdkInitialized; initialize sets it back to
     * false.
     */
    private boolean initialized = false;

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // onSdkInitialized is handed to the callback invoker, which is the only route in this
        // class that sets initialized to true.
        this.callbackInvoker = new CallbackInvoker(this.gson, this::onSdkInitialized);
        this.eventsInvoker = new EventsCallbackInvoker(this.gson);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        // Page scripts reach both invokers through the object exposed under the name jsInterface.
        this.webView.addJavascriptInterface(new JavaScriptInterface(this.callbackInvoker, this.eventsInvoker), "jsInterface");
        // DramelinSDKView.onResume replaces this client. Until then, returning false leaves file
        // input requests unanswered by the app.
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Below API 23 the request is neither granted nor denied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Grants every requested resource only when the requester's scheme and host
                    // match the page currently loaded; any other origin is denied.
                    if (isPageOrigin(request.getOrigin(), DramelinSDKImpl.this.webView.getUrl())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                return false;
            }
        });
    }

    public DramelinSDKImpl(DramelinSDKView webView) {
        this.webView = webView;
        this.configureWebView();
    }

    /**
     * Compares only scheme and host, case-insensitively, ignoring port and path; a missing origin,
     * page URL, scheme or host gives false. For example an origin with scheme HTTPS and host
     * Chat.Example matches a page with scheme https and host chat.example.
     */
    private static boolean isPageOrigin(Uri origin, String pageUrl) {
        if (origin == null || pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(page.getScheme())
                && origin.getHost() != null && origin.getHost().equalsIgnoreCase(page.getHost());
    }

    private void runInitialize(InitializeSDKCallback callback) {
        // The callback is stored under a generated id before the script runs, so the page's reply
        // can be matched back to it.
        String callbackUUID = this.callbackInvoker.generateUDIDForCallback(callback);
        // Reads the config saved by initialize, so this must not run before initialize has set it.
        evaluateScript(FunctionBuilder.buildInitializeFunction(this.config, callbackUUID));
    }

    private void onSdkInitialized() {
        DramelinSDKLogger.d(tag, "SDK initialized");
        this.initialized = true;
    }

    private void evaluateScript(String script) {
        // The script's own return value is discarded; results for the caller arrive later through
        // the bridge.
        this.webView.evaluateJavascript(script, result -> {});
    }

    /**
     * Returns false and reports the not-initialized error to a non-null callback; with a null
     * callback the operation is silently skipped.
     */
    private boolean checkInitialized(SDKOperationCallback<?> sdkCallback) {
        if (!initialized) {
            if (sdkCallback != null) {
                sdkCallback.onSDKNotInitializedError();
            }
            return false;
        }
        return true;
    }

    @Override
    public void appendSettings(@NonNull Map<String, Object> settings, @Nullable SDKOperationCallback<Void> callback) {
        if (!checkInitialized(callback)) {
            return;
        }
        evaluateScript(FunctionBuilder.buildAppendSettingsFunction(settings, this.callbackInvoker.generateUDIDForCallback(callback)));
    }

    @Override
    public void getAreExpertsAvailable(@Nullable ExpertOptions options, GetAreExpertsAvailableCallback callback) {
        if (!checkInitialized(callback)) {
            return;
        }
        // A null options value is passed to FunctionBuilder unchanged.
        evaluateScript(FunctionBuilder.buildGetExpertsAreAvailableFunction(options ,this.callbackInvoker.generateUDIDForCallback(callback)));
    }

    @Override
    public void getStatus(@Nullable StatusCallback callback) {
        if (!checkInitialized(callback)) {
            return;
        }
        evaluateScript(FunctionBuilder.buildStatusFunction(this.callbackInvoker.generateUDIDForCallback(callback)));
    }

    @Override
    public void initialize(@NonNull DramelinSDKConfig config, @Nullable InitializeSDKCallback callback) {
        // Cleared before the reload so that operations issued meanwhile fail at once instead of
        // reaching a page that has not finished setup.
        this.initialized = false;
        // A fresh client per call holds this call's callback and its own loaded flag, so an
        // earlier call's state is not reused.
        this.webView.setWebViewClient(new InitWebViewClient(callback));
        this.config = config;
        DramelinSDKLogger.v(tag, "Initialize url = " + config.getUrl());
        // The setup script is started from InitWebViewClient.onPageFinished, not here.
        this.webView.loadUrl(config.getUrl());
    }

    @Override
    public void login(@Nullable SignInSDKCallback callback) {
        if (!checkInitialized(callback)) {
            return;
        }
        evaluateScript(FunctionBuilder.buildLogInFunction(this.callbackInvoker.generateUDIDForCallback(callback)));
    }

    @Override
    public void logout(SDKOperationCallback<Void> callback) {
        if (!checkInitialized(callback)) {
            return;
        }
        evaluateScript(FunctionBuilder.buildSignOutFunction(this.callbackInvoker.generateUDIDForCallback(callback)));
    }

    @Override
    public void sendMessage(@NonNull MessagePayload message, @Nullable SDKOperationCallback<Void> callback) {
        if (!checkInitialized(callback)) {
            return;
        }
        evaluateScript(FunctionBuilder.buildTriggerSendMessageFunction(message, this.callbackInvoker.generateUDIDForCallback(callback)));
    }

    @Override
    public void setNotificationToken(@NonNull NotificationsTokenOptions token, @Nullable SDKOperationCallback<Void> callback) {
        if (!checkInitialized(callback)) {
            return;
        }
        evaluateScript(FunctionBuilder.buildSetNotificationTokenFunction(token, this.callbackInvoker.generateUDIDForCallback(callback)));
    }

    @Override
    public void hide(@Nullable SDKOperationCallback<Void> callback) {
        if (!checkInitialized(callback)) {
            return;
        }
        evaluateScript(FunctionBuilder.buildHideFunction(this.callbackInvoker.generateUDIDForCallback(callback)));
    }

    @Override
    public void setSDKEventsListener(OnSDKEvents listeners) {
        // No initialized check: the events invoker exists from construction, so a listener can be
        // set before initialize.
        this.eventsInvoker.setSDKEventsListener(listeners);
    }

    @Override
    public void triggerMessagingOverlay(@Nullable String id, SDKOperationCallback<Void> callback) {
        if (!checkInitialized(callback)) {
            return;
        }
        evaluateScript(FunctionBuilder.buildTriggerMessagingOverlayFunction(id, this.callbackInvoker.generateUDIDForCallback(callback)));
    }

    @Override
    public void login(@NonNull LoginData data, SignInSDKCallback callback) {
        if (!checkInitialized(callback)) {
            return;
        }
        evaluateScript(FunctionBuilder.buildLogInFunction(data,this.callbackInvoker.generateUDIDForCallback(callback)));
    }

    /**
     * Bound to one initialize call: it starts page setup when a load finishes and reports a
     * main-frame load failure to that call's callback.
     */
    private class InitWebViewClient extends WebViewClient {
        /**
         * Set only by a main-frame error; while it stays false, every finished page load,
         * including reloads, reruns the setup script.
         */
        private final AtomicBoolean loaded = new AtomicBoolean(false);
        private final InitializeSDKCallback callback;
        public InitWebViewClient(
                InitializeSDKCallback callback
        ) {
            this.callback = callback;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished can still fire after a failed load, so this check keeps a failed page
            // from being initialized.
            if (!loaded.get()) {
                DramelinSDKImpl.this.runInitialize(callback);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // This overload is also called for failed subresources, so only main frame failures
            // count. getAndSet makes the error callback fire at most once per client, and stops
            // later page loads from initializing.
            if (request.isForMainFrame() && !loaded.getAndSet(true) && callback != null) {
                callback.onLoadSDKError();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DramelinSDKLogger.v(tag, "Redirect URL = " + url);
            try {
                // Every navigation, including links inside the page, goes to another app as an
                // ACTION_VIEW intent; returning true keeps the WebView on its current page.
                Intent webActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(webActivity);
            } catch (Exception e) {
                // If no app can open the URL, the failure is only logged and the navigation is
                // still dropped.
                DramelinSDKLogger.e(tag, "Intent not found");
            }
            return true;
        }
    }
}
