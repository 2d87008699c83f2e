/*
 * Arranges children in wrapped rows with an 8-pixel gap between children and between rows.
 * Measuring and placing share one flow pass, and onLayout only places, so it relies on the sizes
 * from the last onMeasure.
 */
package tri.gcon.gastro2020.UI

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/** Lays its children out left to right, starting a new line where one is full. */
class MyFlowLayout(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    private val gap = 8

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, flow(width, false))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        flow(r - l, true)
    }

    /** Measures, or places, the children in lines of the width; answers the height they take. */
    private fun flow(width: Int, place: Boolean): Int {
        var x = 0
        var y = 0
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            if (!place) child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED)
            // Wraps only when the line already holds a child, so a child wider than the whole
            // width still gets a line of its own. Example at width 100: children 60 and 50 wide
            // put the second at x 0, y = first height + 8.
            if (x > 0 && x + child.measuredWidth > width) {
                x = 0
                y += lineHeight + gap
                lineHeight = 0
            }
            if (place) child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + gap
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
        return y + lineHeight
    }
}
