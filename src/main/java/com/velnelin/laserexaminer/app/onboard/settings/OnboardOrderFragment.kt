/*
 * Lets the user pick which wheel to start from and which way to go around, and previews that
 * choice as an animation. The starting values come from the host activity's view model in
 * onCreateView. Tapping a tyre changes position, and tapping the direction control flips
 * clockwise; each tap blocks input and replays animateOrder. Each run fades every wheel in and out
 * in walk order, then leaves the chosen wheel opaque and the rest dimmed, and turns input back on.
 * The save button writes both values back to the view model and goes back.
 */
package com.velnelin.laserexaminer.app.onboard.settings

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
import com.velnelin.laserexaminer.app.onboard.OnboardBaseActivity
import com.velnelin.laserexaminerlib.core.WearPosition

class OnboardOrderFragment : Fragment() {

    /**
     * Checked when each fade-out ends; while true, the resting alphas are put back but input is
     * not turned on again. Set to false before each start.
     */
    private var stopAnimation: Boolean = false
    /**
     * Working copies of the view model's choice; they are written back only when the save button
     * is tapped.
     */
    private var clockwise = true
    private lateinit var position: WearPosition
    private lateinit var frontLeftView: ImageView
    private lateinit var frontRightView: ImageView
    private lateinit var rearLeftView: ImageView
    private lateinit var rearRightView: ImageView
    private lateinit var changeSenseView: View
    private lateinit var changeSenseImageView: ImageView
    /**
     * Holds the current run. It is replaced with a fresh set once a run ends or is cancelled, so
     * the next animateOrder fills an empty set instead of adding to the finished one.
     */
    private var animatorSet = AnimatorSet()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.device_detail_order, container, false)
        // The host must be an OnboardBaseActivity, or this cast throws.
        with((activity as OnboardBaseActivity).viewModel) {
            position = startPosition
            clockwise = isClockwise
        }
        frontLeftView = view.findViewById(R.id.front_left_tyre_iv)
        frontRightView = view.findViewById(R.id.front_right_tyre_iv)
        rearLeftView = view.findViewById(R.id.rear_left_tyre_iv)
        rearRightView = view.findViewById(R.id.rear_right_tyre_iv)
        changeSenseView = view.findViewById(R.id.change_sense)
        changeSenseImageView = view.findViewById(R.id.change_sense_iv)

        // Each tap turns off input until the run finishes, so a new run is not added to a set that
        // is still playing.
        frontLeftView.setOnClickListener {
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
        // Passing true also spins the direction icon.
        changeSenseView.setOnClickListener {
            enableViews(false)
            clockwise = !clockwise
            animateOrder(true)
        }

        return view
    }

    /**
     * Must follow the order of positions, because the result indexes that list and the list from
     * getImagesAlpha.
     */
    private fun getPositionIndex(): Int {
        return when (position) {
            WearPosition.FRONT_LEFT -> 0
            WearPosition.FRONT_RIGHT -> 1
            WearPosition.REAR_RIGHT -> 2
            WearPosition.REAR_LEFT -> 3
        }
    }

    /**
     * Gives 1 for the selected wheel and 0.27 for the others, in positions order; with REAR_RIGHT
     * selected this is [0.27, 0.27, 1, 0.27].
     */
    private fun getImagesAlpha(): List<Float> {
        return mutableListOf<Float>().apply {
           val itemPosition = getPositionIndex()
            positions.indices.forEach { i ->
                if (i == itemPosition) {
                    add(1f)
                } else {
                    add(0.27f)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Input stays off until the first preview run ends.
        enableViews(false)
        animateOrder()
        view.findViewById<Button>(R.id.save_order_button).setOnClickListener {
            with((activity as OnboardBaseActivity).viewModel) {
                startPosition = position
                isClockwise = clockwise
            }
            activity?.onBackPressed()
        }

        context?.let {
            val font = ResourcesCompat.getFont(it, R.font.title_font)
            val button = requireView().findViewById<Button>(R.id.save_order_button)
            button.typeface = font
        }
    }

    private fun enableViews(isEnabled: Boolean) {
        frontLeftView.isClickable = isEnabled
        frontRightView.isClickable = isEnabled
        rearLeftView.isClickable = isEnabled
        rearRightView.isClickable = isEnabled
        changeSenseView.isClickable = isEnabled
    }

    /**
     * Builds one fade-in and one fade-out per wheel, 300 ms apart, plus an optional icon spin, and
     * plays them together after a 500 ms delay. Step i shows from 300·i to 300·i+300 ms and has
     * faded out by 300·i+600 ms, so step 3 ends at 1500 ms.
     */
    private fun animateOrder(animateOrientation: Boolean = false) {
        val animators = mutableListOf<Animator>()
        val alphas = getImagesAlpha()
        val itemPosition = getPositionIndex()
        positions.indices.forEach { i ->
            // Walk the wheels starting at the selected one, in the current direction
            val index = ((if (clockwise) i else -i) + itemPosition) % positions.size
            // Kotlin's % keeps the sign, so counter-clockwise steps can be negative, and adding
            // size wraps them. From FRONT_RIGHT (1) counter-clockwise: 1, 0, -1→3 REAR_LEFT, -2→2
            // REAR_RIGHT. Clockwise: 1, 2, 3, 4%4=0.
            val imageView = getImageView(positions[(index + positions.size).rem(positions.size)])
            imageView.clearAnimation()
            // Every wheel starts hidden, so only the current step shows.
            imageView.alpha = 0f
            val fadeIn = ObjectAnimator.ofFloat(imageView, "alpha", 1f)
            val fadeOut = ObjectAnimator.ofFloat(imageView, "alpha", 0f)
            val resetListener = object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {}
                // A cancel puts back the resting alphas, turns input on and swaps in a new set.
                override fun onAnimationCancel(animation: Animator?) {
                    positions.indices.forEach { index ->
                        getImageView(positions[index]).alpha = alphas[index]
                    }
                    enableViews(true)
                    animatorSet = AnimatorSet()
                }

            }

            val endListener = object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {
                    if (stopAnimation) {
                        positions.indices.forEach { index ->
                            getImageView(positions[index]).alpha = alphas[index]
                        }
                        return
                    }
                    // Only the last step's fade-out ends the run by restoring alphas and input and
                    // swapping in a fresh set.
                    if (i == positions.size - 1) {
                        positions.indices.forEach { index ->
                            getImageView(positions[index]).alpha = alphas[index]
                        }
                        enableViews(true)
                        animatorSet = AnimatorSet()
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {
                    positions.indices.forEach { index ->
                        getImageView(positions[index]).alpha = alphas[index]
                    }
                    enableViews(true)
                    animatorSet = AnimatorSet()
                }

            }

            fadeIn.duration = 300
            fadeOut.duration = 300

            fadeIn.startDelay = 300 * i.toLong()
            fadeOut.startDelay = fadeIn.startDelay + fadeIn.duration
            fadeIn.addListener(resetListener)
            fadeOut.addListener(endListener)
            animators.addAll(listOf(fadeIn, fadeOut))
        }

        changeSenseView.isClickable = false
        // Mirrors the icon when counter-clockwise.
        changeSenseImageView.rotationY = if (clockwise) 0f else 180f
        changeSenseImageView.rotation = 0f

        if (animateOrientation) {
            val rotate = ObjectAnimator.ofFloat(changeSenseImageView, "rotation", 360f)
            rotate.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {}
                override fun onAnimationCancel(animation: Animator?) {
                    changeSenseImageView.rotation = 0f
                }

            })
            // 300 + 300·4 = 1500 ms, which matches the end of the last wheel's fade-out.
            rotate.duration = 300L + (300L * positions.size)
            animators.add(rotate)
        }

        animatorSet.playTogether(animators)
        animatorSet.startDelay = 500L
        stopAnimation = false
        animatorSet.start()
    }

    private fun getImageView(wearPosition: WearPosition): ImageView {
        return when (wearPosition) {
            WearPosition.FRONT_LEFT -> frontLeftView
            WearPosition.FRONT_RIGHT -> frontRightView
            WearPosition.REAR_LEFT -> rearLeftView
            WearPosition.REAR_RIGHT -> rearRightView
        }
    }

    companion object {
        /**
         * Evaluated inside the companion, so the name ends in .Companion.
         */
        var TAG = this::class.qualifiedName

        /**
         * Sets the walk order and the index order shared by getPositionIndex, getImagesAlpha and
         * the alpha restores.
         */
        private val positions = listOf(
            WearPosition.FRONT_LEFT,
            WearPosition.FRONT_RIGHT,
            WearPosition.REAR_RIGHT,
            WearPosition.REAR_LEFT,
        )
    }
}
