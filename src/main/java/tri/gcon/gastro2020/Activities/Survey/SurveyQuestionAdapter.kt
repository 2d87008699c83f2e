/*
 * Shows one survey question in a RecyclerView: position 0 is the question text, and each later
 * position is an option from the list. Checkbox changes update each OptionObj and the answer count
 * in SurveyFragment, which also holds the limit. getAnswers then reads the options back into a
 * JSON array. QuestionObj and OptionObj hold the parsed question and option fields.
 */
package tri.gcon.gastro2020.Activities.Survey

import android.content.Context
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.json.JSONArray

class QuestionObj {
    var id = ""
    var type = ""
    var required = false
    var image = false
    var last = false
    var description = ""
    var name = ""
    var maximum = 0
    var order = 0
}

class OptionObj {
    var id = ""
    var name = ""
    var checked = false
    /** "option" or "input" */
    var type = ""
}

/** The question, then its options to check (up to its maximum) or a field for a text answer. */
class SurveyQuestionAdapter(
    private val question: QuestionObj,
    private val options: List<OptionObj>,
    private val context: Context,
    private val fragment: SurveyFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class Holder(view: TextView) : RecyclerView.ViewHolder(view)

    private var input: EditText? = null

    /**
     * One extra item for the question header at position 0.
     */
    override fun getItemCount() = options.size + 1

    /**
     * View types: 0 for the header, 2 for an input option and 1 for any other option; positions
     * after 0 map to options shifted by one.
     */
    override fun getItemViewType(position: Int) = if (position == 0) 0 else if (options[position - 1].type == "input") 2 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        Holder(when (viewType) {
            0 -> TextView(context)
            1 -> CheckBox(context)
            else -> EditText(context)
        })

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            (holder.itemView as TextView).text = question.name + "\n" + question.description
            return
        }
        val option = options[position - 1]
        if (option.type == "input") {
            // The bound field is kept so getAnswers can read what was typed.
            input = holder.itemView as EditText
            input!!.setText(option.name)
            return
        }
        val box = holder.itemView as CheckBox
        // Removing the listener before setting isChecked keeps a recycled box's old listener from
        // firing and changing the count.
        box.setOnCheckedChangeListener(null)
        box.text = option.name
        box.isChecked = option.checked
        box.setOnCheckedChangeListener { _, checked ->
            if (checked && fragment.currentAnswersCount >= fragment.maximumAnswers) {
                box.isChecked = false
            } else if (checked != option.checked) {
                option.checked = checked
                fragment.currentAnswersCount += if (checked) 1 else -1
            }
        }
    }

    /** The checked options' ids, or the text answer when one is written. */
    fun getAnswers(): JSONArray {
        val answers = JSONArray()
        options.forEach { option ->
            if (option.type == "input") {
                // If no field was ever bound, the option's name is used as the answer.
                val text = input?.text?.toString() ?: option.name
                if (text.isNotEmpty()) answers.put(text)
            } else if (option.checked) {
                answers.put(option.id)
            }
        }
        return answers
    }
}
