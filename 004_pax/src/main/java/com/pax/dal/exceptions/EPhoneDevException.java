/*
 * Gives each phone device error a numeric code plus an English and a Chinese message, and picks
 * between the two messages by the default locale on every read.
 */
package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

/**
 * Phone codes; only the device errors 97 to 100 shared by the other device enums.
 */
public enum EPhoneDevException {
    DEVICES_ERR_UNEXPECTED(97, "unexpected error", "未知异常"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "invalid argument error", "参数错误"),
    DEVICES_ERR_CONNECT(99, "connect error", "RPC I/O 连接异常"),
    DEVICES_ERR_NO_SUPPORT(100, "not support error", "不支持"),
    ;

    private int errCodeFromBasement;
    private String errMsgEn;
    private String errMsgCn;

    EPhoneDevException(int errCodeFromBasement, String errMsgEn, String errMsnCn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgCn = errMsnCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    /**
     * Utils.isZh is checked on each call, so a Locale.setDefault between calls switches the
     * language; Locale.US, or any language other than "zh", gets English.
     */
    public String getErrMsg() {
        if (Utils.isZh()) {
            return errMsgCn;
        } else {
            return errMsgEn;
        }
    }
}
