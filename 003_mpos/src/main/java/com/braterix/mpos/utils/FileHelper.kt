package com.braterix.mpos.utils

import android.content.Context
import java.io.File

/**
 * File steps around a download to the reader: the asset is first copied into the app's files.
 */
object FileHelper {

    fun createFolder(path: String): Boolean {
        val folder = File(path)
        return folder.isDirectory || folder.mkdirs()
    }

    fun delete(path: String): Boolean = File(path).delete()

    /** Copies [assetPath] from the app's assets to [destPath]. */
    fun prepareDownload(context: Context, assetPath: String, destPath: String): FileStatus = try {
        context.assets.open(assetPath).use { input ->
            File(destPath).outputStream().use { input.copyTo(it) }
        }
        FileStatus.SUCCESS
    } catch (e: Exception) {
        MposLogger.error("Failed to copy asset", "device", e, mapOf("asset" to assetPath))
        FileStatus.FAILED
    }
}
