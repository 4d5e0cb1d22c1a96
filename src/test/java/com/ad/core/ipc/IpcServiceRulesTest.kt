/*
 * Checks two rules of the ad services' Messenger protocol. After an unbind and rebind, a view's
 * requests are answered again only once it resends its messenger. The VAST click-through reaches
 * the video view, and its click tracking is sent once, whether by request or by tap.
 */
package com.ad.core.ipc

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import com.ad.core.streaming.AdManagerStreamingSettings
import com.obleno.common.AdPlayer
import com.obleno.core.streaming.OblenoAdStreamManager
import com.obleno.testing.RecordingAdPlayer
import fr.synonia.nrj.runMainLooperUntil
import stubserver.StubServer
import stubserver.StubServerRunner
import com.ad.core.companion.ipc.AdCompanionService
import com.ad.core.video.ipc.AdVideoService
import com.obleno.obfuscated.ipc.MessageType
import com.obleno.obfuscated.message.AdVideoMessageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(StubServerRunner::class)
class IpcServiceRulesTest {

    /** A bind names its view by content://<id>; after an unbind, a bind again must send its messenger again. */
    @Test
    fun aViewBoundAgainIsAnsweredOnlyOnceItSentItsMessengerAgain() {
        val companionService = Robolectric.buildService(AdCompanionService::class.java).create().get()
        val videoService = Robolectric.buildService(AdVideoService::class.java).create().get()
        assertNull(bind(companionService, null))
        assertNull(bind(videoService, null))
        // Both services share the protocol but number messages with their own enums. Each
        // therefore runs the same steps with its own send-messenger, initialize request and
        // initialize response codes.
        listOf(companionService to Triple(MessageType.MSG_SEND_CLIENT_MESSENGER.rawValue, MessageType.MSG_INITIALIZE_REQUEST.rawValue, MessageType.MSG_INITIALIZE_RESPONSE.rawValue),
            videoService to Triple(AdVideoMessageType.MSG_SEND_CLIENT_MESSENGER.rawValue, AdVideoMessageType.MSG_INITIALIZE_REQUEST.rawValue, AdVideoMessageType.MSG_INITIALIZE_RESPONSE.rawValue))
            .forEach { (service, messages) ->
                val (sendMessenger, initialize, initialized) = messages
                val client = IpcClient()
                val intent = Intent().setData(Uri.parse("content://4"))
                val messenger = bind(service, 4)!!
                messenger.request(client, sendMessenger, 4)
                messenger.request(client, initialize, 4)
                service.onUnbind(intent)
                service.onRebind(intent)
                // The rebind left view 4 without a messenger, so this request is not answered;
                // only the response to the first initialize is on record.
                messenger.request(client, initialize, 4)
                assertEquals(listOf(initialized), client.whats())
                messenger.request(client, sendMessenger, 4)
                // With the messenger sent again, the next initialize is answered, making two
                // responses.
                messenger.request(client, initialize, 4)
                assertEquals(listOf(initialized, initialized), client.whats())
            }
    }

    /** The ad's VAST video click-through reaches the view; its click tracking fires once, by request or tap. */
    @Test
    fun theVideoViewGetsTheAdsClickThroughAndItsClickTrackingFiresOnce() {
        val service = Robolectric.buildService(AdVideoService::class.java).create().get()
        val client = IpcClient()
        val videos = bind(service, 5)!!
        videos.request(client, AdVideoMessageType.MSG_SEND_CLIENT_MESSENGER.rawValue, 5)
        videos.request(client, AdVideoMessageType.MSG_INITIALIZE_REQUEST.rawValue, 5)
        val player = RecordingAdPlayer()
        // The stream is played through a RecordingAdPlayer, whose loaded list shows when playback
        // has started.
        val stream = OblenoAdStreamManager(AdManagerStreamingSettings.Builder().adPlayerInstance(player).build())
        stream.play("${StubServer.BASE}/stream/nrj")
        runMainLooperUntil { player.loaded.isNotEmpty() }
        val vast = "${StubServer.BASE}/interactive/vast?id=81&adParameters=${Uri.encode("{}")}"
        // The VAST URL is encoded so that its own query stays inside the interactiveUrl parameter;
        // the ad is 30 seconds long with id 81.
        player.emitMetadata(AdPlayer.MetadataItem("url", "duration=30&adId=81&interactiveUrl=${Uri.encode(vast)}"))
        val changed = AdVideoMessageType.MSG_ON_VIDEO_CLICK_THROUGH_CHANGED_RESPONSE.rawValue
        runMainLooperUntil { client.whats().contains(changed) }
        assertEquals("${StubServer.BASE}/interactive/click?id=81", client.last(changed).data.getString("videoClickThrough"))

        videos.request(client, AdVideoMessageType.MSG_FIRE_CLICK_TRACKINGS_REQUEST.rawValue, 5)
        // Counts requests whose query equals the click event for ad 81 exactly.
        val clicks = { StubServer.requests.count { it.path == "/interactive/track" && it.query == "evt=click&id=81" } }
        runMainLooperUntil { clicks() > 0 }
        // The half-second pause lets late tracking requests arrive before the count is fixed.
        Thread.sleep(500)
        val fired = clicks()
        // An ACTION_UP event at (0, 0), sent parcelled as the tap on the video.
        val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)
        videos.request(client, AdVideoMessageType.MSG_NOTIFY_MOTION_EVENT_UP_REQUEST.rawValue, 5, data = Bundle().apply { putParcelable("event", tap) })
        videos.request(client, AdVideoMessageType.MSG_FIRE_CLICK_TRACKINGS_REQUEST.rawValue, 5)
        Thread.sleep(500)
        // Neither the tap nor a second fire request added a click tracking request.
        assertEquals(fired, clicks())
        stream.cleanup()
    }
}
