/*
 * Keeps server address, last username, theme, session cookie and CSRF token in one private
 * SharedPreferences file. Each value is exposed as a string property whose getter falls back to
 * empty (or "default" for the theme) and whose setter writes with apply. init must be called
 * before any property is touched, which App does at startup. A session counts as present whenever
 * the cookie is non-empty.
 */
package com.jallanex.notes.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 轻量持久化，基于系统 SharedPreferences。
 * 保存：服务器地址、上次用户名、主题、会话 Cookie、CSRF 令牌。
 */
object Prefs {
    private const val NAME = "miji_prefs"
    private const val KEY_SERVER = "server_url"
    private const val KEY_USERNAME = "last_username"
    private const val KEY_THEME = "theme_key"
    private const val KEY_COOKIE = "session_cookie"
    private const val KEY_CSRF = "csrf_token"

    /**
     * Assigned only by init. Any getter or setter used before that throws an uninitialized
     * lateinit error.
     */
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    var serverUrl: String
        get() = sp.getString(KEY_SERVER, "") ?: ""
        set(v) = sp.edit().putString(KEY_SERVER, v).apply()

    var lastUsername: String
        get() = sp.getString(KEY_USERNAME, "") ?: ""
        set(v) = sp.edit().putString(KEY_USERNAME, v).apply()

    /**
     * Unset theme reads as "default" rather than an empty string.
     */
    var themeKey: String
        get() = sp.getString(KEY_THEME, "default") ?: "default"
        set(v) = sp.edit().putString(KEY_THEME, v).apply()

    /**
     * apply updates memory at once and writes to disk in the background, so a value read right
     * after setting it is already the new one.
     */
    var sessionCookie: String
        get() = sp.getString(KEY_COOKIE, "") ?: ""
        set(v) = sp.edit().putString(KEY_COOKIE, v).apply()

    var csrfToken: String
        get() = sp.getString(KEY_CSRF, "") ?: ""
        set(v) = sp.edit().putString(KEY_CSRF, v).apply()

    /**
     * Looks only at the cookie, so a stored CSRF token without a cookie still means no session.
     */
    val hasSession: Boolean get() = sessionCookie.isNotEmpty()

    fun clearSession() {
        // Drops cookie and token in one edit, while server, username and theme stay stored.
        sp.edit().remove(KEY_COOKIE).remove(KEY_CSRF).apply()
    }
}
