package org.selnetia.plugins.nativeliveplayer

import android.app.Activity
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Applies full-screen player window settings once and puts back what was saved. apply() and
 * restore() each do nothing when called twice in a row.
 */
class WindowConfigSaver(private val activity: Activity) {

    private var saved = false
    private var savedSoftInputMode: Int = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
    private var savedDecorFitsSystemWindows: Boolean = true
    private var savedKeepScreenOnFlag: Boolean = false
    private var savedIsAppearanceLightStatusBars: Boolean = false
    private var savedNavigationBarsHidden: Boolean = false
    private var savedRequestedOrientation: Int = 0

    fun apply() {
        // This guard keeps a second apply() from saving the already-modified state over the
        // original.
        if (saved) return

        // Save current state
        savedRequestedOrientation = activity.requestedOrientation
        savedSoftInputMode = activity.window.attributes.softInputMode
        savedKeepScreenOnFlag =
            (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        savedIsAppearanceLightStatusBars = controller.isAppearanceLightStatusBars
        // These are fixed rather than read, so restore() always makes the decor fit system windows
        // and shows the navigation bars.
        savedNavigationBarsHidden = false
        savedDecorFitsSystemWindows = true
        saved = true

        // Enable edge-to-edge so content draws behind system bars.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)

        // Hide navigation bars but keep status bar visible.
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        // Transient behavior so bars re-appear on swipe but disappear again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        ViewCompat.requestApplyInsets(activity.window.decorView)

        // Keep screen on and resize on keyboard
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun restore() {
        if (!saved) return

        // Restore orientation
        activity.requestedOrientation = savedRequestedOrientation

        // Restore soft input mode. Through the attributes, since setSoftInputMode ignores the
        // unspecified mode (0) and would leave adjustResize in place.
        activity.window.attributes = activity.window.attributes.apply { softInputMode = savedSoftInputMode }

        // Restore keep screen on flag
        if (!savedKeepScreenOnFlag) {
            // The flag is cleared only if it was not already set before apply(), so a host that
            // kept the screen on keeps it on.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Restore decor fits system windows
        WindowCompat.setDecorFitsSystemWindows(activity.window, savedDecorFitsSystemWindows)

        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)

        // Restore appearance light status bars
        controller.isAppearanceLightStatusBars = savedIsAppearanceLightStatusBars

        // Show navigation bars again
        controller.show(WindowInsetsCompat.Type.navigationBars())

        ViewCompat.requestApplyInsets(activity.window.decorView)
        // A second insets request is posted to run after the current UI work completes, in
        // addition to the immediate one.
        activity.window.decorView.post {
            ViewCompat.requestApplyInsets(activity.window.decorView)
        }
        saved = false
    }
}
