/*
 * Draws a four-corner car diagram that shows either disc or tire wear at each position, coloured
 * by status, with a note icon beside it. The constructor fixes the mode and the entries, and init
 * inflates the layout before wiring any view, because every lookup needs the inflated children.
 * Taps on a wear image or its note area send that entry's key to the delegate. The caller can
 * later refresh a single note icon through updateNoteStatus.
 */
package com.velnelin.laserexaminer.app.wearProcedure.notes

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse

/**
 * Entries are applied in map insertion order, so if two entries share a position, the later one
 * sets the image, listeners and icon for it.
 */
class CarNotes @JvmOverloads constructor(
    context: Context,
    private val delegate: CarNotesDelegate,
    private val isDisc: Boolean,
    private val notesElement: LinkedHashMap<WearEstimateReference, NoteElement>,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    init {
        // Passing this as root attaches the layout's children to this ConstraintLayout, which the
        // findViewById calls in setupViews rely on.
        LayoutInflater.from(context).inflate(R.layout.car_notes, this)
        setupViews()
    }

    private fun setupViews() {
        findViewById<TextView>(R.id.notes_title_tv).text = if (isDisc) {
            resources.getString(R.string.disc)
        } else {
            resources.getString(R.string.tire)
        }

        // In disc mode both right-side images are turned upside down before any image is set; the
        // rotation stays when the image resource changes.
        if (isDisc) {
            getWearImageView(WearPosition.FRONT_RIGHT).rotation = 180f
            getWearImageView(WearPosition.REAR_RIGHT).rotation = 180f
        }

        // Without any rear disc entry, the rear slots are hidden but keep their space
        val hasRearDisc =
            notesElement.entries.any { it.key.wearType == WearType.DISC && it.key.position.isRear }
        // Only disc mode hides these; in tire mode all four slots stay visible, even with no rear
        // entry.
        if (isDisc && !hasRearDisc) {
            getWearImageView(WearPosition.REAR_LEFT).visibility = View.INVISIBLE
            getNoteView(WearPosition.REAR_LEFT).visibility = View.INVISIBLE
            getWearImageView(WearPosition.REAR_RIGHT).visibility = View.INVISIBLE
            getNoteView(WearPosition.REAR_RIGHT).visibility = View.INVISIBLE
        }

        // A position with no entry keeps the layout's default image and gets no click listener.
        for (note in notesElement) {
            val status = note.value.status
            val isNoted = note.value.isNoted
            val wearImageView = getWearImageView(note.key.position)
            wearImageView.setImageResource(getWearResourceId(note.key.wearType, status))
            wearImageView.setOnClickListener { delegate.onElementClicked(note.key) }
            getNoteView(note.key.position).setOnClickListener { delegate.onElementClicked(note.key) }
            updateNoteStatus(note.key.position, isNoted)
        }
    }

    /**
     * Callers can use this after setup to switch one icon between filled (noted) and empty.
     */
    fun updateNoteStatus(wearPosition: WearPosition, isNoted: Boolean) {
        getNoteImageView(wearPosition).setImageResource(if (isNoted) R.drawable.note_icon_white else R.drawable.note_icon_white_empty)
    }

    /**
     * This lookup and the two below map each of the four positions to a fixed view id, searched on
     * every call.
     */
    private fun getWearImageView(wearPosition: WearPosition): ImageView = when (wearPosition) {
        WearPosition.FRONT_LEFT -> findViewById(R.id.front_left_iv)
        WearPosition.FRONT_RIGHT -> findViewById(R.id.front_right_iv)
        WearPosition.REAR_LEFT -> findViewById(R.id.rear_left_iv)
        WearPosition.REAR_RIGHT -> findViewById(R.id.rear_right_iv)
    }

    private fun setupNotesForFacom() {
        WearPosition.values().forEach { position ->
            getNoteView(position).also { noteView ->
                noteView.layoutParams = noteView.layoutParams.apply {
                    // Converts 60dp to pixels and rounds: with density 2.0 the result is 120.5,
                    // truncated to 120.
                    width = (60 * resources.displayMetrics.density + 0.5f).toInt()
                }
            }
        }
    }

    private fun getNoteView(wearPosition: WearPosition): View = when (wearPosition) {
        WearPosition.FRONT_LEFT -> findViewById(R.id.front_left_note_view)
        WearPosition.FRONT_RIGHT -> findViewById(R.id.front_right_note_view)
        WearPosition.REAR_LEFT -> findViewById(R.id.rear_left_note_view)
        WearPosition.REAR_RIGHT -> findViewById(R.id.rear_right_note_view)
    }

    private fun getNoteImageView(wearPosition: WearPosition): ImageView = when (wearPosition) {
        WearPosition.FRONT_LEFT -> findViewById(R.id.front_left_note_iv)
        WearPosition.FRONT_RIGHT -> findViewById(R.id.front_right_note_iv)
        WearPosition.REAR_LEFT -> findViewById(R.id.rear_left_note_iv)
        WearPosition.REAR_RIGHT -> findViewById(R.id.rear_right_note_iv)
    }

    /**
     * The status picks the colour and the type picks brake or tire art, so DISC with WARNING gives
     * brake_orange.
     */
    private fun getWearResourceId(wearType: WearType, status: FinalWearResponse.Status): Int =
        when (status) {
            FinalWearResponse.Status.OK -> if (wearType == WearType.DISC) R.drawable.brake_green else R.drawable.tire_silouett_white_green
            FinalWearResponse.Status.WARNING -> if (wearType == WearType.DISC) R.drawable.brake_orange else R.drawable.tire_silouette_white_orange
            FinalWearResponse.Status.DANGER -> if (wearType == WearType.DISC) R.drawable.brake_red else R.drawable.tire_silouette_white_red
        }
}
