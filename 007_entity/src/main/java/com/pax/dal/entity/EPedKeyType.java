/*
 * Maps each PED key type constant to the one-byte code it carries, read back through
 * getPedkeyType. Constants are not in code order, so ordinal() differs from the byte.
 */
package com.pax.dal.entity;

/**
 * PED key types
 */
public enum EPedKeyType {
    TLK((byte) 0x01),
    TMK((byte) 0x02),
    TPK((byte) 0x03),
    TAK((byte) 0x04),
    TDK((byte) 0x05),
    TIK((byte) 0x07),
    SM2_PUB_KEY((byte) 0x31),
    SM2_PVT_KEY((byte) 0x30),
    SM4_TAK((byte) 0x34),
    SM4_TDK((byte) 0x35),
    SM4_TMK((byte) 0x32),
    SM4_TPK((byte) 0x33),
    TAESK((byte) 0x20),
    AES_TMK((byte) 0x22),
    AES_TPK((byte) 0x23),
    AES_TAK((byte) 0x24),
    AES_TCHDK((byte)0x26),
    AES_TIK((byte)0x51),
    PPAD_TPK((byte) 0x44),//PPAD TPK
    PED_TM1K((byte) 0x49),
    FACE_TDK((byte) 0x11),//FACE TDK
    SM4_TCHDK((byte) 0x36),
    SM4_FACE_TDK((byte) 0x37),// FACE TDK，国密面容数据加密密钥
    SECURE_DATA((byte) 0x4C);


    /**
     * Set once by the constructor. Each constant in the list has a distinct code.
     */
    private byte pedKeyType;

    EPedKeyType(byte type) {
        this.pedKeyType = type;
    }

    /**
     * Returns the raw code, for example 0x32 for SM4_TMK.
     */
    public byte getPedkeyType() {
        return this.pedKeyType;
    }
}
