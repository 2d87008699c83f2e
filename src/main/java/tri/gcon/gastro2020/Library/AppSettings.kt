/*
 * Holds this build's fixed feature switches, plus the mutable state that screens and the update
 * share through gConApp.settings. The vals configure the event; the vars carry filter, day and
 * user state between screens.
 */
package tri.gcon.gastro2020.Library

import android.content.Context
import android.preference.PreferenceManager

import java.util.Date

import tri.gcon.gastro2020.Objects.Day
import tri.gcon.gastro2020.Objects.Tag
import tri.gcon.gastro2020.Objects.User
import tri.gcon.gastro2020.R

/** What this event's app offers, and the state the screens share while it runs. */
class AppSettings(context: Context) {
    var SERVER_URL: String = context.getString(R.string.server_url)
    /**
     * The number of main menu buttons; ScreenHelper derives the row count from it.
     */
    val buttons = 12

    val multilanguage = true
    val language1 = "en"
    val language2 = "cs"
    /** 1 or 2: the stored language, the first until one is chosen. */
    val language = if (PreferenceManager.getDefaultSharedPreferences(context).getString("language", "") == language2) 2 else 1

    val activation = true
    val programme_activation = false
    var networking_button = false
    var personal = false
    val presentation_rating = true
    val presentation_download = false
    val presentation_note = false

    var activeFilter = false
    var filterTag: MutableList<Tag> = ArrayList()
    var filterWithoutTag = false
    var filterDate: Date? = null
    var savedDay: Day? = null

    /**
     * Set by UpdateHelper.anonymouseRegistration and read by request and credentials.
     */
    var user: User? = null
}
