package com.pax.dal.entity;

/**
 * Key types, each carrying its own byte code; the codes are not in declaration order and skip
 * 0x06, so never derive a code from ordinal().
 */
public enum EPedKeyType {
    /**
     * transport Lock Key
     */
    TLK((byte)0x01),

    /**
     * transport Master Key
     */
    TMK((byte)0x02),

    /**
     * transport PIN Key
     */
    TPK((byte)0x03),

    /**
     *  transport MAC Key
     */
    TAK((byte)0x04),

    /**
     * transport DATA Key
     */
    TDK((byte)0x05),

    /**
     * transport IPEK Key
     */
    TIK((byte)0x07),

    /**
     * Pub key of SM2
     */
    SM2_PUB_KEY((byte)0x31),

    /**
     * Prv key of SM2
     */
    SM2_PVT_KEY((byte)0x30),

    /**
     * tak of sm4
     */
    SM4_TAK((byte)0x34),

    /**
     * tdk of sm4
     */
    SM4_TDK((byte)0x35),

    /**
     * tmk of sm4
     */
    SM4_TMK((byte)0x32),

    /**
     * tpk of sm4
     */
    SM4_TPK((byte)0x33);



    /**
     * Byte code for this key type, fixed at construction and read through getPedkeyType.
     */
    private byte pedkeyType;
    private EPedKeyType(byte pedkeyType) {
        this.pedkeyType = pedkeyType;
    }
    public byte getPedkeyType(){
        return this.pedkeyType;
    }
}
