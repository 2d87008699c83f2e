/*
 * Drives the networking activity under Robolectric after logging in, covering the way between the
 * conversation list, the participant list and single conversations, sending and receiving
 * messages, and replies that reach a conversation screen already closed. Every check reads the
 * fragment in fragmentBox and waits on its rows, because loads finish asynchronously. The @Before
 * method must run first, since it logs in and leaves the Home activity that every Intent here is
 * built from.
 */
package tri.gcon.gastro2020

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

import tri.gcon.gastro2020.Activities.Home
import tri.gcon.gastro2020.Activities.Networking
import tri.gcon.gastro2020.Fragments.Networking.Messages
import tri.gcon.gastro2020.Fragments.Networking.ParticipantsNetworking
import tri.gcon.gastro2020.Library.MessagingService
import tri.gcon.gastro2020.Library.gConApp
import com.google.firebase.messaging.RemoteMessage

class NetworkingTest : AppTest() {
    /**
     * Set before each test and used as the context of every Intent the tests build.
     */
    lateinit var home: Home

    @Before
    fun logInAsJana() {
        chooseEnglish()
        home = launch(Home::class.java)
        logIn(home)
    }

    /**
     * Every list these tests read lives in this container, whichever fragment fills it.
     */
    fun screen(networking: Networking): View = networking.findViewById(R.id.fragmentBox)

    /** The conversation with Peter, opened as from Home, with no update of its own. */
    fun conversation(): ActivityController<Networking> {
        gConApp.needUpdate = false
        // setup() takes the activity through create, start and resume. Callers close it with
        // pause, stop and destroy to leave the screen while a request is still open.
        return Robolectric.buildActivity(Networking::class.java,
            Intent(home, Networking::class.java).putExtra("start", "message").putExtra("participant_id", 2)).setup()
    }

    @Test
    fun conversationsParticipantsAndBack() {
        val networking = launch(Networking::class.java)
        // The logged-in user starts with no conversations, so once the title shows, the list must
        // be empty.
        waitFor { screen(networking).findViewById<TextView>(R.id.top_title).visibility == View.VISIBLE }
        assertEquals(listOf<List<String>>(), rows(screen(networking)))
        // Clicking the title opens the participant list, three rows here, with participant 2 at
        // index 1.
        screen(networking).findViewById<View>(R.id.top_title).performClick()
        waitFor { rows(screen(networking)).size == 3 }
        assertEquals("Peter Brown", rows(screen(networking))[1][0])
        clickRow(screen(networking), 1)
        // The opened conversation shows one row, and a sent message adds a second row whose column
        // 1 holds the text.
        waitFor { rows(screen(networking)).size == 1 }
        val messages = networking.supportFragmentManager.findFragmentById(R.id.fragmentBox) as Messages
        messages.view!!.findViewById<EditText>(R.id.message_text).setText("Hello")
        messages.view!!.findViewById<View>(R.id.send).performClick()
        waitFor { rows(screen(networking)).size == 2 }
        assertEquals("Hello", rows(screen(networking))[1][1])

        // Back goes from the conversation to the participants and then to the conversations, which
        // now list the new one with its last message. A third back finishes the activity.
        networking.onBackPressed()
        waitFor { networking.supportFragmentManager.findFragmentById(R.id.fragmentBox) is ParticipantsNetworking }
        networking.onBackPressed()
        waitFor { rows(screen(networking)) == listOf(listOf("Peter Brown", "Hello")) }
        networking.onBackPressed()
        assertTrue(networking.isFinishing)

        // The "start" extra picks the first fragment. "participants" opens the participant list
        // directly, where row 2 is a participant shown as passive.
        val participants = launch(Networking::class.java, Intent(home, Networking::class.java).putExtra("start", "participants"))
        waitFor { rows(screen(participants)).size == 4 }
        clickRow(screen(participants), 2)
        waitFor { rows(screen(participants)).size == 2 }
        assertEquals(listOf("Eva Svobodova", "passive"), rows(screen(participants))[0])
        participants.onBackPressed()
        waitFor { rows(screen(participants)).size == 4 }
    }

    @Test
    fun messagesBetweenParticipants() {
        val withEva = launch(Networking::class.java,
            Intent(home, Networking::class.java).putExtra("start", "message").putExtra("participant_id", 3))
        waitFor { rows(screen(withEva)).isNotEmpty() }
        // Participant 3 has networking off, so typing is hidden and the notice explaining it is
        // shown.
        assertEquals(View.GONE, screen(withEva).findViewById<View>(R.id.type_box).visibility)
        assertTrue(shows(home.getString(R.string.participant_havent_networking)))

        val withPeter = launch(Networking::class.java,
            Intent(home, Networking::class.java).putExtra("start", "message").putExtra("participant_id", 2))
        waitFor { rows(screen(withPeter)).isNotEmpty() }
        assertEquals(View.VISIBLE, screen(withPeter).findViewById<View>(R.id.type_box).visibility)

        // Peter writes from his own device, and the push service tells this one.
        post("login", JSONObject().put("email", "peter@example.org"))
        // The second login returns the id and hash that the message request sends as user_id and
        // user_password. receiver_id 1 addresses the logged-in user, as the row checked below
        // shows.
        val peter = post("login", JSONObject().put("email", "peter@example.org").put("password", pin("peter@example.org")))
        post("networking/message", JSONObject().put("user_id", peter.getInt("id")).put("user_password", peter.getString("hash"))
            .put("receiver_id", 1).put("text", "Hi Jana"))
        // The push carries an empty data map, so the conversation opened last has to be the
        // current activity for the refresh to show there.
        assertEquals(withPeter, gConApp.currentActivity)
        Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf()))
        waitFor { rows(screen(withPeter)).size == 2 }
        assertEquals("Hi Jana", rows(screen(withPeter))[1][1])
    }

    @Test
    fun answersToAConversationAlreadyLeft() {
        // The first load, a sent message and the refresh after a push each answer a closed screen.
        answerAfter("networking/messages") { conversation().pause().stop().destroy() }
        val sending = conversation()
        // The first load must finish before the send is held back, or the held answer would be the
        // load's.
        waitFor { rows(screen(sending.get())).isNotEmpty() }
        answerAfter("networking/message") {
            sending.get().findViewById<EditText>(R.id.message_text).setText("Bye")
            sending.get().findViewById<View>(R.id.send).performClick()
            sending.pause().stop().destroy()
        }
        val pushed = conversation()
        waitFor { rows(screen(pushed.get())).isNotEmpty() }
        answerAfter("networking/messages") {
            Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf()))
            pushed.pause().stop().destroy()
        }
    }
}
