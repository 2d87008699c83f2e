/*
 * Drives the programme activity opened from Home. It covers the presentation list and detail, the
 * personal star, opening a speaker, and a tag filter kept across an update, then the rating, live
 * questions, discussion and support chat screens. The helpers read whichever fragment fills
 * fragmentBox: open clicks a list row and waits for the detail fragment, and button finds a detail
 * button by its only text. Effects on the server are checked through waitForKept with a piece of
 * the stored JSON.
 */
package tri.gcon.gastro2020

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

import tri.gcon.gastro2020.Activities.ChatActivity
import tri.gcon.gastro2020.Activities.Discussion.DiscussionActivity
import tri.gcon.gastro2020.Activities.Home
import tri.gcon.gastro2020.Activities.LiveQuestions.LiveQuestionsActivity
import tri.gcon.gastro2020.Activities.Programme
import tri.gcon.gastro2020.Activities.SupportChat.OrganizerChat
import tri.gcon.gastro2020.Fragments.Networking.PassiveParticipantFragment
import tri.gcon.gastro2020.Fragments.PresentationInfo
import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.Objects.Personal

class ProgrammeTest : AppTest() {
    lateinit var programme: Programme

    @Before
    fun openProgramme() {
        val home = launch(Home::class.java)
        // Setting "start" to "program" shows the programme list first.
        programme = launch(Programme::class.java, Intent(home, Programme::class.java).putExtra("start", "program"))
    }

    fun screen(): View = programme.findViewById(R.id.fragmentBox)

    fun shown() = programme.supportFragmentManager.findFragmentById(R.id.fragmentBox)

    /**
     * Returns only once PresentationInfo is shown, so callers need the list on screen and a row
     * that opens a presentation.
     */
    fun open(index: Int): View {
        clickRow(screen(), index)
        waitFor { shown() is PresentationInfo }
        return shown()!!.view!!
    }

    fun button(info: View, text: String): View {
        val box = info.findViewById<ViewGroup>(R.id.buttons_box)
        // first throws when no child's texts are exactly the one given string, so a button that
        // shows any further text is not found.
        return (0 until box.childCount).map { box.getChildAt(it) }.first { texts(it) == listOf(text) }
    }

    @Test
    fun programmeAndPresentationDetail() {
        waitFor { rows(screen()).size == 4 }
        // Row 1 is the presentation with id 2, the one the Realm queries below look up.
        assertEquals(listOf("26.11.2020 10:30", "Advances in endoscopy"), rows(screen())[1])
        // Personal programme is switched on before the detail opens, and the star pressed below
        // toggles a Personal record for the presentation.
        gConApp.settings.personal = true
        val info = open(1)
        assertEquals(listOf("26.11.2020"), texts(info.findViewById(R.id.presentation_day)))
        assertEquals(listOf("Advances in endoscopy", "Endoscopy", "10:30 - 11:15", "Hall B"), texts(info.findViewById(R.id.presentation_item)))
        assertEquals(listOf("endoscopy", "nutrition"), texts(info.findViewById(R.id.tags_layout_box)))
        // The primary tag's badge is a GradientDrawable, and its fill is that tag's colour.
        assertEquals(Color.parseColor("#2E7D32"), (info.findViewById<View>(R.id.primary_tag).background as GradientDrawable).color!!.defaultColor)
        val people = info.findViewById<LinearLayout>(R.id.participant_box)
        assertEquals(listOf("Peter Brown", "Speaker, City Clinic", "Eva Svobodova", "Author, University Hospital"), texts(people))

        // The star toggles: the first press stores a Personal record linked to presentation 2 and
        // the second deletes it. The query follows the link through the field path
        // "presentation.id".
        button(info, "★").performClick()
        assertNotNull(Realm.getDefaultInstance().where(Personal::class.java).equalTo("presentation.id", 2).findFirst())
        button(info, "★").performClick()
        assertNull(Realm.getDefaultInstance().where(Personal::class.java).equalTo("presentation.id", 2).findFirst())

        // Tapping the first person opens the passive participant page. Two backs return through
        // the detail to the list.
        people.getChildAt(0).performClick()
        waitFor { shown() is PassiveParticipantFragment && rows(screen()).isNotEmpty() }
        assertEquals("Peter Brown", rows(screen())[0][0])
        programme.onBackPressed()
        waitFor { shown() is PresentationInfo }
        programme.onBackPressed()
        waitFor { rows(screen()).size == 4 }

        // The filter on "liver" covers the presentations without that tag.
        programme.findViewById<View>(R.id.navigation_filter).performClick()
        // The dialog lists the tags in the order shown, then the "without tag" choice, so child 1
        // is "liver".
        val filter = dialog().findViewById<LinearLayout>(R.id.buttons_box)
        assertEquals(listOf("endoscopy", "liver", "nutrition", programme.getString(R.string.without_tag)), texts(filter))
        filter.getChildAt(1).performClick()
        dialog().dismiss()
        // An update stores the tags anew; the filter goes on matching them.
        UpdateActivity.Companion.startUpdate(programme).execute()
        waitFor { !programme.updateDialog.isShowing }
        // Row 1, tagged endoscopy and nutrition, is still covered after the update, while row 2
        // stays uncovered.
        assertEquals(View.VISIBLE, open(1).findViewById<View>(R.id.presentation_box_overlay).visibility)
        programme.onBackPressed()
        waitFor { rows(screen()).size == 4 }
        assertEquals(View.GONE, open(2).findViewById<View>(R.id.presentation_box_overlay).visibility)
    }

    /**
     * Sends the text and waits until a row of the whole window shows it in column 1.
     */
    fun chat(screen: ChatActivity, text: String) {
        screen.findViewById<EditText>(R.id.message_text).setText(text)
        screen.findViewById<View>(R.id.send).performClick()
        waitFor { rows(screen.window.decorView).map { it[1] }.contains(text) }
    }

    @Test
    fun ratingLiveQuestionsDiscussionAndSupport() {
        waitFor { rows(screen()).size == 4 }
        val info = open(1)
        button(info, programme.getString(R.string.button_rating)).performClick()
        // Child 3 of the rating dialog gives rating 4, as the stored record then shows.
        dialog().findViewById<LinearLayout>(R.id.buttons_box).getChildAt(3).performClick()
        waitForKept("rating", "\"presentation_id\": 2, \"rating\": 4")

        button(info, programme.getString(R.string.button_live_questions)).performClick()
        // Robolectric does not start activities by itself, so the test takes the started Intent
        // from the shadow and launches it.
        val questions = launch(LiveQuestionsActivity::class.java, shadowOf(programme).nextStartedActivity)
        assertEquals("Advances in endoscopy", questions.findViewById<TextView>(R.id.top_title).text.toString())
        chat(questions, "Which scope was used?")
        // Both questions and discussion are stored under key 2, the presentation's id.
        waitForKept("questions", "\"key\": 2")

        button(info, programme.getString(R.string.button_discussion)).performClick()
        chat(launch(DiscussionActivity::class.java, shadowOf(programme).nextStartedActivity), "Thank you")
        waitForKept("discussion", "\"key\": 2")

        // Launched directly, with no presentation, so its title is the plain support chat text.
        val support = launch(OrganizerChat::class.java)
        assertEquals(support.getString(R.string.support_chat), support.findViewById<TextView>(R.id.top_title).text.toString())
        chat(support, "Where is the cloakroom?")
    }
}
