package org.selnetia.plugins.embeddedwebview

import android.webkit.WebView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import kotlin.math.roundToInt

/**
 * Tells the page when the soft keyboard of the activity's window shows and hides, with the
 * window events that Ionic pages listen for: keyboardWillShow (detail.keyboardHeight in CSS px)
 * and keyboardWillHide.
 */
class KeyboardListener(private val activity: FragmentActivity, private val webView: WebView) {
    private var keyboardVisible = false

    /**
     * Called after each page load. The insets listener replaces the previous one, so a second call
     * does not add a second watcher.
     */
    fun listen() {
        ViewCompat.setOnApplyWindowInsetsListener(webView) { view, insets ->
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val visible = imeBottom > 0
            // Only a change between shown and hidden is reported, not each frame in between.
            if (visible != keyboardVisible) {
                keyboardVisible = visible
                if (visible) {
                    val height = (imeBottom / activity.resources.displayMetrics.density).roundToInt()
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('keyboardWillShow', { detail: { keyboardHeight: $height } }))", null)
                } else {
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('keyboardWillHide'))", null)
                }
            }
            ViewCompat.onApplyWindowInsets(view, insets)
        }
    }
}
