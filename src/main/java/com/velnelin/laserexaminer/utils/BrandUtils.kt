/*
 * Round-trips styled text through HTML so substitutions can run on the markup. replaceLeSubstrings
 * returns its input unchanged, and the receiver must be a Spanned.
 */
package com.velnelin.laserexaminer.utils

import android.text.Spanned

import androidx.core.text.HtmlCompat

fun CharSequence.replaceLeSubStrings(): CharSequence {
    val html = HtmlCompat.toHtml(this as Spanned, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
    val replaced = html.replaceLeSubstrings()
    return HtmlCompat.fromHtml(replaced, HtmlCompat.FROM_HTML_MODE_LEGACY)
}

fun String.replaceLeSubstrings(): String {
    return this
}
