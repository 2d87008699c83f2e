/*
 * Hosts the networking screens as fragments swapped into fragmentBox, with the first one chosen
 * from the "start" extra of the intent. Each screen switch replaces whatever fragment is in the
 * box. Participant info, the networking participant list and messages opened after start are
 * recorded on the back stack, so back pops them one at a time before leaving the activity.
 * downloadMessages reaches the current Messages fragment through getVisibleFragment.
 */
package tri.gcon.gastro2020.Activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import tri.gcon.gastro2020.Fragments.Networking.Conversations
import tri.gcon.gastro2020.Fragments.Networking.Messages
import tri.gcon.gastro2020.Fragments.Networking.ParticipantsModule
import tri.gcon.gastro2020.Fragments.Networking.ParticipantsNetworking
import tri.gcon.gastro2020.Fragments.Networking.PassiveParticipantFragment
import tri.gcon.gastro2020.Library.UpdateActivity
import tri.gcon.gastro2020.Library.gConApp
import tri.gcon.gastro2020.R

class Networking : UpdateActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_networking)

        val mNavigationView =  findViewById<BottomNavigationView>(R.id.navigation)
        mNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // "participants" opens the participant module, "message" opens the chat with
        // participant_id (0 when that extra is missing), and any other value or no extra opens the
        // conversations list. None of these first screens goes on the back stack, so back from
        // them leaves the activity.
        if (this.getIntent().getStringExtra("start") == "participants") {
            startParticipantModule()
        }
        else if (this.getIntent().getStringExtra("start") == "message") {
            startMessages(this.getIntent().getIntExtra("participant_id", 0), false)
        }
        else {
            startConversations()
        }



    }

    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.getItemId()) {
                // The fragment back stack is not cleared here; finish() closes the activity with
                // its fragments.
                R.id.navigation_home -> {
                    gConApp.needUpdate = false
                    val intent = Intent(this@Networking, Home::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    finish()
                }
                R.id.navigation_settings -> {
                    val intent = Intent(this@Networking, Settings::class.java)
                    this@Networking.startActivity(intent)
                }
            }
            // Returning false keeps the tapped item from being shown as selected.
            return false
        }
    }

    /**
     * The replace is not recorded on the back stack, so a later back press does not bring back the
     * replaced fragment.
     */
    private fun startConversations()
    {
        var startFragment = Conversations()
        var fragmentManager = supportFragmentManager;
        var fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentBox, startFragment);
        fragmentTransaction.commit();
    }

    public fun startParticipantModule()
    {
        var startFragment = ParticipantsModule()
        var fragmentManager = supportFragmentManager;
        var fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentBox, startFragment);
        fragmentTransaction.commit();
    }

    public fun startParticipantInfo(participant_id:Int)
    {
        var startFragment = PassiveParticipantFragment()
        var fragmentManager = supportFragmentManager;
        var fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentBox, startFragment);

        // The arguments are attached before commit, which only schedules the transaction, so the
        // fragment has them when it is created.
        val bundle = Bundle()
        bundle.putInt("participant_id", participant_id)
        startFragment.setArguments(bundle)
        // Back pops this entry and brings back the fragment it replaced.
        fragmentTransaction.addToBackStack("aboutParticipant")
        fragmentTransaction.commit()
    }

    /**
     * On any screen other than Messages the call does nothing.
     */
    public fun downloadMessages()
    {
        val fragment = getVisibleFragment()
        if(fragment is Messages) {
            fragment.updateMessages()
        }
    }


    /**
     * Returns the last visible fragment in the manager's list, or null when none is visible.
     */
    private fun getVisibleFragment(): Fragment? {
        val fragmentManager = supportFragmentManager
        val fragments = fragmentManager.getFragments()
        var visibleFragment: Fragment? = null
        // the last visible fragment wins
        for (fragment in fragments) {
            if (fragment != null && fragment.isVisible) visibleFragment = fragment
        }
        return visibleFragment
    }


    public fun startParticipantsWithNetworking()
    {
        var startFragment = ParticipantsNetworking()
        var fragmentManager = supportFragmentManager;
        var fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentBox, startFragment);
        fragmentTransaction.addToBackStack("participants")

        fragmentTransaction.commit();
    }

    public fun startMessages(participant_id:Int,backstack:Boolean=true)
    {
        var messagesFragment = Messages()
        val bundle = Bundle()
        // The id is stored as a string, e.g. 42 becomes "42".
        bundle.putString("receiver_id", participant_id.toString())
        messagesFragment.setArguments(bundle)
        var fragmentManager = supportFragmentManager;
        var fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentBox, messagesFragment);
        // backstack defaults to true; onCreate passes false so a chat opened at start is the first
        // screen.
        if(backstack) {
            fragmentTransaction.addToBackStack("messages")
        }

        fragmentTransaction.commit();
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        // Each press undoes only the last recorded transaction; needUpdate is cleared just when
        // back is about to leave the activity.
        if (fm.backStackEntryCount > 0) {
            Log.i("MainActivity", "popping backstack")
            fm.popBackStack()
        } else {
            Log.i("MainActivity", "nothing on backstack, calling super")
            gConApp.needUpdate = false
            super.onBackPressed()
        }
    }
}
