/*
 * Checks the mini player under MainActivity. It shows as soon as the home screen is up. The first
 * play tap starts a radio and fills the title and subtitle, and the second tap pauses. Next and
 * previous move to another radio and back. The test then posts the connection-drop event straight
 * to the player, because the player listens only on the first test's bus. It checks that the error
 * layout replaces the play button and that next is disabled.
 */
package fr.synonia.nrj.fragments

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import fr.synonia.nrj.R
import fr.synonia.nrj.activities.MainActivity
import fr.synonia.nrj.models.WebRadios
import fr.synonia.nrj.models.events.PlayerConnectionDropEvent
import fr.synonia.nrj.player.NRJPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import fr.synonia.nrj.runMainLooperUntil
import stubserver.StubServerRunner
import java.time.Duration

/** The mini player under MainActivity's screens. */
@RunWith(StubServerRunner::class)
class MiniPlayerTest {

    @Test
    fun miniPlayerShowsWhatPlaysControlsItAndShowsAStreamFailure() {
        // The player outlives each test's application: start from nothing playing.
        NRJPlayer.getInstance().currentMedia = null
        // Together with the null media, this puts the singleton player back to the state it
        // reaches after stop, since it is shared across tests.
        NRJPlayer.getInstance().playingState = 1
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val mini = activity.findViewById<View>(R.id.miniPlayerView)
        runMainLooperUntil { activity.findViewById<View>(R.id.homeScrollView) != null }
        // The mini player is visible before anything plays.
        assertEquals(View.VISIBLE, mini.visibility)
        val player = NRJPlayer.getInstance()

        mini.findViewById<View>(R.id.playButton).performClick()
        // The tap sets currentMedia without waiting for the looper, so it can be read here.
        val radio = player.currentMedia as WebRadios
        runMainLooperUntil { mini.findViewById<TextView>(R.id.miniPlayerTitleTextView).text.isNotEmpty() }
        assertTrue(mini.findViewById<TextView>(R.id.miniPlayerSubTitleTextView).text.isNotEmpty())
        // A second tap on the same button pauses, which the test checks through isPlaying.
        mini.findViewById<View>(R.id.playButton).performClick()
        assertFalse(player.isPlaying)

        mini.findViewById<View>(R.id.next).performClick()
        assertTrue(radio != player.currentMedia)
        mini.findViewById<View>(R.id.previous).performClick()
        // Previous after next returns to the first radio.
        assertEquals(radio, player.currentMedia)

        // What the player's service reports when the stream drops (NRJPlayer registers on the first test's bus only).
        player.onPlayerConnectionDropEvent(PlayerConnectionDropEvent())
        // Idling lets the UI changes posted for the drop run before the views are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, mini.findViewById<View>(R.id.errorLoaderLayout).visibility)
        assertEquals(View.GONE, mini.findViewById<View>(R.id.playButton).visibility)
        // During the failure, next is disabled as well as hidden behind the error layout.
        assertFalse(mini.findViewById<View>(R.id.next).isEnabled)
    }
}
