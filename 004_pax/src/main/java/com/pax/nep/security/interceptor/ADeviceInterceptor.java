/*
 * Base for hooks given magnetic-track reads and ICC and PICC command bytes. Each hook returns an
 * int code that getDescription turns into text.
 */
package com.pax.nep.security.interceptor;

import android.content.Context;

public abstract class ADeviceInterceptor {
    public static final int GRANTED = 0;
    protected String packageName="";

    public ADeviceInterceptor(Context mContext) {
        // Needs a non-null Context. The package name replaces the empty default.
        packageName = mContext.getApplicationInfo().packageName;
    }

    public abstract int onMagRead(final String track1, final String track2, final String track3);
    public abstract int onIccCommand(byte[] in);
    public abstract int onPiccCommand(byte[] in);
    public abstract String getDescription(int code);
}
