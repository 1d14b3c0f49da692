package org.selnetia.plugins.nativeliveplayer

import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.selnetia.plugins.nativeliveplayer.example.ExampleHost

/** The web app's calls and the events it gets, posted through the Capacitor bridge (jobs 1-6 and 13). */
@RunWith(RobolectricTestRunner::class)
class PluginCallsTest {
    private val host = ExampleHost()

    private fun rejection(callbackId: String) = host.answer(callbackId)!!.getJSONObject("error").getString("message")

    @Test
    fun openModalOpensTheScreenWithEveryForwardedOption() {
        val colours = listOf(
            "textColor", "backgroundColor", "commentBackgroundColor", "artistCommentBackgroundColor", "primaryColor",
            "borderColor", "tabBarBackgroundColor", "inputFieldBackgroundColor",
        )
        val id = host.call(
            "openModal",
            json(
                "liveId" to "live-9", "playbackUrl" to "file:///none.m3u8", "provider" to "ivs", "commentEnabled" to true,
                "title" to "Evening live & <encore>", "html" to "<p>Set list</p>", "currentUserName" to "Aki",
                "currentUserAvatarUrl" to "https://img.invalid/a.png", "isLoggedIn" to true,
                "labels" to json(
                    "commentFooterTitle" to "Live chat", "commentModalTitle" to "All comments",
                    "playerErrors" to json("timeout" to "Too slow", "errorNotSupported" to "Unsupported"),
                ),
                *colours.map { it to "#123456" }.toTypedArray(),
            ).put("textColor", "#0A0B0C").put("backgroundColor", "#F1F2F3"),
        )
        assertTrue(host.answer(id)!!.getBoolean("success"))
        val extras = host.launched.single().first.extras!!
        assertEquals("live-9", extras.getString("live_id"))
        assertEquals("file:///none.m3u8", extras.getString("playback_url"))
        assertTrue(extras.getBoolean("comment_enabled") && extras.getBoolean("is_logged_in"))
        assertEquals("https://img.invalid/a.png", extras.getString("current_user_avatar_url"))
        assertEquals("Too slow", extras.getString("player_error_timeout"))
        assertEquals("Unsupported", extras.getString("player_error_not_supported"))
        listOf("comment_bg_color", "artist_comment_bg_color", "primary_color", "border_color", "tab_bar_bg_color", "input_field_bg_color")
            .forEach { assertEquals(it, "#123456", extras.getString(it)) }

        val screen = host.screen<LiveStreamingActivity>()
        assertEquals(screen, LiveStreamingActivity.currentInstance)
        val texts = texts(screen.window.decorView)
        assertTrue(texts.containsAll(listOf("Evening live & <encore>", "Live chat", "All comments", "Aki")))
        // Notes: the HTML body wrapped with the title and the page colours.
        val page = shadowOf(screen.field<WebView>("bodyWebView")).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("<div class=\"wysiwyg\"><p>Set list</p></div>"))
        assertTrue(page.contains(">Evening live &amp; &lt;encore&gt;</div>") && page.contains("background: #F1F2F3; color: #0A0B0C"))
    }

    @Test
    fun callsRejectMissingFieldsAndAClosedModal() {
        assertEquals("liveId is required", rejection(host.call("openModal", json("title" to "x"))))
        assertTrue(host.launched.isEmpty())
        assertEquals("comments is required", rejection(host.call("pushComments")))
        val source = json("liveId" to "live-1", "playbackUrl" to "file:///a.m3u8", "provider" to "ivs")
        assertEquals("Modal is not open", rejection(host.call("setLiveStreamingSource", source)))
        host.open()
        for (field in listOf("liveId", "playbackUrl", "provider")) {
            val partial = JSONObject(source.toString()).apply { remove(field) }
            assertEquals("$field is required", rejection(host.call("setLiveStreamingSource", partial)))
        }
    }

    @Test
    fun pushCommentsShowsTheValidEntriesInTheSheet() {
        val screen = host.open("commentEnabled" to true)
        val id = host.call(
            "pushComments",
            json(
                "comments" to jsonArray(
                    json("id" to "c1", "userName" to "Mio", "body" to "Hello"),
                    "not an object",
                    json("userName" to "Nobody", "body" to "no id"),
                    json("id" to "c2", "userName" to "Ren", "body" to "Hi", "avatarUrl" to null),
                ),
            ),
        )
        assertTrue(host.answer(id)!!.getBoolean("success"))
        val sheetTexts = texts(screen.field<CommentBottomSheetView>("commentBottomSheetView"))
        assertTrue(sheetTexts.containsAll(listOf("Mio", "Hello", "Ren", "Hi")))
        assertFalse(sheetTexts.contains("no id"))
        // A later push replaces the list.
        host.call("pushComments", json("comments" to jsonArray(json("id" to "c3", "userName" to "Sora", "body" to "Yo"))))
        val replaced = texts(screen.field<CommentBottomSheetView>("commentBottomSheetView"))
        assertTrue(replaced.contains("Yo") && !replaced.contains("Hello"))
    }

    @Test
    fun setLiveStreamingSourceStartsPlaybackOnce() {
        PlaylistServer(mapOf("/live.m3u8" to "#EXTM3U\n")).use { server ->
            val screen = host.open()
            val source = json("liveId" to "live-2", "playbackUrl" to server.url("/live.m3u8"), "provider" to "ivs")
            assertTrue(host.answer(host.call("setLiveStreamingSource", source))!!.getBoolean("success"))
            host.call("setLiveStreamingSource", source)
            host.settleUntil { screen.field<String>("currentPlayerState") == "playing" }
            assertEquals(1, server.requests.get())
        }
    }

    @Test
    fun closeModalFinishesTheScreenAndTellsTheReason() {
        val first = host.open()
        host.call("closeModal", json("reason" to "ended"))
        assertTrue(first.isDestroyed)
        val second = host.open()
        host.call("closeModal")
        assertTrue(second.isDestroyed)
        assertEquals(listOf("ended", "userClosed"), host.events("willModalClose").map { it.getString("reason") })
    }

    @Test
    fun aSentCommentReachesThePageAndCommentResultReachesTheSheet() {
        val screen = host.open("commentEnabled" to true, "isLoggedIn" to true)
        val sheet = screen.field<CommentBottomSheetView>("commentBottomSheetView")
        val input = find<EditText>(sheet).single()
        val send = find<TextView>(sheet).single { it.text == "送信" }
        input.setText("  hello  ")
        send.performClick()
        host.settle()
        assertEquals(listOf("hello"), host.events("onCommentSubmit").map { it.getString("text") })
        assertFalse(send.isEnabled)

        host.call("commentResult", json("success" to false, "error" to "rate limited"))
        assertTrue(send.isEnabled)
        assertEquals("hello", input.text.toString().trim())
        assertTrue(texts(sheet).contains("rate limited"))

        send.performClick()
        host.call("commentResult", json("success" to true))
        assertEquals("", input.text.toString())
        assertFalse(texts(sheet).contains("rate limited"))
    }
}
