package fr.synonia.nrj.activities

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import fr.synonia.nrj.R
import fr.synonia.nrj.models.Card
import fr.synonia.nrj.models.Podcast
import fr.synonia.nrj.utils.ShortcutUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/** The genre wall from the home menu, and the cards opened by a tap, a launcher shortcut or a deep link. */
@RunWith(RobolectricTestRunner::class)
class GenreWallAndCardsTest {

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertTrue(condition())
    }

    private fun start(intent: Intent): MainActivity {
        StubServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        until { (activity.findViewById<RecyclerView>(R.id.cardsRecyclerView)?.adapter?.itemCount ?: 0) >= 5 }
        return activity
    }

    @Test
    fun genreWallOpensFromTheMenuAndListsTheGenres() {
        val main = start(Intent(Intent.ACTION_MAIN))
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_wall))
        val wallIntent = shadowOf(main).nextStartedActivity
        assertEquals(WallGenreActivity::class.java.name, wallIntent.component!!.className)
        val wall = Robolectric.buildActivity(WallGenreActivity::class.java, wallIntent).setup().get()
        val grid = wall.findViewById<RecyclerView>(R.id.wallGenreRecyclerView)
        assertEquals(6 + 2, grid.adapter!!.itemCount)
        until { grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val card = shadowOf(wall).nextStartedActivity.getSerializableExtra("EXTRA_CARD") as Card
        assertEquals(Card.Action.RADIOS, card.action)
        assertEquals("Hits", card.title)
    }

    @Test
    fun cardsShortcutsAndDeepLinksOpenTheirScreens() {
        val main = start(Intent(Intent.ACTION_MAIN))
        val cards = main.findViewById<RecyclerView>(R.id.cardsRecyclerView)
        until { cards.findViewHolderForAdapterPosition(0) != null }
        cards.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(CardActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val shortcut = start(Intent(Intent.ACTION_VIEW).putExtra(ShortcutUtils.EXTRA_SHORTCUT, 3))
        val favorites = shadowOf(shortcut).nextStartedActivity.getSerializableExtra("EXTRA_CARD") as Card
        assertEquals(Card.Action.FAVORITES, favorites.action)

        val link = start(Intent(Intent.ACTION_VIEW, Uri.parse("deeplink://podcasts_morning")))
        val podcast = shadowOf(link).nextStartedActivity
        assertEquals(PodcastEpisodesListActivity::class.java.name, podcast.component!!.className)
        assertTrue((podcast.getSerializableExtra("PODCAST_EXTRA") as Podcast).link.endsWith("/mts/podcasts/morning.json"))
    }
}
