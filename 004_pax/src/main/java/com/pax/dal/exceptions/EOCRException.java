/*
 * Maps OCR module error codes to constants with Chinese and English messages. Codes 97 to 100 and
 * 1 are general device and service errors. Codes -3 to -8 cover network, authorization and setting
 * errors. Codes -20 to -23 report whether the module is already, or not yet, opened or started.
 */
package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

public enum EOCRException {
    DEVICES_ERR_UNEXPECTED(97, "未知异常", "unexpected error"),
    DEVICES_ERR_INVALID_ARGUMENT(98, "参数错误", "invalid argument error"),
    DEVICES_ERR_NO_SUPPORT(100, "不支持", "not support error"),

    SERVICE_NOT_AVAILABLE(1, "服务不可用错误", "Service not available"),
    NO_AVAILABLE_NETWORK(-3, "无可用网络", "Network connection error"),

    OCR_ERR_REQUEST_INFORMATION(-4, "请求信息错误或设备未授权", "Request information error or Unauthorized device"),
    OCR_ERR_AUTH_INFORMATION(-5, "授权信息错误或其他未知错误", "Authentication information error"),
    OCR_ERR_CAMERA_ID(-6, "摄像头ID设置错误", "Camera ID error"),
    OCR_ERR_CREDENTIALS_TYPE(-7, "不支持的证件类型", "Certificate type error"),
    OCR_ERR_TIME_VALUE(-8, "超时时间设置错误", "Time value error"),
    OCR_ERR_IS_OPEND(-20, "OCR模块已open", "The ocr is opened"),
    OCR_ERR_NOT_OPEND(-21, "OCR模块未open", "The ocr is not opened"),
    OCR_ERR_IS_STARTED(-22, "OCR模块已start", "The ocr is started"),
    OCR_ERR_NOT_STARTED(-23, "OCR模块未start", "The ocr is not started"),
    ;

    private int errCodeFromBasement;
    private String errMsgEn;
    private String errMsgCn;

    /**
     * Here the Chinese text comes second and the English third, which matches the constant
     * arguments above. Swapping them would invert the languages that getErrMsg returns.
     */
    EOCRException(int errCodeFromBasement, String errMsnCn, String errMsgEn) {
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
