/*
 * Initializes stored preferences before asking the API client to restore the last session.
 */
package com.jallanex.notes

import android.app.Application
import com.jallanex.notes.data.ApiClient
import com.jallanex.notes.data.Prefs

/** 应用级初始化：持久化 + HTTP 单例，恢复上次会话 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must run before any Prefs access, because its store is lateinit and reading it earlier
        // throws.
        Prefs.init(this)
        ApiClient.restoreSession()
    }
}
