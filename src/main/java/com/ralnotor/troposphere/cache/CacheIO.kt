/*
 * Copies three bundled database assets out of the APK into a "webcache" directory next to the app
 * cache directory. It then stores the current version code in shared preferences so later launches
 * can skip the copy. isDataValid decides whether extraction is needed. extractDatabases checks
 * free space, streams each asset through writeDataFromStream and copyTo, which post cumulative
 * percentages to a progress bar, then deletes the expansion OBB and starts the app on the UI
 * thread. getCacheStream reads the extracted files back.
 */
package com.ralnotor.troposphere.cache

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.StatFs
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.edit
import com.google.android.vending.expansion.downloader.Helpers
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.R
import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.utils.logging.TropoLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread

@Suppress("SpellCheckingInspection")
class CacheIO private constructor() {
    companion object {

        @JvmStatic fun isDataValid(): Boolean {
            val cacheVersion = preferences().getInt(CACHE_VERSION, 0)
            // A stored version of 0 (never extracted) counts as invalid only when every bundled
            // database exists; without them there is nothing to extract.
            return cacheVersion == versionCode || !hasBundledDatabases()
        }

        /**
         * Copies the bundled databases into the web cache on a background thread,
         * showing the progress, and starts the app when done.
         */
        @JvmStatic fun extractDatabases(activity: TroposphereActivity) {
            val progress = activity.findViewById<View>(R.id.progress_layout)
            progress.visibility = View.VISIBLE

            val status = activity.findViewById<TextView>(R.id.download_status)
            status.text = "Extracting database"
            val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar)
            progressBar.visibility = View.VISIBLE
            progressBar.progress = 0
            progressBar.max = 100

            // The copy runs on a worker thread, so every view change goes through runOnUiThread or
            // View.post.
            thread {
                val assetStreams = ArrayList<InputStream>(3)
                var totalSize = 0L
                var extractedSize = 0L

                for (asset in assets) {
                    val stream = getAsset(asset)
                    assetStreams.add(stream)
                    // available() is only an estimate of the readable bytes; this sum serves both
                    // as the space requirement and as the progress denominator.
                    totalSize += stream.available()
                }

                // The retry from the low-storage dialog opens fresh streams, so these ones are
                // closed here.
                if (!checkStorage(activity, totalSize)) {
                    assetStreams.forEach { it.close() }
                    return@thread
                }

                webCacheDir.mkdirs()

                // assetStreams was filled in the same order as assets, so index i pairs each file
                // with its stream. extractedSize is carried across files, which makes progress
                // cumulative rather than per file.
                assets.forEachIndexed { i, asset ->
                    val cacheFile = getCacheFile(asset)
                    val stream = assetStreams[i]
                    extractedSize = cacheFile.writeDataFromStream(stream, progressBar, extractedSize, totalSize)
                }

                // The version is written only after every file is copied. If a write throws, the
                // thread ends before this point and the next launch extracts again.
                val preferences = preferences()
                preferences.edit {
                    putInt(CACHE_VERSION, versionCode)
                }

                deleteObb()

                activity.runOnUiThread {
                    activity.startApp()
                }
            }
        }

        /**
         * Earlier extracted files are deleted first, so leftovers from a previous or partial run
         * are not counted against the free space.
         */
        internal fun checkStorage(activity: TroposphereActivity, requiredSize: Long): Boolean {
            // Clear previous extracted files, if any
            for (asset in assets) {
                val file = getCacheFile(asset)
                if (file.exists()) file.delete()
            }

            // Check if enough free space is available
            val path = activity.filesDir.absolutePath
            // Space is measured on the filesystem of filesDir, while files are written under the
            // parent of cacheDir.
            val freeSpace = StatFs(path).availableBytes
            if (freeSpace < requiredSize) {
                showLowStorageError(activity)
                return false
            }
            return true
        }

        private fun showLowStorageError(activity: TroposphereActivity) {
            activity.runOnUiThread {
                AlertDialog.Builder(activity)
                        .setMessage("There is not enough storage memory to complete the operation.\nFree some space and try again.")
                        .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                            // Pressing OK reruns the whole extraction, including a fresh space
                            // check.
                            extractDatabases(activity)
                        }).show()
            }
        }

        internal fun deleteObb() {
            // The true argument selects the main expansion file for the current versionCode;
            // delete() returns false if the file is absent.
            val fileName = Helpers.getExpansionAPKFileName(app, true, versionCode)
            val path = Helpers.generateSaveFileName(app, fileName)
            val result = File(path).delete()
            TropoLogger.d("webcache", "obb deletion status: $result")
        }

        @JvmStatic fun getCacheFile(asset: String): File {
            return File(webCacheDir, asset)
        }

        @Throws(IOException::class)
        fun getAsset(asset: String): InputStream {
            return app.assets.open("database/$asset")
        }

        @Throws(FileNotFoundException::class)
        @JvmStatic fun getCacheStream(asset: String): FileInputStream {
            val file = getCacheFile(asset)
            return FileInputStream(file)
        }
    }
}

private const val CACHE_KEY = "cache"
private const val CACHE_VERSION = "version"

internal val app = BaseApp.getInstance()
/**
 * The parent of cacheDir is the app's data directory, so webcache sits beside cache rather than
 * inside it.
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
        return packageInfo.versionCode
    }

internal fun hasBundledDatabases(): Boolean {
    // A database counts as present only if it opens; use closes the probe stream, and any
    // exception counts as missing.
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
            // Both streams are closed whether the copy finishes or throws, and the running byte
            // total is returned to the caller.
            return inputStream.copyTo(it, progressBar, read, total)
        }
    }
}

@Throws(IOException::class)
fun InputStream.copyTo(out: OutputStream, progressBar: ProgressBar, read: Long, total: Long): Long {
    val bufferSize = 256 * 1024
    val buffer = ByteArray(bufferSize)
    var transferredBytes = read
    var bytes = this.read(buffer)
    // Reporting before the loop shows the carried-over total from earlier files before any new
    // bytes arrive.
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
        // Multiplying before dividing keeps integer precision, for example read 250 and total 1000
        // give 25000 / 1000 = 25.
        val progress = read * 100 / total
        setProgress(progress.toInt())
    }
}
