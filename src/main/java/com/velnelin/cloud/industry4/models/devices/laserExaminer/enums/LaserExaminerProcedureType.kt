/*
 * Procedure kinds, each carrying a string equal to its own name.
 */
package com.velnelin.cloud.industry4.models.devices.laserExaminer.enums

enum class LaserExaminerProcedureType(val value : String) { Tire("Tire"), Disk("Disk"), FastCheck("FastCheck") }
