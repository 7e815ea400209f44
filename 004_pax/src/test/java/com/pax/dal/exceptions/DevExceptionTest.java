/*
 * Checks nine device error enums through reflection. Under the ENGLISH and CHINA default locales,
 * a message must contain Han characters exactly when the locale is CHINA, and no enum may repeat a
 * code. A second test wraps one constant from each of five enums in its exception and checks the
 * module, code and message it reports. The default locale is global to the JVM, so restoreLocale
 * puts the saved one back after each test.
 */
package com.pax.dal.exceptions;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class DevExceptionTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    static Object call(Object e, String method) throws Exception {
        // getDeclaringClass gives the enum type itself rather than the anonymous class of a
        // constant with its own body, and the by-name call lets one loop cover enums that share no
        // common type.
        return ((Enum<?>) e).getDeclaringClass().getMethod(method).invoke(e);
    }

    @Test
    public void codesAreDistinctAndMessagesFollowTheLocale() throws Exception {
        Class<?>[] enums = {EBaseDevException.class, EFaceDetectException.class, EFingerprintDevException.class,
                EIccDevException.class, ELivenessDetectException.class, EOCRException.class, EPhoneDevException.class,
                EPiccDevException.class, EScannerHwDevException.class};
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
        // This still runs under Locale.CHINA, the last locale the loop set; the 3 between the two
        // messages is a literal, not a code read from an enum.
        assertEquals("-6 摄像头ID设置错误 3 奇偶错误", EOCRException.OCR_ERR_CAMERA_ID.getErrCodeFromBasement() + " "
                + EOCRException.OCR_ERR_CAMERA_ID.getErrMsg() + " 3 " + EIccDevException.ICC_ERR_PARITY.getErrMsg());
        Locale.setDefault(Locale.US);
        assertEquals("Camera ID error parity error", EOCRException.OCR_ERR_CAMERA_ID.getErrMsg() + " "
                + EIccDevException.ICC_ERR_PARITY.getErrMsg());
    }

    @Test
    public void wrappersCarryModuleCodeAndMessage() {
        Locale.setDefault(Locale.ENGLISH);
        AGeneralException[] ex = {new FaceDetectException(EFaceDetectException.FACE_ERR_NO_FACE),
                new FingerprintDevException(EFingerprintDevException.FINGER_ERR_NOT_POWER_ON),
                new LivenessDetectException(ELivenessDetectException.LIVE_ERR_CAMERA),
                new PhoneDevException(EPhoneDevException.DEVICES_ERR_CONNECT),
                new ScannerHwDevException(EScannerHwDevException.SCANNER_HW_ERR_OUT_OF_TIME)};
        String[] expected = {"FACE -6 No face detected", "FINGERPRINT 3 fingerprint module power on failure",
                "Live -3 The camera could not be detected", "PHONE 99 connect error", "SCANNERHW 4 Execution timeout"};
        for (int i = 0; i < ex.length; i++) {
            // PHONE 99 connect error comes from DEVICES_ERR_CONNECT's code and English message,
            // since ENGLISH was set above.
            assertEquals(expected[i], ex[i].getModule() + " " + ex[i].getErrCode() + " " + ex[i].getMessage());
        }
    }
}
