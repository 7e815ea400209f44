/*
 * Maps each AT88SC1608 card failure to a numeric code plus English and Chinese text, returning the
 * text for the current language from getErrMsg. The constants are not listed in code order: shared
 * failures take 97 to 100 and card failures -1 to -10, with -3 declared last; codes stay distinct,
 * so matching by code is unambiguous.
 */
package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

public enum EAT88SC1608DevException {
    DEVICES_ERR_UNEXPECTED(97, "unexpected error", "未知异常"),
    CONN_ERROR(99, "Connection error", "连接失败"),
    ERR_INVALID_ARGUMENT(98, "Invalid argument error", "无效参数"),
    NO_SUPPORT_ERROR(100, "Not Support exception", "不支持"),
    AT88SC1608_ADDR_ROLL_ERR(-5, "Address error", "地址错误"),
    AT88SC1608_AUTHEN_ERR(-10, "Authentication verify failed", "身份验证失败"),
    AT88SC1608_CARD_NOACTIVED(-8, "Card is not active", "卡未激活"),
    AT88SC1608_CHANNEL_ERR(-4, "Channel error", "通道错误"),
    AT88SC1608_POLL_ANSWER_ERR(-7, "Poll answer error", "检查回响错误"),
    AT88SC1608_RESET_ERR(-2, "Reset failed", "重置失败"),
    AT88SC1608_SC_INDEX_ERR(-6, "Index error", "索引错误"),
    AT88SC1608_VER_SC_ERR(-9, "Password verify failed", "密码验证失败"),
    AT88SC1608_WR_NACK(-1, "WR NACK error", "写 NACK错误"),
    AT8SC1608_CARD_NOEXIST(-3, "Card not exist", "卡不存在");

    private int errCodeFromBasement;
    private String errMsgCn;
    private String errMsgEn;

    /**
     * Parameters go code, English, Chinese, as in each constant above.
     */
    EAT88SC1608DevException(int errCodeFromBasement, String errMsgEn, String errMsnCn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgCn = errMsnCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    /**
     * get the detailed error message
     *
     * @return the detailed error message
     */
    public String getErrMsg() {
        // Chinese only when Utils.isZh() is true, otherwise English.
        if(Utils.isZh()){
            return errMsgCn;
        }else {
            return errMsgEn;
        }
    }
}
