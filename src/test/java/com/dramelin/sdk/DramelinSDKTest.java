/*
 * Drives DramelinSDK through its WebView and plays the part of the page. The test finishes the
 * page load, reads the callback id from each script the SDK evaluates, and answers through the
 * registered JavaScriptInterface. Every callback and event appends to heard, so one final list
 * check shows the order of all outcomes.
 */
package com.dramelin.sdk;

import android.webkit.WebView;

import com.dramelin.sdk.callbacks.InitializeSDKCallback;
import com.dramelin.sdk.callbacks.SignInSDKCallback;
import com.dramelin.sdk.events.EventType;
import com.dramelin.sdk.events.OnSDKEvents;
import com.dramelin.sdk.events.SessionChangedEvent;
import com.dramelin.sdk.jsBridge.JavaScriptInterface;
import com.dramelin.sdk.objects.LoginData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DramelinSDKTest {
    /**
     * Shared by the callbacks and the event listener; its final string fixes the expected order of
     * everything heard.
     */
    private final List<String> heard = new ArrayList<>();

    /** Calls are refused before the page initialises; then the page's answers and events reach the app. */
    @Test
    public void initializeLoginAndEventsGoThroughThePage() {
        DramelinSDKView view = new DramelinSDKView(RuntimeEnvironment.getApplication());
        DramelinSDK sdk = view.getSDK();
        // Before initialize, login is refused through onSDKNotInitializedError, and no page is
        // involved.
        sdk.login(new LoginData("t0"), signIn());
        assertEquals("[not initialized]", heard.toString());

        sdk.initialize(new DramelinSDKConfig("key", "https://chat.example.com/", new DramelinSDKConfig.InitializationSettings(
                new EventType[]{EventType.SESSION_CHANGED})), new InitializeSDKCallback() {
            public void onSuccess(Void result) { heard.add("initialized"); }
            public void onError(Map<String, Object> details) { heard.add("init error"); }
            public void onLoadSDKError() { heard.add("load error"); }
        });
        // initialize loads the configured base URL, with the app key as a query parameter.
        assertTrue(shadowOf((WebView) view).getLastLoadedUrl().startsWith("https://chat.example.com/?appKey=key"));
        // Finishing the page load makes the SDK evaluate its initialize call. That call's id is
        // then answered with success and no data.
        shadowOf((WebView) view).getWebViewClient().onPageFinished(view, view.getUrl());
        JavaScriptInterface page = (JavaScriptInterface) shadowOf((WebView) view).getJavascriptInterface("jsInterface");
        page.onCallback(callbackId(view, "initialize"), "success", null);

        sdk.login(new LoginData("t1"), signIn());
        // Login is sent to the page as a script whose JSON holds the token.
        String login = shadowOf((WebView) view).getLastEvaluatedJavascript();
        assertTrue(login, login.contains("\"token\":\"t1\""));
        // The error JSON reaches the callback as a details map, which prints as {reason=expired}.
        page.onCallback(callbackId(view, "login"), "error", "{\"reason\":\"expired\"}");

        // A dynamic proxy implements OnSDKEvents without naming its methods. Any call records the
        // status of its first argument, cast to SessionChangedEvent.
        sdk.setSDKEventsListener((OnSDKEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnSDKEvents.class}, (proxy, method, args) -> {
                    heard.add(((SessionChangedEvent) args[0]).getStatus());
                    return null;
                }));
        // SESSION_CHANGED is the event type requested in the initialization settings.
        page.onEvent("SESSION_CHANGED", "{\"status\":\"assigned\"}");
        assertEquals("[not initialized, initialized, sign-in error {reason=expired}, assigned]", heard.toString());
    }

    private SignInSDKCallback signIn() {
        return new SignInSDKCallback() {
            public void onSuccess(Void result) { heard.add("signed in"); }
            public void onError(Map<String, Object> details) { heard.add("sign-in error " + details); }
            public void onSDKNotInitializedError() { heard.add("not initialized"); }
        };
    }

    /**
     * Pulls the final quoted argument out of the last evaluated window.DramelinSDK.<function>
     * call; for example, a script ending in ,"cb-3"); gives cb-3. The pattern must match the whole
     * script, so a call to another function fails the assertion and shows the script.
     */
    private static String callbackId(DramelinSDKView view, String function) {
        String script = shadowOf((WebView) view).getLastEvaluatedJavascript();
        Matcher m = Pattern.compile("window\\.DramelinSDK\\." + function + "\\(.*,\"([^\"]+)\"\\);").matcher(script);
        assertTrue(script, m.matches());
        return m.group(1);
    }
}
