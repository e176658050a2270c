/*
 * Robolectric tests that drive the EmbeddedWebView plug-in through BridgeHarness, as the web app
 * does, and then call the embedded view's clients directly. They check the URL and container
 * height from create, the ordered scripts injected on page finish, external links, TLS errors,
 * restore after recreate, pushTo escaping, file choosing and keyboard events. Each test gets a
 * fresh harness in startApp, which finishApp ends, so no fragment carries over. create() is the
 * shared setup and returns the one EmbeddedWebView found under the decor view.
 */
package org.selnetia.plugins.embeddedwebview

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import com.dalvilix.selnetia.BridgeHarness
import com.dalvilix.selnetia.RecordingShadowWebView
import com.dalvilix.selnetia.descendants
import com.dalvilix.selnetia.idleFor
import com.dalvilix.selnetia.keyboard
import com.dalvilix.selnetia.scriptsOf
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * FileChooserParams.parseResult asks the installed WebView package, which Robolectric lacks
 * (UnsupportedOperationException): this does what the WebView does, the picked Uris on RESULT_OK,
 * else null.
 */
@Implements(FileChooserParams::class)
class WebViewFileChooserShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            // A cancel, or an OK with no data, returns null, which the page receives as no file
            // picked.
            if (resultCode != Activity.RESULT_OK || data == null) return null
            // clipData takes precedence. Without it, the single data Uri is used, and null is
            // returned if neither is set.
            val clip = data.clipData ?: return data.data?.let { arrayOf(it) }
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class, WebViewFileChooserShadow::class])
class EmbeddedWebViewTest {
    private lateinit var app: BridgeHarness
    private val url = "https://localhost/embedded/"

    @Before
    fun startApp() {
        app = BridgeHarness()
    }

    @After
    fun finishApp() = app.finish()

    private fun create(): EmbeddedWebView {
        // The height of 300 and the globals token and userId are the values the assertions below
        // compare against.
        app.call("EmbeddedWebView", "create", """{"url":"$url","globalVariables":{"token":"abc","userId":7},"styles":{"height":300}}""")
        // Lets layout passes run so that the container has its measured height before it is read.
        idleFor(100)
        // single() fails the test if no embedded view, or more than one, was added.
        return app.activity.window.decorView.descendants().filterIsInstance<EmbeddedWebView>().single()
    }

    private fun request(link: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(link)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun createShowsTheUrlAndEachLoadedPageGetsItsGlobals() {
        // Empty options must be rejected before any view is created, so create() still finds
        // exactly one view.
        assertTrue(app.call("EmbeddedWebView", "create", "{}").contains("url is required"))
        val webView = create()
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        val density = app.activity.resources.displayMetrics.density
        // The expected height is 300 CSS px times density, truncated just as the plug-in does it.
        assertEquals((300 * density).toInt(), (webView.parent as View).height)

        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, url)
        val scripts = scriptsOf(webView)
        // The scripts are checked by position: globals first, then the height variable, then the
        // safe areas, with initialized_global_variables last.
        assertEquals("""window.embedded_webview = {"token":"abc","userId":7}""", scripts[0])
        assertEquals("document.documentElement.style.setProperty('--embedded-content-height', '300px')", scripts[1])
        // The embedded page is told that its top and bottom safe areas are 0px.
        assertTrue(scripts[2].contains("s.setProperty('--ion-safe-area-top', '0px');s.setProperty('--ion-safe-area-bottom', '0px');"))
        assertEquals("window.dispatchEvent(new CustomEvent('initialized_global_variables'))", scripts.last())

        // A tapped link opens in an outside browser, and the embedded view stays where it was.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/news")))
        val opened = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.org/news"), opened.data)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // A link that no installed app opens is dropped, and the app goes on.
        shadowOf(app.activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("unknown-scheme://item/1")))

        var proceeded = false
        var cancelled = false
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun proceed() { proceeded = true }
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, url))
        // A certificate error must be cancelled and never allowed to proceed.
        assertTrue(cancelled)
        assertFalse(proceeded)
    }

    @Test
    fun anEmbeddedViewThatTheSystemRestoresKeepsItsUrlAndGlobals() {
        create()
        // recreate destroys and rebuilds the activity. The fragment found below is the one the
        // fragment manager restored, and it has a new web view.
        app.controller.recreate()
        idleFor(100)
        val restored = app.controller.get().supportFragmentManager
            .findFragmentByTag(EmbeddedWebViewPlugin.TAG) as EmbeddedWebViewFragment
        assertEquals(url, shadowOf(restored.webView).lastLoadedUrl)
        shadowOf(restored.webView).webViewClient.onPageFinished(restored.webView, url)
        // The globals are read from index 0 of the restored view's own script list, so they must
        // survive the restore.
        assertEquals("""window.embedded_webview = {"token":"abc","userId":7}""", scriptsOf(restored.webView)[0])
    }

    @Test
    fun pushToTellsThePageTheNewPath() {
        // Before any create there is no fragment under the tag, so pushTo is rejected.
        assertTrue(app.call("EmbeddedWebView", "pushTo", """{"path":"/news"}""").contains("Embedded web view is not open"))
        val webView = create()
        assertTrue(app.call("EmbeddedWebView", "pushTo", "{}").contains("path is required"))

        // The path contains slashes, an apostrophe and double quotes. In the expected script, each
        // / becomes \/ and each " becomes \", while the ' is left as is.
        app.call("EmbeddedWebView", "pushTo", """{"path":"/news/it's \"live\""}""")
        assertEquals(
            """window.dispatchEvent(new CustomEvent('embedded_content_navigation', { detail: { path: "\/news\/it's \"live\"" } } ))""",
            scriptsOf(webView).last()
        )
    }

    @Test
    fun aFileInputOpensAChooserAndThePageGetsThePickedFilesOrNull() {
        val webView = create()
        val chrome = shadowOf(webView).webChromeClient
        fun params(mode: Int) = object : FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // picked starts as an empty array rather than null, so the later assertNull proves that
        // the cancel reached the callback.
        var picked: Array<Uri>? = emptyArray()

        chrome.onShowFileChooser(webView, { picked = it }, params(FileChooserParams.MODE_OPEN_MULTIPLE))
        val chooser = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // MODE_OPEN_MULTIPLE must reach the wrapped intent as EXTRA_ALLOW_MULTIPLE set to true.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val first = Uri.parse("content://media/images/1")
        val second = Uri.parse("content://media/images/2")
        // The result carries two clipData items, which WebViewFileChooserShadow returns in the
        // same order.
        val result = Intent().apply { clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) } }
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, result)
        assertArrayEquals(arrayOf(first, second), picked)

        chrome.onShowFileChooser(webView, { picked = it }, params(FileChooserParams.MODE_OPEN))
        // A cancel with no data must deliver null, which replaces the earlier array.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun theKeyboardListenerTellsThePageWhenTheKeyboardShowsAndHidesOnce() {
        val webView = create()
        val client = shadowOf(webView).webViewClient
        // Two page finishes call listen twice, and only one event per change may still arrive.
        client.onPageFinished(webView, url)
        client.onPageFinished(webView, url)
        val scripts = scriptsOf(webView)
        // The scripts from page loading are dropped so that only keyboard events remain.
        scripts.clear()
        // This is the expected keyboard height in CSS px; for example, at density 2.0 an 800 px
        // inset gives 400.
        val height = (800 / app.activity.resources.displayMetrics.density).toInt()

        keyboard(app.activity, 800)
        // Sending the same height twice must still produce only one keyboardWillShow.
        keyboard(app.activity, 800)
        assertEquals(listOf("window.dispatchEvent(new CustomEvent('keyboardWillShow', { detail: { keyboardHeight: $height } }))"), scripts)
        keyboard(app.activity, 0)
        // drop(1) skips the show event, and exactly one hide event must follow it.
        assertEquals("window.dispatchEvent(new CustomEvent('keyboardWillHide'))", scripts.drop(1).single())
    }
}
