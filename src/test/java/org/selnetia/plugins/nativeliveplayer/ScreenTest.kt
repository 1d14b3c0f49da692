/*
 * Drives the live player screen through the plugin bridge under Robolectric. Each test opens the
 * screen with host.open, acts on it by clicks, touch events, window insets or back presses, then
 * calls host.settle() before checking layout, orientation, sheet state or the events the host
 * recorded. Private views and the sheet behaviour are reached by reflection through field and
 * view, so renaming those fields in LiveStreamingActivity breaks these tests. JUnit builds a new
 * ScreenTest per test method, so no ExampleHost is shared between tests.
 */
package org.selnetia.plugins.nativeliveplayer

import android.content.pm.ActivityInfo
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.selnetia.plugins.nativeliveplayer.example.ExampleHost

/** The live screen as the plugin opens it: fullscreen, comments and back (jobs 9, 10 and 12). */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val host = ExampleHost()

    /**
     * Reads the private bottomSheetBehavior field by reflection; the state is one of
     * BottomSheetBehavior's STATE_ constants.
     */
    private fun LiveStreamingActivity.sheetState() = field<BottomSheetBehavior<*>>("bottomSheetBehavior").state

    private fun LiveStreamingActivity.sheet() = field<CommentBottomSheetView>("commentBottomSheetView")

    @Test
    fun fullscreenHidesTheChromeInLandscapeAndLeavingRestoresPortrait() {
        val screen = host.open("commentEnabled" to true)
        val button = screen.view("fullscreenButton")
        // Header, content and comment footer are the views fullscreen must hide, so one list
        // checks them going in and coming out.
        val chrome = listOf("headerBar", "contentCoordinator", "commentFooterButton").map { screen.view(it) }

        button.performClick()
        host.settle()
        assertTrue(chrome.all { it.visibility == View.GONE })
        // Sensor landscape lets either landscape side be used, not a single fixed one.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.requestedOrientation)
        // The icon is compared by the resource its drawable was created from, read through
        // Robolectric's shadow.
        assertEquals(R.drawable.ic_fullscreen_exit_24, button.shownResource())
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, screen.view("playerArea").layoutParams.height)

        button.performClick()
        host.settle()
        assertTrue(chrome.all { it.visibility == View.VISIBLE })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)
        assertEquals(R.drawable.ic_fullscreen_24, button.shownResource())
        val player = screen.view("playerArea")
        // Portrait height is 9/16 of the width in integer steps: a width of 1080 gives 1080 * 9 /
        // 16 = 607, so the screen must multiply before dividing to match.
        assertEquals(player.width * 9 / 16, player.layoutParams.height)
    }

    @Test
    fun theSheetListsCommentsAndSendsOnlyATypedCommentWhileLoggedIn() {
        // Colours come as #RRGGBB strings; the row check below expects them opaque, so #101010
        // must become 0xFF101010.
        val screen = host.open(
            "commentEnabled" to true, "isLoggedIn" to true,
            "commentBackgroundColor" to "#101010", "artistCommentBackgroundColor" to "#AA0000",
        )
        // The second comment has isArtist true, so its row should take the artist colour while the
        // first takes the normal one.
        host.call(
            "pushComments",
            json(
                "comments" to jsonArray(
                    json("id" to "1", "userName" to "Fan", "body" to "Hi"),
                    json("id" to "2", "userName" to "Artist", "body" to "Thanks", "isArtist" to true),
                ),
            ),
        )
        // Opening the sheet must both expand it and hide the footer button.
        screen.view("commentFooterButton").performClick()
        host.settle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, screen.sheetState())
        assertEquals(View.GONE, screen.view("commentFooterButton").visibility)
        // Name views are picked by text; the colour sits on their grandparent's GradientDrawable,
        // and the list keeps the order the comments were pushed in.
        val rowColours = find<TextView>(screen.sheet()).filter { it.text == "Fan" || it.text == "Artist" }
            .map { ((it.parent.parent as View).background as GradientDrawable).color!!.defaultColor }
        assertEquals(listOf(0xFF101010.toInt(), 0xFFAA0000.toInt()), rowColours)

        // single() fails if the sheet holds no input or more than one.
        val input = find<EditText>(screen.sheet()).single()
        // The send button is found by its label; find<TextView> also returns EditTexts, but they
        // hold other text.
        val send = find<TextView>(screen.sheet()).single { it.text == "送信" }
        // Whitespace-only text must send nothing, so the screen has to trim before checking for an
        // empty comment.
        input.setText("   ")
        send.performClick()
        host.settle()
        assertTrue(host.events("onCommentSubmit").isEmpty())
        input.setText("Great show")
        send.performClick()
        host.settle()
        assertEquals("Great show", host.events("onCommentSubmit").single().getString("text"))

        find<TextView>(screen.sheet()).single { it.text == "閉じる" }.performClick()
        host.settle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, screen.sheetState())
        assertEquals(View.VISIBLE, screen.view("commentFooterButton").visibility)

        // A second screen opened logged out; the host's event list still holds the one earlier
        // submit, so the later count of 1 shows nothing new was sent.
        val loggedOut = host.open("commentEnabled" to true, "isLoggedIn" to false)
        find<EditText>(loggedOut.sheet()).single().setText("Hello")
        val loggedOutSend = find<TextView>(loggedOut.sheet()).single { it.text == "送信" }
        assertFalse(loggedOutSend.isEnabled)
        // callOnClick runs the click listener even on a disabled button, so this checks that the
        // listener itself refuses while logged out.
        loggedOutSend.callOnClick()
        host.settle()
        assertEquals(1, host.events("onCommentSubmit").size)
    }

    @Test
    fun aTapOutsideTheInputHidesTheKeyboard() {
        val screen = host.open("commentEnabled" to true, "isLoggedIn" to true)
        screen.view("commentFooterButton").performClick()
        host.settle()
        val input = find<EditText>(screen.sheet()).single()
        // Sends a down and up at the centre of the view in screen coordinates, through the
        // activity's dispatchTouchEvent, so the activity's own touch handling sees the tap.
        fun tap(view: View) {
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            val x = at[0] + view.width / 2f
            val y = at[1] + view.height / 2f
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        }
        // Focus is given first, so tapping the input checks that focus is kept rather than gained.
        assertTrue(input.requestFocus())
        tap(input)
        assertTrue(screen.sheet().isCommentInputFocused())
        tap(screen.view("headerBar"))
        assertFalse(screen.sheet().isCommentInputFocused())
    }

    @Test
    fun thePlayerShrinksToHalfHeightWhileTheKeyboardShows() {
        val screen = host.open("commentEnabled" to true)
        val player = screen.view("playerArea")
        val fullHeight = player.height
        assertTrue(fullHeight > 0)
        // Sends an IME inset of the given bottom height to the root layout, then advances the main
        // looper clock by 300 ms so delayed work on it runs.
        fun keyboard(height: Int) {
            val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, height)).build()
            ViewCompat.dispatchApplyWindowInsets(screen.view("insetsAwareRootLayout"), insets)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        keyboard(400)
        // Any keyboard height halves the player: a full height of 600 gives 300, with integer
        // division.
        assertEquals(fullHeight / 2, player.layoutParams.height)
        keyboard(0)
        assertEquals(fullHeight, player.layoutParams.height)
    }

    @Test
    fun backHidesTheSheetThenLeavesFullscreenThenCloses() {
        val screen = host.open("commentEnabled" to true)
        screen.view("commentFooterButton").performClick()
        host.settle()
        // onBackPressed is deprecated in newer Android versions, hence the suppression.
        @Suppress("DEPRECATION")
        screen.onBackPressed()
        host.settle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, screen.sheetState())
        // No settle here, so the next back press arrives right after entering fullscreen.
        screen.view("fullscreenButton").performClick()
        @Suppress("DEPRECATION")
        screen.onBackPressed()
        host.settle()
        assertFalse(screen.field<Boolean>("isFullscreen"))
        assertFalse(screen.isFinishing)
        @Suppress("DEPRECATION")
        screen.onBackPressed()
        host.settle()
        assertTrue(screen.isDestroyed)
        // single() also requires that closing reports willModalClose exactly once.
        assertEquals("userClosed", host.events("willModalClose").single().getString("reason"))
    }

    @Test
    fun theFooterShowsOnlyInNormalModeWithTheSheetHidden() {
        // The pure policy is checked for all four combinations: only normal mode with the sheet
        // hidden shows the footer.
        assertTrue(FullscreenCommentPolicy.shouldShowFooter(fullscreenOrPip = false, sheetHidden = true))
        assertFalse(FullscreenCommentPolicy.shouldShowFooter(fullscreenOrPip = false, sheetHidden = false))
        assertFalse(FullscreenCommentPolicy.shouldShowFooter(fullscreenOrPip = true, sheetHidden = true))
        assertFalse(FullscreenCommentPolicy.shouldShowFooter(fullscreenOrPip = true, sheetHidden = false))
    }
}
