/*
 * Bound service that watches its own process's foreground state through a ProcessIpcModel and
 * pushes each change to a client over Messenger IPC. Binding creates a fresh model with the
 * service as its listener and returns the binder of the incoming Messenger. The client then sends
 * MSG_SEND_CLIENT_MESSENGER with its replyTo Messenger, and MSG_INITIALIZE_REQUEST to start
 * lifecycle tracking. State changes arrive through onUpdateProcessState and go out as
 * MSG_FOREGROUND_STATUS_RESPONSE. Unbinding, destruction or a failed send releases the model, the
 * client Messenger and the controller.
 */
package com.ad.core.multiprocess.ipc

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import androidx.annotation.VisibleForTesting
import com.ad.core.multiprocess.ProcessIpcModelInterface
import com.ad.core.multiprocess.internal.ProcessIpcModel
import com.ad.core.utils.common.extension.stackTraceString
import com.obleno.common.log.DefaultLogger
import com.obleno.obfuscated.ipc.ProcessIpcMessageType
import com.obleno.obfuscated.process.ProcessIpcController
import java.lang.ref.WeakReference

// Bound service that reports the foreground state of its process to a client through a Messenger.
class ProcessIpcService : Service(), ProcessIpcModelInterface.Listener {
    @VisibleForTesting
    internal var processIpcModel: ProcessIpcModel? = null
    @VisibleForTesting
    internal var outgoingMessenger: Messenger? = null
    @VisibleForTesting
    internal var incomingMessenger: Messenger = Messenger(IncomingHandler(this))

    override fun onBind(intent: Intent): IBinder? {
        processIpcModel = ProcessIpcModel()
        // The model isn't initialized here; tracking starts only when the client sends
        // MSG_INITIALIZE_REQUEST.
        processIpcModel?.addListener(this)
        ProcessIpcController.initialize(applicationContext)
        return incomingMessenger.binder
    }

    override fun onRebind(intent: Intent) {
        processIpcModel = ProcessIpcModel()
        processIpcModel?.addListener(this)
        ProcessIpcController.initialize(applicationContext)
    }

    override fun onUnbind(intent: Intent): Boolean {
        releaseResources()
        // Returning true makes the system call onRebind, not onBind, when a client binds again;
        // onRebind rebuilds the model that releaseResources discarded.
        return true
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        releaseResources()
        super.onDestroy()
    }

    /**
     * Sends the new foreground state of the process that contains the service to the client
     *
     * @param newForegroundState Value indicating if the process that contains the service is in the foreground (true) or background (false)
     */
    override fun onUpdateProcessState(newForegroundState: Boolean) {
        // The state travels in arg1, 1 for foreground and 0 for background, with arg2 left at 0
        // and no bundle; e.g. an ON_START sends arg1 = 1.
        sendMessageToClient(
            ProcessIpcMessageType.MSG_FOREGROUND_STATUS_RESPONSE, if(newForegroundState) 1 else 0, null
        )
    }

    @VisibleForTesting
    class IncomingHandler(processIpcService: ProcessIpcService) : Handler(Looper.getMainLooper()) {
        /**
         * Held weakly so queued messages don't keep a destroyed service alive; once the service is
         * collected, handled messages have no effect.
         */
        private val serviceRef: WeakReference<ProcessIpcService> = WeakReference(processIpcService)

        override fun handleMessage(msg: Message) {
            DefaultLogger.d(
                "ProcessIpcService",
                "ServiceIncomingHandler:handleMessage: receiving msg what = ${msg.what} - ${ProcessIpcMessageType.toProcessIpcMessageTypeEnum(
                    msg.what
                )}, arg1 = ${msg.arg1}, arg2 = ${msg.arg2}, data = ${msg.data}, replyTo = ${msg.replyTo}"
            )
            val processIpcService = serviceRef.get()
            when (msg.what) {
                ProcessIpcMessageType.MSG_SEND_CLIENT_MESSENGER.rawValue -> {
                    // Until this message arrives, outgoingMessenger is null and state updates are
                    // dropped without error.
                    processIpcService?.outgoingMessenger = msg.replyTo
                }
                ProcessIpcMessageType.MSG_INITIALIZE_REQUEST.rawValue -> {
                    // Runs on the main looper, so the model registers its lifecycle observer from
                    // the main thread.
                    processIpcService?.processIpcModel?.initialize()
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    @VisibleForTesting
    internal fun sendMessageToClient(msgType: ProcessIpcMessageType, argInt: Int, bundle: Bundle?) {
        DefaultLogger.d(
            "ProcessIpcService",
            "sendMessageToClient: sending msgType = $msgType, argInt = $argInt, bundle = ${bundle}"
        )
        try {
            val msg = Message.obtain(null, msgType.rawValue, argInt, 0)
            if (bundle != null) {
                msg.data = bundle
            }
            // With no client Messenger yet, the message is built but not sent.
            outgoingMessenger?.send(msg)
        } catch (e: RemoteException) {
            DefaultLogger.e(
                "ProcessIpcService",
                "sendMessageToClient: RemoteException while sending message to view: ${e.stackTraceString()}"
            )
            // A RemoteException here means the client can't be reached, so the service tears down
            // its model and client link; a new bind is needed to resume updates.
            releaseResources()
            e.printStackTrace()
        }
    }

    private fun releaseResources() {
        // The model and messenger steps tolerate null, so a second call from onDestroy after
        // onUnbind skips them, while ProcessIpcController.cleanup is still called each time.
        processIpcModel?.cleanup()
        processIpcModel = null
        outgoingMessenger = null
        ProcessIpcController.cleanup()
    }
}
