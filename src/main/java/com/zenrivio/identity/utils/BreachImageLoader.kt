package com.zenrivio.identity.utils

import android.graphics.BitmapFactory
import android.widget.ImageView
import com.zenrivio.android.concurrent.BackgroundExecutor
import com.zenrivio.android.logging.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads a breached site's logo from the icon provider (its address followed by the site) into an
 * ImageView; the view keeps what it shows when there is no logo.
 */
object BreachImageLoader {
    private const val TAG = "BreachImageLoader"

    fun load(providerUrl: String?, site: String?, view: ImageView) {
        if (providerUrl.isNullOrEmpty() || site.isNullOrEmpty()) return
        BackgroundExecutor.execute {
            try {
                val connection = URL(providerUrl + site).openConnection() as HttpURLConnection
                try {
                    val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
                    if (bitmap != null) view.post { view.setImageBitmap(bitmap) }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                Logger.d(TAG, "no logo for $site: $e")
            }
        }
    }
}
