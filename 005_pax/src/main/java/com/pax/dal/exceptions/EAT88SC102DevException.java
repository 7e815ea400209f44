/*
 * Maps each AT88SC102 card failure to a numeric code plus English and Chinese text, and returns
 * the text for the current language through getErrMsg. Card failures use negative codes -1 to -9,
 * the shared failures 97 to 100, and no two constants share a code.
 */
package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

public enum EAT88SC102DevException {
    /**
     * unexpected error
     **/
    DEVICES_ERR_UNEXPECTED(97, "unexpected error", "未知异常"),
    AT88SC102_CARD_NOEXIST(-1, "Card not exist", "卡片不存在"),
    AT88SC102_NO_POWER(-2, "No power", "功率不足"),
    AT88SC102_ADDR_ERR(-3, "Address error", "地址错误"),
    AT88SC102_PGM_ERR(-4, "Write card error", "卡片写入失败"),
    AT88SC102_LEN_ERR(-5, "Data length error", "数据长度错误"),
    AT88SC102_SCV_ERR(-6, "Password verify error", "密码检验失败"),
    AT88SC102_EZ1V_ERR(-7, "Application 1 area erased error", "应用区域1清除失败"),
    AT88SC102_EZ2V_ERR(-8, "Application 2 area erased error", "应用区域2清除失败"),
    AT88SC102_NO_ALLOW(-9, "Not security level 1", "安全等级不为1"),
    ERR_INVALID_ARGUMENT(98, "Invalid argument error", "无效参数"),
    CONN_ERROR(99, "Connection error", "连接失败"),
    NO_SUPPORT_ERROR(100, "Not Support exception", "不支持");

    private int errCodeFromBasement;
    private String errMsgCn;
    private String errMsgEn;

    /**
     * The order is code, English, Chinese; swapping the two strings would show each message in the
     * wrong language.
     */
    EAT88SC102DevException(int errCodeFromBasement, String errMsgEn, String errMsnCn) {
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
       // Chinese is returned only when Utils.isZh() is true; any other result falls back to
       // English.
       if(Utils.isZh()){
           return errMsgCn;
       }else{
           return errMsgEn;
       }
    }
}
