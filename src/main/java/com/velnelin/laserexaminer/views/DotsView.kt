/*
 * Draws a row of up to eight dots from a fixed layout, each paired with a colored view that marks
 * the selection. The dot count and selected index can come from XML attributes read once in init.
 * They can later be changed through setNumberOfDots and selectDot, which keep the selection inside
 * the visible count. A tap on a dot reports its index to the registered Callback.
 */
package com.velnelin.laserexaminer.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.velnelin.laserexaminer.R

class DotsView @JvmOverloads constructor(context: Context,
                                         attrs: AttributeSet? = null,
                                         defStyleAttr: Int = 0)
  : LinearLayout(context, attrs, defStyleAttr) {


  private var delegate: Callback? = null
  private var selectedDot = 0
  private val dots = mutableListOf<View>()
  private val dotsColored = mutableListOf<View>()
  private var numberOfDots = 8


  init {
    LayoutInflater.from(context).inflate(R.layout.dots_layout, this)

    dots.add(findViewById(R.id.dot_1))
    dots.add(findViewById(R.id.dot_2))
    dots.add(findViewById(R.id.dot_3))
    dots.add(findViewById(R.id.dot_4))
    dots.add(findViewById(R.id.dot_5))
    dots.add(findViewById(R.id.dot_6))
    dots.add(findViewById(R.id.dot_7))
    dots.add(findViewById(R.id.dot_8))

    dotsColored.add(findViewById(R.id.dot_1_color))
    dotsColored.add(findViewById(R.id.dot_2_color))
    dotsColored.add(findViewById(R.id.dot_3_color))
    dotsColored.add(findViewById(R.id.dot_4_color))
    dotsColored.add(findViewById(R.id.dot_5_color))
    dotsColored.add(findViewById(R.id.dot_6_color))
    dotsColored.add(findViewById(R.id.dot_7_color))
    dotsColored.add(findViewById(R.id.dot_8_color))

    val length = dots.size
    for (i in 0 until length) {
      // Each listener keeps its own index i. Taps do nothing while no delegate is set.
      dots[i].setOnClickListener { delegate?.onDotClicked(i) }
    }

    val a = context.obtainStyledAttributes(attrs, R.styleable.DotsView, 0, 0)
    // index 0: number of dots
    val numberOfDots = a.getInteger(0, this.numberOfDots)
    if (numberOfDots in 1..8)
      setNumberOfDots(numberOfDots)

    // index 1: selected dot
    val selectedDot = a.getInteger(1, this.numberOfDots)
    if (selectedDot >= 0 && this.numberOfDots > selectedDot)
      selectDot(selectedDot)

    a.recycle()
  }


  fun setNumberOfDots(size: Int) {
    if (size !in 1..8)
      return

    numberOfDots = size

    for (i in 0 until 8)
      // Dots with an index below size stay visible. For example, size 3 shows dots 0 to 2 and
      // hides 3 to 7.
      dots[i].visibility = if (i <= size - 1) VISIBLE else GONE

    if (size == 1)
      // A count of one hides that dot too, so no dots show at all.
      dots[0].visibility = GONE

    // Keeps the selection in range. For example, selection 6 with size 4 moves to 3.
    if (selectedDot >= size)
      selectDot(size - 1)
  }

  val size: Int
    get() = numberOfDots

  fun setDelegate(delegate: Callback?) {
    this.delegate = delegate
  }


  fun selectDot(index: Int) {
    if (index < 0 || index >= numberOfDots)
      return

    selectedDot = index

    for (i in 0 until 8)
      // All eight colored views are repainted, so only the chosen one has the primary color and
      // the rest are grey.
      dotsColored[i].setBackground(context.getDrawable(if (i == index) R.color.colorPrimary else R.color.dot_grey))
  }


  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
  }


  interface Callback {
    fun onDotClicked(position: Int)
  }
}
