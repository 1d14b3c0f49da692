/*
 * A Capacitor plugin that bridges JavaScript calls to LiveStreamingActivity. openModal copies the
 * call options into intent extras and starts the screen. The other methods find the open screen
 * through the static LiveStreamingActivity.currentInstance and act on it on the UI thread. Events
 * flow back to JavaScript through static listener lambdas. load() installs the comment-submit and
 * error listeners, openModal installs the will-close listener, and handleOnDestroy clears all
 * three. Before openModal has opened a screen, pushComments, closeModal and commentResult do
 * nothing but resolve, while setLiveStreamingSource rejects.
 */
package org.selnetia.plugins.nativeliveplayer

import android.content.Intent
import android.os.Bundle
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NativeLivePlayer")
class NativeLivePlayerPlugin : Plugin() {

    @PluginMethod
    fun openModal(call: PluginCall) {
        // liveId is the only required option. Every other option may be absent.
        val liveId = call.getString("liveId") ?: run {
            call.reject("liveId is required"); return
        }

        // Maps camelCase call keys to snake_case extras. Absent strings are left out of the
        // bundle, and absent booleans become false. For example, a call without commentEnabled
        // gives comment_enabled = false.
        val args = Bundle().apply {
            putString("live_id", liveId)
            call.getString("playbackUrl")?.let { putString("playback_url", it) }
            call.getString("provider")?.let { putString("provider", it) }
            putBoolean("comment_enabled", call.getBoolean("commentEnabled") ?: false)
            call.getString("title")?.let { putString("title", it) }
            call.getString("html")?.let { putString("html", it) }
            call.getString("textColor")?.let { putString("text_color", it) }
            call.getString("backgroundColor")?.let { putString("background_color", it) }
            call.getString("commentBackgroundColor")?.let { putString("comment_bg_color", it) }
            call.getString("artistCommentBackgroundColor")?.let { putString("artist_comment_bg_color", it) }
            call.getString("primaryColor")?.let { putString("primary_color", it) }
            call.getString("borderColor")?.let { putString("border_color", it) }
            call.getString("tabBarBackgroundColor")?.let { putString("tab_bar_bg_color", it) }
            call.getString("inputFieldBackgroundColor")?.let { putString("input_field_bg_color", it) }
            // When labels is missing, the safe calls skip every label and player-error extra
            // below.
            val labels = call.getObject("labels")
            labels?.getString("commentPlaceholder")?.let { putString("label_comment_placeholder", it) }
            labels?.getString("commentSubmit")?.let { putString("label_comment_submit", it) }
            labels?.getString("commentTrigger")?.let { putString("label_comment_trigger", it) }
            labels?.getString("commentSendError")?.let { putString("label_comment_send_error", it) }
            labels?.getString("commentModalTitle")?.let { putString("label_comment_modal_title", it) }
            labels?.getString("commentFooterTitle")?.let { putString("label_comment_footer_title", it) }
            // playerErrors is looked up again for each key. A missing nested object skips just
            // these five extras.
            labels?.getJSObject("playerErrors")?.getString("default")?.let { putString("player_error_default", it) }
            labels?.getJSObject("playerErrors")?.getString("timeout")?.let { putString("player_error_timeout", it) }
            labels?.getJSObject("playerErrors")?.getString("errorNetwork")?.let { putString("player_error_network", it) }
            labels?.getJSObject("playerErrors")?.getString("errorNotAvailable")?.let { putString("player_error_not_available", it) }
            labels?.getJSObject("playerErrors")?.getString("errorNotSupported")?.let { putString("player_error_not_supported", it) }
            call.getString("currentUserName")?.let { putString("current_user_name", it) }
            call.getString("currentUserAvatarUrl")?.let { putString("current_user_avatar_url", it) }
            putBoolean("is_logged_in", call.getBoolean("isLoggedIn") ?: false)
        }

        // The plugin's activity can be null. The bundle is already built by then, but nothing is
        // started and the call is rejected.
        val activity = activity ?: run {
            call.reject("Activity is not available"); return
        }

        // The screen is started on the UI thread. The call resolves there, after the start has
        // been asked for.
        activity.runOnUiThread {
            // Replace a screen that is already open
            LiveStreamingActivity.currentInstance?.finish()
            activity.startActivity(Intent(activity, LiveStreamingActivity::class.java).putExtras(args))
            call.resolve()
        }

        // The listener is static on LiveStreamingActivity. Each open replaces the previous listener,
        // and handleOnDestroy clears it.
        LiveStreamingActivity.onWillModalCloseListener = { reason ->
            val payload = JSObject()
            payload.put("reason", reason)
            notifyListeners("willModalClose", payload)
        }
    }

    @PluginMethod
    fun pushComments(call: PluginCall) {
        val comments = call.getArray("comments") ?: run {
            call.reject("comments is required"); return
        }
        // The list is built on the calling thread, so only the ready-made list reaches the UI
        // thread.
        val items = mutableListOf<CommentItem>()
        for (i in 0 until comments.length()) {
            // Entries that are not JSON objects are skipped.
            val obj = comments.optJSONObject(i) ?: continue
            items.add(
                CommentItem(
                    id = obj.optString("id", "").takeIf { it.isNotEmpty() } ?: continue,
                    userName = obj.optString("userName", ""),
                    body = obj.optString("body", ""),
                    avatarUrl = if (obj.has("avatarUrl") && !obj.isNull("avatarUrl")) obj.optString("avatarUrl") else null,
                    isArtist = obj.optBoolean("isArtist", false)
                )
            )
        }
        // With no activity, the comments are dropped and the call still resolves.
        val activity = activity ?: run {
            call.resolve(); return
        }
        activity.runOnUiThread {
            // With no open screen, the comments are dropped and the call resolves.
            val liveStreamingActivity = LiveStreamingActivity.currentInstance ?: run {
                call.resolve(); return@runOnUiThread
            }
            liveStreamingActivity.updateComments(items)
            call.resolve()
        }
    }

    @PluginMethod
    fun setLiveStreamingSource(call: PluginCall) {
        // The three options are checked in order, and the first missing one decides the rejection
        // message.
        val liveId = call.getString("liveId") ?: run {
            call.reject("liveId is required"); return
        }
        val playbackUrl = call.getString("playbackUrl") ?: run {
            call.reject("playbackUrl is required"); return
        }
        val provider = call.getString("provider") ?: run {
            call.reject("provider is required"); return
        }
        val activity = activity ?: run {
            call.reject("Activity is not available"); return
        }
        activity.runOnUiThread {
            val liveStreamingActivity = LiveStreamingActivity.currentInstance
            // Unlike the other screen-bound methods, this one rejects when no screen is open.
            if (liveStreamingActivity == null) {
                call.reject("Modal is not open"); return@runOnUiThread
            }
            liveStreamingActivity.updateSource(liveId, playbackUrl, provider)
            call.resolve()
        }
    }

    @PluginMethod
    fun closeModal(call: PluginCall) {
        // A missing reason defaults to "userClosed".
        val reason = call.getString("reason") ?: "userClosed"
        val activity = activity ?: run {
            call.resolve(); return
        }
        activity.runOnUiThread {
            // When no screen is open, nothing is finished, but the call still resolves.
            LiveStreamingActivity.currentInstance?.finishWithReason(reason)
            call.resolve()
        }
    }

    @PluginMethod
    fun commentResult(call: PluginCall) {
        // A missing success value counts as failure.
        val success = call.getBoolean("success") ?: false
        val error = call.getString("error")
        val activity = activity ?: run {
            call.resolve(); return
        }
        activity.runOnUiThread {
            // With no open screen, the result is dropped. The call has already resolved either
            // way.
            val liveStreamingActivity = LiveStreamingActivity.currentInstance ?: return@runOnUiThread
            liveStreamingActivity.handleCommentResult(success, error)
        }
        // This resolves right after the work is posted, before handleCommentResult runs. The other
        // methods resolve inside the UI-thread block.
        call.resolve()
    }

    /**
     * Clearing the static fields stops them from holding lambdas that capture this plugin after it
     * is destroyed.
     */
    override fun handleOnDestroy() {
        super.handleOnDestroy()
        LiveStreamingActivity.onCommentSubmitListener = null
        LiveStreamingActivity.onErrorListener = null
        LiveStreamingActivity.onWillModalCloseListener = null
    }

    /**
     * These two listeners are set once per load, while openModal sets the will-close listener each
     * time it opens a screen.
     */
    override fun load() {
        super.load()
        LiveStreamingActivity.onCommentSubmitListener = { text ->
            val payload = JSObject()
            payload.put("text", text)
            notifyListeners("onCommentSubmit", payload)
        }
        LiveStreamingActivity.onErrorListener = { message, code ->
            val payload = JSObject()
            payload.put("message", message)
            payload.put("code", code)
            notifyListeners("onError", payload)
        }
    }
}
