package tri.gcon.gastro2020

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File
import java.net.ServerSocket
import java.util.Collections

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import tri.gcon.gastro2020.Library.gConApp

/** Runs the conference server replacement for each test and points the app at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: Process
    val output: MutableList<String> = Collections.synchronizedList(ArrayList())

    @Before
    fun startServer() {
        val port = ServerSocket(0).use { it.localPort }
        server = ProcessBuilder("python3", File(System.getProperty("stubs.dir"), "server.py").path, port.toString())
            .redirectErrorStream(true).start()
        Thread { server.inputStream.bufferedReader().forEachLine { output.add(it) } }.start()
        waitFor { output.isNotEmpty() }
        gConApp.settings.SERVER_URL = "http://127.0.0.1:$port/"
    }

    @After
    fun stopServer() {
        server.destroy()
        server.waitFor()
    }

    /** Runs the main looper, where answers and task results arrive, until done holds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    fun kept(kind: String) = synchronized(output) { output.filter { it.startsWith("kept $kind ") } }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The texts of a view and the views within it. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    fun shows(text: String) = ShadowDialog.getShownDialogs().any { it.isShowing && texts(it.window!!.decorView).contains(text) }
}
