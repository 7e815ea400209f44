package com.braterix.mpos.reader

import android.content.Context
import androidx.core.content.edit
import com.braterix.mpos.models.EnvEnum
import com.braterix.mpos.utils.LogConfig

/**
 * Keeps RKI injection state in the private "config" preferences file, keyed by device serial
 * number.
 */
internal class RkiInjectionStore(context: Context) {

    val preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE)

    /**
     * Marks a device as having RKI keys injected into it.
     * Persists both to the injected serials set and individual device entry.
     *
     * @param serialNumber The device serial number
     * @param environment The environment the keys were injected for
     */
    fun markInjected(serialNumber: String, environment: EnvEnum) {
        // A blank serial would write the key "rki_injected_env_" and put an empty entry in the
        // set, so it is logged and dropped.
        val normalized = serialNumber.takeIf { it.isNotBlank() } ?: run {
            LogConfig.registry.error(
                "Cannot mark as injected: serial number is blank",
                "device"
            )
            return
        }

        preferences.edit {
            putString(injectedEnvKey(normalized), environment.name)
            // A new set is built here rather than mutating the one returned by getStringSet, which
            // must not be modified in place. Adding a serial that is already present leaves the
            // set unchanged.
            putStringSet(KEY_INJECTED_SERIALS, getInjectedSerials() + normalized)
        }

        LogConfig.registry.info(
            "Device marked as injected",
            "device",
            attributes = mapOf(
                "serial_number" to normalized,
                "environment" to environment.name
            )
        )
    }

    /**
     * Clears the injection status for a specific device.
     * Removes both environment tracking and serial from injected set.
     *
     * @param serialNumber The device serial number
     */
    fun clearInjection(serialNumber: String) {
        val normalized = serialNumber.takeIf { it.isNotBlank() } ?: run {
            LogConfig.registry.error(
                "Cannot clear injection status: serial number is blank",
                "device"
            )
            return
        }

        // The per-device environment key and the set membership are removed in the same edit, so
        // they are never left out of step.
        preferences.edit {
            remove(injectedEnvKey(normalized))
            putStringSet(KEY_INJECTED_SERIALS, getInjectedSerials() - normalized)
        }

        LogConfig.registry.info(
            "Injection status cleared for device",
            "device",
            attributes = mapOf("serial_number" to normalized)
        )
    }

    /**
     * Retrieves the set of all injected device serial numbers.
     *
     * @return Set of serial numbers that have had RKI keys injected
     */
    fun getInjectedSerials(): Set<String> =
        preferences.getStringSet(KEY_INJECTED_SERIALS, emptySet()) ?: emptySet()

    /** Environment name stored for the device by [markInjected], or null if none. */
    fun getInjectedEnvironment(serialNumber: String): String? =
        preferences.getString(injectedEnvKey(serialNumber), null)

    /**
     * Clears all injection history for all devices.
     * Removes all environment tracking and clears the injected serials set.
     */
    fun clearAllInjections() {
        preferences.edit {
            // Each serial in the set is read before the set is removed, because the set is the
            // only index of the per-serial keys. Serials missing from the set keep their
            // environment key.
            getInjectedSerials().forEach { remove(injectedEnvKey(it)) }
            remove(KEY_INJECTED_SERIALS)
        }

        LogConfig.registry.info(
            "All injection history cleared",
            "configuration"
        )
    }

    /**
     * Sets the upload state for a file.
     *
     * @param fileName The file name
     * @param uploaded True if the file has been successfully uploaded
     */
    fun setFileUploadState(fileName: String, uploaded: Boolean) {
        // Upload state shares the "config" file with injection state; the "file_upload_" prefix
        // keeps the keys apart.
        preferences.edit {
            putBoolean(fileUploadKey(fileName), uploaded)
        }

        LogConfig.registry.info(
            "File upload state set",
            "device",
            attributes = mapOf(
                "file_name" to fileName,
                "upload_state" to if (uploaded) "success" else "failed"
            )
        )
    }

    /**
     * Returns the preferences key that holds the upload state of a file.
     *
     * @param fileName The file name
     */
    fun fileUploadKey(fileName: String) = "file_upload_$fileName"

    private companion object {
        const val KEY_INJECTED_SERIALS = "rki_injected_serials_set"

        fun injectedEnvKey(serialNumber: String) = "rki_injected_env_$serialNumber"
    }
}
