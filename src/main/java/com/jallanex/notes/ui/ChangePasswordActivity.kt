/*
 * Validates the old, new and confirm password fields locally, sends the change through ApiClient,
 * and on success opens the note list and closes itself. A 401 response, or the logout button,
 * leads to the login screen instead. Any other failure is shown inline in the error text. The API
 * base URL is reloaded from the stored server address each time the screen is created.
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
import com.jallanex.notes.databinding.ActivityChangePasswordBinding
import kotlinx.coroutines.launch

/** 修改密码页（成功后回到笔记列表） */
class ChangePasswordActivity : AppCompatActivity() {
    private lateinit var binding: ActivityChangePasswordBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the theme is in effect when views are inflated.
        Themes.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityChangePasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ApiClient.baseUrl = Prefs.serverUrl

        binding.btnSubmit.setOnClickListener { submit() }
        binding.btnLogout.setOnClickListener { doLogout() }
    }

    private fun submit() {
        val old = binding.etOld.text?.toString().orEmpty()
        val new = binding.etNew.text?.toString().orEmpty()
        val confirm = binding.etConfirm.text?.toString().orEmpty()
        hideError()

        // Checks run in order (empty, mismatch, unchanged) and only the first failure is shown.
        // For example, a blank confirm with new equal to old reports the empty message.
        if (old.isBlank() || new.isBlank() || confirm.isBlank()) {
            showError(getString(R.string.change_pwd_empty)); return
        }
        if (new != confirm) {
            showError(getString(R.string.change_pwd_mismatch)); return
        }
        if (new == old) {
            showError(getString(R.string.change_pwd_same)); return
        }

        // Disabling the button blocks a second tap from starting a parallel request.
        setLoading(true)
        lifecycleScope.launch {
            try {
                ApiClient.changePassword(old, new)
                toast(getString(R.string.change_pwd_success))
                startActivity(Intent(this@ChangePasswordActivity, NoteListActivity::class.java))
                finish()
            } catch (e: Exception) {
                // Status 401 goes to login. Every other exception, including non-401 API errors,
                // shows its message, or the generic failure text if it has none.
                if (e is ApiClient.ApiError && e.statusCode == 401) {
                    backToLogin()
                } else {
                    showError(e.message ?: getString(R.string.load_failed))
                }
            } finally {
                // Runs in every outcome, re-enabling the button even after the screen has
                // finished.
                setLoading(false)
            }
        }
    }

    private fun doLogout() {
        lifecycleScope.launch {
            // Server logout errors are swallowed so the local session is still cleared and login
            // is always reached.
            try { ApiClient.logout() } catch (e: Exception) { /* 忽略 */ }
            ApiClient.clearSession()
            backToLogin()
        }
    }

    fun backToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing here keeps back navigation from returning to this screen.
        finish()
    }

    fun setLoading(loading: Boolean) {
        binding.btnSubmit.isEnabled = !loading
        binding.btnSubmit.setText(if (loading) R.string.loading else R.string.change_pwd_button)
    }

    fun showError(msg: String) { binding.tvError.text = msg; binding.tvError.visibility = View.VISIBLE }
    private fun hideError() { binding.tvError.visibility = View.GONE }
    fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
}
