/*
 * Shared helpers for the Robolectric tests: building JSON arguments for the bridge, opening the
 * screen through ExampleHost, waiting for work from other threads, reading the activity's private
 * fields by reflection, searching view trees and serving HLS playlists over local HTTP. The
 * reflective helpers tie the tests to LiveStreamingActivity's field names, and PlaylistServer
 * gives PlaylistPlayer real URLs to fetch.
 */
package org.selnetia.plugins.nativeliveplayer

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.selnetia.plugins.nativeliveplayer.example.ExampleHost

/**
 * JSONObject.put drops a key whose value is null, and a later pair with the same key overwrites an
 * earlier one.
 */
fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

fun jsonArray(vararg items: Any): JSONArray = JSONArray().apply { items.forEach { put(it) } }

/** openModal through the bridge; returns the screen the plugin started. */
fun ExampleHost.open(vararg options: Pair<String, Any?>): LiveStreamingActivity {
    // The options come after liveId, so an option named liveId replaces the default "live-1".
    call("openModal", json("liveId" to "live-1", *options))
    return screen()
}

/** Settles until the condition holds, for work that the player does on its own thread. */
fun ExampleHost.settleUntil(condition: () -> Boolean) {
    // Polls every 20 ms for up to 10 seconds, settling in between so that results the player
    // thread posts to the main looper get run.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        settle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("condition not met in time")
        Thread.sleep(20)
    }
}

/** A private view or value of the screen, by its field name. */
@Suppress("UNCHECKED_CAST")
fun <T> LiveStreamingActivity.field(name: String): T =
    LiveStreamingActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/**
 * A field that is not a View fails here with ClassCastException, because field's cast to T is
 * unchecked and only takes effect at this point.
 */
fun LiveStreamingActivity.view(name: String): View = field(name)

/**
 * Depth-first, in child order; a matching view is returned without searching inside it, and an
 * EditText also counts as a TextView.
 */
fun <T : View> find(root: View, type: Class<T>): List<T> = when {
    type.isInstance(root) -> listOf(type.cast(root)!!)
    root is ViewGroup -> (0 until root.childCount).flatMap { find(root.getChildAt(it), type) }
    else -> emptyList()
}

inline fun <reified T : View> find(root: View): List<T> = find(root, T::class.java)

/** The texts of the visible text views under root. */
fun texts(root: View) = find<TextView>(root).filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

/**
 * Only works for an ImageView whose drawable was created from a resource.
 */
fun View.shownResource(): Int = shadowOf((this as android.widget.ImageView).drawable).createdFromResId

/** Serves HLS playlists on the loopback address and counts the requests. */
class PlaylistServer(playlists: Map<String, String>) : AutoCloseable {
    /**
     * Atomic because the handler runs on the server's own threads while tests read the count.
     */
    val requests = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port; the backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests.incrementAndGet()
            val body = playlists[exchange.requestURI.path]?.toByteArray()
            // An unknown path gives 404, and a length of -1 means no body is sent.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    /**
     * Built from the bound address and the port actually chosen, which is only known after the
     * server starts.
     */
    fun url(path: String) = "http://${server.address.address.hostAddress}:${server.address.port}$path"

    override fun close() = server.stop(0)
}
