package com.zenrivio.sdk.dws.builder

import android.content.Context
import com.zenrivio.dws.impl.DWSManagerImpl
import com.zenrivio.sdk.dws.DWSManager
import com.zenrivio.sdk.dws.auth.AccessTokenProvider

/**
 * Holds one process-wide DWSManager that later getInstance calls return unchanged.
 */
object DWSBuilder {
    @Volatile private var sDWSManager: DWSManager? = null

    /**
     * Allows the application to get an instance of DWSManager.
     * @param context  To be passed by the Application
     * @param accessTokenProvider  Optional parameter, handed to the DWSManager when it is first created.
     *
     * @return an instance of DWSManager
     */
    fun getInstance(context: Context, accessTokenProvider: AccessTokenProvider? = null): DWSManager {
        return getDwsManagerInternal(context, accessTokenProvider)
    }

    /**
     * Allows the application to get an instance of DWSManager, provided that an instance exists.
     * @return null if there isn't an already existing instance of DWSManager, else returns the instance.
     */
    val instanceOnly: DWSManager?
        get() = sDWSManager

    /**
     * Used internally to get a instance of DWSManager
     * @param context  To be passed by the Application
     * @param accessTokenProvider  Optional parameter, handed to the DWSManager when it is first created.

     * @return an instance of DWSManager
     */
    private fun getDwsManagerInternal(context: Context, accessTokenProvider: AccessTokenProvider?): DWSManager  {
        // Lock-free fast path once the manager exists. Context and provider passed on later calls
        // are ignored.
        if (sDWSManager != null) {
            return sDWSManager as DWSManager // returns the same instance
        }

        return getDwsManager(context, accessTokenProvider)
    }

    /**
     * Used internally to get a synchronized instance of DWSManager
     * @param context  To be passed by the Application
     * @param accessTokenProvider  Optional parameter, handed to the DWSManager when it is first created.

     * @return an instance of DWSManager
     */
    @Synchronized private fun getDwsManager(context: Context, accessTokenProvider: AccessTokenProvider?): DWSManager  {
        // Checked again under the lock so that concurrent first callers create only one instance.
        if (sDWSManager == null) {
            sDWSManager = createDwsManagerInstance(context, accessTokenProvider)
        }

        return sDWSManager as DWSManager
    }

    /**
     * Returns an instance of DWSManager. Used internally.
     * @param context  To be passed by the Application
     * @param accessTokenProvider  Optional parameter, handed to the DWSManager when it is first created.
     */
    private fun createDwsManagerInstance(context: Context, accessTokenProvider: AccessTokenProvider?): DWSManager  {
        // Without a provider the manager is built from the context alone.
        return if (accessTokenProvider != null)
                    DWSManagerImpl(context, accessTokenProvider)
                else
                    DWSManagerImpl(context)
    }

    /**
     *  Internal method. Used to reset DWS Manager object. Used only for testing.
     *  Any SDK classes that are using DWSManager will need to clear or null out their references to DWSManager
     *  prior to this being called as it will be always be new instances
     */
    internal fun resetOnlyForTesting() {
        // The next getInstance call builds a new manager from that call's arguments.
        sDWSManager = null
    }
}
