/*
 * Resolves a bundled HTML asset URL for a document in the given locale. Only LICENSE looks up
 * files, so PRIVACY always gets null.
 */
package com.velnelin.laserexaminer.utils

import android.content.Context

import java.util.Locale

enum class LaserExaminerDocument {

    LICENSE,
    PRIVACY;

    fun getPath(context: Context, locale: Locale): String? {
        var path: String? = null
        if (this == LICENSE) {
            val files = context.assets.list(PRIVACY_DIRECTORY)
            val language = "${locale.language}-${locale.country}"
            // Tries an exact language-country match first; for example, locale de_AT looks for
            // License_de-AT.html.
            val bestFile = files?.firstOrNull { it == "License_$language.html" }

            when {
                bestFile != null -> path = "file:///android_asset/$PRIVACY_DIRECTORY/$bestFile"
                else -> {
                    // Falls back to any license file for the same language, then to
                    // License_en-GB.html. If none exists, or the asset directory cannot be listed,
                    // the path stays null.
                    val possible = files?.firstOrNull { it.startsWith("License_${locale.language}") && it.endsWith(".html") }
                    path = when (possible == null) {
                        true -> {
                            val possibleAgain = files?.firstOrNull { it == "License_en-GB.html" }
                            possibleAgain?.let {
                                "file:///android_asset/$PRIVACY_DIRECTORY/$it"
                            }
                        }
                        else -> "file:///android_asset/$PRIVACY_DIRECTORY/$possible"
                    }
                }
            }
        }
        return path
    }

    companion object {

        private const val PRIVACY_DIRECTORY = "privacy"
    }
}
