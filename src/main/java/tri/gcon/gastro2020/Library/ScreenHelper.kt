/*
 * Computes main-menu button sizes from the screen size.
 */
package tri.gcon.gastro2020.Library

import android.util.DisplayMetrics
import android.view.WindowManager

object ScreenHelper {
    /**
     * Sizes the menu for three buttons a row: width, height, gap between buttons, row bottom
     * margin, row left margin, in pixels.
     */
    fun GetButtonSize(windowManager: WindowManager, settings: AppSettings): IntArray {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // With a 1080x1920 screen and 12 buttons, gap is 27, width is (1080 - 108) / 3 = 324,
        // there are 4 rows, and height is min(324, (1920 - 135) / 4 = 446) = 324.
        val gap = metrics.widthPixels / 40
        val width = (metrics.widthPixels - 4 * gap) / 3
        // Rounds up, so 13 buttons make 5 rows.
        val rows = (settings.buttons + 2) / 3
        val height = minOf(width, (metrics.heightPixels - (rows + 1) * gap) / rows)
        return intArrayOf(width, height, gap, gap, gap)
    }
}
