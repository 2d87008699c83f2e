/*
 * Checks Home: the menu buttons and their backgrounds, the crash handler's restart and report, the
 * news badge count and its clearing, and the abstracts link. The crash test calls gConApp's
 * handler directly. It then launches the restart intent after newStart, so that the new Home sends
 * the trace it carries.
 */
package tri.gcon.gastro2020

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.LinearLayout

import io.realm.Realm

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import tri.gcon.gastro2020.Activities.Home
import tri.gcon.gastro2020.Activities.News.NewsActivity
import tri.gcon.gastro2020.Objects.User
import tri.gcon.gastro2020.UI.MenuButton

class HomeTest : AppTest() {

    /** The start: Home shows its menu; the screen is saved to target/home.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun homeShowsTheMenu() {
        val home = launch(Home::class.java)
        for (row in listOf(R.id.row1, R.id.row2, R.id.row3, R.id.row4)) {
            val buttons = home.findViewById<LinearLayout>(row)
            assertEquals(3, buttons.childCount)
            for (i in 0 until 3) {
                val button = buttons.getChildAt(i) as MenuButton
                // Backgrounds are named button_0 to button_11 by id minus one, so the twelve ids
                // run from 1 to 12.
                val name = home.resources.getResourceEntryName(shadowOf(button.background).createdFromResId)
                assertEquals("button_" + (button.id - 1), name)
            }
        }
        home.findViewById<MenuButton>(2).performClick()
        // Button 2 opens an extras dialog with two entries instead of a screen.
        assertEquals(2, dialog().findViewById<LinearLayout>(R.id.buttons_box).childCount)

        val screen = home.window.decorView.rootView
        // Native graphics mode lets the view draw real pixels into this bitmap.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun crashStartsHomeWhichReportsIt() {
        val home = launch(Home::class.java)
        // Calling the installed handler directly imitates a crash without throwing on the test
        // thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val restart = shadowOf(home.application).nextStartedActivity
        assertEquals(Home::class.java.name, restart.component!!.className)
        newStart()
        val user = Realm.getDefaultInstance().where(User::class.java).findFirst()!!
        launch(Home::class.java, restart)
        // The report carries the user's id and the exception's string form, whose start is matched
        // here.
        waitForKept("crash", "{\"user_id\": ${user.id}, \"error\": \"java.lang.IllegalStateException: boom")
    }

    @Test
    fun newsBadgeCountsUnreadNewsUntilClicked() {
        val controller = Robolectric.buildActivity(Home::class.java).setup()
        val home = controller.get()
        waitFor { !home.updateDialog.isShowing }
        // The test pauses and resumes Home before waiting for the badge to show the count.
        controller.pause().resume()
        waitFor { !home.updateDialog.isShowing }
        val news = home.findViewById<MenuButton>(10)
        waitFor { news.alert.visibility == View.VISIBLE }
        assertEquals("2", news.alert.text.toString())
        news.performClick()
        // Clicking hides the badge at once, while the news screen is only being started.
        assertEquals(View.GONE, news.alert.visibility)
        assertEquals(NewsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun abstractsOpenTheAddressOfTheLanguage() {
        val home = launch(Home::class.java)
        home.findViewById<MenuButton>(5).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.event-one.example/abstracts/", intent.dataString)
    }
}
