/*
 * Shows the details of one conference presentation, looked up by the integer id passed in the
 * fragment arguments, inside a host activity that also serves as UpdateActivity and Programme.
 * onCreate loads the Presentation record, and onCreateView inflates the layout once and fills it
 * through createView. createView builds the day, time, hall, tags, filter overlay, participant
 * rows, action buttons and HTML abstract from that record and the app-wide gConApp.settings.
 * onStart rebuilds the same root view when the settings' filter date is newer than the time the
 * fragment first started.
 */
package tri.gcon.gastro2020.Fragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.util.Date

import tri.gcon.gastro2020.R
import tri.gcon.gastro2020.Activities.Discussion.DiscussionActivity
import tri.gcon.gastro2020.Activities.LiveQuestions.LiveQuestionsActivity
import tri.gcon.gastro2020.Activities.Programme
import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.Objects.Personal
import tri.gcon.gastro2020.Objects.Presentation
import tri.gcon.gastro2020.UI.ActionButton
import tri.gcon.gastro2020.UI.MyFlowLayout
import tri.gcon.gastro2020.UI.ParticipantRow
import tri.gcon.gastro2020.UI.PersonalButton
import tri.gcon.gastro2020.UI.PersonalType
import tri.gcon.gastro2020.UI.TagView
import tri.gcon.gastro2020.UI.buttonType

class PresentationInfo : Fragment() {
    /**
     * Cached root view: onCreateView inflates it only on the first call and returns the same
     * instance afterwards, so a rebuild must go through createView rather than re-inflation.
     */
    private var mRootView: View? = null
    /**
     * Set once, on the first onStart, and never reassigned here; later starts compare the filter
     * date against this first-start time.
     */
    private var last_update: Date? = null

    /**
     * Read from the "presentation_id" argument in onCreate, falling back to 0, and reused by the
     * rating, live-question and discussion buttons.
     */
    var presentation_id: Int = 0
    var presentation: Presentation = Presentation()
    /**
     * Assigned in onCreate, so it must not be read before that, for example from a field
     * initialiser.
     */
    lateinit var activity: UpdateActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle throws here, so the fragment must always be created with
        // arguments set.
        presentation_id = arguments!!.getInt("presentation_id", 0)
        // The record is looked up by its "id" field and then force-unwrapped, so an id with no
        // matching Presentation throws instead of showing an empty screen.
        this.presentation = (getActivity() as UpdateActivity).db
            .where(Presentation::class.java)
            .equalTo("id", presentation_id)
            .findFirst()!!
        activity = getActivity() as UpdateActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating only when no view is cached keeps the already-filled view when the fragment
        // comes back, and avoids running createView twice on a fresh view.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_presentation_info, container, false)
            createView(mRootView!!)
        }
        return mRootView
    }

    private fun createView(v: View) {
        Log.e("Ted", "Ted")
        // Session and, below, its hall are force-unwrapped, so a presentation without a session or
        // a session without a hall crashes the whole screen build.
        val d = presentation.session!!.day
        v.findViewById<TextView>(R.id.presentation_day).text = "$d"

        val btn_box = v.findViewById<RelativeLayout>(R.id.presentation_item)
        // The primary_tag view's background must be a GradientDrawable or this cast throws; its
        // fill colour is replaced in place below.
        val primaryBox = btn_box.findViewById<View>(R.id.primary_tag).background as GradientDrawable
        primaryBox.apply {
            // With no primary tag the item_border colour is used; otherwise the tag's colour
            // string goes through Color.parseColor, which throws IllegalArgumentException for text
            // it cannot parse.
            if (presentation.primaryTag == null)
                setColor(context!!.getColor(R.color.item_border))
            else
                setColor(Color.parseColor(presentation.primaryTag!!.color))
        }
        v.findViewById<TextView>(R.id.presentation_name).text = presentation.name
        v.findViewById<TextView>(R.id.session_name).text = presentation.session!!.name
        v.findViewById<TextView>(R.id.presentation_time).text = "${presentation.start_time} - ${calculateTime(presentation.start_time, presentation.time)}"
        v.findViewById<TextView>(R.id.presentation_hall).text = presentation.session!!.hall()!!.name

        // Tags
        v.findViewById<LinearLayout>(R.id.tags_layout_box).removeAllViews()
        // The tag container was cleared just above so that a rebuild from onStart does not add a
        // second copy of each TagView.
        if (presentation.tags.isNotEmpty()) {
            val tagsBox = v.findViewById<LinearLayout>(R.id.tags_box)
            tagsBox.visibility = View.VISIBLE
            val separator2 = v.findViewById<View>(R.id.separator2)
            separator2.visibility = View.VISIBLE
            presentation.tags.forEach { tag ->
                val layout = v.findViewById<LinearLayout>(R.id.tags_layout_box)
                val t = TagView(context!!, tag.slug, tag.color)
                layout.addView(t)
            }
        }

        // Filter Presentation
        if (gConApp.settings.activeFilter) {
            // While a filter is active the overlay starts visible and is hidden only if the
            // presentation matches. For example, filterTag [A, B] with tags [B] hides it at B;
            // tags [C] leave it shown.
            v.findViewById<RelativeLayout>(R.id.presentation_box_overlay).visibility = View.VISIBLE
            for (tag in gConApp.settings.filterTag) {
                if (this.presentation.tags.contains(tag)) {
                    v.findViewById<RelativeLayout>(R.id.presentation_box_overlay).visibility =
                        View.GONE
                    break
                }
            }
            // An untagged presentation can never match the loop above, so it passes the filter
            // only when filterWithoutTag is set.
            if (this.presentation.tags.size == 0 && gConApp.settings.filterWithoutTag)
                v.findViewById<RelativeLayout>(R.id.presentation_box_overlay).visibility = View.GONE

        } else
            v.findViewById<RelativeLayout>(R.id.presentation_box_overlay).visibility = View.GONE

        // Cleared first, like the other containers, so createView can run again on the same view
        // without duplicating rows.
        v.findViewById<LinearLayout>(R.id.participant_box).removeAllViews()
        // The participant box and its separator are hidden only when there are neither speakers
        // nor authors; otherwise speakers are listed before authors.
        if (presentation.speakers.isEmpty() && presentation.authors.isEmpty()) {
            v.findViewById<LinearLayout>(R.id.participant_box).visibility = View.GONE
            v.findViewById<View>(R.id.separator4).visibility = View.GONE
        } else {
            // Clicking a row casts the context to Programme, so these listeners throw
            // ClassCastException in any other host.
            presentation.speakers.forEach { speaker ->
                val speaker_box = ParticipantRow(context!!, speaker, true)
                speaker_box.setOnClickListener {
                    (context as Programme).startParticipantInfo(speaker.id!!, true)
                }
                v.findViewById<LinearLayout>(R.id.participant_box).addView(speaker_box)
            }
            presentation.authors.forEach { author ->
                val author_box = ParticipantRow(context!!, author, false)
                author_box.setOnClickListener {
                    (context as Programme).startParticipantInfo(author.id!!, true)
                }
                v.findViewById<LinearLayout>(R.id.participant_box).addView(author_box)
            }
            v.findViewById<LinearLayout>(R.id.participant_box).visibility = View.VISIBLE
            v.findViewById<View>(R.id.separator4).visibility = View.VISIBLE
        }

        // Every button added below goes into this flow layout, which is emptied first so a rebuild
        // does not repeat buttons.
        v.findViewById<MyFlowLayout>(R.id.buttons_box).removeAllViews()

        // The last argument is true only when a Personal record exists whose presentation id
        // equals this presentation's id.
        if (gConApp.settings.personal) {
            val pers_box = PersonalButton(
                context!!,
                PersonalType.PRESENTATION,
                presentation.id!!,
                activity.db
                    .where(Personal::class.java)
                    .equalTo("presentation.id", presentation.id)
                    .findFirst() != null
            )

            // separator3 is made visible by each button branch; since the discussion button is
            // always added, it ends up visible on every build.
            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(pers_box)
        }

        // Each optional button below is added only when its settings flag is on; the rating
        // button's click calls openRatingDialog with the host activity and this fragment's
        // presentation id.
        if (gConApp.settings.presentation_rating) {
            val rating_box = ActionButton(
                context!!,
                getString(R.string.button_rating),
                buttonType.RATING,
                false,
                { openRatingDialog(context!!, activity, presentation_id) })
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(rating_box)
            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        }

        if (gConApp.settings.presentation_download) {
            val download_box = ActionButton(
                context!!,
                getString(R.string.button_download),
                buttonType.DOWNLOAD,
                false,
                { Log.e("Click", "Download") })
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(download_box)
            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        }

        if (gConApp.settings.presentation_note) {
            val note_box = ActionButton(
                context!!,
                getString(R.string.button_write_note),
                buttonType.NOTE,
                false,
                { Log.e("Click", "Write Note") })
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(note_box)
            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        }

        // Live Questions
        if (presentation.has_questions) {
            // Start Activity for Live Questions
            val ldQuestion_box = ActionButton(
                context!!,
                getString(R.string.button_live_questions),
                buttonType.LIVEQUESTIONS,
                false,
                {
                    // The id and name go to the live-questions screen as extras, and the app-wide
                    // needUpdate flag is cleared before the activity is launched.
                    val startIntent = Intent(context, LiveQuestionsActivity::class.java)
                    startIntent.putExtra("presentation_id", presentation_id)
                    startIntent.putExtra("presentation_name", presentation.name)

                    gConApp.needUpdate = false

                    startActivity(startIntent)

                }
            )
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(ldQuestion_box)
            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        }

        // Discussion
        val discussion_box = ActionButton(
            context!!,
            getString(R.string.button_discussion),
            buttonType.DISCUSSION,
            false,
            {
                // Same launch pattern as the live-questions button, but added unconditionally and
                // aimed at DiscussionActivity.
                val startIntent = Intent(context, DiscussionActivity::class.java)
                startIntent.putExtra("presentation_id", presentation_id)
                startIntent.putExtra("presentation_name", presentation.name)

                gConApp.needUpdate = false
                startActivity(startIntent)

            }

        )
        v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(discussion_box)
        v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE

        // An empty abstract leaves separator5 and the WebView untouched, so their layout
        // visibility applies.
        if (presentation.abstractum.isNotEmpty()) {
            v.findViewById<View>(R.id.separator5).visibility = View.VISIBLE
            // The abstract is inserted into the body unescaped, so any markup it contains is
            // rendered as HTML, styled with the Titillium Web font loaded from the app's assets.
            var html_text =
                    "<html><head><style type=\"text/css\">@font-face {font-family: Titillium Web;src: url(\"file:///android_asset/font/tit_regular.ttf\")}" +
                    "body {font-family: Titillium Web;font-size: medium;}</style></head>" +
                    "<body>" +
                    presentation.abstractum +
                    "</body></html>"
            v.findViewById<WebView>(R.id.info_box).loadDataWithBaseURL("", html_text, "text/html", "UTF-8", "")
            v.findViewById<WebView>(R.id.info_box).visibility = View.VISIBLE
        }


    }

    override fun onResume() {
        // Tells the Programme host which screen is now showing; like the click listeners, this
        // requires the fragment to be attached to a Programme.
        super.onResume()
        (context as Programme).resetNavigation("PresentationInfo")
    }

    override fun onStart() {
        super.onStart()
        // The first start only records the time, because onCreateView has just built the view from
        // the current settings.
        if (this.last_update == null) {
            this.last_update = Date()
        } else {
            // A later start rebuilds into the cached view when the filter date is after the
            // first-start time, for example after the filter is changed on another screen;
            // last_update is left unchanged.
            if (gConApp.settings.filterDate != null && gConApp.settings.filterDate!! > last_update) {
                // Re create the view
                createView(mRootView!!)
            }
        }
    }
}
