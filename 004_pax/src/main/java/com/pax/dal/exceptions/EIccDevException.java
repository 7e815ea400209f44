/*
 * Maps IC card reader error codes to constants that hold English and Chinese messages. The codes
 * fall into two ranges. Codes 97 to 104 are errors common to devices, such as bad arguments, lost
 * connections or a disabled module. Codes 1 to 8 are card-level failures such as timeouts, a
 * removed card or protocol errors. getErrMsg picks the message for the current language.
 */
package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

public enum EIccDevException {
    // common error code
    DEVICES_ERR_UNEXPECTED(97, "unexpected error", "未知异常"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "invalid argument error", "参数错误"),
    DEVICES_ERR_CONNECT(99, "connect error", "RPC I/O 连接异常"),
    DEVICES_ERR_NO_SUPPORT(100, "not support error", "不支持"),
    DEVICES_ERR_NO_PERMISSION(101, "no permission error", "无权限异常"),
    ERROR_DISABLED(102, "module disabled", "模块被禁用"),
    ERROR_PLUGIN_METHOD_NOT_FOUND(103, "plugin method not found", "插件方法未找到"),
    ERROR_NOT_IN_WHITELIST(104, "not in whiteList", "不在白名单中"),

    // icc error code
    ICC_ERR_TIMEOUT(1, "timeout error", "通信超时"),
    ICC_ERR_PULLOUT_CARD(2, "pullout card error", "交易中卡被拨出"),
    ICC_ERR_PARITY(3, "parity error", "奇偶错误"),
    ICC_ERR_CHANNEL(4, "channel error", "选择通道错误"),
    ICC_ERR_DATA_LEN(5, "data length error", "发送数据太长(LC)"),
    /**
     * According to its Chinese message, code 6 covers a card whose protocol is neither T=0 nor
     * T=1.
     */
    ICC_ERR_PROTOCOL(6, "protocol error", "卡片协议错误(不为T＝0或T＝1)"),
    ICC_ERR_NO_RESET(7, "no reset error", "没有复位卡片"),
    ICC_ERR_NOT_CALL(8, "not call error", "不能通信或没上电"),
    ;

    private int errCodeFromBasement;
    private String errMsgEn;
    private String errMsgCn;

    EIccDevException(int errCodeFromBasement, String errMsgEn, String errMsnCn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgCn = errMsnCn;
        this.errMsgEn = errMsgEn;
    }

    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    public String getErrMsg() {
        if (Utils.isZh()) {
            return errMsgCn;
        } else {
            return errMsgEn;
        }
    }
}
