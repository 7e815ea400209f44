package com.pax.dal.exceptions;

/**
 * A device error: the module it comes from, its code and its message.
 */
public abstract class AGeneralException extends Exception {

    private static final long serialVersionUID = 1L;
    private final String module;
    private final int errCode;

    /**
     * The message goes to Exception, so getMessage returns it, and module and errCode are kept
     * beside it.
     */
    public AGeneralException(String module, int errCode, String message) {
        super(message);
        this.module = module;
        this.errCode = errCode;
    }

    public String getModule() {
        return module;
    }

    public int getErrCode() {
        return errCode;
    }
}
