/*
 * Payload kinds of cloud messages, written by Gson as their SerializedName strings;
 * ErrorLogsPayloadMessage, for instance, reports ErrorLogs, which serializes as err.
 */
package com.velnelin.cloud.industry4.models.enums

import com.google.gson.annotations.SerializedName

//message types
enum class PayloadType {
    @SerializedName("")
    Unknown,
    @SerializedName("report")
    Report,
    @SerializedName("dfm")
    Photometric_Diagnosis,
    @SerializedName("diag")
    Diagnosis,
    @SerializedName("gas")
    Gas,
    @SerializedName("err")
    ErrorLogs,
    @SerializedName("mss")
    ProbeMeasure,
    @SerializedName("cmd")
    Command,
    @SerializedName("res")
    CommandResponse,
    @SerializedName("telemetry")
    Telemetry
}
