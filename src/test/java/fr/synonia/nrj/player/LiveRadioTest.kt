package fr.synonia.nrj.player

import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.runMainLooperUntil
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import stubserver.AppRoutes
import stubserver.StubServer
import stubserver.StubServerRunner

@RunWith(StubServerRunner::class)
class LiveRadioTest {
    private lateinit var service: PlayerService

    @Before
    fun start() {
        service = PlayerService(RuntimeEnvironment.getApplication())
        // The player registers on the bus of the process's first Application; each test makes a new one.
        try {
            BaseApplication.eventBus!!.register(NRJPlayer.getInstance())
        } catch (alreadyOnThisBus: IllegalArgumentException) {
        }
    }

    @Test
    fun liveRadioPlaysWithTheStreamTitleAsCurrentSong() {
        val player = NRJPlayer.getInstance()
        val radios = BaseApplication.getAllWebRadios()
        // The song on air changes every AppRoutes.SONG_SECONDS: the title read is the one on air then.
        val onAirBefore = AppRoutes.currentTitle("nrj")
        player.play(radios[0], radios, false)
        runMainLooperUntil(20_000, "playing") { service.deliver(); player.isPlaying }
        assertTrue(StubServer.requests.any { it.path == "/streams/nrj.aac" })
        runMainLooperUntil(20_000, "stream title") { service.deliver(); BaseApplication.currentSg != null }
        assertTrue(BaseApplication.currentSg, BaseApplication.currentSg in setOf(onAirBefore, AppRoutes.currentTitle("nrj")))
    }
}
