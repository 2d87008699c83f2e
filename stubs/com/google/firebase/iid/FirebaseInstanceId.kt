// Stand-in for Firebase instance id (a Google push service; no credentials here). Asking for the
// token always fails, since no push service exists on this machine.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface InstanceIdResult {
    val token: String
}

class FirebaseInstanceId private constructor() {
    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forException(IllegalStateException("No push service"))

    companion object {
        // Each call makes a new object here; Firebase returns one shared instance.
        @JvmStatic
        fun getInstance() = FirebaseInstanceId()
    }
}
