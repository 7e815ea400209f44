/*
 * Builds an exception with module tag "Live" from an ELivenessDetectException, taking its code and
 * the message text chosen by language when constructed.
 */
package com.pax.dal.exceptions;

public class LivenessDetectException  extends AGeneralException {

    private static final long serialVersionUID = 1L;
    private static final String MODULE = "Live";

    public LivenessDetectException(ELivenessDetectException exception) {
        super(MODULE, exception.getErrCodeFromBasement(), exception.getErrMsg());
    }
}
