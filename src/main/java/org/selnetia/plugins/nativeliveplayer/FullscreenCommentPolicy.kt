/*
 * The footer shows only outside fullscreen and while the comment sheet is hidden.
 */
package org.selnetia.plugins.nativeliveplayer

object FullscreenCommentPolicy {
    fun shouldShowFooter(isFullscreen: Boolean, isCommentSheetHidden: Boolean): Boolean {
        return !isFullscreen && isCommentSheetHidden
    }
}
