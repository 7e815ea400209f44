/*
 * Pairs raw data with a trace id; Gson reads and writes them under the keys raw_data and trace_id.
 */
package com.braterix.common.networking.models

import com.google.gson.annotations.SerializedName

data class SignatureUploadRequest(
    @SerializedName("raw_data")
    val rawData: String,
    @SerializedName("trace_id")
    val traceId: String,
)
