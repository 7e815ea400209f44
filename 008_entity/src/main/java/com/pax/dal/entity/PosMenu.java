/*
 * Defines a fixed set of menu identifiers, each paired with a lowercase string key, and makes that
 * key the enum's text form through toString instead of the constant name.
 */
package com.pax.dal.entity;

public enum  PosMenu {
    QS_WIFI("wifi"),
    QS_BT("bt"),
    QS_DATA("data"),
    QS_LTE("lte"),
    QS_AIRPLANE("airplane"),
    WIFI("wifi_settings"),
    BT("bluetooth_settings"),
    BT_TETHER("bt_tether_settings"),
    SIM("sim_settings"),
    DATA_USAGE("data_usage_settings"),
    MORE("wireless_settings"),
    PASSWORD("password_settings"),
    DISPLAY("display_settings"),
    NOTIFICATION("notification_settings"),
    APPS("application_settings"),
    STORAGE("storage_settings"),
    BATTERY("battery_settings"),
    MEMORY("manage_memory"),
    LOCATION("location_settings"),
    SECURITY("security_settings"),
    ACCOUNTS("account_settings"),
    LANGUAGE("language_settings"),
    PRIVACY("privacy_settings"),
    DATE("date_time_settings"),
    ACCESSIBILITY("accessibility_settings"),
    PRINTING("print_settings"),
    ABOUT("about_settings"),
    UPDATES("pax_ota_settings"),
    QS_SETTING("settings"),
    GL_AIRPLANE("gl_airplane"),
    GOOGLE("google_settings"),
    QS_HOTSPOT("hotspot"),
    QS_INVERSION("inversion"),
    QS_SAVER("saver"),
    QS_DND("dnd");

    /**
     * Assigned only by the constructor and never changed within this enum, so each constant keeps
     * its key.
     */
    private String value;

    private PosMenu(String value) {
        this.value = value;
    }

    /**
     * Returns the key, so QS_WIFI prints as wifi and WIFI as wifi_settings; name() still returns
     * the constant name.
     */
    @Override
    public String toString() {
        return value;
    }
}
