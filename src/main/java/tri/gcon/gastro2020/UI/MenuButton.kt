/*
 * A frame whose own child is a red count badge pinned to its top end corner. setAlert writes the
 * count and shows the badge only for a positive count. offAlert hides the badge but keeps the last
 * text it was given.
 */
package tri.gcon.gastro2020.UI

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/** A button of Home's menu; its background names what it opens, and a badge counts what is new. */
class MenuButton(context: Context) : FrameLayout(context) {
    val alert = TextView(context)

    init {
        alert.setBackgroundColor(Color.RED)
        alert.setTextColor(Color.WHITE)
        alert.setPadding(12, 4, 12, 4)
        alert.visibility = View.GONE
        addView(alert, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun setAlert(count: Int) {
        alert.text = count.toString()
        alert.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    fun offAlert() {
        alert.visibility = View.GONE
    }
}
