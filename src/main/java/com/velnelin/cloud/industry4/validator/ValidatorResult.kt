/*
 * Pairs an argument with a success flag and a status; map sends the argument to onSuccess or the
 * status to onFailure.
 */
package com.velnelin.cloud.industry4.validator

import androidx.core.util.Consumer

class ValidatorResult<T, R>(private val argument: T, private val succeeded: Boolean, private val result: R) {
    val success: Boolean
        get() = succeeded

    fun map(onSuccess: Consumer<T>, onFailure: Consumer<R>? = null) {
        if (succeeded) {
            onSuccess.accept(argument)
        } else {
            // With no onFailure given, a failure is ignored.
            onFailure?.accept(result)
        }
    }
}
