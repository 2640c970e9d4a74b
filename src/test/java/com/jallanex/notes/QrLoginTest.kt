/*
 * Tests the flow that confirms a web sign-in by scanning a QR code from the note list. The scan
 * helper opens QrLoginActivity from the list's menu, either grants the camera permission and feeds
 * back a scanner result or cancellation, or denies the permission through the request callback.
 * The tests check that a valid code for this server, once confirmed in the dialog, sends its code
 * and host. Wrong scheme, other hosts, cancellation, a missing permission and a server refusal
 * each close the screen with their own toast.
 */
package com.jallanex.notes

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import com.jallanex.notes.data.Prefs
import com.jallanex.notes.ui.NoteListActivity
import com.jallanex.notes.ui.PortraitCaptureActivity
import com.jallanex.notes.ui.QrLoginActivity
import com.journeyapps.barcodescanner.ScanOptions
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrLoginTest {
    private val server = FakeServer()
    /**
     * Payloads are built from the fake server's own host, so they pass the check that the code
     * belongs to this server.
     */
    private val host = URI(server.url).host

    @Before
    fun signedIn() {
        Prefs.serverUrl = server.url
        // The stored username is expected in the confirmation dialog next to the host.
        Prefs.lastUsername = "alice"
        server.on("list", """{"notes":[]}""")
    }

    /** Opens the scanner from the list's menu; the camera's answer comes back as the library returns it. */
    private fun scan(payload: String?, permission: Boolean = true): QrLoginActivity {
        val list = Robolectric.buildActivity(NoteListActivity::class.java).setup().get()
        list.menu(R.id.action_qr_login_web)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (permission) app.grantPermissions(CAMERA) else app.denyPermissions(CAMERA)
        val qr = follow(list, QrLoginActivity::class.java)
        if (!permission) {
            val asked = shadowOf(qr).lastRequestedPermission
            // With the permission denied, the activity must ask for CAMERA alone. The denial is
            // then delivered through the request callback, and no scanner is started.
            assertEquals(listOf(CAMERA), asked.requestedPermissions.toList())
            qr.onRequestPermissionsResult(asked.requestCode, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
            return qr
        }
        val scanner = shadowOf(qr).peekNextStartedActivityForResult().intent
        assertEquals(PortraitCaptureActivity::class.java.name, scanner.component!!.className)
        // The scanner must be the portrait capture activity and be limited to QR codes.
        assertEquals(ScanOptions.QR_CODE, scanner.getStringExtra("SCAN_FORMATS"))
        val result = if (payload == null) null else Intent().putExtra("SCAN_RESULT", payload)
        // A null payload stands for the user backing out: RESULT_CANCELED with no data intent.
        shadowOf(qr).receiveResult(scanner, if (payload == null) RESULT_CANCELED else RESULT_OK, result)
        return qr
    }

    private fun closesWith(qr: QrLoginActivity, message: String) {
        waitFor { qr.isFinishing }
        assertEquals(message, toast())
    }

    @Test
    fun scannedCodeForThisServerIsConfirmed() {
        server.on("qr_login_confirm", """{"ok":true}""")
        val qr = scan("jsbqr1://$host/c0de")
        assertTrue(dialog().message().contains(host) && dialog().message().contains("alice"))
        dialog().getButton(BUTTON_POSITIVE).performClick()
        closesWith(qr, qr.getString(R.string.qr_login_success))
        val sent = server.calls("qr_login_confirm").single()
        // For a payload made of the scheme, this host and a path, the path becomes the code, and
        // the host is sent back as app_host.
        assertEquals(listOf("c0de", host), listOf(sent["code"], sent["app_host"]))
    }

    @Test
    fun badScansAndRefusalsToastAndClose() {
        // The right host under an https scheme is still rejected as an invalid format.
        val qr = scan("https://$host/c0de")
        closesWith(qr, qr.getString(R.string.qr_scan_invalid_format))
        closesWith(scan("jsbqr1://elsewhere.example/c0de"), qr.getString(R.string.qr_login_server_mismatch))
        closesWith(scan(null), qr.getString(R.string.qr_scan_cancelled))
        // The empty payload is never used, because the denied branch returns before any scan
        // result is fed back.
        closesWith(scan("", permission = false), qr.getString(R.string.qr_scan_no_camera_permission))
        assertTrue(server.calls("qr_login_confirm").isEmpty())

        // An answer with ok false and an error makes the failure toast include the server's error
        // text.
        server.on("qr_login_confirm", """{"ok":false,"error":"二维码无效或已使用"}""")
        val refused = scan("jsbqr1://$host/used")
        dialog().getButton(BUTTON_POSITIVE).performClick()
        closesWith(refused, qr.getString(R.string.qr_login_failed, "二维码无效或已使用"))
    }
}
