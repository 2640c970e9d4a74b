/*
 * Shows one note from the server and lets the user view, edit, create or delete it. onCreate reads
 * the note id, then either starts a new note in edit mode, restores state after recreation, or
 * loads the note through ApiClient. The flags editing and loading decide what applyUiState shows:
 * the menu items, the toolbar title and whether the fields accept typing. Save and delete run in
 * lifecycleScope coroutines and send failures through handleApiError. Back presses compare the
 * field text with the loaded text to decide whether to warn about unsaved changes.
 */
package com.jallanex.notes.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.KeyListener
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jallanex.notes.R
import com.jallanex.notes.data.ApiClient
import com.jallanex.notes.data.Note
import com.jallanex.notes.data.Prefs
import com.jallanex.notes.databinding.ActivityNoteEditBinding
import kotlinx.coroutines.launch

class NoteEditActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra with the note id; if it is missing or not positive, the screen creates a
         * new note.
         */
        const val EXTRA_NOTE_ID = "extra_note_id"
    }

    private lateinit var binding: ActivityNoteEditBinding
    /**
     * Null means a new note, and it is only set in onCreate.
     */
    private var noteId: Int? = null
    /**
     * Text as last loaded or restored. isDirty compares against it and discardChanges puts it
     * back; for a new note it stays empty, so any typed text counts as a change.
     */
    private var originalTitle = ""
    private var originalContent = ""
    private var editing = false
    /**
     * True while a request is running; it locks the fields and disables the menu items.
     */
    private var loading = false
    /**
     * Saved at startup because read-only mode sets the field's key listener to null and edit mode
     * must restore it.
     */
    private var titleKeyListener: KeyListener? = null
    private var contentKeyListener: KeyListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Themes.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityNoteEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Points the shared client at the saved server before any request below runs.
        ApiClient.baseUrl = Prefs.serverUrl

        // A missing extra gives -1, and takeIf turns that, zero or any negative id into null.
        noteId = intent.getIntExtra(EXTRA_NOTE_ID, -1).takeIf { it > 0 }
        // Must run before the first applyUiState, which may clear these listeners.
        titleKeyListener = binding.etTitle.keyListener
        contentKeyListener = binding.etContent.keyListener

        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_edit -> { enterEditMode(); true }
                R.id.action_save -> { save(); true }
                R.id.action_delete -> { confirmDelete(); true }
                else -> false
            }
        }

        // Routes both system back and the toolbar arrow through handleBack.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handleBack()
        })

        binding.etTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Clears the blank-title error from save as soon as the title changes.
                binding.tilTitle.error = null
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        if (noteId == null) {
            editing = true
            applyUiState()
        } else if (savedInstanceState?.containsKey("original_title") == true) {
            // Recreated (on rotation, say) after the note loaded: the fields restore their own
            // text, so loading again would overwrite unsaved edits.
            editing = savedInstanceState.getBoolean("editing")
            originalTitle = savedInstanceState.getString("original_title").orEmpty()
            originalContent = savedInstanceState.getString("original_content").orEmpty()
            applyUiState()
        } else {
            // noteId is non-null in this branch.
            loadNote(noteId!!)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A note that is still loading is loaded again after recreation.
        if (noteId != null && !loading) {
            // The original_title key written here is what onCreate checks to skip reloading.
            outState.putBoolean("editing", editing)
            outState.putString("original_title", originalTitle)
            outState.putString("original_content", originalContent)
        }
    }

    private fun loadNote(id: Int) {
        setLoading(true)
        lifecycleScope.launch {
            try {
                val json = ApiClient.getNote(id)
                val note = Note.fromJson(json)
                // The originals are set before the fields, so right after loading isDirty is
                // false.
                originalTitle = note.title
                originalContent = note.content
                binding.etTitle.setText(note.title)
                binding.etContent.setText(note.content)
            } catch (e: Exception) {
                // Unless a session or password redirect applies, the screen shows the error and
                // closes, since there is nothing to display.
                handleApiError(e) {
                    toast(e.message ?: getString(R.string.note_load_failed))
                    finish()
                }
            } finally {
                // Runs on success and failure alike, so the progress bar is always hidden again.
                setLoading(false)
            }
        }
    }

    private fun enterEditMode() {
        editing = true
        applyUiState()
    }

    private fun handleBack() {
        // Checks in order: unsaved edits ask first, clean edits of an existing note return to
        // viewing, and otherwise the screen closes. For example, an untouched new note is not
        // dirty because its originals are empty, so it simply closes.
        if (editing && isDirty()) {
            confirmUnsaved()
            return
        }
        if (editing && noteId != null) {
            editing = false
            applyUiState()
            return
        }
        finish()
    }

    private fun isDirty(): Boolean {
        val t = binding.etTitle.text?.toString().orEmpty()
        val c = binding.etContent.text?.toString().orEmpty()
        // The title is compared untrimmed here, while save trims it.
        return t != originalTitle || c != originalContent
    }

    private fun confirmUnsaved() {
        AlertDialog.Builder(this)
            .setTitle(R.string.note_unsaved_title)
            .setMessage(R.string.note_unsaved_msg)
            .setNegativeButton(R.string.note_unsaved_discard) { _, _ -> discardChanges() }
            .setNeutralButton(R.string.cancel, null)
            .setPositiveButton(R.string.note_unsaved_save) { _, _ -> save() }
            .show()
    }

    private fun discardChanges() {
        // A new note has no view mode to return to, so discarding closes the screen.
        if (noteId == null) { finish(); return }
        binding.etTitle.setText(originalTitle)
        binding.etContent.setText(originalContent)
        editing = false
        applyUiState()
    }

    private fun save() {
        // Only the title is trimmed. A blank title stops the save and shows an error on the field.
        val title = binding.etTitle.text?.toString()?.trim().orEmpty()
        val content = binding.etContent.text?.toString().orEmpty()
        if (title.isBlank()) {
            binding.tilTitle.error = getString(R.string.note_empty_title)
            binding.etTitle.requestFocus()
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            try {
                // Passes noteId, which is null for a new note. On success the screen reports
                // RESULT_OK and closes.
                ApiClient.saveNote(noteId, title, content)
                toast(getString(R.string.note_save_success))
                setResult(RESULT_OK)
                finish()
            } catch (e: Exception) {
                handleApiError(e) {
                    toast(e.message ?: getString(R.string.note_save_failed))
                }
            } finally {
                setLoading(false)
            }
        }
    }

    private fun confirmDelete() {
        // Delete needs an existing note, and the menu item is hidden for new notes as well.
        val id = noteId ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.note_delete_confirm_title)
            .setMessage(R.string.note_delete_confirm_msg)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ -> doDelete(id) }
            .show()
    }

    private fun doDelete(id: Int) {
        setLoading(true)
        lifecycleScope.launch {
            try {
                ApiClient.deleteNote(id)
                toast(getString(R.string.note_delete_success))
                setResult(RESULT_OK)
                finish()
            } catch (e: Exception) {
                handleApiError(e) {
                    toast(e.message ?: getString(R.string.note_delete_failed))
                }
            } finally {
                setLoading(false)
            }
        }
    }

    private fun applyUiState() {
        // Fields accept typing only in edit mode with no request running.
        val canEdit = editing && !loading
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE

        binding.toolbar.title = when {
            noteId == null -> getString(R.string.note_new)
            editing -> getString(R.string.note_edit_title)
            else -> getString(R.string.note_view_title)
        }

        binding.toolbar.menu.findItem(R.id.action_edit)?.let {
            // Edit and Save swap, so exactly one of them is visible at a time.
            it.isVisible = !editing
            it.isEnabled = !loading
        }
        binding.toolbar.menu.findItem(R.id.action_save)?.let {
            it.isVisible = editing
            it.isEnabled = !loading
        }
        binding.toolbar.menu.findItem(R.id.action_delete)?.let {
            // Delete shows only while editing an existing note.
            it.isVisible = editing && noteId != null
            it.isEnabled = !loading
        }

        setTextEditable(binding.etTitle, titleKeyListener, canEdit)
        setTextEditable(binding.etContent, contentKeyListener, canEdit)

        // A zero stroke width in read-only mode makes the fields look like plain text.
        binding.tilTitle.setBoxStrokeWidth(if (canEdit) dp(1) else 0)
        binding.tilTitle.setBoxStrokeWidthFocused(if (canEdit) dp(2) else 0)
        binding.tilContent.setBoxStrokeWidth(if (canEdit) dp(1) else 0)
        binding.tilContent.setBoxStrokeWidthFocused(if (canEdit) dp(2) else 0)
    }

    // Read-only mode drops the key listener but keeps the text selectable for copying.
    private fun setTextEditable(et: EditText, original: KeyListener?, editable: Boolean) {
        if (editable) {
            // setTextIsSelectable also changes focusability, so the focus flags are set again
            // after it.
            et.setTextIsSelectable(false)
            et.keyListener = original
            et.isFocusable = true
            et.isFocusableInTouchMode = true
            et.isCursorVisible = true
            et.showSoftInputOnFocus = true
        } else {
            // Without a key listener the user cannot type, but the text can still be selected and
            // copied.
            et.keyListener = null
            et.setTextIsSelectable(true)
            et.isCursorVisible = false
            et.showSoftInputOnFocus = false
        }
    }

    private fun setLoading(value: Boolean) {
        // Every change to loading redraws the UI so that controls lock and unlock together.
        loading = value
        applyUiState()
    }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * A 401 clears the session and opens login, and a need_change_password flag in the body opens
     * the password screen. Both close this screen and skip the fallback, while every other error,
     * including non-API ones, runs it.
     */
    private fun handleApiError(e: Exception, fallback: () -> Unit) {
        if (e is ApiClient.ApiError) {
            if (e.statusCode == 401) {
                toast(getString(R.string.session_expired))
                ApiClient.clearSession()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
                return
            }
            if (e.body?.optBoolean("need_change_password", false) == true) {
                toast(getString(R.string.need_change_password))
                startActivity(Intent(this, ChangePasswordActivity::class.java))
                finish()
                return
            }
        }
        fallback()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
