/*
 * Gives the app's web page two Capacitor methods, create and pushTo. create checks its arguments,
 * builds an EmbeddedWebViewConfiguration, adds a container over the app's web view and commits an
 * EmbeddedWebViewFragment into it under TAG. pushTo looks that fragment up by the same tag and
 * hands it a path. Both methods reject bad input and a host that is not a FragmentActivity before
 * they switch to the UI thread. As a result, pushTo can only resolve after a create has been
 * committed.
 */
package org.selnetia.plugins.embeddedwebview

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Bridges JS calls to EmbeddedWebViewFragment, which it shows over the app's web view.
 */
@CapacitorPlugin(name = "EmbeddedWebView")
class EmbeddedWebViewPlugin : Plugin() {

    companion object {
        /**
         * TAG is the only link between create and pushTo. The tests also use it to find the
         * fragment again after the activity is recreated.
         */
        const val TAG = "EmbeddedWebViewFragment"
    }

    @PluginMethod
    fun create(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject("url is required")
            return
        }
        // If the styles object or its height is missing, height is 0, and the container is then
        // created zero pixels tall.
        val height = call.getObject("styles")?.getInteger("height") ?: 0
        val configuration = EmbeddedWebViewConfiguration(
            call.getObject("globalVariables") ?: JSObject(),
            EmbeddedWebViewConfiguration.Styles(height)
        )

        val activity = activity as? FragmentActivity
        if (activity == null) {
            call.reject("Host activity is not a FragmentActivity")
            return
        }

        // Fragment transactions must run on the UI thread. The call resolves once the fragment is
        // committed, so its web view exists for pushTo.
        activity.runOnUiThread {
            val density = activity.resources.displayMetrics.density
            val container = FrameLayout(activity).apply {
                id = View.generateViewId()
                // height is in CSS px and is multiplied by density to get device pixels,
                // truncated. For example, 300 at density 2.0 gives a 600 px tall container.
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (height * density).toInt())
            }
            // Added after the app's web view in the same parent, so it is drawn over it.
            (bridge.webView.parent as ViewGroup).addView(container)
            activity.supportFragmentManager.beginTransaction()
                .add(container.id, EmbeddedWebViewFragment(bridge, url, configuration), TAG)
                .commitNow()
            call.resolve()
        }
    }

    @PluginMethod
    fun pushTo(call: PluginCall) {
        val path = call.getString("path")
        if (path == null) {
            call.reject("path is required")
            return
        }

        val activity = activity as? FragmentActivity
        if (activity == null) {
            call.reject("Host activity is not a FragmentActivity")
            return
        }

        activity.runOnUiThread {
            val fragment = activity.supportFragmentManager.findFragmentByTag(TAG) as? EmbeddedWebViewFragment
            if (fragment == null) {
                call.reject("Embedded web view is not open")
                return@runOnUiThread
            }
            fragment.pushTo(path)
            call.resolve()
        }
    }
}
