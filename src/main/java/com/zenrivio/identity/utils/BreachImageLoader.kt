package com.zenrivio.identity.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.net.http.HttpResponseCache
import android.widget.ImageView
import com.zenrivio.android.concurrent.BackgroundExecutor
import com.zenrivio.android.logging.Logger
import java.io.File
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

    /** Sets the loader up: the logos it fetches are kept in an HTTP cache in the app's cache folder. */
    object PROVIDER {
        private const val CACHE_SIZE = 4L * 1024 * 1024

        fun init(context: Context) {
            if (HttpResponseCache.getInstalled() == null) {
                try {
                    HttpResponseCache.install(File(context.cacheDir, "breach_logos"), CACHE_SIZE)
                } catch (e: IOException) {
                    Logger.d(TAG, "no logo cache: $e")
                }
            }
        }
    }
}
