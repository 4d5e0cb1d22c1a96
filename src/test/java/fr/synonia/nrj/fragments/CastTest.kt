package fr.synonia.nrj.fragments

import android.content.Intent
import android.view.View
import androidx.mediarouter.app.MediaRouteButton
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.activities.MainActivity
import fr.synonia.nrj.cast.Chromecast
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.player.PlayerService
import fr.synonia.nrj.runMainLooperUntil
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import stubserver.StubServerRunner

/** The cast button on the home screen; with no Cast device (nor Play services) the player plays here. */
@RunWith(StubServerRunner::class)
class CastTest {

    @Test
    fun castButtonIsOnHomeAndWithoutADeviceThePlayerPlaysLocally() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val service = PlayerService(RuntimeEnvironment.getApplication())
        val radios = BaseApplication.getAllWebRadios()
        NRJPlayer.getInstance().play(radios[1], radios, false)
        // No cast session: the player's local service requests the radio's stream.
        runMainLooperUntil(20_000, "the local stream") { service.deliver(); StubServer.requests.any { it.path == "/streams/cherie.aac" } }
        assertFalse(Chromecast.getInstance().isConnected)
        // The home screen shows the cast button beside the playing radio.
        runMainLooperUntil(message = "the cast button") {
            activity.findViewById<MediaRouteButton>(R.id.chromecastMediaRouteButton)?.visibility == View.VISIBLE
        }
    }
}
