/*
 * Wraps the nullable list of errors inside the "_embedded" object.
 */
package com.braterix.common.networking.api

import com.google.gson.annotations.SerializedName

internal data class EmbeddedServerErrors(
    @SerializedName("errors") val errors: List<BraterixServerError>?
)
