/*
 * Walks through surveys on the survey screen. It covers the list with question counts, answering
 * one question at a time with a cap on checked answers, returning to kept answers and sending the
 * last answer. It also covers a survey with no way back, and leaving a survey while its first
 * question is still being fetched.
 */
package tri.gcon.gastro2020

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import tri.gcon.gastro2020.Activities.Home
import tri.gcon.gastro2020.Activities.Survey.SurveyActivity
import tri.gcon.gastro2020.Activities.Survey.SurveyFragment
import tri.gcon.gastro2020.Library.gConApp

class SurveyTest : AppTest() {
    lateinit var surveys: SurveyActivity

    fun screen(): View = surveys.findViewById(R.id.fragmentBox)

    fun survey() = surveys.supportFragmentManager.findFragmentById(R.id.fragmentBox) as SurveyFragment

    fun counter() = screen().findViewById<TextView>(R.id.question_count).text.toString()

    /** The view of a row of the question, bound as the list binds it. */
    fun row(index: Int): View {
        val recycler = screen().findViewById<RecyclerView>(R.id.recycler)
        // Builds a fresh holder instead of reading laid-out children, so any row can be read. The
        // checks set on these views still reach the fragment, as currentAnswersCount shows.
        val holder = recycler.adapter!!.createViewHolder(recycler, recycler.adapter!!.getItemViewType(index))
        recycler.adapter!!.bindViewHolder(holder, index)
        return holder.itemView
    }

    /**
     * Goes on and waits for the counter, where "2/2" means question 2 of 2.
     */
    fun next(expected: String) {
        screen().findViewById<View>(R.id.button_next).performClick()
        waitFor { counter() == expected }
    }

    @Test
    fun surveyQuestionsOneAtATime() {
        launch(Home::class.java)
        surveys = launch(SurveyActivity::class.java)
        waitFor { rows(screen()).size == 2 }
        assertEquals(listOf("Congress feedback", "2"), rows(screen())[0])
        clickRow(screen(), 0)
        waitFor { counter() == "1/2" }
        assertEquals(View.GONE, screen().findViewById<View>(R.id.button_back).visibility)

        // Next with nothing checked stays on question 1 and shows the answers-required notice.
        screen().findViewById<View>(R.id.button_next).performClick()
        assertTrue(shows(surveys.getString(R.string.answers_required)))

        // Checking rows 1 to 3 leaves row 3 unchecked. The first question allows two answers, so
        // the count stays 2 and the third check is refused.
        for (i in 1..3) (row(i) as CheckBox).isChecked = true
        assertEquals(2, survey().currentAnswersCount)
        assertEquals(false, (row(3) as CheckBox).isChecked)
        next("2/2")
        assertEquals(View.VISIBLE, screen().findViewById<View>(R.id.button_back).visibility)

        screen().findViewById<View>(R.id.button_back).performClick()
        waitFor { counter() == "1/2" }
        // Going back restores the two earlier checks exactly.
        assertEquals(listOf(true, true, false), (1..3).map { (row(it) as CheckBox).isChecked })
        assertEquals(2, survey().currentAnswersCount)
        next("2/2")

        (row(1) as EditText).setText("More coffee")
        // Next on the last question sends the answers and returns to the two-row list, and the
        // stored answers hold the typed text.
        screen().findViewById<View>(R.id.button_next).performClick()
        waitFor { rows(screen()).size == 2 }
        waitForKept("answers", "[\"More coffee\"]")

        // In a game there is no way back.
        clickRow(screen(), 1)
        waitFor { counter() == "1/2" }
        (row(1) as CheckBox).isChecked = true
        next("2/2")
        assertEquals(View.GONE, screen().findViewById<View>(R.id.button_back).visibility)

        // Leaving the survey before its first question arrives.
        gConApp.needUpdate = false
        // Built by hand with needUpdate cleared, so the list loads without an update first.
        val left = Robolectric.buildActivity(SurveyActivity::class.java).setup()
        surveys = left.get()
        waitFor { rows(screen()).size == 2 }
        answerAfter("survey/1") {
            clickRow(screen(), 0)
            // Idling the main looper lets the click send the request for survey 1 before the
            // destroy, so its answer reaches a closed screen.
            shadowOf(Looper.getMainLooper()).idle()
            left.pause().stop().destroy()
        }
    }
}
