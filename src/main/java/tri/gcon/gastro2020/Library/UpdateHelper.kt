/*
 * Runs the blocking steps of the data update: registering an anonymous user, replacing the stored
 * event data, and writing HTML pages to files. post waits on a Volley future whose answer is
 * delivered on the main thread, so these methods must not be called there. anonymouseRegistration
 * sets the user that credentials reads. CheckUpdate stores the HtmlObject records that
 * checkHtmlUpdate then fetches.
 */
package tri.gcon.gastro2020.Library

import android.content.Context
import android.util.Log

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject

import java.io.File
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

import tri.gcon.gastro2020.Objects.Day
import tri.gcon.gastro2020.Objects.Hall
import tri.gcon.gastro2020.Objects.HtmlObject
import tri.gcon.gastro2020.Objects.Participant
import tri.gcon.gastro2020.Objects.Presentation
import tri.gcon.gastro2020.Objects.Session
import tri.gcon.gastro2020.Objects.Tag
import tri.gcon.gastro2020.Objects.User

/** The update's steps; each runs on the update task's background thread and waits for its answer. */
object UpdateHelper {

    private fun post(path: String, body: JSONObject): JSONObject? {
        val future = RequestFuture.newFuture<JSONObject>()
        // The future serves as both the listener and the error listener, so get either returns the
        // answer or throws.
        gConApp.mInstance.requestQueue.add(JsonObjectRequest(Request.Method.POST, gConApp.settings.SERVER_URL + path, body, future, future))
        return try {
            // Any failure, including a timeout after 30 seconds, is logged and gives null, which
            // each caller treats as a failed step.
            future.get(30, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.e("Update", path + ": " + e)
            null
        }
    }

    private fun credentials(): JSONObject {
        val body = JSONObject()
        // Throws if no user is set, so anonymouseRegistration must succeed first.
        body.put("user_id", gConApp.settings.user!!.id)
        body.put("user_password", gConApp.settings.user!!.password)
        return body
    }

    /** Registers a new anonymous user when none is stored; true when a user is stored. */
    fun anonymouseRegistration(context: Context): Boolean {
        val db = Realm.getDefaultInstance()
        var user = db.where(User::class.java).findFirst()
        if (user == null) {
            val body = JSONObject()
            body.put("token", gConApp.token)
            // Without an answer, nothing is stored and false is returned.
            val response = post("registration", body) ?: return false
            user = User()
            user.id = response.getInt("id")
            user.password = response.getString("password")
            user.anonymouse = true
            db.beginTransaction()
            db.insertOrUpdate(user)
            db.commitTransaction()
        }
        // The shared user is set on both paths, so later requests carry its credentials.
        gConApp.settings.user = user
        return true
    }

    /** Replaces the stored event data with the server's. */
    fun CheckUpdate(context: Context) {
        // If the request fails, the stored data is left as it was.
        val response = post("update", credentials()) ?: return
        val db = Realm.getDefaultInstance()
        // Deletes and inserts share one transaction, so the stored data changes only when the
        // transaction commits.
        db.beginTransaction()
        for (type in listOf(Day::class.java, Hall::class.java, Session::class.java, Tag::class.java,
                Participant::class.java, Presentation::class.java, HtmlObject::class.java)) {
            db.delete(type)
        }
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        // Dates are parsed here with the yyyy-MM-dd pattern, because read copies only values that
        // already match a field's type.
        read(db, response.getJSONArray("days"), Day::class.java) { day, json -> day.date = dateFormat.parse(json.getString("date")) }
        read(db, response.getJSONArray("halls"), Hall::class.java)
        // Sessions are read after days, and presentations after sessions, tags and participants,
        // so each link query finds records already inserted in this transaction.
        read(db, response.getJSONArray("sessions"), Session::class.java) { session, json ->
            session.day = db.where(Day::class.java).equalTo("id", json.getInt("day_id")).findFirst()
        }
        read(db, response.getJSONArray("tags"), Tag::class.java)
        read(db, response.getJSONArray("participants"), Participant::class.java)
        read(db, response.getJSONArray("presentations"), Presentation::class.java) { presentation, json ->
            presentation.session = db.where(Session::class.java).equalTo("id", json.getInt("session_id")).findFirst()
            // optInt gives 0 when primary_tag_id is missing, so the tag is then null unless a tag
            // has id 0.
            presentation.primaryTag = db.where(Tag::class.java).equalTo("id", json.optInt("primary_tag_id")).findFirst()
            presentation.abstractum = json.getString("abstract")
            // links skips ids that have no stored record.
            links(db, json.getJSONArray("tag_ids"), Tag::class.java, presentation.tags)
            links(db, json.getJSONArray("speaker_ids"), Participant::class.java, presentation.speakers)
            links(db, json.getJSONArray("author_ids"), Participant::class.java, presentation.authors)
        }
        read(db, response.getJSONArray("html"), HtmlObject::class.java)
        db.commitTransaction()
    }

    /** Stores a record for each object of the array, its plain fields taken from the keys of the same name. */
    private fun <T : RealmObject> read(db: Realm, array: JSONArray, type: Class<T>, link: (T, JSONObject) -> Unit = { _, _ -> }) {
        for (i in 0 until array.length()) {
            val json = array.getJSONObject(i)
            // newInstance requires a public no-argument constructor.
            val record = type.newInstance()
            for (field in type.declaredFields) {
                val value = json.opt(field.name)
                // A value is copied only when it is not null and the field is primitive or the
                // value fits its type: an Integer id fills an Int field, while an array or a
                // nested object is left for link.
                if (value != null && value != JSONObject.NULL && (field.type.isPrimitive || field.type.isInstance(value))) {
                    // isAccessible lets private backing fields be written.
                    field.isAccessible = true
                    field.set(record, value)
                }
            }
            // link runs after the plain fields and before the insert, so it can set or overwrite
            // any of them.
            link(record, json)
            db.insertOrUpdate(record)
        }
    }

    private fun <T : RealmObject> links(db: Realm, ids: JSONArray, type: Class<T>, list: RealmList<T>) {
        for (i in 0 until ids.length()) {
            // An id with no matching record is skipped without notice.
            db.where(type).equalTo("id", ids.getInt(i)).findFirst()?.let { list.add(it) }
        }
    }

    /** Writes each page's text in each language to <external files>/web/<name>_<language>.html. */
    fun checkHtmlUpdate(context: Context): Boolean {
        // The !! throws if external storage gives no directory.
        val web = context.getExternalFilesDir("web")!!
        web.mkdirs()
        for (page in Realm.getDefaultInstance().where(HtmlObject::class.java).findAll()) {
            val body = credentials()
            body.put("name", page.name)
            // One failed page stops the loop and returns false; pages already written stay on
            // disk.
            val response = post("html", body) ?: return false
            for (language in 1..2) {
                // Files are named by language index: a page "about" gives about_1.html and
                // about_2.html, matching language 1 or 2 in AppSettings.
                File(web, page.name + "_" + language + ".html").writeText(response.getString("text_$language"))
            }
        }
        return true
    }
}
