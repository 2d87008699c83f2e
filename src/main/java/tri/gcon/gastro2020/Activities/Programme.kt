/*
 * Hosts the programme screen: a bottom navigation over a fragment box that starts with
 * ProgrammeList, with presentation or participant details opened as fragments over it. Fragments
 * call back into the activity through startPresentationInfo, startParticipantInfo and
 * resetNavigation, so they must run inside a Programme. The filter dialog edits the filter state
 * shared in gConApp.settings; code elsewhere reads it.
 */
package tri.gcon.gastro2020.Activities

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Date

import tri.gcon.gastro2020.Fragments.Networking.PassiveParticipantFragment
import tri.gcon.gastro2020.Fragments.PresentationInfo
import tri.gcon.gastro2020.Library.RowsFragment
import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.Library.popFragmentOrLeave
import tri.gcon.gastro2020.Library.showRows
import tri.gcon.gastro2020.Objects.Presentation
import tri.gcon.gastro2020.Objects.Tag
import tri.gcon.gastro2020.R
import tri.gcon.gastro2020.UI.extrasButton

class Programme : UpdateActivity() {

    /**
     * Assigned in onCreate before resetNavigation or the listener can read it.
     */
    lateinit var navigation: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_networking)
        navigation = findViewById(R.id.navigation)
        // The layout's own menu is cleared and replaced by the programme menu.
        navigation.menu.clear()
        navigation.inflateMenu(R.menu.navigation_programme)
        navigation.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> goToHome()
                // Popping the back stack returns from an open details fragment to the list.
                R.id.navigation_programme -> supportFragmentManager.popBackStack()
                R.id.navigation_filter -> openFilter()
            }
            // Returning false leaves the item unselected by the view itself; the checked item is
            // set only through resetNavigation.
            false
        }
        // The list is not added to the back stack, so back on it leaves the screen through
        // popFragmentOrLeave.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentBox, ProgrammeList()).commit()
    }

    /** Marks the screen shown in the bottom navigation. */
    fun resetNavigation(name: String) {
        // Any name but "filter" checks the programme item, so the "Programme" that ProgrammeList
        // passes works whatever its case.
        navigation.menu.findItem(if (name == "filter") R.id.navigation_filter else R.id.navigation_programme).isChecked = true
    }

    fun startPresentationInfo(id: Int) {
        val fragment = PresentationInfo()
        val bundle = Bundle()
        bundle.putInt("presentation_id", id)
        fragment.arguments = bundle
        // Added to the back stack so that back returns to the list.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentBox, fragment).addToBackStack("presentation").commit()
    }

    fun startParticipantInfo(id: Int, backstack: Boolean) {
        val fragment = PassiveParticipantFragment()
        val bundle = Bundle()
        bundle.putInt("participant_id", id)
        fragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.fragmentBox, fragment)
        // With backstack false the replacement is not recorded, so back does not return to the
        // fragment it replaced.
        if (backstack) transaction.addToBackStack("aboutParticipant")
        transaction.commit()
    }

    /** The stored tags and "without tag"; a tap turns one on or off in the filter. */
    private fun openFilter() {
        resetNavigation("filter")
        val dialog = Dialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_extras, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<TextView>(R.id.title).text = getString(R.string.navigation_filter)
        // Appending null adds the "without tag" entry last, so it is the entry with i == tags.size
        // - 1.
        val tags: List<Tag?> = db.where(Tag::class.java).findAll() + null
        for ((i, tag) in tags.withIndex()) {
            val name = tag?.slug ?: getString(R.string.without_tag)
            // on and label are lambdas, so each click reads the current settings rather than the
            // state when the dialog opened.
            val on = { if (tag == null) gConApp.settings.filterWithoutTag else gConApp.settings.filterTag.contains(tag) }
            val label = { (if (on()) "✓ " else "") + name }
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, label(), View.OnClickListener { entry ->
                if (tag == null) gConApp.settings.filterWithoutTag = !on()
                else if (on()) gConApp.settings.filterTag.remove(tag) else gConApp.settings.filterTag.add(tag)
                // activeFilter stays true while any tag or the without-tag choice is on, and
                // turning the last one off clears it.
                gConApp.settings.activeFilter = gConApp.settings.filterWithoutTag || gConApp.settings.filterTag.isNotEmpty()
                // filterDate records when the filter last changed.
                gConApp.settings.filterDate = Date()
                (entry as TextView).text = label()
            }, i == tags.size - 1))
        }
        dialog.show()
    }

    /**
     * Back closes an open details fragment first; only on the list does it leave the screen.
     */
    override fun onBackPressed() = popFragmentOrLeave { super.onBackPressed() }

    /** The stored presentations: day and time over the name. */
    class ProgrammeList : RowsFragment() {
        override fun load() {
            (host as Programme).resetNavigation("Programme")
            val presentations = host.db.where(Presentation::class.java).findAll()
            root.showRows(presentations.map { "${it.session?.day} ${it.start_time}" to it.name }) {
                (host as Programme).startPresentationInfo(presentations[it].id!!)
            }
        }
    }
}
