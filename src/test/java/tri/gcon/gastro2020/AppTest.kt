/*
 * Gives every UI test a fresh python server on a free local port, and the helpers for driving the
 * app under Robolectric. The server's output lines are collected into output, which the helpers
 * search for printed PINs and "kept" records. waitFor idles the main looper so that Volley answers
 * get delivered, and fails after 15 seconds showing the server's output. launch, newStart and
 * answerAfter imitate the system starting activities, a new process, and requests held back until
 * an action is done.
 */
package tri.gcon.gastro2020

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.ServerSocket
import java.util.Collections

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp

/** Runs the conference server replacement for each test and points the app at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: Process
    /**
     * Filled from the reader thread and read from the test thread, so readers lock it while
     * searching.
     */
    val output: MutableList<String> = Collections.synchronizedList(ArrayList())

    @Before
    fun startServer() {
        // Binds port 0 to get a free port from the system, then closes the socket at once so the
        // server can bind the same number.
        val port = ServerSocket(0).use { it.localPort }
        server = ProcessBuilder("python3", File(System.getProperty("stubs.dir"), "server.py").path, port.toString())
            .redirectErrorStream(true).start()
        Thread { server.inputStream.bufferedReader().forEachLine { output.add(it) } }.start()
        // Waits for the server's first printed line before pointing the app at it.
        waitFor { output.isNotEmpty() }
        gConApp.settings.SERVER_URL = "http://127.0.0.1:$port/"
        // Each test is a new start of the app, as a new process would be.
        gConApp.needUpdate = true
    }

    @After
    fun stopServer() {
        server.destroy()
        // Waits for the exit, so that this server is gone before the next test starts its own.
        server.waitFor()
    }

    /** Runs the main looper, where answers and task results arrive, until done holds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The failure message carries everything the server has printed so far.
            assertTrue("timed out " + output, System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Starts the activity as the system does and waits for the update that its resume runs. */
    fun <T : UpdateActivity> launch(type: Class<T>, intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        waitFor { !activity.updateDialog.isShowing }
        return activity
    }

    /** Holds the requests that act makes, then sends them and waits until the answer to path is handed on. */
    fun answerAfter(path: String, act: () -> Unit) {
        var answered = false
        val queue = gConApp.mInstance.requestQueue
        // Matches by url suffix, so any finished request whose url ends with path counts,
        // including one that finished with an error.
        queue.addRequestFinishedListener<Any> { if (it.url.endsWith(path)) answered = true }
        // While the queue is stopped, the requests that act adds wait, and start then sends them
        // all together.
        queue.stop()
        act()
        queue.start()
        waitFor { answered }
    }

    /** A new start of the app, as a new process runs it, served by this test's server. */
    fun newStart() {
        val url = gConApp.settings.SERVER_URL
        // Rerunning onCreate rebuilds the queue, the settings and the locale from storage. The new
        // AppSettings is then given back this test's server address.
        gConApp.mInstance.onCreate()
        gConApp.settings.SERVER_URL = url
        gConApp.needUpdate = true
    }

    /** The language stored as chosen, so that the first start asks for activation instead. */
    fun chooseEnglish() {
        PreferenceManager.getDefaultSharedPreferences(gConApp.mInstance).edit().putString("language", "en").commit()
    }

    /** The last PIN the server printed for the e-mail, once its line has been read. */
    fun pin(email: String): String {
        var line: String? = null
        waitFor {
            // Takes the newest matching line, so a later PIN for the same e-mail wins. The PIN is
            // the last space-separated word.
            line = synchronized(output) { output.lastOrNull { it.startsWith("PIN $email ") } }
            line != null
        }
        return line!!.substringAfterLast(" ")
    }

    /** Logs in through the activation dialogs as a person would, with the PIN the server printed. */
    fun logIn(activity: UpdateActivity, email: String = "jana@example.org") {
        activity.startActivation()
        val form = dialog()
        form.findViewById<EditText>(R.id.input).setText(email)
        form.findViewById<View>(R.id.next_button).performClick()
        // Waits until a new dialog, the PIN one, has replaced the e-mail form.
        waitFor { dialog() !== form }
        dialog().findViewById<EditText>(R.id.input).setText(pin(email))
        dialog().findViewById<View>(R.id.next_button).performClick()
        waitFor { gConApp.settings.user?.anonymouse == false }
    }

    fun kept(kind: String) = synchronized(output) { output.filter { it.startsWith("kept $kind ") } }

    /** Waits until the server has printed that it kept something of the kind containing text. */
    fun waitForKept(kind: String, text: String) = waitFor { kept(kind).any { it.contains(text) } }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The texts of a view and the views within it. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /** The texts of each row of the list under view, bound as the list would bind it. */
    fun rows(view: View): List<List<String>> {
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        val adapter = recycler.adapter ?: return listOf()
        return (0 until adapter.itemCount).map {
            // Creates a fresh holder for each position with that position's view type, so rows are
            // read without laying out the RecyclerView.
            val holder = adapter.createViewHolder(recycler, adapter.getItemViewType(it))
            adapter.bindViewHolder(holder, it)
            texts(holder.itemView)
        }
    }

    fun clickRow(view: View, index: Int) {
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        // Always uses view type 0, whatever the row's type.
        val holder = recycler.adapter!!.createViewHolder(recycler, 0)
        recycler.adapter!!.bindViewHolder(holder, index)
        holder.itemView.performClick()
    }

    /** Posts to the server as another client would. */
    fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(gConApp.settings.SERVER_URL + path).openConnection() as HttpURLConnection
        connection.doOutput = true
        // Writing a body makes HttpURLConnection send a POST, and the JSON goes out as UTF-8
        // bytes.
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.reader().readText())
    }

    /**
     * Only dialogs still showing count, and text must equal the whole text of one view.
     */
    fun shows(text: String) = ShadowDialog.getShownDialogs().any { it.isShowing && texts(it.window!!.decorView).contains(text) }
}
