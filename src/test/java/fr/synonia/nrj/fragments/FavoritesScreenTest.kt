/*
 * Drives the favorites flow from the home screen. Two radios are added as favorites, then the home
 * list's favorites card is found and tapped. The test checks that the tap starts CardActivity, and
 * because Robolectric only records started activities, it builds that activity itself from the
 * recorded intent. On that screen it plays the first favorite. It then removes both favorites
 * through the confirmation dialog, checking the list size before and after each confirmation, and
 * checks that the placeholder appears once the list is empty.
 */
package fr.synonia.nrj.fragments

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.activities.CardActivity
import fr.synonia.nrj.activities.MainActivity
import fr.synonia.nrj.models.Card
import fr.synonia.nrj.models.WebRadios
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.utils.SharedUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import fr.synonia.nrj.runMainLooperUntil
import stubserver.StubServerRunner
import java.time.Duration

/** The favorites screen, opened from the home screen's favorites card. */
@RunWith(StubServerRunner::class)
class FavoritesScreenTest {

    @Test
    fun favoritesPlayAndRemoveAfterConfirmationThenShowThePlaceholder() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // The favorites are stored before the home list is awaited, so the favorites card sees
        // them.
        SharedUtils.getInstance(main).addFavorite(BaseApplication.getRadioById(2))
        SharedUtils.getInstance(main).addFavorite(BaseApplication.getRadioById(3))
        var cards: RecyclerView? = null
        runMainLooperUntil { cards = main.findViewById(R.id.cardsRecyclerView); (cards?.adapter?.itemCount ?: 0) >= 5 }
        // The adapter holds more items than infos.cards, and this assumes the extra ones come
        // first. Example: the favorites card is at index 3 of 6 cards and the adapter has 8 items,
        // so position = 3 + (8 − 6) = 5.
        val position = BaseApplication.infos!!.cards.indexOfFirst { it.action == Card.Action.FAVORITES } + (cards!!.adapter!!.itemCount - BaseApplication.infos!!.cards.size)
        cards!!.scrollToPosition(position)
        // findViewHolderForAdapterPosition returns null until the row is laid out, so the test
        // scrolls first and then waits for the row to be bound.
        runMainLooperUntil { cards!!.findViewHolderForAdapterPosition(position) != null }
        cards!!.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // nextStartedActivity is the intent the card tap tried to start.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(CardActivity::class.java.name, opened.component!!.className)

        val screen = Robolectric.buildActivity(CardActivity::class.java, opened).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.favoritesRecyclerView)
        val placeholder = screen.findViewById<View>(R.id.favoritePlaceholder)
        // Waiting for row 1 means both favorites are bound before the list is checked.
        runMainLooperUntil { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(View.GONE, placeholder.visibility)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val played = NRJPlayer.getInstance().currentMedia as WebRadios
        // The test does not fix the list's order, so either favorite may be in row 0.
        assertTrue(played.radioId == 2 || played.radioId == 3)

        // Each pass taps the toggle on row 0. The row stays in the list until the dialog's
        // positive button is pressed. Trace: left = 1 gives a count of 2, then 1; left = 0 gives
        // 1, then 0.
        for (left in 1 downTo 0) {
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.favoriteToggleButton).performClick()
            // Idling lets the toggle's dialog be shown before it is fetched.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(left + 1, list.adapter!!.itemCount)
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(left, list.adapter!!.itemCount)
        }
        assertTrue(SharedUtils.getInstance(screen).favorites.isEmpty())
        // With the last favorite gone, the placeholder replaces the list.
        assertEquals(View.VISIBLE, placeholder.visibility)
    }
}
