/*
 * Builds an exception tagged FINGERPRINT from an EFingerprintDevException, fixing its code and its
 * message in the language current at construction.
 */
package com.pax.dal.exceptions;

public class FingerprintDevException extends AGeneralException {

    private static final long serialVersionUID = 1L;
    private static final String MODULE = "FINGERPRINT";

    public FingerprintDevException(EFingerprintDevException exception) {
        super(MODULE, exception.getErrCodeFromBasement(), exception.getErrMsg());
    }
}
