/*
 * Drives every visual element of the wear-measurement screen: the tyre, disc, second-disc, score
 * and connector views at each of the four wheel corners, plus the status line, buttons, tutorials
 * and battery icon. setupViews hides everything first. resetToDisk or resetToTyre then shows
 * dimmed silhouettes. During a measurement, waitForWear makes one element blink and wearCompleted
 * colours it by status and shows its score. procedureCompleted shows all results, and
 * highlightSelectedView dims the others when one result is picked. The AnimatorSet in animatorSet
 * and the stopAnimation flag are shared by the arrow rotation, the blink and the change-sense
 * sequence; stopAnimations cancels all three.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.util.Log
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.utils.replaceLeSubstrings
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

/**
 * Looks up every view in the constructor, so the given root view must already be inflated with all
 * of these ids. It registers itself as the queue's completion listener so that onCompleted runs
 * when a tutorial sequence ends.
 */
class WearProcedureViewExtension(
    internal val fragment: WearProcedureFragment,
    view: View
) : ShowCaseViewQueue.Listener {

    companion object {
        /**
         * Log tag used by every Log.v call in this class.
         */
        private val TAG = WearProcedureViewExtension::class.qualifiedName
    }

    private val frontLeftTyre: ImageView =
        view.findViewById(R.id.front_left_tyre_iv)
    private val frontRightTyre: ImageView =
        view.findViewById(R.id.front_right_tyre_iv)
    private val rearLeftTyre: ImageView =
        view.findViewById(R.id.rear_left_tyre_iv)
    private val rearRightTyre: ImageView =
        view.findViewById(R.id.rear_right_tyre_iv)

    private val frontLeftDisc: ImageView =
        view.findViewById(R.id.front_left_disc_iv)
    private val frontRightDisc: ImageView =
        view.findViewById(R.id.front_right_disc_iv)
    private val rearLeftDisc: ImageView =
        view.findViewById(R.id.rear_left_disc_iv)
    private val rearRightDisc: ImageView =
        view.findViewById(R.id.rear_right_disc_iv)

    /**
     * Second disc slots: in a fast check the disc of each corner is drawn here, because the tyre
     * occupies the primary slot of that corner.
     */
    private val secondFrontLeftDisc: ImageView =
        view.findViewById(R.id.front_left_second_iv)
    private val secondFrontRightDisc: ImageView =
        view.findViewById(R.id.front_right_second_iv)
    private val secondRearLeftDisc: ImageView =
        view.findViewById(R.id.rear_left_second_iv)
    private val secondRearRightDisc: ImageView =
        view.findViewById(R.id.rear_right_second_iv)

    /**
     * Score containers. Their alpha, not their visibility, decides whether a result is shown.
     */
    private val frontLeftScore: View =
        view.findViewById(R.id.front_left_score)
    private val frontRightScore: View =
        view.findViewById(R.id.front_right_score)
    private val rearLeftScore: View =
        view.findViewById(R.id.rear_left_score)
    private val rearRightScore: View =
        view.findViewById(R.id.rear_right_score)

    private val frontLeftScoreTv: TextView =
        view.findViewById(R.id.front_left_score_tv)
    private val frontRightScoreTv: TextView =
        view.findViewById(R.id.front_right_score_tv)
    private val rearLeftScoreTv: TextView =
        view.findViewById(R.id.rear_left_score_tv)
    private val rearRightScoreTv: TextView =
        view.findViewById(R.id.rear_right_score_tv)

    /**
     * Score slots paired with the second disc views; they hold fast-check disc results.
     */
    private val frontLeftSecondScore: View =
        view.findViewById(R.id.front_left_second_score)
    private val frontRightSecondScore: View =
        view.findViewById(R.id.front_right_second_score)
    private val rearLeftSecondScore: View =
        view.findViewById(R.id.rear_left_second_score)
    private val rearRightSecondScore: View =
        view.findViewById(R.id.rear_right_second_score)

    private val frontLeftSecondScoreTv: TextView =
        view.findViewById(R.id.front_left_second_score_tv)
    private val frontRightSecondScoreTv: TextView =
        view.findViewById(R.id.front_right_second_score_tv)
    private val rearLeftSecondScoreTv: TextView =
        view.findViewById(R.id.rear_left_second_score_tv)
    private val rearRightSecondScoreTv: TextView =
        view.findViewById(R.id.rear_right_second_score_tv)

    /**
     * Connectors drawn between an element and its score; they are shown or hidden only through
     * alpha.
     */
    private val frontLeftConnector: View =
        view.findViewById(R.id.front_left_connector)
    private val frontRightConnector: View =
        view.findViewById(R.id.front_right_connector)
    private val rearLeftConnector: View =
        view.findViewById(R.id.rear_left_connector)
    private val rearRightConnector: View =
        view.findViewById(R.id.rear_right_connector)

    private val frontLeftSecondConnector: View =
        view.findViewById(R.id.front_left_second_connector)
    private val frontRightSecondConnector: View =
        view.findViewById(R.id.front_right_second_connector)
    private val rearLeftSecondConnector: View =
        view.findViewById(R.id.rear_left_second_connector)
    private val rearRightSecondConnector: View =
        view.findViewById(R.id.rear_right_second_connector)

    private val procedureTitleTv: TextView =
        view.findViewById(R.id.procedure_title_tv)

    private val procedureTitleIv: ImageView =
        view.findViewById(R.id.procedure_title_iv)

    private val procedureLogTv: TextView =
        view.findViewById(R.id.procedure_log_tv)

    private val procedureLogIv: ImageView =
        view.findViewById(R.id.procedure_log_iv)

    private val photoIterationsTv: TextView =
        view.findViewById(R.id.multiple_checks_progress_tv)

    private val rearBrakesButton: Button =
        view.findViewById(R.id.rear_brakes_button)

    private val changeSenseImageView: ImageView =
        view.findViewById(R.id.change_sense_iv)

    private val changeSenseView: View = view.findViewById(R.id.change_sense)
    private val voiceFeedbackView: View = view.findViewById(R.id.voice_feedback)
    private val voiceFeedbackImageView: ImageView = view.findViewById(R.id.voice_feedback_iv)
    private val voiceFeedbackTextView: TextView = view.findViewById(R.id.voice_feedback_tv)

    private val endButtonsView: View = view.findViewById(R.id.end_buttons_view)
    private val endProcedureButton: Button = view.findViewById(R.id.end_procedure_button)
    private val notesButton: ImageButton = view.findViewById(R.id.notes_button)
    internal val questionButton: ImageView = view.findViewById(R.id.question_button)

    private val batteryImageView: ImageView = view.findViewById(R.id.battery_iv)
    private val chargeImageView: ImageView = view.findViewById(R.id.charge_iv)

    /**
     * Guards the show*Tutorial methods against starting a second sequence while one is running. It
     * can be set from within the module, not only here.
     */
    var tutorialInProgress = false
        internal set

    /**
     * True only while the animation started by animateDeviceOrientation runs; that animation's end
     * listener clears it.
     */
    var deviceOrientationInProgress = false
        private set

    /**
     * Cooperative stop flag. The blink listeners in waitForWear and the end listener in
     * rotateChangeSense read it. stopAnimations sets it to true, and it is reset to false just
     * before a new animation starts.
     */
    private var stopAnimation = false

    /**
     * Tyres have a single slot per corner, so isPrimary only matters for discs. For example,
     * (DISC, REAR_LEFT, false) returns secondRearLeftDisc, while (TYRE, REAR_LEFT, false) still
     * returns rearLeftTyre.
     */
    private fun getImageView(
        wearType: WearType,
        wearPosition: WearPosition,
        isPrimary: Boolean = true
    ): ImageView {
        return when (wearPosition) {
            WearPosition.FRONT_LEFT -> if (wearType == WearType.TYRE) frontLeftTyre else {
                if (isPrimary) frontLeftDisc else secondFrontLeftDisc
            }
            WearPosition.FRONT_RIGHT -> if (wearType == WearType.TYRE) frontRightTyre else {
                if (isPrimary) frontRightDisc else secondFrontRightDisc
            }
            WearPosition.REAR_LEFT -> if (wearType == WearType.TYRE) rearLeftTyre else {
                if (isPrimary) rearLeftDisc else secondRearLeftDisc
            }
            WearPosition.REAR_RIGHT -> if (wearType == WearType.TYRE) rearRightTyre else {
                if (isPrimary) rearRightDisc else secondRearRightDisc
            }
        }
    }

    /**
     * The score slot depends only on the position and the slot, not on the wear type: tyre and
     * primary-disc results share the primary score view.
     */
    private fun getScore(wearPosition: WearPosition, isPrimary: Boolean): View {
        return when (wearPosition) {
            WearPosition.FRONT_LEFT -> if (isPrimary) frontLeftScore else frontLeftSecondScore
            WearPosition.FRONT_RIGHT -> if (isPrimary) frontRightScore else frontRightSecondScore
            WearPosition.REAR_LEFT -> if (isPrimary) rearLeftScore else rearLeftSecondScore
            WearPosition.REAR_RIGHT -> if (isPrimary) rearRightScore else rearRightSecondScore
        }
    }

    private fun getScoreText(wearPosition: WearPosition, isPrimary: Boolean): TextView {
        return when (wearPosition) {
            WearPosition.FRONT_LEFT -> if (isPrimary) frontLeftScoreTv else frontLeftSecondScoreTv
            WearPosition.FRONT_RIGHT -> if (isPrimary) frontRightScoreTv else frontRightSecondScoreTv
            WearPosition.REAR_LEFT -> if (isPrimary) rearLeftScoreTv else rearLeftSecondScoreTv
            WearPosition.REAR_RIGHT -> if (isPrimary) rearRightScoreTv else rearRightSecondScoreTv
        }
    }

    private fun getConnector(wearPosition: WearPosition, isPrimary: Boolean): View {
        return when (wearPosition) {
            WearPosition.FRONT_LEFT -> if (isPrimary) frontLeftConnector else frontLeftSecondConnector
            WearPosition.FRONT_RIGHT -> if (isPrimary) frontRightConnector else frontRightSecondConnector
            WearPosition.REAR_LEFT -> if (isPrimary) rearLeftConnector else rearLeftSecondConnector
            WearPosition.REAR_RIGHT -> if (isPrimary) rearRightConnector else rearRightSecondConnector
        }
    }

    /**
     * Dims a view to a quarter of its opacity only if it is currently showing (alpha above zero),
     * so elements that are already hidden stay hidden. With animate set, the change is done
     * through ViewPropertyAnimator.
     */
    private fun partiallyHide(view: View, animate: Boolean) {
        if (view.alpha > 0.0f) {
            if (animate)
                view.animate().alpha(0.25f)
            else
                view.alpha = 0.25f
        }
    }

    /**
     * Puts the screen into its initial state for the given procedure. It sets the title and icon,
     * makes all 28 corner views fully transparent, clears the status line and hides the battery,
     * buttons and tutorial button. It also disables taps on the wear views until results exist.
     */
    fun setupViews(wearProcedureType: WearProcedureType) {
        Log.v(TAG, "setupViews $wearProcedureType")

        when (wearProcedureType) {
            WearProcedureType.FAST_CHECK -> {
                procedureTitleTv.text = fragment.getString(R.string.fast_check_title)
                procedureTitleIv.setImageResource(R.drawable.fast_check_colored)
            }
            WearProcedureType.DISC_BRAKE -> {
                procedureTitleTv.text = fragment.getString(R.string.disc)
                procedureTitleIv.setImageResource(R.drawable.brake_title_icon_blue)
            }
            WearProcedureType.TYRE_TREAD -> {
                procedureTitleTv.text = fragment.getString(R.string.tire)
                procedureTitleIv.setImageResource(R.drawable.tire_title_blue)
            }
        }

        // Alpha, not visibility, marks a slot as hidden. partiallyHide and highlightSelectedView
        // depend on alpha being exactly zero for views that must stay invisible.
        frontLeftTyre.alpha = 0.0f
        frontLeftDisc.alpha = 0.0f
        frontLeftScore.alpha = 0.0f
        secondFrontLeftDisc.alpha = 0.0f
        frontLeftSecondScore.alpha = 0.0f
        frontLeftConnector.alpha = 0.0f
        frontLeftSecondConnector.alpha = 0.0f

        frontRightTyre.alpha = 0.0f
        frontRightDisc.alpha = 0.0f
        frontRightScore.alpha = 0.0f
        secondFrontRightDisc.alpha = 0.0f
        frontRightSecondScore.alpha = 0.0f
        frontRightConnector.alpha = 0.0f
        frontRightSecondConnector.alpha = 0.0f

        rearLeftTyre.alpha = 0.0f
        rearLeftDisc.alpha = 0.0f
        rearLeftScore.alpha = 0.0f
        secondRearLeftDisc.alpha = 0.0f
        rearLeftSecondScore.alpha = 0.0f
        rearLeftConnector.alpha = 0.0f
        rearLeftSecondConnector.alpha = 0.0f

        rearRightTyre.alpha = 0.0f
        rearRightDisc.alpha = 0.0f
        rearRightScore.alpha = 0.0f
        secondRearRightDisc.alpha = 0.0f
        rearRightSecondScore.alpha = 0.0f
        rearRightConnector.alpha = 0.0f
        rearRightSecondConnector.alpha = 0.0f

        procedureLogTv.text = ""
        procedureLogIv.alpha = 0.0f

        batteryImageView.visibility = View.INVISIBLE
        chargeImageView.visibility = View.INVISIBLE

        rearBrakesButton.visibility = View.GONE
        changeSenseView.visibility = View.INVISIBLE

        voiceFeedbackView.visibility = View.INVISIBLE

        endButtonsView.visibility = View.INVISIBLE

        // The context is null when the fragment is detached; in that case the two buttons keep
        // their default typeface.
        fragment.context?.let {
            val typeface = ResourcesCompat.getFont(it, R.font.title_font)
            endProcedureButton.typeface = typeface
            rearBrakesButton.typeface = typeface
        }

        // The question button stays hidden until procedureCompleted shows it again.
        setTutorialEnabled(false)
        enableWearViewsInteraction(false)
    }

    /**
     * Shows the scan message with the device name inserted into the string resource, and a
     * Bluetooth icon.
     */
    fun isScanning(deviceName: String) {
        Log.v(TAG, "isScanning $deviceName")

        procedureLogTv.text =
            String.format(fragment.getString(R.string.looking_for_laser_examiner), deviceName)

        procedureLogIv.setImageResource(R.drawable.bluetooth_icon)
        // The same image view serves as the arrow that readyForPhoto rotates, so the rotation is
        // reset here; otherwise the Bluetooth icon would appear tilted.
        procedureLogIv.rotation = 0.0f
        procedureLogIv.alpha = 1.0f
    }

    fun bluetoothOff() {
        Log.v(TAG, "bluetoothOff")

        procedureLogTv.text = fragment.getString(R.string.bluetooth_not_enabled)

        procedureLogIv.setImageResource(R.drawable.bluetooth_icon)
        procedureLogIv.rotation = 0.0f
        procedureLogIv.alpha = 1.0f
    }

    fun bluetoothOn() {
        Log.v(TAG, "bluetoothOn")

        procedureLogTv.text = fragment.getString(R.string.bluetooth_enabled)

        procedureLogIv.setImageResource(R.drawable.bluetooth_icon)
        procedureLogIv.rotation = 0.0f
        procedureLogIv.alpha = 1.0f
    }

    /**
     * The message template is passed through replaceLeSubstrings before the device name is
     * formatted into it.
     */
    fun isConnectingToDevice(deviceName: String) {
        Log.v(TAG, "isConnectingToDevice $deviceName")

        procedureLogTv.text =
            String.format(fragment.getString(R.string.connecting_to_device).replaceLeSubstrings(), deviceName)

        procedureLogIv.setImageResource(R.drawable.bluetooth_icon)
        procedureLogIv.rotation = 0.0f
        procedureLogIv.alpha = 1.0f
    }

    fun connectedToDevice(deviceName: String) {
        Log.v(TAG, "connectedToDevice $deviceName")

        procedureLogTv.text =
            String.format(fragment.getString(R.string.connected_to_device).replaceLeSubstrings(), deviceName)

        procedureLogIv.setImageResource(R.drawable.bluetooth_icon)
        procedureLogIv.rotation = 0.0f
        procedureLogIv.alpha = 1.0f
    }

    /**
     * Cancels running animators, then shows the four primary discs as dimmed silhouettes (alpha
     * 0.27) and hides everything else. At the end, enableRearBrakes overrides the two rear discs:
     * with enableRearBrakes false they drop to 0.05.
     */
    fun resetToDisk(enableRearBrakes: Boolean = true) {
        Log.v(TAG, "resetToDisk $enableRearBrakes")

        stopAnimations()
        animatorSet = AnimatorSet()

        // Hides the multi-check counter left over from a previous procedure.
        photoIterationsTv.alpha = 0.0f

        frontLeftDisc.setImageResource(R.drawable.brake)
        frontLeftDisc.alpha = 0.27f
        frontLeftTyre.alpha = 0.0f
        frontLeftScore.alpha = 0.0f
        secondFrontLeftDisc.alpha = 0.0f
        frontLeftSecondScore.alpha = 0.0f
        frontLeftConnector.alpha = 0.0f
        frontLeftSecondConnector.alpha = 0.0f

        frontRightDisc.setImageResource(R.drawable.brake)
        frontRightDisc.alpha = 0.27f
        frontRightTyre.alpha = 0.0f
        frontRightScore.alpha = 0.0f
        secondFrontRightDisc.alpha = 0.0f
        frontRightSecondScore.alpha = 0.0f
        frontRightConnector.alpha = 0.0f
        frontRightSecondConnector.alpha = 0.0f

        rearLeftDisc.setImageResource(R.drawable.brake)
        rearLeftDisc.alpha = 0.27f
        rearLeftTyre.alpha = 0.0f
        rearLeftScore.alpha = 0.0f
        secondRearLeftDisc.alpha = 0.0f
        rearLeftSecondScore.alpha = 0.0f
        rearLeftConnector.alpha = 0.0f
        rearLeftSecondConnector.alpha = 0.0f

        rearRightDisc.setImageResource(R.drawable.brake)
        rearRightDisc.alpha = 0.27f
        rearRightTyre.alpha = 0.0f
        rearRightScore.alpha = 0.0f
        secondRearRightDisc.alpha = 0.0f
        rearRightSecondScore.alpha = 0.0f
        rearRightConnector.alpha = 0.0f
        rearRightSecondConnector.alpha = 0.0f

        // The arrow icon is loaded but kept invisible at rotation 0, so the first readyForPhoto
        // turns it from a known angle.
        procedureLogIv.setImageResource(R.drawable.arrow_circle)
        procedureLogIv.rotation = 0.0f
        procedureLogIv.alpha = 0.0f

        resetProcedureLogText()

        enableRearBrakes(enableRearBrakes, false)
    }

    /**
     * Tyre counterpart of resetToDisk: the four tyres are dimmed to 0.27 and all disc, score and
     * connector views are hidden. Unlike resetToDisk, it leaves the status text unchanged and
     * makes the rear-brakes button INVISIBLE rather than GONE.
     */
    fun resetToTyre() {
        Log.v(TAG, "resetToTyre")

        stopAnimations()

        photoIterationsTv.alpha = 0.0f

        frontLeftTyre.setImageResource(R.drawable.tire_silouett)
        frontLeftTyre.alpha = 0.27f
        frontLeftDisc.alpha = 0.0f
        frontLeftScore.alpha = 0.0f
        secondFrontLeftDisc.alpha = 0.0f
        frontLeftSecondScore.alpha = 0.0f
        frontLeftConnector.alpha = 0.0f
        frontLeftSecondConnector.alpha = 0.0f

        frontRightTyre.setImageResource(R.drawable.tire_silouett)
        frontRightTyre.alpha = 0.27f
        frontRightDisc.alpha = 0.0f
        frontRightScore.alpha = 0.0f
        secondFrontRightDisc.alpha = 0.0f
        frontRightSecondScore.alpha = 0.0f
        frontRightConnector.alpha = 0.0f
        frontRightSecondConnector.alpha = 0.0f

        rearLeftTyre.setImageResource(R.drawable.tire_silouett)
        rearLeftTyre.alpha = 0.27f
        rearLeftDisc.alpha = 0.0f
        rearLeftScore.alpha = 0.0f
        secondRearLeftDisc.alpha = 0.0f
        rearLeftSecondScore.alpha = 0.0f
        rearLeftConnector.alpha = 0.0f
        rearLeftSecondConnector.alpha = 0.0f

        rearRightTyre.setImageResource(R.drawable.tire_silouett)
        rearRightTyre.alpha = 0.27f
        rearRightDisc.alpha = 0.0f
        rearRightScore.alpha = 0.0f
        secondRearRightDisc.alpha = 0.0f
        rearRightSecondScore.alpha = 0.0f
        rearRightConnector.alpha = 0.0f
        rearRightSecondConnector.alpha = 0.0f

        procedureLogIv.setImageResource(R.drawable.arrow_circle)
        procedureLogIv.rotation = 0.0f
        procedureLogIv.alpha = 0.0f

        rearBrakesButton.visibility = View.INVISIBLE
    }

    /**
     * Stops any blink or animator on the chosen slot and shows its plain, uncoloured silhouette at
     * full opacity. The log message prints wearType twice and omits isPrimary's value.
     */
    fun setDefaultState(wearType: WearType, position: WearPosition, isPrimary: Boolean = true) {
        Log.v(TAG, "setDefaultState $wearType $wearType isPrimary $position")

        val imageView = getImageView(wearType, position, isPrimary)
        imageView.setImageResource(if (wearType == WearType.DISC) R.drawable.brake else R.drawable.tire_silouett)

        // Raising the flag makes the blink listeners in waitForWear cancel both fades at their
        // next repeat, in case the view animation is still attached.
        stopAnimation = true
        stopAnimations(imageView)

        imageView.alpha = 1.0f
    }

    fun resetProcedureLogText() {
        Log.v(TAG, "resetProcedureLogText")

        procedureLogTv.text = ""
    }

    fun resetProcedureImageView() {
        Log.v(TAG, "resetProcedureImageView")

        procedureLogIv.alpha = 0.0f
    }

    fun setupProcedure() {
        Log.v(TAG, "setupProcedure")

        procedureLogTv.text = fragment.getString(R.string.procedure_setup)
        procedureLogIv.alpha = 0.0f
    }

    /**
     * Shared by rotateArrow and rotateChangeSense. stopAnimations cancels it and swaps in an empty
     * set, so code must not hold on to an old instance.
     */
    private var animatorSet = AnimatorSet()

    /**
     * An ObjectAnimator given only an end value starts from the view's current rotation. The turn
     * lasts 1000 ms and runs in the shared set, so stopAnimations can cancel it.
     */
    private fun rotateArrow(to: Float) {
        val animator = ObjectAnimator.ofFloat(procedureLogIv, "rotation", to)
        animator.duration = 1000
        animatorSet.play(animator)
        animatorSet.start()
    }

    /**
     * Points the arrow toward the corner to measure next. Stopping animations first freezes any
     * turn in progress, so the target is chosen from the angle where the arrow actually is.
     */
    fun readyForPhoto(position: WearPosition) {
        Log.v(TAG, "readyForPhoto $position")

        procedureLogTv.text = fragment.getString(R.string.ready_for_measurement)

        stopAnimations()

        procedureLogIv.setImageResource(R.drawable.arrow_circle)
        procedureLogIv.alpha = 1.0f

        val currentRotation = procedureLogIv.rotation

        // Pick the equivalent target angle closest to the current rotation
        val rotation = when (position) {
            // Each pair of targets is 360 degrees apart and points the same way. For example, from
            // 0 FRONT_LEFT compares |45+0|=45 with |0-315|=315 and picks -45. From 270 it compares
            // 315 with 45 and picks 315.
            WearPosition.FRONT_LEFT ->
                if (abs(45.0f + currentRotation) <= abs(currentRotation - 315.0f)) -45.0f else 315.0f
            WearPosition.FRONT_RIGHT ->
                if (abs(currentRotation - 45) <= abs(currentRotation + 315.0f)) 45.0f else -315.0f
            // Following on from -45, REAR_LEFT compares |-45-225|=270 with |-45+135|=90 and picks
            // -135.
            WearPosition.REAR_LEFT ->
                if (abs(currentRotation - 225) <= abs(currentRotation + 135.0f)) 225.0f else -135.0f
            WearPosition.REAR_RIGHT ->
                if (abs(currentRotation - 135) <= abs(currentRotation + 225.0f)) 135.0f else -225.0f
        }

        // Avoids starting a 1000 ms animation that would not move the arrow.
        if (procedureLogIv.rotation != rotation)
            rotateArrow(rotation)
    }

    /**
     * Stops the blink on the primary slot of that corner and dims the element to 0.25 if it is
     * visible. Second disc slots are never addressed here.
     */
    fun resetWearElement(wearType: WearType, position: WearPosition) {
        Log.v(TAG, "resetWearElement $wearType $position")

        val view = getImageView(wearType, position)

        stopAnimations(view)

        partiallyHide(
            view = view,
            animate = false
        )
    }

    /**
     * Marks one element as being measured. It loads its plain silhouette, shows the in-progress
     * text and arrow, and hides the change-sense, rear-brakes and voice-feedback controls. It then
     * starts an endlessly repeating fade on the element.
     */
    fun waitForWear(wearType: WearType, wearPosition: WearPosition, isPrimary: Boolean = true) {
        Log.v(TAG, "waitForWear $wearType $wearPosition isPrimary $isPrimary")

        val view = getImageView(wearType, wearPosition, isPrimary)
        view.setImageResource(if (wearType == WearType.DISC) R.drawable.brake else R.drawable.tire_silouett)

        procedureLogTv.text = fragment.getString(R.string.measurement_in_progress)

        changeSenseView.visibility = View.INVISIBLE
        rearBrakesButton.visibility = View.GONE
        voiceFeedbackView.visibility = View.INVISIBLE

        procedureLogIv.setImageResource(R.drawable.arrow_circle)
        procedureLogIv.alpha = 1.0f

        view.alpha = 1.0f

        val fadeIn = AlphaAnimation(0.0f, 1.0f)
        fadeIn.duration = 1000

        // Both fades repeat forever; they end only when cancelled by their listeners or when
        // stopAnimations(view) clears the view's animation.
        fadeIn.repeatCount = Animation.INFINITE
        val fadeOut = AlphaAnimation(1.0f, 0.0f)
        fadeOut.duration = 1000

        // The fade-in is offset by the fade-out's 1000 ms, which delays its start by one second.
        fadeIn.startOffset = fadeOut.duration
        fadeOut.repeatCount = Animation.INFINITE

        // Each repeat checks the shared flag and cancels both fades together, so a stop requested
        // by any caller takes effect at the next one-second boundary.
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
                if (stopAnimation) {
                    fadeIn.cancel()
                    fadeOut.cancel()
                }
            }

            override fun onAnimationEnd(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {}
        })

        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
                if (stopAnimation) {
                    fadeIn.cancel()
                    fadeOut.cancel()
                }
            }

            override fun onAnimationEnd(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {}
        })

        // Cleared only after the listeners are attached and just before starting, so a stop
        // request made before this call cannot kill the new blink.
        stopAnimation = false

        view.startAnimation(fadeIn)
        view.startAnimation(fadeOut)
    }

    fun resetWearIterations() {
        Log.v(TAG, "resetWearIterations")

        photoIterationsTv.text = ""
    }

    /**
     * Shows "done of total" progress only for multi-pass checks. For example, (2, 3) is formatted
     * into the wear_done_progress template. When the total is 1, neither the text nor its alpha
     * changes, so the counter stays hidden after a reset.
     */
    fun setWearIterations(wearChecksDone: Int, wearIterations: Int) {
        Log.v(TAG, "setWearIterations $wearChecksDone-$wearIterations")

        if (wearIterations > 1) {
            photoIterationsTv.alpha = 1.0f
            photoIterationsTv.text =
                String.format(fragment.getString(R.string.wear_done_progress), wearChecksDone, wearIterations)
        }
    }

    /**
     * Shows one finished measurement in its slot. It stops the blink, sets the OK, WARNING or
     * DANGER image for tyre or disc, and writes the value with one decimal. For example, 3.46 is
     * shown as 3.5, using the default locale's decimal separator. The connector and score are then
     * made fully opaque.
     */
    fun wearCompleted(
        wear: Double,
        wearType: WearType,
        wearPosition: WearPosition,
        isPrimary: Boolean = true,
        status: FinalWearResponse.Status,
        animate: Boolean
    ) {
        Log.v(TAG, "wearCompleted $wearType $wearPosition")

        val view = getImageView(wearType, wearPosition, isPrimary)
        val score = getScore(wearPosition, isPrimary)
        val scoreText = getScoreText(wearPosition, isPrimary)
        val connector = getConnector(wearPosition, isPrimary)

        // The status line and arrow are cleared because no measurement is running once a result is
        // in.
        procedureLogTv.text = ""
        procedureLogIv.alpha = 0.0f

        stopAnimations(view)

        view.alpha = 1.0f

        when (status) {
            FinalWearResponse.Status.OK ->
                view.setImageResource(if (wearType == WearType.TYRE) R.drawable.tire_silouett_white_green else R.drawable.brake_green)
            FinalWearResponse.Status.WARNING ->
                view.setImageResource(if (wearType == WearType.TYRE) R.drawable.tire_silouette_white_orange else R.drawable.brake_orange)
            FinalWearResponse.Status.DANGER ->
                view.setImageResource(if (wearType == WearType.TYRE) R.drawable.tire_silouette_white_red else R.drawable.brake_red)
        }

        // The animation is started before the alpha values below are set. Because view Animations
        // are applied on top of the view's alpha, the score and connector still visibly grow or
        // fade in.
        if (animate)
            animateWearCompleted(wearPosition, isPrimary)

        scoreText.text = String.format("%.1f", wear)

        connector.alpha = 1.0f
        score.alpha = 1.0f
    }

    /**
     * The score scales from nothing to full size about its centre over 1000 ms. The connector
     * fades in with an accelerating curve during the second half of that time: 500 ms offset, then
     * 500 ms long.
     */
    private fun animateWearCompleted(wearPosition: WearPosition, isPrimary: Boolean) {
        val score = getScore(wearPosition, isPrimary)
        val connector = getConnector(wearPosition, isPrimary)

        val fadeInAnimation: Animation = ScaleAnimation(
            0.0f, 1.0f,
            0.0f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )

        val fadeOutAnimation: Animation = ScaleAnimation(
            1.0f, 1.0f,
            0.0f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )

        val connectorAppearAnimation: Animation = AlphaAnimation(0.0f, 1.0f)

        fadeInAnimation.duration = 1000
        connectorAppearAnimation.duration = 500
        connectorAppearAnimation.startOffset = 500
        fadeOutAnimation.duration = 1000
        fadeOutAnimation.fillAfter = true
        connectorAppearAnimation.interpolator = AccelerateInterpolator()

        score.startAnimation(fadeInAnimation)

        // This zero alpha is raised back to 1 by wearCompleted right after this returns; the fade
        // itself comes from connectorAppearAnimation.
        connector.alpha = 0.0f
        connector.startAnimation(connectorAppearAnimation)
    }

    /**
     * Final screen for a procedure. It disables taps and stops animations, draws every result
     * through the helper for the procedure type, then shows the rotate-screen instruction with its
     * icon, the end and notes buttons, and the tutorial button.
     */
    fun procedureCompleted(
        wears: Map<WearEstimateReference, Pair<Double, FinalWearResponse.Status>>,
        procedureType: WearProcedureType,
        animated: Boolean
    ) {
        Log.v(TAG, "procedureCompleted")

        enableWearViewsInteraction(false)

        stopAnimations()

        when (procedureType) {
            WearProcedureType.FAST_CHECK ->
                procedureFastCheckCompleted(wears, animated)
            WearProcedureType.DISC_BRAKE ->
                discOrTyreProcedureCompleted(WearType.DISC, wears, animated)
            WearProcedureType.TYRE_TREAD ->
                discOrTyreProcedureCompleted(WearType.TYRE, wears, animated)
        }

        procedureLogIv.setImageResource(R.drawable.smartphone_rotation_icon)
        procedureLogIv.alpha = 1.0f

        // highlightSelectedView compares the status text with this same resource to decide whether
        // to clear it, so both must use rotate_screen_instructions.
        procedureLogTv.text = fragment.getText(R.string.rotate_screen_instructions)
        procedureLogTv.alpha = 1.0f

        procedureLogIv.rotation = 0.0f

        endProcedureButton.text = fragment.getText(R.string.end_procedure)
        endButtonsView.visibility = View.VISIBLE
        notesButton.visibility = View.VISIBLE

        changeSenseView.visibility = View.INVISIBLE
        voiceFeedbackView.visibility = View.INVISIBLE

        setTutorialEnabled(true)
    }

    /**
     * Used for single-type procedures: every result goes into the primary slot of its corner, and
     * each image and score is made clickable. The wearType argument only controls the rear-disc
     * check at the end.
     */
    private fun discOrTyreProcedureCompleted(
        wearType: WearType,
        wears: Map<WearEstimateReference, Pair<Double, FinalWearResponse.Status>>,
        animated: Boolean
    ) {
        wears.keys.forEach {
            val imageView = getImageView(it.wearType, it.position)
            imageView.isClickable = true
            val score = getScore(it.position, true)
            score.isClickable = true
            val scoreTextView = getScoreText(it.position, true)
            val connector = getConnector(it.position, true)
            stopAnimations(imageView)
            if (animated)
                imageView.animate().alpha(1.0f)
            else
                imageView.alpha = 1.0f

            // getValue cannot miss here because the key comes from the map's own key set.
            val (value, status) = wears.getValue(it)

            when(status) {
                FinalWearResponse.Status.OK ->
                    imageView.setImageResource(if (it.wearType == WearType.TYRE) R.drawable.tire_silouett_white_green else R.drawable.brake_green)
                FinalWearResponse.Status.WARNING ->
                    imageView.setImageResource(if (it.wearType == WearType.TYRE) R.drawable.tire_silouette_white_orange else R.drawable.brake_orange)
                FinalWearResponse.Status.DANGER ->
                    imageView.setImageResource(if (it.wearType == WearType.TYRE) R.drawable.tire_silouette_white_red else R.drawable.brake_red)
            }

            if (animated)
                score.animate().alpha(1.0f)
            else
                score.alpha = 1.0f
            scoreTextView.text = String.format("%.1f", value)
            if (animated)
                connector.animate().alpha(1.0f)
            else
                connector.alpha = 1.0f
        }

        // If a disc procedure has no rear-disc result, for example when only FRONT_LEFT and
        // FRONT_RIGHT are present, the rear disc images, scores and connectors are hidden entirely
        // instead of left dimmed.
        if (wearType == WearType.DISC) {
            val noRearDisc = wears.keys.none { ref ->
                ref.wearType == WearType.DISC &&
                        (ref.position == WearPosition.REAR_LEFT || ref.position == WearPosition.REAR_RIGHT)
            }

            if (noRearDisc) {
                val rearLeftView = getImageView(WearType.DISC, WearPosition.REAR_LEFT)
                rearLeftView.alpha = 0.0f
                getScore(WearPosition.REAR_LEFT, true).alpha = 0.0f
                getConnector(WearPosition.REAR_LEFT, true).alpha = 0.0f

                val rearRightView = getImageView(WearType.DISC, WearPosition.REAR_RIGHT)
                rearRightView.alpha = 0.0f
                getScore(WearPosition.REAR_RIGHT, true).alpha = 0.0f
                getConnector(WearPosition.REAR_RIGHT, true).alpha = 0.0f
            }
        }
    }

    /**
     * Fast-check layout: tyres go into the primary slot and discs into the second slot, because
     * isPrimary is passed as wearType == TYRE. For example, a disc at REAR_RIGHT uses
     * secondRearRightDisc and rearRightSecondScore.
     */
    private fun procedureFastCheckCompleted(
        wears: Map<WearEstimateReference, Pair<Double, FinalWearResponse.Status>>,
        animated: Boolean
    ) {
        // Computed before the loop. When no rear disc was measured, only the second-slot rear
        // views are hidden; the rear tyre views are untouched.
        val noRearDisc = wears.keys.none { ref ->
            ref.wearType == WearType.DISC &&
                    (ref.position == WearPosition.REAR_LEFT || ref.position == WearPosition.REAR_RIGHT)
        }

        wears.keys.forEach {
            val imageView = getImageView(it.wearType, it.position, it.wearType == WearType.TYRE)
            imageView.isClickable = true
            val score = getScore(it.position, it.wearType == WearType.TYRE)
            score.isClickable = true
            val scoreTextView = getScoreText(it.position, it.wearType == WearType.TYRE)
            val connector = getConnector(it.position, it.wearType == WearType.TYRE)
            stopAnimations(imageView)
            if (animated)
                imageView.animate().alpha(1.0f)
            else
                imageView.alpha = 1.0f

            val (value, status) = wears.getValue(it)

            when(status) {
                FinalWearResponse.Status.OK ->
                    imageView.setImageResource(if (it.wearType == WearType.TYRE) R.drawable.tire_silouett_white_green else R.drawable.brake_green)
                FinalWearResponse.Status.WARNING ->
                    imageView.setImageResource(if (it.wearType == WearType.TYRE) R.drawable.tire_silouette_white_orange else R.drawable.brake_orange)
                FinalWearResponse.Status.DANGER ->
                    imageView.setImageResource(if (it.wearType == WearType.TYRE) R.drawable.tire_silouette_white_red else R.drawable.brake_red)
            }

            if (animated) {
                score.animate().alpha(1.0f)
                connector.animate().alpha(1.0f)
            } else {
                score.alpha = 1.0f
                connector.alpha = 1.0f
            }
            scoreTextView.text = String.format("%.1f", value)
        }

        if (noRearDisc) {
            val rearLeftView = getImageView(WearType.DISC, WearPosition.REAR_LEFT, false)
            rearLeftView.alpha = 0.0f
            getScore(WearPosition.REAR_LEFT, false).alpha = 0.0f
            getConnector(WearPosition.REAR_LEFT, false).alpha = 0.0f

            val rearRightView = getImageView(WearType.DISC, WearPosition.REAR_RIGHT, false)
            rearRightView.alpha = 0.0f
            getScore(WearPosition.REAR_RIGHT, false).alpha = 0.0f
            getConnector(WearPosition.REAR_RIGHT, false).alpha = 0.0f
        }
    }

    /**
     * Focuses the screen on one result, for example before it is measured again. It disables taps,
     * hides all connectors and the selected score, and dims the remaining scores and elements. It
     * also switches the end button to cancel and hides the notes button.
     */
    fun highlightSelectedView(
        wearPosition: WearPosition,
        wearType: WearType,
        wearProcedureType: WearProcedureType,
        animated: Boolean
    ) {
        Log.v(TAG, "highlightSelectedView $wearPosition wearType $wearType wearProcedureType $wearProcedureType")

        enableWearViewsInteraction(false)

        // Clears the rotate-screen instruction only if procedureCompleted's text is still showing,
        // so other status messages survive.
        if (procedureLogTv.text == fragment.getText(R.string.rotate_screen_instructions)) {
            resetProcedureLogText()
            resetProcedureImageView()
        }

        // Matches the slot rules used when results were drawn: fast-check discs live in the second
        // slot; tyres, and discs in a disc procedure, use the primary slot.
        val selectedIsPrimary =
            (wearType == WearType.TYRE ||
                    wearProcedureType == WearProcedureType.DISC_BRAKE)

        for (position in com.velnelin.laserexaminerlib.core.WearPosition.values()) {
            if (animated) {
                getConnector(position, true).animate().alpha(0.0f)
                getConnector(position, false).animate().alpha(0.0f)
            } else {
                getConnector(position, true).alpha = 0.0f
                getConnector(position, false).alpha = 0.0f
            }

            // Example: FAST_CHECK, DISC, FRONT_LEFT gives selectedIsPrimary false. This dims
            // frontLeftTyre, hides frontLeftSecondScore and dims the tyre's frontLeftScore.
            if (position == wearPosition) {
                if (wearProcedureType == WearProcedureType.FAST_CHECK)
                    partiallyHide(
                        getImageView(if (wearType == WearType.TYRE) WearType.DISC else WearType.TYRE, wearPosition,
                            !selectedIsPrimary),
                        animated
                    )

                if (animated)
                    getScore(position, selectedIsPrimary).animate().alpha(0.0f)
                else
                    getScore(position, selectedIsPrimary).alpha = 0.0f

                partiallyHide(getScore(position, !selectedIsPrimary), animated)
            } else {
                // At the other corners both score slots and the image slots are dimmed, but only
                // those still visible, since partiallyHide skips transparent views.
                partiallyHide(getScore(position, true), animated)
                partiallyHide(getScore(position, false), animated)

                if (wearProcedureType == WearProcedureType.FAST_CHECK)
                    partiallyHide(getImageView(WearType.DISC, position, false), animated)
                partiallyHide(getImageView(WearType.TYRE, position), animated)
                partiallyHide(getImageView(WearType.DISC, position), animated)
            }
        }

        endProcedureButton.text = fragment.getText(R.string.cancel_measurement)
        notesButton.visibility = View.GONE
    }

    /**
     * Uses GONE, so the hidden button takes no layout space.
     */
    fun enableRearBrakesButton(isEnabled: Boolean) {
        Log.v(TAG, "enableRearBrakesButton $isEnabled")

        rearBrakesButton.visibility = if (isEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Enabled rear discs match the 0.27 silhouette alpha that resetToDisk uses; disabled ones fall
     * to a faint 0.05. The button label always names the opposite action.
     */
    fun enableRearBrakes(rearBrakesEnabled: Boolean, animated: Boolean) {
        Log.v(TAG, "enableRearBrakes $rearBrakesEnabled")

        val alpha = if (rearBrakesEnabled) 0.27f else 0.05f
        rearBrakesButton.text =  if (rearBrakesEnabled)
            fragment.getString(R.string.disable_rear_brakes)
        else
            fragment.getString(R.string.enable_rear_brakes)

        if (animated) {
            rearLeftDisc.animate().alpha(alpha)
            rearRightDisc.animate().alpha(alpha)
        } else {
            rearLeftDisc.alpha = alpha
            rearRightDisc.alpha = alpha
        }
    }

    fun enableChangeSense(enable: Boolean) {
        Log.v(TAG, "enableChangeSense $enable")

        changeSenseView.visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Mirrors the icon about its vertical axis: 0 for clockwise, 180 otherwise.
     */
    fun setupChangeSense(clockWise: Boolean) {
        Log.v(TAG, "setupChangeSense clockwise $clockWise")

        changeSenseImageView.rotationY = if(clockWise) 0.0f else 180.0f
    }

    /**
     * Alpha of each animated view before rotateChangeSense started, index-aligned with its
     * positions list. The listeners use it to restore the views when the sequence ends or is
     * cancelled.
     */
    private var originalAlphaBefore = mutableListOf<Float>()
    /**
     * Plays the change-of-direction feedback. Each listed element flashes in turn while the icon
     * is mirrored and spun once. Taps on the control and the rear-brakes button are withheld until
     * the last element's fade-out ends.
     */
    fun rotateChangeSense(wearType: WearType, positions: List<WearPosition>) {
        Log.v(TAG, "rotateChangeSense")

        originalAlphaBefore.clear()

        stopAnimations()

        val animatorList = mutableListOf<Animator>()
        // Saved so the rear-brakes button can be returned to the visibility it had before the
        // sequence.
        val visibility = rearBrakesButton.visibility

        for (i in positions.indices) {
            val view = getImageView(wearType, positions[i])
            view.clearAnimation()
            originalAlphaBefore.add(view.alpha)
            view.alpha = 0.0f

            val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 1.0f)
            val fadeOut = ObjectAnimator.ofFloat(view, "alpha", 0.0f)

            // Attached to each fade-in: a cancel restores every listed view, not just this one.
            val cancelListener = object: Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                    for (j in positions.indices)
                        getImageView(wearType, positions[j]).alpha = originalAlphaBefore[j]
                }

                override fun onAnimationStart(animation: Animator) {
                }
            }

            val endListener = object: Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                // When stopped, any fade-out end restores the alphas. In a normal run, only the
                // last position's fade-out restores them, re-enables the control and brings back
                // the button.
                override fun onAnimationEnd(animation: Animator) {
                    if (stopAnimation)
                        for (j in positions.indices)
                            getImageView(wearType, positions[j]).alpha = originalAlphaBefore[j]
                    else {
                        if (i == positions.size - 1) {
                            for (j in positions.indices)
                                getImageView(wearType, positions[j]).alpha = originalAlphaBefore[j]
                            changeSenseView.isClickable = true
                            rearBrakesButton.visibility = visibility
                        }
                    }
                }


                override fun onAnimationCancel(animation: Animator) {
                    for (j in positions.indices)
                        getImageView(wearType, positions[j]).alpha = originalAlphaBefore[j]
                }

                override fun onAnimationStart(animation: Animator) {
                }
            }

            fadeIn.duration = 200
            fadeOut.duration = 200
            // Element i fades in from i*200 ms and out from i*200+200 ms, each fade lasting 200
            // ms. With four positions the last one finishes at 1000 ms, plus the set's start
            // delay.
            fadeIn.startDelay = i * 200L
            fadeOut.startDelay = fadeIn.startDelay + 200

            fadeIn.addListener(cancelListener)
            fadeOut.addListener(endListener)

            animatorList.add(fadeIn)
            animatorList.add(fadeOut)
        }

        // Blocks a second tap from starting an overlapping sequence.
        changeSenseView.isClickable = false
        rearBrakesButton.visibility = View.GONE
        // Toggles the mirror between the two values used by setupChangeSense: 0 becomes 180 and
        // 180 becomes 0.
        changeSenseImageView.rotationY = 180.0f - changeSenseImageView.rotationY

        changeSenseImageView.rotation = 0.0f
        val rotation = ObjectAnimator.ofFloat(changeSenseImageView, "rotation", 360.0f)
        rotation.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
                changeSenseImageView.rotation = 0.0f
            }

            override fun onAnimationStart(animation: Animator) {

            }
        })

        // The spin lasts 300 ms plus 300 ms per element; for example, four positions give 1500 ms.
        rotation.duration = 300 + positions.size * 300L

        animatorList.add(rotation)
        animatorSet.playTogether(animatorList)

        // The 500 ms delay applies to the whole set, so every start delay above is counted from
        // that point.
        animatorSet.startDelay = 500

        // stopAnimations above raised the flag; it must be lowered before starting, or the end
        // listener would treat the first fade-out as a stop.
        stopAnimation = false

        animatorSet.start()
    }

    fun enableVoiceFeedbackButton(isEnabled: Boolean) {
        Log.v(TAG, "enableVoiceFeedbackButton $isEnabled")

        voiceFeedbackView.visibility = if (isEnabled) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The label names the action the user can take next; the icon is fully opaque when feedback is
     * on and dimmed to 0.25 when off.
     */
    fun enableVoiceFeedback(isEnabled: Boolean) {
        Log.v(TAG, "enableVoiceFeedback $isEnabled")

        voiceFeedbackTextView.text =
            if (isEnabled)
                fragment.getString(R.string.disable_voice_feedback)
            else
                fragment.getString(R.string.enable_voice_feedback)

        voiceFeedbackImageView.alpha =
            if (isEnabled)
                1.0f
            else
                0.25f
    }

    /**
     * Sets the enabled state of all three image slots and both score slots at every corner;
     * connectors and score texts are not touched.
     */
    fun enableWearViewsInteraction(isEnabled: Boolean = true) {
        Log.v(TAG, "enableWearViewsInteraction $isEnabled")

        WearPosition.values().forEach {
            getImageView(WearType.TYRE, it).isEnabled = isEnabled
            getImageView(WearType.DISC, it).isEnabled = isEnabled
            getImageView(WearType.DISC, it, false).isEnabled = isEnabled
            getScore(it, true).isEnabled = isEnabled
            getScore(it, false).isEnabled = isEnabled
        }
    }

    /**
     * Only ever enables views, never disables them, so callers usually disable everything first.
     * contains relies on WearEstimateReference equality for a freshly built (type, position) pair.
     */
    fun enableWearViewsInteraction(elements: List<WearEstimateReference>, fastCheck: Boolean) {
        Log.v(TAG, "enableWearViewsInteraction list")

        WearPosition.values().forEach { position ->
            WearType.values().forEach { type ->
                if (elements.contains(WearEstimateReference(type, position))) {
                    // Equivalent to type == TYRE || !fastCheck, which is the same slot rule used
                    // when results are drawn.
                    val isPrimary = !(type != WearType.TYRE && fastCheck)
                    getImageView(type, position, isPrimary).isEnabled = true
                    // In a fast check the disc is shown in the second slot, so the primary disc
                    // view at that corner is made invisible while still being enabled. Example:
                    // fastCheck with (DISC, FRONT_LEFT) enables secondFrontLeftDisc and
                    // frontLeftSecondScore, and hides frontLeftDisc.
                    if (type == WearType.DISC && fastCheck) {
                        getImageView(type, position, true).let { view ->
                            view.isEnabled = true
                            view.visibility = View.INVISIBLE
                        }
                    }
                    getScore(position, isPrimary).isEnabled = true
                } else if (type == WearType.DISC) {
                    getImageView(type, position, true).let { view ->
                        view.isEnabled = true
                        view.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * Raises the stop flag, cancels the shared set and replaces it, so the next rotateArrow or
     * rotateChangeSense does not replay the cancelled animators.
     */
    private fun stopAnimations() {
        stopAnimation = true
        animatorSet.cancel()
        animatorSet = AnimatorSet()
    }

    /**
     * Also clears view-level Animations such as the waitForWear blink, which cancelling an
     * AnimatorSet does not affect.
     */
    private fun stopAnimations(view: View) {
        stopAnimations()
        view.clearAnimation()
    }

    fun setTutorialEnabled(isEnabled: Boolean) {
        Log.v(TAG, "setTutorialEnabled $isEnabled")

        questionButton.visibility = if (isEnabled) View.VISIBLE else View.INVISIBLE
    }


    /**
     * Built when this object is created, and fragment.activity!! requires the fragment to be
     * attached to an activity at that time.
     */
    private val showCaseViewQueue = ShowCaseViewQueue(fragment.activity!!).also {
        it.completeListener = this
    }

    /**
     * Runs the four-step results tutorial in order: repeat measurement, rotate screen, end button,
     * notes button. The question button is disabled for the duration. A call made while another
     * tutorial runs is ignored.
     */
    fun showProcedureCompletedTutorial() {
        Log.v(TAG, "showProcedureCompletedTutorial")

        if (tutorialInProgress)
            return

        questionButton.isEnabled = false
        tutorialInProgress = true

        fragment.activity?.let {
            showCaseViewQueue.add(
                ShowCaseViewWrapper(fragment.getString(R.string.repeat_measurement_tutorial), frontLeftDisc),
                ShowCaseViewWrapper(fragment.getString(R.string.rotate_screen_instructions), procedureLogIv),
                ShowCaseViewWrapper(fragment.getString(R.string.end_measurement_tutorial), endProcedureButton),
                ShowCaseViewWrapper(fragment.getString(R.string.note_button_tutorial), notesButton)
            )
            showCaseViewQueue.show()
        }
    }

    /**
     * Same guard and button handling as the results tutorial, but with the notes step only.
     */
    fun showNotesTutorial() {
        Log.v(TAG, "showNotesTutorial")

        if (tutorialInProgress)
            return

        questionButton.isEnabled = false
        tutorialInProgress = true

        fragment.activity?.let {
            showCaseViewQueue.add(
                ShowCaseViewWrapper(fragment.getString(R.string.note_button_tutorial), notesButton)
            )
            showCaseViewQueue.show()
        }
    }

    /**
     * Unlike the results tutorials, this does not disable the question button. With brakesButton
     * set, the sequence starts with the rear-brakes step instead.
     */
    fun showStartProcedureTutorial(brakesButton: Boolean) {
        Log.v(TAG, "showStartProcedureTutorial brakes $brakesButton")

        if (tutorialInProgress)
            return

        tutorialInProgress = true

        if (brakesButton) {
            showBrakeButtonTutorial()
        } else {
            fragment.activity?.let {
                showCaseViewQueue.add(
                    ShowCaseViewWrapper(fragment.getString(R.string.change_sense_tutorial), changeSenseView),
                    ShowCaseViewWrapper(fragment.getString(R.string.voice_feedback_tutorial), voiceFeedbackView)
                )
                showCaseViewQueue.show()
            }
        }
    }

    /**
     * Neither checks nor sets tutorialInProgress itself. With endTutorial true, only the
     * rear-brakes step is queued and the change-sense and voice-feedback steps are left out.
     */
    fun showBrakeButtonTutorial(endTutorial: Boolean = false) {
        Log.v(TAG, "showBrakeButtonTutorial end $endTutorial")

        fragment.activity?.let {
            showCaseViewQueue.add(
                ShowCaseViewWrapper(fragment.getString(R.string.skip_rear_brakes_tutorial), rearBrakesButton)
            )
            if (!endTutorial) {
                showCaseViewQueue.add(
                    ShowCaseViewWrapper(fragment.getString(R.string.change_sense_tutorial), changeSenseView),
                    ShowCaseViewWrapper(fragment.getString(R.string.voice_feedback_tutorial), voiceFeedbackView)
                )
            }
            showCaseViewQueue.show()
        }
    }

    /**
     * Cancels the queue only while a tutorial is marked as running, and then clears the mark.
     */
    fun stopTutorial() {
        Log.v(TAG, "stopTutorial")

        if (tutorialInProgress) {
            showCaseViewQueue.cancel()
            tutorialInProgress = false
        }
    }

    /**
     * Waits 500 ms, then runs CompletedTimerTask with this instance on the Timer's background
     * thread, not the UI thread. The finally block cancels the timer so its thread ends even if
     * the task throws.
     */
    override fun onCompleted() {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    CompletedTimerTask(this@WearProcedureViewExtension).run()
                } finally {
                    timer.cancel()
                }
            }
        }, 500L)
    }

    /**
     * Plays the device-rotation hint from R.anim.device_rotation on the device_portrait image. It
     * does nothing if the fragment has no view or that image is missing, and it requires an
     * attached context.
     */
    fun animateDeviceOrientation() {
        Log.v(TAG, "animateDeviceOrientation")

        fragment.view?.findViewById<ImageView>(R.id.device_portrait)?.let { deviceImageView ->
            val rotate =
                RotateAnimation(0.0f, 90.0f, RotateAnimation.RELATIVE_TO_SELF, 1.0f, RotateAnimation.RELATIVE_TO_SELF, 1.0f).also {
                    it.duration = 1000
                }

            val translate =
                TranslateAnimation(0.0f, -((deviceImageView.height - deviceImageView.width) / 2.0).toFloat(), 0.0f, 0.0f).also {
                    it.duration = 1000
                }

            val animation =
                AnimationUtils.loadAnimation(fragment.context!!, R.anim.device_rotation).also {
                    it.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation) {}

                        // When the hint ends, the status icon returns to full opacity and the
                        // device image is hidden again.
                        override fun onAnimationEnd(animation: Animation) {
                            procedureLogIv.alpha = 1.0f
                            deviceImageView.alpha = 0.0f
                            deviceOrientationInProgress = false
                        }

                        override fun onAnimationStart(animation: Animation) {}
                    })
                }

            // The status icon is dimmed while the hint plays, and its horizontal mirror is reset.
            procedureLogIv.alpha = 0.25f
            procedureLogIv.rotationY = 0.0f
            deviceImageView.alpha = 1.0f

            deviceOrientationInProgress = true
            deviceImageView.startAnimation(animation)
        }
    }

    /**
     * Maps the level to one of four icons: 76 and above gives 100; 51 to 75 gives 75; 26 to 50
     * gives 50; below 26 gives 25. For example, 80, 60, 30 and 10 select 100, 75, 50 and 25.
     * Out-of-range values fall into the end bands.
     */
    fun setBatteryLevel(batteryLevel: Int, isCharging: Boolean) {
        Log.v(TAG, "setBatteryLevel $batteryLevel $isCharging")

        val batteryDrawable =
            if (batteryLevel >= 76)
                R.drawable.icn_battery_100
            else if (51 > batteryLevel || 75 < batteryLevel) {
                if (26 > batteryLevel || 50 < batteryLevel)
                    R.drawable.icn_battery_25
                else
                    R.drawable.icn_battery_50
            } else
                R.drawable.icn_battery_75

        batteryImageView.visibility = View.VISIBLE
        batteryImageView.setImageResource(batteryDrawable)
        chargeImageView.visibility = if (isCharging) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Hides the battery and charging icons together, as setupViews does at start.
     */
    fun hideBatteryLevel() {
        batteryImageView.visibility = View.INVISIBLE
        chargeImageView.visibility = View.INVISIBLE
    }
}
