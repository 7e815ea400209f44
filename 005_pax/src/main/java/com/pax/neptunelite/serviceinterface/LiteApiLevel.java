/*
 * Fixed level and version that this client sends to the Neptune service's checkLevel. A false
 * reply makes the client exit.
 */
package com.pax.neptunelite.serviceinterface;

public class LiteApiLevel {
    private static final int LEVEL = 1;
    private static final int VER = 3;

    public static int getLevel() {
        return LEVEL;
    }

    public static int getVer() {
        return VER;
    }
}
