/*
 * Holds the object the embedded page sees as window.AndroidWebView: JSEventListener keeps the
 * activity, context, embedded web view and its container, and declares no methods.
 */
package org.selnetia.plugins.embeddedwebview

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity

object EmbeddedWebViewJSListener {
    /**
     * The object the embedded page sees as window.AndroidWebView.
     */
    class JSEventListener(
        private val activity: FragmentActivity,
        private val context: Context,
        private val webView: WebView,
        private val container: ViewGroup
    )
}
