/*
 * ApiClient is a single shared HTTP client for a notes server, and every call goes through
 * request. request sends an "action" name plus parameters to one base URL, as a query string for
 * GET or a form body for POST. It attaches the stored session cookie and, on POST, the CSRF token,
 * then parses the JSON reply or throws ApiError. The cookie and token are kept in volatile fields
 * and mirrored to Prefs, so restoreSession reloads them after a restart. Login-type calls refresh
 * the token through applyCsrf, and captureCookies merges any Set-Cookie headers into the stored
 * cookie.
 */
package com.jallanex.notes.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiClient {

    // 当前服务器地址
    @Volatile
    var baseUrl: String = ""

    /**
     * Holds cookies as one "k=v; k2=v2" string that captureCookies rebuilds; when it is empty,
     * hasSession reports false.
     */
    @Volatile
    private var sessionCookie: String = ""

    /**
     * Only applyCsrf, restoreSession and clearSession change this value, and it is sent only on
     * POST requests.
     */
    @Volatile
    var csrfToken: String = ""
        private set

    val hasSession: Boolean get() = sessionCookie.isNotEmpty()

    /**
     * A blank saved server URL keeps the current baseUrl, but the cookie and token are always
     * replaced with whatever Prefs holds.
     */
    fun restoreSession() {
        val saved = Prefs.serverUrl
        if (saved.isNotBlank()) baseUrl = saved
        sessionCookie = Prefs.sessionCookie
        csrfToken = Prefs.csrfToken
    }

    /**
     * baseUrl is left untouched, so the client still targets the same server after the session is
     * cleared.
     */
    fun clearSession() {
        sessionCookie = ""
        csrfToken = ""
        Prefs.clearSession()
    }

    suspend fun get(action: String, params: Map<String, String> = emptyMap()): JSONObject {
        return request("GET", action, params)
    }

    suspend fun post(action: String, params: Map<String, String> = emptyMap()): JSONObject {
        return request("POST", action, params)
    }

    // ================= 认证接口 =================

    suspend fun bootstrap(): JSONObject {
        // This is a GET, so it carries no CSRF header and can be used to obtain the first token.
        val result = get("bootstrap")
        applyCsrf(result)
        return result
    }

    suspend fun login(username: String, password: String, captcha: String = ""): JSONObject {
        val params = mutableMapOf(
            "username" to username,
            "password" to password,
            "keep_login" to "1"
        )
        // A blank captcha is left out entirely rather than sent as an empty field.
        if (captcha.isNotBlank()) params["captcha"] = captcha
        val result = post("mobile_login", params)
        applyCsrf(result)
        return result
    }

    /**
     * Only the request is sent here; the local cookie and token stay until clearSession is called.
     */
    suspend fun logout(): JSONObject = post("mobile_logout")

    suspend fun twoFaInfo(): JSONObject = post("mobile_2fa_info")

    suspend fun verify2fa(code: String): JSONObject {
        val result = post("mobile_verify_2fa", mapOf("code" to code))
        applyCsrf(result)
        return result
    }

    suspend fun bind2fa(code: String): JSONObject {
        val result = post("mobile_bind_2fa", mapOf("code" to code))
        applyCsrf(result)
        return result
    }

    suspend fun changePassword(oldPassword: String, newPassword: String): JSONObject {
        return post(
            "changePassword",
            mapOf("old_password" to oldPassword, "new_password" to newPassword)
        )
    }

    /**
     * 扫码登录确认。
     * @param code 二维码中的一次性码
     * @param appHost 应用主机地址
     */
    suspend fun qrLoginConfirm(code: String, appHost: String): JSONObject {
        val result = post("qr_login_confirm", mapOf("code" to code, "app_host" to appHost))
        applyCsrf(result)
        return result
    }

    // ================= 笔记接口 =================

    suspend fun listNotes(page: Int = 1, sort: String = "updated"): JSONObject {
        return get("list", mapOf("page" to page.toString(), "sort" to sort))
    }

    suspend fun getNote(id: Int): JSONObject {
        return get("get", mapOf("id" to id.toString()))
    }

    suspend fun saveNote(id: Int?, title: String, content: String): JSONObject {
        val params = mutableMapOf("title" to title, "content" to content)
        // A null id adds no id field, so the request carries only title and content.
        if (id != null) params["id"] = id.toString()
        return post("save", params)
    }

    suspend fun deleteNote(id: Int): JSONObject {
        return post("delete", mapOf("id" to id.toString()))
    }

    suspend fun togglePin(id: Int, pinned: Boolean): JSONObject {
        return post("togglePin", mapOf("id" to id.toString(), "pinned" to if (pinned) "1" else "0"))
    }

    suspend fun searchNotes(keyword: String): JSONObject {
        return get("search", mapOf("keyword" to keyword))
    }

    // ================= 内部实现 =================

    private fun applyCsrf(json: JSONObject) {
        // A missing or empty csrf_token leaves the current token in place, so replies without one
        // never erase it.
        val token = json.optString("csrf_token", "")
        if (token.isNotEmpty()) {
            csrfToken = token
            Prefs.csrfToken = token
        }
    }

    private suspend fun request(
        method: String,
        action: String,
        params: Map<String, String>
    ): JSONObject = withContext(Dispatchers.IO) {
        // Status code 0 marks a failure that happened before any connection was made.
        if (baseUrl.isBlank()) throw ApiError(0, "未设置服务器地址")
        // The LinkedHashMap keeps action first in the output; a params entry named "action" would
        // replace its value but keep that first position.
        val merged = LinkedHashMap<String, String>()
        merged["action"] = action
        merged.putAll(params)

        val base = baseUrl.trimEnd('/')
        val url: URL
        val formBody: String?

        if (method == "GET") {
            url = URL("$base?${buildQuery(merged)}")
            formBody = null
        } else {
            url = URL(base)
            formBody = buildQuery(merged)
        }

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds: 15 s to connect and 30 s to read.
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Requested-With", "XMLHttpRequest")
            if (sessionCookie.isNotEmpty()) {
                setRequestProperty("Cookie", sessionCookie)
            }
            // doOutput must be set before outputStream is opened, or writing the form body fails.
            if (method == "POST") {
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                if (csrfToken.isNotEmpty()) {
                    setRequestProperty("X-CSRF-Token", csrfToken)
                }
            }
        }

        try {
            if (formBody != null) {
                connection.outputStream.use { out ->
                    out.write(formBody.toByteArray(Charsets.UTF_8))
                }
            }

            // Reading responseCode sends the request; cookies are captured before the status is
            // checked, so error responses can still update the session.
            val status = connection.responseCode
            captureCookies(connection)

            // HttpURLConnection throws on inputStream for error statuses, so errorStream is read
            // instead; it may be null, which yields empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""

            if (text.isEmpty()) {
                throw ApiError(status, "服务器无响应（HTTP $status）")
            }

            val json: JSONObject = try {
                JSONObject(text)
            } catch (e: Exception) {
                throw ApiError(status, "服务器返回的不是有效数据（HTTP $status），请检查地址是否正确")
            }

            // The error message comes from the "error" field, or falls back to the status number
            // as text; the parsed body is attached to the ApiError.
            if (status !in 200..299) {
                val msg = json.optString("error", "$status")
                throw ApiError(status, msg, json)
            }
            json
        } finally {
            // This runs on every path, including a thrown ApiError.
            connection.disconnect()
        }
    }

    /**
     * URLEncoder produces form encoding, so spaces become "+"; for example, {action=search,
     * keyword=a b} becomes "action=search&keyword=a+b".
     */
    private fun buildQuery(params: Map<String, String>): String {
        return params.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
    }

    private fun captureCookies(conn: HttpURLConnection) {
        val headers = conn.headerFields ?: return
        val setCookies = mutableListOf<String>()
        for ((key, values) in headers) {
            // Header keys can be null for the status line, hence the null-safe comparison.
            if (key?.equals("Set-Cookie", ignoreCase = true) == true) {
                values?.let { setCookies.addAll(it) }
            }
        }
        // Stored pairs are parsed first, and then each Set-Cookie value, cut before attributes
        // like Path, overrides them. For example, stored "sid=1; lang=en" plus "sid=2; Path=/" and
        // "lang=; Max-Age=0" gives "sid=2".
        if (setCookies.isNotEmpty()) {
            val map = LinkedHashMap<String, String>()
            sessionCookie.split(";").forEach { part ->
                val t = part.trim()
                val eq = t.indexOf('=')
                if (eq > 0) {
                    val k = t.substring(0, eq).trim()
                    map[k] = t.substring(eq + 1).trim()
                }
            }
            setCookies.forEach { raw ->
                val t = raw.substringBefore(';').trim()
                val eq = t.indexOf('=')
                if (eq > 0) {
                    val k = t.substring(0, eq).trim()
                    val v = t.substring(eq + 1).trim()
                    // 空值表示删除该 Cookie
                    if (v.isEmpty()) map.remove(k) else map[k] = v
                }
            }
            sessionCookie = map.entries.joinToString("; ") { "${it.key}=${it.value}" }
            Prefs.sessionCookie = sessionCookie
        }
    }

    /**
     * statusCode is 0 when no request was sent, and body is set only for non-2xx replies that
     * parsed as JSON.
     */
    class ApiError(
        val statusCode: Int,
        message: String,
        val body: JSONObject? = null
    ) : Exception(message)
}
