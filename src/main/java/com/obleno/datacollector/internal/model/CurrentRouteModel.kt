/*
 * Holds the audio devices of a route as nullable output and input lists, and converts it both ways
 * with the Polling.CurrentRoute protobuf message. Going to proto drops any device whose own proto
 * form is null, and coming back from proto always gives non-null lists.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Polling
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CurrentRouteModel(val outputs: List<AudioDeviceModel>?, val inputs: List<AudioDeviceModel>?) {

    /**
     * Any exception while building makes this null instead of throwing. A null list adds nothing,
     * so a model with null outputs becomes a proto with no outputs.
     */
    val protoStructure: Polling.CurrentRoute?
        get() = try {
            val builder = Polling.CurrentRoute.newBuilder()
            outputs?.also { outputList ->
                for (output in outputList) {
                    output.protoStructure?.let { output ->
                        builder.addOutputs(output)
                    }
                }
            }
            inputs?.also { inputList ->
                for (input in inputList) {
                    input.protoStructure?.let { input ->
                        builder.addInputs(input)
                    }
                }
            }
            builder.build()
        } catch (e: Exception) {
            null
        }

    companion object {

        fun instanceFromProtoStructure(currentRoute: Polling.CurrentRoute): CurrentRouteModel {
            val outputs = currentRoute.outputsList.map { AudioDeviceModel.instanceFromProtoStructure(it) }
            val inputs = currentRoute.inputsList.map { AudioDeviceModel.instanceFromProtoStructure(it) }
            return CurrentRouteModel(outputs, inputs)
        }
    }
}
