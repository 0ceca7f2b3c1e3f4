/*
 * Fills and strips indexed placeholder tokens in localized strings. Each token is a tag (_S, _P%,
 * _N or _U) followed by an optional index and a closing underscore, such as _S_ or _S1_. For
 * strings, the first value fills both _S_ and _S0_. For percentages and numbers, the first value
 * fills only the unnumbered token, and each later value fills only its own numbered token.
 */
package com.velnelin.laserexaminer.utils

import java.util.ArrayList

object PlaceholderUtils {

    private const val STRING_PLACE_HOLDER = "_S"
    private const val PERCENT_PLACE_HOLDER = "_P%"
    private const val NUMBER_PLACE_HOLDER = "_N"
    private const val UNDERLINE_PLACE_HOLDER = "_U"
    private const val CLOSE_PLACE_HOLDER = "_"

    fun formatLocalizeString(localizedString: String, vararg values: String): String {
    var finalString = localizedString
        values.forEachIndexed { index, element ->
            if (index == 0) {
                // For example, ("Hi _S_, _S1_", "Ann", "Bob") becomes "Hi Ann, _S1_" after value 0
                // and "Hi Ann, Bob" after value 1.
                finalString = finalString.replace("$STRING_PLACE_HOLDER$CLOSE_PLACE_HOLDER", element)
            }
            finalString = finalString.replace("$STRING_PLACE_HOLDER$index$CLOSE_PLACE_HOLDER", element)
        }
        return finalString
    }

    fun getUnderlineStrings(localizedString: String, size: Int): ArrayList<String> {
        val underlineStrings = arrayListOf<String>()
        for (i in 0 until size) {
            // Span i runs from marker 2i to marker 2i+1, and marker 0 is written _U_. For size 2,
            // the spans are _U_…_U1_ and _U2_…_U3_. The first occurrence of each marker is used,
            // and a span with a missing marker is skipped, so the list can be shorter than size.
            val startIndex = if (i == 0) "$UNDERLINE_PLACE_HOLDER$CLOSE_PLACE_HOLDER" else "$UNDERLINE_PLACE_HOLDER${i * 2}$CLOSE_PLACE_HOLDER"
            val endIndex = "$UNDERLINE_PLACE_HOLDER${i * 2 + 1}$CLOSE_PLACE_HOLDER"
            val start = localizedString.indexOf(startIndex)
            val end = localizedString.indexOf(endIndex)
            if (start >= 0 && end >= 0) {
                val underlined = localizedString.substring(start + startIndex.length, end)
            underlineStrings.add(underlined)
            }
        }
        return underlineStrings
    }

    fun removeUnderlineStrings(localizedString: String, size: Int): String {
    var finalString = localizedString
        // Removes markers _U_ and _U1_ through _U(2*size-1)_, the same markers that
        // getUnderlineStrings reads; _U1_ does not match inside _U10_.
        for (i in 0 until size*2) {
            finalString = if (i == 0) {
                finalString.replace("$UNDERLINE_PLACE_HOLDER$CLOSE_PLACE_HOLDER", "")
            } else {
                finalString.replace("$UNDERLINE_PLACE_HOLDER$i$CLOSE_PLACE_HOLDER", "")
            }
        }
        return finalString
    }

    fun formatLocalizePercent(localizedString: String, vararg values: Float): String {
    var finalString = localizedString
    values.forEachIndexed { index, elem ->
            finalString = if (index == 0) {
                // Floats use Kotlin's toString, so 12.5 becomes "12.5%"; a _P%0_ token is never
                // filled.
                finalString.replace("$PERCENT_PLACE_HOLDER$CLOSE_PLACE_HOLDER", elem.toString() + "%")
            } else {
                finalString.replace("$PERCENT_PLACE_HOLDER$index$CLOSE_PLACE_HOLDER", elem.toString() + "%")
            }
        }
        return finalString
    }

    fun formatLocalizeNumber(localizedString: String, vararg values: Int): String {
    var finalString = localizedString
    values.forEachIndexed { index, element ->
            finalString = if (index == 0) {
                // Integers are written without grouping, for example 1500 stays "1500".
                finalString.replace("$NUMBER_PLACE_HOLDER$CLOSE_PLACE_HOLDER", element.toString())
            } else {
                finalString.replace("$NUMBER_PLACE_HOLDER$index$CLOSE_PLACE_HOLDER", element.toString())
            }
        }
        return finalString
    }
}
