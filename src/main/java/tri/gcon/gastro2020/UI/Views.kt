/*
 * Builds two small display views. The first is a participant row inflated from list_row, showing
 * the full name, then the role (speaker or author) followed by the company. The second is a tag
 * chip with white text on the tag's own colour.
 */
package tri.gcon.gastro2020.UI

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import tri.gcon.gastro2020.Objects.Participant
import tri.gcon.gastro2020.R

class ParticipantRow(context: Context, participant: Participant, speaker: Boolean) : LinearLayout(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.list_row, this)
        findViewById<TextView>(R.id.title).text = "${participant.firstname} ${participant.surname}"
        findViewById<TextView>(R.id.text).text =
            context.getString(if (speaker) R.string.speaker else R.string.author) + ", " + participant.company
    }
}

class TagView(context: Context, slug: String, color: String) : TextView(context) {
    init {
        text = slug
        setTextColor(Color.WHITE)
        // parseColor throws IllegalArgumentException when the stored colour string is in a form it
        // does not recognise.
        setBackgroundColor(Color.parseColor(color))
        setPadding(16, 8, 16, 8)
    }
}
