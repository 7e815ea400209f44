/*
 * Holds four string fields: an aid, two capk indexes and a card brand.
 */
package com.braterix.mpos.models

data class CAPKInfo(
    val aid: String,
    val capkIndex: String,
    val capkKeyIndex: String,
    val cardBrand: String
)
