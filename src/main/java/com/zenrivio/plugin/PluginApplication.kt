/*
 * Once onCreate has run, this Application sends class loading, resource lookups and layout
 * inflater requests to PluginManager, and uses the platform's own objects whenever the manager
 * gives back null. The pluginEnabled flag gates getClassLoader, getResources and the inflater path
 * of getSystemService, so calls made before onCreate see the plain application. The wrapped
 * resources are built on first use, kept in pluginResources, and updated on configuration changes
 * before the superclass handles them.
 */
package com.zenrivio.plugin

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.LayoutInflater

open class PluginApplication : Application() {

    @Volatile
    private var pluginEnabled: Boolean = false

    @Volatile
    private var pluginResources: Resources? = null

    /**
     * Builds the wrapped resources once from the platform Resources and reports whether a cached
     * instance now exists; getInstance is asserted non-null here.
     */
    private fun ensureResources(): Boolean {
        if (null == pluginResources) {
            pluginResources = PluginManager.getInstance(this)!!
                    .getResources(super.getResources())
        }
        return null != pluginResources
    }

    override fun getClassLoader(): ClassLoader {
        val classLoader: ClassLoader?
        if (pluginEnabled) {
            classLoader = PluginManager.getInstance(this)?.getClassLoader()
        } else {
            classLoader = null
        }
        return classLoader ?: super.getClassLoader()
    }

    override fun getResources(): Resources {
        return if (pluginEnabled && ensureResources()) pluginResources!! else super.getResources()
    }

    override fun getSystemService(name: String): Any? {
        var systemService = super.getSystemService(name)
        if (pluginEnabled && Context.LAYOUT_INFLATER_SERVICE == name
                && systemService is LayoutInflater) {
            systemService = PluginManager.getInstance(this)?.getLayoutInflater(this, systemService)
                    ?: systemService
        }
        return systemService
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // This path does not check pluginEnabled, so a configuration change can create the wrapped
        // resources; they get the new configuration with the base display metrics before the
        // superclass is notified.
        if (ensureResources()) {
            pluginResources!!.updateConfiguration(newConfig, super.getResources().displayMetrics)
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        // Enabling happens only after super.onCreate returns, so work done inside it still uses
        // the platform class loader, resources and inflater.
        pluginEnabled = true
        PluginManager.getInstance(this)!!.start()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        PluginManager.getInstance(this)!!.onLowMemory()
    }
}
