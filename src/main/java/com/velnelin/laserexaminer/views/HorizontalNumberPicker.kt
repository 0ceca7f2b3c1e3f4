/*
 * A horizontal stepper view with a minus button, a value label and a plus button that move a float
 * value within [minValue, maxValue] in steps of 1, or 0.1 when isFloat is set. A tap calls
 * changeValue once. A long press sets one auto flag and schedules AutoChangeTask on
 * animationLoopTimer, and its ticks post AutoChangeRunnable to mainHandler so that changeValue
 * runs on the UI thread with a growing multiplier. Releasing or cancelling the touch, or reaching
 * a bound, cancels the timer, replaces it with a fresh Timer and resets countLoop, because a
 * cancelled java.util.Timer cannot schedule again. Every setter re-derives each button's clickable
 * state and alpha from currentValue against the bounds.
 */
package com.velnelin.laserexaminer.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velnelin.laserexaminer.R
import java.util.Timer
import kotlin.math.roundToInt

class HorizontalNumberPicker : LinearLayout {

    /**
     * Can only be written from inside the class, by the setters and by changeValue; setValue
     * renders it into numberTextView.
     */
    var currentValue = 0f
        private set

    private var minValue: Float
    private var maxValue: Float
    private var startValue: Float

    private var isFloat: Boolean

    private val lessButton: Button

    private val plusButton: Button

    private val numberTextView: TextView

    private lateinit var animationLoopTimer: Timer
    /**
     * Tick interval in milliseconds for auto-repeat; AutoChangeTask multiplies it by countLoop to
     * measure how long the button has been held.
     */
    internal val loopPeriod: Long = 100
    internal lateinit var mainHandler: Handler

    /**
     * At most one of the two auto flags is set, because each long-click handler starts repeating
     * only when both are false.
     */
    internal var mAutoIncrement = false

    internal var mAutoDecrement = false

    /**
     * Ticks since the current long press began; every path that cancels the timer sets it back to
     * 0.
     */
    internal var countLoop = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attr: AttributeSet?) : this(context, attr, 0)

    constructor(context: Context, attr: AttributeSet?, defStyle: Int) : this(context, attr, defStyle, 0f)

    /**
     * With no bounds given, the view gets min 0, max Float.MAX_VALUE and a start at their mean,
     * about 1.7e38, in integer mode.
     */
    constructor(context: Context, attr: AttributeSet?, defStyle: Int, minValue: Float) : this(context, attr, defStyle, minValue, Float.MAX_VALUE)

    constructor(context: Context, attr: AttributeSet?, defStyle: Int, minValue: Float, maxValue: Float) : this(context, attr, defStyle, minValue, maxValue, (minValue + maxValue) / 2)

    constructor(context: Context, attr: AttributeSet?, defStyle: Int, minValue: Float, maxValue: Float, startValue: Float) : this(context, attr, defStyle, minValue, maxValue, startValue, false)

    constructor(context: Context, attr: AttributeSet?, defStyle: Int, minValue: Float, maxValue: Float, startValue: Float, isFloat: Boolean) : super(context, attr, defStyle) {
        this.minValue = minValue
        this.maxValue = maxValue
        this.startValue = startValue
        this.isFloat = isFloat

        // Both must exist before any listener runs, since the long-click handlers schedule on the
        // timer and the ticks post through the handler.
        animationLoopTimer = Timer()

        mainHandler = Handler(Looper.getMainLooper())

        currentValue = this.startValue

        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.horizontal_number_picker, this)

        lessButton = findViewById(R.id.less_button)
        plusButton = findViewById(R.id.plus_button)

        lessButton.setOnClickListener {
            Log.v(TAG, "Click less")
            changeValue(false)
        }

        plusButton.setOnClickListener {
            Log.v(TAG, "Click plus")
            changeValue(true)
        }

        numberTextView = findViewById(R.id.number_picker_tv) as TextView

        plusButton.setOnLongClickListener(object : OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                Log.v(TAG, "Long click plus")
                // Starts a repeat only when none is running; a second long press during a repeat
                // just drops its pressed look.
                if (!mAutoIncrement && !mAutoDecrement) {
                    mAutoIncrement = true
                    autoChangeValue()
                } else {
                    plusButton.isPressed = false
                }
                return false
            }
        })

        plusButton.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                // Only ends an increment repeat, so a release while nothing repeats falls through
                // to normal click handling.
                if (((event?.action == MotionEvent.ACTION_UP) || event?.action == MotionEvent.ACTION_CANCEL) && mAutoIncrement && !mAutoDecrement) {
                    Log.v(TAG, "STOP ${if (event?.action == MotionEvent.ACTION_UP) "UP" else "CANCEL"}")
                    mAutoDecrement = false
                    mAutoIncrement = mAutoDecrement
                    // The timer is replaced after cancel because a cancelled Timer throws if
                    // scheduled again.
                    animationLoopTimer.cancel()
                    countLoop = 0
                    animationLoopTimer = Timer()

                    plusButton.isPressed = false

                    // Returning true consumes the release before the button's own touch handling,
                    // so the release that ends a long press is not also counted as a tap.
                    return true

                }
                return false
            }

        })

        lessButton.setOnLongClickListener(object : OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                Log.v(TAG, "Long click plus")
                if (!mAutoDecrement && !mAutoIncrement) {
                    mAutoDecrement = true
                    autoChangeValue()
                } else {
                    lessButton.isPressed = false
                }
                return false
            }
        })


        // Mirrors the plus-button touch listener for the decrement repeat.
        lessButton.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (((event.action == MotionEvent.ACTION_UP) || event.action == MotionEvent.ACTION_CANCEL) && mAutoDecrement && !mAutoIncrement) {
                    Log.v(TAG, "STOP ${if (event.action == MotionEvent.ACTION_UP) "UP" else "CANCEL"}")
                    mAutoDecrement = false
                    mAutoIncrement = mAutoDecrement
                    countLoop = 0
                    animationLoopTimer.cancel()
                    animationLoopTimer = Timer()

                    lessButton.isPressed = false
                    return true
                }
                return false
            }
        })

        // The float flag is applied first, so its integer rounding touches only the constructor
        // values; min, max and start read from XML afterwards are kept as given. Each attribute
        // falls back to the constructor value when it is absent.
        val typedArr = context.obtainStyledAttributes(attr, R.styleable.HorizontalNumberPicker, 0, 0)
        this.setFloatFlag(typedArr.getBoolean(0, this.isFloat))
        this.setMinValue(typedArr.getFloat(2, this.minValue))
        this.setMaxValue(typedArr.getFloat(1, this.maxValue))
        this.setStartValue(typedArr.getFloat(3, this.startValue))
        typedArr.recycle()

        // Button states are computed again here because the attribute setters may have moved the
        // bounds or currentValue.
        lessButton.isClickable = currentValue > this.minValue
        lessButton.alpha = if (currentValue > this.minValue) 1f else 0.25f

        plusButton.isClickable = currentValue < this.maxValue
        plusButton.alpha = if (currentValue < this.maxValue) 1f else 0.25f

        setValue()
    }

    /**
     * If the new min passes max, max is pushed one step above it. For example, max 3 and new min 5
     * give max 6, or 5.1 in float mode. currentValue is left where it is, and only the button
     * states are refreshed.
     */
    fun setMinValue(minValue: Float) {
        this.minValue = minValue
        if (this.minValue > this.maxValue) {
            this.maxValue = this.minValue + (if (isFloat) 0.1f else 1f)
        }

        lessButton.isClickable = currentValue > minValue
        lessButton.alpha = if (currentValue > minValue) 1f else 0.25f

        plusButton.isClickable = currentValue < this.maxValue
        plusButton.alpha = if (currentValue < this.maxValue) 1f else 0.25f

    }

    /**
     * If the new max falls below min, min is pulled one step below it. For example, min 5 and new
     * max 3 give min 2.
     */
    fun setMaxValue(maxValue: Float) {
        this.maxValue = maxValue
        if (this.maxValue < this.minValue) {
            this.minValue = this.maxValue - (if (isFloat) 0.1f else 1f)
        }

        lessButton.isClickable = currentValue > minValue
        lessButton.alpha = if (currentValue > minValue) 1f else 0.25f

        plusButton.isClickable = currentValue < this.maxValue
        plusButton.alpha = if (currentValue < this.maxValue) 1f else 0.25f

    }

    /**
     * Clamps the start into [min, max] and makes it the current value. For example, with bounds 0
     * to 10, a start of 15 becomes 10. The label is then redrawn.
     */
    fun setStartValue(startValue: Float) {
        this.startValue = startValue
        if (startValue < this.minValue) {
            this.startValue = this.minValue
        } else if (startValue > this.maxValue) {
            this.startValue = this.maxValue
        }

        currentValue = this.startValue

        lessButton.isClickable = currentValue > minValue
        lessButton.alpha = if (currentValue > minValue) 1f else 0.25f

        plusButton.isClickable = currentValue < this.maxValue
        plusButton.alpha = if (currentValue < this.maxValue) 1f else 0.25f

        setValue()
    }

    /**
     * In integer mode, rounds all four values with Math.round, where halves go up, so 2.5 becomes
     * 3. It then restores min ≤ max and moves an out-of-range start to min. It does not refresh
     * the buttons or the label.
     */
    fun setFloatFlag(isFloat: Boolean) {
        this.isFloat = isFloat

        if (!this.isFloat) {
            this.minValue = Math.round(minValue).toFloat()
            this.maxValue = Math.round(maxValue).toFloat()
            this.startValue = Math.round(this.startValue).toFloat()
            this.currentValue = Math.round(this.currentValue).toFloat()
        }

        if (minValue > maxValue) {
            maxValue = minValue + if (isFloat) 0.1f else 1f
        }

        if (startValue < minValue || startValue > maxValue) {
            startValue = minValue
        }
    }

    private fun setValue() {
        if (isFloat) {
            // One decimal, formatted with the default locale, so the separator may be a comma.
            numberTextView.text = String.format("%.1f", currentValue)
        } else {
            // toInt truncates; values were rounded to whole numbers when integer mode was set.
            numberTextView.text = currentValue.toInt().toString()
        }
    }

    /**
     * @param increment true if we need increase value otherwise decrease
     * @param multiplier multiply value by this amount, for cases when you need increase/decrease value n times faster at the same time.
     */
    internal fun changeValue(increment: Boolean, multiplier: Int = 1) {

        if (increment) {
            if (currentValue < maxValue) {
                // The step is multiplier × 1, or × 0.1 in float mode, and is capped at max. For
                // example, value 9, max 10 and multiplier 6 give 10, not 15.
                currentValue = Math.min(maxValue, currentValue + if (isFloat) 0.1f * multiplier else 1f * multiplier)
                setValue()
                // Reaching max greys out plus and stops the repeat timer; the auto flag stays set
                // until the touch listener sees the release.
                if (currentValue >= maxValue) {
                    plusButton.isClickable = false
                    plusButton.alpha = 0.25f
                    this.animationLoopTimer.cancel()
                    this.animationLoopTimer = Timer()
                    this.countLoop = 0
                }
            }

            // Minus is re-enabled even when the value did not move.
            lessButton.isClickable = true
            lessButton.alpha = 1f
        } else {
            if (currentValue > minValue) {
                // The step is floored at min. For example, float mode 0.3, min 0 and multiplier 6
                // give 0, not -0.3.
                currentValue = Math.max(minValue, currentValue - if (isFloat) 0.1f * multiplier else 1f * multiplier)
                setValue()

                if (currentValue <= minValue) {
                    lessButton.isClickable = false
                    lessButton.alpha = 0.25f
                    this.animationLoopTimer.cancel()
                    this.animationLoopTimer = Timer()
                    this.countLoop = 0
                }

            }
            plusButton.isClickable = true
            plusButton.alpha = 1f
        }
    }

    private fun autoChangeValue() {
        // The first tick fires immediately, then one fires every loopPeriod ms on the timer's
        // thread. This needs an uncancelled Timer, which every stop path provides by replacing it.
        animationLoopTimer.scheduleAtFixedRate(
                AutoChangeTask(this),
                0, loopPeriod)
    }

    companion object {
        private val TAG = HorizontalNumberPicker::class.java.simpleName
    }

    /**
     * The default startValue uses the min and max passed to the constructor, not values set later
     * through the chained setters.
     */
    data class Builder(val context: Context, var minValue: Float = 0f, var maxValue: Float = 1f, var startValue: Float = (minValue + maxValue) / 2, var isFloat: Boolean = false) {
        fun setMinValue(minValue: Float): Builder {
            this.minValue = minValue
            return this
        }

        fun setMaxValue(maxValue: Float): Builder {
            this.maxValue = maxValue
            return this
        }

        fun setStartValue(startValue: Float): Builder {
            this.startValue = startValue
            return this
        }

        fun isFloat(isFloat: Boolean): Builder {
            this.isFloat = isFloat
            return this
        }

        /**
         * Applies the same normalization as setFloatFlag, but uses roundToInt, where ties round
         * toward positive infinity. For example, min 0.6 and max 0.4 in integer mode become 1 and
         * 0, then max becomes 2.
         */
        fun build(): HorizontalNumberPicker {
            if (!isFloat) {
                this.minValue = this.minValue.roundToInt().toFloat()
                this.maxValue = this.maxValue.roundToInt().toFloat()
                this.startValue = this.startValue.roundToInt().toFloat()
            }

            if (minValue > maxValue) {
                this.maxValue = minValue + if (isFloat) 0.1f else 1f
            }

            if (startValue < minValue || startValue > maxValue) {
                startValue = minValue
            }

            // Passes null attributes, so no XML values override these.
            return HorizontalNumberPicker(context, null, 0, minValue, maxValue, startValue, isFloat)
        }

    }
}
