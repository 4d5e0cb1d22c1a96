/*
 * Sends messages from the phone side to connected Wearable nodes through Play services. Both
 * methods run on Dispatchers.IO because Tasks.await blocks until the Play services task finishes.
 * sendMessage first collects the ids of the connected nodes, then sends the marshalled payload to
 * one of them or to all of them.
 */
package com.ad.core.wear.communication

import android.content.Context
import com.ad.core.utils.common.ParcelableUtils
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmOverloads

internal class WatchMessageSender
constructor(private val appContext: Context) {

    // A null result means the node lookup threw, while an empty list means it succeeded and no
    // nodes are connected.
    suspend fun getConnectedWearables() = withContext(Dispatchers.IO){
        try {
            val nodeClient = Wearable.getNodeClient(appContext)
            Tasks.await(nodeClient.connectedNodes)
        }catch (e:Exception){
            null
        }

    }


    @JvmOverloads
    suspend fun sendMessage(
        path: String,
        nodeId: String? = null,
        message: WearableMessage? = null): Unit
    = withContext(Dispatchers.IO) {
        val wearNodesWithApp = mutableSetOf<String>()
        val nodeClient = Wearable.getNodeClient(appContext)
        val nodeListTask = nodeClient.connectedNodes
        // A null message is still sent, as an empty byte array.
        val bytesArray = message?.let{ParcelableUtils.marshall(it)} ?: ByteArray(0)
        try {
            Tasks.await(nodeListTask).forEach {
                val nodeId = it.id
                wearNodesWithApp.add(nodeId)
            }


            if (wearNodesWithApp.isNotEmpty()) {
                // A null nodeId, or one that is not among the connected nodes, falls back to
                // broadcasting: with nodes A and B connected and nodeId C, both A and B receive
                // the message.
                if (nodeId != null && wearNodesWithApp.contains(nodeId)) {
                    //send a message to the node id
                    Tasks.await(
                        Wearable.getMessageClient(appContext)
                            .sendMessage(nodeId, path, bytesArray)
                    )
                } else {
                    // Sends are awaited one at a time, so a failure on one node stops delivery to
                    // the nodes after it, and the catch below swallows that failure.
                    wearNodesWithApp.forEach { id ->
                        //send a message to all connected nodes
                        Tasks.await(
                            Wearable.getMessageClient(appContext)
                                .sendMessage(id, path, bytesArray)
                        )
                    }

                }

            }
        }catch (e:Exception){
            return@withContext
        }

    }

}
