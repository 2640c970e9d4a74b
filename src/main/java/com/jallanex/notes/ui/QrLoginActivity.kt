/*
 * Runs a one-shot QR login confirmation. It asks for camera permission if needed, opens a portrait
 * scanner that reads only QR codes, and checks that the scanned code names the same host as the
 * app's saved server. It then asks the user to confirm, sends the code to the server and reports
 * the result. Every exit the code handles ends in finish(), whether that is a permission refusal,
 * a cancelled scan, a bad or mismatched code, a declined dialog, a success or an error. Both
 * launchers are fields because result launchers must be registered before the activity starts.
 */
package com.jallanex.notes.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.jallanex.notes.R
import com.jallanex.notes.data.ApiClient
import com.jallanex.notes.data.Prefs
import java.net.URI
import kotlinx.coroutines.launch

class QrLoginActivity : AppCompatActivity() {

    private val cameraPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startScan() else { toast(getString(R.string.qr_scan_no_camera_permission)); finish() }
        }

    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        // Null contents means the scanner returned without reading a code.
        if (contents == null) {
            toast(getString(R.string.qr_scan_cancelled)); finish(); return@registerForActivityResult
        }
        handleScannedCode(contents)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScan()
        } else {
            cameraPermLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startScan() {
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt(getString(R.string.qr_scan_prompt))
            setOrientationLocked(true)
            setBeepEnabled(false)
            setCaptureActivity(PortraitCaptureActivity::class.java)
        }
        scanLauncher.launch(options)
    }

    private fun handleScannedCode(content: String) {
        // 格式：jsbqr1://HOST/CODE
        val parsed = parseQrLoginPayload(content)
        if (parsed == null) {
            toast(getString(R.string.qr_scan_invalid_format)); finish(); return
        }
        val (host, code) = parsed

        val currentHost = currentAppHost()
        // An empty current host is refused too, which covers a missing or unparseable server URL.
        // A code is confirmed only for the server the app already uses, and the comparison ignores
        // case, so Notes.Host matches notes.host.
        if (currentHost.isEmpty() || !host.equals(currentHost, ignoreCase = true)) {
            toast(getString(R.string.qr_login_server_mismatch)); finish(); return
        }

        showConfirm(host, code)
    }

    private fun parseQrLoginPayload(content: String): Pair<String, String>? {
        if (!content.startsWith("$JSB_QR_SCHEME://")) return null
        return try {
            val uri = URI.create(content)
            val host = uri.host?.takeIf { it.isNotEmpty() } ?: return null
            val pathCode = uri.path?.removePrefix("/")?.takeIf { it.isNotEmpty() } ?: return null
            host to pathCode
        } catch (_: Throwable) {
            null
        }
    }

    private fun currentAppHost(): String {
        val base = Prefs.serverUrl
        if (base.isBlank()) return ""
        return try {
            val normalized = if (base.contains("://")) base else "http://$base"
            URI.create(normalized).host ?: ""
        } catch (_: Throwable) {
            ""
        }
    }

    private fun showConfirm(host: String, code: String) {
        // A placeholder is shown when no username has been saved.
        val username = Prefs.lastUsername.ifBlank { "（未填写）" }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.qr_login_confirm_title)
            .setMessage(getString(R.string.qr_login_confirm_message, host, username))
            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
            .setPositiveButton(R.string.qr_login_confirm_button) { _, _ -> doConfirm(host, code) }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun doConfirm(host: String, code: String) {
        val waitingDialog = AlertDialog.Builder(this)
            .setMessage(R.string.qr_login_confirming)
            .setCancelable(false)
            .create()
        // The waiting dialog can't be cancelled, so the user stays until the request returns. Both
        // branches dismiss it before finish().
        waitingDialog.show()

        lifecycleScope.launch {
            try {
                val json = ApiClient.qrLoginConfirm(code, host)
                waitingDialog.dismiss()
                // Success is read from the ok field. Any other reply, including one with no ok
                // field, shows the error field's text, which is empty if that field is absent.
                if (json.optBoolean("ok")) {
                    toast(getString(R.string.qr_login_success))
                } else {
                    toast(getString(R.string.qr_login_failed, json.optString("error")))
                }
                finish()
            } catch (e: Exception) {
                waitingDialog.dismiss()
                // A failure with no message falls back to the generic load-failed text.
                toast(getString(R.string.qr_login_failed, e.message ?: getString(R.string.load_failed)))
                finish()
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    companion object {
        private const val JSB_QR_SCHEME = "jsbqr1"
    }
}
