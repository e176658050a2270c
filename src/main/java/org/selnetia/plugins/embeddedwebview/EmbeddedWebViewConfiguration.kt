package org.selnetia.plugins.embeddedwebview

import org.json.JSONObject

/**
 * What the web app configured for an embedded view: the globals the page gets as
 * window.embedded_webview, and its styles.
 */
class EmbeddedWebViewConfiguration(private val globalVariables: JSONObject, val styles: Styles) {
    /**
     * height is the content height in CSS px.
     */
    class Styles(val height: Int)

    /**
     * The globals as a JSON object literal, ready to be assigned in JavaScript.
     */
    fun getGlobalVaribles(): String = globalVariables.toString()
}
