package com.pax.dal.entity;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class EPedKeyTypeTest {
    @Test
    public void pedKeyTypesHaveDistinctCodes() {
        Set<Byte> codes = new HashSet<>();
        for (EPedKeyType t : EPedKeyType.values()) {
            codes.add(t.getPedkeyType());
        }
        assertEquals(EPedKeyType.values().length, codes.size());
        assertEquals(0x4C, EPedKeyType.SECURE_DATA.getPedkeyType());
    }
}
