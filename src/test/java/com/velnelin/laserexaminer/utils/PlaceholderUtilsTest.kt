/*
 * Checks PlaceholderUtils: _S_ and _S0_ both take the first argument and _S1_ the second, and text
 * inside paired _U tokens is listed or kept with the pair removed, while a lone _U4_ stays.
 */
package com.velnelin.laserexaminer.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaceholderUtilsTest {

    @Test
    fun stringTokens_firstValueFillsBothForms() {
        assertEquals("Hi A, B and A", PlaceholderUtils.formatLocalizeString("Hi _S_, _S1_ and _S0_", "A", "B"))
    }

    @Test
    fun underlineTokens_pairsAreFoundAndStripped() {
        val text = "_U_x_U1_ and _U2_z_U3_ _U4_open"
        assertEquals(listOf("x", "z"), PlaceholderUtils.getUnderlineStrings(text, 3))
        assertEquals("x and z _U4_open", PlaceholderUtils.removeUnderlineStrings(text, 2))
    }
}
