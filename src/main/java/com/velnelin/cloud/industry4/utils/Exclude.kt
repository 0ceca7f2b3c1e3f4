/*
 * Marker annotation for fields, kept at runtime, carrying no values.
 */
package com.velnelin.cloud.industry4.utils

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Exclude
