/*
 * Holds a header block and a self-declared string and maps them to and from the protobuf
 * SelfDeclaredEndpoint message, with a Moshi adapter requested for JSON.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.SelfDeclared
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class SelfDeclaredEndpointModel(val headerFields: HeaderFieldsModel, val selfDeclared: String) {

    /**
     * Any exception while converting the header, setting fields or building makes this return
     * null, so callers must handle null.
     */
    fun getProtoStructure(): SelfDeclared.SelfDeclaredEndpoint? {
        var result: SelfDeclared.SelfDeclaredEndpoint? = null
        try {
            val builder: SelfDeclared.SelfDeclaredEndpoint.Builder =
                SelfDeclared.SelfDeclaredEndpoint.newBuilder()
            // Set header fields
            builder.setHeaderFields(headerFields.getProtoStructure())
            builder.setSelfDeclared(selfDeclared)
            result = builder.build()
        } catch (ex: Exception) {
            // A failed build yields null
        }
        return result
    }

    companion object {
        /**
         * Has no catch block, unlike getProtoStructure, so any exception from the header
         * conversion reaches the caller.
         */
        fun instanceFromProtoStructure(selfDeclaredEndpoint: SelfDeclared.SelfDeclaredEndpoint): SelfDeclaredEndpointModel =
            SelfDeclaredEndpointModel(
                HeaderFieldsModel.instanceFromProtoStructure(selfDeclaredEndpoint.headerFields),
                selfDeclaredEndpoint.selfDeclared
            )
    }
}
