package org.selnetia.plugins.nativeliveplayer

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Rational
import android.view.View
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.selnetia.plugins.nativeliveplayer.example.ExampleHost

/** Keeps the picture-in-picture params that the activity gives the system, which Robolectric drops. */
@Implements(Activity::class)
class PictureInPictureParamsShadow : ShadowActivity() {
    var params: PictureInPictureParams? = null

    @Implementation
    protected fun setPictureInPictureParams(params: PictureInPictureParams) {
        this.params = params
    }
}

/** Playback on the IVS stand-in, the controls and picture-in-picture (jobs 7, 8 and 11). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PictureInPictureParamsShadow::class])
class PlaybackTest {
    private val host = ExampleHost()
    private val server = PlaylistServer(
        mapOf(
            "/live.m3u8" to "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x480\nlow/index.m3u8\n",
            "/tall.m3u8" to "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=300x900\nlow/index.m3u8\n",
        ),
    )

    @After
    fun stopServer() = server.close()

    private fun LiveStreamingActivity.state() = field<String>("currentPlayerState")

    private fun LiveStreamingActivity.pipParams() = Shadow.extract<PictureInPictureParamsShadow>(this).params!!

    @Test
    fun theSpinnerShowsUntilThePlayerPlays() {
        val screen = host.open()
        assertEquals(View.VISIBLE, screen.view("loadingContainer").visibility)
        assertEquals(View.VISIBLE, screen.view("loadingIndicator").visibility)
        host.call("setLiveStreamingSource", json("liveId" to "live-1", "playbackUrl" to server.url("/live.m3u8"), "provider" to "ivs"))
        host.settleUntil { screen.state() == "playing" }
        assertEquals(View.GONE, screen.view("loadingContainer").visibility)
    }

    @Test
    fun anErrorShowsTheFriendlyMessageForItsCodeOrTheDefault() {
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val errors = json("default" to "Cannot play", "errorNetwork" to "Check your connection")
        val screen = host.open(
            "playbackUrl" to "http://${InetAddress.getLoopbackAddress().hostAddress}:$closedPort/live.m3u8",
            "labels" to json("playerErrors" to errors),
        )
        host.settleUntil { screen.state() == "error" }
        val message = screen.field<TextView>("loadingErrorText")
        assertEquals("Check your connection", message.text.toString())
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(View.GONE, screen.view("loadingIndicator").visibility)
        assertFalse(screen.view("playerControlsOverlay").isClickable)
        assertFalse(screen.view("playPauseButton").isClickable)
        assertEquals("ERROR_NETWORK", host.events("onError").single().getString("code"))

        val missing = host.open("playbackUrl" to server.url("/missing.m3u8"), "labels" to json("playerErrors" to errors))
        host.settleUntil { missing.state() == "error" }
        assertEquals("Cannot play", missing.field<TextView>("loadingErrorText").text.toString())
        assertEquals("ERROR_NOT_AVAILABLE", host.events("onError").last().getString("code"))
    }

    @Test
    fun playPauseTogglesAndTheControlsShowOnATapAndFade() {
        val screen = host.open("playbackUrl" to server.url("/live.m3u8"))
        host.settleUntil { screen.state() == "playing" }
        val button = screen.view("playPauseButton")
        val player = screen.field<PlayerFragment>("playerFragment")
        assertEquals(R.drawable.ic_pause_24, button.shownResource())
        button.performClick()
        host.settle()
        assertFalse(player.isPlaying)
        assertEquals(R.drawable.ic_play_arrow_24, button.shownResource())
        button.performClick()
        host.settle()
        assertTrue(player.isPlaying)
        assertEquals(R.drawable.ic_pause_24, button.shownResource())

        val controls = screen.view("playerControlsOverlay")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        assertEquals(0f, controls.alpha)
        controls.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(1f, controls.alpha)
        controls.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0f, controls.alpha)
    }

    @Test
    fun pictureInPictureFollowsThePlayerAndClosingItClosesTheScreen() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val tall = host.open("playbackUrl" to server.url("/tall.m3u8"))
        host.settleUntil { tall.state() == "playing" }
        assertEquals(Rational(16, 9), tall.pipParams().aspectRatio)

        val screen = host.open("playbackUrl" to server.url("/live.m3u8"))
        assertTrue("an open screen is replaced", tall.isDestroyed)
        host.settleUntil { screen.state() == "playing" }
        assertEquals(Rational(640, 480), screen.pipParams().aspectRatio)
        assertTrue(screen.pipParams().isAutoEnterEnabled)
        screen.view("playPauseButton").performClick()
        host.settle()
        assertFalse(screen.pipParams().isAutoEnterEnabled)
        screen.view("playPauseButton").performClick()
        host.settle()
        assertTrue(screen.pipParams().isAutoEnterEnabled)
        screen.field<PlayerFragment>("playerFragment").stop()
        screen.view("playPauseButton").performClick()
        host.settle()
        assertTrue("playing again after stop()", screen.pipParams().isAutoEnterEnabled)

        screen.enterPictureInPictureMode(screen.pipParams())
        screen.onPictureInPictureModeChanged(true, screen.resources.configuration)
        listOf("headerBar", "contentCoordinator", "playerControlsOverlay", "loadingContainer")
            .forEach { assertEquals(it, View.GONE, screen.view(it).visibility) }
        host.launched.last().second.pause().stop()
        host.settle()
        assertTrue(screen.isDestroyed)
        assertEquals("userClosed", host.events("willModalClose").single().getString("reason"))
    }
}
