/*
 * Holds an audio output level and jack-plugged flag, converting to and from the protobuf
 * Common.Output message.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Common
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OutputModel (
	val level: Double,
	val jackPlugged: Boolean
) {
	companion object {
		fun instanceFromProtoStructure(output: Common.Output) = OutputModel(level = output.level, jackPlugged = output.jackPlugged)
	}

	fun getProtoStructure(): Common.Output? {
		return try {
			Common.Output.newBuilder()
				.setLevel(level)
				.setJackPlugged(jackPlugged)
				.build()
		} catch (e: Exception){
			// Any builder exception yields null, so callers must check the result.
			null
		}
	}
}
