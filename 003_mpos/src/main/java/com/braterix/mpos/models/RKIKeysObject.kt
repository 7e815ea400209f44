/*
 * Holds a key index, kcv and ksn with an integer return code.
 */
package com.braterix.mpos.models

data class RKIKeysObject(
    val returnCode: Int,
    val keyIndex: String,
    val kcv: String,
    val ksn: String
)
