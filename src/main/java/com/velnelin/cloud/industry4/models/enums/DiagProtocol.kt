/*
 * Diagnostic protocols; with no annotations, Gson uses the constant names as they stand.
 */
package com.velnelin.cloud.industry4.models.enums

enum class DiagProtocol{
    CAN,
    DOIP,
    USB
}
