package org.selnetia.plugins.embeddedwebview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The WebView that embedd_webview_layout inflates as native_webview_view.
 */
class EmbeddedWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr)
