/*
 * Enumerates the currencies, US or Canadian dollars, that amounts can use.
 */
package com.braterix.common.networking.models

enum class CPOCurrency
{
    USD,
    CAD,
}
