package com.braterix.mpos.reader

import com.braterix.mpos.utils.LogConfig

internal class KeyInjectionChecker(private val controller: RkiController) {

    /**
     * Checks if RKI keys are already injected on the device.
     *
     * This checks for the presence of the PED_TIK (key index 2), which indicates
     * that key injection has been completed.
     *
     * @return true if keys are injected, false otherwise
     */
    fun checkKeyInjection(): Boolean = try {
        LogConfig.registry.debug(
            "Checking if keys are already injected",
            "device"
        )

        // Key index 2 is the PED_TIK; a non-blank value from getRkiKeyInfo means it is present.
        val rkiInfo = controller.reader.getRkiKeyInfo(2)
        // getRkiKeyInfo returns a blank field on any failure, so an SDK error reads as "not
        // injected".
        val hasKey = rkiInfo.ksn.isNotBlank()

        LogConfig.registry.info(
            if (hasKey) "PED_TIK key found on device" else "No PED_TIK key found on device",
            "device",
            attributes = if (hasKey) {
                mapOf(
                    "key_info_size" to rkiInfo.ksn.length,
                    "has_valid_key" to true
                )
            } else {
                mapOf("return_code" to rkiInfo.returnCode)
            }
        )

        hasKey
    } catch (e: Exception) {
        LogConfig.registry.error(
            "Error checking key injection status",
            "device",
            throwable = e
        )
        // Errors also read as false, which cannot be told apart from a device with no keys.
        false
    }
}
