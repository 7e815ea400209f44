/*
 * Defines four fingerprint module error codes, each with an English and a Chinese message.
 * getErrCodeFromBasement exposes the raw code, and getErrMsg the text for the current language.
 */
package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

public enum EFingerprintDevException {
    DEVICES_ERR_UNEXPECTED(97, "unexpected error", "未知异常"),
    SERVICE_NOT_AVAILABLE(1, "service not available", "服务不可用"),
    FINGER_ERR_NOT_POWER_OFF(2, "fingerprint module power off failure ", "设备下电失败"),
    FINGER_ERR_NOT_POWER_ON(3, "fingerprint module power on failure", "设备上电失败"),
    ;

    private int errCodeFromBasement;
    private String errMsgEn;
    private String errMsgCn;

    EFingerprintDevException(int errCodeFromBasement, String errMsgEn, String errMsnCn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgCn = errMsnCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    /**
     * Returns the Chinese text when Utils.isZh() is true and the English otherwise. For example,
     * FINGER_ERR_NOT_POWER_ON gives its power-on failure message in either language.
     */
    public String getErrMsg() {
        if (Utils.isZh()) {
            return errMsgCn;
        } else {
            return errMsgEn;
        }
    }

}
