/*
 * Shared helpers for presentation screens: time arithmetic for a presentation's end, and a rating
 * dialog that posts through the activity's request.
 */
package tri.gcon.gastro2020.Fragments

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONObject

import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.request
import tri.gcon.gastro2020.R
import tri.gcon.gastro2020.UI.extrasButton

/** The end of a presentation: its start ("HH:mm") plus its length in minutes, as HH:mm. */
fun calculateTime(start: String, minutes: Int): String {
    // Only hours and minutes are parsed, so the result wraps past midnight: "23:30" plus 45 gives
    // "00:15".
    val format = SimpleDateFormat("HH:mm")
    val calendar = Calendar.getInstance()
    // A start that is not in HH:mm form makes parse throw ParseException.
    calendar.time = format.parse(start)!!
    calendar.add(Calendar.MINUTE, minutes)
    return format.format(calendar.time)
}

/** Asks for a rating from 1 to 5 and posts it for the presentation. */
fun openRatingDialog(context: Context, activity: UpdateActivity, presentationId: Int) {
    val dialog = Dialog(context)
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_extras, null)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(view)
    dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
    dialog.findViewById<TextView>(R.id.title).text = context.getString(R.string.button_rating)
    for (rating in 1..5) {
        // Button n shows n stars and posts rating n.
        dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(context, "★".repeat(rating), View.OnClickListener {
            // The dialog closes only when the server accepts; on an error or a refusal it stays
            // open behind the toast.
            activity.request("rating", JSONObject().put("presentation_id", presentationId).put("rating", rating)) { dialog.dismiss() }
        }, rating == 5))
    }
    dialog.show()
}
