package com.velnelin.laserexaminer.app.license

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView

class LicenseWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {
    private var bottomThreshold = 0 // Threshold (in pixels) for bottom detection
    private var isReached = false

    var listener: Listener? = null

    /**
     * Example: range 3000, height 1000, scrollY 2000 give distance 0, which counts as reached.
     */
    override fun onScrollChanged(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Calculate the vertical scroll range
        val scrollRange = computeVerticalScrollRange()
        // Calculate the distance from the bottom of the WebView
        val distanceFromBottom = scrollRange - (height + scrollY)
        // Check if the user has scrolled to the bottom (within the specified threshold)
        if (distanceFromBottom <= bottomThreshold && !isReached) {
            // Latched and never reset, so the listener is notified only once.
            isReached = true

            listener?.onBottomReached(true, this)
        }
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY)
    }

    interface Listener {
        fun onBottomReached(isReached : Boolean , view: View)
    }

    /**
     * Exposes the protected computeVerticalScrollRange so the activity can size its skip
     * animation.
     */
    internal fun getScrollRange() = this.computeVerticalScrollRange()
}
