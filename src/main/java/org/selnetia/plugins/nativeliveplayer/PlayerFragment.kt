/*
 * Plays a live stream with the IVS player. The view is a black full-size FrameLayout holding a
 * PlayerView with its controls turned off, and the Player is taken from that view in
 * onViewCreated. loadAndPlay may run before then; in that case it stores the URL, and
 * onViewCreated loads that pending URL in preference to the one given to newInstance. A private
 * listener maps player states to lowercase strings for onStateChanged, starts playback on READY,
 * and reports errors to both onPlayerError and LivePlayerFragment.onErrorListener. onDestroyView
 * releases the player and drops both references.
 */
package org.selnetia.plugins.nativeliveplayer

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.amazonaws.ivs.player.Player
import com.amazonaws.ivs.player.PlayerView

class PlayerFragment : Fragment() {

    companion object {
        private const val ARG_PLAYBACK_URL = "playback_url"

        /**
         * The URL is optional; when it is null the bundle stays empty and nothing plays until
         * loadAndPlay is called.
         */
        fun newInstance(playbackUrl: String? = null): PlayerFragment {
            return PlayerFragment().apply {
                arguments = Bundle().apply {
                    if (playbackUrl != null) putString(ARG_PLAYBACK_URL, playbackUrl)
                }
            }
        }
    }

    private var playerView: PlayerView? = null
    private var player: Player? = null
    private var pendingPlaybackUrl: String? = null

    var onPlayerError: ((message: String, code: String) -> Unit)? = null
    var onStateChanged: ((state: String) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val frameLayout = FrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }

        playerView = PlayerView(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setControlsEnabled(false)
        }

        frameLayout.addView(playerView)
        return frameLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The player exists only once onCreateView has built playerView; before that, every method
        // sees null.
        player = playerView?.player
        player?.addListener(playerListener)

        // For example, newInstance("a") followed by loadAndPlay("b") before the view exists loads
        // "b", not "a".
        val urlToLoad = pendingPlaybackUrl ?: arguments?.getString(ARG_PLAYBACK_URL)
        if (urlToLoad != null) {
            loadAndPlay(urlToLoad)
        }
    }

    val isPlaying: Boolean
        get() = player?.state == Player.State.PLAYING

    /**
     * Without a player this does nothing; any state other than PLAYING, such as BUFFERING or IDLE,
     * leads to play.
     */
    fun togglePlayPause() {
        val p = player ?: return
        if (p.state == Player.State.PLAYING) {
            p.pause()
        } else {
            p.play()
        }
    }

    fun loadAndPlay(playbackUrl: String) {
        val p = player
        if (p == null) {
            // Only the latest URL is kept, so an earlier pending URL is overwritten.
            pendingPlaybackUrl = playbackUrl
            return
        }
        p.load(Uri.parse(playbackUrl))
        p.play()
        pendingPlaybackUrl = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, isPlaying is false and loadAndPlay only stores a pending URL until a new
        // view is created.
        player?.removeListener(playerListener)
        player?.release()
        player = null
        playerView = null
    }

    private val playerListener = object : Player.Listener() {
        override fun onStateChanged(state: Player.State) {
            val stateStr = when (state) {
                Player.State.READY -> {
                    // Each loaded stream goes into playback as soon as it reaches READY, on top of
                    // the play call made in loadAndPlay.
                    player?.play()
                    "ready"
                }
                Player.State.PLAYING -> "playing"
                Player.State.BUFFERING -> "buffering"
                Player.State.IDLE -> "idle"
                Player.State.ENDED -> "ended"
            }
            onStateChanged?.invoke(stateStr)
        }

        override fun onCue(cue: com.amazonaws.ivs.player.Cue) {
        }

        override fun onError(exception: com.amazonaws.ivs.player.PlayerException) {
            val message = exception.message ?: "Player error"
            // When the exception has no message or no error type, the fallbacks "Player error" and
            // "player_error" are sent instead.
            val code = exception.errorType?.name ?: "player_error"
            onPlayerError?.invoke(message, code)
            // Also forward to LivePlayerFragment's error listener, which the plugin sets to send
            // the onError event to JS
            LivePlayerFragment.onErrorListener?.invoke(message, code)
        }

        override fun onRebuffering() {
        }

        override fun onSeekCompleted(position: Long) {
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {
        }

        override fun onQualityChanged(quality: com.amazonaws.ivs.player.Quality) {
        }

        override fun onDurationChanged(duration: Long) {
        }
    }
}
