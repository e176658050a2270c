/*
 * Root FrameLayout that lets an optional observer see every touch event before normal dispatch,
 * without consuming it.
 */
package org.selnetia.plugins.nativeliveplayer

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class LivePlayerRootLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    var onDispatchTouchEventObserver: ((MotionEvent) -> Unit)? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The observer runs first, so it sees every event even when a child consumes it.
        onDispatchTouchEventObserver?.invoke(ev)
        return super.dispatchTouchEvent(ev)
    }
}
