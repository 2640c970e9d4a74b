/*
 * Checks, under Robolectric, how ApiClient talks to a local fake server. Each test first points
 * ApiClient at that server, queues canned answers per action, makes real calls, and then inspects
 * the recorded requests. The tests cover request shape and CSRF token handling, the cookie store,
 * and how each kind of failure becomes an ApiError with its message and status code.
 */
package com.jallanex.notes

import com.jallanex.notes.data.ApiClient
import com.jallanex.notes.data.Prefs
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = FakeServer()

    @Before
    fun pointAtServer() {
        // The trailing slash makes the base end in a directory, so the request paths the test
        // expects (for example /api.php) sit directly under the server root.
        ApiClient.baseUrl = server.url + "/"
    }

    @Test
    fun getSendsTheQueryAndPostTheFormBodyWithTheCsrfTokenOnceOneCameBack() = runBlocking {
        server.on("mobile_logout", """{"ok":true}""")
        server.on("bootstrap", """{"csrf_token":"tok1","logged_in":false}""")
        server.on("save", """{"ok":true}""")
        server.on("search", """{"notes":[]}""")
        // logout runs before any bootstrap, so no CSRF token is known yet, and its request must
        // carry no X-CSRF-Token header.
        ApiClient.logout()
        ApiClient.bootstrap()
        ApiClient.saveNote(7, "标题", "a b&c")
        ApiClient.searchNotes("关键 词")

        // The destructuring expects exactly four requests, in the order the calls were made.
        val (logout, boot, save, search) = server.requests
        assertNull(logout.raw.getHeader("X-CSRF-Token"))
        assertEquals("GET /api.php?action=bootstrap", "${boot.raw.method} ${boot.raw.path}")
        assertEquals("POST", save.raw.method)
        assertEquals("/api.php", save.raw.path)
        assertEquals("tok1", save.raw.getHeader("X-CSRF-Token"))
        // Chinese text, a space and an ampersand must survive form encoding unchanged, and the
        // server reads no id field only when none is sent.
        assertEquals(listOf("save", "7", "标题", "a b&c"), listOf("action", "id", "title", "content").map { save[it] })
        assertEquals(listOf("search", "关键 词"), listOf(search.action, search["keyword"]))
        assertEquals("tok1", Prefs.csrfToken)
    }

    @Test
    fun cookiesAreCapturedMergedDroppedOnAnEmptyValueAndKeptInPrefs() = runBlocking {
        // Trace: the first list call sends no cookie and gets sid=abc; the second sends sid=abc
        // and gets lang=zh; the third sends both in arrival order, and sid with an empty value
        // then deletes sid; the fourth sends lang=zh alone. x=1 is appended afterwards, giving the
        // stored lang=zh; x=1. Attributes such as Path and Max-Age are never sent back.
        val setCookies = ArrayDeque(listOf("sid=abc; Path=/", "lang=zh", "sid=; Max-Age=0", "x=1"))
        server.on("list") { FakeServer.json(200, """{"notes":[]}""").addHeader("Set-Cookie", setCookies.removeFirst()) }
        repeat(4) { ApiClient.listNotes() }
        val sent = server.requests.map { it.raw.getHeader("Cookie") }
        assertEquals(listOf(null, "sid=abc", "sid=abc; lang=zh", "lang=zh"), sent)
        assertEquals("lang=zh; x=1", Prefs.sessionCookie)
        assertTrue(ApiClient.hasSession)
    }

    /**
     * Returns the ApiError the block threw. fail throws an AssertionError itself, and the trailing
     * throw only satisfies the declared return type.
     */
    private fun failure(block: suspend () -> Unit): ApiClient.ApiError {
        try {
            runBlocking { block() }
        } catch (e: ApiClient.ApiError) {
            return e
        }
        fail("no ApiError"); throw AssertionError()
    }

    @Test
    fun errorsMapToApiErrors() {
        server.on("get", """{"error":"请先修改密码","need_change_password":true}""", 403)
        server.on("list") { MockResponse().setResponseCode(200).setBody("<html>not json</html>") }
        server.on("search") { MockResponse().setResponseCode(502) }

        val refused = failure { ApiClient.getNote(3) }
        assertEquals(403, refused.statusCode)
        assertEquals("请先修改密码", refused.message)
        assertTrue(refused.body!!.optBoolean("need_change_password"))
        // A 200 answer whose body is not JSON gets its own message that includes the status, while
        // the 502 answer with no body gets a different one.
        assertEquals("服务器返回的不是有效数据（HTTP 200），请检查地址是否正确", failure { ApiClient.listNotes() }.message)
        assertEquals("服务器无响应（HTTP 502）", failure { ApiClient.searchNotes("x") }.message)

        // With an empty base URL no request leaves the client. The error carries status 0, and the
        // server's count stays at the three earlier requests.
        ApiClient.baseUrl = ""
        val noServer = failure { ApiClient.bootstrap() }
        assertEquals(0, noServer.statusCode)
        assertEquals(3, server.requests.size)
    }
}
