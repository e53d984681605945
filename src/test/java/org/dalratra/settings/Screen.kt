package org.dalratra.settings

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.dalratra.net.ServerApi
import org.dalratra.net.StandIn
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: finds views of a started screen by type or text and lets its timers run; reaches the
 * stand-in server's test-only routes.
 */
object Screen {
    fun all(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> find(activity: Activity, noinline match: (T) -> Boolean = { true }): T =
        all(activity.window.decorView).filterIsInstance<T>().first(match)

    fun text(activity: Activity, text: String): TextView =
        all(activity.window.decorView).filterIsInstance<TextView>().first { it.text?.toString() == text }

    fun hasText(activity: Activity, text: String): Boolean =
        all(activity.window.decorView).filterIsInstance<TextView>().any { it.text?.toString() == text }

    /** Taps the view that handles taps on the text [text] (the text itself or a row around it). */
    fun tap(activity: Activity, text: String) {
        var view: View = text(activity, text)
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle(300)
    }

    /** Idles the main looper for [millis] of clock time, running the screen's delayed steps. */
    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Idles until [done], for server answers. */
    fun until(done: () -> Boolean) = StandIn.until(done = done)

    /** Calls a test-only route of the stand-in server, with [token] where the route needs a session. */
    fun standIn(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val conn = URL(ServerApi.BASE + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        check(conn.responseCode == 200) { "$path: ${conn.responseCode}" }
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }
}
