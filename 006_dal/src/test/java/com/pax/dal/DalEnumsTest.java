/*
 * Checks that every EP2PEException message follows the default locale, with Han characters only
 * under CHINA, and that EUartPort.valuesOf finds ports by channel number.
 */
package com.pax.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pax.dal.entity.EUartPort;
import com.pax.dal.exceptions.EP2PEException;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class DalEnumsTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void p2peMessagesFollowTheLocale() {
        for (Locale l : new Locale[]{Locale.ENGLISH, Locale.CHINA}) {
            Locale.setDefault(l);
            for (EP2PEException e : EP2PEException.values()) {
                assertEquals(e.toString(), l == Locale.CHINA, e.getErrMsg().matches(".*\\p{IsHan}.*"));
            }
        }
        // Under Locale.CHINA, left by the loop, the code -1024 is followed by the Chinese message;
        // Locale.US then gives the English one.
        assertEquals("-1024 无效的X509公钥", EP2PEException.P2PE_TA_ERR_INVALID_PUB_KEY.getErrCodeFromBasement() + " "
                + EP2PEException.P2PE_TA_ERR_INVALID_PUB_KEY.getErrMsg());
        Locale.setDefault(Locale.US);
        assertEquals("Invalid X509 public key", EP2PEException.P2PE_TA_ERR_INVALID_PUB_KEY.getErrMsg());
    }

    @Test
    public void uartPortFoundByChannel() {
        // Lookup goes by channel number: 19 and 10 find their ports, and 7 gives null rather than
        // throwing.
        assertEquals(EUartPort.COM19, EUartPort.valuesOf(19));
        assertEquals(EUartPort.FTDIUSB, EUartPort.valuesOf(10));
        assertNull(EUartPort.valuesOf(7));
    }
}
