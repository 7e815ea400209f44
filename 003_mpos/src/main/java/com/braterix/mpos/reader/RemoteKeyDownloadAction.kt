package com.braterix.mpos.reader

internal class RemoteKeyDownloadAction(
    private val listener: RkiController,
    private val host: String,
    private val port: String
) : () -> Int {
    /**
     * Returns the raw SDK code, where 0 means success, for RkiDownloadCoroutine to read.
     */
    override fun invoke(): Int =
        listener.reader.easyLink.rkiRemoteKeyDownLoad(host, port, listener)
}
