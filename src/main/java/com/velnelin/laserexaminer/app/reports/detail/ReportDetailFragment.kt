/*
 * Shows one saved report's wear results on a four-corner vehicle diagram and plays a short
 * rotate-the-device hint. On each resume it reads the selected CompleteReport from the hosting
 * ReportsActivity's view model, writes the licence plate and passes the procedure type and wear
 * list to setupViews. setupViews first sets the alpha of every slot from the procedure type, then
 * colours, fills and fades in one slot per wear entry, using the get* lookups to turn a
 * WearPosition and a primary/second choice into a view. Views are hidden through alpha rather than
 * visibility, so hidden slots still take their layout space. Half a second after resume, a
 * one-shot Timer posts the orientation animation to the UI thread.
 */
package com.velnelin.laserexaminer.app.reports.detail

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.reports.ReportsActivity
import com.velnelin.laserexaminer.db.report.CompleteReport
import com.velnelin.laserexaminer.db.report.CompleteWear
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse.Status
import java.util.Timer
import java.util.TimerTask

/**
 * Every view is looked up by id on each call rather than cached, so all of these helpers need the
 * fragment's view to exist; requireView throws if it does not.
 */
class ReportDetailFragment : Fragment() {
    companion object {
        /**
         * Log tag built from the class's fully qualified name; it is nullable because
         * qualifiedName can be null.
         */
        val TAG: String? = ReportDetailFragment::class.qualifiedName
    }

    /**
     * Refreshed from the view model on every onResume, so a report selected while this fragment
     * was paused is picked up when it comes back.
     */
    private var report: CompleteReport? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_report_detail, container, false)
        // The back arrow delegates to the activity's back handling instead of popping the fragment
        // directly.
        view.findViewById<ImageView>(R.id.btn_back)
            .setOnClickListener { activity?.onBackPressed() }
        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The font is only applied while a context is attached; without one the button keeps its
        // layout typeface.
        context?.let {
            val button = requireView().findViewById<Button>(R.id.show_pdf_button)
            val face = ResourcesCompat.getFont(it, R.font.title_font)
            button.typeface = face
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        // Clears any fixed orientation request on the host activity so the screen follows the
        // device again while this report is shown.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Requires the host to be a ReportsActivity; this cast throws on any other host or when
        // detached, unlike the safe cast in the PDF listener below.
        val viewModel = (activity as ReportsActivity).viewModel
        report = viewModel.selectedReport
        // With no selected report the diagram keeps its layout defaults and the PDF button gets no
        // listener, but the orientation hint still runs.
        report?.let {

            requireView().findViewById<TextView>(R.id.report_detail_licence_tv).text = it.report.licencePlate
            setupViews(it.report.wearProcedureType, it.wearData)
            requireView().findViewById<Button>(R.id.show_pdf_button).setOnClickListener { _ ->
                (activity as? ReportsActivity)?.executePDFProcedure()
            }
        }
        // One-shot delay: after 500 ms the task posts the hint to the UI thread, since views may
        // only be animated there, and then cancels its own Timer so the timer thread can end.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // activity is null-checked here because the fragment may already be detached when
                // the delay fires.
                activity?.runOnUiThread {
                    animateDeviceOrientation()
                }
                timer.cancel()
            }
        }, 500)

    }


    /**
     * Sets slot visibility from the procedure, then draws each wear. Second slots appear only for
     * FAST_CHECK, tyre images for anything but DISC_BRAKE, disc images only for DISC_BRAKE, and
     * primary scores and connectors always start visible. Example: FAST_CHECK with four tyres and
     * two front discs shows tyres in the primary slots, the discs in the front second slots, and
     * hides both rear second slots.
     */
    private fun setupViews(wearProcedureType: WearProcedureType, completeWears: List<CompleteWear>) {
        requireView().findViewById<ConstraintLayout>(R.id.front_left_second_score).alpha =
            if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f
        requireView().findViewById<ImageView>(R.id.front_left_second_iv).alpha =
            if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f
        requireView().findViewById<View>(R.id.front_left_second_connector).alpha =
            if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f

        requireView().findViewById<ConstraintLayout>(R.id.front_right_second_score).alpha =
            if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f
        requireView().findViewById<ImageView>(R.id.front_right_second_iv).alpha =
            if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f
        requireView().findViewById<View>(R.id.front_right_second_connector).alpha =
            if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f

        requireView().findViewById<ConstraintLayout>(R.id.rear_left_second_score).alpha =
            if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f
        requireView().findViewById<ImageView>(R.id.rear_left_second_iv).alpha =
            if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f
        requireView().findViewById<View>(R.id.rear_left_second_connector).alpha =
            if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f

        requireView().findViewById<ConstraintLayout>(R.id.rear_right_second_score).alpha =
            if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f
        requireView().findViewById<ImageView>(R.id.rear_right_second_iv).alpha =
            if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f
        requireView().findViewById<View>(R.id.rear_right_second_connector).alpha =
            if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f



        requireView().findViewById<ImageView>(R.id.front_left_tyre_iv).alpha =
            if (wearProcedureType != WearProcedureType.DISC_BRAKE) 1.0f else 0.0f
        requireView().findViewById<ImageView>(R.id.front_right_tyre_iv).alpha =
            if (wearProcedureType != WearProcedureType.DISC_BRAKE) 1.0f else 0.0f
        requireView().findViewById<ImageView>(R.id.rear_left_tyre_iv).alpha =
            if (wearProcedureType != WearProcedureType.DISC_BRAKE) 1.0f else 0.0f
        requireView().findViewById<ImageView>(R.id.rear_right_tyre_iv).alpha =
            if (wearProcedureType != WearProcedureType.DISC_BRAKE) 1.0f else 0.0f

        requireView().findViewById<ImageView>(R.id.front_left_disc_iv).alpha =
            if (wearProcedureType == WearProcedureType.DISC_BRAKE) 1.0f else 0.0f
        requireView().findViewById<ImageView>(R.id.front_right_disc_iv).alpha =
            if (wearProcedureType == WearProcedureType.DISC_BRAKE) 1.0f else 0.0f
        requireView().findViewById<ImageView>(R.id.rear_left_disc_iv).alpha =
            if (wearProcedureType == WearProcedureType.DISC_BRAKE) 1.0f else 0.0f
        requireView().findViewById<ImageView>(R.id.rear_right_disc_iv).alpha =
            if (wearProcedureType == WearProcedureType.DISC_BRAKE) 1.0f else 0.0f
        requireView().findViewById<ConstraintLayout>(R.id.front_left_score).alpha = 1.0f
        requireView().findViewById<View>(R.id.front_left_connector).alpha = 1.0f
        requireView().findViewById<ConstraintLayout>(R.id.front_right_score).alpha = 1.0f
        requireView().findViewById<View>(R.id.front_right_connector).alpha = 1.0f
        requireView().findViewById<ConstraintLayout>(R.id.rear_left_score).alpha = 1.0f
        requireView().findViewById<View>(R.id.rear_left_connector).alpha = 1.0f
        requireView().findViewById<ConstraintLayout>(R.id.rear_right_score).alpha = 1.0f
        requireView().findViewById<View>(R.id.rear_right_connector).alpha = 1.0f
        // Without any rear disc measurement the rear brake views are hidden
        if (wearProcedureType != WearProcedureType.TYRE_TREAD && completeWears.none { it.reportWear.type == WearType.DISC && it.reportWear.position.isRear }) {
            // Reached when the procedure is not TYRE_TREAD and no wear entry is a DISC at a rear
            // position; the rear slots that would hold brake values are hidden.
            if (wearProcedureType == WearProcedureType.FAST_CHECK) {
                // In FAST_CHECK discs live in the second slots, so only those are hidden and the
                // rear tyre scores stay.
                requireView().findViewById<ImageView>(R.id.rear_left_second_iv).alpha = 0.0f
                requireView().findViewById<ConstraintLayout>(R.id.rear_left_second_score).alpha = 0.0f
                requireView().findViewById<View>(R.id.rear_left_second_connector).alpha = 0.0f

                requireView().findViewById<ImageView>(R.id.rear_right_second_iv).alpha = 0.0f
                requireView().findViewById<ConstraintLayout>(R.id.rear_right_second_score).alpha = 0.0f
                requireView().findViewById<View>(R.id.rear_right_second_connector).alpha = 0.0f
            } else {

                // For every other procedure that reaches here the rear primary slot would hold the
                // disc value, so its image, score and connector are all hidden.
                requireView().findViewById<ImageView>(R.id.rear_left_disc_iv).alpha = 0.0f
                requireView().findViewById<ConstraintLayout>(R.id.rear_left_score).alpha = 0.0f
                requireView().findViewById<View>(R.id.rear_left_connector).alpha = 0.0f

                requireView().findViewById<ImageView>(R.id.rear_right_disc_iv).alpha = 0.0f
                requireView().findViewById<ConstraintLayout>(R.id.rear_right_score).alpha = 0.0f
                requireView().findViewById<View>(R.id.rear_right_connector).alpha = 0.0f
            }

        } else {

            // A rear disc exists or the procedure is TYRE_TREAD; the rear second slots get the
            // same FAST_CHECK-based alpha as at the top of this method.
            requireView().findViewById<ImageView>(R.id.rear_left_second_iv).alpha =
                if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f
            requireView().findViewById<ConstraintLayout>(R.id.rear_left_second_score).alpha =
                if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f
            requireView().findViewById<View>(R.id.rear_left_second_connector).alpha =
                if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f

            requireView().findViewById<ImageView>(R.id.rear_right_second_iv).alpha =
                if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f
            requireView().findViewById<ConstraintLayout>(R.id.rear_right_second_score).alpha =
                if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f
            requireView().findViewById<View>(R.id.rear_right_second_connector).alpha =
                if (wearProcedureType == WearProcedureType.FAST_CHECK) 1.0f else 0.0f

        }
        // Each entry updates the slot chosen by its position and type; two entries for the same
        // slot leave the last one's image and text.
        completeWears.forEach {
            val wearType = it.reportWear.type
            val wearPosition = it.reportWear.position
            val wear = it.reportWear.wear
            val status = it.reportWear.status

            // Primary means the tyre/disc slot: used for tyres in any procedure and for everything
            // outside FAST_CHECK, so only non-tyre wears in FAST_CHECK go to the second slot.
            val imageView = if (wearType == WearType.TYRE || wearProcedureType != WearProcedureType.FAST_CHECK) {
                getImageView(wearType, wearPosition)
            } else {
                getSecondImageView(wearPosition)
            }
            val score = getScore(wearPosition, wearType == WearType.TYRE || wearProcedureType != WearProcedureType.FAST_CHECK)
            val scoreTv = getScoreText(wearPosition, wearType == WearType.TYRE || wearProcedureType != WearProcedureType.FAST_CHECK)
            val connector = getConnector(wearPosition, wearType == WearType.TYRE || wearProcedureType != WearProcedureType.FAST_CHECK)

            // Drawable picked from both status and type, e.g. DANGER on a DISC gives brake_red and
            // OK on a TYRE gives the green tyre outline.
            val colorId = when (status) {
                Status.OK -> if (wearType == WearType.TYRE) R.drawable.tire_silouett_white_green else R.drawable.brake_green
                Status.WARNING -> if (wearType == WearType.TYRE) R.drawable.tire_silouette_white_orange else R.drawable.brake_orange
                Status.DANGER -> if (wearType == WearType.TYRE) R.drawable.tire_silouette_white_red else R.drawable.brake_red
            }
            imageView.setImageResource(colorId)
            val scoreAnimation = AlphaAnimation(0.0f, 1.0f)
            val connectorAnimation = AlphaAnimation(0.0f, 1.0f)
            // The image reuses the score's animation object, so image, score box and text fade in
            // together from 250 ms to 550 ms.
            val imageAnimation = scoreAnimation

            scoreAnimation.duration = 300
            scoreAnimation.startOffset = 250

            // The connector fades in last, from 400 ms to 550 ms, and fillAfter keeps its final
            // transform once the animation ends.
            connectorAnimation.duration = 150
            connectorAnimation.startOffset = 400
            connectorAnimation.fillAfter = true

            scoreAnimation.interpolator = AccelerateInterpolator()
            connectorAnimation.interpolator = AccelerateInterpolator()

            score.startAnimation(scoreAnimation)
            scoreTv.startAnimation(scoreAnimation)
            // A view animation's alpha multiplies the view's own alpha, so the connector is set to
            // 0 before starting its animation and back to 1 afterwards.
            connector.alpha = 0.0f
            connector.startAnimation(connectorAnimation)
            imageView.startAnimation(imageAnimation)

            // Without fillAfter the score animation leaves no transform after it ends, so the
            // view's own alpha of 1 decides what stays on screen.
            score.alpha = 1.0f
            // One decimal in the default locale, e.g. a wear of 3.27 is shown as 3.3, or 3,3 where
            // the locale uses a decimal comma.
            scoreTv.text = String.format("%.1f", wear)

            connector.alpha = 1.0f

        }
    }

    /**
     * Picks the tyre image for TYRE and the disc image for any other wear type at the given
     * corner.
     */
    private fun getImageView(wearType: WearType, wearPosition: WearPosition): ImageView {
        return when (wearPosition) {
            WearPosition.FRONT_LEFT -> {
                if (wearType == WearType.TYRE) requireView().findViewById(R.id.front_left_tyre_iv)
                else requireView().findViewById(R.id.front_left_disc_iv)
            }
            WearPosition.FRONT_RIGHT -> {
                if (wearType == WearType.TYRE) requireView().findViewById(R.id.front_right_tyre_iv)
                else requireView().findViewById(R.id.front_right_disc_iv)
            }
            WearPosition.REAR_LEFT -> {
                if (wearType == WearType.TYRE) requireView().findViewById(R.id.rear_left_tyre_iv)
                else requireView().findViewById(R.id.rear_left_disc_iv)
            }
            WearPosition.REAR_RIGHT -> {
                if (wearType == WearType.TYRE) requireView().findViewById(R.id.rear_right_tyre_iv)
                else requireView().findViewById(R.id.rear_right_disc_iv)
            }
        }
    }

    /**
     * Used only for non-tyre wears in FAST_CHECK; the wear type is not needed because each corner
     * has a single second image.
     */
    private fun getSecondImageView(wearPosition: WearPosition): ImageView {
        return when (wearPosition) {
            WearPosition.FRONT_LEFT -> {
                requireView().findViewById(R.id.front_left_second_iv)
            }
            WearPosition.FRONT_RIGHT -> {
                requireView().findViewById(R.id.front_right_second_iv)
            }
            WearPosition.REAR_LEFT -> {
                requireView().findViewById(R.id.rear_left_second_iv)
            }
            WearPosition.REAR_RIGHT -> {
                requireView().findViewById(R.id.rear_right_second_iv)
            }
        }
    }

    /**
     * primary selects the tyre/disc score box for the corner, false its second score box; the same
     * flag drives getScoreText and getConnector so one wear always fills a matching set.
     */
    private fun getScore(wearPosition: WearPosition, primary: Boolean): View {
        return when (wearPosition) {
            WearPosition.FRONT_LEFT -> if (primary) requireView().findViewById(R.id.front_left_score) else requireView().findViewById(R.id.front_left_second_score)
            WearPosition.FRONT_RIGHT -> if (primary) requireView().findViewById(R.id.front_right_score) else requireView().findViewById(R.id.front_right_second_score)
            WearPosition.REAR_LEFT -> if (primary) requireView().findViewById(R.id.rear_left_score) else requireView().findViewById(R.id.rear_left_second_score)
            WearPosition.REAR_RIGHT -> if (primary) requireView().findViewById(R.id.rear_right_score) else requireView().findViewById(R.id.rear_right_second_score)
        }
    }

    /**
     * Returns the text view inside the score box chosen by the same position and primary flag as
     * getScore.
     */
    private fun getScoreText(wearPosition: WearPosition, primary: Boolean): TextView {
        return when (wearPosition) {
            WearPosition.FRONT_LEFT -> if (primary) requireView().findViewById(R.id.front_left_score_tv) else requireView().findViewById(R.id.front_left_second_score_tv)
            WearPosition.FRONT_RIGHT -> if (primary) requireView().findViewById(R.id.front_right_score_tv) else requireView().findViewById(R.id.front_right_second_score_tv)
            WearPosition.REAR_LEFT -> if (primary) requireView().findViewById(R.id.rear_left_score_tv) else requireView().findViewById(R.id.rear_left_second_score_tv)
            WearPosition.REAR_RIGHT -> if (primary) requireView().findViewById(R.id.rear_right_score_tv) else requireView().findViewById(R.id.rear_right_second_score_tv)
        }
    }

    /**
     * Returns the line joining the chosen score box to its image, picked the same way as getScore.
     */
    private fun getConnector(wearPosition: WearPosition, primary: Boolean): View {
        return when (wearPosition) {
            WearPosition.FRONT_LEFT -> if (primary) requireView().findViewById(R.id.front_left_connector) else requireView().findViewById(R.id.front_left_second_connector)
            WearPosition.FRONT_RIGHT -> if (primary) requireView().findViewById(R.id.front_right_connector) else requireView().findViewById(R.id.front_right_second_connector)
            WearPosition.REAR_LEFT -> if (primary) requireView().findViewById(R.id.rear_left_connector) else requireView().findViewById(R.id.rear_left_second_connector)
            WearPosition.REAR_RIGHT -> if (primary) requireView().findViewById(R.id.rear_right_connector) else requireView().findViewById(R.id.rear_right_second_connector)
        }
    }


    /**
     * Plays the rotate-device hint: the portrait device image rotates using the device_rotation
     * resource, then hands over to the rotate-screen icon. It reads views through the nullable
     * view, so it does nothing if the fragment's view is gone, but requireContext still needs the
     * fragment attached.
     */
    fun animateDeviceOrientation() {
        val deviceImage: ImageView? = view?.findViewById(R.id.device_portrait)
        val rotateScreen: ImageView? = view?.findViewById(R.id.rotate_screen_iv)
        if (deviceImage != null) {
            val rotateAnimation =
                RotateAnimation(0f, 90f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f)
            rotateAnimation.duration = 1000
            val translateAnimation = TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -((deviceImage.height - deviceImage.width) / 2.0).toFloat(),
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f
            )
            translateAnimation.duration = 1000
            // The animation that is actually started is the one loaded from resources.
            val animCompound = requireContext().let { AnimationUtils.loadAnimation(it, R.anim.device_rotation) }
            animCompound.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {

                }

                // When the motion finishes, the rotate-screen icon becomes fully opaque and the
                // device image is hidden, leaving only the icon.
                override fun onAnimationEnd(p0: Animation?) {
                    rotateScreen?.apply {
                        alpha = 1.0f
                    }
                    deviceImage.apply {
                        alpha = 0.0f
                    }
                }

                override fun onAnimationRepeat(p0: Animation?) {

                }

            })
            // Starting state of the hint: the icon is dimmed to a quarter while the device image
            // is fully shown, so each run of onResume restarts from the same look.
            rotateScreen?.alpha = 0.25f
            deviceImage.alpha = 1.0f
            deviceImage.startAnimation(animCompound)
        }


    }

}
