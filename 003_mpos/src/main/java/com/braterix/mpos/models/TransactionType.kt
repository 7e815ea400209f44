/*
 * Fixed set of three transaction kinds; ordinals follow declaration order.
 */
package com.braterix.mpos.models

enum class TransactionType { SALE, REFUND, AUTHORIZATION }
