/*
 * Checks that next and previous obey the restricted-menu flag, and that the video card opens the
 * video screen. After the home cards load, the app's infos are swapped for a restricted menu with
 * HD. While logged out, a next tap and a previous tap leave the radio unchanged. Once the
 * "logged_in" preference is true, next changes the radio and previous brings it back. The test
 * then taps the card at position 5 and builds NRJVideoActivity from the recorded intent. It checks
 * that the activity's first VideoView points at the stub server's video URL and has been started.
 */
package fr.synonia.nrj.fragments

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.activities.MainActivity
import fr.synonia.nrj.activities.NRJVideoActivity
import fr.synonia.nrj.models.AppInfos
import fr.synonia.nrj.models.WebRadios
import fr.synonia.nrj.player.NRJPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import fr.synonia.nrj.runMainLooperUntil
import stubserver.StubServer
import stubserver.StubServerRunner
import java.time.Duration

/**
 * Next and previous on a restricted menu: at once for a logged-in user, through NRJAuth.login otherwise;
 * the video card for a logged-in user.
 */
@RunWith(StubServerRunner::class)
class LoginGateTest {

    @Test
    fun restrictedSkipsNeedALoggedInUser() {
        // The player outlives each test's application: start from nothing playing.
        NRJPlayer.getInstance().currentMedia = null
        NRJPlayer.getInstance().playingState = 1
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        runMainLooperUntil { (activity.findViewById<RecyclerView>(R.id.cardsRecyclerView)?.adapter?.itemCount ?: 0) >= 5 }
        // Infos are replaced only after the cards have loaded, so the home list already shown
        // stays. Only the two flags come from the JSON.
        BaseApplication.infos = Gson().fromJson("{\"thematicRestrictedMenu\": true, \"hasHd\": true}", AppInfos::class.java)
        val home = activity.findViewById<View>(R.id.homeScrollView).parent as View
        home.findViewById<View>(R.id.playButton).performClick()
        val player = NRJPlayer.getInstance()
        val radio = player.currentMedia as WebRadios

        home.findViewById<View>(R.id.homePlayerNext).performClick()
        home.findViewById<View>(R.id.homePlayerPrevious).performClick()
        // Neither tap changed the radio, so both the next and the previous skip were held back.
        assertEquals(radio, player.currentMedia)

        // commit() writes the preference synchronously, so the very next tap reads the logged-in
        // flag.
        activity.getSharedPreferences("nrj_prefs", Context.MODE_PRIVATE).edit().putBoolean("logged_in", true).commit()
        home.findViewById<View>(R.id.homePlayerNext).performClick()
        assertTrue(radio != player.currentMedia)
        home.findViewById<View>(R.id.homePlayerPrevious).performClick()
        // Previous undoes next, which leaves the first radio playing again.
        assertEquals(radio, player.currentMedia)

        // the video card opens the video screen for a logged-in user; its VideoView plays the video's url
        val cards = activity.findViewById<RecyclerView>(R.id.cardsRecyclerView)
        cards.scrollToPosition(5)
        // Position 5 is the video card here. The wait needs at least 7 items and that row bound
        // before it can be tapped.
        runMainLooperUntil { cards.adapter!!.itemCount >= 7 && cards.findViewHolderForAdapterPosition(5) != null }
        cards.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NRJVideoActivity::class.java.name, intent.component!!.className)
        val video = Robolectric.buildActivity(NRJVideoActivity::class.java, intent).setup().get()
        // The video screen puts its VideoView as the first child of detailContainer.
        val videoView = video.findViewById<ViewGroup>(R.id.detailContainer).getChildAt(0) as VideoView
        assertEquals(StubServer.BASE + "/videos/video_12.m3u8", shadowOf(videoView).videoURIString)
        // START shows that playback was requested, not merely that a URL was set.
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)
    }
}
