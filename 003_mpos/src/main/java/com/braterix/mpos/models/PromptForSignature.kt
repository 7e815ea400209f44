/*
 * Lists four signature-prompt policies; only ThresholdAmount carries data, a Long threshold
 * amount.
 */
package com.braterix.mpos.models

sealed interface PromptForSignature {
    object Always : PromptForSignature
    class ThresholdAmount(val thresholdAmount: Long) : PromptForSignature
    object OnNetworkRecommendation : PromptForSignature
    object Never : PromptForSignature
}
