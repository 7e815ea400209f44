package com.braterix.common.networking.models

/**
 * Each constant pairs a failure code with the text a user or operator sees. The code bears no
 * numeric or string id of its own, so a response code can only be matched through the constant
 * name; renaming a constant breaks every lookup done with valueOf or a name comparison, while
 * editing description is always safe for matching.
 */
internal enum class BraterixError(val description: String) {
    UNKNOWN_FAILURE("The card network has responded with an undocumented failure code. The account holder should reach out to their issuing bank for more information."),
    INVALID_STATEMENT_DESCRIPTOR("The statement descriptor is invalid. Please update descriptor and attempt transaction again."),
    FRAUD_DETECTED("The transaction was declined for suspected fraud. Please ask the buyer to use a different account."),
    AUTHORIZATION_EXPIRED_OR_ALREADY_CAPTURED("The authorization is either expired or has already been captured. The cardholder needs to create a new authorization."),
    /**
     * CALL_ISSUER, DO_NOT_HONOR and GENERIC_DECLINE carry nearly the same advice; keep the
     * constants distinct even if their texts merge, since each one matches its own code.
     */
    CALL_ISSUER("The card was declined for an unknown reason. The cardholder needs to contact their card issuer for more information."),
    TRANSACTION_NOT_PERMITTED("The transaction was declined because the card or transaction type is not permitted. The cardholder needs to use a different type of card or attempt a different transaction method."),
    INACTIVE_CARD("The card is inactive. The cardholder needs to activate the card or use an active card."),
    INVALID_CVV("The CVV number is invalid. The cardholder needs to attempt the transaction again using the correct CVV."),
    DO_NOT_HONOR("The card was declined for an unknown reason. The cardholder needs to contact their issuing bank for more information."),
    EXCEEDS_APPROVAL_LIMIT("The transaction was declined because it exceeded the daily approval limit for the card. The cardholder needs to use a different card."),
    INVALID_TRANSACTION("The transaction is not permitted by the issuing bank. The cardholder needs to contact their issuing bank for more information."),
    EXPIRED_CARD("The card has expired. The cardholder needs to use another card that's not expired."),
    GENERIC_DECLINE("The transaction was declined for an unknown reason. The account owner needs to contact their issuer for more information."),
    INSUFFICIENT_FUNDS("The card has insufficient funds for the transaction. The cardholder needs to use another card."),
    INVALID_ACCOUNT_NUMBER("The card number is not valid. The cardholder needs to contact their issuing bank for more information or use another card."),
    INVALID_AMOUNT("The amount exceeds the amount that is allowed on the card. The cardholder needs to check with their issuing bank to see if they can make purchases of that amount."),
    INVALID_ROUTING_NUMBER("The bank routing number provided is invalid. The bank account holder needs to provide a valid routing number."),
    RESTRICTED_CARD("The card has a restriction preventing approval for this transaction. Please contact the issuing bank for a specific reason."),
    /**
     * Unlike most entries, this description gives no next step for the cardholder, so callers that
     * show only description offer no guidance here.
     */
    LOST_OR_STOLEN_CARD("The transaction was declined because the card is reported lost or stolen."),
    INVALID_ISSUER("The card number is not associated to a valid card issuing bank. The cardholder needs to contact their issuing bank."),
    PICK_UP_CARD("The card has been reported as lost or stolen by the cardholder. The cardholder needs to contact their issuing bank."),
    CARD_NETWORK_ERROR("There is a problem with the card network. Contact the network for more information."),
    RESUBMIT_TRANSACTION("The transaction couldn’t be processed by the issuer for an unknown reason. The cardholder needs to attempt the transaction again. If the transaction is declined again, the cardholder should contact their issuing bank."),
    CARD_ACCOUNT_CLOSED("The card account has been closed. The cardholder should use an active card."),
    CARD_NOT_SUPPORTED("The card does not support this type of purchase. The cardholder needs to contact their issuing bank to make sure their card can be used to make this type of purchase."),
    CARDHOLDER_PREVENTED_RECURRING_TRANSACTION("Cardholder requested that recurring or installment transaction to be stopped."),
    EXCEEDS_WITHDRAWAL_FREQUENCY_LIMIT("The card has exceeded its withdrawal frequency limit. The cardholder needs to use a different card."),
    /**
     * This decline comes from a merchant-level limit, not from the card, so switching cards does
     * not help; the amount or the merchant setting must change.
     */
    MAX_TRANSACTION_AMOUNT_EXCEEDED("The transaction was declined because it exceeded the max transaction amount that's associated with the Merchant. The Application needs to reprovision the Merchant with a higher max transaction amount or create a transaction with a lower amount."),
    /**
     * The fix named here is creating a new card record with correct data, not retrying the same
     * one.
     */
    CVV_FAILED_RISK_RULES("The Risk Rules associated with the Merchant declined the transaction. The cardholder needs to create a card with the correct CVV."),
    ADDRESS_VERIFICATION_FAILED_RISK_RULES("The Risk Rules associated to the Merchant declined the transaction. The cardholder needs to create a card with the correct address."),
    /**
     * This code names the same card and the same amount within the same batch, so a retry that
     * changes neither can be declined again with this code.
     */
    DUPLICATE_TRANSACTION("Declined as a duplicate. Same card, same amount, within the same batch was previously approved."),
    COMMUNICATION_ERROR("There was a network communication error with the host."),
    INCOMPLETE_TRANSACTION("The transaction was not completed by the cardholder. The cardholder needs to reattempt the transaction."),
    DEVICE_NOT_CONNECTED("The device is not connected to a network. Connect the device to a network and reattempt the transaction."),
    PAYMENT_STOPPED("The customer has stopped the payment with their bank. Contact them for details and to arrange payment."),
    /**
     * The six-minute window appears only in this message, so changing a device timeout elsewhere
     * will not update it.
     */
    DEVICE_IN_USE("The device is currently processing a request. Attempt a request again once the request is complete, or within 6 minutes."),
    DEVICE_NOT_ENABLED("The device is not activated. Please activate the device and try again."),
    INVALID_CARD("The card is invalid. The cardholder needs to use another card that is not invalid."),
    CANCELLATION_VIA_API("The transaction was canceled via API before the transaction was completed. The cardholder needs to attempt the transaction again."),
    CANCELLATION_VIA_DEVICE("The cancel button was pressed on the device before the transaction was completed. The cardholder needs to attempt the transaction again."),
    EXCEEDED_CARDHOLDER_INPUT_TIME_LIMIT("The cardholder failed to swipe, tap, or dip the card in the expected time window. The cardholder needs to attempt the transaction again."),
    DEVICE_UNREACHABLE("The API request could not communicate with the device. Please try again."),
    ERROR_READING_CARD("The card was not read properly. The cardholder needs to attempt the transaction again."),
    FRAUD_DETECTED_BY_ISSUER("The card was declined because of suspected fraud by the issuing bank. Please have the cardholder contact their issuing bank for additional information."),
    CARD_NOT_ACTIVATED_OR_BLOCKED("The card was declined because it has not been activated or has been temporarily blocked. Please ask the cardholder to activate their card or contact their issuing bank for additional information."),
    INVALID_CARD_NUMBER_OR_EXPIRED_CARD("The card was declined because the issuing bank indicated that the card number is not valid, closed, or the expiration date is invalid."),
    ISSUER_POLICY_VIOLATION("The card was declined because the issuing bank has an internal rule that prevents the transaction from being permitted. The rule can prohibit certain MCCs, merchant accounts, issuer country codes or other restrictions. Please have the cardholder contact their issuing bank for additional information."),
    ADDRESS_VERIFICATION_AND_CVV_FAILED_RISK_RULES("The Risk Profile associated with the Merchant declined the transaction because both AVS and CVV failed. The cardholder needs to create a card with the correct address and CVV."),
    /**
     * The last constant takes no trailing comma, so add a comma here before appending a new entry.
     */
    ALLOWABLE_NUMBER_OF_PIN_ENTRY_TRIES_EXCEEDED("The maximum permitted number of PIN entry attempts has been exceeded. Please use another payment method."),
    MCC_PROHIBITED_BY_CARD_NETWORK("MCC is prohibited from processing on the specified card network. The cardholder needs to attempt the transaction again with an eligible card brand.")
}
