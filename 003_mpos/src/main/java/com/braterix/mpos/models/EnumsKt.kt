/*
 * Finds an enum constant by case-insensitive name, or null if none matches.
 */
@file:JvmName("EnumsKt")

package com.braterix.mpos.models

inline fun <reified T : Enum<T>> String.getEnum(): T? = enumValues<T>().firstOrNull {
    it.name.equals(this, ignoreCase = true)
}
