/*
 * Runs the singleton NRJPlayer against the stub server. The player starts NRJPlayerService through
 * intents, and each test's PlayerService hands those intents to a running service. Every wait goes
 * through until, which delivers pending intents before each check of its condition. Before each
 * test, the player is registered on that test's new event bus. After each test, the player is
 * stopped and the stop is delivered. Tests observe the player in three ways: through @Subscribe
 * listeners on the bus, through the paths in StubServer.requests, and through the player's own
 * state, such as isPlaying, currentPosition and playingState.
 */
package fr.synonia.nrj.player

import android.os.AsyncTask
import android.os.Looper
import com.google.gson.Gson
import com.squareup.otto.Subscribe
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.models.Mixtape
import fr.synonia.nrj.models.Playlist
import fr.synonia.nrj.models.Podcast
import fr.synonia.nrj.models.WebRadios
import fr.synonia.nrj.models.events.PlaylistChangedEvent
import fr.synonia.nrj.utils.SharedUtils
import fr.synonia.nrj.models.events.CountDownTimerTickEvent
import fr.synonia.nrj.models.events.PlayingCompletionEvent
import fr.synonia.nrj.runMainLooperUntil
import fr.synonia.nrj.services.MixtapeDownloaderAsynctask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import stubserver.StubServerRunner
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every test here plays real requests to the stub server and waits on the main looper, so a test's
 * timing depends on that server's responses.
 */
@RunWith(StubServerRunner::class)
class PlayerJobsTest {
    /**
     * A new service wrapper is made for each test because each test has a new Application.
     */
    private lateinit var service: PlayerService
    /**
     * The player is a singleton, so its state carries from one test to the next.
     */
    private val player = NRJPlayer.getInstance()

    @Before
    fun start() {
        service = PlayerService(RuntimeEnvironment.getApplication())
        // Otto throws IllegalArgumentException when an object is registered twice on the same bus,
        // so that case is ignored.
        try {
            BaseApplication.eventBus!!.register(player)
        } catch (alreadyOnThisBus: IllegalArgumentException) {
        }
    }

    /** The next test's player must not hear this one's stream (its service would post on the new bus). */
    @After
    fun stopPlaying() {
        // Stopping the player alone is not enough. The stop's intents only reach the service once
        // they are delivered.
        player.stop()
        service.deliver()
    }

    /**
     * Each poll first hands the service any intents the player started, then checks the condition.
     * The wait gives up after 20 000 ms, and `what` names the wait.
     */
    private fun until(what: String, condition: () -> Boolean) = runMainLooperUntil(20_000, what) { service.deliver(); condition() }

    @Test
    fun aFailingStreamFallsBackToTheRadiosNextUrl() {
        val radios = BaseApplication.getAllWebRadios()
        player.play(radios[2], radios, false)
        until("playing the fallback") { player.isPlaying }
        // The request for the radio's first stream was made before playback settled on the mp3
        // URL.
        assertTrue(StubServer.requests.any { it.path == "/streams/rire.aac" })
        assertTrue(player.currentPlayingItem.url.contains("/streams/rire_mp3.mp3"))
    }

    @Test
    fun theSleepTimerTicksThenStopsPlayback() {
        val ticks = mutableListOf<Long>()
        // Otto finds the @Subscribe method on this anonymous object by reflection, so the ticks
        // are collected without a named class.
        val listener = object {
            @Subscribe
            fun onTick(event: CountDownTimerTickEvent) {
                ticks += event.remaining
            }
        }
        BaseApplication.eventBus!!.register(listener)
        val radios = BaseApplication.getAllWebRadios()
        player.play(radios[1], radios, false)
        until("playing") { player.isPlaying }
        // With a 1 000 ms timer, the ticks must end at 0 and playback must stop.
        player.startCountDownTimer(1_000)
        assertTrue(player.isCountDownRunning)
        until("the end of the timer") { !player.isPlaying }
        assertFalse(player.isCountDownRunning)
        assertEquals(0L, ticks.last())
        // More than two ticks arrive within the one second.
        assertTrue(ticks.size > 2)
    }

    @Test
    fun aNewSleepTimerReplacesTheRunningOne() {
        val radios = BaseApplication.getAllWebRadios()
        player.play(radios[1], radios, false)
        until("playing") { player.isPlaying }
        player.startCountDownTimer(1_000)
        // The 60 000 ms timer replaces the 1 000 ms one. After 2 000 ms of idling, the first timer
        // would have stopped playback had it kept running.
        player.startCountDownTimer(60_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
        service.deliver()
        assertTrue(player.isCountDownRunning)
        assertTrue(player.isPlaying)
        // The timer is cancelled so it cannot stop a later test's playback.
        player.cancelCountDownTimer()
    }

    @Test
    fun theJinglePlaysToItsEnd() {
        var ended = false
        BaseApplication.eventBus!!.register(object {
            @Subscribe
            fun onCompletion(event: PlayingCompletionEvent) {
                ended = true
            }
        })
        player.playJingle()
        // The jingle is played with no radio playing, and the test waits for its completion event.
        until("the end of the jingle") { ended }
    }

    @Test
    fun theJingleEndsOnce() {
        var ends = 0
        BaseApplication.eventBus!!.register(object {
            @Subscribe
            fun onCompletion(event: PlayingCompletionEvent) {
                ends++
            }
        })
        player.playJingle()
        until("the end of the jingle") { ends > 0 }
        // The extra 500 ms gives a second completion event time to arrive, and the count must
        // still be 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, ends)
    }

    @Test
    fun aJingleOverAPlayingRadioPlaysToItsEndThenTheRadioResumes() {
        var ended = false
        BaseApplication.eventBus!!.register(object {
            @Subscribe
            fun onCompletion(event: PlayingCompletionEvent) {
                ended = true
            }
        })
        val radios = BaseApplication.getAllWebRadios()
        player.play(radios[1], radios, false)
        until("playing") { player.isPlaying }
        // Only the path is kept, because requests are matched by path.
        val stream = URL(player.currentPlayingItem.url).path
        player.playJingle()
        until("the end of the jingle") { ended }
        // Only requests made after the jingle ended count, so the radio's first request can't
        // satisfy the wait.
        val before = StubServer.requests.size
        until("the radio again") { player.isPlaying && StubServer.requests.drop(before).any { it.path == stream } }
    }

    @Test
    fun aPodcastEpisodePausesResumesSeeksAndStops() {
        // The podcast JSON is read from the stub server on the test's own thread before anything
        // plays.
        val podcast = Gson().fromJson(URL(StubServer.BASE + "/mts/podcasts/morning.json").readText(), Podcast::class.java)
        // The episode is given its podcast before it is played.
        val episode = podcast.episodes[0].apply { setPodcast(podcast) }
        player.play(episode)
        // A position above 0 shows that playback really progresses, not only that the state says
        // playing.
        until("playing the episode") { player.isPlaying && player.currentPosition > 0 }
        assertTrue(StubServer.requests.any { it.path == "/media/episode1.mp3" })
        player.pause()
        // In these tests, pause leads to state 2 and stop leads to state 1.
        until("paused") { player.playingState == 2 }
        val pausedAt = player.currentPosition
        player.play(false)
        until("playing again") { player.isPlaying && player.currentPosition > pausedAt }
        // Resume continues from near the paused position, within 5 000 ms, and does not restart
        // from 0.
        assertTrue(player.currentPosition < pausedAt + 5_000)
        player.seekTo(40_000)
        // After the seek, playback continues at or past 40 000 ms.
        until("playing past the seek") { player.isPlaying && player.currentPosition >= 40_000 }
        player.stop()
        until("stopped") { player.playingState == 1 }
    }

    /** Waits until the player plays from a new request for the stream. */
    private fun playsStream(path: String) {
        // A radio may already have been requested earlier in the test, so a new request is needed
        // beyond the count taken here.
        val before = StubServer.requests.count { it.path == path }
        until("playing $path") { player.isPlaying && StubServer.requests.count { it.path == path } > before }
    }

    @Test
    fun theSkipListNextHitSlotsAndHdChooseTheStream() {
        // The subscriber may add to this list while the test is reading it, which
        // CopyOnWriteArrayList allows.
        val playlists = CopyOnWriteArrayList<Playlist>()
        BaseApplication.eventBus!!.register(object {
            @Subscribe
            fun onPlaylist(event: PlaylistChangedEvent) {
                playlists += event.playlist
            }
        })
        val radios = BaseApplication.getAllWebRadios()
        // The skip list's order differs from the app's own radio order. Previous from index 0
        // wraps to index 2 (radios[1], cherie), and next from index 2 wraps back to index 0 (nrj).
        val skipList = arrayListOf(radios[0], radios[3], radios[1])
        player.play(radios[0], skipList, false)
        playsStream("/streams/nrj.aac")
        player.skipToPrevious()
        playsStream("/streams/cherie.aac")
        player.skipToNext()
        playsStream("/streams/nrj.aac")
        // "Next hit": the radio's first alternative slot, then that slot's playlist (its songs).
        player.next()
        val hits = setOf("The Business", "Overdrive")
        // Only the slot's two songs are accepted as the current title.
        until("the next hit slot's playlist") { player.currentMetaData?.title in hits }
        // The slot's playlist is announced on the bus with id 1.
        assertTrue(playlists.any { it.id == 1 && it.currentMetadata.title in hits })
        until("playing the slot") { player.isPlaying && StubServer.requests.any { it.path == "/streams/nrj_hits.aac" } }
        // Repeated next goes through the slots: hits, then new, then back to the main nrj stream.
        player.next()
        playsStream("/streams/nrj_new.aac")
        player.next()
        playsStream("/streams/nrj.aac")
        // Setting HIGH and replaying makes the player request the HD stream.
        SharedUtils.getInstance(RuntimeEnvironment.getApplication()).listeningQuality = SharedUtils.HIGH
        player.play(false)
        playsStream("/streams/nrj_hd.aac")
        assertTrue(player.isHD)
        // The replay keeps the skip list.
        player.skipToNext()
        // After the replay, next still follows the custom list: from index 0 it goes to radios[3],
        // named Nostalgie.
        assertEquals("Nostalgie", (player.currentMedia as WebRadios).name)
    }

    @Test
    fun aDownloadedMixtapePlaysFromItsFile() {
        val shared = SharedUtils.getInstance(RuntimeEnvironment.getApplication())
        // Only the fields the player and the downloader need are set. The url points at the stub
        // server.
        val mixtape = Gson().fromJson("{\"title\": \"Mix\", \"radioId\": 1, \"url\": \"${StubServer.BASE}/media/mixtape1.mp3\", \"duration\": 60}", Mixtape::class.java)
        // The download runs on the pool thread. The wait ends once SharedUtils lists the
        // downloaded mixtape.
        MixtapeDownloaderAsynctask(mixtape).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        until("the download") { shared.mixtapes.isNotEmpty() }
        val downloaded = shared.mixtapes[0]
        // The file at localUrl must not be empty.
        assertTrue(File(downloaded.localUrl).length() > 0)
        player.play(downloaded)
        until("playing the mixtape") { player.isPlaying && player.currentPosition > 0 }
        // Exactly one request was made to the mixtape URL, which is the download. Playback read
        // the local file and made no request of its own.
        assertEquals(1, StubServer.requests.count { it.path == "/media/mixtape1.mp3" })
    }
}
