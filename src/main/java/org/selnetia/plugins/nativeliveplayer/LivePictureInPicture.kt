/*
 * Runs picture-in-picture for an activity that hosts a player fragment. A screen may enter PiP
 * only while close() has not been called, the activity is alive, and the fragment reports
 * canEnterPictureInPicture. params() builds the PiP settings from the fragment's aspect ratio and
 * the source view's on-screen bounds. On Android S and later, update() hands the activity
 * auto-enter settings. Below S, onUserLeaveHint() enters PiP itself.
 */
package org.selnetia.plugins.nativeliveplayer

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.util.Rational
import android.view.View

internal class LivePictureInPicture(
    private val activity: Activity,
    private val sourceView: () -> View?,
    private val playerFragment: () -> PlayerFragment?
) {
    /**
     * Set only by close(). Once true, eligible() stays false for the rest of this object's life.
     */
    private var closed = false
    private val supported: Boolean
        get() = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    val active: Boolean
        get() = activity.isInPictureInPictureMode

    private fun eligible(): Boolean =
        !closed && !activity.isFinishing && !activity.isDestroyed &&
            playerFragment()?.canEnterPictureInPicture == true

    private fun params(): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(playerFragment()?.pictureInPictureAspectRatio ?: DEFAULT_ASPECT_RATIO)
        val bounds = Rect()
        val source = sourceView()
        // The hint is set only when the view has visible, non-empty screen bounds. A hidden or
        // zero-sized view leaves it unset.
        if (source?.getGlobalVisibleRect(bounds) == true && !bounds.isEmpty) {
            builder.setSourceRectHint(bounds)
        }
        // Auto-enter follows eligibility at the moment of the call, so each update() refreshes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setAutoEnterEnabled(eligible())
        return builder.build()
    }

    fun update() {
        if (!supported || activity.isDestroyed) return
        try {
            activity.setPictureInPictureParams(params())
        } catch (error: IllegalStateException) {
            Log.w(LOG_TAG, "PiP is unavailable", error)
        }
    }

    fun onUserLeaveHint() {
        // On S and later this returns without acting, because the system auto-enters with the
        // settings from update().
        if (!supported || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || !eligible() || active) return
        try {
            activity.enterPictureInPictureMode(params())
        } catch (error: IllegalStateException) {
            Log.w(LOG_TAG, "PiP entry rejected", error)
        }
    }

    fun close() {
        closed = true
        // Publishes the settings again with eligible() now false, which turns auto-enter off on S
        // and later.
        update()
    }

    companion object {
        private const val LOG_TAG = "NativeLivePlayer"
        private val DEFAULT_ASPECT_RATIO = Rational(16, 9)
    }
}
