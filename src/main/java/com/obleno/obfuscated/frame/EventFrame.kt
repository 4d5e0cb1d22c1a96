package com.obleno.obfuscated.frame

import com.obleno.mercury.plugin.internal.db.MercuryEvent
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Writes the stored events as one frame: the event count, then for each event its uuid and type
 * (UTF strings) and its event and client-field bytes, each preceded by its length.
 */
internal class EventFrameEncoder {
    fun encode(events: List<MercuryEvent>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(events.size)
            events.forEach {
                out.writeUTF(it.uuid)
                out.writeUTF(it.type)
                out.writeInt(it.event.size)
                out.write(it.event)
                out.writeInt(it.clientFields.size)
                out.write(it.clientFields)
            }
        }
        return bytes.toByteArray()
    }
}

internal class EventFrame(private val bytes: ByteArray) {
    fun toByteArray() = bytes
}

internal fun toEventFrame(events: List<MercuryEvent>, encoder: EventFrameEncoder) = EventFrame(encoder.encode(events))
