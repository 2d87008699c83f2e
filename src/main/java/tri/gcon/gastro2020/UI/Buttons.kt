/*
 * Builds the small clickable text views used on detail screens: plain entries for extras dialogs,
 * and action buttons whose background follows their selected state. PersonalButton is an action
 * button that toggles a Personal record for a presentation id in the default Realm. After
 * committing, it flips its own selection, so the star shows what the click stored.
 */
package tri.gcon.gastro2020.UI

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

import io.realm.Realm

import tri.gcon.gastro2020.Objects.Personal
import tri.gcon.gastro2020.Objects.Presentation
import tri.gcon.gastro2020.R

/** An entry of an extras dialog; every entry but the last stands on the border colour. */
fun extrasButton(context: Context, text: String, listener: View.OnClickListener, last: Boolean): View {
    val button = TextView(context)
    button.text = text
    button.textSize = 18f
    button.setTextColor(context.getColor(R.color.text))
    button.setPadding(0, 24, 0, 24)
    if (!last) button.setBackgroundResource(R.drawable.tag_marker) else button.setBackgroundColor(Color.WHITE)
    button.setOnClickListener(listener)
    return button
}

enum class buttonType { RATING, DOWNLOAD, NOTE, LIVEQUESTIONS, DISCUSSION }

open class ActionButton(context: Context, text: String, val type: buttonType?, selected: Boolean, onClick: () -> Unit) : TextView(context) {
    init {
        this.text = text
        setPadding(24, 16, 24, 16)
        setTextColor(Color.WHITE)
        setSelected(selected)
        setOnClickListener { onClick() }
    }

    /**
     * Overridden so that every change of selection recolours the background, including the one
     * made in init.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        setBackgroundColor(context.getColor(if (selected) R.color.item_border else R.color.top_color))
    }
}

enum class PersonalType { PRESENTATION }

/** Adds the record to, or removes it from, the personal programme. */
class PersonalButton(context: Context, type: PersonalType, id: Int, selected: Boolean) :
    ActionButton(context, "★", null, selected, {}) {
    // Replaces the empty click action handed to ActionButton. The toggle reads isSelected before
    // flipping it, so a selected star deletes the entry and an unselected one stores it.
    init {
        setOnClickListener {
            val db = Realm.getDefaultInstance()
            db.beginTransaction()
            if (isSelected) {
                // Finds the entry through its linked presentation's id. When no such entry exists,
                // nothing is deleted and the commit still runs.
                db.where(Personal::class.java).equalTo("presentation.id", id).findFirst()?.deleteFromRealm()
            } else {
                val personal = Personal()
                personal.id = id
                personal.presentation = db.where(Presentation::class.java).equalTo("id", id).findFirst()
                db.insertOrUpdate(personal)
            }
            db.commitTransaction()
            isSelected = !isSelected
        }
    }
}
