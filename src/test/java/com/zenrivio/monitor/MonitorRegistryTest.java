/*
 * Checks that MonitorRegistry learns the foreground app from MMSAccessibilityService. A view-focus
 * event is ignored. A window-state-changed event is reported to top-app listeners as package/class
 * and becomes the registry's top app. Unbinding the service reports POLICY_UNAVAILABLE to policy
 * listeners. The listeners are registered on the instance from getInstance, and a separately built
 * service reaches them, which is what shows both sides share it.
 */
package com.zenrivio.monitor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain Application class is configured, so the app's own Application subclass does not run
 * during the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonitorRegistryTest {
    @Test
    public void windowChangesFromTheAccessibilityServiceNameTheTopAppAndUnbindingChangesThePolicy() {
        MonitorRegistry registry = MonitorRegistry.getInstance(RuntimeEnvironment.getApplication());
        final List<String> tops = new ArrayList<String>();
        final List<AppMonitorPolicy.MonitorPolicy> policies = new ArrayList<AppMonitorPolicy.MonitorPolicy>();
        registry.addTopAppListener(new MonitorRegistry.TopAppListener() {
            @Override
            public boolean onTopAppChanged(MonitorRegistry.TopAppInfo topApp) {
                tops.add(topApp.taskInfo.topActivity.flattenToString());
                return false;
            }
        }, 1);
        registry.registerPolicyListener(new MonitorRegistry.PolicyChangeListener() {
            @Override
            public void onMonitorPolicyChanged(AppMonitorPolicy.MonitorPolicy policy) {
                policies.add(policy);
            }
        });

        MMSAccessibilityService service = Robolectric.buildService(MMSAccessibilityService.class).get();
        // A focus event from another package is sent first; if it counted as a top-app change,
        // tops would hold two entries instead of one.
        AccessibilityEvent focus = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        focus.setPackageName("com.example.other");
        focus.setClassName("com.example.other.Main");
        service.onAccessibilityEvent(focus);
        AccessibilityEvent window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        window.setPackageName("com.example.browser");
        window.setClassName("com.example.browser.Main");
        service.onAccessibilityEvent(window);

        // flattenToString renders the component as package/class, so exactly one entry for the
        // browser's main class is expected.
        assertEquals("[com.example.browser/com.example.browser.Main]", tops.toString());
        assertEquals("com.example.browser", registry.getTopAppInfo().packageName);

        // An empty Intent is enough to unbind, and exactly one policy change is expected to be
        // recorded.
        service.onUnbind(new Intent());
        assertEquals("[POLICY_UNAVAILABLE]", policies.toString());
    }
}
