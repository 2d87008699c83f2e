/*
 * Opens the shared chat screen on the server's questions messages.
 */
package tri.gcon.gastro2020.Activities.LiveQuestions

import tri.gcon.gastro2020.Activities.ChatActivity

class LiveQuestionsActivity : ChatActivity("questions")
