package com.braterix.mpos.sdk

import com.paxsz.easylink.listener.FileDownloadListener

/**
 * FileDownloadListener adapter that converts the counted progress reported by
 * the Pax low-level callback into a human-readable percentage string.
 *
 * Used by MPOSBraterixImpl.downloadFileToDevice.
 */
internal class DownloadProgressListener(
    private val onDownloadProgress: (String) -> Unit
) : FileDownloadListener {
    /**
     * Example: 1 of 3 shows "33.", 1 of 1 shows "100". A zero total shows "NaN" or "Inf".
     */
    override fun onDisplayStatus(current: Int, total: Int) {
        // Only the first three characters of the percentage are shown
        val percent = (current.toDouble() / total.toDouble() * 100.0).toString().take(3)
        onDownloadProgress("Download progress: ${percent}%")
    }

    /**
     * Always answers false to the cancel query.
     */
    override fun cancelDownload(): Boolean = false
}
