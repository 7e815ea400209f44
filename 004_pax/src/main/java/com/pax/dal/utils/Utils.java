package com.pax.dal.utils;

import java.util.Locale;

public class Utils {

    /**
     * True when the default locale (on a device, its language setting) is Chinese.
     */
    public static boolean isZh() {
        // Only the language is compared, so zh_CN and zh_TW both count as Chinese.
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
