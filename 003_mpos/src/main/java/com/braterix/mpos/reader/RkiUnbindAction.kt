package com.braterix.mpos.reader

/**
 * Unbinds the reader from the RKI server at [host]:[port], with the controller receiving the
 * RKI status updates.
 */
internal class RkiUnbindAction(
    private val controller: RkiController,
    private val host: String,
    private val port: String,
) : () -> Int {

    /**
     * Passes the controller as the status listener, so the reader's display messages reach
     * whichever RkiListener is current during this call.
     */
    override fun invoke(): Int =
        controller.reader.easyLink.rkiUnBindDevice(host, port, controller)
}
