/*
 * Walks the home screen of a fresh MainActivity. The singleton player is first reset, because it
 * outlives each test's application. The test taps play and checks that the radio's claim, title,
 * artist and list of coming songs are shown. It then checks that the favorite button adds a radio
 * at once but removes it only after a confirmation, and that the HD frame flips the listening
 * quality and its checkbox. Last, it checks that next hit moves the slot and that next moves to
 * another radio whose claim is then shown.
 */
package fr.synonia.nrj.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.activities.MainActivity
import fr.synonia.nrj.models.WebRadios
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.services.player.MetadatasWorker
import fr.synonia.nrj.utils.SharedUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import fr.synonia.nrj.runMainLooperUntil
import stubserver.StubServerRunner
import java.time.Duration

/** The home screen, as MainActivity shows it from the app's start, against the stub server. */
@RunWith(StubServerRunner::class)
class HomeScreenTest {

    @Test
    fun homeShowsThePlayingRadioAndItsControlsActOnThePlayer() {
        // The player outlives each test's application: start from nothing playing.
        NRJPlayer.getInstance().currentMedia = null
        NRJPlayer.getInstance().playingState = 1
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        runMainLooperUntil { activity.findViewById<View>(R.id.homeScrollView) != null }
        // Finds are made from the scroll view's parent, so views laid beside the scroll view are
        // found as well as those inside it.
        val home = activity.findViewById<View>(R.id.homeScrollView).parent as View
        val cards = home.findViewById<RecyclerView>(R.id.cardsRecyclerView)
        // Five or more cards means the app's infos have loaded.
        runMainLooperUntil { (cards.adapter?.itemCount ?: 0) >= 5 }

        home.findViewById<View>(R.id.playButton).performClick()
        val player = NRJPlayer.getInstance()
        // currentMedia is read right after the click, so the play tap sets it without waiting for
        // the looper.
        val radio = player.currentMedia as WebRadios
        // Each period in the claim is followed by a line break. Example: "A. B." is shown as "A.\n
        // B.\n".
        runMainLooperUntil { home.findViewById<TextView>(R.id.claim).text.toString() == radio.claim.replace(".", ".\n") }
        runMainLooperUntil { home.findViewById<TextView>(R.id.title).text.isNotEmpty() }
        assertTrue(home.findViewById<TextView>(R.id.artist).text.isNotEmpty())
        runMainLooperUntil { (home.findViewById<RecyclerView>(R.id.listeningRecyclerView).adapter?.itemCount ?: 0) > 0 }
        // The song on air (the playlist's entry 0) is shown above, not among the songs coming up.
        val playlist = MetadatasWorker.getPlaylistForRadioId(radio.radioId, player.currentSlot)!!
        // Example: a playlist with 4 entries shows 3 rows, because entry 0 is the song on air.
        assertEquals(playlist.metadatas!!.size - 1, home.findViewById<RecyclerView>(R.id.listeningRecyclerView).adapter!!.itemCount)

        // favorite: added at once, removed after confirmation
        val favorite = home.findViewById<ImageButton>(R.id.favoriteButtonRate)
        // The first tap on a radio that is not a favorite adds it at once.
        favorite.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SharedUtils.getInstance(activity).isFavorite(radio))
        // On a favorite, the tap only opens the confirmation dialog. The radio stays a favorite
        // until the positive button is pressed.
        favorite.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SharedUtils.getInstance(activity).isFavorite(radio))
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SharedUtils.getInstance(activity).isFavorite(radio))

        // HD, next hit, next
        val quality = SharedUtils.getInstance(activity).listeningQuality
        home.findViewById<View>(R.id.homePlayerHDFramelayout).performClick()
        // Each tap on the HD frame changes the stored quality, and the checkbox is checked only
        // when the quality is HIGH.
        assertTrue(quality != SharedUtils.getInstance(activity).listeningQuality)
        assertEquals(SharedUtils.getInstance(activity).listeningQuality == SharedUtils.HIGH, home.findViewById<CheckBox>(R.id.homePlayerHDCheckbox).isChecked)
        // Next hit is only tried on a radio with alternative slots. The test expects the slot to
        // equal the count of alternative URLs afterwards, for example 2 for a radio with two.
        if (radio.hasNext()) {
            home.findViewById<View>(R.id.nextHitButton).performClick()
            assertEquals(radio.nextAACURLs.size, player.currentSlot)
        }
        home.findViewById<View>(R.id.homePlayerNext).performClick()
        // Idling runs the work the tap posted before the new media is read.
        shadowOf(Looper.getMainLooper()).idle()
        val next = player.currentMedia as WebRadios
        assertTrue(next.radioId != radio.radioId)
        // The claim shown changes to the next radio's claim, formatted the same way as above.
        runMainLooperUntil { home.findViewById<TextView>(R.id.claim).text.toString() == next.claim.replace(".", ".\n") }
    }
}
