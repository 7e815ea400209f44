/*
 * Lists P2PE error cases, each pairing a numeric code from the lower layer with a Chinese and an
 * English message; getErrMsg picks the language through Utils.isZh.
 */
package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

public enum EP2PEException {
    DEVICES_ERR_UNEXPECTED(97, "未知异常", "unexpected error"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "参数错误", "invalid argument error"),
    RPC_BUSY(102, "RPC忙", "Rpc busy"),

    P2PE_TA_ERR_INVALID_CARD_DATA_LEN(-1023,"无效的加密数据长度", "Invalid clear data length"),
    P2PE_TA_ERR_INVALID_PUB_KEY(-1024, "无效的X509公钥", "Invalid X509 public key");

    /**
     * Positive for the general device and RPC errors, negative for the P2PE TA errors.
     */
    private int errCodeFromBasement;

    private String errMsgCn;
    private String errMsgEn;

    EP2PEException(int errCodeFromBasement, String errMsnCn, String errMsgEn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgCn = errMsnCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return this.errCodeFromBasement;
    }

    public String getErrMsg() {
        // Returns the Chinese text when Utils.isZh() is true, and the English text otherwise.
        if (Utils.isZh()) {
            return this.errMsgCn;
        } else {
            return this.errMsgEn;
        }
    }
}
