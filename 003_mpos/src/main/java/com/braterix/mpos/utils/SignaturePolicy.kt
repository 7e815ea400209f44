/*
 * Decides whether a signature should be requested, based on the configured PromptForSignature
 * policy, the transaction amount and the card's cardholder verification result.
 */
package com.braterix.mpos.utils

import com.braterix.common.networking.models.CardHolderVerification
import com.braterix.mpos.models.PromptForSignature

abstract class SignaturePolicy {

    companion object {
        @JvmStatic
        fun isSignatureRequired(
            amount: Long,
            promptForSignature: PromptForSignature,
            cardHolderVerification: CardHolderVerification?
        ): Boolean {
            // The threshold check is inclusive: with a threshold of 5000, an amount of 5000
            // returns true and 4999 returns false. A null verification never equals SIGNATURE, so
            // it returns false.
            return when (promptForSignature) {
                is PromptForSignature.Always -> true
                is PromptForSignature.Never -> false
                is PromptForSignature.ThresholdAmount -> amount >= promptForSignature.thresholdAmount
                is PromptForSignature.OnNetworkRecommendation -> cardHolderVerification == CardHolderVerification.SIGNATURE
            }
        }
    }
}
