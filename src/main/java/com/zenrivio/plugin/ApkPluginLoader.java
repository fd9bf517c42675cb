/*
 * Builds a plugin from an APK on disk: it parses the archive's package info, opens its resources
 * through the package manager and loads its code with a DexClassLoader under the caller's parent
 * loader. A missing file, an unparsable archive or any thrown exception yields null instead of a
 * loader.
 */
package com.zenrivio.plugin;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.zenrivio.android.logging.Logger;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * A plugin delivered as an APK file: its classes load through a DexClassLoader and its resources
 * override the app's.
 */
public class ApkPluginLoader extends PluginLoader {
    private final Resources mResources;

    private ApkPluginLoader(String path, ClassLoader classLoader, Resources resources) {
        super("file://" + path, classLoader);
        mResources = resources;
    }

    /** Null when there is no plugin APK at the path, or it cannot be read. */
    public static PluginLoader getApkPluginLoader(Application application, String path, ClassLoader parent) {
        if (!new File(path).isFile()) {
            return null;
        }
        try {
            PackageManager pm = application.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            if (info == null || info.applicationInfo == null) {
                return null;
            }
            ApplicationInfo appInfo = info.applicationInfo;
            // An archive's ApplicationInfo has no installed location; pointing both source dirs at
            // the path lets getResourcesForApplication open this APK.
            appInfo.sourceDir = path;
            appInfo.publicSourceDir = path;
            Resources resources = pm.getResourcesForApplication(appInfo);
            // Optimized code goes to the app's code cache; the null library path gives the plugin
            // no native libraries.
            ClassLoader classLoader = new DexClassLoader(path, application.getCodeCacheDir().getAbsolutePath(),
                    null, parent);
            return new ApkPluginLoader(path, classLoader, resources);
        } catch (Exception e) {
            Logger.warning("ApkPluginLoader", "getApkPluginLoader(" + path + ")", e);
            return null;
        }
    }

    @Override
    public Resources getOverlayResources(PluginResources resources) {
        return mResources;
    }
}
