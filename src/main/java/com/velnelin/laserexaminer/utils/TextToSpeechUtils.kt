/*
 * Speaks a string or a string resource immediately, discarding anything already queued.
 */
package com.velnelin.laserexaminer.utils

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.annotation.StringRes

object TextToSpeechUtils {

    fun notify(context: Context, textToSpeech: TextToSpeech, @StringRes message: Int) {
        val text = context.getString(message)
        notify(textToSpeech, text)
    }

    fun notify(textToSpeech: TextToSpeech, text: String) {
        // The spoken text doubles as the utterance ID.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
    }
}
