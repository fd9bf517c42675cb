/*
 * Base Service that gets its class loader, resources and layout inflater through PluginManager,
 * with no enabled flag gating it. Resources and the inflater are cached per service on first
 * request, while the class loader is asked for on every call.
 */
package com.zenrivio.plugin

import android.app.Service
import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater

abstract class PluginService : Service() {

    private var resources: Resources? = null
    private var layoutInflater: LayoutInflater? = null

    override fun getClassLoader(): ClassLoader {
        // Falls back to the service's own loader while the manager has no plugin class loader.
        return PluginManager.getInstance(this)?.getClassLoader() ?: super.getClassLoader()
    }

    override fun getResources(): Resources {
        if (null == resources) {
            // Cached after the first call; getInstance is asserted non-null.
            resources = PluginManager.getInstance(this)!!.getResources(super.getResources())
        }
        return resources!!
    }

    override fun getSystemService(name: String): Any? {
        if (Context.LAYOUT_INFLATER_SERVICE == name) {
            if (null == layoutInflater) {
                layoutInflater = PluginManager.getInstance(this)!!.getLayoutInflater(this,
                        super.getSystemService(name) as LayoutInflater)
            }
            return layoutInflater!!
        }
        return super.getSystemService(name)
    }

}
