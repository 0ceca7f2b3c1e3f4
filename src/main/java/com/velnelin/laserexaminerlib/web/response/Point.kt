package com.velnelin.laserexaminerlib.web.response

/**
 * One point of a measured profile: x is the position along the scan, y the measured value.
 * Points sort by x.
 */
data class Point(@JvmField val x: Double, @JvmField val y: Double) : Comparable<Point> {

    constructor(position: Int, value: Double) : this(position.toDouble(), value)

    override fun compareTo(other: Point): Int = x.compareTo(other.x)
}
