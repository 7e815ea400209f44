package com.braterix.mpos.sdk

/**
 * Thin adapter that forwards progress strings of the CLSS file download to
 * [MPOSConnectionCallback.onProcessing].
 */
internal class ClssProgressForwarder(
    private val callback: MPOSConnectionCallback
) : (String) -> Unit {
    /**
     * Passes each message through unchanged, with no filtering or formatting.
     */
    override fun invoke(message: String) {
        callback.onProcessing(message)
    }
}
