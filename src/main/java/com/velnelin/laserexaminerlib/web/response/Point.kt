package com.velnelin.laserexaminerlib.web.response

/**
 * One point of a measured profile: x the position across the surface, y the height there (mm).
 * Points sort by x.
 */
data class Point(@JvmField val x: Double, @JvmField val y: Double) : Comparable<Point> {

    constructor(position: Int, value: Double) : this(position.toDouble(), value)

    override fun compareTo(other: Point): Int = x.compareTo(other.x)
}
