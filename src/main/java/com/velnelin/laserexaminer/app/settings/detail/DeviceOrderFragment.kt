/*
 * Lets the user choose which wheel position a device starts at and which way it goes, showing that
 * order as a fade sequence around four tyre images. On view creation it copies the start position
 * and direction from the selected device in the host activity's shared view model, and it writes
 * them back only when save is pressed. Each tap on a tyre or on the direction control disables
 * every control, updates the local state and calls animateOrder. The animator listeners then
 * restore the resting alphas and re-enable the controls once the run ends or is cancelled.
 */
package com.velnelin.laserexaminer.app.settings.detail

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.settings.DeviceSettingsActivity
import com.velnelin.laserexaminer.app.settings.DeviceSettingsViewModel
import com.velnelin.laserexaminerlib.core.WearPosition

class DeviceOrderFragment : Fragment() {
    companion object {
        var TAG: String? = this::class.qualifiedName

        /**
         * Order in which the sequence visits the tyres when clockwise is true; stepping backwards
         * through it gives the other direction. positionIndex and imagesAlpha both index into this
         * list.
         */
        private val positions = listOf(WearPosition.FRONT_LEFT, WearPosition.FRONT_RIGHT, WearPosition.REAR_RIGHT, WearPosition.REAR_LEFT)
    }

    private lateinit var viewModel: DeviceSettingsViewModel
    private lateinit var frontLeftView: ImageView
    private lateinit var frontRightView: ImageView
    private lateinit var rearLeftView: ImageView
    private lateinit var rearRightView: ImageView
    private lateinit var changeSenseView: View
    private lateinit var changeSenseImageView: ImageView
    private lateinit var position: WearPosition
    /**
     * The listeners replace this with a fresh AnimatorSet after a run ends or is cancelled,
     * because animateOrder adds its animators to whatever set is current.
     */
    private var animatorSet: AnimatorSet = AnimatorSet()
    /**
     * When true, the end of any fade-out restores the resting alphas at once.
     */
    private var stopAnimation: Boolean = false
    private var clockwise: Boolean = true
    /**
     * Index of the current start position in positions; it must follow the same order as that
     * list.
     */
    private val positionIndex
        get() = when (position) {
            WearPosition.FRONT_LEFT -> 0
            WearPosition.FRONT_RIGHT -> 1
            WearPosition.REAR_RIGHT -> 2
            WearPosition.REAR_LEFT -> 3
        }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.device_detail_order, container, false)
    }

    /**
     * Resting alphas in positions order: the start tyre is fully opaque and the others are dimmed.
     * For example, REAR_RIGHT gives [0.27, 0.27, 1, 0.27]. The list is recomputed on every read.
     */
    private val imagesAlpha
        get() =
            positions.mapIndexed { index, _ -> if (index == positionIndex) 1f else 0.27f }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assumes the host is DeviceSettingsActivity so that it shares that activity's view model.
        viewModel = (activity as DeviceSettingsActivity).viewModel
        viewModel.selectedDevice?.let {
            position = it.startPosition
            clockwise = it.isClockwise
        }

        frontLeftView = view.findViewById(R.id.front_left_tyre_iv)
        frontRightView = view.findViewById(R.id.front_right_tyre_iv)
        rearLeftView = view.findViewById(R.id.rear_left_tyre_iv)
        rearRightView = view.findViewById(R.id.rear_right_tyre_iv)
        changeSenseView = view.findViewById(R.id.change_sense)

        changeSenseImageView = view.findViewById(R.id.change_sense_iv)

        // enabling the listener
        frontLeftView.setOnClickListener {
            // Controls are disabled before the new run so that a second tap cannot start another
            // run on the same set.
            enableViews(false)
            position = WearPosition.FRONT_LEFT
            animateOrder()
        }
        frontRightView.setOnClickListener {
            enableViews(false)
            position = WearPosition.FRONT_RIGHT
            animateOrder()
        }
        rearLeftView.setOnClickListener {
            enableViews(false)
            position = WearPosition.REAR_LEFT
            animateOrder()
        }
        rearRightView.setOnClickListener {
            enableViews(false)
            position = WearPosition.REAR_RIGHT
            animateOrder()
        }
        changeSenseView.setOnClickListener {
            enableViews(false)
            // Flipping the direction also spins the direction icon during the replay.
            clockwise = !clockwise
            animateOrder(true)
        }

        // Plays the stored order once on entry, with input blocked until it finishes.
        enableViews(false) // disabling while animating

        animateOrder()



        // Only this button copies the chosen position and direction onto the selected device;
        // leaving any other way keeps the device unchanged.
        requireView().findViewById<Button>(R.id.save_order_button).setOnClickListener {
            // save
            val ac = activity as DeviceSettingsActivity
            ac.viewModel.selectedDevice?.also { device ->
                device.isClockwise = clockwise
                device.startPosition = position
            }
            activity?.onBackPressed()
        }

        context?.let {
            val font = ResourcesCompat.getFont(it, R.font.title_font)
            requireView().findViewById<Button>(R.id.save_order_button).typeface = font
        }

    }

    /**
     * Called with false before each run and with true from the listeners after a run ends or is
     * cancelled.
     */
    private fun enableViews(isEnabled: Boolean) {
        frontLeftView.isClickable = isEnabled
        frontRightView.isClickable = isEnabled
        rearLeftView.isClickable = isEnabled
        rearRightView.isClickable = isEnabled
        changeSenseView.isClickable = isEnabled
    }

    private fun animateOrder(animateOrientation: Boolean = false) {
        val animatorList: MutableList<Animator> = arrayListOf()

        // Snapshot taken now, so the listeners restore this run's resting alphas even if position
        // changes later.
        val imagesAlpha = this.imagesAlpha

        val startingIndex = positionIndex
        positions.forEachIndexed { index, _ ->
            val i = if (clockwise) index else -index
            // Kotlin's % keeps the sign of the dividend, so negative results are wrapped by the
            // next line. For example, starting at REAR_RIGHT (2) counterclockwise at step 3: i =
            // -3, (-3 + 2) % 4 = -1, +4 = 3, which is REAR_LEFT. Clockwise, the same step gives (3
            // + 2) % 4 = 1, FRONT_RIGHT.
            var sequenceIndex = (i + startingIndex) % positions.size
            if (sequenceIndex < 0) sequenceIndex += positions.size
            val imageView = getImageView(positions[sequenceIndex])

            imageView.clearAnimation()
            // Every tyre starts hidden, and each one fades in and then back out in turn.
            imageView.alpha = 0f

            val alphaFls = ObjectAnimator.ofFloat(imageView, "alpha", 1f)
            val betaFls = ObjectAnimator.ofFloat(imageView, "alpha", 0f)

            val alphaListener = object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
                // On cancel, the resting state is restored and input returns.
                override fun onAnimationCancel(animation: Animator) {
                    // resetting animation
                    imagesAlpha.forEachIndexed { index, image ->
                        getImageView(positions[index]).alpha = image
                    }
                    enableViews(true)
                    animatorSet = AnimatorSet()
                }
            }

            alphaFls.addListener(alphaListener)
            val betaListener = object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) { }
                override fun onAnimationEnd(animation: Animator) {
                    if (stopAnimation) {
                        imagesAlpha.forEachIndexed { index, image ->
                            getImageView(positions[index]).alpha = image
                        }
                    } else if (index == positions.size -1) {
                        imagesAlpha.forEachIndexed { index, image ->
                            getImageView(positions[index]).alpha = image
                        }
                        // enabling views
                        enableViews(true)
                        animatorSet = AnimatorSet()
                    }
                }
                override fun onAnimationStart(animation: Animator) { }
                override fun onAnimationCancel(animation: Animator) {
                    // resetting animation
                    imagesAlpha.forEachIndexed { index, image ->
                        getImageView(positions[index]).alpha = image
                    }
                    enableViews(true)
                    animatorSet = AnimatorSet()
                }
            }
            betaFls.addListener(betaListener)

            alphaFls.duration = 300
            betaFls.duration = 300

            // Step k fades in from 300k to 300k+300 ms and fades out from 300k+300 to 300k+600 ms,
            // so each fade-out overlaps the next tyre's fade-in.
            alphaFls.startDelay = 300L * index

            betaFls.startDelay = alphaFls.startDelay + 300

            animatorList.add(alphaFls)
            animatorList.add(betaFls)
        }


        changeSenseView.isClickable = false // to be sure

        // A 180° Y flip mirrors the icon for counterclockwise. Rotation is reset so the spin
        // always starts from 0.
        changeSenseImageView.rotationY = if (clockwise) 0f else 180f
        changeSenseImageView.rotation = 0f
        if (animateOrientation) {

            val changeSenseRotation = ObjectAnimator.ofFloat(changeSenseImageView, "rotation", 360f)
            val changeSenseListener = object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {

                }
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {
                    // resetting animation
                    changeSenseImageView.rotation = 0f
                }
            }
            changeSenseRotation.addListener(changeSenseListener)
            // 300 + 4 × 300 = 1500 ms, which matches the end of the last fade-out, so the spin
            // finishes together with the sequence.
            changeSenseRotation.duration = 300L + positions.size * 300
            animatorList.add(changeSenseRotation)
        }

        // All animators start together, and their own start delays do the staggering. The whole
        // set waits 500 ms before the first fade.
        animatorSet.playTogether(animatorList)
        animatorSet.startDelay = 500L
        stopAnimation = false
        animatorSet.start()
    }


    /**
     * Maps each wear position to its tyre image; used for both the sequence and the alpha resets.
     */
    private fun getImageView(wearPosition: WearPosition): ImageView {
        return when(wearPosition) {
            WearPosition.FRONT_LEFT -> frontLeftView
            WearPosition.FRONT_RIGHT -> frontRightView
            WearPosition.REAR_LEFT -> rearLeftView
            WearPosition.REAR_RIGHT -> rearRightView
        }
    }
}
