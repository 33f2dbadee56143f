package com.ralnotor.troposphere.cache

import android.content.Context
import android.content.SharedPreferences
import android.widget.ProgressBar
import com.ralnotor.troposphere.BaseApp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

private const val CACHE_KEY = "cache"
private const val CACHE_VERSION = "version"

internal val app = BaseApp.getInstance()
/**
 * This places the directory next to cacheDir under the app data directory, not inside the cache
 * directory.
 */
internal val webCacheDir = File(app.cacheDir.parent, "webcache")

@Suppress("SpellCheckingInspection")
internal val assets = listOf("webcache_urls.bin", "webcache_meta.bin", "webcache_data.bin")

internal fun preferences(): SharedPreferences {
    return app.getSharedPreferences(CACHE_KEY, Context.MODE_PRIVATE)
}

@Suppress("DEPRECATION")
internal val versionCode: Int
    get() {
        val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
        // The deprecated Int versionCode is used here; it is also the value stored in preferences
        // to mark a completed extraction.
        return packageInfo.versionCode
    }

internal fun hasBundledDatabases(): Boolean {
    return assets.all {
        try {
            app.assets.open("database/$it").use { true }
        } catch (e: Exception) {
            false
        }
    }
}

@Throws(IOException::class)
fun File.writeDataFromStream(inputStream: InputStream, progressBar: ProgressBar, read: Long, total: Long): Long {
    inputStream.use {
        FileOutputStream(this).use {
            return inputStream.copyTo(it, progressBar, read, total)
        }
    }
}

@Throws(IOException::class)
fun InputStream.copyTo(out: OutputStream, progressBar: ProgressBar, read: Long, total: Long): Long {
    val bufferSize = 256 * 1024
    val buffer = ByteArray(bufferSize)
    var transferredBytes = read
    // The bar is updated once before the first write so it shows the offset carried over from
    // earlier files.
    var bytes = this.read(buffer)
    progressBar.changeProgress(transferredBytes, total)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        transferredBytes += bytes
        bytes = this.read(buffer)

        progressBar.changeProgress(transferredBytes, total)
    }

    return transferredBytes
}

fun ProgressBar.changeProgress(read: Long, total: Long) {
    post {
        // Multiplication comes first so integer division keeps precision, e.g. 30 of 120 bytes
        // gives 3000 / 120 = 25. A total of zero throws when the posted block runs.
        val progress = read * 100 / total
        setProgress(progress.toInt())
    }
}
