/*
 * Shows the user's notes fetched through ApiClient and lets them search, refresh, open or create a
 * note, switch skin, change password, sign in on the web by QR and log out. currentKeyword decides
 * what each reload does: blank reloads page 1 through loadNotes, otherwise doSearch reruns that
 * search. Both paths parse the "notes" array into the adapter, toggle the empty view and clear the
 * loading indicators in finally. Failures from either path go to handleLoadError, which may clear
 * the session and return to login or send the user to change their password.
 */
package com.jallanex.notes.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jallanex.notes.R
import com.jallanex.notes.data.ApiClient
import com.jallanex.notes.data.Note
import com.jallanex.notes.data.Prefs
import com.jallanex.notes.databinding.ActivityNoteListBinding
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class NoteListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityNoteListBinding
    private lateinit var adapter: NoteAdapter

    /** 当前搜索关键词；空串表示展示全部 */
    private var currentKeyword: String = ""

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; results other than RESULT_OK, such as leaving the editor
     * without saving, leave the list as it is.
     */
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // 编辑/新建返回后，按当前搜索状态刷新
            if (currentKeyword.isBlank()) loadNotes() else doSearch(currentKeyword)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and inflation so that a theme set here already applies to the
        // layout inflated below.
        Themes.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityNoteListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Sets the base URL from saved preferences before any request, including the loadNotes
        // call at the end of onCreate.
        ApiClient.baseUrl = Prefs.serverUrl

        // A row tap passes that note's id to openNote; the FAB passes null instead, which opens
        // the editor with no id extra.
        adapter = NoteAdapter { note -> openNote(note.id) }
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        // Pull-to-refresh keeps the current mode, so an active search is rerun rather than
        // replaced by the full list.
        binding.swipeRefresh.setOnRefreshListener {
            if (currentKeyword.isBlank()) loadNotes() else doSearch(currentKeyword)
        }

        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_search -> {
                    showSearchDialog(); true
                }
                R.id.action_refresh -> {
                    if (currentKeyword.isBlank()) loadNotes() else doSearch(currentKeyword); true
                }
                R.id.action_theme -> {
                    showThemeDialog(); true
                }
                R.id.action_change_password -> {
                    startActivity(Intent(this, ChangePasswordActivity::class.java)); true
                }
                R.id.action_logout -> { doLogout(); true }
                R.id.action_qr_login_web -> {
                    startActivity(Intent(this, QrLoginActivity::class.java)); true
                }
                else -> false
            }
        }

        binding.fabNew.setOnClickListener { openNote(null) }

        loadNotes()
    }

    /** 弹出换肤对话框：列出所有皮肤供用户选择 */
    private fun showThemeDialog() {
        val labels = Themes.skins.map { getString(it.label) }.toTypedArray()
        // If the saved key matches no skin, indexOfFirst returns -1 and coerceAtLeast(0)
        // preselects the first skin.
        val checked = Themes.skins.indexOfFirst { it.key == Prefs.themeKey }.coerceAtLeast(0)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.theme_dialog_title)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                Prefs.themeKey = Themes.skins[which].key
                dialog.dismiss()
                // Recreating the activity runs onCreate again, so Themes.apply picks up the key
                // just saved.
                recreate()  // 重建 Activity 以应用新主题
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun loadNotes() {
        // Clearing the keyword makes later refreshes and editor returns reload the full list.
        currentKeyword = ""
        // The central progress bar is shown only when the swipe spinner is not already visible, so
        // only one indicator appears.
        if (!binding.swipeRefresh.isRefreshing) binding.progressBar.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE

        lifecycleScope.launch {
            try {
                // Only the first page is requested.
                val resp = ApiClient.listNotes(page = 1)
                val notes = parseNotes(resp)
                adapter.submit(notes)
                binding.tvEmpty.visibility = if (notes.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                handleLoadError(e)
            } finally {
                binding.progressBar.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    /** 弹出搜索对话框 */
    private fun showSearchDialog() {
        val input = EditText(this).apply {
            hint = getString(R.string.search_hint)
            setText(currentKeyword)
            // Prefills the last keyword and puts the cursor at its end.
            setSelection(text.length)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.search_title)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.search_button) { _, _ ->
                val kw = input.text.toString().trim()
                // A blank or whitespace-only entry leaves search mode and reloads the full list.
                if (kw.isBlank()) {
                    loadNotes()
                } else {
                    doSearch(kw)
                }
            }
            .show()
    }

    private fun doSearch(keyword: String) {
        currentKeyword = keyword
        // Search uses the swipe spinner as its loading indicator, not the progress bar.
        binding.swipeRefresh.isRefreshing = true
        binding.tvEmpty.visibility = View.GONE

        lifecycleScope.launch {
            try {
                val resp = ApiClient.searchNotes(keyword)
                val notes = parseNotes(resp)
                adapter.submit(notes)
                binding.tvEmpty.visibility = if (notes.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                handleLoadError(e)
            } finally {
                binding.progressBar.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun parseNotes(resp: JSONObject): List<Note> {
        // A response without a "notes" array yields an empty list, so the empty view is shown. An
        // element that is not an object makes getJSONObject throw, and the caller's catch passes
        // that to handleLoadError.
        val arr = resp.optJSONArray("notes") ?: JSONArray()
        return (0 until arr.length()).map { Note.fromJson(arr.getJSONObject(it)) }
    }

    private fun handleLoadError(e: Exception) {
        // A 401 means the session is no longer valid, so it is cleared before going back to login.
        if (e is ApiClient.ApiError && e.statusCode == 401) {
            toast(getString(R.string.session_expired))
            ApiClient.clearSession()
            backToLogin()
        } else if (e is ApiClient.ApiError) {
            // The body may be null, in which case the safe call gives null and the comparison with
            // true fails, falling through to the plain toast.
            if (e.body?.optBoolean("need_change_password", false) == true) {
                toast(getString(R.string.need_change_password))
                startActivity(Intent(this, ChangePasswordActivity::class.java))
                finish()
            } else {
                toast(e.message ?: getString(R.string.load_failed))
            }
        } else {
            toast(e.message ?: getString(R.string.load_failed))
        }
    }

    private fun openNote(noteId: Int?) {
        val i = Intent(this, NoteEditActivity::class.java)
        if (noteId != null) i.putExtra(NoteEditActivity.EXTRA_NOTE_ID, noteId)
        editLauncher.launch(i)
    }

    private fun doLogout() {
        lifecycleScope.launch {
            // A failed server logout is ignored, so the local session is still cleared and the
            // user always reaches the login screen.
            try { ApiClient.logout() } catch (_: Exception) {}
            ApiClient.clearSession()
            backToLogin()
        }
    }

    private fun backToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing removes this screen, so Back from login does not return to the list.
        finish()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
