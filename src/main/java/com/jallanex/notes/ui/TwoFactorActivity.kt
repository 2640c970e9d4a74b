/*
 * Shows a two-factor screen that either checks a one-time code for a login already under way or,
 * in bind mode, loads a secret and a QR image for an authenticator app and then confirms its first
 * code. The mode comes from the launching intent. submit sends the code to verify2fa or bind2fa,
 * and on an ok answer onLoginSuccess shows any recovery codes in a dialog that cannot be cancelled
 * before goNext opens the password-change or note-list screen. The answer carrying recovery codes
 * is kept in shownSuccess and saved with the instance state, so a recreated screen reopens the
 * dialog instead of loading bind info again. Answers flagged need_relogin clear the session and
 * return to login.
 */
package com.jallanex.notes.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.jallanex.notes.R
import com.jallanex.notes.data.ApiClient
import com.jallanex.notes.data.Prefs
import com.jallanex.notes.databinding.ActivityTwoFactorBinding
import kotlinx.coroutines.launch
import org.json.JSONObject

class TwoFactorActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key; only MODE_BIND is ever compared, so a missing or unknown value behaves
         * as verify.
         */
        const val EXTRA_MODE = "mode"
        const val MODE_VERIFY = "verify"
        const val MODE_BIND = "bind"
    }

    private lateinit var binding: ActivityTwoFactorBinding
    private var mode: String = MODE_VERIFY
    /**
     * Set only when bind info loads; while it stays empty, copySecret does nothing.
     */
    private var secret: String = ""
    /** The answer whose recovery codes are on screen; a recreated screen shows them again. */
    private var shownSuccess: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Themes.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityTwoFactorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Applies the stored server URL before any request below is made.
        ApiClient.baseUrl = Prefs.serverUrl

        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_VERIFY
        // A non-null value means the recovery-code dialog was on screen when the state was saved.
        val shown = savedInstanceState?.getString("shown_success")
        if (mode == MODE_BIND) {
            binding.tvTitle.setText(R.string.twofa_bind_title)
            binding.tvDesc.setText(R.string.twofa_bind_desc)
            binding.groupBind.visibility = View.VISIBLE
            // Once the codes are shown the binding is done, and there is no bind info to load.
            if (shown == null) loadBindInfo()
        } else {
            binding.tvTitle.setText(R.string.twofa_title)
            binding.tvDesc.setText(R.string.twofa_desc)
            binding.groupBind.visibility = View.GONE
        }
        // While bind info loads, setLoading overrides this label, then restores it through
        // confirmLabel.
        binding.btnConfirm.setText(confirmLabel())

        binding.btnConfirm.setOnClickListener { submit() }
        binding.btnBack.setOnClickListener { backToLogin() }
        binding.btnCopySecret.setOnClickListener { copySecret() }
        // Runs after the listeners are set and rebuilds the recovery dialog from the saved answer.
        shown?.let { onLoginSuccess(JSONObject(it)) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        shownSuccess?.let { outState.putString("shown_success", it.toString()) }
    }

    private fun loadBindInfo() {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val res = ApiClient.twoFaInfo()
                // A missing ok field counts as failure.
                if (res.optBoolean("ok", false)) {
                    secret = res.optString("secret", "")
                    binding.tvSecret.text = secret
                    renderQr(res.optString("otpauth_uri", ""))
                } else {
                    showError(res.optString("error", getString(R.string.twofa_bind_failed)))
                    // The error is set first, but backToLogin then finishes this screen.
                    if (res.optBoolean("need_relogin", false)) backToLogin()
                }
            } catch (e: Exception) {
                showError(e.message ?: getString(R.string.twofa_bind_failed))
            } finally {
                setLoading(false)
            }
        }
    }

    private fun submit() {
        // A null field becomes an empty string through orEmpty, so it fails the blank check.
        val code = binding.etCode.text?.toString()?.trim().orEmpty()
        if (code.isBlank()) {
            showError(getString(R.string.twofa_code_required))
            return
        }
        hideError()
        setLoading(true)
        lifecycleScope.launch {
            try {
                val res = if (mode == MODE_BIND) ApiClient.bind2fa(code) else ApiClient.verify2fa(code)
                if (res.optBoolean("ok", false)) {
                    onLoginSuccess(res)
                } else {
                    showError(res.optString("error", getString(R.string.twofa_failed)))
                    // Clears the field so the next attempt starts empty.
                    binding.etCode.setText("")
                    if (res.optBoolean("need_relogin", false)) backToLogin()
                }
            } catch (e: Exception) {
                showError(e.message ?: getString(R.string.twofa_failed))
            } finally {
                setLoading(false)
            }
        }
    }

    private fun onLoginSuccess(json: JSONObject) {
        val codes = json.optJSONArray("recovery_codes")
        // A missing or empty array skips the dialog and goes straight on.
        if (codes != null && codes.length() != 0) {
            val sb = StringBuilder()
            // Two recovery codes per line
            for (i in 0 until codes.length()) {
                sb.append(codes.optString(i))
                if (i < codes.length() - 1) {
                    // For codes A, B, C: after index 0, (0+1)%2 is 1, so spaces are added; after
                    // index 1 a newline is added; nothing follows the last code, giving "A
                    // B\nC".
                    sb.append(if ((i + 1) % 2 == 0) "\n" else "        ")
                }
            }
            // Stored before the dialog opens so onSaveInstanceState can keep it. Because the
            // dialog cannot be cancelled, its button is the only way forward.
            shownSuccess = json
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.twofa_recovery_title)
                .setMessage(getString(R.string.twofa_recovery_message, sb.toString()))
                .setCancelable(false)
                .setPositiveButton(R.string.twofa_recovery_saved) { _, _ ->
                    goNext(json)
                }
                .show()
        } else {
            goNext(json)
        }
    }

    private fun goNext(json: JSONObject) {
        val mustChange = json.optBoolean("must_change_password", false)
        // A missing flag counts as false and leads to the note list.
        val next = if (mustChange) ChangePasswordActivity::class.java else NoteListActivity::class.java
        startActivity(Intent(this, next))
        // Finishing removes this screen, so Back does not return to it.
        finish()
    }

    private fun renderQr(content: String) {
        if (content.isEmpty()) {
            binding.ivQr.visibility = View.GONE
            return
        }
        try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1
            )
            // Asks for 512 by 512. The loops below use the matrix's own width and height rather
            // than these numbers.
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 512, 512, hints)
            // Row-major layout: the pixel at (x, y) sits at index y * width + x.
            val pixels = IntArray(matrix.width * matrix.height)
            for (y in 0 until matrix.height) {
                for (x in 0 until matrix.width) {
                    pixels[y * matrix.width + x] =
                        if (matrix[x, y]) Color.BLACK else Color.WHITE
                }
            }
            // RGB_565 is used for this image, which holds only black and white pixels.
            val bmp = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
            bmp.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
            binding.ivQr.setImageBitmap(bmp)
        } catch (e: Exception) {
            // Any encoding failure hides the image; the secret text stays visible.
            binding.ivQr.visibility = View.GONE
        }
    }

    private fun copySecret() {
        if (secret.isBlank()) return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("2FA Secret", secret))
        toast(getString(R.string.twofa_secret_copied))
    }

    private fun backToLogin() {
        // The session is cleared before the login screen opens, so that screen starts without it.
        ApiClient.clearSession()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun confirmLabel(): Int =
        if (mode == MODE_BIND) R.string.twofa_bind_button
        else R.string.twofa_verify_button

    private fun setLoading(loading: Boolean) {
        // Both buttons stay disabled during a request, so a second submit or going back cannot
        // start mid-request.
        binding.btnConfirm.isEnabled = !loading
        binding.btnBack.isEnabled = !loading
        binding.btnConfirm.setText(if (loading) R.string.loading else confirmLabel())
    }

    private fun showError(msg: String) {
        binding.tvError.text = msg
        binding.tvError.visibility = View.VISIBLE
    }

    private fun hideError() {
        binding.tvError.visibility = View.GONE
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
