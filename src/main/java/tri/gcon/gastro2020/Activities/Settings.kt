/*
 * A settings screen built on the dialog_extras layout, holding a single button that depends on the
 * stored user. The button is rebuilt in onResume, so coming back after activation or deactivation
 * shows the other choice.
 */
package tri.gcon.gastro2020.Activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.Objects.User
import tri.gcon.gastro2020.R
import tri.gcon.gastro2020.UI.extrasButton

/** Offers activation to an anonymous user and deactivation to a logged-in one. */
class Settings : UpdateActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_extras)
        findViewById<TextView>(R.id.title).text = getString(R.string.navigation_settings)
        // Close goes through onBackPressed, so it also clears needUpdate.
        findViewById<TextView>(R.id.close_dialog).setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        val box = findViewById<LinearLayout>(R.id.buttons_box)
        // Emptied first, so each resume leaves exactly one button.
        box.removeAllViews()
        // With no stored user, no button is shown.
        val user = db.where(User::class.java).findFirst() ?: return
        if (user.anonymouse!!) {
            box.addView(extrasButton(this, getString(R.string.activation), View.OnClickListener { startActivation() }, true))
        } else {
            box.addView(extrasButton(this, getString(R.string.deactivation), View.OnClickListener { startDeactivation() }, true))
        }
    }

    override fun onBackPressed() {
        gConApp.needUpdate = false
        super.onBackPressed()
    }
}
