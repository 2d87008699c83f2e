/*
 * Shared network and list helpers. request posts through Volley with the user's credentials and
 * routes the answer. popFragmentOrLeave handles back on fragment screens. showRows, RowAdapter and
 * RowsFragment give every list screen the same title-over-text rows. RowsFragment calls load on
 * each resume, so subclasses fetch or query their data there.
 */
package tri.gcon.gastro2020.Library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONArray
import org.json.JSONObject

import tri.gcon.gastro2020.R

/**
 * Posts body with the stored user's credentials to the server, behind the wait dialog. The answer
 * goes to onResponse; a network error or a refusal ("access" false) shows check_internet_connection.
 */
fun UpdateActivity.request(path: String, body: JSONObject, onResponse: (JSONObject) -> Unit) {
    // With no stored user, JSONObject.put with null removes the key, so the body then carries no
    // credentials.
    body.put("user_id", gConApp.settings.user?.id)
    body.put("user_password", gConApp.settings.user?.password)
    val set = JsonObjectRequest(Request.Method.POST, gConApp.settings.SERVER_URL + path, body, Response.Listener { response ->
        hidePleaseWaitDialog()
        // Every answer must hold access, because getBoolean throws JSONException when it is
        // missing.
        if (response.getBoolean("access"))
            onResponse(response)
        else
            createToast(getString(R.string.check_internet_connection))
    }, Response.ErrorListener {
        hidePleaseWaitDialog()
        createToast(getString(R.string.check_internet_connection))
    })
    // Volley delivers the answer on the main thread after this call returns, so the dialog is
    // shown before either listener hides it.
    gConApp.mInstance.requestQueue.add(set)
    showPleaseWaitDialog()
}

/** Back shows the fragment before this one; with none, it leaves the screen without a new update. */
fun UpdateActivity.popFragmentOrLeave(leave: () -> Unit) {
    // Back stack entries are the detail fragments opened with addToBackStack.
    if (supportFragmentManager.backStackEntryCount > 0) {
        supportFragmentManager.popBackStack()
    } else {
        gConApp.needUpdate = false
        leave()
    }
}

/** The objects of a JSON array, in order. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** A list of rows, each a title over a text, in the list_row layout. */
class RowAdapter(private val rows: List<Pair<String, String>>, private val onClick: (Int) -> Unit) :
    RecyclerView.Adapter<RowAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_row, parent, false))

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.title).text = rows[position].first
        holder.itemView.findViewById<TextView>(R.id.text).text = rows[position].second
        // position is captured at bind time; the rows never change, so it stays correct.
        holder.itemView.setOnClickListener { onClick(position) }
    }
}

/** Lists rows in the recycler of a fragment_messages layout; a tap on a row calls onClick. */
fun View.showRows(rows: List<Pair<String, String>>, onClick: (Int) -> Unit = {}) {
    val recycler = findViewById<RecyclerView>(R.id.recycler)
    // The layout manager and adapter are replaced on every call, so each load redraws the whole
    // list.
    recycler.layoutManager = LinearLayoutManager(context)
    recycler.adapter = RowAdapter(rows, onClick)
}

/** A list in the fragment_messages layout, filled by load() each time it shows. */
open class RowsFragment : Fragment() {
    lateinit var root: View
    /**
     * Cast on each access, so it is valid only while the fragment is attached to an
     * UpdateActivity.
     */
    val host get() = activity as UpdateActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // root is set here and used by load, which runs only from onResume, after the view exists.
        root = inflater.inflate(R.layout.fragment_messages, container, false)
        return root
    }

    override fun onResume() {
        super.onResume()
        // Loading on every resume refreshes the list when returning from a back-stack fragment or
        // another screen.
        load()
    }

    open fun load() {}
}
