/*
 * Puts the same space around every list item, with half of it above and below, so neighbours end
 * up one full spacing apart.
 */
package tri.gcon.gastro2020.Library

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The same space around every item of a list. */
class EqualSpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Spacing 16 gives 16 left and right and 8 top and bottom, so two items meet with 16
        // between them.
        outRect.set(spacing, spacing / 2, spacing, spacing / 2)
    }
}
