/*
 * Shows ShowcaseView overlays one at a time, in the order wrappers were added. show polls the next
 * wrapper and builds an overlay around its target view. A touch-down on that overlay hides it and
 * calls show again, so each tap moves the queue on by one item. When show finds the queue empty,
 * it clears current and notifies completeListener. cancel hides the visible overlay and empties
 * the queue without notifying.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.Button

import com.github.amlcurran.showcaseview.ShowcaseView
import com.github.amlcurran.showcaseview.targets.ViewTarget
import com.velnelin.laserexaminer.R

import java.util.LinkedList
import java.util.Queue

class ShowCaseViewQueue(private val activity: Activity) : View.OnTouchListener {
    private val queue: Queue<ShowCaseViewWrapper> = LinkedList<ShowCaseViewWrapper>()
    private var current: ShowcaseView? = null

    var completeListener: Listener? = null

    fun add(wrapper: ShowCaseViewWrapper): Boolean {
        return queue.add(wrapper)
    }

    fun add(vararg wrappers: ShowCaseViewWrapper) {
        queue.addAll(wrappers)
    }

    fun show() {
        val wrapper = queue.poll()

        if (wrapper !== null) {
            val builder = ShowcaseView.Builder(activity)
                    .setTarget(ViewTarget(wrapper.targetView))
                    .setStyle(R.style.CustomShowCaseTheme)
                    .setContentText(wrapper.contextText)

            // A disabled, text-less, GONE button replaces the default end button, so tapping the
            // overlay itself is the only way to advance.
            val endButton = Button(activity)
            endButton.text = null
            endButton.isEnabled = false
            endButton.visibility = View.GONE

            current = builder.replaceEndButton(endButton).build()
            current!!.setOnTouchListener(this)
        } else {
            current = null
            completeListener?.onCompleted()
        }

    }

    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        // Comparing with current ignores touches from an overlay that has already been replaced.
        if (motionEvent?.action == MotionEvent.ACTION_DOWN && view is ShowcaseView && current == view) {
            view.hide()
            current = null
            show()
            view.performClick()
        }
        return true
    }

    fun cancel() {
        current?.hide()
        current = null
        if (queue.isNotEmpty()) {
            queue.clear()
        }
    }

    interface Listener {
        fun onCompleted()
    }
}
