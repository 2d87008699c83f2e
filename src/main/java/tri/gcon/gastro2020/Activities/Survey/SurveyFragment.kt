/*
 * Shows one survey question at a time, fetching it from and posting it back to SERVER_URL +
 * "survey/" + survey_id through the app's shared Volley request queue. Each request carries the
 * user id and password from the fragment arguments. A successful response is usually handed to
 * jsonParser, which refills the shared question and optionsList in place and installs a fresh
 * SurveyQuestionAdapter. The next button posts the adapter's answers, and the back button posts
 * only the current question id. While a request runs, the hosting UpdateActivity shows a wait
 * dialog, which each listener hides.
 */
package tri.gcon.gastro2020.Activities.Survey

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONArray
import org.json.JSONObject

import tri.gcon.gastro2020.Library.EqualSpacingItemDecoration
import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.R

class SurveyFragment : Fragment() {

    /**
     * Copied from question.maximum every time a question is parsed.
     */
    var maximumAnswers: Int = 0

    /**
     * question and optionsList are single instances that jsonParser mutates in place, and each new
     * SurveyQuestionAdapter is given these same objects.
     */
    val question: QuestionObj = QuestionObj()
    val optionsList: MutableList<OptionObj> = mutableListOf()

    /**
     * Reset to zero for each question, then raised once per option the server marks checked; three
     * options with two checked gives 2.
     */
    var currentAnswersCount: Int = 0

    /**
     * Denominator of the question_count label, read from the "count" argument; Bundle.getInt gives
     * 0 when the key is absent.
     */
    private var questionsCount = 0

    private var user_id: String = ""
    private var user_password: String = ""
    private var survey_id: String = ""

    /**
     * When true, the back button stays hidden on every question.
     */
    private var is_game: Boolean = false

    /**
     * Cached so the view is inflated and wired only on the first onCreateView call.
     */
    private var mRootView: View? = null
    private lateinit var adapter: SurveyQuestionAdapter
    private lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments bundle must be set; missing string keys fall back to "".
        survey_id = arguments!!.getString("survey_id", "")
        is_game = arguments!!.getBoolean("is_game", false)
        user_id = arguments!!.getString("user_id", "")
        user_password = arguments!!.getString("user_password", "")
        questionsCount = arguments!!.getInt("count")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        if (mRootView == null) {
            mRootView =
                inflater.inflate(R.layout.fragment_survey, container, false)

            recycler = mRootView!!.findViewById<RecyclerView>(R.id.recycler)
            // Starts over the empty question and list; jsonParser replaces this adapter after each
            // response.
            adapter = SurveyQuestionAdapter(question, optionsList, context!!, this)
            recycler.adapter = adapter
            // Spacing of 10 dp between rows, converted to pixels for the screen density.
            recycler.addItemDecoration(
                EqualSpacingItemDecoration(convertDPtoPX(10f))
            )
            recycler.layoutManager = LinearLayoutManager(context)

            mRootView!!.findViewById<ImageView>(R.id.button_next).setOnClickListener {
                goToNext()
            }

            mRootView!!.findViewById<ImageView>(R.id.button_back).setOnClickListener {
                goToBack()
            }

        }
        return mRootView
    }

    /**
     * Every resume refetches the current question, so returning to the screen reloads the state
     * held by the server.
     */
    override fun onResume() {
        super.onResume()
        downloadSurveys()
    }

    private fun downloadSurveys() {
        val url = gConApp.settings.SERVER_URL + "survey/" + survey_id
        val params = JSONObject()
        params.put("user_id", user_id)
        params.put("user_password", user_password)

        // The password is left out of the logged copy
        Log.e("survey", JSONObject(params.toString()).apply { remove("user_password") }.toString())

        // Sends only the credentials, without a question id, and parses the reply as the question
        // to show.
        val objectRequest = JsonObjectRequest(Request.Method.POST, url, params,
            Response.Listener { response ->
                // A screen left before the answer takes no more of it.
                (context as? UpdateActivity ?: return@Listener).hidePleaseWaitDialog()
                Log.e("Survey-Response", response.toString())
                jsonParser(response)
            },
            Response.ErrorListener {
                (context as? UpdateActivity ?: return@ErrorListener).hidePleaseWaitDialog()
                (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
            })
        // The request is queued before the dialog is shown; both listeners hide it when the reply
        // or error arrives.
        gConApp.mInstance.requestQueue.add(objectRequest)
        (context as UpdateActivity).showPleaseWaitDialog()
    }

    private fun jsonParser(json: JSONObject){
        // Without access, a toast is shown and the app returns home after a delay.
        if (json.getBoolean("access")) {
            // Both are cleared before filling, so the previous question's options and count do not
            // carry over.
            optionsList.clear()

            currentAnswersCount = 0

            val mJo = json.getJSONObject("question")

            question.id = mJo.getString("id")
            question.type = mJo.getString("options")
            question.required = mJo.getBoolean("required")
            question.image = mJo.getBoolean("image")
            // "last" comes from has_next on the outer response, not from the question object.
            question.last = !json.getBoolean("has_next")
            question.type = mJo.getString("type")
            question.description = mJo.getString("info")
            question.name = mJo.getString("question")
            // On the last question the next button shows the done icon instead of the next icon.
            if (question.last) {
                mRootView!!.findViewById<ImageView>(R.id.button_next)
                    .setImageDrawable(context!!.getDrawable(R.drawable.iconsurveydone))
            } else {
                mRootView!!.findViewById<ImageView>(R.id.button_next)
                    .setImageDrawable(context!!.getDrawable(R.drawable.iconsurveynext))
            }
            question.maximum = mJo.getInt("maximum")
            question.order = mJo.getInt("order")
            maximumAnswers = question.maximum

            // setupOrder reads question.order, so order must be assigned before this call.
            setupOrder(question.order)

            // "options" builds one row per option, "text" builds a single input row, and any other
            // type leaves the list empty.
            if (question.type == "options") {
                val mArr: JSONArray = mJo.getJSONArray("options")
                if (mArr.length() > 0) {

                    for (i in 0 until mArr.length()) {
                        val mJo = mArr.getJSONObject(i)

                        val mOptionObj = OptionObj()
                        mOptionObj.name = mJo.getString("text")
                        mOptionObj.id = mJo.getString("id")
                        mOptionObj.checked = mJo.getBoolean("checked")
                        mOptionObj.type = "option"
                        if(mOptionObj.checked){
                            currentAnswersCount++
                        }
                        optionsList.add(mOptionObj)


                    }

                }
            } else if (question.type == "text") {
                val mOptionObj = OptionObj()
                mOptionObj.type = "input"
                // A null answer becomes "", so the input row starts blank.
                if(mJo.isNull("answer")){
                    mOptionObj.name = ""
                }else{
                    mOptionObj.name = mJo.getString("answer")
                }
                optionsList.add(mOptionObj)
            }
            // A new adapter is installed instead of notifying the old one; goToNext always reads
            // answers from the current adapter.
            adapter = SurveyQuestionAdapter(question, optionsList, context!!, this)
            recycler.adapter = adapter

        } else {
            (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
            // After 2000 ms goToHome runs, and the safe cast makes this a no-op once the fragment
            // is detached.
            Handler().postDelayed({
                (context as? UpdateActivity)?.goToHome()
            }, 2000)
        }
    }

    private fun setupOrder(order: Int){
        // For example, order 3 with a count of 10 shows "3/10".
        mRootView!!.findViewById<TextView>(R.id.question_count).text = "${question.order}/${questionsCount}"
        // The first question never shows back; later questions show it only outside game mode.
        if(order == 1){
            view!!.findViewById<ImageView>(R.id.button_back).visibility =
                View.GONE
        }else{
            if(!is_game){
                view!!.findViewById<ImageView>(R.id.button_back).visibility =
                    View.VISIBLE
            }else{
                view!!.findViewById<ImageView>(R.id.button_back).visibility =
                    View.GONE
            }
        }
    }

    /**
     * For example, 10 dp at density 2.0 gives 20 px; toInt truncates any fraction.
     */
    fun convertDPtoPX(dip: Float): Int {
        val mr = resources.displayMetrics
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, mr)
        return px.toInt()
    }

    /**
     * A required question with an empty answer array only shows a toast and sends nothing; an
     * optional question sends even an empty array.
     */
    private fun goToNext(){
        val answers = adapter.getAnswers()
        if(question.required){
            if(answers.length() > 0){
                sendQuestions(answers)
            }else{
                (context as UpdateActivity).createToast(getString(R.string.answers_required))
            }
        }else{
            sendQuestions(answers)
        }
    }

    /**
     * Posts the current question id along with the answers array collected from the adapter.
     */
    private fun sendQuestions(answers: JSONArray){

        val url = gConApp.settings.SERVER_URL + "survey/" + survey_id
        val params = JSONObject()
        params.put("user_id", user_id)
        params.put("user_password", user_password)
        params.put("question_id", question.id)
        params.put("answers", answers)

        // The password is left out of the logged copy
        Log.e("survey", JSONObject(params.toString()).apply { remove("user_password") }.toString())

        val objectRequest = JsonObjectRequest(Request.Method.POST, url, params,
            Response.Listener { response ->
                (context as? UpdateActivity ?: return@Listener).hidePleaseWaitDialog()
                Log.e("Survey-Response", response.toString())
                // After the last question the reply is not parsed; SurveyActivity's back press is
                // triggered instead.
                if(question.last){
                    (context as SurveyActivity).onBackPressed()
                }else{
                    jsonParser(response)
                }
            },
            Response.ErrorListener {
                (context as? UpdateActivity ?: return@ErrorListener).hidePleaseWaitDialog()
                (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
            })
        gConApp.mInstance.requestQueue.add(objectRequest)
        (context as UpdateActivity).showPleaseWaitDialog()
    }

    /**
     * Posts the credentials and the current question id without answers, then parses the reply
     * like a forward step, so the question shown next is whatever the server returns.
     */
    private fun goToBack(){
        val url = gConApp.settings.SERVER_URL + "survey/" + survey_id
        val params = JSONObject()
        params.put("user_id", user_id)
        params.put("user_password", user_password)
        params.put("question_id", question.id)

        // The password is left out of the logged copy
        Log.e("survey", JSONObject(params.toString()).apply { remove("user_password") }.toString())

        val objectRequest = JsonObjectRequest(Request.Method.POST, url, params,
            Response.Listener { response ->
                (context as? UpdateActivity ?: return@Listener).hidePleaseWaitDialog()
                Log.e("Survey-Response", response.toString())
                jsonParser(response)
            },
            Response.ErrorListener {
                (context as? UpdateActivity ?: return@ErrorListener).hidePleaseWaitDialog()
                (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
            })
        gConApp.mInstance.requestQueue.add(objectRequest)
        (context as UpdateActivity).showPleaseWaitDialog()
    }

}
