/*
 * Wraps an EScannerHwDevException under tag SCANNERHW, passing its code and the message in the
 * language active at the moment of construction.
 */
package com.pax.dal.exceptions;

public class ScannerHwDevException extends AGeneralException{
    private static final long serialVersionUID = 1L;
    private static final String MODULE = "SCANNERHW";

    public ScannerHwDevException(EScannerHwDevException exception) {
        super(MODULE, exception.getErrCodeFromBasement(), exception.getErrMsg());
    }
}
