/*
 * Holds one audio device with a name, a type and an optional VoiceCallIO flag. Its generated
 * adapter reads it from JSON, and protoStructure and instanceFromProtoStructure convert it to and
 * from the Polling.AudioDevice protobuf message.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Polling
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AudioDeviceModel(
    val name: String,
    val type: String,

    @Json(name = "VoiceCallIO")
    val voiceCallIO: Boolean?,
) {
    /**
     * Rebuilt on every read, and any exception while building yields null instead of propagating.
     */
    val protoStructure: Polling.AudioDevice?
        get() {
            var audioDevice: Polling.AudioDevice? = null
            try {
                audioDevice = Polling.AudioDevice.newBuilder()
                    .setName(name)
                    .setType(type)
                    .apply {
                        // voiceCallIO is set only when it is non-null, and it is read back only
                        // when hasVoiceCallIO is true, so an absent flag comes back as null after
                        // a round trip.
                        this@AudioDeviceModel.voiceCallIO?.let { setVoiceCallIO(it) }
                    }.build()
            } catch (_: Exception) {}
            return audioDevice
        }

    companion object {
        fun instanceFromProtoStructure(audioDevice: Polling.AudioDevice): AudioDeviceModel =
            AudioDeviceModel(
                name = audioDevice.name,
                type = audioDevice.type,
                voiceCallIO = if (audioDevice.hasVoiceCallIO()) audioDevice.voiceCallIO else null
            )

    }

}
