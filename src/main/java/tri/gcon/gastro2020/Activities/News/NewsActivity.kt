/*
 * Fetches the server's news once, on creation, and shows it under a fixed title in the shared row
 * list.
 */
package tri.gcon.gastro2020.Activities.News

import android.os.Bundle
import android.view.View
import android.widget.TextView

import org.json.JSONObject

import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.Library.objects
import tri.gcon.gastro2020.Library.request
import tri.gcon.gastro2020.Library.showRows
import tri.gcon.gastro2020.R

/** The news the server holds, newest first; fetching them marks them read. */
class NewsActivity : UpdateActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_messages)
        val title = findViewById<TextView>(R.id.top_title)
        title.text = getString(R.string.title_news)
        title.visibility = View.VISIBLE
        request("news", JSONObject()) { response ->
            val rows = response.getJSONArray("news").objects().sortedByDescending { it.getInt("id") }
            // Rows have no tap action, because onClick keeps its empty default.
            findViewById<View>(android.R.id.content).showRows(rows.map { it.getString("title") to it.getString("text") })
        }
    }

    override fun onBackPressed() {
        // As on the other screens, clearing needUpdate means going back starts no new update.
        gConApp.needUpdate = false
        super.onBackPressed()
    }
}
