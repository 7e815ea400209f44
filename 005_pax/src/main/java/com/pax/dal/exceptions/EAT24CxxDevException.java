package com.pax.dal.exceptions;

import com.pax.dal.utils.Utils;

/**
 * Error codes reported for AT24Cxx cards, each paired with an English and a Chinese message.
 */
public enum EAT24CxxDevException {
    /**
     * unexpected error
     **/
    DEVICES_ERR_UNEXPECTED(97, "unexpected error", "未知异常"),
    /**
     * chip timeout
     **/
    AT24Cxx_CHIP_WTIMEOUT(12, "Timeout error", "超时"),
    /**
     * card interface type error
     **/
    AT24Cxx_CTYPE_ERR(10, "Parameter 'cardType' is incorrect", "参数(卡类型)错误"),
    /**
     * devAddr error
     **/
    AT24Cxx_DEVADDR_ERR(11, "Parameter 'devAddr' is incorrect", "参数(设备地址)错误"),
    /**
     * device not init
     **/
    AT24Cxx_DEVICE_CLOSE(7, "Card interface is not registered", "卡片接口未注册"),
    /**
     * un-supported device type
     **/
    AT24Cxx_DEVICE_NOVALID(8, "Invalid card type which is not part of AT24Cxx series", "无效卡类型"),
    /**
     * device is busy
     **/
    AT24Cxx_DEVICE_OCCUPY(2, "The device is occupied", "设备被占用"),
    /**
     * card not exist
     **/
    AT24Cxx_NO_CARD_ERROR(1, "No card inserted", "卡片未插入"),
    /**
     * address error
     **/
    AT24Cxx_PARA_ADDR_ERR(5, "Param 'addr' is invalid", "参数(数据地址)非法"),
    /**
     * param error
     **/
    AT24Cxx_PARA_NUM_ERR(4, "Param nums error", "参数(数值)错误"),
    /**
     * chip reset error
     **/
    AT24Cxx_RESET_ERROR(3, "Reset failed", "重置失败"),
    /**
     * chip read/write error
     **/
    AT24Cxx_TWI_WB_ERR(9, "TWI WB error", "TWI WB错误"),
    /**
     * connect error
     **/
    CONN_ERROR(99, "Connection error", "连接失败"),
    /**
     * 无效参数错误
     **/
    ERR_INVALID_ARGUMENT(98, "Invalid argument error", "无效参数"),
    /**
     * not support error
     **/
    NOT_SUPPORT_ERROR(100, "Not Support Exception", "不支持");




    /**
     * Numeric code matched against the device layer result; codes 1 to 12 are card errors, 97 to
     * 100 are common errors.
     */
    private int errCodeFromBasement;
    private String errMsgCn;
    private String errMsgEn;

    /**
     * Parameter order is code, English, Chinese, while the fields are declared Chinese first;
     * swapping the two string arguments would show the wrong language.
     */
    EAT24CxxDevException(int errCodeFromBasement, String errMsgEn, String errMsnCn) {
        this.errCodeFromBasement = errCodeFromBasement;
        this.errMsgCn = errMsnCn;
        this.errMsgEn = errMsgEn;
    }

    /**
     * Gives the numeric code; callers compare it against device results, so changing a value
     * changes which constant a result maps to.
     */
    public int getErrCodeFromBasement() {
        return errCodeFromBasement;
    }

    /**
     * get the detailed error message
     *
     * @return the detailed error message
     */
    public String getErrMsg() {
       // Language is chosen on every call, so a change of locale takes effect without rebuilding
       // the enum.
       if(Utils.isZh()){
           return errMsgCn;
       }else{
           return errMsgEn;
       }
    }
}
