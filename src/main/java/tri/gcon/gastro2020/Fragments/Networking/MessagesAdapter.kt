/*
 * Binds NetworkingMessage items to list_row views. Each message's type decides its alignment, its
 * background and which fields fill the two texts.
 */
package tri.gcon.gastro2020.Fragments.Networking

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tri.gcon.gastro2020.Library.RowAdapter
import tri.gcon.gastro2020.Objects.NetworkingMessage
import tri.gcon.gastro2020.R

/** The participant's header, then the messages: incoming on the left, outgoing on the right. */
class MessagesAdapter(private val list: List<NetworkingMessage>, private val context: Context) :
    RecyclerView.Adapter<RowAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowAdapter.Holder(LayoutInflater.from(context).inflate(R.layout.list_row, parent, false))

    /**
     * The header counts only if the list holds a PARTICIPANT item; the adapter adds none of its
     * own.
     */
    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RowAdapter.Holder, position: Int) {
        val message = list[position]
        val title = holder.itemView.findViewById<TextView>(R.id.title)
        val text = holder.itemView.findViewById<TextView>(R.id.text)
        // Only OUTCOME is aligned to the end; INCOME and PARTICIPANT start at the left.
        title.gravity = if (message.type == NetworkingMessage.OUTCOME) Gravity.END else Gravity.START
        text.gravity = title.gravity
        // Incoming and outgoing colors go to the two message types, and any other type, such as
        // the participant header, gets the dialog background.
        holder.itemView.setBackgroundColor(context.getColor(when (message.type) {
            NetworkingMessage.INCOME -> R.color.incoming
            NetworkingMessage.OUTCOME -> R.color.outgoing
            else -> R.color.dialog_background
        }))
        // The PARTICIPANT item shows the name over company and country instead of time and text.
        if (message.type == NetworkingMessage.PARTICIPANT) {
            title.text = "${message.firstname} ${message.surname}"
            text.text = "${message.company}, ${message.country}"
        } else {
            title.text = message.time
            text.text = message.text
        }
    }
}
