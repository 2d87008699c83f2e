package tri.gcon.gastro2020

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.LinearLayout

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import tri.gcon.gastro2020.Activities.Home
import tri.gcon.gastro2020.UI.MenuButton

class HomeTest : AppTest() {

    /** The start: Home shows its menu; the screen is saved to target/home.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun homeShowsTheMenu() {
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        waitFor { !home.updateDialog.isShowing }
        for (row in listOf(R.id.row1, R.id.row2, R.id.row3, R.id.row4)) {
            val buttons = home.findViewById<LinearLayout>(row)
            assertEquals(3, buttons.childCount)
            for (i in 0 until 3) {
                val button = buttons.getChildAt(i) as MenuButton
                val name = home.resources.getResourceEntryName(shadowOf(button.background).createdFromResId)
                assertEquals("button_" + (button.id - 1), name)
            }
        }
        home.findViewById<MenuButton>(2).performClick()
        assertEquals(2, dialog().findViewById<LinearLayout>(R.id.buttons_box).childCount)

        val screen = home.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
