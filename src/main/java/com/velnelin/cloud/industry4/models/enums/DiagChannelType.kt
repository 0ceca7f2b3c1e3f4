/*
 * Diagnostic connection channels, which Gson writes and reads as their SerializedName strings,
 * such as BT for Bluetooth.
 */
package com.velnelin.cloud.industry4.models.enums

import com.google.gson.annotations.SerializedName

enum class DiagChannelType{
    @SerializedName("BT")
    Bluetooth,

    @SerializedName("USB")
    USB,

    @SerializedName("ETH")
    Ethernet,

    @SerializedName("WIFI_STATION")
    WifiStation,

    @SerializedName("WIFI_AP")
    WifiAccessPoint
}
