/*
 * Declares the Realm records that hold the conference data: days, halls, sessions, tags,
 * participants, presentations, the personal programme and stored pages. Records link to each other
 * directly, except that a session keeps only its hall's id and looks the hall up when asked. Ids
 * are nullable boxed Ints, which queries match through the "id" field name.
 */
package tri.gcon.gastro2020.Objects

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject

import java.text.SimpleDateFormat
import java.util.Date

open class User : RealmObject() {
    var id: Int? = null
    var password: String? = null
    var anonymouse: Boolean? = null
    var active: Boolean = false
}

open class Day : RealmObject() {
    var id: Int? = null
    var date: Date? = null

    /**
     * Throws when date is null. Otherwise it gives a two-digit day and month and a four-digit
     * year, separated by dots.
     */
    fun formatString(): String = SimpleDateFormat("dd.MM.yyyy").format(date!!)

    override fun toString() = formatString()
}

open class Hall : RealmObject() {
    var id: Int? = null
    var name: String = ""
}

open class Session : RealmObject() {
    var id: Int? = null
    var name: String = ""
    var day: Day? = null
    var hall_id: Int? = null

    /**
     * Opens the default Realm on each call and returns the first Hall whose id equals hall_id, or
     * null when none matches.
     */
    fun hall(): Hall? = Realm.getDefaultInstance().where(Hall::class.java).equalTo("id", hall_id).findFirst()
}

open class Tag : RealmObject() {
    var id: Int? = null
    var slug: String = ""
    var color: String = ""

    /** A filter's tags stay the same tags when an update stores the records anew. */
    override fun equals(other: Any?) = other is Tag && other.id == id

    /**
     * Hashes by id alone to agree with equals, and a null id hashes as 0.
     */
    override fun hashCode() = id ?: 0
}

open class Participant : RealmObject() {
    var id: Int? = null
    var firstname: String = ""
    var surname: String = ""
    var company: String = ""
    var country: String = ""
    var participation: String = ""
    var networking: Boolean = false
}

open class Presentation : RealmObject() {
    var id: Int? = null
    var name: String = ""
    var session: Session? = null
    var primaryTag: Tag? = null
    /** HH:mm */
    var start_time: String = ""
    /** The length in minutes. */
    var time: Int = 0
    var tags = RealmList<Tag>()
    var speakers = RealmList<Participant>()
    var authors = RealmList<Participant>()
    var has_questions: Boolean = false
    var abstractum: String = ""
}

open class Personal : RealmObject() {
    var id: Int? = null
    var presentation: Presentation? = null
}

open class HtmlObject : RealmObject() {
    var name: String = ""
    var title_1: String = ""
    var title_2: String = ""
    var zoom: Boolean = false
}
