/*
 * Maps fullscreen state to an Activity orientation: rotation follows the sensor in fullscreen,
 * otherwise the screen is locked to portrait.
 */
package org.selnetia.plugins.nativeliveplayer

import android.content.pm.ActivityInfo

object FullscreenOrientationPolicy {
    fun requestedOrientation(isFullscreen: Boolean): Int {
        return if (isFullscreen) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
