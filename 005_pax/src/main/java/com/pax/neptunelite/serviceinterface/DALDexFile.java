/*
 * Location of the dex file that loadDalDex opens. The full path is PATH followed directly by NAME,
 * so PATH must keep its trailing slash.
 */
package com.pax.neptunelite.serviceinterface;

public class DALDexFile {
    public static final String PATH = "/data/resource/public/";
    public static final String NAME = "PaxDALImpl.dex";
}
