package com.ad.core.ipc

import android.content.Intent
import android.net.Uri
import com.ad.core.companion.ipc.AdCompanionService
import com.ad.core.video.ipc.AdVideoService
import com.obleno.obfuscated.ipc.MessageType
import com.obleno.obfuscated.message.AdVideoMessageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IpcRebindTest {

    /** A bind names its view by content://<id>; after an unbind, a bind again must send its messenger again. */
    @Test
    fun aViewBoundAgainIsAnsweredOnlyOnceItSentItsMessengerAgain() {
        val companionService = Robolectric.buildService(AdCompanionService::class.java).create().get()
        val videoService = Robolectric.buildService(AdVideoService::class.java).create().get()
        assertNull(bind(companionService, null))
        assertNull(bind(videoService, null))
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
                messenger.request(client, initialize, 4)
                assertEquals(listOf(initialized), client.whats())
                messenger.request(client, sendMessenger, 4)
                messenger.request(client, initialize, 4)
                assertEquals(listOf(initialized, initialized), client.whats())
            }
    }
}
