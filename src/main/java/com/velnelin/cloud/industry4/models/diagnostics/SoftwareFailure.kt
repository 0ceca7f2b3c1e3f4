/*
 * Describes one software failure for an error log, mapped by Gson to short JSON keys such as
 * cat_id for the category and sd for the timestamp.
 */
package com.velnelin.cloud.industry4.models.diagnostics

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.enums.ErrorCategory

data class SoftwareFailure(@SerializedName("cat_id") val errorCategory: ErrorCategory,
                           @SerializedName("id") val id : Int,
                           @SerializedName("sd") val timestamp: Long,
                           @SerializedName("source") val source : String,
                           @SerializedName("description") val description : String)
