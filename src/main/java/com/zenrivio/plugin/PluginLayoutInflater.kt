/*
 * Hands out LayoutInflaters whose factory builds views for dot-free tag names from the
 * com.zenrivio.widget package through the inflating context's class loader. PluginLayoutFactory
 * tries each tag in this order: the Marker probe name, then a cached or newly looked-up
 * constructor, then the Activity's own onCreateView, and finally null, which leaves the tag to the
 * inflater's default handling. get() first probes the given inflater's factory with the Marker
 * name to see whether such a factory is already installed, and only otherwise clones the inflater
 * with a new factory.
 */
package com.zenrivio.plugin

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.zenrivio.android.debug.McLog
import com.zenrivio.plugin.dummy.AttributeSetFactory
import java.lang.reflect.Constructor

object PluginLayoutInflater {

    /**
     * Returned for the NAME tag so that a factory of unknown type can be recognised by the view it
     * returns.
     */
    class Marker(context: Context?) : View(context) {
        companion object {
            const val NAME = "~00900~"
        }
    }

    class PluginLayoutFactory : LayoutInflater.Factory {

        companion object {
            /**
             * Shared by all factories and keyed only by the short tag name, not by class loader,
             * so the first loader that resolves a name fixes the constructor used for it
             * afterwards.
             */
            private val constructorCache: HashMap<String, Constructor<out View>> = HashMap()
            private val constructorParameterTypes = arrayOf<Class<*>>(Context::class.java, AttributeSet::class.java)
        }

        override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {

            if (Marker.NAME == name) {
                return Marker(context)
            }

            // Names without a dot are tried as com.zenrivio.widget classes through the context's
            // class loader.
            if (-1 == name.indexOf('.')) {
                var constructor = constructorCache[name]
                // A failure to load the class, to pass the View subclass check or to construct the
                // view is swallowed, and the tag falls through to the Activity path; failed names
                // are not cached, so they are retried on every inflation.
                try {
                    if (null == constructor) {
                        val clazz = context.classLoader.loadClass("com.zenrivio.widget.$name")
                                .asSubclass(View::class.java)
                        constructor = clazz.getConstructor(*constructorParameterTypes)
                        constructorCache[name] = constructor
                    }
                    if (null != constructor) {
                        return constructor!!.newInstance(context, attrs)
                    }
                } catch (e: Exception) {
                }
            }

            if (context is android.app.Activity) {
                return context.onCreateView(name, context, attrs)
            }

            return null
        }
    }

    private fun isPluginLayoutInflater2(context: Context, inflater: LayoutInflater): Boolean {
        return inflater.factory?.let {
            if (it is PluginLayoutFactory) {
                return true
            }
            try {
                // A factory that throws, or that returns anything other than a Marker, is treated
                // as not installed.
                val view = it.onCreateView(Marker.NAME, context, AttributeSetFactory.getAttributeSet(context))
                return null != view && view is Marker
            } catch (e: Exception) {
                McLog.d("PluginLayoutInflater", "isPluginLayoutInflater()", e)
            }
            return false
        } ?: false
    }

    fun get(context: Context, base: LayoutInflater): LayoutInflater {
        if (isPluginLayoutInflater2(context, base)) {
            return base
        }

        // The factory is set on a clone, so the caller's base inflater is left unchanged.
        val inflater = base.cloneInContext(context)
        inflater.factory = PluginLayoutFactory()

        return inflater.cloneInContext(context)
    }
}
