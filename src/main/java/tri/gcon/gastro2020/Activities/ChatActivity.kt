/*
 * Shows a message thread kept on the server and posts new messages to it; subclasses only choose
 * the server path. onCreate sets up the title and the send box, then calls load with an empty
 * body. Sending calls load again with the text added, so the reply to each post is drawn the same
 * way as the first list.
 */
package tri.gcon.gastro2020.Activities

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import org.json.JSONObject

import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.Library.objects
import tri.gcon.gastro2020.Library.request
import tri.gcon.gastro2020.Library.showRows
import tri.gcon.gastro2020.R

/**
 * The messages the server keeps at path for the presentation given as presentation_id (or for
 * the user, without one), and a field to post one.
 */
open class ChatActivity(private val path: String) : UpdateActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_messages)
        val title = findViewById<TextView>(R.id.top_title)
        // Without a presentation_name extra, the title falls back to the support chat string.
        title.text = intent.getStringExtra("presentation_name") ?: getString(R.string.support_chat)
        title.visibility = View.VISIBLE
        findViewById<View>(R.id.type_box).visibility = View.VISIBLE
        findViewById<View>(R.id.send).setOnClickListener {
            val text = findViewById<EditText>(R.id.message_text)
            if (text.text.isNotEmpty()) {
                // Posting and refreshing share one request, and the reply to a body with text is
                // drawn as the new list.
                load(JSONObject().put("text", text.text.toString()))
                text.setText("")
            }
        }
        load(JSONObject())
    }

    private fun load(body: JSONObject) {
        // A missing presentation_id extra is sent as 0.
        body.put("presentation_id", intent.getIntExtra("presentation_id", 0))
        request(path, body) { response ->
            findViewById<View>(android.R.id.content).showRows(response.getJSONArray("messages").objects().map {
                it.getString("time") to it.getString("text")
            })
        }
    }

    override fun onBackPressed() {
        // Cleared before leaving, as popFragmentOrLeave does, so going back starts no new update.
        gConApp.needUpdate = false
        super.onBackPressed()
    }
}
