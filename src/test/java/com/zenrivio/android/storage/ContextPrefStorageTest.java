/*
 * Checks ContextPrefStorage in two ways. First, two storages sharing one SharedPreferences file
 * keep their keys apart, a reopened storage sees committed values, and a listener is told only of
 * its own storage's changes. Second, a backup written through Java object streams restores into a
 * storage that has been reset.
 */
package com.zenrivio.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContextPrefStorageTest {
    @Test
    public void valuesPersistAndSharedFileKeepsStoragesApart() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences shared = context.getSharedPreferences("pref.global", Context.MODE_PRIVATE);
        // Both storages write to the same pref.global file under different names; clearing network
        // must leave misc's osl in place.
        ContextPrefStorage network = new ContextPrefStorage(context, "global.network", shared);
        ContextPrefStorage misc = new ContextPrefStorage(context, "global.misc", shared);
        final String[] changed = {null};
        // Only misc has a listener, and it keeps the last name/key it was given.
        misc.addListener(new ConfigFile.Listener() {
            @Override
            public void onStorageChanged(ConfigFile file, String key) {
                changed[0] = file.getName() + "/" + key;
            }
        });

        network.edit().putInt("proxy_port", 8080).commit();
        misc.edit().putBoolean("osl", true).commit();
        network.edit().clear().commit();
        // Runs any change notifications posted to the main looper before the assertions.
        ShadowLooper.idleMainLooper();

        ContextPrefStorage reopened = new ContextPrefStorage(context, "global.misc", shared);
        assertTrue(reopened.getBoolean("osl", false));
        assertFalse(network.contains("proxy_port"));
        // If network's put or clear had reached misc's listener it would have overwritten this
        // value, so the match shows only misc's own change was delivered.
        assertEquals("global.misc/osl", changed[0]);
    }

    @Test
    public void backupRestoresIntoAResetStorage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The two-argument form is given no shared preferences object.
        ContextPrefStorage storage = new ContextPrefStorage(context, "schedule.settings");
        storage.edit().putString("a", "1").putLong("b", 2L).commit();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        storage.backup(out);
        // Closing flushes the object stream, so bytes holds the complete backup.
        out.close();

        storage.reset();
        assertFalse(storage.contains("a"));
        // The backup bytes are read back through a fresh stream; the 0 is passed as it stands.
        storage.restore(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);

        assertEquals("1", storage.getString("a", null));
        assertEquals(2L, storage.getLong("b", 0));
    }
}
