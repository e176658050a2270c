/*
 * Hosts the embedded WebView. The constructor stores url, global variables and height in
 * arguments, and the getters rebuild them on each read. onCreateView remembers the container and
 * inflates the layout. onViewCreated configures the WebView, attaches both clients, loads the url,
 * and registers the JavaScript interface only when a container exists. pushTo needs onViewCreated
 * to have run first.
 */
package org.selnetia.plugins.embeddedwebview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.getcapacitor.Bridge
import org.json.JSONObject

/**
 * The url and configuration are kept in the arguments, so a fragment that the system restores
 * through the no-argument constructor gets them back; the bridge is not restored.
 */
class EmbeddedWebViewFragment(): Fragment() {
    constructor(bridge: Bridge, url: String, configuration: EmbeddedWebViewConfiguration): this() {
        this.bridge = bridge
        arguments = Bundle().apply {
            putString(ARG_URL, url)
            putString(ARG_GLOBAL_VARIABLES, configuration.getGlobalVaribles())
            putInt(ARG_HEIGHT, configuration.styles.height)
        }
    }

    companion object {
        const val ARG_URL = "url"
        const val ARG_GLOBAL_VARIABLES = "global_variables"
        const val ARG_HEIGHT = "height"
    }

    var bridge: Bridge? = null
    /**
     * Throws if the fragment has no arguments, as with the bare constructor used alone.
     */
    val url: String get() = requireArguments().getString(ARG_URL)!!
    /**
     * Each read parses a new configuration, whose styles carry only the stored height.
     */
    val configuration: EmbeddedWebViewConfiguration get() = EmbeddedWebViewConfiguration(
        JSONObject(requireArguments().getString(ARG_GLOBAL_VARIABLES)!!),
        EmbeddedWebViewConfiguration.Styles(requireArguments().getInt(ARG_HEIGHT))
    )

    /**
     * Null when the fragment is shown without a parent container, in which case jsListener is
     * never set.
     */
    var container: ViewGroup? = null

    lateinit var webView: EmbeddedWebView
    /**
     * Reading this before it is set throws, which happens whenever container is null.
     */
    lateinit var jsListener: EmbeddedWebViewJSListener.JSEventListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.container = container
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.embedd_webview_layout, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView = view.findViewById(R.id.native_webview_view)
        webView.settings.apply {
            domStorageEnabled = true
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }
        webView.setBackgroundColor(Color.TRANSPARENT)

        // Throws if the fragment is not attached to a FragmentActivity.
        val keyboard = KeyboardListener(activity as FragmentActivity, webView)

        webView.webViewClient = EmbeddedWebViewClient(configuration, keyboard)
        // The chrome client registers its result launcher in its constructor, so it is built here
        // during view creation.
        webView.webChromeClient = EmbeddedWebViewChromeClient(this, context as Context)
        webView.loadUrl(url)

        container?.also {
            jsListener = EmbeddedWebViewJSListener.JSEventListener(activity as FragmentActivity, context as Context, webView, it)
            webView.addJavascriptInterface(jsListener, "AndroidWebView")
        }
    }

    fun pushTo(path: String) {
        // webView is lateinit, so calling pushTo before onViewCreated throws.
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('embedded_content_navigation', { detail: { path: ${JSONObject.quote(path)} } } ))",
            null)
    }
}
