/*
 * Holds one conversation row as plain mutable fields. type takes one of the four companion
 * constants and starts as MESSAGE, and every text field starts empty rather than null.
 */
package tri.gcon.gastro2020.Objects

/** One row of a conversation: the participant's header, a message either way, or a notice. */
class NetworkingMessage {
    var type = MESSAGE
    var id = 0
    var text = ""
    var time = ""
    var firstname = ""
    var surname = ""
    var participation = ""
    var company = ""
    var country = ""

    companion object {
        const val INCOME = 0
        const val OUTCOME = 1
        const val MESSAGE = 2
        const val PARTICIPANT = 3
    }
}
