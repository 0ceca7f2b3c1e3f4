package com.velnelin.laserexaminer.utils

import android.content.Context
import android.view.View

/**
 * True when the context's layout runs right to left.
 */
fun Context.isRTL(): Boolean =
    resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

@JvmName("isRTLOf")
fun isRTL(context: Context): Boolean = context.isRTL()

/**
 * Call form of String.replaceLeSubstrings for callers that pass the text.
 */
@JvmName("replaceLeSubstringsOf")
fun replaceLeSubstrings(text: String): String = text.replaceLeSubstrings()
