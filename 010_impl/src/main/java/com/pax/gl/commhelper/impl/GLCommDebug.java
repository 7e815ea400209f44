/*
 * Static shortcuts that pass debug, warning and error messages straight to Android's Log.
 */
package com.pax.gl.commhelper.impl;

import android.util.Log;

class GLCommDebug {

    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
