/*
 * Drives sign-in under Robolectric against a fake server: password login, captcha, session restore
 * at start, two-factor verify and bind, forced password change, and logout. Setup answers
 * bootstrap with no session and no captcha, so each test begins at the form unless it registers
 * other answers. Each test fills screens through helpers, waits for the next activity to open, and
 * checks the recorded requests, the error text shown, the toasts and the stored preferences. CSRF
 * tokens flow from bootstrap or login answers into the headers of the next request.
 */
package com.jallanex.notes

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.ImageView
import com.jallanex.notes.data.Prefs
import com.jallanex.notes.ui.ChangePasswordActivity
import com.jallanex.notes.ui.LoginActivity
import com.jallanex.notes.ui.NoteListActivity
import com.jallanex.notes.ui.TwoFactorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val server = FakeServer()

    @Before
    fun answers() {
        server.on("bootstrap", """{"csrf_token":"t0","logged_in":false,"captcha_enabled":false}""")
        server.on("list", """{"notes":[]}""")
        server.on("mobile_logout", """{"ok":true}""")
    }

    /**
     * Builds a fresh login screen and fills server, username and password; the defaults give a
     * valid form.
     */
    private fun loginForm(user: String = "alice", password: String = "pw") =
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
            type(R.id.etServer, server.url)
            type(R.id.etUsername, user)
            type(R.id.etPassword, password)
        }

    private fun submit(a: LoginActivity): LoginActivity {
        val before = server.requests.size
        a.click(R.id.btnLogin)
        // Returns only once a new request was recorded and the login button is enabled again,
        // meaning the request has finished and the screen has updated.
        waitFor { server.requests.size > before && a.findViewById<android.view.View>(R.id.btnLogin).isEnabled }
        return a
    }

    @Test
    fun logInOpensTheNoteList() {
        server.on("mobile_login", """{"ok":true,"must_change_password":false,"csrf_token":"t1"}""")
        val login = loginForm()
        login.click(R.id.btnLogin)
        waitAndFollow(login, NoteListActivity::class.java)
        val sent = server.calls("mobile_login").single()
        // keep_login is sent as 1, and the header carries t0 from the bootstrap that ran before
        // the login.
        assertEquals(listOf("alice", "pw", "1"), listOf(sent["username"], sent["password"], sent["keep_login"]))
        assertEquals("t0", sent.raw.getHeader("X-CSRF-Token"))
        assertEquals(listOf(server.url, "alice"), listOf(Prefs.serverUrl, Prefs.lastUsername))
    }

    @Test
    fun loginErrorsShowOnTheForm() {
        val login = loginForm(password = "")
        login.click(R.id.btnLogin)
        assertEquals(login.getString(R.string.login_empty_fields), login.shown(R.id.tvError))
        // An empty password is refused on the screen before any request, not even a bootstrap, is
        // made.
        assertTrue(server.requests.isEmpty())

        server.on("mobile_login", """{"ok":false,"error":"用户名或密码错误"}""")
        login.type(R.id.etPassword, "wrong")
        login.click(R.id.btnLogin)
        waitFor { login.shown(R.id.tvError) == "用户名或密码错误" }
        assertFalse(login.isFinishing)
    }

    @Test
    fun captchaIsAskedRefreshedCheckedAndRenewedAfterAWrongAnswer() {
        // The counter goes up on every bootstrap, so the question shown reveals which bootstrap
        // answer the screen used: 1 + 1 after the first, 2 + 1 after the refresh.
        var question = 0
        server.on("bootstrap") {
            question++
            FakeServer.json(200, """{"csrf_token":"t0","captcha_enabled":true,"captcha_question":"$question + 1 = ?"}""")
        }
        val login = submit(loginForm())
        assertEquals(login.getString(R.string.captcha_prompt), login.shown(R.id.tvError))
        assertEquals("1 + 1 = ?", login.shown(R.id.btnCaptchaQuestion))

        login.click(R.id.btnLogin)
        // With the captcha field still empty, login is refused locally with the required message.
        assertEquals(login.getString(R.string.captcha_required), login.shown(R.id.tvError))

        login.click(R.id.btnCaptchaQuestion)
        waitFor { login.shown(R.id.btnCaptchaQuestion) == "2 + 1 = ?" }
        assertEquals(login.getString(R.string.captcha_refreshed), toast())

        // A wrong answer brings a new question in the login response itself. The screen must show
        // it and clear the old answer.
        server.on("mobile_login", """{"ok":false,"error":"验证码错误","need_captcha":true,"captcha_question":"9 + 9 = ?"}""")
        login.type(R.id.etCaptcha, "5")
        submit(login)
        assertEquals("验证码错误", login.shown(R.id.tvError))
        assertEquals("9 + 9 = ?", login.shown(R.id.btnCaptchaQuestion))
        assertEquals("", login.shown(R.id.etCaptcha))

        server.on("mobile_login", """{"ok":true}""")
        login.type(R.id.etCaptcha, "18")
        login.click(R.id.btnLogin)
        waitAndFollow(login, NoteListActivity::class.java)
        // Only the last login request carries the answer that was typed.
        assertEquals("18", server.calls("mobile_login").last()["captcha"])
    }

    @Test
    fun savedSessionIsCheckedAtStart() {
        Prefs.serverUrl = server.url
        Prefs.sessionCookie = "sid=live"
        server.on("bootstrap", """{"csrf_token":"t0","logged_in":true}""")
        val restored = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitAndFollow(restored, NoteListActivity::class.java)
        // The stored cookie goes out on the very first request, the bootstrap that checks the
        // session.
        assertEquals("sid=live", server.requests.first().raw.getHeader("Cookie"))

        server.on("bootstrap", """{"csrf_token":"t0","logged_in":false}""")
        val expired = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor { expired.isShown(R.id.loginForm) }
        assertEquals(expired.getString(R.string.session_expired), toast())
        assertEquals("", Prefs.sessionCookie)
        // A session that is no longer live shows the form with a toast, clears the cookie, and
        // hides the loading overlay.
        assertFalse(expired.isShown(R.id.loadingOverlay))

        // The cleared session took the bootstrap's CSRF token with it: logging in fetches a new one.
        server.on("mobile_login", """{"ok":true}""")
        expired.type(R.id.etUsername, "alice")
        expired.type(R.id.etPassword, "pw")
        expired.click(R.id.btnLogin)
        waitAndFollow(expired, NoteListActivity::class.java)
        assertEquals("t0", server.calls("mobile_login").single().raw.getHeader("X-CSRF-Token"))
    }

    @Test
    fun twoFactorVerifyRefusesEmptyAndWrongCodes() {
        server.on("mobile_login", """{"ok":false,"need_2fa":true,"twofa_mode":"verify","csrf_token":"t1"}""")
        val login = loginForm()
        login.click(R.id.btnLogin)
        val twoFa = waitAndFollow(login, TwoFactorActivity::class.java)
        // In verify mode the bind group with the QR image and secret stays hidden.
        assertFalse(twoFa.isShown(R.id.groupBind))

        twoFa.click(R.id.btnConfirm)
        // An empty code is refused on the screen.
        assertEquals(twoFa.getString(R.string.twofa_code_required), twoFa.shown(R.id.tvError))

        server.on("mobile_verify_2fa", """{"ok":false,"error":"验证码错误"}""")
        twoFa.type(R.id.etCode, "000000")
        twoFa.click(R.id.btnConfirm)
        waitFor { twoFa.shown(R.id.tvError) == "验证码错误" }
        // A wrong code shows the server's error and clears the field for a new try.
        assertEquals("", twoFa.shown(R.id.etCode))

        server.on("mobile_verify_2fa", """{"ok":true,"must_change_password":false,"csrf_token":"t2"}""")
        // An eight-character code is passed through unchanged, so the screen does not insist on
        // six digits.
        twoFa.type(R.id.etCode, "9fa73ce2")
        twoFa.click(R.id.btnConfirm)
        waitAndFollow(twoFa, NoteListActivity::class.java)
        val sent = server.calls("mobile_verify_2fa").last()
        assertEquals("9fa73ce2", sent["code"])
        // The token t1 from the login answer, not from bootstrap, goes with the verify request.
        assertEquals("t1", sent.raw.getHeader("X-CSRF-Token"))
    }

    @Test
    fun twoFactorBindShowsTheSecretCopiesItAndShowsRecoveryCodes() {
        server.on("mobile_login", """{"ok":false,"need_2fa":true,"twofa_mode":"bind"}""")
        server.on("mobile_2fa_info", """{"ok":true,"secret":"JBSWY3DPEHPK3PXP","otpauth_uri":"otpauth://totp/N:alice?secret=JBSWY3DPEHPK3PXP"}""")
        server.on("mobile_bind_2fa", """{"ok":true,"must_change_password":true,"recovery_codes":["a1","b2","c3"]}""")
        val login = loginForm()
        login.click(R.id.btnLogin)
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        // The screen is built from the captured intent so the test keeps its controller and can
        // recreate it later.
        val screen = Robolectric.buildActivity(TwoFactorActivity::class.java, shadowOf(login).nextStartedActivity).setup()
        val twoFa = screen.get()
        waitFor { twoFa.shown(R.id.tvSecret) == "JBFHX9CSUMMI2IFV" }
        assertTrue(twoFa.isShown(R.id.groupBind))
        assertNotNull(twoFa.findViewById<ImageView>(R.id.ivQr).drawable)

        twoFa.click(R.id.btnCopySecret)
        val clipboard = twoFa.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("JBFHX9CSUMMI2IFV", clipboard.primaryClip!!.getItemAt(0).text.toString())

        twoFa.type(R.id.etCode, "654321")
        twoFa.click(R.id.btnConfirm)
        waitFor { server.calls("mobile_bind_2fa").isNotEmpty() && twoFa.findViewById<android.view.View>(R.id.btnConfirm).isEnabled }
        // The three recovery codes are shown two to a line, separated by eight spaces, with a line
        // break after every second code.
        assertTrue(dialog().message().contains("a1        b2\nc3"))
        val codes = dialog()
        screen.recreate() // turning the phone shows the same codes again
        assertNotSame(codes, dialog())
        assertTrue(dialog().message().contains("a1        b2\nc3"))
        // Recreation shows a new dialog with the same codes, yet the secret was fetched only once.
        // The state outlives the rotation, and no second info request is made.
        assertEquals(1, server.calls("mobile_2fa_info").size)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        // The bind answer asked for a password change, so confirming the codes opens the password
        // screen rather than the list.
        waitAndFollow(screen.get(), ChangePasswordActivity::class.java)
    }

    @Test
    fun lostPendingLoginSendsTwoFactorBackToLogin() {
        Prefs.serverUrl = server.url
        Prefs.sessionCookie = "sid=stale"
        // need_relogin on the secret request sends the screen back to login and clears the stale
        // cookie.
        server.on("mobile_2fa_info", """{"ok":false,"need_relogin":true,"error":"请重新登录"}""")
        val twoFa = Robolectric.buildActivity(TwoFactorActivity::class.java,
            android.content.Intent().putExtra("mode", "bind")).setup().get()
        waitAndFollow(twoFa, LoginActivity::class.java)
        assertEquals("", Prefs.sessionCookie)
    }

    @Test
    fun forcedPasswordChangeChecksLocallyThenOnTheServer() {
        server.on("mobile_login", """{"ok":true,"must_change_password":true}""")
        val login = loginForm()
        login.click(R.id.btnLogin)
        val change = waitAndFollow(login, ChangePasswordActivity::class.java)
        fun attempt(old: String, new: String, confirm: String): String {
            change.type(R.id.etOld, old); change.type(R.id.etNew, new); change.type(R.id.etConfirm, confirm)
            change.click(R.id.btnSubmit)
            return change.shown(R.id.tvError)
        }
        // Three local checks come before any request: an empty new password, a confirmation that
        // differs, and a new password equal to the old.
        assertEquals(change.getString(R.string.change_pwd_empty), attempt("pw", "", "n"))
        assertEquals(change.getString(R.string.change_pwd_mismatch), attempt("pw", "n1", "n2"))
        assertEquals(change.getString(R.string.change_pwd_same), attempt("pw", "pw", "pw"))
        assertTrue(server.calls("changePassword").isEmpty())

        // A 400 answer's error text is shown on the form.
        server.on("changePassword", """{"error":"当前密码错误"}""", 400)
        attempt("bad", "n1", "n1")
        waitFor { change.shown(R.id.tvError) == "当前密码错误" }

        server.on("changePassword", """{"ok":true}""")
        attempt("pw", "n1", "n1")
        waitAndFollow(change, NoteListActivity::class.java)
        val sent = server.calls("changePassword").last()
        assertEquals(listOf("pw", "n1"), listOf(sent["old_password"], sent["new_password"]))
        assertEquals(change.getString(R.string.change_pwd_success), toast())

        val again = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        again.click(R.id.btnLogout)
        waitAndFollow(again, LoginActivity::class.java)
        // Logging out from a freshly opened password screen sends exactly one logout request and
        // returns to login.
        assertEquals(1, server.calls("mobile_logout").size)
    }

    @Test
    fun logOutFromTheListClearsTheSessionEvenWhenTheServerFails() {
        Prefs.serverUrl = server.url
        // The logout answer fails with 500, yet the test expects login to open and the cookie to
        // be cleared anyway.
        server.on("mobile_logout", """{"error":"boom"}""", 500)
        server.on("list") {
            FakeServer.json(200, """{"notes":[]}""").addHeader("Set-Cookie", "sid=abc")
        }
        val list = Robolectric.buildActivity(NoteListActivity::class.java).setup().get()
        // The list answer's Set-Cookie is stored first, so clearing it afterwards is observable.
        waitFor { Prefs.sessionCookie == "sid=abc" }
        list.menu(R.id.action_logout)
        waitAndFollow(list, LoginActivity::class.java)
        assertEquals(1, server.calls("mobile_logout").size)
        assertEquals("", Prefs.sessionCookie)
    }
}
