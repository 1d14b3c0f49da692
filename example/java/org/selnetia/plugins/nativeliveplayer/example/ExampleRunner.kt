package org.selnetia.plugins.nativeliveplayer.example

import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the example app under Robolectric and posts each web-side call listed in a JSON file
 * ([{"method": ..., "options": {...}}, ...]), printing what the page receives and each activity
 * started. Usage: ExampleRunner FILE (see README).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        val calls = JSONArray(File(System.getProperty(CALLS_PROPERTY)).readText())
        val host = ExampleHost()
        var printed = host.received.size
        var started = 0
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            println("-> ${call.getString("method")} ${call.optJSONObject("options") ?: "{}"}")
            host.call(call.getString("method"), call.optJSONObject("options") ?: JSONObject())
            for ((intent, _) in host.launched.drop(started)) {
                @Suppress("DEPRECATION")
            val extras = intent.extras?.let { bundle -> bundle.keySet().sorted().associateWith { bundle.get(it) } }
                println("   started ${intent.component?.shortClassName} $extras")
            }
            started = host.launched.size
            for (message in host.received.drop(printed)) println("   <- ${describe(message)}")
            printed = host.received.size
        }
    }

    private fun describe(message: JSONObject): String {
        val callbackId = message.getString("callbackId")
        return when {
            callbackId.startsWith("listener-") -> "event ${callbackId.removePrefix("listener-")} ${message.opt("data")}"
            message.getBoolean("success") -> "resolve ${message.getString("methodName")} ${message.opt("data") ?: "{}"}"
            else -> "reject ${message.getString("methodName")}: ${message.getJSONObject("error").optString("message")}"
        }
    }

    companion object {
        private const val CALLS_PROPERTY = "nativeliveplayer.calls"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(CALLS_PROPERTY, File(args[0]).absolutePath)
            val result = JUnitCore().run(ExampleRunner::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
