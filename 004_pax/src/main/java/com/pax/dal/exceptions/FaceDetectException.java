/*
 * Wraps an EFaceDetectException under module tag FACE, copying its code and the message in the
 * language active at construction.
 */
package com.pax.dal.exceptions;

public class FaceDetectException extends AGeneralException {

    private static final long serialVersionUID = 1L;
    private static final String MODULE = "FACE";

    public FaceDetectException(EFaceDetectException exception) {
        super(MODULE, exception.getErrCodeFromBasement(), exception.getErrMsg());
    }
}
