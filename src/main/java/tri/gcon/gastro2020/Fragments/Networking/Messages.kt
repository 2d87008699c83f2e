/*
 * Shows one networking conversation with the participant whose id arrives in the fragment
 * arguments, and lets the user send messages to them. Each resume reloads the whole thread with
 * getDataFromServer, which rebuilds messagesList as a participant header followed by every message
 * and sets up the typing box. Sending posts the text and, on success, calls updateMessages, which
 * asks only for messages after the newest one already in the list and appends them. All three
 * requests go through the app-wide Volley queue, show a wait dialog while pending, and ask the
 * hosting Networking activity to hide it when the answer comes.
 */
package tri.gcon.gastro2020.Fragments.Networking

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject
import tri.gcon.gastro2020.Activities.Networking
import tri.gcon.gastro2020.Library.EqualSpacingItemDecoration
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.Objects.NetworkingMessage
import tri.gcon.gastro2020.R

class Messages : Fragment() {
    /**
     * Kept across view re-creation so onCreateView inflates and wires the list only once per
     * fragment instance.
     */
    var mRootView: View? = null
    lateinit var recycler: RecyclerView
    /**
     * The one list the adapter renders; both loaders write into it, and the full reload clears it
     * before refilling.
     */
    var messagesList: MutableList<NetworkingMessage> =
        ArrayList()
    /**
     * Compared with each message's id_sender to tell received messages from sent ones, and sent
     * with every request as the other party.
     */
    var receiverId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the arguments and the receiver_id key must be present, or this throws before any
        // view exists.
        receiverId = arguments!!.getString("receiver_id")!!
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to the screen always rebuilds the thread from
        // scratch.
        getDataFromServer()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_messages, container, false)
            recycler =
                mRootView!!.findViewById(R.id.recycler)
            // The spacing is 10 dp converted through the host activity, so this fragment must be
            // hosted by Networking.
            recycler.addItemDecoration(
                EqualSpacingItemDecoration(
                    (context as Networking).convertDPtoPX(10f)
                )
            )
            recycler.layoutManager = LinearLayoutManager(context)
            recycler.adapter = MessagesAdapter(messagesList, context!!)
            // The typing box stays hidden until the server's answer says whether both sides allow
            // networking.
            mRootView!!.findViewById<LinearLayout>(R.id.type_box).visibility = View.GONE
        }
        return mRootView
    }

    /**
     * Called on each full reload; setOnClickListener replaces any earlier listener, so clicks
     * never send twice.
     */
    private fun setupButtons(myNetworking: Boolean, clientNetworking: Boolean) {
        mRootView!!.findViewById<LinearLayout>(R.id.type_box).visibility = View.VISIBLE
        mRootView!!.findViewById<ImageView>(R.id.send)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val message =
                        mRootView!!.findViewById<EditText>(R.id.message_text)
                    // Only empty text is ignored, so text made only of spaces is still sent.
                    if (message.text.toString().length > 0)
                        sendMessage(message.text.toString())
                }
            })
        // If either side has networking off, the box is hidden again with a toast for each side
        // that lacks it, so both toasts can appear.
        if (!myNetworking) {
            (activity as Networking).createToast(getString(R.string.you_havent_networking))
            mRootView!!.findViewById<LinearLayout>(R.id.type_box).visibility =
                View.GONE
        }
        if (!clientNetworking) {
            (activity as Networking).createToast(getString(R.string.participant_havent_networking))
            mRootView!!.findViewById<LinearLayout>(R.id.type_box).visibility =
                View.GONE
        }
    }

    private fun sendMessage(message: String) {
        val url = gConApp.settings.SERVER_URL + "networking/message"
        val jsonObject = JSONObject()
        // The user must be logged in, since the id and password are read with non-null assertions
        // and sent in the body.
        jsonObject.put("user_id", gConApp.settings.user!!.id)
        jsonObject.put("user_password", gConApp.settings.user!!.password)
        jsonObject.put("receiver_id", receiverId)
        jsonObject.put("text", message)
        val jsonObjectRequest: JsonObjectRequest =
            JsonObjectRequest(Request.Method.POST, url, jsonObject, Response.Listener { response ->
                // A screen left before the answer takes no more of it.
                (context as? Networking ?: return@Listener).hidePleaseWaitDialog()
                Log.e("Response", response.toString())
                // The input is cleared only after the server accepts the message, so a failed send
                // leaves the text for another try.
                mRootView!!.findViewById<EditText>(R.id.message_text).setText("")
                // Instead of adding the sent text locally, the thread is refreshed from the server
                // so the new message carries its server id and time.
                updateMessages()
            }, Response.ErrorListener { error ->
                (context as? Networking ?: return@ErrorListener).hidePleaseWaitDialog()
                (context as Networking).createToast(getString(R.string.check_internet_connection))
            })
        // Volley delivers responses on the main thread, so showing the dialog after queueing still
        // comes before any listener hides it.
        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        (context as Networking).showPleaseWaitDialog()
    }

    fun updateMessages() {
        val url = gConApp.settings.SERVER_URL + "networking/messages"
        val jsonObject = JSONObject()
        jsonObject.put("user_id", gConApp.settings.user!!.id)
        jsonObject.put("user_password", gConApp.settings.user!!.password)
        jsonObject.put("receiver_id", receiverId)
        // Only fetch messages newer than the last one already shown
        val lastMessage = messagesList.lastOrNull { it.type != NetworkingMessage.PARTICIPANT }
        // With nothing but the header in the list, no id is sent. For example, with the header and
        // messages 41 and 42, id 42 is sent and only later messages are expected back.
        if (lastMessage != null)
            jsonObject.put("id", lastMessage.id)
        val jsonObjectRequest: JsonObjectRequest =
            JsonObjectRequest(Request.Method.POST, url, jsonObject, Response.Listener { response ->
                if (context == null) return@Listener
                //Printing the response
                Log.e("Response", response.toString())
                // A denied answer appends a notice entry rather than clearing the list, so the
                // messages already shown stay above it.
                if(response.getBoolean("access")){
                    val jsonArray = response.getJSONArray("messages")
                //Iterating through the json array
                for (i in 0 until jsonArray.length()) {
                    val jsonobject =
                        jsonArray.getJSONObject(i)


                    val userId = jsonobject.getString("id_sender")

                    val messageObject = NetworkingMessage()
                    // A message counts as incoming only when it came from the other party; every
                    // other sender is shown as the user's own.
                    if (userId == receiverId)
                        messageObject.type = NetworkingMessage.INCOME
                    else
                        messageObject.type = NetworkingMessage.OUTCOME

                    messageObject.text = jsonobject.getString("text")

                    messageObject.time = jsonobject.getString("time")
                    messageObject.id = jsonobject.getInt("id")

                    // Appended after the existing items, so new messages land at the bottom in
                    // server order.
                    messagesList.add(messageObject)
                }
                }else{
                    val messageObject = NetworkingMessage()
                    messageObject.type = NetworkingMessage.MESSAGE
                    messageObject.text = getString(R.string.check_internet_connection)
                    messagesList.add(messageObject)
                }
                (context as Networking).hidePleaseWaitDialog()
                (recycler.adapter as MessagesAdapter).notifyDataSetChanged()
                if(messagesList.size>0)
                    // Scrolls to the newest item so the latest message stays in view.
                    recycler.scrollToPosition(messagesList.size - 1)
            }, Response.ErrorListener { error -> (context as? Networking)?.hidePleaseWaitDialog() })
        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        (context as Networking).showPleaseWaitDialog()
    }

    private fun getDataFromServer() {
        val url = gConApp.settings.SERVER_URL + "networking/messages"
        val jsonObject = JSONObject()
        jsonObject.put("user_id", gConApp.settings.user!!.id)
        jsonObject.put("user_password", gConApp.settings.user!!.password)
        jsonObject.put("receiver_id", receiverId)
        val jsonObjectRequest: JsonObjectRequest =
            JsonObjectRequest(Request.Method.POST, url, jsonObject, Response.Listener { response ->
                if (context == null) return@Listener
                //Printing the response
                Log.e("Response", response.toString())
                if(response.getBoolean("access")){

                    // Clearing here drops everything, including an earlier notice, so a reload
                    // never duplicates messages already shown.
                    messagesList.clear()

                    // The user's own networking flag sits at the top level of the answer, while
                    // the other participant's flag is inside the participant object.
                    val networking = response.getBoolean("networking")
                    val jsonObjectData = response.getJSONObject("participant")
                val participant = NetworkingMessage()
                participant.type = NetworkingMessage.PARTICIPANT

                participant.firstname = jsonObjectData.getString("firstname")

                participant.participation = jsonObjectData.getString("participation")


                participant.surname = jsonObjectData.getString("surname")

                participant.company = jsonObjectData.getString("company")

                participant.country = jsonObjectData.getString("country")

                participant.id = jsonObjectData.getInt("id")

                // The participant header is always the first item after a successful reload, and
                // updateMessages skips it when looking for the last message id.
                messagesList.add(participant)

                // Called before the messages are parsed, so the typing box state is set even if a
                // message entry fails to parse.
                setupButtons(networking, jsonObjectData.getBoolean("networking"))

                    val jsonArray = response.getJSONArray("messages")
                //Iterating through the json array
                for (i in 0 until jsonArray.length()) {
                    val jsonobject =
                        jsonArray.getJSONObject(i)


                    val userId = jsonobject.getString("id_sender")

                    val messageObject = NetworkingMessage()
                    // Same classification as in updateMessages: only the other party's id makes a
                    // message incoming.
                    if (userId == receiverId)
                        messageObject.type = NetworkingMessage.INCOME
                    else
                        messageObject.type = NetworkingMessage.OUTCOME

                    messageObject.text = jsonobject.getString("text")

                    messageObject.time = jsonobject.getString("time")

                    messageObject.id = jsonobject.getInt("id")

                    messagesList.add(messageObject)
                }
                }else{
                    val messageObject = NetworkingMessage()
                    messageObject.type = NetworkingMessage.MESSAGE
                    messageObject.text = getString(R.string.check_internet_connection)
                    messagesList.add(messageObject)
                }
                (context as Networking).hidePleaseWaitDialog()
                // A fresh adapter is attached on each full reload, though it wraps the same
                // messagesList as the one made in onCreateView.
                recycler.adapter = MessagesAdapter(messagesList, context!!)
                (recycler.adapter as MessagesAdapter).notifyDataSetChanged()
                if(messagesList.size>0)
                    // The list always holds at least the header or the notice here, so this scroll
                    // runs after every reload.
                    recycler.scrollToPosition(messagesList.size - 1)
            }, Response.ErrorListener { error ->
                (context as? Networking ?: return@ErrorListener).hidePleaseWaitDialog()
                (context as Networking).createToast(getString(R.string.check_internet_connection))
            })
        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        (context as Networking).showPleaseWaitDialog()
    }

}
