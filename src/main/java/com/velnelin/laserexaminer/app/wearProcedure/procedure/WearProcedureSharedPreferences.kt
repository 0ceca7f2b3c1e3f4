/*
 * Keeps one-time tutorial flags and a voice feedback switch as booleans in the app's default
 * SharedPreferences. Every getter and setter goes through checkFlag and setFlag, which open the
 * preferences from the given Context on each call, so nothing is cached here. Tutorial flags read
 * false until marked, and these methods only ever set them to true.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.content.Context

import androidx.preference.PreferenceManager

object WearProcedureSharedPreferences {

    private const val REAR_BRAKES_TUTORIAL_KEY = "rear_brakes_tutorial_key"
    private const val START_PROCEDURE_TUTORIAL_KEY = "start_procedure_tutorial_key"
    private const val PROCEDURE_COMPLETED_TUTORIAL_KEY = "procedure_completed_tutorial_key"
    private const val NOTES_TUTORIAL_KEY = "notes_tutorial_key"

    private const val VOICE_FEEDBACK_ENABLED_KEY = "voice_feedback_key"

    fun wasProcedureCompletedTutorialPresented(context: Context): Boolean {
        return checkFlag(context, PROCEDURE_COMPLETED_TUTORIAL_KEY, false)
    }

    /**
     * Marking this tutorial also marks the notes tutorial, so wasNotesTutorialPresented returns
     * true afterwards even if the notes tutorial was never marked directly.
     */
    fun setProcedureCompletedTutorialPresented(context: Context) {
        setFlag(context, PROCEDURE_COMPLETED_TUTORIAL_KEY, true)
        setNotesTutorialPresented(context)
    }

    fun wasStartProcedureTutorialPresented(context: Context): Boolean {
        return checkFlag(context, START_PROCEDURE_TUTORIAL_KEY, false)
    }

    fun setStartProcedureTutorialPresented(context: Context) {
        setFlag(context, START_PROCEDURE_TUTORIAL_KEY, true)
    }

    fun wasRearBrakesTutorialPresented(context: Context): Boolean {
        return checkFlag(context, REAR_BRAKES_TUTORIAL_KEY, false)
    }

    fun setRearBrakesTutorialPresented(context: Context) {
        setFlag(context, REAR_BRAKES_TUTORIAL_KEY, true)
    }

    fun wasNotesTutorialPresented(context: Context): Boolean {
        return checkFlag(context, NOTES_TUTORIAL_KEY, false)
    }

    fun setNotesTutorialPresented(context: Context) {
        setFlag(context, NOTES_TUTORIAL_KEY, true)
    }

    /**
     * The default is true, so voice feedback reads as enabled until setVoiceFeedbackFlag stores
     * false.
     */
    fun isVoiceFeedbackEnabled(context: Context): Boolean {
        return checkFlag(context, VOICE_FEEDBACK_ENABLED_KEY, true)
    }

    fun setVoiceFeedbackFlag(context: Context, isEnabled: Boolean) {
        setFlag(context, VOICE_FEEDBACK_ENABLED_KEY, isEnabled)
    }

    private fun checkFlag(context: Context, key: String, defaultValue: Boolean): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key yields defaultValue; for example, a tutorial that was never marked reads
        // false.
        return if(prefs.contains(key)) {
            prefs.getBoolean(key, defaultValue)
        } else defaultValue
    }

    private fun setFlag(context: Context, key: String, value: Boolean) {
        with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
            putBoolean(key, value)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following checkFlag sees the new value.
            apply()
        }
    }
}
