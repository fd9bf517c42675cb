/*
 * Buffers writes for one source as ContextEntity rows and passes them to ContextInitializer in one
 * batch when commit runs. Each put returns this, so calls can be chained and several keys queued;
 * nothing is handed on until commit. Results come back through setResult, which forwards to the
 * listener stored by registerListener, so the listener should be registered before committing.
 */
package com.zenrivio.contextstore

import com.zenrivio.contextstore.database.ContextEntity

public class Namespace(private var source: String) {
    private val entries: ArrayList<ContextEntity> = arrayListOf()
    private var listener: onCommitListener? = null

    public val list: ArrayList<ContextEntity>
        get() = entries

    public val namespace: String
        get() = source

    /**
     * Stamps both times as epoch milliseconds in string form; a repeated key is queued a second
     * time, not replaced.
     */
    public fun put(key: String, value: String?, encrypted: Boolean = false): Namespace {
        entries.add(
            ContextEntity(
                key = key, source = source, value = value,
                createdTime = System.currentTimeMillis().toString(),
                modifiedTime = System.currentTimeMillis().toString(),
                encrypted = encrypted
            )
        )
        return this
    }

    public fun put(
        map: HashMap<String, String>,
        encrypted: Boolean = false
    ): Namespace {
        // All entries of one batch share the same timestamps
        val createdTime = System.currentTimeMillis().toString()
        val modifiedTime = System.currentTimeMillis().toString()
        for (i in map.entries) {
            entries.add(
                ContextEntity(
                    key = i.key, source = source, value = i.value,
                    createdTime = createdTime,
                    modifiedTime = modifiedTime, encrypted = encrypted
                )
            )
        }
        return this
    }

    public fun commit() {
        // A copy is passed on because entries is cleared right after. An empty buffer makes no
        // call here, so this method triggers no result.
        val tempEntries: ArrayList<ContextEntity> = arrayListOf()
        tempEntries.addAll(entries)
        if (entries.isNotEmpty())
            ContextInitializer.set(source, tempEntries, this)
        entries.clear()
    }

    public fun registerListener(callback: onCommitListener) {
        this.listener = callback
    }

    public fun setResult(isSuccess: Boolean) {
        listener?.onResultReceived(isSuccess)
    }

    public interface onCommitListener {
        public fun onResultReceived(result: Boolean)
    }
}
