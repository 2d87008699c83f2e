/*
 * Gives the chat activity a subclass that passes it the fixed argument "support".
 */
package tri.gcon.gastro2020.Activities.SupportChat

import tri.gcon.gastro2020.Activities.ChatActivity

class OrganizerChat : ChatActivity("support")
