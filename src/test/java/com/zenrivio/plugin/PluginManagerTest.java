/*
 * Drives the process-wide PluginManager. With no plugin it hands back a PluginResources wrapper
 * that serves the app's own strings and has no loader. A downloaded zip is then written where the
 * manager looks for it, and onPluginChanged unpacks it and loads it with
 * ExternalAssetsPluginLoader. reset then removes the loader.
 */
package com.zenrivio.plugin;

import android.app.Application;
import android.content.res.Resources;

import com.zenrivio.framework.resources.R;
import com.zenrivio.plugin.legacy.ExternalAssetsPluginLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    @Test
    public void withoutAPluginTheAppsResourcesServeAndADownloadedAssetsPluginIsLoadedAndReset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PluginManager manager = PluginManager.getInstance(app);
        Resources base = app.getResources();
        // The wrapper is cached: asking again with the same base returns the identical object.
        Resources resources = manager.getResources(base);
        assertTrue(resources instanceof PluginResources);
        assertSame(resources, manager.getResources(base));
        // With no plugin loaded the wrapper answers from the base resources.
        assertEquals(base.getString(R.string.menu_notifications), resources.getString(R.string.menu_notifications));
        assertNull(manager.getPluginLoader());

        // A downloaded legacy plugin (asset files) is unpacked and loaded on the next reload. The
        // manager is the process's: it keeps the files of the application that first asked for it.
        java.lang.reflect.Field field = PluginManager.class.getDeclaredField("application");
        field.setAccessible(true);
        app = (Application) field.get(manager);
        // The download is placed under the files directory of the application the manager holds,
        // read by reflection just above.
        File download = new File(app.getFilesDir(), "plugin/content.download");
        download.getParentFile().mkdirs();
        // A zip holding one entry, so the unpacked tree must show exactly that path under
        // plugin/assets.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(download));
        zip.putNextEntry(new ZipEntry("branding/logo.txt"));
        zip.write("logo".getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        // Reload unpacks the zip into plugin/assets, deletes the download and picks the assets
        // loader.
        manager.onPluginChanged();
        assertTrue(manager.getPluginLoader() instanceof ExternalAssetsPluginLoader);
        assertTrue(new File(app.getFilesDir(), "plugin/assets/branding/logo.txt").isFile());
        assertFalse(download.exists());

        // reset leaves the manager with no loader, as at the start.
        manager.reset();
        assertNull(manager.getPluginLoader());
    }
}
