package com.ad.core.video.ipc

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.RemoteException
import android.view.MotionEvent
import android.view.Surface
import androidx.annotation.VisibleForTesting
import com.ad.core.utils.common.extension.stackTraceString
import com.ad.core.video.AdVideoPlayState
import com.ad.core.video.internal.AdVideoModelInterface
import com.obleno.common.log.DefaultLogger
import com.obleno.common.video.AdVideoState
import com.obleno.obfuscated.model.AdVideoModel
import com.obleno.obfuscated.message.AdVideoMessageType
import com.obleno.obfuscated.message.AdVideoMessageType.*
import java.lang.ref.WeakReference

/**
 * Service for handling all AdVideo's client-server communication
 * This Service is shared between all the clients,
 * so in all methods we must identify which client is making the request
 */
internal class AdVideoService : Service(), AdVideoModelInterface.Listener {
    /**
     * Holds one model per view id, created on bind or rebind and removed by releaseVideoModel.
     */
    @VisibleForTesting
    internal var videoModelMap: MutableMap<Int, AdVideoModel> = mutableMapOf()
    /**
     * Holds the Messenger returned from onBind for each view id; releaseVideoModel keeps these
     * entries, and only onDestroy clears them.
     */
    @VisibleForTesting
    internal var incomingMessengerMap: MutableMap<Int, Messenger> = mutableMapOf()
    /**
     * Holds client reply messengers registered by MSG_SEND_CLIENT_MESSENGER; while a view has
     * none, its events are dropped without error.
     */
    @VisibleForTesting
    internal var outgoingMessengerMap: MutableMap<Int, Messenger> = mutableMapOf()


    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        incomingMessengerMap.clear()
        outgoingMessengerMap.clear()
        videoModelMap.clear()
        super.onDestroy()
    }

    /**
     * This is called when the client starts communication.
     * @return The binder of the messenger used to communicate, or null if the intent holds no videoViewId.
     */
    override fun onBind(intent: Intent): IBinder? {
        // A missing or non-numeric id yields null, so no binder is returned. Binding an id again
        // replaces both its messenger and its model.
        return intent.parseVideoViewId()?.let { videoViewId ->
            val messenger = Messenger(ServiceMessageHandler(this)).also { messenger ->
                incomingMessengerMap[videoViewId] = messenger
            }
            // The listener is attached right after creation so every model event is routed back
            // through this service.
            videoModelMap[videoViewId] = AdVideoModel(videoViewId)
            videoModelMap[videoViewId]?.setListener(this@AdVideoService)

            messenger.binder
        }
    }

    /**
     * Only called because onUnbind returns true; a fresh model is built since unbind removed the
     * old one, while the incoming messenger from onBind stays in place.
     */
    override fun onRebind(intent: Intent) {
        intent.parseVideoViewId()?.let { videoViewId ->
            videoModelMap[videoViewId] = AdVideoModel(videoViewId)
            videoModelMap[videoViewId]?.setListener(this@AdVideoService)
        }
    }

    /**
     * This will be called when the client stops communication.
     * The client's video model and outgoing messenger are released using the videoViewId
     * @param intent [Intent] pared with videoViewId
     */
    override fun onUnbind(intent: Intent): Boolean {
        // If the id cannot be parsed, all maps stay unchanged.
        intent.parseVideoViewId()?.let { videoViewId ->
            releaseVideoModel(videoViewId)
        }

        // Returning true asks the system to call onRebind when a client binds again.
        return true
    }

    override fun onInitializationFinished(vid: Int) {
        sendMessageToClient(vid, MSG_INITIALIZE_RESPONSE)
    }

    override fun onCleanupFinished(vid: Int) {
        sendMessageToClient(vid, MSG_CLEAN_UP_RESPONSE)
    }

    override fun onVideoBufferingEnd(vid: Int) {
        sendMessageToClient(vid, MSG_ON_VIDEO_BUFFERING_END)
    }

    /**
     * A null click-through is still sent, stored as null under the same key.
     */
    override fun onVideoClickThroughChanged(vid: Int, videoClickThrough: String?) {
        sendMessageToClient(vid, MSG_ON_VIDEO_CLICK_THROUGH_CHANGED_RESPONSE, bundle = Bundle().apply {
            putString("videoClickThrough", videoClickThrough)
        })
    }

    override fun onVideoSizeChanged(vid: Int, width: Int, height: Int) {
        sendMessageToClient(vid, MSG_ON_VIDEO_SIZE_CHANGED_RESPONSE, bundle = Bundle().apply {
            putInt("videoWidth", width)
            putInt("videoHeight", height)
        })
    }

    override fun onVideoStarted(vid: Int) {
        sendMessageToClient(vid, MSG_ON_VIDEO_STARTED)
    }

    override fun onVideoEnded(vid: Int) {
        sendMessageToClient(vid, MSG_ON_VIDEO_ENDED)
    }

    override fun onVideoBufferingStart(vid: Int) {
        sendMessageToClient(vid, MSG_ON_VIDEO_BUFFERING_START)
    }

    override fun onVideoPlayStateChanged(vid: Int, playState: AdVideoPlayState) {
        // Play state changes are not forwarded to the client
    }

    override fun onAppStateChanged(vid: Int, isInForeground: Boolean) {
        sendMessageToClient(vid, MSG_ON_APP_STATE_CHANGED_RESPONSE, bundle = Bundle().apply {
            putBoolean("isInForeground", isInForeground)
        })
    }

    /**
     * The listener is cleared before cleanupModel, so the model's cleanup events, such as
     * onCleanupFinished, never reach the client.
     */
    fun releaseVideoModel(videoViewId: Int) {
        videoModelMap[videoViewId]?.setListener(null)
        videoModelMap[videoViewId]?.cleanupModel()

        outgoingMessengerMap.remove(videoViewId)
        videoModelMap.remove(videoViewId)
    }

    @VisibleForTesting
    internal fun sendMessageToClient(vid: Int, msgType: AdVideoMessageType, argInt: Int = 0, bundle: Bundle? = null) {
        try {
            // The what field is the message type's raw value and arg1 is argInt. arg2 stays 0,
            // since each client has its own reply messenger and needs no view id.
            Message.obtain(null, msgType.rawValue, argInt, 0).also { msg ->
                bundle?.let { msg.setData(it) }
                // With no reply messenger registered for vid, nothing is sent and no exception is
                // raised.
                outgoingMessengerMap[vid]?.send(msg)
            }
        } catch (e: RemoteException) {
            DefaultLogger.e("AdVideoService", "sendMessageToClient: [$vid]: RemoteException while sending message to view: ${e.stackTraceString()}")
            // A RemoteException means the client's messenger cannot be reached, so its model and
            // reply messenger are released; any later event for that id is dropped.
            releaseVideoModel(vid)
            e.printStackTrace()
        }
    }

    // The videoViewId follows the "content://" prefix of the intent's data
    fun Intent.parseVideoViewId(): Int? {
        return this.dataString?.let { if (it.startsWith("content://")) it.substring(10) else null }?.toIntOrNull()
    }

    @VisibleForTesting
    class ServiceMessageHandler(adVideoService: AdVideoService) : Handler(Looper.getMainLooper()) {
        /**
         * The weak reference lets the service be collected while messages are still queued; after
         * that, every request is ignored.
         */
        private val serviceRef = WeakReference(adVideoService)
        override fun handleMessage(msg: Message) {
            val service = serviceRef.get()
            // Each request names its view id in arg2; a request for an id with no model is
            // ignored.
            when (msg.what) {
                MSG_SEND_CLIENT_MESSENGER.rawValue -> {
                    // Records the client's replyTo as the outgoing messenger for that view, which
                    // lets sendMessageToClient start delivering events.
                    service?.outgoingMessengerMap?.set(msg.arg2, msg.replyTo)
                }
                MSG_INITIALIZE_REQUEST.rawValue -> {
                    service?.videoModelMap?.get(msg.arg2)?.initializeModel()
                }
                MSG_SET_SURFACE_REQUEST.rawValue -> {
                    // The surface comes in the data bundle under the key surface; a missing or
                    // non-Surface value skips the call.
                    val surface: Surface? = msg.data.getParcelable<Parcelable>("surface") as? Surface

                    if (surface != null) {
                        service?.videoModelMap?.get(msg.arg2)?.setSurface(surface)
                    }
                }
                MSG_CLEAR_SURFACE_REQUEST.rawValue -> {
                    service?.videoModelMap?.get(msg.arg2)?.clearSurface()
                }
                MSG_FIRE_CLICK_TRACKINGS_REQUEST.rawValue -> {
                    service?.videoModelMap?.get(msg.arg2)?.fireClickTrackingUrls()
                }
                MSG_SET_AD_VIDEO_STATE_REQUEST.rawValue -> {
                    // arg1 holds the raw state code; a code that toAdVideoState does not recognise
                    // is ignored.
                    AdVideoState.toAdVideoState(msg.arg1)?.let { adVideoState ->
                        service?.videoModelMap?.get(msg.arg2)?.setAdVideoState(adVideoState)
                    }
                }
                MSG_NOTIFY_MOTION_EVENT_UP_REQUEST.rawValue -> {
                    // Follows the surface request: the event is read from the bundle under the key
                    // event, and a missing value skips the call.
                    val motionEvent: MotionEvent? = msg.data.getParcelable<Parcelable>("event") as? MotionEvent

                    if (motionEvent != null) {
                        service?.videoModelMap?.get(msg.arg2)?.notifyMotionEventUp(motionEvent)
                    }
                }
                else -> super.handleMessage(msg)
            }
        }
    }
}
