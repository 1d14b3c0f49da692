package org.selnetia.plugins.nativeliveplayer.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.HandlerThread
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * The example app under Robolectric, with the web page's part and the Android system's part: it
 * posts web-side calls to the Capacitor bridge as the page's JavaScript does, keeps everything the
 * page receives, launches each activity that is started and destroys each one that finishes.
 */
class ExampleHost {
    val app: ActivityController<MainActivity>
    /** Every message the page received through window.Capacitor.fromNative, in order. */
    val received = mutableListOf<JSONObject>()
    /** Every activity started, in order, with its controller. */
    val launched = mutableListOf<Pair<Intent, ActivityController<out Activity>>>()
    private var nextCallbackId = 0

    init {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" },
        )
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        for (event in EVENTS) post("addListener", JSONObject().put("eventName", event), "listener-$event")
    }

    /** Posts a call as the page does; returns its callback id. */
    fun call(method: String, options: JSONObject = JSONObject()): String =
        post(method, options, (++nextCallbackId).toString())

    /** The page's answer to a call: {success, data} or {success: false, error: {message}}. */
    fun answer(callbackId: String): JSONObject? = received.lastOrNull { it.optString("callbackId") == callbackId }

    /** The data of each event of that name that the page received. */
    fun events(name: String): List<JSONObject> =
        received.filter { it.optString("callbackId") == "listener-$name" }.map { it.getJSONObject("data") }

    /** The screen that was started last. */
    fun <T : Activity> screen(): T {
        @Suppress("UNCHECKED_CAST")
        return launched.last().second.get() as T
    }

    /** Runs the plugins' thread and the main thread until both are idle, as the system would. */
    fun settle() {
        val plugins = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.name == "CapacitorPlugins" }
        do {
            plugins.forEach { shadowOf(it.looper).idle() }
            shadowOf(Looper.getMainLooper()).idle()
            val changed = launchStarted() or destroyFinished()
        } while (changed || plugins.any { !shadowOf(it.looper).isIdle })
        val scripts = Shadow.extract<ScriptRecordingWebView>(app.get().bridge.webView).scripts
        for (script in scripts.drop(received.size)) {
            received.add(JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")))
        }
    }

    private fun post(method: String, options: JSONObject, callbackId: String): String {
        val message = JSONObject()
            .put("type", "message").put("callbackId", callbackId)
            .put("pluginId", "NativeLivePlayer").put("methodName", method).put("options", options)
        val bridge = shadowOf(app.get().bridge.webView).getJavascriptInterface("androidBridge")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message.toString())
        settle()
        return callbackId
    }

    private fun launchStarted(): Boolean {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return false
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        launched.add(intent to Robolectric.buildActivity(type, intent).setup())
        return true
    }

    private fun destroyFinished(): Boolean {
        var changed = false
        for ((_, controller) in launched) {
            val activity = controller.get()
            if (!activity.isFinishing || activity.isDestroyed) continue
            val state = (activity as LifecycleOwner).lifecycle.currentState
            if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
            controller.destroy()
            changed = true
        }
        return changed
    }

    companion object {
        val EVENTS = listOf("onCommentSubmit", "onError", "willModalClose")
    }
}
