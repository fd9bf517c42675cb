/*
 * Hosts a web console in a WebView and connects it to the CdcApi client service. onCreate builds
 * the console URL from configuration plus device and account query parameters, subscribes to two
 * fixed services in a CdcTask, and loads the URL once that task finishes. The page calls back
 * through JavaScript prompt(), which SliderWebChromeClient routes to handleJsCall for get, set,
 * reset-TTL, subscribe, unsubscribe, history and report operations. Results and subscription
 * broadcasts go back to the page by loading a javascript: URL that calls a function named after
 * the service. The subscribedServices set, guarded by its own lock, records live subscriptions so
 * duplicates are skipped and onDestroy can unsubscribe the rest.
 */
package com.alvavo.cdc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvavo.cdc.CdcEventSender;
import com.alvavo.cdc.CdcTask;
import com.alvavo.cdc.CdcInitState;
import com.alvavo.csp.CSPUtility;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.cdc.resources.R;
import com.zenrivio.csp.cdc.CdcApi;
import com.zenrivio.csp.cdc.response.GetDataResponse;
import com.zenrivio.csp.cdc.response.ResetTtlResponse;
import com.zenrivio.csp.cdc.response.SetDataResponse;
import com.zenrivio.csp.cdc.response.SubscribeResponse;
import com.zenrivio.csp.cdc.response.UnsubscribeResponse;
import com.zenrivio.csp.common.api.CSPConnection;
import com.zenrivio.csp.common.result.CspResult;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.renratro.android.psscore.utils.ReflectionUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Lives only while in the foreground: onPause calls finish(), so each visit recreates the WebView,
 * subscribes again and reloads the console, and onDestroy releases all of it.
 */
public class CDCSliderActivity extends BaseActivity implements ActionBarListener2, ActivityPlugin, LicenseListener {

    public static final String TAG = CDCSliderActivity.class.getSimpleName();

    private Context appContext;

    /**
     * JSON field names read from the prompt payloads sent by the page; the svcName value also
     * serves as the JavaScript function name that receives results.
     */
    private final String svcNameKey = "svcName";

    private final String ttlKey = "ttl";

    private final String valueKey = "value";

    private final String actionTypeKey = "actiontype";

    private ActionMode actionMode;

    private WebView webView = null;

    /**
     * Set by either WebViewClient error callback and read when loading ends to choose the error
     * screen over the main screen; nothing here clears it, so once set it holds for every later
     * page finish in this activity.
     */
    private boolean hasLoadError = false;

    /**
     * Full console URL built once in onCreate; empty when no platform URL is configured, which
     * loadConfiguredUrl treats as an error.
     */
    private String configUrl = "";

    /**
     * Names of services with a live subscription, also used as the lock for every read and change.
     * A name is added before subscribing and removed before unsubscribing, so the add/remove
     * result decides whether the service call happens at all.
     */
    private final Set<String> subscribedServices = new HashSet<>();

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cdc_activity);

        appContext = getApplicationContext();

        // initialize webview
        webView = findViewById(R.id.webview);
        // The WebView is configured before any load so the chrome client is already in place to
        // receive prompt() calls from the first page.
        configureWebView();

        // Built before the subscriptions start but loaded only after they finish.
        configUrl = buildInitialUrl();

        // Base registration of the shared receiver, using its own toString() as the action;
        // startSubscription adds one more filter per service to this same receiver, and the single
        // unregister in onDestroy drops every one of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(subscribeReceiver,
                new IntentFilter(subscribeReceiver.toString()));

        // The page loads only after both subscribe calls have returned, whatever their results.
        // This catch handles only exceptions thrown while creating or starting the task, and shows
        // the error screen in that case.
        try {
            // Subscribe to the CDC services, then load the console page.
            new CdcTask(this) {
                @Override
                protected CspResult doAction(CSPConnection cspRequest) throws Exception {
                    return startCloudServices0(cspRequest);
                }

                @Override
                protected void onTaskFinished(CspResult csResult) {
                    startCloudServices1((SubscribeResponse) csResult);
                }

                protected SubscribeResponse startCloudServices0(CSPConnection cspRequest) {
                    final String clientId = getClientId();
                    // The first result is discarded; the second, returned as the task result, is
                    // null when the activity is finishing or that service is already subscribed.
                    startSubscription(cspRequest, clientId, "CDC_DeviceList");
                    return startSubscription(cspRequest, clientId, "CDC_DeepSecurity");
                }

                // The response is not inspected, so a failed or null subscription still leads to
                // the page load.
                protected void startCloudServices1(SubscribeResponse subscribeResponse) {
                    loadConfiguredUrl();
                }
            }.execute();
        } catch (Exception ex) {
            if (Logger.isLoggable(TAG, Log.WARN)) Logger.warn(TAG, "onCreate()", ex);
            showErrorScreen();
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // WebView.onResume() and onPause() became public API in level 11; below that the same
        // methods are reached by reflection, and a failure there is only logged.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.onResume();
        } else {
            try {
                ReflectionUtils.invokeMethod(webView, "onResume");
            } catch (Exception ex) {
                if (Logger.isLoggable(TAG, Log.WARN))
                    Logger.warn(TAG, "onResume()", ex);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends any open action mode, such as a text selection bar, before the page is paused.
        finishActionMode();
        if (Build.VERSION.SDK_INT >= 11) {
            webView.onPause();
        } else {
            try {
                ReflectionUtils.invokeMethod(webView, "onPause");
            } catch (Exception ex) {
                if (Logger.isLoggable(TAG, Log.WARN))
                    Logger.warn(TAG, "onPause()", ex);
            }
        }
        // Finishing here means the activity never stays in the background; onDestroy then stops
        // the WebView and unsubscribes.
        this.finish();
    }

    @Override
    public void onDestroy() {

        // The WebView is torn down first and the receiver unregistered next, so later subscription
        // broadcasts cannot try to load javascript: URLs into a destroyed view.
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.destroy();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscribeReceiver);
        try {
            // Stop all subscriptions.
            new CdcTask(this) {
                @Override
                protected CspResult doAction(CSPConnection cspRequest) throws Exception {
                    return stopCloudServices0(cspRequest);
                }

                protected UnsubscribeResponse stopCloudServices0(CSPConnection cspRequest) {
                    UnsubscribeResponse unsubscribeResponse = null;
                    // Holding the set's lock while unsubscribing every name keeps
                    // startSubscription waiting until the set is cleared; because onPause has
                    // already called finish(), any later start attempt sees isFinishing() and
                    // returns null instead of adding a name. The result is the last unsubscribe
                    // response, or null when the set was empty.
                    synchronized (subscribedServices) {
                        for (String svcName : subscribedServices) {
                            unsubscribeResponse = (UnsubscribeResponse) CdcApi.Client.unsubscribe(cspRequest, getClientId(), svcName);
                        }
                        subscribedServices.clear();
                    }
                    return unsubscribeResponse;
                }
            }.execute();
        } catch (Exception ex) {
            if (Logger.isLoggable(TAG, Log.WARN)) Logger.warn(TAG, "onDestroy()", ex);
        }

        super.onDestroy();
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Tracks the current action mode so onPause can close it; onActionModeFinished clears it
        // when the mode ends on its own.
        actionMode = mode;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        actionMode = null;
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void configureWebView() {

        webView.setVerticalScrollBarEnabled(true);
        // From API 14 the page gets file access, DOM storage and cached content served even when
        // stale, with the network as fallback; older versions never use the cache.
        if (Build.VERSION.SDK_INT >= 14) {
            String appCachePath = this.getCacheDir().getAbsolutePath();
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // JavaScript must be on both for the page's prompt()-based calls and for the javascript:
        // URLs used to deliver results.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SliderWebViewClient());
        webView.setWebChromeClient(new SliderWebChromeClient());

        // Enabling third party cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 a WebView rejects third-party cookies unless they are enabled per view.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    public class SliderWebViewClient extends WebViewClient {

        /**
         * Holds the start timestamp between onPageStarted and onPageFinished, then is overwritten
         * with the elapsed time; for example, a start at 1000 ms and a finish at 1350 ms leaves
         * 350.
         */
        long pageLoadTime;

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is cancelled rather than continued; the error is reported and the flag set
            // so that ending the loading state shows the error screen.
            handler.cancel();
            reportException("SSl Error received in wevbiew: " + error, "2008");
            hasLoadError = true;
            setLoadingVisible(false);
            Logger.info(TAG, "SSl Error received: " + error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.info(TAG, "Error received : " + errorCode + " :" + description);
            reportException("Error received in webview: " + errorCode + " :" + description, "2007");
            // Same handling as the SSL case: report, set the flag, and end loading so the error
            // screen shows.
            hasLoadError = true;
            setLoadingVisible(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.info(TAG, "CDC drawer started: " + url);
            pageLoadTime = System.currentTimeMillis();
            super.onPageStarted(view, url, favicon);
            // Hides the WebView behind the loading layout until onPageFinished or an error
            // callback ends loading.
            setLoadingVisible(true);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageLoadTime = System.currentTimeMillis() - pageLoadTime;
            Logger.info(TAG, "CDC drawer loaded: " + url);
            Logger.info(TAG, "drawer loaded time: " + pageLoadTime);
            setLoadingVisible(false);
        }
    }

    public class SliderWebChromeClient extends WebChromeClient {
        /**
         * prompt(message, defaultValue) from the page acts as a call channel: message names the
         * operation and defaultValue carries its JSON payload. cancel() completes the prompt
         * without a dialog, so the page's prompt() returns null, and returning true tells the
         * WebView it was handled; results arrive later through invokeJsCallback.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            super.onJsPrompt(view, url, message, defaultValue, result);
            result.cancel();
            handleJsCall(message, defaultValue);
            return true;
        }
    }

    private void loadConfiguredUrl() {
        // Posted to the UI thread so the WebView is touched there whichever thread calls this;
        // skipped once the activity is finishing so nothing loads into a view being destroyed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;

                if (TextUtils.isEmpty(configUrl)) {
                    showErrorScreen();
                    reportException("Config url empty", "2010");
                } else {
                    loadUrl(configUrl);
                }
            }
        });
    }

    /**
     * Builds the query string appended verbatim to the platform URL, with no leading '?' or '&',
     * so any separator must come from the configured value. Only pKey is URL-encoded; the other
     * values go in exactly as returned. Result shape:
     * clientid=A&appId=B&culture=C&affid=D&cid=...&accTd=E&pKey=F&pkgid=G&callertype=mms.
     */
    private String buildQueryParams() {
        String clientId = CdcInitState.getInstance(appContext).getClientId();
        String appId = ConfigManager.getInstance(appContext).getCdcApplicationId();
        String culture = CSPUtility.getCulture();
        String affId = CommonPhoneUtils.getAffId(appContext);
        String cid = "TBD";
        String accountId = CdcInitState.getInstance(appContext).getAccountId();

        String packageId = CSPUtility.getPackageId(appContext);
        String pKey = CdcInitState.getInstance(appContext).getPKey();
        pKey = URLEncoder.encode(pKey);

        StringBuilder param = new StringBuilder();
        param.append("clientid=").append(clientId);
        param.append("&");
        param.append("appId=").append(appId);
        param.append("&");
        param.append("culture=").append(culture);
        param.append("&");
        param.append("affid=").append(affId);
        param.append("&");
        param.append("cid=").append(cid);
        param.append("&");
        param.append("accTd=").append(accountId);
        param.append("&");

        param.append("pKey=").append(pKey);
        param.append("&");
        param.append("pkgid=").append(packageId);
        param.append("&");
        param.append("callertype=").append("mms");

        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "appended url: " + param.toString());
        return param.toString();
    }

    /**
     * A null WebView and any exception thrown by loadUrl both end on the error screen with the
     * same report code; javascript: callbacks also pass through here, so a failed callback shows
     * the error screen too.
     */
    private void loadUrl(String url) {
        try {
            if (webView != null) {
                webView.loadUrl(url);
            } else {
                showErrorScreen();
                reportException("Webview is null", "2009");
            }
        } catch (Exception e) {
            showErrorScreen();
            reportException("Exception in loadurl for webview", "2009");
        }
    }

    /**
     * Returns an empty string when no platform URL is configured, skipping the query parameters;
     * otherwise returns that URL with buildQueryParams() appended.
     */
    private String buildInitialUrl() {

        String cdcUrl = ConfigManager.getInstance(this).getStringConfig(
                ConfigManager.Configuration.CDC_PLATFORM_URL);
        if (TextUtils.isEmpty(cdcUrl)) {
            return "";
        }

        cdcUrl += buildQueryParams();

        return cdcUrl;
    }

    /**
     * Sends a screen report and an error event on every call, then hides the WebView and shows the
     * error layout.
     */
    private void showErrorScreen() {
        reportScreen(FEATURE_NAME + " - Error Screen");

        reportErrorEvent();

        LinearLayout errorLayout = findViewById(R.id.error_page);
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Called with true when a page starts and false when it ends or fails; on false only
     * hasLoadError decides between the error and main screens.
     */
    private void setLoadingVisible(boolean visible) {
        LinearLayout loadingLayout = findViewById(R.id.loading);
        if (visible) {
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            if (hasLoadError)
                showErrorScreen();
            else
                showMainScreen();
        }
    }

    private static final String FEATURE_NAME = "Cross Device Console";

    private void showMainScreen() {
        reportScreen(FEATURE_NAME + " - Main Screen");
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLicenseChanged() {
    }

    /**
     * A new report session is created on each call, and nothing is sent when reporting is
     * disabled.
     */
    public void reportErrorEvent() {
        ReportSession reportSession = new ReportSessionImpl(appContext);
        if (reportSession.isEnabled()) {
            Report reportEventGenError = ReportFactory.createReport("event");
            reportEventGenError.putField("event", "cross_device_console_error");
            reportEventGenError.putField("category", FEATURE_NAME);
            reportEventGenError.putField("action", "Error");
            reportEventGenError.putField("feature", FEATURE_NAME);
            reportEventGenError.putField("screen", FEATURE_NAME + " - Error Screen");
            reportEventGenError.putField("interactive", "true");
            reportSession.send(reportEventGenError);
            Logger.debug(TAG, "reportEventGenError");
        }
    }

    public void reportScreen(String screenId) {
        ReportSession reportSession = new ReportSessionImpl(appContext);
        if (reportSession.isEnabled()) {
            Report report = ReportFactory.createReport("screen");
            report.putField("feature", FEATURE_NAME);
            report.putField("screen", screenId);
            report.putField("userInitiated", "true");
            reportSession.send(report);
            Logger.debug(TAG, "reportScreen: " + screenId);
        }
    }

    /**
     * Operation names match case-insensitively, and any other name is ignored without a reply.
     * Only getdata answers the page directly; subscribe leads to later replies through
     * subscribeReceiver, and the remaining operations send nothing back.
     */
    private void handleJsCall(String operation, String params) {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "onJsCall(" + operation + ", " + params + ")");
        if ("clearhistory".equalsIgnoreCase(operation)) {
            clearWebHistory();
        } else if ("getdata".equalsIgnoreCase(operation)) {
            getData2(params);
        } else if ("setdata".equalsIgnoreCase(operation)) {
            setData(params);
        } else if ("resetttl".equalsIgnoreCase(operation)) {
            resetTtl(params);
        } else if ("subscribe".equalsIgnoreCase(operation)) {
            subscribe(params);
        } else if ("unsubscribe".equalsIgnoreCase(operation)) {
            unsubscribe(params);
        } else if ("reportevent".equalsIgnoreCase(operation)) {
            CdcEventSender.sendEvent(this, CSPReportEventTask.EventType.log, params);
        }
    }

    private void clearWebHistory() {
        if (webView != null)
            webView.clearHistory();
    }


    /**
     * Expects a payload with svcName; bad JSON or a missing key is only logged. startSubscription
     * makes no service call when the name is already subscribed.
     */
    private void subscribe(String requestStr) {
        try {
            JSONObject jsonObject = new JSONObject(requestStr);
            final String svcName = jsonObject.getString(svcNameKey);
            new CdcTask(this) {
                @Override
                protected CspResult doAction(CSPConnection cspRequest) throws Exception {
                    return subscribe0(cspRequest);
                }

                protected SubscribeResponse subscribe0(CSPConnection cspRequest) {
                    return startSubscription(cspRequest, getClientId(), svcName);
                }
            }.execute();

        } catch (Exception ex) {
            if (Logger.isLoggable(TAG, Log.WARN)) Logger.warn(TAG, "onSubscribe()", ex);
        }
    }

    /**
     * Mirror of subscribe: a name not in the set makes stopSubscription return null without a
     * service call. The receiver's filter for that name stays registered until onDestroy.
     */
    private void unsubscribe(String requestStr) {
        try {
            JSONObject jsonObject = new JSONObject(requestStr);
            final String svcName = jsonObject.getString(svcNameKey);
            new CdcTask(this) {
                @Override
                protected CspResult doAction(CSPConnection cspRequest) throws Exception {
                    return unsubscribe0(cspRequest);
                }

                protected UnsubscribeResponse unsubscribe0(CSPConnection cspRequest) {
                    return stopSubscription(cspRequest, getClientId(), svcName);
                }
            }.execute();

        } catch (Exception ex) {
            if (Logger.isLoggable(TAG, Log.WARN)) Logger.warn(TAG, "onUnsubscribe()", ex);
        }
    }

    /**
     * Unlike the other handlers, bad JSON here shows the error screen as well as logging.
     */
    private void getData2(String requestStr) {
        try {
            JSONObject jsonObject = new JSONObject(requestStr);

            // {"svcName":"svcName"}
            final String svcName = jsonObject.getString(svcNameKey);

            new CdcTask(this) {
                @Override
                protected CspResult doAction(CSPConnection cspRequest) throws Exception {
                    return getData20(cspRequest);
                }

                @Override
                protected void onTaskFinished(final CspResult csResult) {
                    getData21((GetDataResponse) csResult);
                }

                protected GetDataResponse getData20(CSPConnection cspRequest) {
                    return (GetDataResponse) CdcApi.Client.getData(cspRequest, getClientId(), svcName);
                }

                // Picks the text sent to the page: Unknown for a null response, otherwise the
                // data, and when the data is null and the status is not successful, the error
                // message. Null data with a successful status stays null and becomes the
                // empty-data message in invokeJsCallback.
                protected void getData21(final GetDataResponse response) {
                    String resulttxt = "Unknown";
                    if (response != null) {
                        resulttxt = response.getData();
                        if (resulttxt == null && !response.getStatus().isSuccess())
                            resulttxt = response.getError().getMessage();
                    }
                    if (Logger.isLoggable(TAG, Log.DEBUG))
                        Logger.debug(TAG, "getData() = " + resulttxt);
                    invokeJsCallback(svcName, resulttxt);
                }
            }.execute();
        } catch (Exception ex) {
            if (Logger.isLoggable(TAG, Log.WARN)) Logger.warn(TAG, "onGetData()", ex);
            showErrorScreen();
        }
    }


    private void setData(String requestStr) {
        try {
            JSONObject jsonObject = new JSONObject(requestStr);

            // {"svcName":"svcName","value":"value","ttl":ttl,"actiontype":"set|add|sub|del-all|del"}
            final String svcName = jsonObject.getString(svcNameKey);
            final String value = jsonObject.getString(valueKey);
            // getInt accepts a JSON number or a numeric string; any missing key throws, and the
            // whole request is dropped after logging.
            final int ttl = jsonObject.getInt(ttlKey);
            final String actiontype = jsonObject.getString(actionTypeKey);

            new CdcTask(this) {
                @Override
                protected CspResult doAction(CSPConnection cspRequest) throws Exception {
                    return setData0(cspRequest);
                }

                protected SetDataResponse setData0(CSPConnection cspRequest) {
                    return (SetDataResponse) CdcApi.Client.setData(cspRequest, getClientId(), svcName, value, "", ttl, actiontype);
                }
            }.execute();
        } catch (Exception ex) {
            if (Logger.isLoggable(TAG, Log.WARN)) Logger.warn(TAG, "onSetData()", ex);
        }
    }

    private void resetTtl(String requestStr) {
        try {
            JSONObject json = new JSONObject(requestStr);
            // {"svcName":"svcName"}
            final String svcName = json.getString(svcNameKey);

            new CdcTask(this) {
                @Override
                protected CspResult doAction(CSPConnection cspRequest) throws Exception {
                    return resetTtl0(cspRequest);
                }

                protected ResetTtlResponse resetTtl0(CSPConnection cspRequest) {
                    return (ResetTtlResponse) CdcApi.Client.resetTtl(cspRequest, getClientId(), svcName);
                }
            }.execute();

        } catch (Exception ex) {
            if (Logger.isLoggable(TAG, Log.WARN)) Logger.warn(TAG, "onResetTTL()", ex);
        }
    }

    /**
     * Under the set's lock, returns null without registering or calling the service if the
     * activity is finishing or the name is already present. The filter action is svcName#<receiver
     * string>, for example CDC_DeviceList#..., which subscribeReceiver later cuts back to the
     * service name.
     */
    private SubscribeResponse startSubscription(CSPConnection cspRequest, String clientId, String svcName) {
        synchronized (subscribedServices) {
            if (isFinishing())
                return null;
            if (!subscribedServices.add(svcName))
                return null;
            String intentAction = svcName + "#" + subscribeReceiver.toString();
            LocalBroadcastManager.getInstance(this).
                    registerReceiver(subscribeReceiver, new IntentFilter(intentAction));
            return (SubscribeResponse) CdcApi.Client.subscribe(cspRequest, clientId, svcName, intentAction);
        }
    }

    /**
     * Returns null without calling the service when the name was not subscribed, so a repeated
     * unsubscribe makes no call.
     */
    private UnsubscribeResponse stopSubscription(CSPConnection cspRequest, String clientId, String svcName) {
        synchronized (subscribedServices) {
            if (!subscribedServices.remove(svcName))
                return null;
            return (UnsubscribeResponse) CdcApi.Client.unsubscribe(cspRequest, clientId, svcName);
        }
    }

    /**
     * Calls the page function named by operation, passing output as a single-quoted string
     * argument. An empty operation sends nothing; empty or null output is replaced with a message
     * and reported. Example: operation CDC_DeviceList with output it's gives
     * javascript:CDC_DeviceList('it\'s').
     */
    private void invokeJsCallback(String operation, String output) {
        if (TextUtils.isEmpty(operation))
            return;
        if (TextUtils.isEmpty(output)) {
            output = "Empty data received from cspsdk in " + operation;
            reportException(output, "2005");
        }
        final String jsCallback = "javascript:" + operation + "('" + escapeJsString(output) +"')";
        Logger.debug(TAG, "Calling js method: " + jsCallback);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                loadUrl(jsCallback);
            }
        });
    }

    /**
     * str must not be null, which invokeJsCallback ensures. Backslashes are doubled first; doing
     * that later would double the backslashes added for control characters and quotes. Decoding
     * the javascript: URL turns %25 back into %, so a'b 5% becomes a\'b 5%25 and reaches the page
     * as a'b 5%.
     */
    private String escapeJsString(String str) {
        str = str.replace("\\", "\\\\"); // existing back-slashes, e.g. Windows folder paths
        str = str.replace("\b", "\\b"); // escape control chars
        str = str.replace("\f", "\\f");
        str = str.replace("\n", "\\n");
        str = str.replace("\r", "\\r");
        str = str.replace("\t", "\\t");
        str = str.replace("'", "\\'");   // escape quotes used for string literals
        str = str.replace("%", "%25");   // keep percent signs literal when the javascript: URL is decoded
        return str;
    }

    /**
     * Receives every subscription broadcast for this activity. The action up to the first '#' is
     * the service name and becomes the JavaScript function name, with the data extra as its
     * argument; an action with no '#', or one starting with '#', passes through whole. Example:
     * CDC_DeepSecurity#abc becomes CDC_DeepSecurity.
     */
    private final BroadcastReceiver subscribeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String operation = intent.getAction();
            String data = intent.getStringExtra("data");
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "Subscribe callback for " + operation + ": " + data);
            int index = operation.indexOf('#');
            if (index > 0)
                operation = operation.substring(0, index);
            if (!isFinishing())
                invokeJsCallback(operation, data);
        }
    };

    /**
     * Every exception event uses the same fixed source labels and an empty last field; only the
     * message and code vary by caller.
     */
    private void reportException(final String errorMessage, final String errorCode) {
        CdcEventSender.sendEvent(appContext, CSPReportEventTask.EventType.exception, "MMS Webview UI", "MMS Webview UI", errorMessage, errorCode, "");

    }


}
