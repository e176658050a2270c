/*
 * Bridges a Capacitor web app to a native live-stream modal. openModal packs its options into a
 * Bundle and adds a LivePlayerFragment over the activity content. The other methods reach the open
 * modal through LivePlayerFragment.currentInstance. Each fragment access is posted with
 * runOnUiThread. Events flow back through three callbacks kept on LivePlayerFragment: load
 * installs the comment and error ones, openModal installs the close one, and handleOnDestroy
 * clears all three. The other methods need openModal to have run first; without a modal,
 * setLiveStreamingSource rejects and the rest just resolve.
 */
package org.selnetia.plugins.nativeliveplayer

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NativeLivePlayer")
class NativeLivePlayerPlugin : Plugin() {

    @PluginMethod
    fun openModal(call: PluginCall) {
        // liveId is the only required option here, and rejecting on it happens before any bundle
        // or UI work.
        val liveId = call.getString("liveId")
        if (liveId == null) {
            call.reject("liveId is required")
            return
        }

        val playbackUrl = call.getString("playbackUrl")
        val provider = call.getString("provider")
        // commentEnabled and isLoggedIn default to false when absent, and unlike the other options
        // they are always written to the bundle.
        val commentEnabled = call.getBoolean("commentEnabled") ?: false
        val title = call.getString("title")
        val html = call.getString("html")
        val textColor = call.getString("textColor")
        val backgroundColor = call.getString("backgroundColor")
        val commentBackgroundColor = call.getString("commentBackgroundColor")
        val artistCommentBackgroundColor = call.getString("artistCommentBackgroundColor")
        val primaryColor = call.getString("primaryColor")
        val borderColor = call.getString("borderColor")
        val tabBarBackgroundColor = call.getString("tabBarBackgroundColor")
        val inputFieldBackgroundColor = call.getString("inputFieldBackgroundColor")
        // labels is an optional nested object; when it is missing, every label and player error
        // below becomes null through ?. and is left out.
        val labelsObj = call.getObject("labels")
        val commentPlaceholder = labelsObj?.getString("commentPlaceholder")
        val commentSubmit = labelsObj?.getString("commentSubmit")
        val commentTrigger = labelsObj?.getString("commentTrigger")
        val commentSendError = labelsObj?.getString("commentSendError")
        val commentModalTitle = labelsObj?.getString("commentModalTitle")
        val commentFooterTitle = labelsObj?.getString("commentFooterTitle")
        // Player error strings sit one level deeper, under labels.playerErrors.
        val playerErrorsObj = labelsObj?.getJSObject("playerErrors")
        val currentUserName = call.getString("currentUserName")
        val currentUserAvatarUrl = call.getString("currentUserAvatarUrl")
        val isLoggedIn = call.getBoolean("isLoggedIn") ?: false

        // Only non-null values are put, so the fragment sees an absent key rather than a null for
        // options the caller left out; for example, there is no textColor key at all when
        // textColor was not sent.
        val args = Bundle().apply {
            putString(LivePlayerFragment.ARG_LIVE_ID, liveId)
            if (playbackUrl != null) putString(LivePlayerFragment.ARG_PLAYBACK_URL, playbackUrl)
            if (provider != null) putString(LivePlayerFragment.ARG_PROVIDER, provider)
            putBoolean(LivePlayerFragment.ARG_COMMENT_ENABLED, commentEnabled)
            if (title != null) putString(LivePlayerFragment.ARG_TITLE, title)
            if (html != null) putString(LivePlayerFragment.ARG_HTML, html)
            if (textColor != null) putString(LivePlayerFragment.ARG_TEXT_COLOR, textColor)
            if (backgroundColor != null) putString(LivePlayerFragment.ARG_BACKGROUND_COLOR, backgroundColor)
            if (commentBackgroundColor != null) putString(LivePlayerFragment.ARG_COMMENT_BG_COLOR, commentBackgroundColor)
            if (artistCommentBackgroundColor != null) putString(LivePlayerFragment.ARG_ARTIST_COMMENT_BG_COLOR, artistCommentBackgroundColor)
            if (primaryColor != null) putString(LivePlayerFragment.ARG_PRIMARY_COLOR, primaryColor)
            if (borderColor != null) putString(LivePlayerFragment.ARG_BORDER_COLOR, borderColor)
            if (tabBarBackgroundColor != null) putString(LivePlayerFragment.ARG_TAB_BAR_BG_COLOR, tabBarBackgroundColor)
            if (inputFieldBackgroundColor != null) putString(LivePlayerFragment.ARG_INPUT_FIELD_BG_COLOR, inputFieldBackgroundColor)
            if (commentPlaceholder != null) putString(LivePlayerFragment.ARG_LABEL_COMMENT_PLACEHOLDER, commentPlaceholder)
            if (commentSubmit != null) putString(LivePlayerFragment.ARG_LABEL_COMMENT_SUBMIT, commentSubmit)
            if (commentTrigger != null) putString(LivePlayerFragment.ARG_LABEL_COMMENT_TRIGGER, commentTrigger)
            if (commentSendError != null) putString(LivePlayerFragment.ARG_LABEL_COMMENT_SEND_ERROR, commentSendError)
            if (commentModalTitle != null) putString(LivePlayerFragment.ARG_LABEL_COMMENT_MODAL_TITLE, commentModalTitle)
            if (commentFooterTitle != null) putString(LivePlayerFragment.ARG_LABEL_COMMENT_FOOTER_TITLE, commentFooterTitle)
            if (playerErrorsObj != null) {
                playerErrorsObj.getString("default")?.let { putString(LivePlayerFragment.ARG_PLAYER_ERROR_DEFAULT, it) }
                playerErrorsObj.getString("timeout")?.let { putString(LivePlayerFragment.ARG_PLAYER_ERROR_TIMEOUT, it) }
                playerErrorsObj.getString("errorNetwork")?.let { putString(LivePlayerFragment.ARG_PLAYER_ERROR_NETWORK, it) }
                playerErrorsObj.getString("errorNotAvailable")?.let { putString(LivePlayerFragment.ARG_PLAYER_ERROR_NOT_AVAILABLE, it) }
                playerErrorsObj.getString("errorNotSupported")?.let { putString(LivePlayerFragment.ARG_PLAYER_ERROR_NOT_SUPPORTED, it) }
            }
            if (currentUserName != null) putString(LivePlayerFragment.ARG_CURRENT_USER_NAME, currentUserName)
            if (currentUserAvatarUrl != null) putString(LivePlayerFragment.ARG_CURRENT_USER_AVATAR_URL, currentUserAvatarUrl)
            putBoolean(LivePlayerFragment.ARG_IS_LOGGED_IN, isLoggedIn)
        }

        val activity = activity
        if (activity == null) {
            call.reject("Activity is not available")
            return
        }

        // supportFragmentManager exists only on FragmentActivity, so other hosts are rejected
        // instead of cast.
        if (activity !is FragmentActivity) {
            call.reject("Host activity is not a FragmentActivity")
            return
        }

        // Fragment transactions are done on the main thread, and the call resolves inside this
        // block once the commit is queued, not when the modal is on screen.
        activity.runOnUiThread {
            val fragmentManager = activity.supportFragmentManager
            val existing = fragmentManager.findFragmentByTag(LivePlayerFragment.TAG)
            // Popping the TAG entry inclusively removes a previously opened modal and anything
            // stacked above it, so a second openModal replaces the first instead of stacking two.
            if (existing != null) {
                fragmentManager.popBackStack(LivePlayerFragment.TAG, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            // The fragment is added over android.R.id.content and recorded on the back stack under
            // TAG, so both the back button and the pop above can remove it.
            val fragment = LivePlayerFragment.newInstance(args)
            fragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, LivePlayerFragment.TAG)
                .addToBackStack(LivePlayerFragment.TAG)
                .commit()
            call.resolve()
        }

        // The close listener is replaced on every openModal call and assigned on the calling
        // thread, while the fragment is built in the posted block. It forwards each reason as a
        // willModalClose event with data {reason}.
        LivePlayerFragment.onWillModalCloseListener = { reason ->
            val data = JSObject()
            data.put("reason", reason)
            notifyListeners("willModalClose", data)
        }
    }

    @PluginMethod
    fun pushComments(call: PluginCall) {
        // The call rejects only when comments is absent; an empty array still resolves with an
        // empty list.
        val commentsArray = call.getArray("comments")
        if (commentsArray == null) {
            call.reject("comments is required")
            return
        }

        val comments = mutableListOf<CommentItem>()
        for (i in 0 until commentsArray.length()) {
            // Entries that are not JSON objects are skipped silently.
            val obj = commentsArray.optJSONObject(i) ?: continue
            // Entries without an id are skipped
            val id = obj.optString("id", "")
            if (id.isEmpty()) continue
            val userName = obj.optString("userName", "")
            val body = obj.optString("body", "")
            // org.json optString turns an explicit JSON null into the text "null", so has and
            // isNull are checked first. For example, {"id":"c1","avatarUrl":null} gives a null
            // avatarUrl, while a missing userName or body becomes an empty string.
            val avatarUrl = if (obj.has("avatarUrl") && !obj.isNull("avatarUrl")) obj.optString("avatarUrl") else null
            val isArtist = obj.optBoolean("isArtist", false)
            comments.add(CommentItem(id, userName, body, avatarUrl, isArtist))
        }

        val activity = activity
        // Without an activity or an open modal, the comments are dropped and the call still
        // resolves, so pushing early is not an error.
        if (activity == null) {
            call.resolve()
            return
        }

        activity.runOnUiThread {
            val fragment = LivePlayerFragment.currentInstance
            if (fragment == null) {
                call.resolve()
                return@runOnUiThread
            }
            // The whole parsed list is handed over in one call, in input order.
            fragment.updateComments(comments)
            call.resolve()
        }
    }

    @PluginMethod
    fun setLiveStreamingSource(call: PluginCall) {
        // liveId, playbackUrl and provider are all required here, unlike openModal, where only
        // liveId is.
        val liveId = call.getString("liveId")
        if (liveId == null) {
            call.reject("liveId is required")
            return
        }

        val playbackUrl = call.getString("playbackUrl")
        if (playbackUrl == null) {
            call.reject("playbackUrl is required")
            return
        }

        val provider = call.getString("provider")
        if (provider == null) {
            call.reject("provider is required")
            return
        }

        val activity = activity
        if (activity == null) {
            call.reject("Activity is not available")
            return
        }

        activity.runOnUiThread {
            val fragment = LivePlayerFragment.currentInstance
            if (fragment == null) {
                // This is the only method that rejects when no modal is open.
                call.reject("Modal is not open")
                return@runOnUiThread
            }
            fragment.updateSource(liveId, playbackUrl, provider)
            call.resolve()
        }
    }

    @PluginMethod
    fun closeModal(call: PluginCall) {
        // A missing reason becomes "userClosed"; with no modal open, finishWithReason is skipped
        // and the call still resolves.
        val reason = call.getString("reason") ?: "userClosed"

        val activity = activity
        if (activity == null) {
            call.resolve()
            return
        }

        activity.runOnUiThread {
            val fragment = LivePlayerFragment.currentInstance
            fragment?.finishWithReason(reason)
            call.resolve()
        }
    }

    @PluginMethod
    fun commentResult(call: PluginCall) {
        // A missing success value reads as false, and error may be null.
        val success = call.getBoolean("success") ?: false
        val error = call.getString("error")

        val activity = activity
        if (activity == null) {
            call.resolve()
            return
        }

        activity.runOnUiThread {
            val fragment = LivePlayerFragment.currentInstance
            fragment?.handleCommentResult(success, error)
        }
        // The call resolves right away, before the posted block hands the result to the modal.
        call.resolve()
    }

    override fun load() {
        super.load()

        // Submitted comment text reaches JS as an onCommentSubmit event with data {text}.
        LivePlayerFragment.onCommentSubmitListener = { text ->
            val data = JSObject()
            data.put("text", text)
            notifyListeners("onCommentSubmit", data)
        }

        // Player errors reach JS as an onError event with data {message, code}; PlayerFragment
        // invokes this listener on each player error.
        LivePlayerFragment.onErrorListener = { message, code ->
            val data = JSObject()
            data.put("message", message)
            data.put("code", code)
            notifyListeners("onError", data)
        }
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // The listeners are held on LivePlayerFragment rather than on this plugin instance, so
        // clearing them here stops events from being sent through a destroyed plugin.
        LivePlayerFragment.onCommentSubmitListener = null
        LivePlayerFragment.onErrorListener = null
        LivePlayerFragment.onWillModalCloseListener = null
    }
}
