/*
 * Contract for configuration setup that reports success and may throw IOException.
 */
package com.zenrivio.solnovik

import java.io.IOException

interface IAnalyticsConfiguration {
    @Throws(IOException::class)
    fun initialize(): Boolean
}
