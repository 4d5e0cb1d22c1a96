package com.ad.core.ipc

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.Surface
import com.ad.core.AdSDK
import com.ad.core.companion.CompanionResourceType
import com.ad.core.companion.ipc.AdCompanionService
import com.ad.core.multiprocess.ipc.ProcessIpcService
import com.ad.core.streaming.AdManagerStreamingSettings
import com.ad.core.video.ipc.AdVideoService
import com.obleno.common.AdPlayer
import com.obleno.common.video.AdVideoState
import com.obleno.core.streaming.OblenoAdStreamManager
import com.obleno.obfuscated.ipc.MessageType
import com.obleno.obfuscated.ipc.ProcessIpcMessageType
import com.obleno.obfuscated.message.AdVideoMessageType
import com.obleno.testing.RecordingAdPlayer
import fr.synonia.nrj.runMainLooperUntil
import fr.synonia.nrj.startContentProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import stubserver.StubServerRunner
import java.time.Duration

/** A bound client: the messenger its requests name as replyTo, and the replies it got. */
class IpcClient {
    val replies = mutableListOf<Message>()
    /**
     * Each reply is copied with Message.obtain because the framework recycles the original once
     * the handler returns; returning true marks it handled.
     */
    val messenger = Messenger(Handler(Looper.getMainLooper()) { replies += Message.obtain(it); true })
    fun whats() = replies.map { it.what }
    /**
     * Throws NoSuchElementException when no reply with that code has arrived.
     */
    fun last(what: Int) = replies.last { it.what == what }
}

fun bind(service: Service, id: Int? = null): Messenger? =
    service.onBind(Intent().setData(id?.let { Uri.parse("content://$it") }))?.let { Messenger(it) }

/** Sends a request as the views do (their id in arg2, their messenger as replyTo) and lets it run. */
fun Messenger.request(client: IpcClient, what: Int, id: Int = 0, arg1: Int = 0, data: Bundle? = null) {
    // The view id goes in arg2, and arg1 carries extra values such as a state. The target is null
    // because the Messenger delivers the message.
    send(Message.obtain(null, what, arg1, id).also { message ->
        message.replyTo = client.messenger
        data?.let { message.data = it }
    })
    // Idling runs the service's handling and any replies queued on the main looper, so they are in
    // client.replies when this returns.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(StubServerRunner::class)
class IpcServicesTest {

    @Test
    fun theBoundServicesAnswerTheirViewsThroughAnAdBreak() {
        startContentProviders()
        // The services are held here as Android holds a bound service (the process model's listeners are weak).
        val companion = IpcClient()
        val companionsService = Robolectric.buildService(AdCompanionService::class.java).create().get()
        val companions = bind(companionsService, 7)!!
        listOf(MessageType.MSG_SEND_CLIENT_MESSENGER, MessageType.MSG_INITIALIZE_REQUEST, MessageType.MSG_REGISTER_REQUEST)
            .forEach { companions.request(companion, it.rawValue, 7) }
        // Three requests give two replies: the messenger is taken without a reply, initialize is
        // answered, and register is answered with check-for-new-data.
        assertEquals(listOf(MessageType.MSG_INITIALIZE_RESPONSE, MessageType.MSG_CHECK_FOR_NEW_DATA_RESPONSE).map { it.rawValue }, companion.whats())

        val video = IpcClient()
        val videosService = Robolectric.buildService(AdVideoService::class.java).create().get()
        val videos = bind(videosService, 3)!!
        val surface = Surface(SurfaceTexture(0))
        videos.request(video, AdVideoMessageType.MSG_SEND_CLIENT_MESSENGER.rawValue, 3)
        videos.request(video, AdVideoMessageType.MSG_INITIALIZE_REQUEST.rawValue, 3)
        // The surface is parcelled under "surface" and later checked on the player.
        videos.request(video, AdVideoMessageType.MSG_SET_SURFACE_REQUEST.rawValue, 3, data = Bundle().apply { putParcelable("surface", surface) })
        // The video state goes in arg1 as its raw value.
        videos.request(video, AdVideoMessageType.MSG_SET_AD_VIDEO_STATE_REQUEST.rawValue, 3, AdVideoState.FULLSCREEN.rawValue)
        // Of the four requests, only initialize is answered.
        assertEquals(listOf(AdVideoMessageType.MSG_INITIALIZE_RESPONSE.rawValue), video.whats())

        val process = IpcClient()
        val foregroundService = Robolectric.buildService(ProcessIpcService::class.java).create().get()
        // Unlike the view services, this one returns a binder for an intent with no id.
        val foreground = bind(foregroundService)!!
        foreground.request(process, ProcessIpcMessageType.MSG_SEND_CLIENT_MESSENGER.rawValue)
        foreground.request(process, ProcessIpcMessageType.MSG_INITIALIZE_REQUEST.rawValue)
        // There is no reply yet, not even to initialize.
        assertTrue(process.replies.isEmpty())

        // An ad break with a companion (the app's start set the companion server and zone).
        val player = RecordingAdPlayer()
        val stream = OblenoAdStreamManager(AdManagerStreamingSettings.Builder().adPlayerInstance(player).build())
        stream.play("${StubServer.BASE}/stream/nrj")
        runMainLooperUntil { player.loaded.isNotEmpty() }
        // Metadata for a 5-second ad with id 78, a companion and context ipc, which the tracking
        // check below looks for.
        player.emitMetadata(AdPlayer.MetadataItem("url", "duration=5&adId=78&companion=1&context=ipc"))
        // The surface and fullscreen state sent by the video view have reached the player.
        assertEquals(surface, player.surface)
        assertEquals(AdVideoState.FULLSCREEN, player.state)
        player.play()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AdVideoMessageType.MSG_ON_VIDEO_STARTED.rawValue, video.whats().last())

        // The third reply is a further check-for-new-data reply carrying the companion.
        runMainLooperUntil { companion.replies.size == 3 }
        val update = companion.last(MessageType.MSG_CHECK_FOR_NEW_DATA_RESPONSE.rawValue).data
        assertTrue(update.getBoolean("shouldUpdate"))
        // The update names the stub ad server's 300x250 static image.
        assertTrue(update.getString("companionResource")!!.endsWith("/adserver/assets/companion-300x250.png"))
        assertEquals(CompanionResourceType.STATIC.rawValue, update.getInt("companionResourceType"))
        assertEquals(300, update.getInt("companionWidth"))
        companions.request(companion, MessageType.MSG_FIRE_CLICK_TRACKINGS_REQUEST.rawValue, 7)
        runMainLooperUntil { StubServer.requests.any { it.path == "/adserver/track" && it.query.contains("context=ipc") && it.query.contains("event=click") } }

        // The app comes to the screen and leaves it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Setting up an activity puts the UI process model in the foreground.
        assertTrue(AdSDK.uiProcessIpcModel!!.isInForeground)
        shadowOf(Looper.getMainLooper()).idle()
        // arg1 of the foreground status is 1 here and 0 once the activity stops.
        assertEquals(1, process.last(ProcessIpcMessageType.MSG_FOREGROUND_STATUS_RESPONSE.rawValue).arg1)
        assertTrue(video.last(AdVideoMessageType.MSG_ON_APP_STATE_CHANGED_RESPONSE.rawValue).data.getBoolean("isInForeground"))
        activity.pause().stop()
        // One second on the main looper's clock lets the background status go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, process.last(ProcessIpcMessageType.MSG_FOREGROUND_STATUS_RESPONSE.rawValue).arg1)

        videos.request(video, AdVideoMessageType.MSG_CLEAR_SURFACE_REQUEST.rawValue, 3)
        assertNull(player.surface)
        // Unregistered, the companion view hears nothing of the break's end.
        companions.request(companion, MessageType.MSG_UNREGISTER_REQUEST.rawValue, 7)
        // Five seconds covers the ad's duration, yet no reply is added after the unregister.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(3, companion.replies.size)
        stream.cleanup()
        // Each service created directly is destroyed by hand before the test ends.
        listOf(companionsService, videosService, foregroundService).forEach { it.onDestroy() }
    }
}
