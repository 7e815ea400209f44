/*
 * Lists the error outcomes of SLE4428 card operations. Each pairs an integer code with an English
 * and a Chinese message, and getErrMsg picks Chinese when Utils.isZh() returns true and English
 * otherwise, checking at each call.
 */
package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

public enum ESle4428DevException {
    DEVICES_ERR_UNEXPECTED(97, "unexpected error", "未知异常"),

    /**
     * These first four generic codes (97 to 100) sit apart from the card codes (1 to 10). Every
     * code in this enum is distinct, so a code maps to one constant.
     */
    CONN_ERROR(99, "Connection error", "连接失败"),
    ERR_INVALID_ARGUMENT(98, "Invalid argument error", "无效参数"),
    NO_SUPPORT_ERROR(100, "Not Support exception", "不支持"),

    SLE4428_ADDR_RDWR_ERR(7, "Read/write address error", "读写地址出错"),
    SLE4428_CARD_LOCKED_ERR(2, "Card locked", "卡被锁"),
    SLE4428_CARD_OUT_ERR(4, "Card not exist", "卡不存在"),
    SLE4428_CARD_TYPE_ERR(1, "Card type error", "卡类型错误"),
    SLE4428_LEN_RDWR_ERR(8, "Read/write length error", "读写长度出错"),
    SLE4428_PSC_ERR(5, "Card password verify error", "卡密码验证错误"),
    SLE4428_RDWR_ERR(6, "Card read/write error", "读写卡出错"),
    SLE4428_SLOT_ERR(10, "Card slot error", "卡槽错误"),
    SLE4428_VCC_ERR(3, "No power", "没电");

    private int errCodeFromBasement;
    private String errMsgCn;
    private String errMsgEn;

    /**
     * Arguments come English first and Chinese second, the reverse of the field order. Swapping
     * them in a new constant would show each message in the wrong language.
     */
    private ESle4428DevException(int errCodeFromBasement, String errMsgEn, String errMsnCn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgCn = errMsnCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    public String getErrMsg() {
        if (Utils.isZh())
            return errMsgCn;
        else
            return errMsgEn;
    }
}
