package fr.synonia.nrj.player

import android.app.Application
import fr.synonia.nrj.services.player.NRJPlayerService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Android's part in the tests: hands the intents that the app starts NRJPlayerService with to one
 * running service, as the system would (Robolectric only records them).
 */
class PlayerService(private val app: Application) {
    private val controller = Robolectric.buildService(NRJPlayerService::class.java).create()
    private var startId = 0

    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            controller.get().onStartCommand(intent, 0, ++startId)
        }
    }
}
