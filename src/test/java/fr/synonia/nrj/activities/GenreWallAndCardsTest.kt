/*
 * Exercises MainActivity's card list and the screens it opens, with content served by the stub
 * server. start builds MainActivity for an intent and waits for at least five cards. tapLiveCard
 * waits for the live card at position 0 and returns the intent its click started. Each test builds
 * the next activity from the started intent and checks what it shows. The podcast test also calls
 * PlayerService.deliver inside its waits until the episode's media is requested from the server.
 */
package fr.synonia.nrj.activities

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.ListView
import android.widget.MediaController
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import fr.synonia.nrj.R
import fr.synonia.nrj.models.Card
import fr.synonia.nrj.models.PodcastEpisode
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.player.PlayerService
import fr.synonia.nrj.runMainLooperUntil
import fr.synonia.nrj.utils.ShortcutUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubserver.AppRoutes
import stubserver.StubServer
import stubserver.StubServerRunner

/** The genre wall from the home menu, and the cards opened by a tap, a launcher shortcut or a deep link. */
@RunWith(StubServerRunner::class)
class GenreWallAndCardsTest {

    /**
     * Cards arrive from server responses after setup, so each test waits for at least five before
     * it interacts.
     */
    private fun start(intent: Intent): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        runMainLooperUntil { (activity.findViewById<RecyclerView>(R.id.cardsRecyclerView)?.adapter?.itemCount ?: 0) >= 5 }
        return activity
    }

    /** Taps the first card, the live one added once the stub's live video has come: the intent it started. */
    private fun tapLiveCard(main: MainActivity): Intent {
        val cards = main.findViewById<RecyclerView>(R.id.cardsRecyclerView)
        // The click needs at least seven cards and a bound holder at position 0, which is the live
        // card.
        runMainLooperUntil { cards.adapter!!.itemCount >= 7 && cards.findViewHolderForAdapterPosition(0) != null }
        cards.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun genreWallOpensFromTheMenuAndListsTheGenres() {
        val main = start(Intent(Intent.ACTION_MAIN))
        // clickMenuItem returns true only when the activity handled the wall menu item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_wall))
        val wallIntent = shadowOf(main).nextStartedActivity
        assertEquals(WallGenreActivity::class.java.name, wallIntent.component!!.className)
        val wall = Robolectric.buildActivity(WallGenreActivity::class.java, wallIntent).setup().get()
        val grid = wall.findViewById<RecyclerView>(R.id.wallGenreRecyclerView)
        // The test expects eight grid items, written as 6 + 2, and expects position 1 to open the
        // Hits genre as a RADIOS card.
        assertEquals(6 + 2, grid.adapter!!.itemCount)
        runMainLooperUntil { grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val card = shadowOf(wall).nextStartedActivity.getSerializableExtra("EXTRA_CARD") as Card
        assertEquals(Card.Action.RADIOS, card.action)
        assertEquals("Hits", card.title)
    }

    @Test
    fun cardsAndShortcutsOpenTheirScreens() {
        val main = start(Intent(Intent.ACTION_MAIN))
        val cards = main.findViewById<RecyclerView>(R.id.cardsRecyclerView)
        // the live card in its promo window (stub server) and the alarm card open theirs through MainActivity
        val live = tapLiveCard(main)
        assertEquals(CardActivity::class.java.name, live.component!!.className)
        assertEquals("Live 1", (live.getSerializableExtra("EXTRA_CARD") as Card).title)
        // Position 6 may lie outside the laid-out rows, so the list scrolls there and waits for
        // its holder before the alarm card is clicked.
        cards.scrollToPosition(6)
        runMainLooperUntil { cards.findViewHolderForAdapterPosition(6) != null }
        cards.findViewHolderForAdapterPosition(6)!!.itemView.performClick()
        assertEquals(Card.Action.ALARM, (shadowOf(main).nextStartedActivity.getSerializableExtra("EXTRA_CARD") as Card).action)

        // A fresh MainActivity started with shortcut extra 3 is expected to go straight to the
        // favorites card.
        val shortcut = start(Intent(Intent.ACTION_VIEW).putExtra(ShortcutUtils.EXTRA_SHORTCUT, 3))
        val favorites = shadowOf(shortcut).nextStartedActivity.getSerializableExtra("EXTRA_CARD") as Card
        assertEquals(Card.Action.FAVORITES, favorites.action)
    }

    @Test
    fun liveCardOfALiveOnAirOpensTheLiveVideoWithoutControls() {
        // The stub puts the app's radio's live on air (as it serves radio 2's).
        val onAir = AppRoutes::class.java.getDeclaredField("LIVES_ON_AIR").apply { isAccessible = true }.get(null) as MutableSet<String>
        // The stub's LIVES_ON_AIR set is read by reflection and given "1", so the live card opens
        // a video. The finally block removes it, so other tests see the set unchanged.
        onAir.add("1")
        try {
            val intent = tapLiveCard(start(Intent(Intent.ACTION_MAIN)))
            assertEquals(NRJVideoActivity::class.java.name, intent.component!!.className)
            val video = Robolectric.buildActivity(NRJVideoActivity::class.java, intent).setup().get()
            // The VideoView is the first child of the detail container, and it plays the stub's
            // live_1 playlist.
            val videoView = video.findViewById<ViewGroup>(R.id.detailContainer).getChildAt(0) as VideoView
            assertEquals(StubServer.BASE + "/videos/live_1.m3u8", shadowOf(videoView).videoURIString)
            // A null mMediaController field, read by reflection, shows that no playback controls
            // were attached.
            assertNull(ReflectionHelpers.getField<MediaController>(videoView, "mMediaController"))
        } finally {
            onAir.remove("1")
        }
    }

    @Test
    fun podcastDeepLinkListsTheEpisodesAndPlaysTheGivenOneThenATappedOne() {
        // 42: the second episode of the stub's "morning" podcast
        val main = start(Intent(Intent.ACTION_VIEW, Uri.parse("deeplink://podcasts_morning/episodeId/42")))
        // The deep link makes MainActivity forward to the podcast's episode list.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PodcastEpisodesListActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(PodcastEpisodesListActivity::class.java, intent).setup().get()
        val list = screen.findViewById<ViewGroup>(R.id.detailContainer).getChildAt(0) as ListView
        // Two rows, one for each of the morning podcast's episodes.
        runMainLooperUntil { list.childCount == 2 }
        assertEquals(listOf("morning #1", "morning #2"), (0 until 2).map { list.adapter.getItem(it) })
        val player = NRJPlayer.getInstance()
        // PlayerService is built directly, and each wait calls deliver before checking whether the
        // stub server has seen the media request.
        val service = PlayerService(main.application)
        // The deep link's episode 42 becomes the player's current media before any tap.
        assertEquals(42, (player.currentMedia as PodcastEpisode).id)
        runMainLooperUntil(20_000, "episode 2 requested") { service.deliver(); StubServer.requests.any { it.path == "/media/episode2.mp3" } }

        // Tapping row 0 switches playback to the first episode, whose media request is awaited
        // next. stop and a final deliver then end playback.
        shadowOf(list).performItemClick(0)
        val tapped = player.currentMedia as PodcastEpisode
        assertEquals(2, tapped.podcast.episodes.size)
        runMainLooperUntil(20_000, "episode 1 requested") { service.deliver(); StubServer.requests.any { it.path == "/media/episode1.mp3" } }
        player.stop()
        service.deliver()
    }
}
