/*
 * Maps each PED key type to the one-byte code that getPedkeyType returns; all fourteen codes
 * differ, so a code identifies exactly one constant.
 */
package com.pax.dal.entity;

public enum EPedKeyType {
    TLK((byte) 0x01),
    TMK((byte) 0x02),
    TPK((byte) 0x03),
    TAK((byte) 0x04),
    TDK((byte) 0x05),
    TIK((byte) 0x07),
    SM2_PUB_KEY((byte) 0x31), //'1',
    SM2_PVT_KEY((byte) 0x30), //'0'
    SM4_TAK((byte) 0x34), //'4'
    SM4_TDK((byte) 0x35), //'5'
    SM4_TMK((byte) 0x32), //'2'
    SM4_TPK((byte) 0x33), //'3'
    TAESK((byte) 0x20),
    PPAD_TPK((byte) 0x44);


    /**
     * Set once by the constructor; nothing changes it.
     */
    private byte pedKeyType;

    EPedKeyType(byte pedKeyType) {
        this.pedKeyType = pedKeyType;
    }

    public byte getPedkeyType() {
        return this.pedKeyType;
    }
}
