package com.braterix.mpos.reader;

/**
 * Listener interface for RKI (Remote Key Injection) operations.
 */
public interface RkiListener {

    /**
     * Called when the RKI injection completes successfully.
     *
     * @param message human-readable success description
     */
    void onRKISuccess(String message);

    /**
     * Called when the RKI injection fails or an error occurs.
     *
     * @param message human-readable error description
     */
    void onRKIError(String message);

    /**
     * Called to report an in-progress step during the RKI process.
     *
     * @param message human-readable progress description
     */
    void onRKIProgress(String message);
}
