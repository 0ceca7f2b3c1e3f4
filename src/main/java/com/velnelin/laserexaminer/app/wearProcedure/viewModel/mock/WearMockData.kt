/*
 * Supplies canned wear measurements for the mock wear procedure. Two fixed pools of five results
 * each, one for disc and one for tyre, are built once when the object is first used, and each
 * result gets a 100-point profile from createMockPoints. getDefaultMockData picks a pool by type,
 * shuffles it, keeps one to five entries and stamps the requested position and a fresh index on
 * them. The pools keep the same WearMock objects across calls, so each call rewrites the position
 * and index of the entries it returns, and lists returned earlier see those changes.
 */
package com.velnelin.laserexaminer.app.wearProcedure.viewModel.mock

import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearResult
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.core.mock.mirroring.WearMock
import com.velnelin.laserexaminerlib.core.mock.mirroring.WearProcedureMockEvent
import com.velnelin.laserexaminerlib.web.response.Point

object WearMockData {
    /**
     * Disc pool with wear values from 0.4 to 1.4, each marked COMPLETED. getDefaultMockData
     * overwrites the FRONT_LEFT position and the 0–4 indices set here on whichever entries it
     * returns.
     */
    private val discWearMockData: List<WearMock> = mutableListOf<WearMock>().apply {
        add(
            WearMock(
                WearResult().apply {
                    this.wear = 0.5
                    this.wearIndex = 0
                    this.wearPosition = WearPosition.FRONT_LEFT
                    this.wearType = WearType.DISC
                    // points must be assigned after wearType and wear, because createMockPoints
                    // reads both from this same apply block.
                    this.points = createMockPoints(this.wearType, this.wear)
                },
                WearProcedureMockEvent.COMPLETED
            )
        )
        add(
            WearMock(
                WearResult().apply {
                    this.wear = 1.0
                    this.wearIndex = 1
                    this.wearPosition = WearPosition.FRONT_LEFT
                    this.wearType = WearType.DISC
                    this.points = createMockPoints(this.wearType, this.wear)
                },
                WearProcedureMockEvent.COMPLETED
            )
        )
        add(
            WearMock(
                WearResult().apply {
                    this.wear = 1.4
                    this.wearIndex = 2
                    this.wearPosition = WearPosition.FRONT_LEFT
                    this.wearType = WearType.DISC
                    this.points = createMockPoints(this.wearType, this.wear)
                },
                WearProcedureMockEvent.COMPLETED
            )
        )
        add(
            WearMock(
                WearResult().apply {
                    this.wear = 0.4
                    this.wearIndex = 3
                    this.wearPosition = WearPosition.FRONT_LEFT
                    this.wearType = WearType.DISC
                    this.points = createMockPoints(this.wearType, this.wear)
                },
                WearProcedureMockEvent.COMPLETED
            )
        )
        add(
            WearMock(
                WearResult().apply {
                    this.wear = 1.2
                    this.wearIndex = 4
                    this.wearPosition = WearPosition.FRONT_LEFT
                    this.wearType = WearType.DISC
                    this.points = createMockPoints(this.wearType, this.wear)
                },
                WearProcedureMockEvent.COMPLETED
            )
        )
    }

    /**
     * Tyre pool, used for every type other than DISC. Its wear values run from 1.2 to 7.4, and it
     * is otherwise built like the disc pool.
     */
    private val tireWearMockData: List<WearMock> = mutableListOf<WearMock>().apply {
        add(
            WearMock(
                WearResult().apply {
                    this.wear = 5.5
                    this.wearIndex = 0
                    this.wearPosition = WearPosition.FRONT_LEFT
                    this.wearType = WearType.TYRE
                    this.points = createMockPoints(this.wearType, this.wear)
                },
                WearProcedureMockEvent.COMPLETED
            )
        )
        add(
            WearMock(
                WearResult().apply {
                    this.wear = 3.5
                    this.wearIndex = 1
                    this.wearPosition = WearPosition.FRONT_LEFT
                    this.wearType = WearType.TYRE
                    this.points = createMockPoints(this.wearType, this.wear)
                },
                WearProcedureMockEvent.COMPLETED
            )
        )
        add(
            WearMock(
                WearResult().apply {
                    this.wear = 1.2
                    this.wearIndex = 2
                    this.wearPosition = WearPosition.FRONT_LEFT
                    this.wearType = WearType.TYRE
                    this.points = createMockPoints(this.wearType, this.wear)
                },
                WearProcedureMockEvent.COMPLETED
            )
        )
        add(
            WearMock(
                WearResult().apply {
                    this.wear = 7.4
                    this.wearIndex = 3
                    this.wearPosition = WearPosition.FRONT_LEFT
                    this.wearType = WearType.TYRE
                    this.points = createMockPoints(this.wearType, this.wear)
                },
                WearProcedureMockEvent.COMPLETED
            )
        )
        add(
            WearMock(
                WearResult().apply {
                    this.wear = 4.0
                    this.wearIndex = 4
                    this.wearPosition = WearPosition.FRONT_LEFT
                    this.wearType = WearType.TYRE
                    this.points = createMockPoints(this.wearType, this.wear)
                },
                WearProcedureMockEvent.COMPLETED
            )
        )
    }

    /**
     * Builds a profile of 100 points at positions 0 to 99. A point inside the type's good band
     * reads 0.0 and every other point reads averageWear. For a disc with wear 0.5, positions 10 to
     * 90 (81 points) are 0.0, and the 19 points at 0–9 and 91–99 are 0.5. A tyre has two good
     * bands, 20–40 and 60–80, which leaves 58 points at its wear value.
     */
    private fun createMockPoints(wearType: WearType, averageWear: Double) =
        mutableListOf<Point>().apply {
            for (point in 0..99) {
                val goodWearChecking = if (wearType == WearType.DISC)
                    point in 10..90
                else
                    point in 20..40 || point in 60..80

                add(
                    Point(
                        position = point,
                        value = if (goodWearChecking)
                            0.0
                        else
                            averageWear
                    )
                )
            }
        }

    /**
     * Return a list of [WearMock] of specified size (max 5) created with predefined values.
     */
    fun getDefaultMockData(
        wearType: WearType,
        wearPosition: WearPosition,
        iterations: Int
    ): List<WearMock> {

        // Clamps the count to 1..5 because each pool holds exactly five entries, and subList
        // throws for an end index above the size. For example, 0 becomes 1 and 7 becomes 5.
        var finalListSize = iterations
        if (iterations < 1)
            finalListSize = 1
        else if (iterations > 5)
            finalListSize = 5

        // shuffled returns a new list that holds the same WearMock objects, so the writes below
        // reach the stored pool. With iterations 3, the result is three random entries whose
        // wearIndex becomes 0, 1 and 2.
        return (if (wearType == WearType.DISC)
            discWearMockData
        else
            tireWearMockData).shuffled().subList(0, finalListSize)
            .mapIndexed { index, wearMock ->
                wearMock.wearResult!!.wearPosition = wearPosition
                // The index follows the new random order, so the returned indices run from 0
                // upward without gaps.
                wearMock.wearResult!!.wearIndex = index
                return@mapIndexed wearMock
            }
    }
}
