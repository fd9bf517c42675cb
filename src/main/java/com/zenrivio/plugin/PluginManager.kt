/*
 * Singleton that owns the app's plugin state. It moves a pending download into place, picks an
 * APK-based or assets-based plugin loader, and wraps platform Resources objects in PluginResources
 * so the current loader's overlay resources can be applied to them. One ReentrantReadWriteLock
 * guards the loader and both resource collections, and the same lock is handed to each
 * PluginResources. getInstance builds the instance and runs reloadPlugin once; onPluginChanged and
 * reset run it again. If a loader with a class loader is already active when a change is found,
 * the process is restarted rather than swapped in place.
 */
package com.zenrivio.plugin

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MenuInflater
import com.zenrivio.activitystack.ActivitySelectors
import com.zenrivio.activitystack.ActivityStack
import com.zenrivio.activitystack.ActivityStackDelegate
import com.zenrivio.android.annotation.FindBugsSuppressWarnings
import com.zenrivio.android.debug.McLog
import com.zenrivio.plugin.legacy.ExternalAssetsPluginLoader
import com.zenrivio.utils.AlarmUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.jvm.JvmStatic

class PluginManager private constructor(context: Context) {

    companion object {

        private const val TAG: String = "PluginManager"

        @Volatile
        private var instance: PluginManager? = null

        @JvmStatic
        @FindBugsSuppressWarnings("DC_PARTIALLY_CONSTRUCTED")
        fun getInstance(context: Context): PluginManager? {
            // The outer check skips locking once the instance exists; the inner check under the
            // class monitor keeps two racing callers from each constructing one.
            if (null == instance) {
                synchronized(PluginManager::class.java) {
                    if (null == instance) {
                        instance = PluginManager(context)
                        instance!!.reloadPlugin()
                    }
                }
            }
            return instance
        }
    }

    private val application: Application
    private val resourcesLock: ReentrantReadWriteLock
    /**
     * Keyed weakly by the base Resources, so an entry goes away once its base is collected; read
     * and written only while holding the write lock.
     */
    private val resourcesByBase: WeakHashMap<Resources, PluginResources>
    /**
     * Cleared references are pruned lazily, whenever applyOverlayResources or onLowMemory walks
     * the list.
     */
    private val configurationResources: LinkedList<WeakReference<PluginResources>>
    private val downloadPath: String
    private val pluginPath: String
    private var pluginLoader: PluginLoader? = null

    init {
        application = context.applicationContext as Application
        resourcesLock = ReentrantReadWriteLock()
        resourcesByBase = WeakHashMap()
        configurationResources = LinkedList()
        application.filesDir.absolutePath.run {
            downloadPath = "$this/plugin/content.download"
            pluginPath = "$this/plugin.apk"
        }
    }

    /**
     * Returns true only when the field is actually replaced. Both null, or the same uri, gives
     * false with no change. If the current loader has a class loader, the app is restarted
     * instead, because classes already loaded from it cannot be swapped. Example: current null and
     * new non-null is stored and returns true.
     */
    private fun updatePluginLoader(loader: PluginLoader?): Boolean {
        if (null == pluginLoader && null == loader) {
            return false
        }

        if (null != loader && null != pluginLoader && pluginLoader?.uri == loader.uri) {
            return false
        }

        if (null != pluginLoader?.classLoader) {
            restartApp()
            return false
        }

        pluginLoader = loader
        return true
    }

    /**
     * Tries the APK at pluginPath first and falls back to the assets loader; the first non-null
     * result wins, and null means no plugin.
     */
    private fun createPluginLoader(): PluginLoader? {
        application.baseContext.classLoader.run {

            ApkPluginLoader.getApkPluginLoader(application, pluginPath, this)?.let {
                McLog.d(TAG, "Loaded APK plugin")
                return it
            }

            ExternalAssetsPluginLoader.getAssetsPluginLoader(application)?.let {
                McLog.d(TAG, "Loaded Assets plugin")
                return it
            }
        }
        McLog.d(TAG, "No plugin is loaded")
        return null
    }

    /**
     * The old plugin.apk is deleted first. The download is then either consumed by the legacy
     * assets dispatcher and deleted, or renamed into plugin.apk for createPluginLoader to pick up.
     */
    private fun dispatchDownloadedPlugin() {
        val downloadFile = File(downloadPath)
        if (downloadFile.exists()) {
            val pluginFile = File(pluginPath)
            pluginFile.delete()
            if (ExternalAssetsPluginLoader.dispatchPluginContent(application, downloadFile)) {
                downloadFile.delete()
                McLog.d(TAG, "Dispatched legacy download content '${downloadPath}'")
            } else {
                downloadFile.renameTo(pluginFile)
                McLog.d(TAG, "Dispatched download content '${downloadPath}' to '${pluginPath}'")
            }
        }
    }

    /**
     * Runs at maximum thread priority under the write lock, so readers block until the download is
     * dispatched, the loader is chosen and overlays are reapplied. The old priority is restored
     * afterwards.
     */
    private fun reloadPlugin() {
        val time = SystemClock.elapsedRealtime()

        val thread = Thread.currentThread()
        val priority = thread.priority
        thread.priority = Thread.MAX_PRIORITY

        val writeLock = resourcesLock.writeLock()
        writeLock.lock()
        try {
            dispatchDownloadedPlugin()
            if (updatePluginLoader(createPluginLoader())) {
                applyOverlayResources()
            }
        } finally {
            writeLock.unlock()
        }

        thread.priority = priority
        McLog.d(TAG, "LoaderThread takes ${SystemClock.elapsedRealtime() - time}ms.")
    }

    /**
     * A relaunch alarm is scheduled 500 ms ahead only when sessionStartTime is non-zero. In every
     * case, all activities are finished and the process is killed.
     */
    private fun restartApp() {
        val stack: ActivityStack = ActivityStackDelegate(application)
        if (0L != stack.sessionStartTime) {
            try {
                PendingIntent.getActivity(application.applicationContext, 0,
                        application.packageManager.getLaunchIntentForPackage(application.packageName),
                        PendingIntent.FLAG_ONE_SHOT).run {
                    application.getSystemService(Context.ALARM_SERVICE).let {
                        AlarmUtils.set(it as AlarmManager, AlarmManager.ELAPSED_REALTIME,
                                SystemClock.elapsedRealtime() + 500, this)
                    }
                }
            } catch (e: Exception) {
                McLog.w(TAG, "restart()", e)
            }
        }

        stack.finishActivities(ActivitySelectors.Any)

        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Apply the platform Resources Overlay or NULL if there is none.
     */
    private fun applyOverlayResources() {
        // Apply to the global resource.
        resourcesByBase.values.forEach {
            // If pluginLoader is null, null is passed, which clears any overlay set earlier.
            it.setOverlayResources(pluginLoader?.getOverlayResources(it))
        }

        // Apply to the configuration dependent resources.
        val iterator = configurationResources.iterator()
        while (iterator.hasNext()) {
            val resources = iterator.next().get()
            if (null != resources) {
                resources.setOverlayResources(pluginLoader?.getOverlayResources(resources))
            } else {
                iterator.remove()
            }
        }
    }

    /**
     * The read lock keeps callers from seeing the loader while reloadPlugin is replacing it.
     */
    fun getClassLoader(): ClassLoader? {
        val readLock = resourcesLock.readLock()
        readLock.lock()
        try {
            return pluginLoader?.classLoader
        } finally {
            readLock.unlock()
        }
    }

    /**
     * Delegates without taking the lock.
     */
    fun getLayoutInflater(context: Context, base: LayoutInflater): LayoutInflater {
        return PluginLayoutInflater.get(context, base)
    }

    fun getMenuInflater(context: Context, base: MenuInflater): MenuInflater {
        return PluginMenuInflater.get(context, base)
    }

    fun getPluginLoader(): PluginLoader? {
        val readLock = resourcesLock.readLock()
        readLock.lock()
        try {
            return pluginLoader
        } finally {
            readLock.unlock()
        }
    }

    /**
     * A base that is already a PluginResources is returned as is, so nothing is wrapped twice.
     * Example: the first call with base R creates and caches a wrapper, and a second call with R
     * returns that same wrapper.
     */
    fun getResources(base: Resources): Resources {
        if (base is PluginResources) {
            return base
        }

        // A write lock rather than a read lock, because a miss inserts into resourcesByBase.
        val writeLock = resourcesLock.writeLock()
        writeLock.lock()
        try {
            var resources = resourcesByBase[base]
            if (null == resources) {
                resources = PluginResources(application, base, resourcesLock)
                resourcesByBase[base] = resources
                // The wrapper is cached before initialize runs, with the overlay from whatever
                // loader is current.
                resources.initialize(pluginLoader?.getOverlayResources(resources))
            }
            return resources
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Takes the write lock so freeing cannot overlap a reload or an overlay update.
     */
    fun onLowMemory() {
        val writeLock = resourcesLock.writeLock()
        writeLock.lock()
        try {
            resourcesByBase.values.forEach {
                it.freeMemory()
            }
            val iterator = configurationResources.iterator()
            while (iterator.hasNext()) {
                val resources = iterator.next().get()
                if (null != resources) {
                    resources.freeMemory()
                } else {
                    iterator.remove()
                }
            }
        } finally {
            writeLock.unlock()
        }
    }

    fun onPluginChanged() {
        reloadPlugin()
    }

    /**
     * Removes both the assets plugin and the APK before reloading. If a class loader was active,
     * the reload leads to a restart.
     */
    fun reset() {
        ExternalAssetsPluginLoader.clearPlugin(application)
        File(pluginPath).delete()
        onPluginChanged()
    }

    fun start() {
    }
}
