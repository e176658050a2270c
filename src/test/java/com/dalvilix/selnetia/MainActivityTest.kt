/*
 * Robolectric tests that start MainActivity through BridgeHarness and check what the host sets up.
 * The first test covers the bundled page loaded from the localhost origin and served by
 * Capacitor's local server, both plug-ins registered, and a transparent status bar. The second
 * covers how the web chrome client handles full-screen video: the video covers the decor view, the
 * system bars are hidden, and both are restored afterwards. RecordingShadowWebView is installed so
 * the harness can read every script the web view receives.
 */
package com.dalvilix.selnetia

import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class MainActivityTest {

    @Test
    fun startsTheBridgeWithTheBundledPageAndBothPlugins() {
        val app = BridgeHarness()
        val webView = app.bridge.webView

        assertEquals("https://localhost", shadowOf(webView).lastLoadedUrl)
        // Edge-to-edge: the page draws under transparent system bars.
        assertEquals(Color.TRANSPARENT, app.activity.window.statusBarColor)
        // Capacitor's local server answers the page's URL with the bundled public/index.html.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://localhost/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client's shouldInterceptRequest is called directly, so the test reads the local
        // server's response without any network.
        val page = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)
        assertTrue(page.data.bufferedReader().readText().contains("<title>Selnetia</title>"))

        val plugins = listOf("NativeLivePlayer", "EmbeddedWebView").map { app.bridge.getPlugin(it) }
        plugins.forEach { assertNotNull(it) }
        // The README's start command shows this line.
        println("Bridge up, page ${shadowOf(webView).lastLoadedUrl}, plug-ins: ${plugins.joinToString { it.id }}")

        // A later start reads back the app version that Capacitor saved at the first.
        app.finish()
        // A second harness in the same test starts a new activity after the first one has
        // finished, and it must load the same page again.
        assertEquals("https://localhost", shadowOf(BridgeHarness().bridge.webView).lastLoadedUrl)
    }

    @Test
    fun fullscreenWebVideoCoversTheWindowAndGivesItBack() {
        val app = BridgeHarness()
        val client = shadowOf(app.bridge.webView).webChromeClient
        val decor = app.activity.window.decorView as FrameLayout
        val video = View(app.activity)
        var hidden = 0
        var declined = 0

        // Each callback counts its invocations: hidden counts them for the shown video, and
        // declined for the refused one.
        client.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        assertEquals(decor, video.parent)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, video.layoutParams.height)
        assertFalse(barsVisible(app))

        // A second view is declined through its own callback; the first stays.
        client.onShowCustomView(View(app.activity), WebChromeClient.CustomViewCallback { declined++ })
        assertEquals(1, declined)
        assertEquals(decor, video.parent)

        // The second hide must do nothing, which the checks confirm: the first callback stays at 1
        // and the video stays detached.
        client.onHideCustomView()
        client.onHideCustomView()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertTrue(barsVisible(app))
    }

    private fun barsVisible(app: BridgeHarness): Boolean {
        // The main looper is idled first so pending inset changes reach the decor view. The !!
        // requires the decor view to be attached.
        shadowOf(Looper.getMainLooper()).idle()
        val insets = ViewCompat.getRootWindowInsets(app.activity.window.decorView)!!
        return insets.isVisible(WindowInsetsCompat.Type.statusBars()) && insets.isVisible(WindowInsetsCompat.Type.navigationBars())
    }
}
