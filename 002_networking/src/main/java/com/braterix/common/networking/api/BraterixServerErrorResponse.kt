/*
 * Gson target for an error body whose errors sit under "_embedded".
 */
package com.braterix.common.networking.api

import com.google.gson.annotations.SerializedName

internal data class BraterixServerErrorResponse(
    @SerializedName("_embedded") val embedded: EmbeddedServerErrors?
)
