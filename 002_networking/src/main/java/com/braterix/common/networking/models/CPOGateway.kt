/*
 * Enumerates the two gateway identifiers a request can select between.
 */
package com.braterix.common.networking.models

enum class CPOGateway {
    BRATERIX_V1,
    DUMMY_V1,
}
