/*
 * Runs locale and code checks over eight more device error enums. Each message must contain Han
 * characters exactly under Locale.CHINA, and no code may repeat inside an enum. Putting the saved
 * default back after each test keeps the global locale from reaching other tests.
 */
package com.pax.dal;

import static org.junit.Assert.assertEquals;

import com.pax.dal.exceptions.*;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class DalEnumsTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    static Object call(Object e, String method) throws Exception {
        // getDeclaringClass reaches the enum type even for a constant with its own body, so one
        // reflective call serves every enum listed.
        return ((Enum<?>) e).getDeclaringClass().getMethod(method).invoke(e);
    }

    @Test
    public void codesAreDistinctAndMessagesFollowTheLocale() throws Exception {
        Class<?>[] enums = {EAT24CxxDevException.class, EAT88SC102DevException.class, EAT88SC153DevException.class,
                EAT88SC1608DevException.class, EIccDevException.class, EMagDevException.class,
                ESle4428DevException.class, Esle4442DevException.class};
        for (Locale l : new Locale[]{Locale.ENGLISH, Locale.CHINA}) {
            Locale.setDefault(l);
            for (Class<?> c : enums) {
                Set<Object> codes = new HashSet<>();
                for (Object e : c.getEnumConstants()) {
                    String msg = (String) call(e, "getErrMsg");
                    assertEquals(e + " " + msg, l == Locale.CHINA, msg.matches(".*\\p{IsHan}.*"));
                    codes.add(call(e, "getErrCodeFromBasement"));
                }
                assertEquals(c.getSimpleName(), c.getEnumConstants().length, codes.size());
            }
        }
        // This runs under Locale.CHINA, left by the loop, so -13 is followed by the Chinese
        // message; Locale.US then gives Card Locked.
        assertEquals("-13 卡已上锁", Esle4442DevException.SLE4442_CARD_LOCK.getErrCodeFromBasement() + " "
                + Esle4442DevException.SLE4442_CARD_LOCK.getErrMsg());
        Locale.setDefault(Locale.US);
        assertEquals("Card Locked", Esle4442DevException.SLE4442_CARD_LOCK.getErrMsg());
    }
}
