package fr.synonia.nrj.fragments

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.RecyclerView
import fr.synonia.nrj.R
import fr.synonia.nrj.activities.MainActivity
import fr.synonia.nrj.cast.Chromecast
import fr.synonia.nrj.models.WebRadios
import fr.synonia.nrj.player.NRJPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/** The cast button on the home screen; with no Cast device (nor Play services) the player plays here. */
@RunWith(RobolectricTestRunner::class)
class CastTest {

    @Test
    fun castButtonIsOnHomeAndWithoutADeviceThePlayerPlaysLocally() {
        StubServer.start()
        // The player outlives each test's application: start from nothing playing.
        NRJPlayer.getInstance().currentMedia = null
        NRJPlayer.getInstance().playingState = 1
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val end = System.currentTimeMillis() + 10_000
        while ((activity.findViewById<RecyclerView>(R.id.cardsRecyclerView)?.adapter?.itemCount ?: 0) < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        val home = activity.findViewById<View>(R.id.homeScrollView).parent as View
        home.findViewById<View>(R.id.playButton).performClick()
        assertEquals(View.VISIBLE, home.findViewById<MediaRouteButton>(R.id.chromecastMediaRouteButton).visibility)
        assertFalse(Chromecast.getInstance().isConnected)
        assertTrue(NRJPlayer.getInstance().currentMedia is WebRadios)
    }
}
