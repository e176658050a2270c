/*
 * These Robolectric tests drive the NativeLivePlayer plugin through BridgeHarness calls such as
 * openModal, pushComments, commentResult and closeModal, then check the LivePlayerFragment's views
 * and the activity window. Each test gets a new harness in startApp and finishes it in finishApp.
 * The private helpers search the fragment's view tree by type, text or content description, and
 * idleFor and waitUntil move the clock on until asynchronous work lands. The player behind
 * PlayerView only opens its source and reads its first byte, so the tests use temporary .m3u8
 * files as sources that can be played.
 */
package org.selnetia.plugins.nativeliveplayer

import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.ivs.player.PlayerView
import com.dalvilix.selnetia.BridgeHarness
import com.dalvilix.selnetia.RecordingShadowWebView
import com.dalvilix.selnetia.descendants
import com.dalvilix.selnetia.idleFor
import com.dalvilix.selnetia.keyboard
import com.dalvilix.selnetia.waitUntil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class NativeLivePlayerTest {
    /**
     * A new harness for each test, set in startApp, so no test sees another test's fragment,
     * events or window flags.
     */
    private lateinit var app: BridgeHarness

    @Before
    fun startApp() {
        app = BridgeHarness()
    }

    @After
    fun finishApp() = app.finish()

    /**
     * This is looked up by tag on every read, so it becomes null once the modal is removed, and
     * tests use that to check that the modal is closed.
     */
    private val fragment: LivePlayerFragment?
        get() = app.activity.supportFragmentManager.findFragmentByTag(LivePlayerFragment.TAG) as LivePlayerFragment?

    private fun views() = fragment!!.requireView().descendants()
    /**
     * This returns the first descendant of type T that matches, and throws NoSuchElementException
     * when there is none, so a missing view fails the test at this lookup.
     */
    private inline fun <reified T : View> find(crossinline predicate: (T) -> Boolean = { true }): T =
        views().filterIsInstance<T>().first { predicate(it) }
    /**
     * Unlike find, this gives null when no TextView has exactly this text, so tests can assert
     * that a label is absent.
     */
    private fun text(text: String) = views().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
    private fun button(description: String) = find<ImageButton> { it.contentDescription == description }
    /**
     * This is the view three parents above PlayerView. Its layoutParams.height is what the tests
     * compare with sixteenByNine, with -1 for fullscreen and with half of sixteenByNine while the
     * keyboard is up.
     */
    private val playerArea get() = find<PlayerView>().parent.parent.parent as View
    private val loadingOverlay get() = find<ProgressBar>().parent as View
    /**
     * single() requires exactly one child fragment and casts it to PlayerFragment, so a second or
     * missing child makes this throw instead of reporting a state.
     */
    private val playing get() = (fragment!!.childFragmentManager.fragments.single() as PlayerFragment).isPlaying
    private val sheet get() = find<CommentBottomSheetView>()
    private val sheetState get() = BottomSheetBehavior.from(sheet).state
    /**
     * Integer arithmetic on the display width rounds down. For example, a width of 1080 gives 1080
     * * 9 / 16 = 9720 / 16 = 607.
     */
    private val sixteenByNine = Resources.getSystem().displayMetrics.widthPixels * 9 / 16

    /**
     * The options text is pasted straight after the liveId pair, so it must start with a comma.
     * For example, ,"title":"X" gives {"liveId":"live-1","title":"X"}.
     */
    private fun open(options: String = "") = app.call("NativeLivePlayer", "openModal", """{"liveId":"live-1"$options}""").also { idleFor(100) }
    private fun back() = app.activity.onBackPressedDispatcher.onBackPressed().also { idleFor(500) }
    /**
     * The file holds a non-empty line so that the player's read of the first byte succeeds.
     * deleteOnExit removes it when the JVM ends.
     */
    private fun stream(): File = File.createTempFile("live", ".m3u8").apply { writeText("#EXTM3U\n"); deleteOnExit() }
    /**
     * The sheet is opened through a click on the parent of its title label, and later lookups need
     * it fully expanded, so this waits for STATE_EXPANDED and not just any state.
     */
    private fun openSheet() {
        (text("生配信コメント")!!.parent as View).performClick()
        waitUntil("the sheet is expanded") { sheetState == BottomSheetBehavior.STATE_EXPANDED }
    }

    @Test
    fun openModalShowsTheHeaderThePlayerAreaAndTheBody() {
        // Without a liveId the call returns an error and no fragment is added.
        assertTrue(app.call("NativeLivePlayer", "openModal", """{"title":"Live"}""").contains("liveId is required"))
        assertNull(fragment)

        // A second openModal replaces the first modal: only one LivePlayerFragment remains, and
        // the first title is gone.
        open(""","title":"First live"""")
        open(""","title":"Second live","html":"<p>Tonight's set list</p>"""")

        assertEquals(1, app.activity.supportFragmentManager.fragments.count { it is LivePlayerFragment })
        assertNull(text("First live"))
        assertTrue(text("Second live")!!.isShown)
        assertEquals(sixteenByNine, playerArea.layoutParams.height)
        // RecordingShadowWebView records the last loadDataWithBaseURL call, so the body HTML and
        // base URL can be read back here.
        val body = shadowOf(find<WebView>()).lastLoadDataWithBaseURL
        assertEquals("https://localhost", body.baseUrl)
        assertTrue(body.data.contains("""<div class="video-meta-title">Second live</div><div class="wysiwyg"><p>Tonight's set list</p></div>"""))
        val window = app.activity.window.attributes
        // The infix and binds tighter than !=, so this tests (flags and FLAG_KEEP_SCREEN_ON) != 0.
        assertTrue(window.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The mask keeps only the adjust bits, so state bits in softInputMode don't affect the
        // comparison.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, window.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.requestedOrientation)
    }

    @Test
    fun aSourceSetLaterPlaysAndOneNotThereYetShowsItsLabelAndIsRetried() {
        // The temp file is deleted at once, so its path exists but no file is there. The first
        // load then fails with ERROR_NOT_AVAILABLE and shows its label.
        val source = File.createTempFile("live", ".m3u8").apply { delete() }
        val sourceOptions = """{"liveId":"live-1","playbackUrl":"${Uri.fromFile(source)}","provider":"ivs"}"""
        // A source set before openModal is refused with an error message.
        assertTrue(app.call("NativeLivePlayer", "setLiveStreamingSource", sourceOptions).contains("Modal is not open"))
        // The listener is registered before the modal opens so that the first onError event is
        // recorded.
        app.listen("NativeLivePlayer", "onError")
        open(""","labels":{"playerErrors":{"errorNotAvailable":"Not started yet","default":"Playback failed"}}""")

        app.call("NativeLivePlayer", "setLiveStreamingSource", sourceOptions)
        waitUntil("the error label shows") { text("Not started yet")?.isShown == true }
        // Exactly one onError is expected, carrying the error type name as its code.
        assertTrue(app.events("onError").single().contains(""""code":"ERROR_NOT_AVAILABLE""""))

        // The stream starts; the retry 5 s later plays it.
        source.writeText("#EXTM3U\n")
        source.deleteOnExit()
        // The file gets its content before the clock is moved on, so the retried load finds it.
        // waitUntil then covers the load, which runs on another thread.
        idleFor(5000)
        waitUntil("the player plays") { playing }
        assertEquals(View.GONE, loadingOverlay.visibility)
    }

    @Test
    fun anErrorShowsTheDefaultLabelElseTheRawMessage() {
        // The player does not support the rtmp scheme, and no label is given for that code, so the
        // default label shows and the spinner is hidden.
        open(""","playbackUrl":"rtmp://127.0.0.1/live","labels":{"playerErrors":{"default":"Playback failed"}}""")
        waitUntil("the default label shows") { text("Playback failed")?.isShown == true }
        assertEquals(View.GONE, find<ProgressBar>().visibility)

        // With no labels at all, the player's own exception message is shown as it is.
        open(""","playbackUrl":"rtmp://127.0.0.1/live"""")
        waitUntil("the raw message shows") { text("Unsupported source: rtmp://127.0.0.1/live")?.isShown == true }
    }

    @Test
    fun playPauseControlsAndFullscreen() {
        open(""","playbackUrl":"${Uri.fromFile(stream())}"""")
        waitUntil("the player plays") { playing }
        val playPause = button("再生/一時停止")

        playPause.performClick()
        assertFalse(playing)
        assertEquals(R.drawable.ic_play_arrow_24, shadowOf(playPause.drawable).createdFromResId)
        playPause.performClick()
        assertTrue(playing)
        assertEquals(R.drawable.ic_pause_24, shadowOf(playPause.drawable).createdFromResId)

        // The controls hide by themselves; a tap on the player brings them back.
        val controls = playPause.parent as View
        // After 3000 ms with no touch, the controls fade to alpha 0. A tap brings them back within
        // 300 ms, and after another 3000 ms they hide again.
        idleFor(3000)
        assertEquals(0f, controls.alpha)
        controls.performClick()
        idleFor(300)
        assertEquals(1f, controls.alpha)
        idleFor(3000)
        assertEquals(0f, controls.alpha)

        val fullscreen = button("フルスクリーン")
        // Fullscreen allows sensor rotation, hides the header (the parent of the back button) and
        // sets the player area height to -1 (MATCH_PARENT). It also swaps the icon and hides the
        // status bar.
        fullscreen.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, app.activity.requestedOrientation)
        assertEquals(View.GONE, (button("戻る").parent as View).visibility)
        assertEquals(-1, playerArea.layoutParams.height)
        assertEquals(R.drawable.ic_fullscreen_exit_24, shadowOf(fullscreen.drawable).createdFromResId)
        assertFalse(statusBarShown())

        // A second click undoes all of this and restores portrait, the header, the 16:9 height and
        // the status bar.
        fullscreen.performClick()
        idleFor(100)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.requestedOrientation)
        assertEquals(View.VISIBLE, (button("戻る").parent as View).visibility)
        assertEquals(sixteenByNine, playerArea.layoutParams.height)
        assertTrue(statusBarShown())
    }

    /**
     * Insets change asynchronously, so this idles 100 ms before reading them. The !! fails the
     * test if the decor view has no root insets.
     */
    private fun statusBarShown(): Boolean {
        idleFor(100)
        return ViewCompat.getRootWindowInsets(app.activity.window.decorView)!!.isVisible(WindowInsetsCompat.Type.statusBars())
    }

    @Test
    fun backClosesTheSheetThenLeavesFullscreenThenClosesTheModal() {
        // Each back press undoes one layer at a time: first the sheet, then fullscreen, then the
        // modal. willModalClose fires only on the last press.
        app.listen("NativeLivePlayer", "willModalClose")
        open(""","commentEnabled":true""")
        openSheet()

        back()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState)
        button("フルスクリーン").performClick()
        back()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.requestedOrientation)
        assertTrue(app.events("willModalClose").isEmpty())

        back()
        assertNull(fragment)
        assertTrue(app.events("willModalClose").single().contains(""""reason":"userClosed""""))
    }

    @Test
    fun pushedCommentsShowInTheSheetWithArtistsInTheirColour() {
        // The missing comments argument is reported even though no modal is open yet.
        assertTrue(app.call("NativeLivePlayer", "pushComments", "{}").contains("comments is required"))
        open(""","commentEnabled":true,"artistCommentBackgroundColor":"#ff0000"""")
        // The third comment has no id, so it is dropped: itemCount stays 2 and no row shows
        // "Ghost".
        app.call("NativeLivePlayer", "pushComments", """{"comments":[
            {"id":"c1","userName":"Fan","body":"Hello"},
            {"id":"c2","userName":"Band","body":"Thanks","isArtist":true},
            {"userName":"Ghost","body":"No id"}]}""")
        openSheet()

        val list = find<RecyclerView>()
        assertEquals(2, list.adapter!!.itemCount)
        assertNull(text("Ghost"))
        val artistRow = list.findContainingItemView(text("Band")!!)!!
        // An artist row takes artistCommentBackgroundColor, here #ff0000, which equals Color.RED.
        // A fan row keeps #efefef.
        assertEquals(Color.RED, (artistRow.background as ColorDrawable).color)
        val fanRow = list.findContainingItemView(text("Fan")!!)!!
        assertEquals(Color.parseColor("#efefef"), (fanRow.background as ColorDrawable).color)
        val avatar = fanRow.findViewById<android.widget.ImageView>(R.id.commentAvatar)
        // A comment without an avatar shows the ic_user_profile drawable.
        assertEquals(R.drawable.ic_user_profile, shadowOf(avatar.drawable).createdFromResId)

        val many = (1..40).joinToString(",") { """{"id":"m$it","userName":"Fan","body":"Comment $it"}""" }
        // The test waits, instead of asserting once, for the list to bring position 39 into view
        // after the large push.
        app.call("NativeLivePlayer", "pushComments", """{"comments":[$many]}""")
        waitUntil("the list scrolled to the newest comment") {
            (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() == 39
        }
    }

    @Test
    fun aWrittenCommentIsSentAndItsResultShown() {
        app.listen("NativeLivePlayer", "onCommentSubmit")
        open(""","commentEnabled":true""")
        openSheet()
        // While not logged in, pressing send emits no onCommentSubmit event.
        find<EditText>().setText("Not logged in")
        text("送信")!!.performClick()
        app.settle()
        assertTrue(app.events("onCommentSubmit").isEmpty())

        open(""","commentEnabled":true,"isLoggedIn":true,"labels":{"commentSendError":"Could not send"}""")
        openSheet()
        val input = find<EditText>()
        // Text that is only spaces is not sent either.
        input.setText("   ")
        text("送信")!!.performClick()
        app.settle()
        assertTrue(app.events("onCommentSubmit").isEmpty())

        input.setText("Great show")
        text("送信")!!.performClick()
        app.settle()
        assertTrue(app.events("onCommentSubmit").single().contains(""""text":"Great show""""))

        // A failed result shows the commentSendError label and keeps the typed text. A later
        // success clears the input and hides the label.
        app.call("NativeLivePlayer", "commentResult", """{"success":false,"error":"rate limited"}""")
        assertTrue(text("Could not send")!!.isShown)
        assertEquals("Great show", input.text.toString())
        app.call("NativeLivePlayer", "commentResult", """{"success":true}""")
        assertEquals("", input.text.toString())
        assertFalse(text("Could not send")!!.isShown)
    }

    @Test
    fun theKeyboardHalvesThePlayerAndATapOutsideTheInputHidesIt() {
        open(""","commentEnabled":true,"isLoggedIn":true""")
        openSheet()
        // With keyboard(app.activity, 800) the player area drops to half of sixteenByNine, for
        // example 607 / 2 = 303. With 0 it goes back to the full height.
        keyboard(app.activity, 800)
        assertEquals(sixteenByNine / 2, playerArea.layoutParams.height)
        keyboard(app.activity, 0)
        assertEquals(sixteenByNine, playerArea.layoutParams.height)

        val input = find<EditText>()
        val root = fragment!!.requireView()
        // Each event is sent at x = 100 and the given y, with downTime 0, the current uptime and
        // metaState 0, straight to the fragment's root view.
        fun touch(vararg points: Pair<Int, Float>) {
            points.forEach { (action, y) ->
                root.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100f, y, 0))
            }
        }
        val location = IntArray(2).also { input.getLocationOnScreen(it) }
        input.requestFocus()
        // A tap 5 px below the top edge of the input on screen lands inside the input, so focus
        // stays.
        touch(MotionEvent.ACTION_DOWN to location[1] + 5f, MotionEvent.ACTION_UP to location[1] + 5f)
        assertTrue(input.isFocused)
        // A drag from y 60 to y 160 is not treated as a tap outside, so focus stays.
        touch(MotionEvent.ACTION_DOWN to 60f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 160f)
        assertTrue(input.isFocused)
        // A plain tap at y 60 with no movement clears the input's focus.
        touch(MotionEvent.ACTION_DOWN to 60f, MotionEvent.ACTION_UP to 60f)
        assertFalse(input.isFocused)
    }

    @Test
    fun closeModalClosesWithTheReasonAndRestoresTheWindow() {
        app.listen("NativeLivePlayer", "willModalClose")
        // The orientation and soft input mode are captured before opening, so the test can check
        // that closing restores them exactly.
        val orientation = app.activity.requestedOrientation
        val softInputMode = app.activity.window.attributes.softInputMode
        open()

        // The reason given to closeModal is passed on in the willModalClose event.
        app.call("NativeLivePlayer", "closeModal", """{"reason":"liveEnded"}""")
        idleFor(100)

        assertNull(fragment)
        assertTrue(app.events("willModalClose").single().contains(""""reason":"liveEnded""""))
        val window = app.activity.window.attributes
        // After closing, keep-screen-on is cleared and both saved window values are back.
        assertEquals(0, window.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(softInputMode, window.softInputMode)
        assertEquals(orientation, app.activity.requestedOrientation)
        // closeModal with no modal open still returns success:true.
        assertTrue(app.call("NativeLivePlayer", "closeModal").contains(""""success":true"""))
    }
}
