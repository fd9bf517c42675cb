/*
 * Tests the component framework in two ways: the application's framework built from its item list,
 * and a bare framework given two hand-made components. Probe records each lifecycle call it gets,
 * in order, and can throw from initialize. This lets the second test see which calls reach each
 * component and that one failure does not stop the others.
 */
package com.zenrivio.android.framework;

import android.content.Context;

import com.zenrivio.actionbar.ActionBarActivityPluginFactory;
import com.zenrivio.activityplugins.NotificationsMenuPluginFactory;
import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.storage.ConfigStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    static class Probe implements ComponentLifecycle {
        final List<String> calls = new ArrayList<String>();
        final String name;
        final boolean failInit;

        Probe(String name, boolean failInit) {
            this.name = name;
            this.failInit = failInit;
        }

        @Override public String getName() { return name; }
        /**
         * The call is recorded before the throw, so a failing probe still lists initialize.
         */
        @Override public void initialize() { calls.add("initialize"); if (failInit) throw new IllegalStateException("init"); }
        @Override public void reset() { calls.add("reset"); }
        @Override public void onLowMemory() { calls.add("onLowMemory"); }
    }

    @Test
    public void theApplicationsFrameworkBuildsItsXmlListInOrder() {
        Context app = RuntimeEnvironment.getApplication();
        AppFramework framework = AppFramework.getInstance(app);
        // Waits until initialization has finished before reading the built items.
        framework.waitUntilInitialized();
        List<Object> items = framework.getItems();
        int actionBar = -1, notifications = -1;
        // Keeps the index of each plugin factory type; -1 means that type was not found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ActionBarActivityPluginFactory) actionBar = i;
            if (items.get(i) instanceof NotificationsMenuPluginFactory) notifications = i;
        }
        assertTrue(actionBar >= 0);
        // The notifications factory must follow the action bar factory in the built list.
        assertTrue(notifications > actionBar);
        // Items written inside another are handed to it: the global storage agent's files.
        assertNotNull(new ConfigStorage(app).getStorage("global.misc"));
    }

    @Test
    public void builtComponentsAreInitializedFoundByNameAndDriven() {
        final Probe failing = new Probe("probe.failing", true);
        final Probe probe = new Probe("probe", false);
        // A framework created directly, not the application's instance, so the two probes are its
        // only composites.
        Framework framework = new Framework(RuntimeEnvironment.getApplication()) { };
        framework.configure(new FrameworkConfig(RuntimeEnvironment.getApplication()), new FrameworkBuilder() {
            @Override public String getServiceName(String name) { return "none"; }
            @Override public Collection<Object> getComposites() { return Arrays.<Object>asList(failing, probe); }
        });
        // A one-element array lets the anonymous listener set a flag that the test reads after
        // start.
        final boolean[] heard = new boolean[1];
        framework.addInitListener(new AppFramework.FrameworkInitListener() {
            @Override public void onInitialized() { heard[0] = true; }
        });
        framework.start();
        assertTrue(framework.isInitialized());
        assertTrue(heard[0]);
        // A component whose initialize fails does not keep the next one from starting.
        assertEquals(Arrays.asList("initialize"), probe.calls);
        // getComponent finds a component by the name its getName returns.
        assertSame(probe, framework.getComponent("probe"));

        framework.onLowMemory();
        framework.reset();
        assertEquals(Arrays.asList("initialize", "onLowMemory", "reset"), probe.calls);
        // The failing probe still gets the later calls, so a failed initialize does not drop it
        // from the framework. Both probes record onLowMemory before reset because the test calls
        // them in that order.
        assertEquals(Arrays.asList("initialize", "onLowMemory", "reset"), failing.calls);
    }
}
