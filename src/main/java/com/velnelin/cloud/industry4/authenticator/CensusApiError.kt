/*
 * Gson-mapped error body whose JSON "code" fills errorCode; toString shows both fields on one
 * line.
 */
package com.velnelin.cloud.industry4.authenticator

import com.google.gson.annotations.SerializedName

data class CensusApiError(
    @SerializedName("code")
    val errorCode: Int,

    val description: String
){
    override fun toString(): String {
        return "Error code: $errorCode, description: $description"
    }
}
