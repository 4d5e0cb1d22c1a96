/*
 * Converts a mobile carrier description between the Profile.Carrier protobuf message and a model
 * that Moshi can serialize. Name and country are always set, and operatorCode is optional in both
 * forms.
 */
package com.obleno.datacollector.internal.model

import com.obleno.datacollector.internal.proto.messages.Profile
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CarrierModel(
    val name: String,
    val country: String,
    val operatorCode: String?
) {

    companion object {

        fun instanceFromProtoStructure(carrier: Profile.Carrier) = CarrierModel(
            name = carrier.name,
            country = carrier.country,
            operatorCode = if (carrier.hasOperatorCode()) {
                carrier.operatorCode
            } else {
                null
            }
        )

    }

    val protoStructure: Profile.Carrier?
        get() {
            // Any exception during building is caught and reported as a null message.
            return try {
                Profile.Carrier.newBuilder()
                    .setName(name)
                    .setCountry(country)
                    .apply {
                        this@CarrierModel.operatorCode?.let { realOperatorCode ->
                            setOperatorCode(realOperatorCode)
                        }
                    }
                    .build()
            } catch (exception: Exception) {
                null
            }
        }
}
