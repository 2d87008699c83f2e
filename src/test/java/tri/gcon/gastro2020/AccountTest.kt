/*
 * Drives account flows end to end against the local test server: the first-start language choice
 * and the restart it causes, activation by e-mail and PIN, and deactivation from Settings. Each
 * test clicks through real dialogs and waits on the server's printed lines or on shown dialogs. It
 * then calls newStart to check what a fresh process loads from preferences and Realm.
 */
package tri.gcon.gastro2020

import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import io.realm.Realm

import java.security.Permission
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

import tri.gcon.gastro2020.Activities.Home
import tri.gcon.gastro2020.Activities.Networking
import tri.gcon.gastro2020.Activities.Settings
import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.Objects.User
import tri.gcon.gastro2020.UI.MenuButton

class AccountTest : AppTest() {

    @Test
    fun firstStartAsksForTheLanguageAndTheNextStartUsesIt() {
        val home = launch(Home::class.java)
        val choice = dialog()
        assertTrue(texts(choice.window!!.decorView).contains(home.getString(R.string.select_language)))
        // The second language entry, which the later asserts show stores cs, with the server code
        // 2.
        val czech = choice.findViewById<LinearLayout>(R.id.buttons_box).getChildAt(1)

        val url = gConApp.settings.SERVER_URL
        // A port that nothing listens on, so the first choice fails and the connection notice
        // shows before any language is kept.
        gConApp.settings.SERVER_URL = "http://127.0.0.1:1/"
        czech.performClick()
        waitFor { shows(home.getString(R.string.check_internet_connection)) }

        gConApp.settings.SERVER_URL = url
        // restartApp ends the process; the test's JVM refuses that exit and goes on.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit")
        })
        try {
            czech.performClick()
            // done never holds, so the blocked exit surfaces as the SecurityException thrown out
            // of waitFor.
            assertThrows(SecurityException::class.java) { waitFor { false } }
        } finally {
            // Reset in finally, so a failure here does not leave exits blocked for later tests.
            System.setSecurityManager(null)
        }
        waitForKept("settings", "\"language\": 2")
        assertEquals("cs", PreferenceManager.getDefaultSharedPreferences(home).getString("language", ""))
        assertEquals(Home::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        newStart()
        assertEquals(Locale("cs"), UpdateActivity.dLocale)
        assertEquals(2, gConApp.settings.language)
        launch(Home::class.java)
        // With a language already chosen, the next start opens on activation, now in the chosen
        // language.
        assertEquals("Aktivace", texts(dialog().window!!.decorView)[0])
    }

    @Test
    fun activationByEmailAndPin() {
        chooseEnglish()
        val home = launch(Home::class.java)
        val form = dialog()
        assertEquals(home.getString(R.string.activation), texts(form.window!!.decorView)[0])

        // Button 12 opens networking only for an active user. While anonymous, it brings up
        // another dialog and starts nothing.
        home.findViewById<MenuButton>(12).performClick()
        assertNull(shadowOf(home).nextStartedActivity)
        assertTrue(dialog() !== form)

        form.findViewById<EditText>(R.id.input).setText("nobody@example.org")
        form.findViewById<View>(R.id.next_button).performClick()
        waitFor { shows(home.getString(R.string.email_not_registered)) }
        // The form stays open after an unknown e-mail, so that another address can be typed.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.dialog_body).visibility)

        form.findViewById<EditText>(R.id.input).setText("jana@example.org")
        form.findViewById<View>(R.id.next_button).performClick()
        waitFor { shows(home.getString(R.string.input_pin)) }
        val pinDialog = dialog()
        // Picks a PIN that is sure to differ from the printed one.
        pinDialog.findViewById<EditText>(R.id.input).setText(if (pin("jana@example.org") == "0000") "1111" else "0000")
        pinDialog.findViewById<View>(R.id.next_button).performClick()
        waitFor { shows(home.getString(R.string.wrong_pin)) }

        pinDialog.findViewById<EditText>(R.id.input).setText(pin("jana@example.org"))
        pinDialog.findViewById<View>(R.id.next_button).performClick()
        waitFor { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(Home::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        newStart()
        val user = Realm.getDefaultInstance().where(User::class.java).findFirst()!!
        // The activated user is stored with the id the server answered for this e-mail.
        assertEquals(1, user.id)
        assertEquals(false, user.anonymouse)
        assertTrue(user.active)
        val again = launch(Home::class.java)
        again.findViewById<MenuButton>(12).performClick()
        assertEquals(Networking::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun deactivationInSettingsReturnsToAnAnonymousUser() {
        chooseEnglish()
        logIn(launch(Home::class.java))
        val settings = launch(Settings::class.java)
        val entries = settings.findViewById<LinearLayout>(R.id.buttons_box)
        assertEquals(listOf(settings.getString(R.string.deactivation)), texts(entries))
        entries.getChildAt(0).performClick()
        dialog().findViewById<View>(R.id.yes_button).performClick()
        // Waits both for the server's record of the unregistration and for the update that follows
        // to finish.
        waitFor { kept("unregistration").isNotEmpty() && !settings.updateDialog.isShowing }
        assertEquals(true, gConApp.settings.user!!.anonymouse)
        // Deactivation replaces the user instead of adding one, so exactly one User record
        // remains.
        assertEquals(1, Realm.getDefaultInstance().where(User::class.java).findAll().size)
        assertEquals(Home::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        val again = launch(Settings::class.java)
        // The only entry now offers activation.
        assertEquals(listOf(again.getString(R.string.activation)), texts(again.findViewById(R.id.buttons_box)))
    }
}
