/*
 * An open base activity that sets up each screen (locale override, Realm handle, font, bar
 * colours) and runs the shared data-update flow along with the account activation and deactivation
 * dialogs. On resume it starts the nested startUpdate AsyncTask. That task shows updateDialog,
 * calls UpdateHelper off the main thread, and then, back on the main thread, fills in the saved
 * day and either asks for a language or offers activation. Activation makes two Volley requests to
 * the login endpoint, first with an e-mail and then with a PIN, each in its own dialog, and ends
 * by swapping the stored User in Realm for the returned account. Shared state lives in gConApp
 * (settings, request queue, needUpdate flag) and in the default SharedPreferences.
 */
package tri.gcon.gastro2020.Library

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

import io.realm.Realm

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

import tri.gcon.gastro2020.Activities.Home
import tri.gcon.gastro2020.Objects.Day
import tri.gcon.gastro2020.Objects.Participant
import tri.gcon.gastro2020.Objects.User
import tri.gcon.gastro2020.R
import tri.gcon.gastro2020.UI.extrasButton

open class UpdateActivity : AppCompatActivity() {

    /**
     * Default Realm instance opened in onCreate; every query and transaction in this class goes
     * through it on the main thread.
     */
    lateinit var db: Realm
    /**
     * Replaced by a new Dialog on each showPleaseWaitDialog call and left uninitialized until the
     * first one.
     */
    lateinit var pleaseWaitDialog: Dialog
    /**
     * Loaded from R.font.tit in onCreate; the !! there throws if the font cannot be loaded.
     */
    lateinit var typefaceRegular: Typeface

    /**
     * Built once in prepareUpdateDialog, toggled with show and hide by the update task, and
     * dismissed in onDestroy.
     */
    lateinit var updateDialog: Dialog

    fun startUpdate() {
    }

    /**
     * Runs at construction, before the base context is attached and before any resources are read,
     * which is the only time ContextThemeWrapper accepts applyOverrideConfiguration; it throws
     * once resources exist.
     */
    init {
        updateConfig(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The update dialog is prepared first so it exists before onResume can start the update
        // task and before onDestroy dismisses it.
        prepareUpdateDialog()
        db = Realm.getDefaultInstance()
        typefaceRegular = ResourcesCompat.getFont(this, R.font.tit)!!
        setupBackgroundColors()
        gConApp.currentActivity = this
    }

    /**
     * Makes dLocale the JVM default and applies it as an override configuration on the wrapper, so
     * strings and formats resolved afterwards use it; dLocale is a companion field shared by every
     * instance.
     */
    fun updateConfig(wrapper: ContextThemeWrapper) {
        if (dLocale == Locale("")) {
            return
        }
        Locale.setDefault(dLocale)
        val configuration = Configuration()
        configuration.setLocale(dLocale)
        wrapper.applyOverrideConfiguration(configuration)
    }

    fun checkActivation(): Boolean {
        // Requires the user and its anonymouse flag to be non-null; the !! throws otherwise.
        if (gConApp.settings.user!!.anonymouse!!) {
            startActivation()
            // Returning false tells the caller to stop, since the activation dialog has already
            // been opened.
            return false
        }
        return true
    }

    /**
     * Shows a non-cancelable confirmation dialog. No closes it; Yes sends the stored user's id and
     * password to the unregistration endpoint.
     */
    fun startDeactivation() {
        val activationDialog = Dialog(this, R.style.ActivationDialog)
        activationDialog.setCancelable(false)
        val mView = LayoutInflater.from(this).inflate(R.layout.de_activation_dialog, null)
        activationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = activationDialog.window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        activationDialog.setContentView(mView)


        activationDialog.findViewById<LinearLayout>(R.id.no_button).setOnClickListener { activationDialog.dismiss() }

        activationDialog.findViewById<LinearLayout>(R.id.yes_button).setOnClickListener {
            val user = db.where(User::class.java).findFirst()

            val url = gConApp.settings.SERVER_URL + "unregistration"

            // With no stored User, the Yes tap does nothing and the dialog stays open.
            if (user != null) {
                val unregister = JSONObject()

                unregister.put("user_id", user.id)
                unregister.put("user_password", user.password)

                // On success the local User is deleted inside a transaction, an update run starts
                // and Home opens; on error the wait dialog is hidden and the connection message
                // appears.
                val set = JsonObjectRequest(Request.Method.POST, url, unregister, Response.Listener {
                    hidePleaseWaitDialog()

                    db.beginTransaction()
                    user.deleteFromRealm()
                    db.commitTransaction()

                    // Qualified with Companion so the call names the nested AsyncTask class rather
                    // than the member function of the same name.
                    Companion.startUpdate(this).execute()

                    goToHome()


                }, Response.ErrorListener {
                    hidePleaseWaitDialog()
                    val text = getString(R.string.check_internet_connection)
                    createToast(text)
                })
                gConApp.mInstance.requestQueue.add(set)
                // Volley delivers responses on the main thread, which is busy in this click
                // handler, so the wait dialog is always shown before either listener can hide it.
                showPleaseWaitDialog()
            }


        }

        activationDialog.show()
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing Home in the task, and
     * finish() removes this one as well; the startActivity override also clears needUpdate, so the
     * next onResume of an UpdateActivity skips the update run.
     */
    fun goToHome() {
        val i = Intent(this, Home::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(i)
        finish()
    }

    fun restartApp() {
        val i = Intent(this, Home::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(i)

        finish()

        // Ends the whole process right after finish(), so nothing held in memory, such as gConApp
        // state or dLocale, carries over.
        Runtime.getRuntime().exit(0)
    }

    /**
     * First activation step: asks for an e-mail and, once a Next tap passes the length check,
     * hides the form behind a progress bar and calls verifyEmail with the stored user's id.
     */
    fun startActivation() {
        val user = db.where(User::class.java).findFirst()
        if (user != null) {
            val activationDialog = Dialog(this, R.style.ActivationDialog)
            activationDialog.setCancelable(false)
            val mView = LayoutInflater.from(this).inflate(R.layout.activation_dialog, null)
            activationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = activationDialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            activationDialog.setContentView(mView)


            activationDialog.findViewById<LinearLayout>(R.id.close_button).setOnClickListener { activationDialog.dismiss() }

            val input = activationDialog.findViewById<EditText>(R.id.input)
            input.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

            activationDialog.findViewById<LinearLayout>(R.id.next_button).setOnClickListener {
                if (activationDialog.findViewById<EditText>(R.id.input).text.length > 4) {
                    hideKeyboard(activationDialog.findViewById(R.id.input))
                    activationDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.INVISIBLE
                    activationDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.VISIBLE
                    verifyEmail(activationDialog, user.id.toString())
                }
            }

            activationDialog.show()
        } else {
            val text = getString(R.string.check_internet_connection)
            createToast(text)
        }

    }

    /**
     * Posts the e-mail to the login endpoint. A true "found" closes this dialog and opens the PIN
     * step with the same e-mail and user id; false or a network error restores the form and shows
     * a message.
     */
    private fun verifyEmail(activationDialog: Dialog, user_id: String) {
        val url = gConApp.settings.SERVER_URL + "login"

        val login = JSONObject()

        val email = activationDialog.findViewById<EditText>(R.id.input).text.toString()

        login.put("email", email)

        val set = JsonObjectRequest(Request.Method.POST, url, login, Response.Listener { response ->
            Log.e("Response", response.toString())
            val found = response.getBoolean("found")
            if (found) {
                // The PIN step goes on in a dialog of its own.
                activationDialog.dismiss()
                openSecondStep(email, user_id);
            } else {
                activationDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
                activationDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE

                val text = getString(R.string.email_not_registered)
                createToast(text)
            }


        }, Response.ErrorListener {
            activationDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
            activationDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE

            val text = getString(R.string.check_internet_connection)
            createToast(text)
        })
        gConApp.mInstance.requestQueue.add(set)


    }

    /**
     * Second login request: it sends the e-mail, the anonymous id and the typed PIN as "password",
     * and on success the server answers with "found", the account "id" and a "hash".
     */
    private fun verifyPIN(pinDialog: Dialog, email: String, user_id: String) {
        val url = gConApp.settings.SERVER_URL + "login"

        val login = JSONObject()

        login.put("email", email)
        login.put("anonymous_id", user_id)
        login.put("password", pinDialog.findViewById<EditText>(R.id.input).text.toString())

        val set = JsonObjectRequest(Request.Method.POST, url, login, Response.Listener { response ->
            val found = response.getBoolean("found")
            if (found) {
                pinDialog.dismiss();

                val password = response.getString("hash")
                val id = response.getInt("id")

                val prevUser = db.where(User::class.java).findFirst()

                // The new User keeps the returned hash as its password and is marked active only
                // when a locally stored Participant with that id has participation "active".
                val user = User()
                user.id = id
                user.password = password
                user.anonymouse = false

                val participant = db.where(Participant::class.java).equalTo("id", id).equalTo("participation", "active").findFirst()

                user.active = participant != null

                // Settings receive the new user first; the transaction then deletes the previous
                // User and inserts this one, so both changes land in a single commit.
                gConApp.settings.user = user
                db.beginTransaction()
                prevUser!!.deleteFromRealm()
                db.insertOrUpdate(user)
                db.commitTransaction()

                goToHome()

            } else {
                // A false "found" means the PIN was rejected; the form comes back so the PIN can
                // be typed again.
                pinDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
                pinDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE

                val text = getString(R.string.wrong_pin)

                createToast(text)
            }


        }, Response.ErrorListener {
            pinDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
            pinDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE

            val text = getString(R.string.check_internet_connection)
            createToast(text)
        })
        gConApp.mInstance.requestQueue.add(set)

    }

    /**
     * Reuses the activation_dialog layout for the PIN step, switching the input to digits and
     * replacing the title, hint, button text and icons; Next sends the PIN straight to verifyPIN
     * without any length check.
     */
    private fun openSecondStep(email: String, user_id: String) {
        val pinDialog = Dialog(this, R.style.ActivationDialog)
        pinDialog.setCancelable(false)
        val mView = LayoutInflater.from(this).inflate(R.layout.activation_dialog, null)
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = pinDialog.window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        pinDialog.setContentView(mView)


        val input = pinDialog.findViewById<EditText>(R.id.input)
        input.inputType = InputType.TYPE_CLASS_NUMBER

        val title = pinDialog.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.input_pin)

        val hint = pinDialog.findViewById<EditText>(R.id.input)
        hint.hint = getString(R.string.input_pin_from_email)

        val nextText = pinDialog.findViewById<TextView>(R.id.next_text)
        nextText.text = getString(R.string.login)

        val nextIco = pinDialog.findViewById<ImageView>(R.id.next_icon)
        nextIco.setImageDrawable(getDrawable(R.drawable.iconconfirm))

        val mailIco = pinDialog.findViewById<ImageView>(R.id.mailico)
        mailIco.setImageDrawable(getDrawable(R.drawable.iconkey))


        pinDialog.findViewById<LinearLayout>(R.id.close_button).setOnClickListener { pinDialog.dismiss() }

        pinDialog.findViewById<LinearLayout>(R.id.next_button).setOnClickListener {
            verifyPIN(pinDialog, email, user_id)
        }

        pinDialog.show()
    }

    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // updateDialog always exists here, because onCreate builds it before anything else.
        updateDialog.dismiss()
    }

    private fun setupBackgroundColors() {
        window.statusBarColor = getColor(R.color.top_color)
        window.navigationBarColor = getColor(R.color.top_color)
    }

    /**
     * Fetches the Firebase instance ID token asynchronously and stores it in gConApp.token; a
     * failed task leaves the previous token as it was.
     */
    override fun onResume() {
        super.onResume()
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        return@OnCompleteListener
                    }

                    // Get new Instance ID token
                    val token = task.result?.token

                    gConApp.token = token
                })
        // startActivity in this class sets needUpdate to false, so a screen opened from an
        // UpdateActivity skips the update on its first resume. Setting it back to true makes a
        // later resume, for example after returning from another app or going back, run the
        // update.
        if (gConApp.needUpdate) {
            Companion.startUpdate(this).execute()
        }
        gConApp.needUpdate = true
    }

    /**
     * A transparent, undimmed, non-cancelable dialog that every update run reuses rather than
     * rebuilding.
     */
    private fun prepareUpdateDialog() {
        updateDialog = Dialog(this)
        updateDialog.setCancelable(false)
        val mView = LayoutInflater.from(this).inflate(R.layout.progress_bar_update, null)
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = updateDialog.window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        updateDialog.setContentView(mView)
    }

    /**
     * Builds a fresh dialog from the same progress layout on each call, making the title visible
     * so the please-wait text shows.
     */
    fun showPleaseWaitDialog() {
        pleaseWaitDialog = Dialog(this)
        pleaseWaitDialog.setCancelable(false)
        val mView = LayoutInflater.from(this).inflate(R.layout.progress_bar_update, null)
        pleaseWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = pleaseWaitDialog.window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val title = mView.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.please_wait)
        title.visibility = View.VISIBLE
        pleaseWaitDialog.setContentView(mView)
        pleaseWaitDialog.show()
    }

    /**
     * The catch also covers a call made before any showPleaseWaitDialog, when reading the lateinit
     * field throws.
     */
    fun hidePleaseWaitDialog() {
        try {
            pleaseWaitDialog.dismiss()
        } catch (e: Exception) {

        }

    }


    /**
     * hide() keeps the dialog so the next update can show it again; any exception from show or
     * hide, for example when the window is no longer valid, is only logged.
     */
    fun showUpdateDialog(show: Boolean) {
        try {
            if (show)
                updateDialog.show()
            else
                updateDialog.hide()
        } catch (e: Exception) {
            Log.e("Dialog Error 81", e.toString())
        }

    }

    /**
     * savedDay is filled only while it is null, preferring the stored Day whose formatString()
     * equals today's string and otherwise the first stored Day; with no Days it stays null and is
     * tried again after the next update. filterDate defaults to the current time.
     */
    private fun setDate() {
        if (gConApp.settings.savedDay == null) {
            // Three y letters print the full year, so the string has the form dd.MM followed by
            // the four-digit year.
            val starting_day = SimpleDateFormat("dd.MM.yyy").format(Date())
            var day: Day? = null
            val days = db.where(Day::class.java).findAll()

            // Prefer today's day; otherwise fall back to the first stored day
            for (it in days) {
                if (starting_day == it.formatString()) {
                    day = it
                    break
                }
            }

            if (day == null && days.size > 0) {
                day = days[0]
            }

            gConApp.settings.savedDay = day
        }
        if (gConApp.settings.filterDate == null)
            gConApp.settings.filterDate = Date()
    }

    /**
     * Every activity launch through this class, including those from goToHome and restartApp,
     * clears needUpdate before the launch.
     */
    override fun startActivity(intent: Intent) {
        gConApp.needUpdate = false
        super.startActivity(intent)
    }

    companion object {

        /**
         * Locale applied by updateConfig when each instance is constructed; it is shared by all
         * instances and not saved by this class.
         */
        var dLocale: Locale? = null

        /**
         * Wraps one update run: the dialog is shown on the main thread, registration and update
         * checks run in the background, and the follow-up dialogs open back on the main thread,
         * all using the activity held as context.
         */
        class startUpdate(private val context: UpdateActivity) : AsyncTask<Void, Void, Boolean>() {
            private var resp: String? = null

            override fun onPreExecute() {
                super.onPreExecute()
                context.showUpdateDialog(true)
            }

            override fun doInBackground(vararg params: Void): Boolean {
                // Update checks run only after anonymouseRegistration returns true; the task's
                // result is checkHtmlUpdate's value, or false when registration fails.
                if (UpdateHelper.anonymouseRegistration(context)) {
                    Log.e("Update", "JO")
                    UpdateHelper.CheckUpdate(context)
                    return UpdateHelper.checkHtmlUpdate(context)
                } else {
                    Log.e("Update", "NE")
                }
                return false
            }

            /**
             * After hiding the dialog and setting the date, it asks for a language when
             * settings.multilanguage is on and no language is stored yet; otherwise it runs the
             * activation prompt check.
             */
            override fun onPostExecute(result: Boolean) {
                context.showUpdateDialog(false)
                context.setDate()

                if (gConApp.settings.multilanguage) {
                    // getString returns the given default when the key is absent, which keeps the
                    // !! from throwing.
                    val previousLanguage = PreferenceManager.getDefaultSharedPreferences(context).getString("language", "")!!
                    if (previousLanguage.isEmpty()) {
                        checkLanguage()
                    } else {
                        checkUpdateActivation(context)
                    }
                } else {
                    checkUpdateActivation(context)
                }

            }


            /**
             * A language picker that can only be left by choosing one of its two buttons, since
             * the close view is hidden and the dialog is not cancelable.
             */
            private fun checkLanguage() {
                val extrasDialog = Dialog(context)
                val mView = LayoutInflater.from(context).inflate(R.layout.dialog_extras, null)
                extrasDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val window = extrasDialog.window
                window?.setBackgroundDrawableResource(android.R.color.transparent)
                extrasDialog.setContentView(mView)
                extrasDialog.setCancelable(false)

                val closeDialog = extrasDialog.findViewById<TextView>(R.id.close_dialog)
                closeDialog.visibility = View.GONE
                extrasDialog.setOnCancelListener { extrasDialog.dismiss() }

                val title = extrasDialog.findViewById<TextView>(R.id.title)
                title.text = context.getString(R.string.select_language)

                extrasDialog.findViewById<LinearLayout>(R.id.buttons_box)
                        .addView(extrasButton(context, context.getString(R.string.language1), View.OnClickListener { this@startUpdate.selectLanguage(1, extrasDialog) }, false))
                extrasDialog.findViewById<LinearLayout>(R.id.buttons_box)
                        .addView(extrasButton(context, context.getString(R.string.language2), View.OnClickListener { this@startUpdate.selectLanguage(2, extrasDialog) }, true))

                extrasDialog.show()

            }

            /**
             * Sends the chosen number, 1 or 2, to participant/settings; on success it stores the
             * matching language1 or language2 value from settings and restarts the app.
             */
            private fun selectLanguage(language: Int, extrasDialog: Dialog) {
                val user = context.db.where(User::class.java).findFirst()

                val url = gConApp.settings.SERVER_URL + "participant/settings"

                if (user != null) {
                    val languageRequest = JSONObject()
                    languageRequest.put("user_id", user.id)
                    languageRequest.put("user_password", user.password)
                    languageRequest.put("language", language)

                    val set = JsonObjectRequest(Request.Method.POST, url, languageRequest, Response.Listener {
                        val languageValue = if (language == 1) gConApp.settings.language1 else gConApp.settings.language2

                        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                        editor.putString("language", languageValue)
                        // commit() writes synchronously, so the choice is on disk before
                        // restartApp ends the process.
                        editor.commit()

                        context.hidePleaseWaitDialog()
                        context.restartApp()
                    }, Response.ErrorListener {
                        context.hidePleaseWaitDialog()
                        val text = context.getString(R.string.check_internet_connection)
                        context.createToast(text)
                    })

                    gConApp.mInstance.requestQueue.add(set)
                    context.showPleaseWaitDialog()
                } else {
                    // No user could be registered (no connection): the choice is asked again at
                    // the next update, and the app stays usable until then.
                    extrasDialog.dismiss()
                    context.createToast(context.getString(R.string.check_internet_connection))
                }
            }

            /**
             * Opens activation on its own only when activation is enabled, firstStart is still
             * true (its default) and the current user is anonymous. The flag is cleared before the
             * dialog opens, so later update runs skip this prompt unless firstStart is set again.
             */
            private fun checkUpdateActivation(context: UpdateActivity) {
                if (gConApp.settings.activation) {
                    val firstStart = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("firstStart", true)
                    if (firstStart) {
                        if (gConApp.settings.user != null) {
                            if (gConApp.settings.user!!.anonymouse!!) {
                                val editor = PreferenceManager
                                        .getDefaultSharedPreferences(context).edit()
                                editor.putBoolean("firstStart", false)
                                editor.commit()
                                context.startActivation()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Truncates toward zero, unlike dpToPx, which rounds: at density 2.625, 3 dp is 7.875 px,
     * giving 7 here and 8 from dpToPx.
     */
    fun convertDPtoPX(dip: Float): Int {
        val px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip, resources.displayMetrics)

        return px.toInt()
    }

    /**
     * Shows the text in a non-cancelable dialog that closes itself after 2000 ms. The dismiss
     * listener removes the pending runnable, so a dialog closed earlier leaves no callback queued.
     * Handler() binds to the calling thread's looper, so this must run on a thread that has one,
     * such as the main thread.
     */
    fun createToast(text: String) {
        val toastDialog = Dialog(this, R.style.ActivationDialog)
        toastDialog.setCancelable(false)
        val mView = LayoutInflater.from(this).inflate(R.layout.toast_dialog, null)
        toastDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = toastDialog.window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        toastDialog.setContentView(mView)

        val textview = mView.findViewById<TextView>(R.id.message)
        textview.text = text

        toastDialog.show()

        val handler = Handler()

        val r = Runnable { toastDialog.dismiss() }

        toastDialog.setOnDismissListener { handler.removeCallbacks(r) }

        handler.postDelayed(r, 2000)
    }

    /**
     * Sets the background of R.id.body from an image file whose path starts with the app's files
     * directory; createFromPath returns null when the file cannot be decoded, which clears the
     * background.
     */
    fun changeBg(){
        val localFilePath = applicationContext.filesDir.absolutePath + "obrazek1.jpeg"
        val mImgFile =  File(localFilePath)
        findViewById<RelativeLayout>(R.id.body).background = Drawable.createFromPath(mImgFile.absolutePath)
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 10 dp is 26.25 and returns 26.
     */
    fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        return Math.round(dp * displayMetrics.density)
    }
}
