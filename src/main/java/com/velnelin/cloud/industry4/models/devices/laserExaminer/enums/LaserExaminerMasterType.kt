/*
 * Maps each master kind, tire or disk, to its one-letter code.
 */
package com.velnelin.cloud.industry4.models.devices.laserExaminer.enums

enum class LaserExaminerMasterType(val value: String) {
    Tire("T"),
    Disk("D")
}
