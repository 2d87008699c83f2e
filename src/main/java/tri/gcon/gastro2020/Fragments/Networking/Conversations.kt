/*
 * Networking list fragments that fetch from the server on each resume and hand taps to the
 * Networking activity, which must host them. Conversations also turns the layout's top title into
 * a new-message action.
 */
package tri.gcon.gastro2020.Fragments.Networking

import android.view.View
import android.widget.TextView

import org.json.JSONObject

import tri.gcon.gastro2020.Activities.Networking
import tri.gcon.gastro2020.Library.RowsFragment
import tri.gcon.gastro2020.Library.objects
import tri.gcon.gastro2020.Library.request
import tri.gcon.gastro2020.Library.showRows
import tri.gcon.gastro2020.R

/** The user's conversations; the action on top starts a new one. */
class Conversations : RowsFragment() {
    override fun load() {
        val action = root.findViewById<TextView>(R.id.top_title)
        action.text = getString(R.string.new_message)
        action.visibility = View.VISIBLE
        // The title view acts as the button that opens the list of participants with networking
        // on.
        action.setOnClickListener { (host as Networking).startParticipantsWithNetworking() }
        host.request("networking/conversations", JSONObject()) { response ->
            val rows = response.getJSONArray("conversations").objects()
            // Each row shows the other participant's full name over the conversation's text.
            root.showRows(rows.map { name(it.getJSONObject("participant")) to it.getString("text") }) {
                (host as Networking).startMessages(rows[it].getJSONObject("participant").getInt("id"))
            }
        }
    }
}

/**
 * Joins first name and surname with a space; getString throws JSONException if either key is
 * missing.
 */
fun name(participant: JSONObject) = participant.getString("firstname") + " " + participant.getString("surname")

/** The participants who have networking on; a tap opens the conversation with one. */
class ParticipantsNetworking : RowsFragment() {
    override fun load() {
        host.request("networking/participants", JSONObject()) { response ->
            val rows = response.getJSONArray("participants").objects()
            root.showRows(rows.map { name(it) to it.getString("company") }) {
                (host as Networking).startMessages(rows[it].getInt("id"))
            }
        }
    }
}
