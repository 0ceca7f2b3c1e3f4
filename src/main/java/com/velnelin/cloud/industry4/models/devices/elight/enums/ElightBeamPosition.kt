/*
 * Beam positions that Gson maps to the JSON strings low, main and fog.
 */
package com.velnelin.cloud.industry4.models.devices.elight.enums

import com.google.gson.annotations.SerializedName

enum class ElightBeamPosition
{
    @SerializedName("low")
    Low,
    @SerializedName("main")
    Main,
    @SerializedName("fog")
    Fog
}
