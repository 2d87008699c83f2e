/*
 * Opens the shared chat screen on the server's discussion messages.
 */
package tri.gcon.gastro2020.Activities.Discussion

import tri.gcon.gastro2020.Activities.ChatActivity

class DiscussionActivity : ChatActivity("discussion")
