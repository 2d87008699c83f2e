/*
 * Lists the server's surveys in a fragment and opens one in SurveyFragment, passing the survey's
 * fields and the stored user's credentials as arguments. It reuses the networking layout with its
 * navigation hidden.
 */
package tri.gcon.gastro2020.Activities.Survey

import android.os.Bundle
import android.view.View

import org.json.JSONObject

import tri.gcon.gastro2020.Library.RowsFragment
import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.Library.popFragmentOrLeave
import tri.gcon.gastro2020.Library.objects
import tri.gcon.gastro2020.Library.request
import tri.gcon.gastro2020.Library.showRows
import tri.gcon.gastro2020.R

/** The surveys the server holds; a tap starts one, and back from it returns to the list. */
class SurveyActivity : UpdateActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_networking)
        findViewById<View>(R.id.navigation).visibility = View.GONE
        // The list is not on the back stack while the survey fragment is, so back from a survey
        // returns to the list.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentBox, SurveyList()).commit()
    }

    fun startSurvey(survey: JSONObject) {
        val fragment = SurveyFragment()
        val bundle = Bundle()
        bundle.putString("survey_id", survey.getString("id"))
        bundle.putBoolean("is_game", survey.getBoolean("is_game"))
        // Requires gConApp.settings.user to be set, as UpdateHelper.anonymouseRegistration does;
        // both lines throw otherwise.
        bundle.putString("user_id", gConApp.settings.user!!.id.toString())
        bundle.putString("user_password", gConApp.settings.user!!.password)
        bundle.putInt("count", survey.getInt("count"))
        fragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(R.id.fragmentBox, fragment).addToBackStack("survey").commit()
    }

    override fun onBackPressed() = popFragmentOrLeave { super.onBackPressed() }

    class SurveyList : RowsFragment() {
        override fun load() {
            host.request("surveys", JSONObject()) { response ->
                val rows = response.getJSONArray("surveys").objects()
                // The second line is the count as text, so 4 becomes "4".
                root.showRows(rows.map { it.getString("name") to "${it.getInt("count")}" }) {
                    (host as SurveyActivity).startSurvey(rows[it])
                }
            }
        }
    }
}
