/*
 * Enumerates the account types, checking or savings, that models can reference.
 */
package com.braterix.common.networking.models

enum class AccountType {
    CHECKING,
    SAVINGS,
}
