/*
 * Pairs each terminal information item with a four-character tag string and a readable
 * description. The enum holds only constant data and declares no lookup method, so callers must do
 * their own matching by tag or choose labels for display.
 */
package com.braterix.mpos.models

/**
 * Kotlin string equality is case-sensitive, so matching an incoming tag against these must use the
 * same case and width, e.g. "012B", not "12b".
 */
enum class TerminalInfoTag(val tag: String, val description: String) {
    TERM_SN("0101", "Terminal Serial Number"),
    TERM_MODEL_CODE("0102", "Terminal Model Code"),
    TERM_PRINTER_INFO("0103", "Printer Type"),
    TERM_MODEM_EXIST("0104", "Modem Module Exists"),
    TERM_USB_EXIST("0105", "USB Module Exists"),
    TERM_LAN_EXIST("0106", "LAN Module Exists"),
    TERM_GPRS_EXIST("0107", "GPRS Module Exists"),
    TERM_CDMA_EXIST("0108", "CDMA Module Exists"),
    TERM_WIFI_EXIST("0109", "WiFi Module Exists"),
    TERM_RF_EXIST("0110", "RF Module Exists"),
    TERM_IC_EXIST("0111", "IC Module Exists"),
    TERM_MAG_EXIST("0112", "Magstripe Module Exists"),
    TERM_TILT_EXIST("0113", "Tilt Sensor Exists"),
    TERM_WCDMA_EXIST("0114", "WCDMA Module Exists"),
    TERM_TOUCH_SCREEN_EXIST("0115", "Touch Screen Exists"),
    TERM_COLOR_SCREEN_EXIST("0116", "Color Screen Exists"),
    TERM_SCREEN_SIZE("0117", "Screen Size"),
    TERM_APP_NAME("0118", "Application Name"),
    TERM_APP_VERSION("0119", "Application Version"),
    TERM_APP_SO_NAME("0120", "Application SO Name"),
    TERM_APP_SO_VERSION("0121", "Application SO Version"),
    TERM_PUB_SO_NAME("0122", "Public SO Name"),
    TERM_PUB_SO_VERSION("0123", "Public SO Version"),
    TERM_BATTERY_INFO("0124", "Battery Info"),
    TERM_REST_FS_SIZE("0125", "Remaining File System Size"),
    TERM_OS_NAME("0126", "OS Name"),
    TERM_OS_VERSION("0127", "OS Version"),
    TERM_PCI_EXIST("0128", "PCI Module Exists"),
    TERM_TIME("0129", "Terminal Time"),
    /**
     * This is the only tag containing a letter, and the only entry describing a list rather than a
     * single terminal property.
     */
    PAR_FILE_VER_ARRAY("012B", "Downloaded Parameter File List"),
}
