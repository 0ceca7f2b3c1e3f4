/*
 * Generic contract for checking an argument of type T, reporting a status of type R.
 */
package com.velnelin.cloud.industry4.validator

interface IValidator<T, R> {
    fun validate(argument: T): ValidatorResult<T, R>
}
