/*
 * Reacts to any pushed message by reloading messages when the current activity is Networking;
 * otherwise it does nothing.
 */
package tri.gcon.gastro2020.Library

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import tri.gcon.gastro2020.Activities.Networking

/** A pushed networking message refreshes the open conversation. */
class MessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val activity = gConApp.currentActivity
        if (activity is Networking) {
            // onMessageReceived runs off the main thread, so the reload is posted to the UI
            // thread.
            activity.runOnUiThread { activity.downloadMessages() }
        }
    }
}
