/*
 * Converts an EPhoneDevException into an exception tagged PHONE, carrying its code and the
 * language-dependent message resolved at construction.
 */
package com.pax.dal.exceptions;

public class PhoneDevException extends AGeneralException {

    private static final long serialVersionUID = 1L;
    private static final String MODULE = "PHONE";

    public PhoneDevException(EPhoneDevException exception) {
        super(MODULE, exception.getErrCodeFromBasement(), exception.getErrMsg());
    }

}
