package com.jallanex.notes

import android.widget.EditText
import com.jallanex.notes.data.Prefs
import com.jallanex.notes.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** Starts the app as the launcher does, through the manifest: App, then its launcher activity. */
    private fun shown(): List<String> {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        // setup() runs the activity through create, start and resume, so the fields hold whatever
        // the activity filled in during start-up.
        val a = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        return listOf(R.id.etServer, R.id.etUsername).map { a.findViewById<EditText>(it).text.toString() }
    }

    @Test
    fun loginFormShowsHttpFirstThenSavedServerAndLastUsername() {
        assertEquals(listOf("http://", ""), shown())
        // These writes happen before the second shown() builds a new LoginActivity, so that
        // activity can only display them if it reads Prefs while starting.
        Prefs.serverUrl = "http://localhost:1/notes"
        Prefs.lastUsername = "alice"
        assertEquals(listOf("http://localhost:1/notes", "alice"), shown())
    }
}
