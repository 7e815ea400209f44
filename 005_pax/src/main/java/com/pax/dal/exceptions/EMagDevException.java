/*
 * Maps the Mag device failures to numeric codes plus English and Chinese text, returning the text
 * for the current language from getErrMsg. Only the general codes 97 to 101 exist here, matching
 * the first five constants of the Icc enum.
 */
package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

public enum EMagDevException {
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
    DEVICES_ERR_NO_PERMISSION(101,"no permission error","无权限异常");

    private int errCodeFromBasement;
    private String errMsgCn;
    private String errMsgEn;

    /**
     * Order is code, English, Chinese, as in each constant above.
     */
    EMagDevException(int errCodeFromBasement, String errMsgEn, String errMsnCn) {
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
        if(Utils.isZh()){
            return errMsgCn;
        }else {
            return errMsgEn;
        }
    }
}
