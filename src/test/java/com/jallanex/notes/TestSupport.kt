/*
 * Helpers for Robolectric tests. FakeServer records every HTTP request and answers it by its
 * "action" parameter. waitFor pumps the main looper until a condition holds. follow and
 * waitAndFollow open the activity that another activity started. The rest are shortcuts for views,
 * toasts and dialogs. Register answers with on() before the app sends the matching request,
 * because any action with no answer gets a 404 JSON error.
 */
package com.jallanex.notes

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A local HTTP server on 127.0.0.1 that answers each action as the test says. */
class FakeServer {
    private val server = MockWebServer()
    /**
     * Keyed by action. Calling on() again for the same action replaces the earlier answer.
     */
    private val answers = HashMap<String, (Request) -> MockResponse>()
    /**
     * MockWebServer dispatches on its own threads while the test thread reads this list, so it
     * uses a copy-on-write list.
     */
    val requests = CopyOnWriteArrayList<Request>()
    val url: String get() = server.url("/api.php").toString()

    class Request(val raw: RecordedRequest, val body: String) {
        val query = raw.requestUrl?.query.orEmpty()
        // GET requests take their parameters from the query and other methods from the body.
        // Pieces without '=' are dropped, and a repeated name keeps its last value. For example,
        // "action=login&user=a+b" gives action "login" and user "a b".
        private val params = (if (raw.method == "GET") query else body).split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        operator fun get(name: String) = params[name]
        val action get() = params["action"]
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val r = Request(request, request.body.readUtf8())
                requests += r
                return answers[r.action]?.invoke(r) ?: json(404, """{"error":"no such action"}""")
            }
        }
        // The server starts in init, so url is valid as soon as the object exists.
        server.start()
    }

    fun on(action: String, answer: (Request) -> MockResponse) { answers[action] = answer }
    fun on(action: String, body: String, status: Int = 200) = on(action) { json(status, body) }
    fun calls(action: String) = requests.filter { it.action == action }

    companion object {
        fun json(status: Int, body: String) = MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json").setBody(body)
    }
}

/** Runs the main looper until [done] holds, while the app's IO coroutines finish on their threads. */
fun waitFor(done: () -> Boolean) {
    // Ten-second budget. Past it, check throws IllegalStateException("timed out").
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // idle() runs the tasks queued on the main looper, so results posted back from background
        // work are applied before done() is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Starts the activity that [from] started, as Android would. */
fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
    // nextStartedActivity removes the intent from the queue. peekNextStartedActivity in
    // waitAndFollow leaves it there for this call.
    val intent = shadowOf(from).nextStartedActivity
    check(intent?.component?.className == cls.name) { "started ${intent?.component}, not ${cls.simpleName}" }
    return Robolectric.buildActivity(cls, intent).setup().get()
}

fun <T : Activity> waitAndFollow(from: Activity, cls: Class<T>): T {
    waitFor { shadowOf(from).peekNextStartedActivity() != null }
    return follow(from, cls)
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun View.visible() = visibility == View.VISIBLE

fun Activity.type(id: Int, text: String) = findViewById<android.widget.TextView>(id).setText(text)

/**
 * performClick returns false when no click listener ran, and check then fails the test.
 */
fun Activity.click(id: Int) = check(findViewById<View>(id).performClick())

fun Activity.shown(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

fun Activity.isShown(id: Int) = findViewById<View>(id).visible()

/**
 * Fails when the toolbar menu does not handle the item id.
 */
fun Activity.menu(id: Int) = check(findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0))

fun AlertDialog.message() = findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
