/*
 * With no JsonAdapter and no integer values, Gson reads and writes these constants by their names.
 */
package com.velnelin.cloud.industry4.models.devices.diagnosis.enums

enum class DiagnosisTGSxType {
    TGS2,
    TGS3;
}
