/*
 * Sets up the state shared by the whole process when the app starts: Realm, one Volley request
 * queue, the stored settings and the locale saved under "language", then a handler that restarts
 * Home after any uncaught exception. The companion fields are read by every screen. mInstance and
 * settings are lateinit, so nothing may read them before onCreate has run.
 */
package tri.gcon.gastro2020.Library

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Process
import android.preference.PreferenceManager
import android.util.Log

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import io.realm.Realm

import java.util.Locale

import tri.gcon.gastro2020.Activities.Home

class gConApp : Application() {

    lateinit var requestQueue: RequestQueue

    override fun onCreate() {
        super.onCreate()
        mInstance = this
        Realm.init(this)
        requestQueue = Volley.newRequestQueue(this)
        settings = AppSettings(this)
        // The locale is built from the stored language code, such as cs. The default applies when
        // nothing is stored, and a stored null makes the !! throw.
        UpdateActivity.dLocale = Locale(PreferenceManager.getDefaultSharedPreferences(this).getString("language", "")!!)

        // A crash starts Home anew, which reports the stack trace to the server.
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            Log.e("uncaughtException", Log.getStackTraceString(e))
            val intent = Intent(this, Home::class.java)
            intent.putExtra("uncaughtException", Log.getStackTraceString(e))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            // The process ends right after startActivity, so the intent's extra is all that
            // carries the trace on to the next start.
            Process.killProcess(Process.myPid())
        }
    }

    companion object {
        lateinit var mInstance: gConApp

        lateinit var settings: AppSettings

        var needUpdate = true

        var token: String? = null

        var currentActivity: Activity? = null
    }
}
