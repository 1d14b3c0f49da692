/*
 * Hosts an IVS player in a full-screen black container and lets a host control loading, pausing
 * and stopping while it reports state changes, errors and picture-in-picture eligibility through
 * optional callbacks. The player only exists between onViewCreated and onDestroyView, so a URL
 * requested before then is parked and loaded once the view is ready. A shared set of flags
 * (auto-start, stopped, failed) is written by the public methods and read by the player listener.
 * Every state change, error, stop and video size change fires onPictureInPictureChanged so the
 * host can re-read canEnterPictureInPicture and pictureInPictureAspectRatio.
 */
package org.selnetia.plugins.nativeliveplayer

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Rational
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.amazonaws.ivs.player.Cue
import com.amazonaws.ivs.player.Player
import com.amazonaws.ivs.player.PlayerException
import com.amazonaws.ivs.player.PlayerView
import com.amazonaws.ivs.player.Quality

class PlayerFragment : Fragment() {
    private var playerView: PlayerView? = null
    private var player: Player? = null
    /**
     * Set by loadAndPlay and consumed on the first READY state; cleared by pausing, stopping,
     * errors and reaching PLAYING so a later READY does not restart playback.
     */
    private var shouldStartWhenReady = false
    private var stopped = false
    /**
     * Together with stopped, blocks picture-in-picture until the next loadAndPlay.
     */
    private var failed = false
    /**
     * Holds a URL requested while player is still null; onViewCreated loads it and stop() discards
     * it.
     */
    private var pendingPlaybackUrl: String? = null

    var pictureInPictureAspectRatio = DEFAULT_ASPECT_RATIO
        private set

    var onStateChanged: ((String) -> Unit)? = null
    var onPictureInPictureChanged: (() -> Unit)? = null
    var onPlayerError: ((String, String) -> Unit)? = null

    val isPlaying: Boolean
        get() = player?.state == Player.State.PLAYING

    /**
     * Only a playing or buffering player that was neither stopped nor failed qualifies, so READY,
     * IDLE and ENDED all return false.
     */
    val canEnterPictureInPicture: Boolean
        get() {
            if (stopped || failed) return false
            return when (player?.state) {
                Player.State.PLAYING,
                Player.State.BUFFERING -> true
                else -> false
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val root = FrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.BLACK)
        }

        playerView = PlayerView(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // Built-in controls are hidden, so playback changes only through this class's methods.
            setControlsEnabled(false)
        }

        root.addView(playerView)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The player belongs to the PlayerView, so it is null until the view exists and again
        // after onDestroyView.
        player = playerView?.player
        player?.addListener(playerListener)

        // A URL from loadAndPlay() called before the view existed takes precedence over the
        // creation argument, and a stop() since then loads neither.
        val initialUrl = pendingPlaybackUrl ?: arguments?.getString(ARG_PLAYBACK_URL)
        if (initialUrl != null && !stopped) {
            loadAndPlay(initialUrl)
        }
    }

    fun togglePlayPause() {
        val currentPlayer = player ?: return
        if (currentPlayer.state == Player.State.PLAYING) {
            shouldStartWhenReady = false
            currentPlayer.pause()
        } else {
            // Playing again ends an earlier stop(), so picture-in-picture is allowed again.
            stopped = false
            currentPlayer.play()
        }
    }

    /**
     * Clears the stop and failure flags and resets the aspect ratio before loading, so the
     * previous stream's state does not carry over.
     */
    fun loadAndPlay(playbackUrl: String) {
        stopped = false
        failed = false
        shouldStartWhenReady = true
        pictureInPictureAspectRatio = DEFAULT_ASPECT_RATIO

        val currentPlayer = player
        if (currentPlayer == null) {
            pendingPlaybackUrl = playbackUrl
            return
        }

        currentPlayer.load(Uri.parse(playbackUrl))
        currentPlayer.play()
        pendingPlaybackUrl = null
    }

    /**
     * Pauses rather than releases, so the same player can be reused by a later loadAndPlay or
     * togglePlayPause.
     */
    fun stop() {
        stopped = true
        shouldStartWhenReady = false
        pendingPlaybackUrl = null
        player?.pause()
        // canEnterPictureInPicture is now false, so the host is told to re-check it.
        onPictureInPictureChanged?.invoke()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        player?.removeListener(playerListener)
        // Released here because a new view creates a new PlayerView and player.
        player?.release()
        player = null
        playerView = null
    }

    private val playerListener = object : Player.Listener() {
        override fun onStateChanged(state: Player.State) {
            // Evaluated before the callback so playback starts even when no callback is set
            val stateName = when (state) {
                Player.State.IDLE -> "idle"
                Player.State.BUFFERING -> "buffering"
                Player.State.READY -> {
                    if (shouldStartWhenReady && !stopped) {
                        shouldStartWhenReady = false
                        player?.play()
                    }
                    "ready"
                }
                Player.State.PLAYING -> {
                    shouldStartWhenReady = false
                    "playing"
                }
                Player.State.ENDED -> "ended"
            }
            onStateChanged?.invoke(stateName)
            onPictureInPictureChanged?.invoke()
        }

        override fun onDurationChanged(duration: Long) {}

        override fun onQualityChanged(quality: Quality) {}

        // Falls back to generic message and type strings when the exception has none.
        override fun onError(exception: PlayerException) {
            failed = true
            shouldStartWhenReady = false
            onPictureInPictureChanged?.invoke()
            onPlayerError?.invoke(
                exception.message ?: "Player error",
                exception.errorType?.name ?: "player_error",
            )
        }

        override fun onRebuffering() {}

        override fun onCue(cue: Cue) {}

        override fun onSeekCompleted(position: Long) {}

        override fun onVideoSizeChanged(width: Int, height: Int) {
            val ratio = if (width > 0 && height > 0) width.toDouble() / height.toDouble() else 0.0
            // The range is inclusive; 1920x1080 gives 1.78 and is kept as Rational(1920, 1080),
            // 3000x1000 gives 3.0 and falls back to 16:9, and a zero dimension yields 0.0, which
            // also falls back.
            pictureInPictureAspectRatio = if (ratio in MIN_PIP_ASPECT_RATIO..MAX_PIP_ASPECT_RATIO) {
                Rational(width, height)
            } else {
                DEFAULT_ASPECT_RATIO
            }
            onPictureInPictureChanged?.invoke()
        }
    }

    companion object {
        private const val ARG_PLAYBACK_URL = "playback_url"
        private const val MIN_PIP_ASPECT_RATIO = 0.41841004184100417
        private const val MAX_PIP_ASPECT_RATIO = 2.39
        private val DEFAULT_ASPECT_RATIO = Rational(16, 9)

        /**
         * Without a URL the bundle stays empty, and nothing plays until loadAndPlay is called.
         */
        fun newInstance(playbackUrl: String? = null): PlayerFragment {
            return PlayerFragment().apply {
                arguments = Bundle().also { bundle ->
                    playbackUrl?.let { bundle.putString(ARG_PLAYBACK_URL, it) }
                }
            }
        }
    }
}
