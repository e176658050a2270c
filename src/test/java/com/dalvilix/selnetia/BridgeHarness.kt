package com.dalvilix.selnetia

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Robolectric's WebView keeps only the last script it was given; the tests read every script the
 * page got (plug-in answers and events arrive as scripts).
 */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

fun scriptsOf(webView: WebView): MutableList<String> = Shadow.extract<RecordingShadowWebView>(webView).scripts

/** The view and everything under it. */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descendants() } } ?: emptyList())

/** Runs the main looper for that long: posted work, animations and layout passes. */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Shows the soft keyboard that tall, or hides it at 0, as the window's insets tell the views. */
fun keyboard(activity: Activity, height: Int) {
    val insets = WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, height))
        .setVisible(WindowInsetsCompat.Type.ime(), height > 0)
        .build()
    ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, insets)
    idleFor(300)
}

/** Waits for work on other threads (the stand-in player's loads) to reach the main looper. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting until $what" }
        Thread.sleep(10)
        idleFor(20)
    }
}

/**
 * Starts MainActivity as Android does and calls plug-ins the way the web app does: an
 * androidBridge message through Capacitor's MessageHandler.
 */
class BridgeHarness {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val bridge: Bridge
    private var nextCallbackId = 1

    init {
        // A device has a WebView package installed; Robolectric has none unless told.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.230"
        })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        bridge = activity.bridge
    }

    val scripts: MutableList<String> get() = scriptsOf(bridge.webView)

    /** Posts a call and returns the answer the page got: window.Capacitor.fromNative({...}). */
    fun call(pluginId: String, method: String, options: String = "{}"): String {
        val id = post(pluginId, method, options)
        return scripts.lastOrNull { it.contains("\"callbackId\":\"$id\"") } ?: error("no answer to $method")
    }

    /** Registers for a plug-in event, as the web app's addListener does. */
    fun listen(pluginId: String, eventName: String) {
        listeners[eventName] = post(pluginId, "addListener", """{"eventName":"$eventName"}""")
    }

    /** Each event of that name that the page got. */
    fun events(eventName: String): List<String> =
        scripts.filter { it.contains("\"callbackId\":\"${listeners[eventName]}\"") }

    private val listeners = mutableMapOf<String, String>()

    private fun post(pluginId: String, method: String, options: String): String {
        val id = (nextCallbackId++).toString()
        val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage("""{"callbackId":"$id","pluginId":"$pluginId","methodName":"$method","options":$options}""")
        settle()
        return id
    }

    /** Ends the activity as Android does, so no fragment outlives its test. */
    fun finish() {
        controller.pause().stop().destroy()
    }

    /** Lets the plug-in thread and the main looper finish what they were given. */
    fun settle() {
        repeat(3) {
            val latch = CountDownLatch(1)
            bridge.execute { latch.countDown() }
            latch.await(5, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
