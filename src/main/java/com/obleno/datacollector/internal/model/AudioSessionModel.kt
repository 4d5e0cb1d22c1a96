/*
 * Holds an audio session made of a required current route and an optional available route, each a
 * CurrentRouteModel. It converts to and from the Polling.AudioSession message by delegating each
 * route to CurrentRouteModel's own conversions.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Polling
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AudioSessionModel(
    val currentRoute: CurrentRouteModel,
    val availableRoute: CurrentRouteModel?,
) {
    val protoStructure: Polling.AudioSession?
        get() {
            // An exception anywhere in the build, including while reading a route's
            // protoStructure, is swallowed and makes this getter return null.
            var audioSession: Polling.AudioSession? = null
            try {
                audioSession = Polling.AudioSession.newBuilder()
                    .setCurrentRoute(currentRoute.protoStructure)
                    .apply {
                        this@AudioSessionModel.availableRoute?.let { setAvailableRoute(it.protoStructure) }
                    }
                    .build()
            } catch (_: Exception) {}
            return audioSession
        }

    companion object {
        fun instanceFromProtoStructure(audioSession: Polling.AudioSession): AudioSessionModel {
            // Only the available route is guarded by a presence check, so a missing one maps to
            // null, while the current route is always converted.
            val availableRouteModel = if (audioSession.hasAvailableRoute()) {
                CurrentRouteModel.instanceFromProtoStructure(audioSession.availableRoute)
            } else null

            return AudioSessionModel(
                currentRoute = CurrentRouteModel.instanceFromProtoStructure(audioSession.currentRoute),
                availableRoute = availableRouteModel
            )
        }

    }
}
