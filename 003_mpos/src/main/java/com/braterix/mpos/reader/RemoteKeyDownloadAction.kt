/*
 * Function object that runs the remote key download for host and port and returns the SDK's code.
 */
package com.braterix.mpos.reader

internal class RemoteKeyDownloadAction(
    private val controller: RkiController,
    private val host: String,
    private val port: String
) : () -> Int {
    override fun invoke(): Int =
        controller.reader.easyLink.rkiRemoteKeyDownLoad(host, port, controller)
}
