/*
 * Drives the login screen: on start it tries to resume a saved session, otherwise it bootstraps
 * the chosen server to learn whether a captcha is needed, then submits credentials and routes to
 * two-factor, password change or the note list. The field bootstrappedUrl records which base URL
 * has a completed bootstrap, so doLogin bootstraps again only when the server changes or an
 * earlier bootstrap failed or was cleared. The flag captchaEnabled mirrors the last applyCaptcha
 * call and decides whether a captcha answer is demanded. Network calls run in lifecycleScope
 * coroutines wrapped in setLoading, which disables both buttons while a request is outstanding.
 */
package com.jallanex.notes.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jallanex.notes.R
import com.jallanex.notes.data.ApiClient
import com.jallanex.notes.data.Prefs
import com.jallanex.notes.databinding.ActivityLoginBinding
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Written only by applyCaptcha. It is read by doLogin to require an answer, by performLogin to
     * refresh the question after a failure, and by refreshCaptcha as a guard.
     */
    private var captchaEnabled = false
    /** Base URL that was last bootstrapped successfully. */
    private var bootstrappedUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and view inflation, which is where an activity theme has to
        // be set to take effect.
        Themes.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.etServer.setText(Prefs.serverUrl.ifBlank { "http://" })
        binding.etUsername.setText(Prefs.lastUsername)

        binding.btnLogin.setOnClickListener { doLogin() }
        binding.btnCaptchaQuestion.setOnClickListener { refreshCaptcha() }

        tryAutoLogin()
    }

    /**
     * Auto-login. The restored session is checked via bootstrap. Only on a
     * valid session are we taken to the app; otherwise we stay on the screen
     * without navigating, and the user logs in again.
     */
    private fun tryAutoLogin() {
        // Both a session flag and a saved server are needed; otherwise the form is shown normally
        // with no network call.
        if (!Prefs.hasSession || Prefs.serverUrl.isBlank()) return
        ApiClient.restoreSession()
        showRestoring(true)
        setLoading(true)
        lifecycleScope.launch {
            try {
                val boot = ApiClient.bootstrap()
                // Marks this URL as bootstrapped, so a later Login press skips straight to the
                // captcha check or performLogin.
                bootstrappedUrl = ApiClient.baseUrl
                applyCaptcha(boot.optBoolean("captcha_enabled", false),
                    boot.optString("captcha_question"))
                if (boot.optBoolean("logged_in", false)) {
                    startActivity(Intent(this@LoginActivity, NoteListActivity::class.java))
                    // Finishing removes the login screen from the back stack.
                    finish()
                    return@launch
                }
                // Server responded but there is no valid session.
                // Do not navigate anywhere — the user enters their own data.
                // Clearing drops the session that holds this bootstrap's CSRF token and captcha,
                // so the next login bootstraps again.
                ApiClient.clearSession()
                bootstrappedUrl = null
                toast(getString(R.string.session_expired))
            } catch (e: Exception) {
                // Network unavailable: the user can try to log in
                // (doLogin repeats the bootstrap).
                bootstrappedUrl = null
            } finally {
                // After a successful redirect the activity is finishing, so the UI reset is
                // skipped.
                if (!isFinishing) {
                    setLoading(false)
                    showRestoring(false)
                }
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the form's space in the layout while the overlay covers it.
     */
    private fun showRestoring(restoring: Boolean) {
        binding.loadingOverlay.visibility = if (restoring) View.VISIBLE else View.GONE
        binding.loginForm.visibility = if (restoring) View.INVISIBLE else View.VISIBLE
    }

    private fun doLogin() {
        val server = binding.etServer.text?.toString()?.trim().orEmpty()
        val username = binding.etUsername.text?.toString()?.trim().orEmpty()
        // The password is deliberately not trimmed, so leading or trailing spaces stay part of it.
        val password = binding.etPassword.text?.toString().orEmpty()

        hideError()

        if (server.isBlank() || username.isBlank() || password.isBlank()) {
            showError(getString(R.string.login_empty_fields)); return
        }

        val url = normalizeUrl(server)
        // An existing session belongs to the server it was issued for —
        // for a different server it is dead weight, clean it up.
        if (ApiClient.baseUrl.isNotBlank() && ApiClient.baseUrl != url) {
            ApiClient.clearSession()
        }
        ApiClient.baseUrl = url
        Prefs.serverUrl = url
        // Server not bootstrapped yet → bootstrap first; if a captcha is
        // required, the user answers it and presses Login again.
        if (bootstrappedUrl != ApiClient.baseUrl) {
            setLoading(true)
            lifecycleScope.launch {
                try {
                    val boot = ApiClient.bootstrap()
                    bootstrappedUrl = ApiClient.baseUrl
                    applyCaptcha(boot.optBoolean("captcha_enabled", false),
                        boot.optString("captcha_question"))
                } catch (e: Exception) {
                    // Clearing the marker makes the next press retry the bootstrap instead of
                    // posting to an unprepared server.
                    bootstrappedUrl = null
                    showError(e.message ?: getString(R.string.login_failed))
                    return@launch
                } finally {
                    // The finally block runs before the branch below, so loading ends first and
                    // performLogin can set it again.
                    setLoading(false)
                }
                // With a captcha the first press only reveals the question; the second press
                // reaches the check below and then performLogin.
                if (captchaEnabled) {
                    showError(getString(R.string.captcha_prompt))
                    binding.etCaptcha.requestFocus()
                } else {
                    performLogin(username, password)
                }
            }
            return
        }
        // This is reached only after a bootstrap for this URL, so captchaEnabled reflects what
        // that server reported.
        if (captchaEnabled && binding.etCaptcha.text.isNullOrBlank()) {
            showError(getString(R.string.captcha_required))
            binding.etCaptcha.requestFocus()
            return
        }
        performLogin(username, password)
    }

    private fun performLogin(username: String, password: String) {
        // An empty string is sent when no captcha is shown.
        val captcha = binding.etCaptcha.text?.toString()?.trim().orEmpty()
        setLoading(true)
        lifecycleScope.launch {
            try {
                val resp = ApiClient.login(username, password, captcha)
                // The two-factor case is checked before "ok". The mode falls back to MODE_VERIFY
                // when the response omits it.
                if (resp.optBoolean("need_2fa", false)) {
                    Prefs.lastUsername = username
                    startActivity(
                        Intent(this@LoginActivity, TwoFactorActivity::class.java)
                            .putExtra(TwoFactorActivity.EXTRA_MODE,
                                resp.optString("twofa_mode", TwoFactorActivity.MODE_VERIFY))
                    )
                    finish()
                } else if (resp.optBoolean("ok", false)) {
                    Prefs.lastUsername = username
                    // A successful login flagged must_change_password goes to
                    // ChangePasswordActivity instead of the note list.
                    val next = if (resp.optBoolean("must_change_password", false))
                        ChangePasswordActivity::class.java else NoteListActivity::class.java
                    startActivity(Intent(this@LoginActivity, next))
                    finish()
                } else {
                    // On failure the server may now demand a captcha with a new question. If a
                    // captcha was already shown, a fresh question is loaded via bootstrap. Either
                    // way the old answer is cleared.
                    if (resp.optBoolean("need_captcha", false)) {
                        applyCaptcha(true, resp.optString("captcha_question"))
                    } else if (captchaEnabled) {
                        fetchCaptcha()
                    }
                    binding.etCaptcha.setText("")
                    showError(resp.optString("error", getString(R.string.login_failed)))
                }
            } catch (e: Exception) {
                showError(e.message ?: getString(R.string.login_failed))
            } finally {
                setLoading(false)
            }
        }
    }

    /** 'New question' — re-fetch the captcha challenge. */
    private fun refreshCaptcha() {
        // When no captcha is shown, the button does nothing and no request is made.
        if (!captchaEnabled) return
        lifecycleScope.launch {
            setLoading(true)
            binding.etCaptcha.setText("")
            val ok = fetchCaptcha()
            setLoading(false)
            if (ok) toast(getString(R.string.captcha_refreshed))
        }
    }

    /** Fetch the current captcha without logging in (bootstrap). */
    private suspend fun fetchCaptcha(): Boolean = try {
        val boot = ApiClient.bootstrap()
        applyCaptcha(boot.optBoolean("captcha_enabled", false),
            boot.optString("captcha_question"))
        true
    } catch (_: Exception) { false }

    private fun applyCaptcha(enabled: Boolean, question: String) {
        captchaEnabled = enabled
        binding.groupCaptcha.visibility = if (enabled) View.VISIBLE else View.GONE
        if (enabled) {
            binding.btnCaptchaQuestion.text =
                if (question.isBlank()) getString(R.string.captcha_label) else question
        } else {
            // Clearing the hidden field keeps a stale answer from being sent by performLogin.
            binding.etCaptcha.setText("")
        }
    }

    private fun setLoading(loading: Boolean) {
        binding.btnLogin.isEnabled = !loading
        binding.btnCaptchaQuestion.isEnabled = !loading
        // The Login button text doubles as the progress indicator while a request runs.
        binding.btnLogin.text = getString(if (loading) R.string.logging_in else R.string.login_button)
    }

    private fun showError(msg: String) {
        binding.tvError.text = msg
        binding.tvError.visibility = View.VISIBLE
    }

    private fun hideError() {
        binding.tvError.visibility = View.GONE
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** Strip trailing slashes, default to http://. */
    private fun normalizeUrl(raw: String): String {
        var u = raw.trim().trimEnd('/')
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
        return u
    }
}
