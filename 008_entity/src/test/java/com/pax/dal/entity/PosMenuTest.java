package com.pax.dal.entity;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PosMenuTest {
    @Test
    public void menusGiveDistinctKeys() {
        Set<String> keys = new HashSet<>();
        for (PosMenu m : PosMenu.values()) {
            keys.add("" + m);
        }
        assertEquals(PosMenu.values().length, keys.size());
        assertEquals("wifi_settings wifi", PosMenu.WIFI + " " + PosMenu.QS_WIFI);
    }
}
