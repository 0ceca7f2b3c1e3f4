/*
 * Platforms a client runs on, serialized by Gson as their SerializedName strings.
 */
package com.velnelin.cloud.industry4.models.enums

import com.google.gson.annotations.SerializedName

enum class PlatformType {
    @SerializedName("PC")
    PC,

    @SerializedName("IMX6")
    IMX6,

    @SerializedName("Apple")
    Apple,

    @SerializedName("Android")
    Android
}
