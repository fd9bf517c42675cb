/*
 * Manages the legacy assets-only plugin kept unpacked under files/plugin/assets.
 * dispatchPluginContent turns away APK archives, wipes the directory and extracts each zip entry
 * into it; getAssetsPluginLoader then reports a plugin whenever that directory lists at least one
 * name. The loader has a null class loader and returns no overlay resources.
 */
package com.zenrivio.plugin.legacy;

import android.app.Application;
import android.content.res.Resources;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.plugin.PluginLoader;
import com.zenrivio.plugin.PluginResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The legacy plugin: a zip of asset files (no classes, no compiled resources), kept unpacked in
 * the app's files under plugin/assets.
 */
public class ExternalAssetsPluginLoader extends PluginLoader {

    private ExternalAssetsPluginLoader(File dir) {
        super("assets://" + dir.getAbsolutePath(), null);
    }

    private static File getAssetsDir(Application application) {
        return new File(application.getFilesDir(), "plugin/assets");
    }

    /** Null when no legacy plugin is unpacked. */
    public static PluginLoader getAssetsPluginLoader(Application application) {
        File dir = getAssetsDir(application);
        String[] files = dir.list();
        // A missing or unreadable directory lists null and an empty one lists zero names; both
        // give null.
        return files != null && files.length > 0 ? new ExternalAssetsPluginLoader(dir) : null;
    }

    /**
     * Unpacks downloaded legacy content. An APK (a zip with a manifest) is not legacy content and
     * is left for the APK loader: false.
     */
    public static boolean dispatchPluginContent(Application application, File content) {
        try {
            // An entry named exactly AndroidManifest.xml at the zip root marks an APK; this scan
            // reads the file once before the extraction reads it again.
            if (containsEntry(content, "AndroidManifest.xml")) {
                return false;
            }
            File dir = getAssetsDir(application);
            // Earlier content is removed first, so files of a previous plugin do not linger beside
            // the new ones.
            clearPlugin(application);
            ZipInputStream zip = new ZipInputStream(new FileInputStream(content));
            try {
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File out = new File(dir, entry.getName());
                    // Entries whose canonical path lands outside the assets directory, such as a
                    // name starting with ../, are skipped; the separator suffix also rejects a
                    // sibling such as plugin/assets2.
                    if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // A file entry may come before any directory entry for its parent, so the
                    // parents are created here.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        int n;
                        while ((n = zip.read(buffer)) > 0) {
                            os.write(buffer, 0, n);
                        }
                    } finally {
                        os.close();
                    }
                }
            } finally {
                zip.close();
            }
            return true;
        } catch (Exception e) {
            Logger.warning("ExternalAssetsPluginLoader", "dispatchPluginContent(" + content + ")", e);
            // Any IO or zip error is logged and answered with false, the same answer as for an
            // APK.
            return false;
        }
    }

    private static boolean containsEntry(File zipFile, String name) throws Exception {
        InputStream in = new FileInputStream(zipFile);
        ZipInputStream zip = new ZipInputStream(in);
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (name.equals(entry.getName())) {
                    return true;
                }
            }
            return false;
        } finally {
            zip.close();
        }
    }

    public static void clearPlugin(Application application) {
        delete(getAssetsDir(application));
    }

    private static void delete(File file) {
        // Depth-first: children go before their directory, which must be empty to be deleted; a
        // plain file lists null and is deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Asset files override no compiled resource. */
    @Override
    public Resources getOverlayResources(PluginResources resources) {
        return null;
    }
}
