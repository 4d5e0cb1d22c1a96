package com.ad.core.companion.ipc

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
import androidx.annotation.VisibleForTesting
import com.ad.core.companion.CompanionResourceType
import com.ad.core.companion.internal.AdCompanionModelInterface
import com.ad.core.utils.common.extension.stackTraceString
import com.obleno.common.log.DefaultLogger
import com.obleno.obfuscated.model.AdCompanionModel
import com.obleno.obfuscated.ipc.MessageType
import java.lang.ref.WeakReference

/**
 * The service registers itself as the listener of every model it creates, so events from all ids
 * arrive through onInitializationFinished and onUpdate.
 */
internal class AdCompanionService : Service(), AdCompanionModelInterface.Listener {

    @VisibleForTesting
    internal var incomingMessengerMap: MutableMap<Int, Messenger> = mutableMapOf()
    /**
     * Reply Messengers supplied by clients, keyed by companion id; sendMessageToClient looks up
     * only this map.
     */
    @VisibleForTesting
    internal var outgoingMessengerMap: MutableMap<Int, Messenger> = mutableMapOf()
    /**
     * At most one model per id, because a later onBind or onRebind for the same id overwrites the
     * entry.
     */
    @VisibleForTesting
    internal var companionModelMap: MutableMap<Int, AdCompanionModel> = mutableMapOf()

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent): IBinder? {
        val companionId = intent.parseCompanionId()
        return if (companionId != null) {
            val incomingMessenger = Messenger(IncomingHandler(this))

            // Keep the messenger for this companion
            incomingMessengerMap[companionId] = incomingMessenger

            // Create the model for this companion
            companionModelMap[companionId] = AdCompanionModel(companionId)
            // Set the listener for the companion model
            companionModelMap[companionId]?.setListener(this)
            incomingMessenger.binder
        } else {
            null
        }
    }

    /**
     * Rebinding builds a fresh model for the id and replaces any entry already stored under that
     * id.
     */
    override fun onRebind(intent: Intent) {
        val companionId = intent.parseCompanionId()
        if (companionId != null) {
            // Create the model for this companion
            companionModelMap[companionId] = AdCompanionModel(companionId)
            // Set the listener for the companion model
            companionModelMap[companionId]?.setListener(this)
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        val companionId = intent.parseCompanionId()
        if (companionId != null){
            releaseCompanion(companionId)
        }
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again with the same intent.
        return true
    }

    override fun onDestroy() {
        incomingMessengerMap.clear()
        outgoingMessengerMap.clear()
        companionModelMap.clear()
        super.onDestroy()
    }

    override fun onInitializationFinished(companionId: Int) {
        sendMessageToClient(companionId, MessageType.MSG_INITIALIZE_RESPONSE, 0, null)
    }

    override fun onUpdate(
            companionId: Int,
            shouldUpdate: Boolean,
            companionResource: String?,
            companionResourceType: CompanionResourceType?,
            companionClickThrough: String?,
            companionWidth: Int?,
            companionHeight: Int?
    ) {
        val bundle = Bundle()
        bundle.putBoolean("shouldUpdate", shouldUpdate)
        bundle.putString("companionResource", companionResource)
        // A Bundle cannot hold a null Int, so a null type, width or height is sent as -1.
        bundle.putInt("companionResourceType", companionResourceType?.rawValue ?: -1)
        bundle.putString("companionClickThrough", companionClickThrough)
        bundle.putInt("companionWidth", companionWidth ?: -1)
        bundle.putInt("companionHeight", companionHeight ?: -1)
        sendMessageToClient(companionId, MessageType.MSG_CHECK_FOR_NEW_DATA_RESPONSE, 0, bundle)
    }

    // Helper methods

    // The companion id is the part of the data string after "content://"
    private fun Intent.parseCompanionId(): Int? {
        return this.dataString?.let {
            if (it.startsWith("content://")) {
                this.dataString?.substring(10)?.toIntOrNull()
            } else {
                null
            }
        }
    }

    /**
     * Cleanup runs before the map entries are removed, so the model can stop its work while it is
     * still reachable here.
     */
    private fun releaseCompanion(companionId: Int) {
        companionModelMap[companionId]?.cleanup()
        outgoingMessengerMap.remove(companionId)
        companionModelMap.remove(companionId)
    }

    @VisibleForTesting
    internal fun sendMessageToClient(companionId: Int, msgType: MessageType, argInt: Int, bundle: Bundle?) {
        try {
            // The message type travels in what and argInt in arg1, while arg2 is left at 0.
            val msg = Message.obtain(null, msgType.rawValue, argInt, 0)
            bundle?.let { msg.data = it }
            // If no reply Messenger is stored for the id, the safe call skips the send and the
            // message is dropped without an error.
            outgoingMessengerMap[companionId]?.send(msg)
        } catch (e: RemoteException) {
            DefaultLogger.e("AdCompanionService","sendMessageToClient: [$companionId]: RemoteException while sending message to view: ${e.stackTraceString()}")
            // A RemoteException is treated as a lost client, so the companion is released and
            // later sends for this id are dropped.
            this.releaseCompanion(companionId)
            e.printStackTrace()
        }
    }

    @VisibleForTesting class IncomingHandler(adCompanionService: AdCompanionService) : Handler(Looper.getMainLooper()) {
        /**
         * The weak reference keeps queued messages from holding the service alive; once it is
         * cleared, every branch below does nothing through the safe calls.
         */
        private val serviceRef : WeakReference<AdCompanionService> = WeakReference(adCompanionService)
        override fun handleMessage(msg: Message) {
            val service = serviceRef.get()
            when (msg.what) {
                MessageType.MSG_SEND_CLIENT_MESSENGER.rawValue -> {
                    // The client's replyTo Messenger becomes the outgoing channel for the id in
                    // arg2 and replaces any earlier one.
                    service?.outgoingMessengerMap?.put(msg.arg2, msg.replyTo)
                }
                MessageType.MSG_INITIALIZE_REQUEST.rawValue -> {
                    service?.companionModelMap?.get(msg.arg2)?.initialize()
                }
                MessageType.MSG_REGISTER_REQUEST.rawValue -> {
                    service?.companionModelMap?.get(msg.arg2)?.register()
                }
                MessageType.MSG_UNREGISTER_REQUEST.rawValue -> {
                    service?.companionModelMap?.get(msg.arg2)?.unregister()
                }
                MessageType.MSG_FIRE_CREATED_VIEW_TRACKINGS_REQUEST.rawValue -> {
                    service?.companionModelMap?.get(msg.arg2)?.fireCreatedViewTrackingUrls()
                }
                MessageType.MSG_FIRE_CLICK_TRACKINGS_REQUEST.rawValue -> {
                    service?.companionModelMap?.get(msg.arg2)?.fireCompanionClickTrackingUrls()
                }
                MessageType.MSG_NOTIFY_MOTION_EVENT_UP_REQUEST.rawValue -> {
                    // A missing "event" entry or a value that is not a MotionEvent is ignored.
                    val event = msg.data.getParcelable<Parcelable>("event") as? MotionEvent
                    event?.let {
                        service?.companionModelMap?.get(msg.arg2)?.notifyMotionEventUp(event)
                    }
                }
                MessageType.MSG_ON_CONTENT_FAILURE_TO_LOAD_REQUEST.rawValue -> {
                    // The -1 default is turned back into null, so a missing error code and an
                    // explicit -1 reach the model the same way.
                    val errorCode = msg.data.getInt("errorCode", -1).takeIf { it != -1 }
                    val errorDescription = msg.data.getString("errorDescription")
                    service?.companionModelMap?.get(msg.arg2)?.onContentFailedToLoad(errorCode, errorDescription)
                }
                MessageType.MSG_CHECK_FOR_NEW_DATA_REQUEST.rawValue -> {
                    service?.companionModelMap?.get(msg.arg2)?.checkForNewData()
                }
                else -> super.handleMessage(msg)
            }
        }
    }
}
