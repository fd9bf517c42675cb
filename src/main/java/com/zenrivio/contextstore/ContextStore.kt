/*
 * Provides the public entry point to a key/value context store split by a source string. All
 * reads, clears, channel registrations and logging changes are passed on to ContextInitializer.
 * Writes go through Namespace objects handed out by getNamespace, which collect entries and commit
 * them together. The constructor calls ContextInitializer.initialize only when it receives a
 * non-null context, so an instance built with null skips that step.
 */
package com.zenrivio.contextstore

import android.content.Context

import com.zenrivio.contextstore.data.ContextData
import com.zenrivio.contextstore.database.ContextEntity
import com.zenrivio.contextstore.utils.SingletonHolder

import kotlinx.coroutines.channels.Channel

public class ContextStore private constructor(context: Context?) {
    companion object : SingletonHolder<ContextStore, Context>(::ContextStore)

    init {
        /**
         * With a null context this instance does nothing to initialize ContextInitializer.
         */
        context?.let {
            ContextInitializer.initialize(it)
        }
    }

    public fun get(
        key: String,
        source: String
    ): ContextData? {
        return ContextInitializer.getValue(key, source)
    }

    @Throws(InterruptedException::class)
    public fun get(list: MutableList<String>, source: String):
            java.util.HashMap<String, ContextData> {
        return ContextInitializer.getValuesForList(list, source)
    }

    public fun getAll(source: String): java.util.HashMap<String, ContextData> {
        return ContextInitializer.getAllBasedOnSource(source)
    }

    public fun clearContext(source: String) {
        ContextInitializer.clearContext(source)
    }

    /**
     * unregister must be given the same source and channel to detach this channel.
     */
    public fun register(source: String, channel: Channel<List<ContextEntity>>) {
        ContextInitializer.setChannel(source, channel)
    }

    public fun unregister(source: String, channel: Channel<List<ContextEntity>>) {
        ContextInitializer.removeChannel(source, channel)
    }

    public fun getNamespace(source: String): Namespace? {
        // An empty source yields null instead of a Namespace, so callers must null-check before
        // calling put.
        if (source.isEmpty()) {
            return null
        }
        return Namespace(source)
    }

    public fun setLogging(context: Context, logflag: Boolean, overwrite: Boolean) {
        ContextInitializer.setLoggingFlag(context, logflag, overwrite);
    }
}
