package tri.gcon.gastro2020.Activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

import tri.gcon.gastro2020.Activities.News.NewsActivity
import tri.gcon.gastro2020.Activities.SupportChat.OrganizerChat
import tri.gcon.gastro2020.Activities.Survey.SurveyActivity
import tri.gcon.gastro2020.Library.ScreenHelper
import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.Objects.User
import tri.gcon.gastro2020.R
import tri.gcon.gastro2020.UI.MenuButton
import tri.gcon.gastro2020.UI.extrasButton

class Home : UpdateActivity() {

    /**
     * This keeps the settings reference taken when Home is built; other code here reads
     * gConApp.settings directly, and the two differ if that property is reassigned later.
     */
    var settings = gConApp.settings
    var buttons: MutableList<MenuButton> = ArrayList()
    /**
     * These three fields stay null until createButtons builds the matching button.
     * checkNewNotification asks the server only for the counters whose button exists.
     */
    var newsButton: MenuButton? = null
    var networkingButton: MenuButton? = null
    var contactButton: MenuButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_home)
        createButtons()
        val extras = intent.extras
        if (extras != null) {
            // The "uncaughtException" extra, when present, is sent once as a crash report for this
            // start.
            sendCrash(extras.getString("uncaughtException"))
        }
    }

    /**
     * Fire-and-forget crash upload. A null or empty error sends nothing. Any failure while
     * building the request, such as no stored User, is swallowed, and the response and errors are
     * ignored.
     */
    fun sendCrash(error: String?) {
        try {
            if (!error.isNullOrEmpty()) {
                val url = gConApp.settings.SERVER_URL + "crash"
                val jsonBody = JSONObject()
                // Only the first stored User is used.
                val user = db.where(User::class.java).findAll()[0]!!
                jsonBody.put("user_id", user.id)
                jsonBody.put("error", error)
                val jsonRequest = JsonObjectRequest(Request.Method.POST, url, jsonBody, Response.Listener<JSONObject> { }, Response.ErrorListener {  })
                gConApp.mInstance.requestQueue.add(jsonRequest)
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Keeps the button so its alert badge can be set from the counters response and cleared when
     * the screen is opened.
     */
    private fun openNews(button: MenuButton): View.OnClickListener {
        newsButton = button
        return View.OnClickListener {
            val intent = Intent(this@Home, NewsActivity::class.java)
            newsButton!!.offAlert()
            startActivity(intent)
        }
    }

    private fun openSupportChat(button: MenuButton): View.OnClickListener {
        contactButton = button
        return View.OnClickListener {
            val intent = Intent(this@Home, OrganizerChat::class.java)
            contactButton!!.offAlert()
            startActivity(intent)
        }
    }

    private fun openNetworking(button: MenuButton): View.OnClickListener {
        networkingButton = button
        // The flag is set when the button is built, not when it is clicked.
        gConApp.settings.networking_button = true
        return View.OnClickListener {
            if (checkActivation()) {
                val intent = Intent(this@Home, Networking::class.java)
                startActivity(intent)
            }
        }
    }

    private fun openSurvey(): View.OnClickListener {
        return View.OnClickListener {
            val intent = Intent(this@Home, SurveyActivity::class.java)
            startActivity(intent)
        }
    }

    private fun openParticipantPassive(): View.OnClickListener {
        return View.OnClickListener {
            if (checkActivation()) {
                val intent = Intent(this@Home, Networking::class.java)
                intent.putExtra("start", "participants")
                startActivity(intent)
            }
        }
    }

    private fun openPersonal(): View.OnClickListener {
        // As with networking_button, this flag is set when the listener is created, before any
        // click.
        gConApp.settings.personal = true
        return View.OnClickListener {
            val intent = Intent(this@Home, Programme::class.java)
            intent.putExtra("start", "personal")
            startActivity(intent)
        }
    }

    fun createButtons() {
        val openProgramme = View.OnClickListener {
            // Programme opens directly unless programme_activation is on; then it opens only when
            // checkActivation() returns true.
            if (!gConApp.settings.programme_activation) {
                val intent = Intent(this@Home, Programme::class.java)
                intent.putExtra("start", "program")
                startActivity(intent)
            } else {
                if (checkActivation()) {
                    val intent = Intent(this@Home, Programme::class.java)
                    intent.putExtra("start", "program")
                    startActivity(intent)
                }
            }
        }
        val openTimeline = View.OnClickListener {

            val intent = Intent(this@Home, Programme::class.java)
            intent.putExtra("start", "timeline")
            startActivity(intent)
        }
        val openPosters = View.OnClickListener {

            val intent = Intent(this@Home, Programme::class.java)
            intent.putExtra("start", "posters")
            startActivity(intent)
        }
        val openActiveParticipants = View.OnClickListener {

            val intent = Intent(this@Home, Programme::class.java)
            intent.putExtra("start", "activeParticipants")
            startActivity(intent)
        }

        // Array order from GetButtonSize: width, height, gap between buttons, row bottom margin,
        // row left margin. The gap is applied as each button's left margin.
        val buttonsSizes = ScreenHelper.GetButtonSize(windowManager, settings)
        val buttonsWidth = buttonsSizes[0]
        val buttonsHeight = buttonsSizes[1]
        val buttonsMarginRight = buttonsSizes[2]
        val rowsMarginBottom = buttonsSizes[3]
        val rowsMarginLeft = buttonsSizes[4]
        val row1 = findViewById<LinearLayout>(R.id.row1)
        val row1Params = row1.layoutParams as RelativeLayout.LayoutParams
        val row2 = findViewById<LinearLayout>(R.id.row2)
        val row2Params = row2.layoutParams as RelativeLayout.LayoutParams
        val row3 = findViewById<LinearLayout>(R.id.row3)
        val row3Params = row3.layoutParams as RelativeLayout.LayoutParams
        val row4 = findViewById<LinearLayout>(R.id.row4)
        val row4Params = row4.layoutParams as RelativeLayout.LayoutParams
        row1Params.bottomMargin = rowsMarginBottom
        row1Params.leftMargin = rowsMarginLeft
        row2Params.bottomMargin = rowsMarginBottom
        row2Params.leftMargin = rowsMarginLeft
        row3Params.bottomMargin = rowsMarginBottom
        row3Params.leftMargin = rowsMarginLeft
        row4Params.bottomMargin = rowsMarginBottom
        row4Params.leftMargin = rowsMarginLeft
        // With exactly nine buttons, row4 would stay empty, so it is removed and row3 is pinned to
        // the parent's bottom instead.
        if (settings.buttons == 9) {
            row4.visibility = View.GONE
            row3Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }

        // The params were edited in place; assigning them back makes each row lay out again with
        // the new margins and rule.
        row1.layoutParams = row1Params
        row2.layoutParams = row2Params
        row3.layoutParams = row3Params
        row4.layoutParams = row4Params
        val buttonsNumber = settings.buttons
        var i = 0
        // i - 1 runs from 0 to settings.buttons inclusive, so settings.buttons + 1 buttons are
        // built. For example, buttons == 9 builds indexes 0 to 9. Only indexes 1 to 12 get a click
        // listener and a row, but every index is added to buttons.
        while (i <= buttonsNumber) {
            val button = MenuButton(this)
            val params = LinearLayout.LayoutParams(buttonsWidth, buttonsHeight)
            // View ids are 1-based: the first pass gives id 1 while i - 1 is 0. Every later use of
            // i - 1 is the button's index.
            button.id = ++i
            // The first button of each row gets no left margin
            if (i - 1 != 1 && i - 1 != 4 && i - 1 != 7 && i - 1 != 10) {
                params.leftMargin = buttonsMarginRight
            }
            button.layoutParams = params
            // The drawable name is derived from the index, so button_3 goes to index 3.
            // getIdentifier returns 0 when no drawable has that name, and a background resource of
            // 0 leaves the button with no background.
            button.setBackgroundResource(resources.getIdentifier("button_" + (i - 1), "drawable", packageName))
            // Index 10 reuses the openExtras1 dialog. Each open* call runs once here, when the
            // button is built, not on click.
            when (i - 1) {
                1 -> button.setOnClickListener(openExtras1())
                2 -> button.setOnClickListener(openExtras2())
                3 -> button.setOnClickListener(openExtras3())
                4 -> button.setOnClickListener(openAbstracts())
                5 -> button.setOnClickListener(openExtras4())
                6 -> button.setOnClickListener(openExtras5())
                7 -> button.setOnClickListener(openHtml("Oursocietes"))
                8 -> button.setOnClickListener(openExtras6())
                9 -> button.setOnClickListener(openNews(button))
                10 -> button.setOnClickListener(openExtras1())
                11 -> button.setOnClickListener(openNetworking(button))
                12 -> button.setOnClickListener(openParticipantPassive())
            }

            buttons.add(button)
            // Rows hold three buttons each: indexes 1-3 go to row1, 4-6 to row2, 7-9 to row3 and
            // 10-12 to row4. The no-margin check above must use the same row starts.
            when (i - 1) {
                1 -> findViewById<LinearLayout>(R.id.row1).addView(button)
                2 -> findViewById<LinearLayout>(R.id.row1).addView(button)
                3 -> findViewById<LinearLayout>(R.id.row1).addView(button)
                4 -> findViewById<LinearLayout>(R.id.row2).addView(button)
                5 -> findViewById<LinearLayout>(R.id.row2).addView(button)
                6 -> findViewById<LinearLayout>(R.id.row2).addView(button)
                7 -> findViewById<LinearLayout>(R.id.row3).addView(button)
                8 -> findViewById<LinearLayout>(R.id.row3).addView(button)
                9 -> findViewById<LinearLayout>(R.id.row3).addView(button)
                10 -> findViewById<LinearLayout>(R.id.row4).addView(button)
                11 -> findViewById<LinearLayout>(R.id.row4).addView(button)
                12 -> findViewById<LinearLayout>(R.id.row4).addView(button)
            }
        }
    }

    /**
     * Counters are refreshed on every return to this screen. onCreate has already built the
     * buttons, so the fields above are set by this point.
     */
    override fun onResume() {
        super.onResume()
        checkNewNotification()
    }

    /**
     * getIdentifier returns 0 when the platform defines no such dimension, so 0 is returned as the
     * height.
     */
    fun getNavigationBarHeight(context: Context): Int {
        val resources = context.resources
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) {
            resources.getDimensionPixelSize(id)
        } else 0
    }

    /**
     * Posts the stored credentials and asks for a news or support count only for buttons that
     * exist. Nothing is sent when no User is stored.
     */
    private fun checkNewNotification() {
        // This try covers only building and queueing the request; the response listener runs
        // later, outside it.
        try {
            val url = gConApp.settings.SERVER_URL + "counters"
            val results = db.where(User::class.java).findAll()
            val jsonBody = JSONObject()
            if (results.size > 0) {
                jsonBody.put("user_id", results[0]!!.id)
                jsonBody.put("user_password", results[0]!!.password)
                if (newsButton != null) {
                    jsonBody.put("news", true)
                }
                if (contactButton != null) {
                    jsonBody.put("support", true)
                }
                val jsonRequest = JsonObjectRequest(Request.Method.POST, url, jsonBody, Response.Listener<JSONObject> { response ->
                    Log.e("Response", response.toString())
                    // Badges are updated only when the server grants access; otherwise the
                    // response is ignored. A missing "access" key makes getBoolean throw.
                    if (response.getBoolean("access")) {
                        if (response.has("news")) {
                            // setAlert receives the count sent by the server for each requested
                            // key.
                            newsButton!!.setAlert(response.getInt("news"))
                        }
                        if (response.has("support")) {
                            contactButton!!.setAlert(response.getInt("support"))
                        }

                    }
                }, Response.ErrorListener {  })
                gConApp.mInstance.requestQueue.add(jsonRequest)
            }
        } catch (e: Exception) {
        }

    }

    private fun openHtml(htmlName: String): View.OnClickListener {
        return View.OnClickListener {
            val intent = Intent(this@Home, Html::class.java)
            intent.putExtra("name", htmlName)
            startActivity(intent)
        }
    }

    private fun openAbstracts(): View.OnClickListener {
        return View.OnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            // language 1 selects the first address; any other value selects the second.
            i.data = Uri.parse(if (gConApp.settings.language == 1) "https://www.event-one.example/abstracts/" else "https://www.event-two.example/abstrakty/")
            startActivity(i)
        }
    }

    private fun openURL(url: String): View.OnClickListener {
        return View.OnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }
    }

    private fun openExtras1(): View.OnClickListener {
        return View.OnClickListener {
            // A new dialog is built on every click; nothing is reused between openings.
            val dialog = Dialog(this@Home)
            val view = LayoutInflater.from(this@Home).inflate(R.layout.dialog_extras, null)
            // The title feature must be dropped before setContentView, as with the activity
            // window.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent window background lets the dialog layout's own background show without
            // the default frame.
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setContentView(view)
            dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            dialog.setOnCancelListener { dialog.dismiss() }
            val title = dialog.findViewById<TextView>(R.id.title)
            title.text = getString(R.string.title_extras_1)

            // Entries appear in the order they are added. Only the last entry passes true.
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras1_1),
                            openHtml("Registration"),
                            false
                    )
            )
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras1_2),
                            openHtml("Accommodation"),
                            true
                    )
            )


            dialog.show()
        }
    }

    private fun openExtras2(): View.OnClickListener {
        return View.OnClickListener {
            val dialog = Dialog(this@Home)
            val view = LayoutInflater.from(this@Home).inflate(R.layout.dialog_extras, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setContentView(view)
            dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            dialog.setOnCancelListener { dialog.dismiss() }
            val title = dialog.findViewById<TextView>(R.id.title)
            title.text = getString(R.string.title_extras_2)

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras2_1),
                            openHtml("Programmeataglanc"),
                            false
                    )
            )

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras2_2),
                            openHtml("Programmeataglanc"),
                            false
                    )
            )

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras2_3),
                            openHtml("Speakers"),
                            true
                    )
            )


            dialog.show()
        }
    }

    private fun openExtras3(): View.OnClickListener {
        return View.OnClickListener {
            val dialog = Dialog(this@Home)
            val view = LayoutInflater.from(this@Home).inflate(R.layout.dialog_extras, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setContentView(view)
            dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            dialog.setOnCancelListener { dialog.dismiss() }
            val title = dialog.findViewById<TextView>(R.id.title)
            title.text = getString(R.string.title_extras_3)

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras3_1),
                            openHtml("Partners"),
                            false
                    )
            )

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras3_2),
                            openHtml("Exhibitors"),
                            false
                    )
            )

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras3_3),
                            openHtml("Exhibitionplan"),
                            true
                    )
            )


            dialog.show()
        }
    }

    private fun openExtras4(): View.OnClickListener {
        return View.OnClickListener {
            val dialog = Dialog(this@Home)
            val view = LayoutInflater.from(this@Home).inflate(R.layout.dialog_extras, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setContentView(view)
            dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            dialog.setOnCancelListener { dialog.dismiss() }
            val title = dialog.findViewById<TextView>(R.id.title)
            title.text = getString(R.string.title_extras_4)

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras4_1),
                            openHtml("Venue"),
                            false
                    )
            )


            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras4_2),
                            openHtml("Floorplan"),
                            true
                    )
            )


            dialog.show()
        }
    }

    private fun openExtras5(): View.OnClickListener {
        return View.OnClickListener {
            val dialog = Dialog(this@Home)
            val view = LayoutInflater.from(this@Home).inflate(R.layout.dialog_extras, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setContentView(view)
            dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            dialog.setOnCancelListener { dialog.dismiss() }
            val title = dialog.findViewById<TextView>(R.id.title)
            title.text = getString(R.string.title_extras_5)

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras5_1),
                            openHtml("Prague"),
                            false
                    )
            )

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras5_2),
                            openHtml("Czechrepublic"),
                            false
                    )
            )

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras5_3),
                            openHtml("Transportation"),
                            false
                    )
            )

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras5_4),
                            openHtml("Visarequirements"),
                            true
                    )
            )


            dialog.show()
        }
    }

    private fun openExtras6(): View.OnClickListener {
        return View.OnClickListener {
            val dialog = Dialog(this@Home)
            val view = LayoutInflater.from(this@Home).inflate(R.layout.dialog_extras, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setContentView(view)
            dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            dialog.setOnCancelListener { dialog.dismiss() }
            val title = dialog.findViewById<TextView>(R.id.title)
            title.text = getString(R.string.title_extras_6)

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras6_1),
                            openHtml("Congressdinner"),
                            false
                    )
            )

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(
                    extrasButton(
                            this@Home,
                            getString(R.string.extras6_2),
                            openHtml("Tours"),
                            true
                    )
            )


            dialog.show()
        }
    }
}
