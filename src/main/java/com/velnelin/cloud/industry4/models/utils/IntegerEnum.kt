/*
 * Supplies the integer that EnumByIntAdapter writes to and reads from JSON.
 */
package com.velnelin.cloud.industry4.models.utils

interface IntegerEnum {

    val value: Int

}
