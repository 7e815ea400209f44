/*
 * Maps each Icc device failure to a numeric code plus English and Chinese text, returning the text
 * for the current language from getErrMsg. General failures take 97 to 101, including a permission
 * error absent from the AT88SC enums, while device failures use small positive codes 1 to 8, so
 * the sign alone does not tell the two groups apart here.
 */
package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

public enum EIccDevException {
    /**
     * unexpected error
     */
    DEVICES_ERR_UNEXPECTED(97,"unexpected error","未知异常"),
    /**
     * 无效参数错误
     */
    DEVICES_ERR_INVALID_ARGUMENT(98,"invalid argument error","参数错误"),
    /**
     * IO通讯错误
     */
    DEVICES_ERR_CONNECT(99,"connect error","RPC I/O 连接异常"),
    /**
     * 不支持错误
     */
    DEVICES_ERR_NO_SUPPORT(100,"not support error","不支持"),
    /**
     * 操作无权限
     */
    DEVICES_ERR_NO_PERMISSION(101,"no permission error","无权限异常"),

    /**
     *通讯超时
     */
    ICC_ERR_TIMEOUT(1,"timeout error","通信超时"),
    /**
     * 交易中卡被拔出
     */
    ICC_ERR_PULLOUT_CARD(2,"pullout card error","交易中卡被拨出"),
    /**
     * 奇偶错误
     */
    ICC_ERR_PARITY(3,"parity error","奇偶错误"),
    /**
     * 选择通道错误
     */
    ICC_ERR_CHANNEL(4,"channel error","选择通道错误"),
    /**
     * 发送数据太长(LC)
     */
    ICC_ERR_DATA_LEN(5,"data length error","发送数据太长(LC)"),
    /**
     * 卡片协议错误(不为T＝0或T＝1)
     */
    ICC_ERR_PROTOCOL(6,"protocol error","卡片协议错误(不为T＝0或T＝1)"),
    /**
     * 没有复位卡片
     */
    ICC_ERR_NO_RESET(7,"no reset error","没有复位卡片"),
    /**
     * 不能通信或没上电
     */
    ICC_ERR_NOT_CALL(8,"not call error","不能通信或没上电");

    private int errCodeFromBasement;
    private String errMsgCn;
    private String errMsgEn;

    /**
     * Arguments are code, English, Chinese; the two texts of a constant need not match word for
     * word, as the connect error shows.
     */
    EIccDevException(int errCodeFromBasement, String errMsgEn, String errMsnCn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgCn = errMsnCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    /**
     * 获取详细信息
     * @return 详细错误信息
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
