/*
 * Drives the note list and editor screens end to end under Robolectric against a fake server that
 * starts out with a stored session. The helpers open the list through the app's start, lay out the
 * RecyclerView so rows exist, and run the editor as a separate activity whose result is handed
 * back to the list. The tests follow one pattern: act through menus, clicks and dialogs, wait for
 * the asynchronous work, then check the rows shown, the recorded requests and their parameters,
 * toasts and titles. Later answers registered for an action replace earlier ones within a test.
 */
package com.jallanex.notes

import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.util.TypedValue
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputLayout
import com.jallanex.notes.data.ApiClient
import com.jallanex.notes.data.Prefs
import com.jallanex.notes.ui.ChangePasswordActivity
import com.jallanex.notes.ui.LoginActivity
import com.jallanex.notes.ui.NoteEditActivity
import com.jallanex.notes.ui.NoteListActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    private val server = FakeServer()
    /**
     * Two notes, the first pinned and the second not; the rows must show title, preview, updated
     * time and pinned flag in this order.
     */
    private val two = """{"notes":[
        {"id":1,"title":"置顶的","preview":"p1","is_pinned":1,"created_at":"c","updated_at":"2026-12-01 10:00:00"},
        {"id":2,"title":"普通的","preview":"p2","is_pinned":0,"created_at":"c","updated_at":"2026-12-02 11:00:00"}]}"""

    @Before
    fun signedIn() {
        Prefs.serverUrl = server.url
        // A stored server and cookie make LoginActivity check the session instead of waiting for
        // the form, and the bootstrap answer reports the session as live.
        Prefs.sessionCookie = "sid=1"
        server.on("bootstrap", """{"csrf_token":"t","logged_in":true}""")
        server.on("list", two)
        server.on("get", """{"id":2,"title":"普通的","content":"正文","is_pinned":0}""")
        server.on("save", """{"ok":true}""")
    }

    /** The app's start restores the session and opens the list. */
    private fun list(): NoteListActivity {
        val list = waitAndFollow(Robolectric.buildActivity(LoginActivity::class.java).setup().get(), NoteListActivity::class.java)
        // Waiting for both the list request and the hidden progress bar ensures the rows reflect
        // the response and not the loading state.
        waitFor { server.calls("list").isNotEmpty() && !list.isShown(R.id.progressBar) }
        return list
    }

    private fun rowViews(list: NoteListActivity): RecyclerView {
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)!!
        // A RecyclerView creates no child rows until it is measured and laid out. A 1000 by 2000
        // box is large enough for both sample rows.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        return rv
    }

    private fun rows(list: NoteListActivity): List<List<String>> {
        val rv = rowViews(list)
        return (0 until rv.childCount).map { i ->
            val row = rv.getChildAt(i)
            // Each row becomes a list of title, preview and time, followed by whether the pinned
            // marker is visible.
            listOf(R.id.tvTitle, R.id.tvPreview, R.id.tvTime).map { row.findViewById<android.widget.TextView>(it).text.toString() } +
                row.findViewById<android.view.View>(R.id.tvPinned).visible().toString()
        }
    }

    @Test
    fun listShowsRowsAndReloadsOnPullAndMenu() {
        val list = list()
        assertEquals(listOf(listOf("置顶的", "p1", "2026-12-01 10:00:00", "true"), listOf("普通的", "p2", "2026-12-02 11:00:00", "false")), rows(list))
        assertFalse(list.isShown(R.id.tvEmpty))

        server.on("list", """{"notes":[]}""")
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { list.isShown(R.id.tvEmpty) }
        assertEquals(emptyList<Any>(), rows(list))

        list.menu(R.id.action_refresh)
        // Three list requests are expected: one at start, one from the pull, and one from the
        // menu's refresh.
        waitFor { server.calls("list").size == 3 }
        // The menu refresh restarts at page 1 with the updated sort.
        assertEquals(listOf("1", "updated"), server.calls("list").last().let { listOf(it["page"], it["sort"]) })
    }

    /** Runs [steps] in the editor that [open] starts from the list, then hands its result back. */
    private fun editor(list: NoteListActivity, open: () -> Unit, steps: (NoteEditActivity) -> Unit) {
        open()
        // The intent the list started for a result is reused, so the editor gets the same extras
        // the list put in it.
        val request = shadowOf(list).peekNextStartedActivityForResult().intent
        val edit = Robolectric.buildActivity(NoteEditActivity::class.java, request).setup().get()
        waitFor { edit.findViewById<android.view.View>(R.id.progressBar).visibility != android.view.View.VISIBLE }
        steps(edit)
        waitFor { edit.isFinishing }
        // The editor's result code goes back to the list with no data. The later waits for a
        // second list request depend on this delivery.
        shadowOf(list).receiveResult(request, shadowOf(edit).resultCode, null)
    }

    private fun NoteEditActivity.title() = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title.toString()

    /**
     * Back with unsaved changes opens a dialog. The test's assertions show that the neutral button
     * keeps editing, the negative button discards and returns to view mode, and the positive
     * button saves.
     */
    private fun NoteEditActivity.back(button: Int) {
        onBackPressedDispatcher.onBackPressed()
        dialog().getButton(button).performClick()
        waitFor { !dialog().isShowing }
    }

    @Test
    fun searchShowsMatchesAndABlankKeywordReloadsTheList() {
        val list = list()
        server.on("search", """{"notes":[{"id":2,"title":"普通的","preview":"p2","is_pinned":0}]}""")
        fun search(keyword: String) {
            list.menu(R.id.action_search)
            // AlertDialog puts a custom view inside the frame with androidx.appcompat's id custom,
            // so the keyword field is that frame's first child.
            val input = dialog().findViewById<android.widget.FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText
            input.setText(keyword)
            dialog().getButton(BUTTON_POSITIVE).performClick()
        }
        search("普通")
        waitFor { rows(list).size == 1 }
        assertEquals("普通", server.calls("search").single()["keyword"])

        // A keyword of only spaces counts as none: no second search is sent, and the full list is
        // reloaded instead, bringing the list request count to two.
        search("  ")
        waitFor { rows(list).size == 2 }
        assertEquals(2, server.calls("list").size)
    }

    @Test
    fun viewEditAndSaveANoteWithTheUnsavedChangesDialog() {
        val list = list()
        editor(list, { rowViews(list).getChildAt(1).performClick() }) { edit ->
            assertEquals("2", server.calls("get").single()["id"])
            assertEquals(listOf("普通的", "正文"), listOf(edit.shown(R.id.etTitle), edit.shown(R.id.etContent)))
            assertEquals(edit.getString(R.string.note_view_title), edit.title())
            // In view mode the content field has no key listener, so it cannot be typed into.
            assertNull(edit.findViewById<EditText>(R.id.etContent).keyListener)

            edit.menu(R.id.action_edit)
            assertEquals(edit.getString(R.string.note_edit_title), edit.title())
            edit.type(R.id.etContent, "改过")
            edit.back(BUTTON_NEUTRAL)
            assertEquals("改过", edit.shown(R.id.etContent))
            edit.back(BUTTON_NEGATIVE)
            assertEquals("正文", edit.shown(R.id.etContent))
            assertEquals(edit.getString(R.string.note_view_title), edit.title())

            edit.menu(R.id.action_edit)
            // A title of a single space is refused on save, with the error shown on the title's
            // TextInputLayout and no save request sent.
            edit.type(R.id.etTitle, " ")
            edit.menu(R.id.action_save)
            assertEquals(edit.getString(R.string.note_empty_title), edit.findViewById<TextInputLayout>(R.id.tilTitle).error)
            edit.type(R.id.etTitle, "新标题")
            edit.type(R.id.etContent, "改过")
            edit.back(BUTTON_POSITIVE)
        }
        val saved = server.calls("save").single()
        assertEquals(listOf("2", "新标题", "改过"), listOf(saved["id"], saved["title"], saved["content"]))
        waitFor { server.calls("list").size == 2 }
    }

    @Test
    fun unsavedEditsOutliveRecreation() {
        val intent = android.content.Intent().putExtra(NoteEditActivity.EXTRA_NOTE_ID, 2)
        val editor = Robolectric.buildActivity(NoteEditActivity::class.java, intent).setup()
        waitFor { editor.get().shown(R.id.etContent) == "正文" }
        editor.get().menu(R.id.action_edit)
        editor.get().type(R.id.etContent, "改过")
        editor.recreate()
        waitFor { !editor.get().isShown(R.id.progressBar) }
        assertEquals("改过", editor.get().shown(R.id.etContent))
        assertEquals(editor.get().getString(R.string.note_edit_title), editor.get().title())
        editor.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(dialog().isShowing)
    }

    @Test
    fun newNoteIsSavedWithoutAnId() {
        val list = list()
        editor(list, { list.click(R.id.fabNew) }) { edit ->
            assertEquals(edit.getString(R.string.note_new), edit.title())
            edit.type(R.id.etTitle, "新的")
            edit.type(R.id.etContent, "内容")
            edit.menu(R.id.action_save)
        }
        val saved = server.calls("save").single()
        // A new note is saved without an id parameter, which the request read reports as null.
        assertEquals(listOf(null, "新的", "内容"), listOf(saved["id"], saved["title"], saved["content"]))
        waitFor { server.calls("list").size == 2 }
        assertEquals(list.getString(R.string.note_save_success), toast())
    }

    @Test
    fun deleteAsksFirst() {
        server.on("delete", """{"ok":true}""")
        val list = list()
        editor(list, { rowViews(list).getChildAt(1).performClick() }) { edit ->
            edit.menu(R.id.action_edit)
            edit.menu(R.id.action_delete)
            // Choosing delete only opens a confirmation; no request is sent until its positive
            // button is pressed.
            assertTrue(server.calls("delete").isEmpty())
            dialog().getButton(BUTTON_POSITIVE).performClick()
        }
        assertEquals("2", server.calls("delete").single()["id"])
        waitFor { server.calls("list").size == 2 }
    }

    @Test
    fun chosenSkinIsSavedAndApplied() {
        val list = list()
        list.menu(R.id.action_theme)
        // Item 2 of the skin list is the one stored as blue. Choosing it destroys the list so it
        // comes back with the new theme.
        dialog().listView.performItemClick(null, 2, 2)
        waitFor { list.isDestroyed }
        assertEquals("blue", Prefs.themeKey)
        val value = TypedValue()
        val again = Robolectric.buildActivity(NoteListActivity::class.java).setup().get()
        again.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, value, true)
        // A fresh activity must resolve colorPrimary to the value the chosen skin sets, which
        // shows the stored key is applied at creation.
        assertEquals(0xFF0277BD.toInt(), value.data)
    }

    @Test
    fun pinGoesThroughTheApi() {
        list()
        server.on("togglePin", """{"ok":true,"is_pinned":1}""")
        assertEquals(1, runBlocking { ApiClient.togglePin(2, true) }.getInt("is_pinned"))
        val sent = server.calls("togglePin").single()
        // The pinned flag goes out as 1 for true, along with the CSRF token t that the bootstrap
        // answer in setup supplied.
        assertEquals(listOf("2", "1", "t"), listOf(sent["id"], sent["pinned"], sent.raw.getHeader("X-CSRF-Token")))
    }

    @Test
    fun loadFailuresGoToLoginOrPasswordChangeOrCloseTheEditor() {
        // A 401 on the list sends the user back to login and clears the stored cookie.
        server.on("list", """{"error":"未登录"}""", 401)
        waitAndFollow(list(), LoginActivity::class.java)
        assertEquals("", Prefs.sessionCookie)

        Prefs.sessionCookie = "sid=1"
        // A 403 whose body asks for a password change opens the password screen instead of login.
        server.on("list", """{"error":"请先修改密码","need_change_password":true}""", 403)
        waitAndFollow(list(), ChangePasswordActivity::class.java)

        server.on("get", """{"error":"笔记不存在"}""", 404)
        val intent = android.content.Intent().putExtra(NoteEditActivity.EXTRA_NOTE_ID, 9)
        val edit = Robolectric.buildActivity(NoteEditActivity::class.java, intent).setup().get()
        // A 404 on the note the editor opens closes the editor and toasts the server's error text.
        waitFor { edit.isFinishing }
        assertEquals("笔记不存在", toast())
    }
}
