/*
 * Checks what starting Home does with and without the server. With it, an anonymous user is
 * registered, the event's sessions, tags, authors and a web page are stored, and the first day is
 * picked. Without it, no user exists and the language choice and menu still respond.
 */
package tri.gcon.gastro2020

import android.widget.LinearLayout

import io.realm.Realm

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

import tri.gcon.gastro2020.Activities.Home
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.Objects.Presentation
import tri.gcon.gastro2020.Objects.User
import tri.gcon.gastro2020.UI.MenuButton

class UpdateTest : AppTest() {

    @Test
    fun resumeRegistersAndStoresTheEvent() {
        val home = launch(Home::class.java)
        val user = Realm.getDefaultInstance().where(User::class.java).findFirst()!!
        // The user made on first start is anonymous, and it is the same record settings holds.
        assertTrue(user.anonymouse!!)
        assertEquals(user, gConApp.settings.user)
        val presentation = Realm.getDefaultInstance().where(Presentation::class.java).equalTo("id", 2).findFirst()!!
        assertEquals("Hall B", presentation.session!!.hall()!!.name)
        assertEquals(listOf("endoscopy", "nutrition"), presentation.tags.map { it.slug })
        assertEquals("Svobodova", presentation.authors[0].surname)
        // Downloaded pages are written as files under the external "web" folder.
        val page = File(home.getExternalFilesDir("web"), "Registration_2.html").readText()
        assertTrue(page.contains("Registrace"))
        // No day of the event is today, so the first is picked.
        assertEquals("26.11.2020", gConApp.settings.savedDay!!.formatString())
    }

    @Test
    fun withoutTheServerTheMenuStaysUsable() {
        // Stopped before Home launches, so its first start finds no server.
        stopServer()
        val home = launch(Home::class.java)
        assertNull(Realm.getDefaultInstance().where(User::class.java).findFirst())
        // With no user registered, a language choice closes the choice and says why.
        val choice = dialog()
        choice.findViewById<LinearLayout>(R.id.buttons_box).getChildAt(0).performClick()
        assertTrue(!choice.isShowing && shows(home.getString(R.string.check_internet_connection)))
        // The menu button with id 2 still opens its dialog, with two choices.
        home.findViewById<MenuButton>(2).performClick()
        assertEquals(2, dialog().findViewById<LinearLayout>(R.id.buttons_box).childCount)
    }
}
