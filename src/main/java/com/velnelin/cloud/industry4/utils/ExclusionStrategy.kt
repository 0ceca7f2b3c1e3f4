package com.velnelin.cloud.industry4.utils

import com.google.gson.FieldAttributes

/**
 * Gson exclusion strategy that skips the fields marked with [Exclude].
 */
class ExclusionStrategy : com.google.gson.ExclusionStrategy {

    override fun shouldSkipField(f: FieldAttributes): Boolean = f.getAnnotation(Exclude::class.java) != null

    override fun shouldSkipClass(clazz: Class<*>): Boolean = false
}
