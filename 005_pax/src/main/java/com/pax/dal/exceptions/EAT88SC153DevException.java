/*
 * Maps each AT88SC153 card failure to a numeric code plus English and Chinese text, returning the
 * text for the current language from getErrMsg. Card failures run from -1 to -11 and the shared
 * failures use 97 to 100, so a code's sign separates chip errors from general ones; the enum
 * offers no lookup from code to constant.
 */
package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

public enum EAT88SC153DevException {
    /**
     * unexpected error
     */
    DEVICES_ERR_UNEXPECTED(97,"unexpected error","未知异常"),
    AT88SC153_WR_NACK(-1, "WR NACK error", "WR NACK错误"),
    AT88SC153_RESET_ERROR(-2, "Reset failed", "重置失败"),
    AT88SC153_CARD_NOEXIST(-3, "Card not exist", "卡片不存在"),
    AT88SC153_CHANNEL_EEROR(-4, "Channel error", "通道错误"),
    AT88SC153_ADDR_ROLL_ERR(-5, "Address error", "地址错误"),
    AT88SC153_SC_INDEX_ERR(-6, "Index error", "索引错误"),
    AT88SC153_POLL_ANSWER_ERR(-7, "Poll answer error", "检验错误"),
    AT88SC153_CARD_NOACTIVED(-8, "Card is not actived", "卡片未激活"),
    AT88SC153_VER_SC_ERR(-9, "Password verify failed", "密码验证失败"),
    AT88SC153_ANTHEN_ERR(-10, "Authentication verify failed", "认证失败"),
    AT88SC153_ZONE_NUM_ERR(-11, "Zone num error", "块错误"),
    ERR_INVALID_ARGUMENT(98,"Invalid argument error","无效参数"),
    CONN_ERROR(99,"Connection error","连接失败"),
    NOT_SUPPORT_ERROR(100,"Not Support Exception","不支持");


    private int errCodeFromBasement;
    private String errMsgCn;
    private String errMsgEn;

    /**
     * Code comes first, then the English and then the Chinese message, matching every constant
     * above.
     */
    EAT88SC153DevException(int errCodeFromBasement, String errMsgEn, String errMsnCn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgCn = errMsnCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    /**
     * get the detailed error message
     * @return the detailed error message
     */
    public String getErrMsg() {
        // The language is checked on each call, so the same constant can yield either text.
        if(Utils.isZh()){
            return errMsgCn;
        }else {
            return errMsgEn;
        }
    }
}
