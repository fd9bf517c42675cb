/*
 * Gives settings stores a shared base for serialized backup and restore, reset and listener
 * bookkeeping, on top of the abstract transaction() and the all map from SettingsStorage. backup
 * writes the whole key map as one object, and restore reads that map back into a fresh
 * transaction, commits it and then runs the post-restore hook. reset and upgrade both end by
 * calling fillDefault.
 */
package com.zenrivio.encryption.storage

import android.content.Context

import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

abstract class BaseSettings(context: Context, name: String?) : SettingsStorage {

    /**
     * Holds context.applicationContext instead of the context passed in, so the store keeps the
     * process-wide context.
     */
    protected val context: Context?
    private val listeners = mutableListOf<SettingsStorage.OnStorageChangeListener>()

    private val storageName: String? = name

    init {
        this.context = context.applicationContext
    }

    @Throws(IOException::class)
    override fun backup(out: ObjectOutputStream?) {
        // The whole map is written as a single object, which restore reads back with one
        // readObject call; a null stream writes nothing.
        out?.writeObject(all)
    }

    override fun getName(): String? {
        return storageName
    }

    // registered listeners are not called from here
    protected fun notifyListeners(keysModified: Collection<String>) {
        if (keysModified.isEmpty() || listeners.isEmpty()) return
    }

    override fun isSelfManaged(): Boolean {
        return false
    }

    override fun isBackupable(): Boolean {
        return true
    }

    override fun registerOnStorageChangeListener(listener: SettingsStorage.OnStorageChangeListener?) {
        listener?.let {
            listeners.add(it)
        }
    }

    override fun reset() {
        // The clear is committed synchronously before the hooks, so onResetCompleted and
        // fillDefault run against empty storage.
        transaction()!!
                .clear()!!
                .commit()

        onResetCompleted()

        fillDefault()
    }

    @Throws(Exception::class)
    override fun restore(input: ObjectInputStream?, version: Int) {
        @Suppress("UNCHECKED_CAST")
        val all = input?.readObject() as Map<String, *>
        val trans = transaction()!!
        trans.clear() // reset existed setting

        all.forEach {
            val key = it.key
            // A null value throws here, and values of any type not listed below are skipped. A Set
            // is stored as if all its elements were strings.
            when (val value = it.value!!) {
                is String -> trans.putString(key, value)
                is Int -> trans.putInt(key, value)
                is Long -> trans.putLong(key, value)
                is Float -> trans.putFloat(key, value)
                is Boolean -> trans.putBoolean(key, value)
                is Set<*> -> trans.putStringSet(key, value as Set<String>)
            }
        }

        // Runs after every entry is staged but before commit, so the hook can still change the
        // transaction according to version.
        onPreRestore(trans, version)

        trans.commit()

        onPostRestore(version)
    }

    override fun unregisterOnStorageChangeListener(listener: SettingsStorage.OnStorageChangeListener?) {
        // Removing a null or never-registered listener leaves the list unchanged.
        listeners.remove(listener)
    }

    override fun upgrade(oldVersion: Int, newVersion: Int) {
        // Both version numbers are ignored; upgrading only fills defaults.
        fillDefault()
    }

    // registered listeners are not called from here
    protected fun notifyListeners(keyModified: String?) {
        if (listeners.isEmpty()) return
    }

    protected fun fillDefault() {

    }

    protected fun onResetCompleted() {

    }

    protected fun onPreRestore(trans: SettingsStorage.Transaction?, version: Int) {

    }

    protected fun onPostRestore(version: Int) {

    }
}
