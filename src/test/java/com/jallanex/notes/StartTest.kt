package com.jallanex.notes

import android.widget.EditText
import com.jallanex.notes.data.Prefs
import com.jallanex.notes.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun shown(): List<String> {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        return listOf(R.id.etServer, R.id.etUsername).map { a.findViewById<EditText>(it).text.toString() }
    }

    @Test
    fun loginFormShowsHttpFirstThenSavedServerAndLastUsername() {
        assertEquals(listOf("http://", ""), shown())
        Prefs.serverUrl = "http://localhost:1/notes"
        Prefs.lastUsername = "alice"
        assertEquals(listOf("http://localhost:1/notes", "alice"), shown())
    }
}
