/*
 * Keeps every link navigation out of the WebView by handing it to an external app. After each page
 * load with a configuration present, it starts the keyboard listener and injects global variables,
 * a content height variable and zeroed safe-area insets. It then dispatches an initialized event,
 * queued after those scripts. SSL errors cancel the load.
 */
package org.selnetia.plugins.embeddedwebview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.math.ceil

class EmbeddedWebViewClient(private val configuration: EmbeddedWebViewConfiguration?, private val keyboardListener: KeyboardListener): WebViewClient() {
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A request without a URL opens nothing but is still blocked by the return below.
        request.url?.also { uri ->
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
            try {
                // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK set above
                // is needed to start the viewer.
                view.context?.applicationContext?.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No installed app opens this link, so it is dropped.
            }
        }

        // True means the WebView never loads the link itself, even when no app could open it.
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Without a configuration none of the steps below run, not even the keyboard listener.
        configuration ?: return

        keyboardListener.listen()

        // The global variables string is inserted as raw script, so it must already be a valid
        // JavaScript expression.
        view?.evaluateJavascript("window.embedded_webview = ${configuration.getGlobalVaribles()}", null)

        // Content height in CSS pixels; falls back to the configured height before layout
        val display = view?.resources?.displayMetrics
        val density = display?.density ?: 1f
        // Physical pixels are divided by density and rounded up, e.g. 1920 px at density 2.625
        // gives 731.43, then 732. A height of 0 before layout becomes null.
        val maxContentHeight = view?.height?.takeIf { it > 0 }?.div(density)
            ?.let { ceil(it).toInt() }
        val insetBottom = maxContentHeight ?: configuration.styles.height
        view?.evaluateJavascript(
            "document.documentElement.style.setProperty('--embedded-content-height', '${insetBottom}px')",
            null
        )

        view?.evaluateJavascript(
            "var s = document.documentElement.style;" +
                "s.setProperty('--ion-safe-area-top', '0px');" +
                "s.setProperty('--ion-safe-area-bottom', '0px');" +
                "s.setProperty('--ion-safe-area-left', '0px');" +
                "s.setProperty('--ion-safe-area-right', '0px');",
            null
        )

        view?.evaluateJavascript("window.dispatchEvent(new CustomEvent('initialized_global_variables'))", null)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        super.onReceivedSslError(view, handler, error)
        // Cancelling means a page with a certificate error never shows.
        handler?.cancel()
    }
}
