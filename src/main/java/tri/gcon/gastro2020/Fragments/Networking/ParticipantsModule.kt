/*
 * Participant screens built from the local store rather than the server: a list of all
 * participants and a two-row detail view.
 */
package tri.gcon.gastro2020.Fragments.Networking

import tri.gcon.gastro2020.Activities.Networking
import tri.gcon.gastro2020.Library.RowsFragment
import tri.gcon.gastro2020.Library.showRows
import tri.gcon.gastro2020.Objects.Participant

/** The stored participants; a tap shows one's details. */
class ParticipantsModule : RowsFragment() {
    override fun load() {
        // Read from the local store, so the list shows what the last update wrote.
        val participants = host.db.where(Participant::class.java).findAll()
        root.showRows(participants.map { "${it.firstname} ${it.surname}" to it.company }) {
            (host as Networking).startParticipantInfo(participants[it].id!!)
        }
    }
}

/** The stored details of the participant given as participant_id. */
class PassiveParticipantFragment : RowsFragment() {
    override fun load() {
        val participant = host.db.where(Participant::class.java)
            .equalTo("id", arguments!!.getInt("participant_id")).findFirst() ?: return
        // Two rows: the name over participation, then the company over the country.
        root.showRows(listOf("${participant.firstname} ${participant.surname}" to participant.participation,
            participant.company to participant.country))
    }
}
