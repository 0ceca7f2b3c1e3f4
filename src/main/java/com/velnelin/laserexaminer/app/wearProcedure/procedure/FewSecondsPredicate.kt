package com.velnelin.laserexaminer.app.wearProcedure.procedure

import io.reactivex.functions.Predicate

/**
 * Predicate that lets through only values lower than 30
 */
object FewSecondsPredicate : Predicate<Int> {
    /**
     * Strict bound: 29 passes, 30 and above are dropped, negatives pass.
     */
    override fun test(it: Int): Boolean =
        it < 30
}
