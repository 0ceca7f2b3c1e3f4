/*
 * Wheel positions on a vehicle, each with its two-letter code.
 */
package com.velnelin.cloud.industry4.models.devices.laserExaminer.enums

enum class LaserExaminerTirePosition(val value : String) { FrontLeft("FL"), FrontRight("FR"), RearLeft("RL"), RearRight("RR") }
