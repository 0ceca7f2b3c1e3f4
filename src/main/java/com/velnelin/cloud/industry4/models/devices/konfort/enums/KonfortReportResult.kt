/*
 * Gson maps each serialized report result string to one of two constants.
 */
package com.velnelin.cloud.industry4.models.devices.konfort.enums

import com.google.gson.annotations.SerializedName

enum class KonfortReportResult {

    @SerializedName("OK")
    OK,
    /**
     * The constant name KO differs from its JSON text "NO OK".
     */
    @SerializedName("NO OK")
    KO
}
